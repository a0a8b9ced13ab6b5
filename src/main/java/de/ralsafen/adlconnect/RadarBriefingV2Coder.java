/*
 * Builds neighbour-context models for any alphabet size, used here for radar data with 6 values.
 * It also unpacks the coder's column-first result into a row-major array. StrikeBriefingV2Coder
 * reuses both.
 */
package de.ralsafen.adlconnect;

public class RadarBriefingV2Coder {

	// Values 0..5.
	public static final RangeCoder2DConfig config = neighbourModel(6);

	/**
	 * A model for values 0..symbols-1 whose context is the left and the upper neighbour (0
	 * outside the image), both already decoded, since rows are the outer loop in
	 * RangeCoder2DUtil. 0 and the neighbours' values are likely.
	 */
	static RangeCoder2DConfig neighbourModel(final int symbols) {
		return new RangeCoder2DConfig() {
			{
				statModelCumul = new int[symbols * symbols][symbols + 1];
				for (int left = 0; left < symbols; left++) {
					for (int up = 0; up < symbols; up++) {
						int[] cumul = statModelCumul[left * symbols + up];
						for (int s = 0; s < symbols; s++) {
							// Example with 6 symbols, left = 2 and up = 2: s = 2 gets 33, s = 0
							// gets 9 and every other symbol gets 1. With left = up = 0, s = 0 gets
							// a frequency of 41.
							int freq = 1 + (s == 0 ? 8 : 0) + (s == left ? 16 : 0) + (s == up ? 16 : 0);
							cumul[s + 1] = cumul[s] + freq;
						}
					}
				}
			}

			public int getContext(byte[][] data2D, int x, int y) {
				int left = x > 0 ? data2D[x - 1][y] : 0;
				int up = y > 0 ? data2D[x][y - 1] : 0;
				return left * symbols + up;
			}
		};
	}

	/**
	 * Decodes data written by RangeCoder2DUtil.encode(data2D, config) with data2D[w][h] into
	 * decoded[w * y + x].
	 */
	static void decode(byte[] data, int w, int h, byte[] decoded) {
		decodeRowMajor(data, w, h, decoded, config);
	}

	static void decodeRowMajor(byte[] data, int w, int h, byte[] decoded, RangeCoder2DConfig config) {
		// An empty size leaves decoded untouched and never calls the coder.
		if (w == 0 || h == 0) {
			return;
		}
		byte[][] data2D = RangeCoder2DUtil.decode(data, w, h, config);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// decoded must hold at least w * h bytes; x = 1, y = 2 on a 6-wide grid lands at
				// index 13.
				decoded[w * y + x] = data2D[x][y];
			}
		}
	}
}
