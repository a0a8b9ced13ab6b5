/*
 * Converts one report between a String and cp1252 bytes that end with a 0 byte.
 */
package de.ralsafen.adlconnect;

import java.nio.charset.Charset;

public class MetarTafEncoder {

	/**
	 * Reads one report from data at offset: its cp1252 bytes up to a 0 byte or the array end.
	 */
	static String decode(byte[] data, int offset) {
		return Util.byte2StrNullTerminated(data, offset, data.length - offset);
	}

	/**
	 * Returns the report's cp1252 bytes followed by a 0 byte, the format decode reads.
	 */
	public static byte[] encode(String text) {
		byte[] bytes = text.getBytes(Charset.forName("cp1252"));
		// A new array is zero-filled, so the last byte is the terminator; "TAF" becomes 4 bytes.
		byte[] encoded = new byte[bytes.length + 1];
		System.arraycopy(bytes, 0, encoded, 0, bytes.length);
		return encoded;
	}
}
