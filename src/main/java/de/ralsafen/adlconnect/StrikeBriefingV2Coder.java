/*
 * Decodes strike patches with values 0..2. It uses the radar's neighbour model, which gives 9
 * contexts here, and the radar's row-major unpacking.
 */
package de.ralsafen.adlconnect;

public class StrikeBriefingV2Coder {

	// Values 0..2, the radar's model with three symbols.
	public static final RangeCoder2DConfig config = RadarBriefingV2Coder.neighbourModel(3);

	/**
	 * Decodes data written by RangeCoder2DUtil.encode(data2D, config) with data2D[w][h] into
	 * decoded[w * y + x].
	 */
	static void decode(byte[] data, int w, int h, byte[] decoded) {
		RadarBriefingV2Coder.decodeRowMajor(data, w, h, decoded, config);
	}
}
