/*
 * Supplies the context model for infrared data that is coded only inside a cutout given by a
 * reference grid of any size. Its decode hands ref, data and size on to
 * RangeCoder2D2DSameCutoutUtil.
 */
package de.ralsafen.adlconnect;

public class IRBriefingV2Coder {

	// Values 0..5, coded only where the reference (scaled to the data's size as in
	// RangeCoder2D2DSameCutoutUtil) is non-zero; elsewhere the decoder sets 0. The context is the
	// reference value there and the left neighbour, which counts as 0 outside the image or outside
	// the cutout, so the encoder's data outside the cutout cannot change any context.
	public static final RangeCoder2D2DSameCutoutConfig config = new RangeCoder2D2DSameCutoutConfig() {
		{
			statModelCumul = new int[6 * 6][7];
			for (int ref = 0; ref < 6; ref++) {
				for (int left = 0; left < 6; left++) {
					int[] cumul = statModelCumul[ref * 6 + left];
					for (int s = 0; s < 6; s++) {
						// Example with ref = 3 and left = 3: s = 3 gets 1 + 16 + 4 = 21, s = 0
						// gets 9 and s = 2 gets 3.
						int freq = 1 + (s == 0 ? 8 : 0) + (s == left ? 16 : 0) + (4 >> Math.abs(s - ref));
						cumul[s + 1] = cumul[s] + freq;
					}
				}
			}
		}

		public int getContext(byte[][] dataReference, byte[][] data, int x, int y) {
			int yRef = dataReference[0].length * y / data[0].length;
			// Integer scaling maps data positions onto the reference: with data 12 wide and ref 6
			// wide, x = 7 maps to 6 * 7 / 12 = 3.
			int ref = dataReference[dataReference.length * x / data.length][yRef];
			int left = 0;
			if (x > 0 && dataReference[dataReference.length * (x - 1) / data.length][yRef] > 0) {
				left = data[x - 1][y];
			}
			return ref * 6 + left;
		}
	};

	/**
	 * Decodes data written by RangeCoder2D2DSameCutoutUtil.encodeCutoutGivenByRef(ref, data2D,
	 * config) with data2D[w][h] and returns data2D[w][h]. ref (values 0..5) may have another
	 * size; position x, y uses ref[ref.length * x / w][ref[0].length * y / h].
	 */
	static byte[][] decode(byte[][] ref, byte[] data, int w, int h) {
		// ref.length is tested before ref[0], so an empty ref returns here instead of throwing.
		if (w == 0 || h == 0 || ref.length == 0 || ref[0].length == 0) {
			return new byte[w][h];
		}
		return RangeCoder2D2DSameCutoutUtil.decodeCutoutGivenByRef(ref, data, w, h, config);
	}
}
