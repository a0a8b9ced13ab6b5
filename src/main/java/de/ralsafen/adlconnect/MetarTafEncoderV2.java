/*
 * Both methods forward unchanged to MetarTafEncoder, so any change there changes this format too.
 */
package de.ralsafen.adlconnect;

public class MetarTafEncoderV2 {

	// Same format as MetarTafEncoder: cp1252 bytes ending at a 0 byte or the array end.

	static String decode(byte[] data, int offset) {
		return MetarTafEncoder.decode(data, offset);
	}

	public static byte[] encode(String text) {
		return MetarTafEncoder.encode(text);
	}
}
