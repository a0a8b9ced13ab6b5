/*
 * Mutable record for one radar patch: the encoded input, the header fields that decodeRadar fills
 * in, and the decoded pixels in row-major order.
 */
package de.ralsafen.adlconnect;

public class RadarPatch
{
    int timestampYear, timestampMonth, timestampDay, timestampHour, timestampMinute;
    long timestampCompare;
    double scale;
    int leftTopLat, leftTopLon, offsetX, offsetY, width, height;
    byte[] encoded, decoded;
    int encodedLength;
}
