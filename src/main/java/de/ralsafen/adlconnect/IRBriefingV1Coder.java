/*
 * Supplies the context model that RangeCoder2DUtil uses for infrared data with values 0..5. Its
 * decode returns an empty array without calling the coder when either side is 0.
 */
package de.ralsafen.adlconnect;

public class IRBriefingV1Coder {

	// Values 0..5. The context is the left and the upper neighbour (0 outside the image), both
	// already decoded, since rows are the outer loop in RangeCoder2DUtil. Values near either
	// neighbour are likely.
	public static final RangeCoder2DConfig config = new RangeCoder2DConfig() {
		{
			statModelCumul = new int[6 * 6][7];
			for (int left = 0; left < 6; left++) {
				for (int up = 0; up < 6; up++) {
					int[] cumul = statModelCumul[left * 6 + up];
					for (int s = 0; s < 6; s++) {
						// Example with left = 2 and up = 2: s = 2 gets 33, s = 3 gets 17 and s = 5
						// gets 5. A distance of 5 adds nothing, since 16 >> 5 is 0.
						int freq = 1 + (16 >> Math.abs(s - left)) + (16 >> Math.abs(s - up));
						cumul[s + 1] = cumul[s] + freq;
					}
				}
			}
		}

		public int getContext(byte[][] data2D, int x, int y) {
			int left = x > 0 ? data2D[x - 1][y] : 0;
			int up = y > 0 ? data2D[x][y - 1] : 0;
			return left * 6 + up;
		}
	};

	/**
	 * Decodes data written by RangeCoder2DUtil.encode(data2D, config) and returns data2D[w][h].
	 */
	static byte[][] decode(byte[] data, int w, int h) {
		if (w == 0 || h == 0) {
			return new byte[w][h];
		}
		return RangeCoder2DUtil.decode(data, w, h, config);
	}
}
