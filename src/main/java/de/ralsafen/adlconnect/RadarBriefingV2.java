/*
 * Decodes the header of a version 2 radar briefing buffer from packed bit fields. Byte 0 holds a
 * 2-bit encoding and a 6-bit year. Month, day, hour and minute span bytes 1 to 3, and byte 3 ends
 * with a 3-bit scale multiplied by 10. Bytes 4 to 11 hold four 16-bit values, first byte high.
 */
package de.ralsafen.adlconnect;

public class RadarBriefingV2 {
    public static int getEncoding(byte[] bufferEncoded) {
        return Util.byte2Int(bufferEncoded[0]) >> 6;
    }
    public static int getTimestampYear(byte[] bufferEncoded) {
        return Util.byte2Int(bufferEncoded[0]) & 0x3f;
    }
    public static int getTimestampMonth(byte[] bufferEncoded) {
        return Util.byte2Int(bufferEncoded[1]) >> 4;
    }
    public static int getTimestampDay(byte[] bufferEncoded) {
        // Day joins the low 4 bits of byte 1 with the top bit of byte 2, e.g. 0x35, 0x80 gives 10
        // + 1 = 11, with month 3.
        return ((Util.byte2Int(bufferEncoded[1]) << 1) & 0x1f) + (Util.byte2Int(bufferEncoded[2]) >> 7);
    }
    public static int getTimestampHour(byte[] bufferEncoded) {
        return (Util.byte2Int(bufferEncoded[2]) >> 1) & 0x3f;

    }
    public static int getTimestampMinute(byte[] bufferEncoded) {
        // Minute takes byte 2's lowest bit as 32 plus byte 3's top 5 bits, e.g. bit 1 with 0x52
        // gives 32 + 10 = 42, and scale becomes (0x52 & 7) * 10 = 20.
        return ((Util.byte2Int(bufferEncoded[2]) << 5) & 0x20) + (Util.byte2Int(bufferEncoded[3]) >> 3);
    }
    public static int getScale(byte[] bufferEncoded) {
        return (Util.byte2Int(bufferEncoded[3]) & 7) * 10;
    }
    public static int getMapXOff(byte[] bufferEncoded) {
        return ((Util.byte2Int(bufferEncoded[4]) << 8) | (Util.byte2Int(bufferEncoded[5])));
    }
    public static int getMapYOff(byte[] bufferEncoded) {
        return ((Util.byte2Int(bufferEncoded[6]) << 8) | (Util.byte2Int(bufferEncoded[7])));
    }
    public static int getMapWidth(byte[] bufferEncoded) {
        return ((Util.byte2Int(bufferEncoded[8]) << 8) | (Util.byte2Int(bufferEncoded[9])));
    }
    public static int getMapHeight(byte[] bufferEncoded) {
        return ((Util.byte2Int(bufferEncoded[10]) << 8) | (Util.byte2Int(bufferEncoded[11])));
    }
}
