/*
 * Carries a patch's encoded bytes in, and the header fields and pixels decodeStrike fills.
 */
package de.ralsafen.adlconnect;

public class StrikePatch {
		byte[] encoded;
		int encodedLength;
		
		int timestampYear;
		int timestampMonth;
		int timestampDay;
		int timestampHour;
		int timestampMinute;
		long timestampCompare;
		double scale;
		int leftTopLat;
		int leftTopLon;
		int offsetX;
		int offsetY;
		int width;
		int height;
		byte[] decoded;
}
