/*
 * Builds three fixed cumulative frequency tables when the class loads, one for each GFS field.
 * Each table peaks at delta 0 and halves with every step away from it in either direction.
 */
package de.ralsafen.adlconnect;

public class GFSBriefing {

	// Cumulative models for GFSDataCoder. Each symbol is a delta to the previous value, taken mod
	// 24 (wind direction), 40 (wind speed) and 128 (temperature), so symbol n - 1 stands for -1.
	public static int[] windDirStatModelCumul = cumulPeakedAtZero(24);
	public static int[] windSpeedStatModelCumul = cumulPeakedAtZero(40);
	public static int[] tempStatModelCumul = cumulPeakedAtZero(128);

	/**
	 * Frequency 1 + (4096 >> distance), where distance is the delta's distance to 0 mod symbols.
	 * Every symbol gets a non-zero frequency; for 128 symbols the total is 12414, below 2^16.
	 */
	private static int[] cumulPeakedAtZero(int symbols) {
		int[] freq = new int[symbols];
		for (int i = 0; i < symbols; i++) {
			// Example for 24 symbols: i = 20 gives distance 4, so its frequency is 1 + 256 = 257.
			int distance = Math.min(i, symbols - i);
			freq[i] = 1 + (distance < 13 ? 4096 >> distance : 0);
		}
		return GFSDataCoder.comulateStatModel(freq);
	}
}
