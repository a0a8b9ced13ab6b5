/*
 * Decodes a strike patch by taking the top five bits of its first byte to choose a layout. Code 8
 * uses a 14-byte header and StrikeBriefingV1 line-split decoding; codes 9 and 10 use the 12-byte
 * V2/V3 headers and StrikeBriefingV2Coder area decoding. Each branch fills the timestamp, scale,
 * corner, offset and size fields, then allocates decoded as width*height bytes before decoding
 * into it. strOldToV24Encoding rewrites an older first byte so its 2-bit code 0..2 lands as 8..10
 * in the 5-bit field decodeStrike reads. Any other code leaves the patch untouched.
 */
package de.ralsafen.adlconnect;

public class StrikeCoder {		
		// Decodes a strike patch
		static void decodeStrike(StrikePatch strikePatch)
		{
			// decode strike patch
			int encoding=(Util.byte2Int(strikePatch.encoded[0])>>3);
			
			// V1.0 - Split line encoding
			if (encoding==8) {
				strikePatch.timestampYear=(BriefingUtil.getTimestampYear(strikePatch.encoded, 0));
				// In this layout month, day, hour and minute are whole bytes 1..4.
				strikePatch.timestampMonth=(Util.byte2Int(strikePatch.encoded[1]));
				strikePatch.timestampDay=(Util.byte2Int(strikePatch.encoded[2]));
				strikePatch.timestampHour=(Util.byte2Int(strikePatch.encoded[3]));
				strikePatch.timestampMinute=(Util.byte2Int(strikePatch.encoded[4]));
				// The year fields count from 2000, hence the +2000 before the count is turned into
				// minutes.
				strikePatch.timestampCompare=(Util.date2MinutesSince2000(strikePatch.timestampYear+2000, strikePatch.timestampMonth, strikePatch.timestampDay, strikePatch.timestampHour, strikePatch.timestampMinute));
				strikePatch.scale=(Util.byte2Int(strikePatch.encoded[5]));
				// This layout carries no corner, so a fixed 60/-15 corner is used.
				strikePatch.leftTopLat=(60);
				strikePatch.leftTopLon=(-15);
				strikePatch.offsetX=(Util.byte2Int(strikePatch.encoded[6])*256+Util.byte2Int(strikePatch.encoded[7]));
				strikePatch.offsetY=(Util.byte2Int(strikePatch.encoded[8])*256+Util.byte2Int(strikePatch.encoded[9]));
				strikePatch.width=(Util.byte2Int(strikePatch.encoded[10])*256+Util.byte2Int(strikePatch.encoded[11]));
				strikePatch.height=(Util.byte2Int(strikePatch.encoded[12])*256+Util.byte2Int(strikePatch.encoded[13]));
				// One byte per pixel, so the decoder needs the size fields set first.
				strikePatch.decoded=new byte[strikePatch.width*strikePatch.height];
				// The line-split payload begins right after the 14-byte header.
				StrikeBriefingV1.decodeLineSplit(strikePatch.encoded, 14, strikePatch.width, strikePatch.height, strikePatch.decoded);
			}
			// V2.0/V3.0 - Area encoding
			else if (encoding==9 || encoding==10) {
				// Month, day, hour and minute share one bit layout in V2 and V3, so the V2 readers
				// serve both.
				strikePatch.timestampYear=(BriefingUtil.getTimestampYear(strikePatch.encoded, 0));
				strikePatch.timestampMonth=(StrikeBriefingV2.getTimestampMonth(strikePatch.encoded));
				strikePatch.timestampDay=(StrikeBriefingV2.getTimestampDay(strikePatch.encoded));
				strikePatch.timestampHour=(StrikeBriefingV2.getTimestampHour(strikePatch.encoded));
				strikePatch.timestampMinute=(StrikeBriefingV2.getTimestampMinute(strikePatch.encoded));
				strikePatch.timestampCompare=(Util.date2MinutesSince2000(strikePatch.timestampYear+2000, strikePatch.timestampMonth, strikePatch.timestampDay, strikePatch.timestampHour, strikePatch.timestampMinute));
				strikePatch.scale=0;
				
				// V2.0
				if (encoding==9)
					strikePatch.scale=(StrikeBriefingV2.getScale(strikePatch.encoded));
				// V3.0
				else 
					strikePatch.scale=(StrikeBriefingV3.getScale(strikePatch.encoded));
				// V2 headers carry no corner, so they take the fixed corner; V3 overwrites it just
				// below.
				strikePatch.leftTopLat=(60);
				strikePatch.leftTopLon=(-15);
				// V3.0
				if (encoding==10) {
					strikePatch.leftTopLat=(StrikeBriefingV3.getLeftTopLat(strikePatch.encoded));
					strikePatch.leftTopLon=(StrikeBriefingV3.getLeftTopLon(strikePatch.encoded));
				}
				// V2.0
				if (encoding==9) {
					strikePatch.offsetX=(StrikeBriefingV2.getMapXOff(strikePatch.encoded));
					strikePatch.offsetY=(StrikeBriefingV2.getMapYOff(strikePatch.encoded));
				}
				// V3.0
				else {
					strikePatch.offsetX=(StrikeBriefingV3.getMapXOff(strikePatch.encoded));
					strikePatch.offsetY=(StrikeBriefingV3.getMapYOff(strikePatch.encoded));
				}
				// Width and height sit at bytes 8..11 in both layouts, so the V2 reader serves V3
				// too.
				strikePatch.width=(StrikeBriefingV2.getMapWidth(strikePatch.encoded));
				strikePatch.height=(StrikeBriefingV2.getMapHeight(strikePatch.encoded));
				strikePatch.decoded=new byte[strikePatch.width*strikePatch.height];
				
				// The area payload follows the 12-byte header and is bounded by encodedLength
				// rather than encoded.length; a length under 12 makes the size negative and
				// throws.
				byte[] imgBuffer=new byte[strikePatch.encodedLength-12];
				for (int i=0; i<imgBuffer.length; i++) imgBuffer[i]=strikePatch.encoded[i+12];
				StrikeBriefingV2Coder.decode(imgBuffer, strikePatch.width, strikePatch.height, strikePatch.decoded);
			}
		}
		
		// Converts the header byte of an old strike map encoding to the ADL Strike v2.4 encoding
		public static void strOldToV24Encoding(byte[] buffer)
		{
			int year=0;
			// Old headers keep a 2-bit code in the top bits; code 3 leaves year 0 and becomes 11,
			// which decodeStrike does not handle.
			int encoding=Util.byte2Int(buffer[0])>>6;
			if (encoding==0) {
				// For code 0 the top bits are already zero, so the whole byte is the year.
				year=Util.byte2Int(buffer[0]);
			}
			else if (encoding==1) {
				year=Util.byte2Int(buffer[0])&0x3f;
			}
			else if (encoding==2) {
				year=Util.byte2Int(buffer[0])&0x3f;
			}
			
			// map old encodings 0..2 onto 8..10
			encoding+=8;
			
			// Only three bits remain beside the 5-bit code; for example, byte 0x55 (code 1, year
			// 21) becomes (9<<3)+5 = 0x4d.
			year=year%8;

			buffer[0]=(byte)((encoding<<3)+year);
		}
}
