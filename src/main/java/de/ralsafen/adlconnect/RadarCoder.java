/*
 * Decodes a RadarPatch's encoded bytes into header fields and a row-major pixel buffer, choosing
 * the layout from byte 0 shifted right by three. radOldToV24Encoding rewrites byte 0 of an older
 * header in place into that layout: the encoding sits above bit 3 and the year modulo 8 fills the
 * low three bits. Encodings 0, 1 and 2 read size and offsets from the header and decode one image.
 * Encoding 18 decodes a coarse image first and hands it to the decoder of the full-size image.
 */
package de.ralsafen.adlconnect;

public class RadarCoder
{
    static void decodeRadar(RadarPatch patch, byte[] decoded)
    {
        // A value other than 0, 1, 2 or 18 matches no branch and leaves the patch unchanged.
        int encoding = Util.byte2Int(patch.encoded[0])>>3;
        if(encoding == 0)
        {
            patch.timestampYear = BriefingUtil.getTimestampYear(patch.encoded, 0);
            patch.timestampMonth = Util.byte2Int(patch.encoded[1]);
            patch.timestampDay = Util.byte2Int(patch.encoded[2]);
            patch.timestampHour = Util.byte2Int(patch.encoded[3]);
            patch.timestampMinute = Util.byte2Int(patch.encoded[4]);
            patch.timestampCompare = Util.date2MinutesSince2000 (patch.timestampYear+2000,patch.timestampMonth, patch.timestampDay, patch.timestampHour, patch.timestampMinute);
            patch.scale = (Util.byte2Int(patch.encoded[5]));
            // Encoding 0 carries no corner, so a fixed top-left corner of 60, -15 is used.
            patch.leftTopLat = 60;
            patch.leftTopLon = -15;
            patch.offsetX = (Util.byte2Int(patch.encoded[6])*256 + Util.byte2Int(patch.encoded[7]));
            patch.offsetY = (Util.byte2Int(patch.encoded[8])*256 + Util.byte2Int(patch.encoded[9]));
            patch.width = (Util.byte2Int(patch.encoded[10])*256 + Util.byte2Int(patch.encoded[11]));
            patch.height = (Util.byte2Int(patch.encoded[12])*256 + Util.byte2Int(patch.encoded[13]));
            // The pixel buffer is allocated at width*height before the line decoder gets it; pixel
            // data starts right after the 14-byte header.
            patch.decoded = new byte[patch.width*patch.height];
            RadarBriefingV1.decodeLineSplit(patch.encoded, 14, patch.width, patch.height, patch.decoded);
        }
        else if(encoding == 1 || encoding == 2)
        {
            patch.timestampYear = BriefingUtil.getTimestampYear(patch.encoded, 0);
            patch.timestampMonth = RadarBriefingV2.getTimestampMonth(patch.encoded);
            patch.timestampDay = RadarBriefingV2.getTimestampDay(patch.encoded);
            patch.timestampHour = RadarBriefingV2.getTimestampHour(patch.encoded);
            patch.timestampMinute = RadarBriefingV2.getTimestampMinute(patch.encoded);
            patch.timestampCompare = Util.date2MinutesSince2000 (patch.timestampYear+2000, patch.timestampMonth, patch.timestampDay, patch.timestampHour, patch.timestampMinute);
            patch.scale =0.0;
            if(encoding == 1)
            {
                patch.scale = RadarBriefingV2.getScale(patch.encoded);
            }
            else
            {
                patch.scale = RadarBriefingV3.getScale(patch.encoded);
            }
            // Encoding 1 keeps these defaults; only encoding 2 overrides them from bytes 4 and 5.
            patch.leftTopLat = 60;
            patch.leftTopLon = -15;
            if(encoding == 2)
            {
                patch.leftTopLat = RadarBriefingV3.getLeftTopLat(patch.encoded);
                patch.leftTopLon = RadarBriefingV3.getLeftTopLon(patch.encoded);
            }
            if(encoding == 1)
            {
                patch.offsetX = RadarBriefingV2.getMapXOff(patch.encoded);
                patch.offsetY = RadarBriefingV2.getMapYOff(patch.encoded);
            }
            else
            {
                patch.offsetX = RadarBriefingV3.getMapXOff(patch.encoded);
                patch.offsetY = RadarBriefingV3.getMapYOff(patch.encoded);
            }
            patch.width = RadarBriefingV2.getMapWidth(patch.encoded);
            patch.height = RadarBriefingV2.getMapHeight(patch.encoded);
            patch.decoded = new byte[patch.width*patch.height];
            // The payload is every byte after the 12-byte header up to encodedLength, copied into
            // its own array, so encodedLength must be at least 12 and no larger than
            // encoded.length.
            byte imgBuffer[]=new byte[patch.encodedLength-12];
            for(int i = 0; i < imgBuffer.length; i++) { imgBuffer[i] = patch.encoded[i+12]; }
            RadarBriefingV2Coder.decode(imgBuffer, patch.width, patch.height, patch.decoded);
        }
    else if(encoding == 18)	//IR-radar
        {
            patch.timestampYear = BriefingUtil.getTimestampYear(patch.encoded, 0);
            patch.timestampMonth = BriefingUtil.getTimestampMonth(patch.encoded, 0);
            patch.timestampDay = BriefingUtil.getTimestampDay(patch.encoded, 0);
            patch.timestampHour = BriefingUtil.getTimestampHour(patch.encoded, 0);
            patch.timestampMinute = BriefingUtil.getTimestampMinute(patch.encoded, 0);
            patch.timestampCompare = Util.date2MinutesSince2000 (patch.timestampYear+2000, patch.timestampMonth, patch.timestampDay, patch.timestampHour, patch.timestampMinute);
            // The IR image is decoded at irWidth by irHeight, and the patch is then scaled up by
            // irPatchScaleUp. With a raw scale of 2 and a 100 by 80 IR grid, scale becomes 10, the
            // patch becomes 200 by 160, and both offsets double.
            int irScale = 5;
            int irPatchScaleUp = (BriefingUtil.getScaleRaw(patch.encoded, 0));
            patch.scale = (irScale*irPatchScaleUp);
            patch.leftTopLat = (BriefingUtil.getLeftTopLat(patch.encoded, 0));
            patch.leftTopLon = (BriefingUtil.getLeftTopLon(patch.encoded, 0));
            patch.offsetX = (BriefingUtil.getMapXOff(patch.encoded, 0)*irPatchScaleUp);
            patch.offsetY = (BriefingUtil.getMapYOff(patch.encoded, 0)*irPatchScaleUp);
            int irWidth = (BriefingUtil.getMapWidth(patch.encoded, 0));
            int irHeight = (BriefingUtil.getMapHeight(patch.encoded, 0));
            patch.width = (irWidth*irPatchScaleUp);
            patch.height = (irHeight*irPatchScaleUp);
            // Bytes 12 and 13 give the big-endian length of the IR payload, which starts at byte
            // 14; the rest of the buffer after it is the second payload.
            int irEncodedLength = (Util.byte2Int(patch.encoded[12])*256 + Util.byte2Int(patch.encoded[13]));
            patch.decoded = new byte[patch.width*patch.height];
            byte[] imgBufferRef = new byte[irEncodedLength];
            int i;
            for(i = 0; i < imgBufferRef.length; i++) { imgBufferRef[i] = patch.encoded[i+14]; }
            byte decodedIR[][] = IRBriefingV1Coder.decode(imgBufferRef, irWidth, irHeight);
            byte imgBuffer[] = new byte[patch.encodedLength-14-irEncodedLength];
            for(i = 0; i < imgBuffer.length; i++) { imgBuffer[i] = patch.encoded[i+irEncodedLength+14]; }
            // The second decoder takes the coarse IR image as input, so that image must be decoded
            // first.
            byte decodedRad[][] = IRBriefingV2Coder.decode(decodedIR, imgBuffer, patch.width, patch.height);
            // decodedRad is indexed [x][y]; this loop transposes it into row-major order, with
            // pixel (x, y) at width*y+x.
            for(int y = 0; y < patch.height; y++)
            {
                for(int x = 0; x < patch.width; x++)
                {
                    patch.decoded[patch.width*y+x] = decodedRad[x][y];
                }
            }
        }
    }

    public static void radOldToV24Encoding(byte[] buffer)
    {
        int year=0;
        // The top two bits select the old layout. Layout 0 uses the whole byte as the year,
        // layouts 1 and 2 use the low six bits, and layout 3 adds 15 to its six-bit value.
        int encoding = Util.byte2Int(buffer[0])>>6;
        if(encoding == 0)
        {
            year = Util.byte2Int(buffer[0]);
        }
        else if(encoding == 1)
        {
            year = Util.byte2Int(buffer[0])&0x3F;
        }
        else if(encoding == 2)
        {
            year = Util.byte2Int(buffer[0])&0x3F;
        }
        else if(encoding == 3)
        {
            year = (Util.byte2Int(buffer[0])&0x3F) + 15;
        }
        encoding += 0;
        // Keeping only the year modulo 8 stops it spilling into the encoding bits. Byte 0x85 gives
        // layout 2 and year 5, and the new byte is 2<<3 plus 5 = 21, which decodeRadar reads back
        // as encoding 2 by shifting right by three.
        year = year%8;
        buffer[0] = (byte)((encoding<<3)+year);
    }
}
