/*
 * Static readers for a packed 12-byte header. Each method takes one field from fixed bits of
 * bufferEncoded and does not check the array length, so the array must hold at least 12 bytes. The
 * timestamp fields cross byte borders: month is the high nibble of byte 1, day joins the low
 * nibble of byte 1 with the top bit of byte 2, hour sits in bits 6 to 1 of byte 2, and minute
 * joins bit 0 of byte 2 with the high five bits of byte 3.
 */
package de.ralsafen.adlconnect;

public class RadarBriefingV3
{
    public static int getType(byte[] bufferEncoded)
    {
        return  Util.byte2Int(bufferEncoded[0])>>5;
    }

    public static int getEncoding(byte[] bufferEncoded)
    {
        return Util.byte2Int(bufferEncoded[0])>>6;
    }

    public static int getTimestampYear(byte[] bufferEncoded)
    {
        return  Util.byte2Int(bufferEncoded[0])&0x3F;
    }

    public static int getTimestampMonth(byte[] bufferEncoded)
    {
        return  Util.byte2Int(bufferEncoded[1])>>4;
    }

    public static int getTimestampDay(byte[] bufferEncoded)
    {
        return ((Util.byte2Int(bufferEncoded[1])<<1)&0x1F) + (Util.byte2Int(bufferEncoded[2])>>7);
    }

    public static int getTimestampHour(byte[] bufferEncoded)
    {
        return (Util.byte2Int(bufferEncoded[2])>>1)&0x3F;
    }

    public static int getTimestampMinute(byte[] bufferEncoded)
    {
        return ((Util.byte2Int(bufferEncoded[2])<<5)&0x20) + (Util.byte2Int(bufferEncoded[3])>>3);
    }

    public static int getScale(byte[] bufferEncoded)
    {
        // Takes the low three bits, adds one and multiplies by ten, so the result ranges from 10
        // to 80; bits 010 give 30.
        return ((Util.byte2Int(bufferEncoded[3])&0x7)+1)*10;
    }

    public static int getLeftTopLat(byte[] bufferEncoded)
    {
        // Bytes 4 and 5 form one big-endian corner index shared with getLeftTopLon: for 54165,
        // 54165/360 = 150 gives latitude 60, and 54165%360 = 165 gives longitude -15.
        return (Util.byte2Int(bufferEncoded[4])*256 + Util.byte2Int(bufferEncoded[5]))/360-90;
    }

    public static int getLeftTopLon(byte[] bufferEncoded)
    {
        return (Util.byte2Int(bufferEncoded[4])*256 + Util.byte2Int(bufferEncoded[5]))%360-180;
    }

    public static int getMapXOff(byte[] bufferEncoded)
    {
        return Util.byte2Int(bufferEncoded[6]);
    }

    public static int getMapYOff(byte[] bufferEncoded)
    {
        return  Util.byte2Int(bufferEncoded[7]);
    }

    public static int getMapWidth(byte[] bufferEncoded)
    {
        return Util.byte2Int(bufferEncoded[8])*256+ Util.byte2Int(bufferEncoded[9]);
    }

    public static int getMapHeight(byte[] bufferEncoded)
    {
        return Util.byte2Int(bufferEncoded[10])*256+ Util.byte2Int(bufferEncoded[11]);
    }
}
