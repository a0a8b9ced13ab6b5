/*
 * Reads the header of a radar briefing buffer and run-length decodes its image. Byte 0 is the type
 * and byte 3 the timestamp. The byte pairs 1-2, 5-6, 7-8, 9-10 and 11-12 form 16-bit values with
 * the first byte high, e.g. 0x01 0x2C gives 300.
 */
package de.ralsafen.adlconnect;

public class RadarBriefingV1 {
    public static int getType(byte[] bufferEncoded) {
        return Util.byte2Int(bufferEncoded[0]);
    }
    public static int getPayloadLength(byte[] bufferEncoded) {
        return ((Util.byte2Int(bufferEncoded[1]) << 8) | (Util.byte2Int(bufferEncoded[2])));
    }
    public static int getTimestamp(byte[] bufferEncoded) {
        return Util.byte2Int(bufferEncoded[3]);
    }
    public static int getMapXOff(byte[] bufferEncoded) {
        return ((Util.byte2Int(bufferEncoded[5]) << 8) | (Util.byte2Int(bufferEncoded[6])));
    }
    public static int getMapYOff(byte[] bufferEncoded) {
        return ((Util.byte2Int(bufferEncoded[7]) << 8) | (Util.byte2Int(bufferEncoded[8])));
    }
    public static int getMapWidth(byte[] bufferEncoded) {
        return ((Util.byte2Int(bufferEncoded[9]) << 8) | (Util.byte2Int(bufferEncoded[10])));
    }
    public static int getMapHeight(byte[] bufferEncoded) {
        return ((Util.byte2Int(bufferEncoded[11]) << 8) | (Util.byte2Int(bufferEncoded[12])));
    }

    /**
     * A run starts with one bit: 0 plus one more bit gives color 0 or 1, and 1 plus two bits plus
     * 2 gives color 2 to 5. The run length follows in 8, 8, 5, 3, 2 or 2 bits plus 1, e.g. color 3
     * reads 3 bits, so value 5 gives 6 pixels. Runs are clipped at min(width * height,
     * decoded.length), and the count is never below 1.
     */
    static void decodeLineSplit(byte[] data, int offset, int width, int height, byte[] decoded) {
        BitInputBuffer bin = new BitInputBuffer(data, offset);

        int count;
        int size = Math.min(width * height, decoded.length);
        for (int byteCount = 0; byteCount < size; byteCount += count) {
            int color = bin.readBit();
            if (color == 0)
                color = bin.readBit(); // black & white
            else
                color = bin.readBits(2) + 2; // color

            count = 0;
            if (color == 0)
                count = bin.readBits(8) + 1;
            else if (color == 1)
                count = bin.readBits(8) + 1;
            else if (color == 2)
                count = bin.readBits(5) + 1;
            else if (color == 3)
                count = bin.readBits(3) + 1;
            else if (color == 4)
                count = bin.readBits(2) + 1;
            else if (color == 5)
                count = bin.readBits(2) + 1;
            for (int i = 0; i < count && byteCount + i < size; i++) {
                decoded[byteCount + i] = (byte)color;
            }
        }
    }
}
