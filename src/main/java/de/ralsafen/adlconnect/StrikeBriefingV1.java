/*
 * Expands a run-length bit stream, read through BitInputBuffer from byteOffset on, into
 * width*height cells each holding 0, 1 or 2.
 */
package de.ralsafen.adlconnect;

class StrikeBriefingV1 {
    static void decodeLineSplit(byte[] data, int byteOffset, int width, int height, byte[] decodedLine) {

        BitInputBuffer bin = new BitInputBuffer(data, byteOffset);
        int byteCount=0;
        while (byteCount < width * height)
        {
            int symbol = bin.readBit();
            int assignSymbol;

            int length = 1;
            // Prefix 0 repeats 1 readBits(8)+1 times, prefix 10 repeats 0 the same way, and 11
            // writes a single 2; a 0 followed by 8 bits worth 4 fills five cells with 1.
            if (symbol == 0)
            {
                length = bin.readBits(8) + 1;
                assignSymbol = 1;
            }
            else 
            {
                symbol = bin.readBit();
                if (symbol == 0)
                {
                    length = bin.readBits(8) + 1;
                    assignSymbol = 0;
                }
                else 
                {
                    assignSymbol = 2;								
                }
            }
            // The last run is cut at width*height, so decodedLine needs at least that many
            // entries.
            for (int i = 0; i < length && byteCount + i < width * height; i++)
            {
                decodedLine[byteCount + i] = (byte)assignSymbol;
            }
            byteCount += length;
        }
    }
}
