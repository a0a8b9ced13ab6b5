/*
 * Plain holder for one patch's raw bytes, header values and decoded pixels, filled by
 * IRCoder.decodeIR.
 */
package de.ralsafen.adlconnect;

public class IRPatch{
	
	int encodedLength;
	byte[] encoded;
	byte[] decoded;
	
	long timestampCompare;
	
	int timestampYear;
	int timestampMonth;
	int timestampDay;
	int timestampHour;
	int timestampMinute;

	double scale;
	
	int leftTopLon;
	int leftTopLat;
	
	int offsetX;
	int offsetY;
	
	int width;
	int height;
}
