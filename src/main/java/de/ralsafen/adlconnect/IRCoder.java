/*
 * Decodes infrared image patches into a flat row-major pixel array. decodeIR reads a format code
 * from the top five bits of the first byte. It fills the patch's timestamp, scale, position and
 * size from a 12-byte header through BriefingUtil, checks the layout with checkPatchLayout, copies
 * the payload out and passes it to the matching image decoder. irOldToV24Encoding rewrites a first
 * byte in an older layout, in place, into the five-bit-code-plus-three-bit-year form that decodeIR
 * reads.
 */
package de.ralsafen.adlconnect;

public class IRCoder {
	
	static void decodeIR(IRPatch patch, byte[] decoded){
			
		// Any value other than 0x10, 0x11 or 0x12 leaves the patch untouched.
		int encoding = (Util.byte2Int(patch.encoded[0]) >> 3);
		
		if (encoding == 0x10){
			
			patch.timestampYear = BriefingUtil.getTimestampYear(patch.encoded, 0);
			patch.timestampMonth = BriefingUtil.getTimestampMonth(patch.encoded, 0);
			patch.timestampDay = BriefingUtil.getTimestampDay(patch.encoded, 0);
			patch.timestampHour = BriefingUtil.getTimestampHour(patch.encoded, 0);
			patch.timestampMinute = BriefingUtil.getTimestampMinute(patch.encoded, 0);
			// The stored year is an offset from 2000; the combined value gives one number for
			// comparing patch times.
			patch.timestampCompare = Util.date2MinutesSince2000(patch.timestampYear + 2000, 
					patch.timestampMonth, patch.timestampDay, patch.timestampHour, patch.timestampMinute);
			patch.scale = BriefingUtil.getScale(patch.encoded, 0);
			patch.leftTopLat = BriefingUtil.getLeftTopLat(patch.encoded, 0);
			patch.leftTopLon = BriefingUtil.getLeftTopLon(patch.encoded, 0);
			patch.offsetX = BriefingUtil.getMapXOff(patch.encoded, 0);
			patch.offsetY = BriefingUtil.getMapYOff(patch.encoded, 0);
			patch.width = BriefingUtil.getMapWidth(patch.encoded, 0);
			patch.height = BriefingUtil.getMapHeight(patch.encoded, 0);
			// Confirms that the header and payload fit within encodedLength and within the array
			// before copying.
			checkPatchLayout(patch, 12, patch.encodedLength - 12);
			
			patch.decoded = new byte[patch.width * patch.height];
			
			byte[] imgBuffer = new byte[patch.encodedLength - 12];
			
			for (int i = 0; i < imgBuffer.length; i++){
				imgBuffer[i] = patch.encoded[i+12];
			}
			
			// This decoder writes directly into the row-major array.
			RadarBriefingV2Coder.decode(imgBuffer, patch.width, patch.height, patch.decoded);		
		}
		else if (encoding == 0x11){
			
			patch.timestampYear = BriefingUtil.getTimestampYear(patch.encoded, 0);
			patch.timestampMonth = BriefingUtil.getTimestampMonth(patch.encoded, 0);
			patch.timestampDay = BriefingUtil.getTimestampDay(patch.encoded, 0);
			patch.timestampHour = BriefingUtil.getTimestampHour(patch.encoded, 0);
			patch.timestampMinute = BriefingUtil.getTimestampMinute(patch.encoded, 0);
			patch.timestampCompare = Util.date2MinutesSince2000(patch.timestampYear + 2000, 
					patch.timestampMonth, patch.timestampDay, patch.timestampHour, patch.timestampMinute);
			patch.scale = BriefingUtil.getScaleIndexed(patch.encoded, 0);
			patch.leftTopLat = BriefingUtil.getLeftTopLat(patch.encoded, 0);
			patch.leftTopLon = BriefingUtil.getLeftTopLon(patch.encoded, 0);
			patch.offsetX = BriefingUtil.getMapXOff(patch.encoded, 0);
			patch.offsetY = BriefingUtil.getMapYOff(patch.encoded, 0);
			patch.width = BriefingUtil.getMapWidth(patch.encoded, 0);
			patch.height = BriefingUtil.getMapHeight(patch.encoded, 0);
			checkPatchLayout(patch, 12, patch.encodedLength - 12);
			
			patch.decoded = new byte[patch.width * patch.height];
			
			byte[] imgBuffer = new byte[patch.encodedLength - 12];
			
			for (int i = 0; i < imgBuffer.length; i++){
				imgBuffer[i] = patch.encoded[i+12];
			}
			
			// This decoder returns an array indexed [x][y], which the loop below transposes.
			byte[][] buffer = IRBriefingV1Coder.decode(imgBuffer, patch.width, patch.height);
			
			for (int y = 0; y < patch.height; y++){
				for (int x = 0; x < patch.width; x++){
					// Row-major order: with width 4, pixel x=1, y=2 lands at index 9.
					patch.decoded[patch.width * y + x] = buffer[x][y];
				}			
			}		
		}
		
		else if (encoding == 0x12){
			
			patch.timestampYear = BriefingUtil.getTimestampYear(patch.encoded, 0);
			patch.timestampMonth = BriefingUtil.getTimestampMonth(patch.encoded, 0);
			patch.timestampDay = BriefingUtil.getTimestampDay(patch.encoded, 0);
			patch.timestampHour = BriefingUtil.getTimestampHour(patch.encoded, 0);
			patch.timestampMinute = BriefingUtil.getTimestampMinute(patch.encoded, 0);
			patch.timestampCompare = Util.date2MinutesSince2000(patch.timestampYear + 2000, 
					patch.timestampMonth, patch.timestampDay, patch.timestampHour, patch.timestampMinute);
			// This format uses a fixed scale of 5.
			patch.scale = 5;
			BriefingUtil.getScaleIndexed(patch.encoded, 0);
			patch.leftTopLat = BriefingUtil.getLeftTopLat(patch.encoded, 0);
			patch.leftTopLon = BriefingUtil.getLeftTopLon(patch.encoded, 0);
			patch.offsetX = BriefingUtil.getMapXOff(patch.encoded, 0);
			patch.offsetY = BriefingUtil.getMapYOff(patch.encoded, 0);
			patch.width = BriefingUtil.getMapWidth(patch.encoded, 0);
			patch.height = BriefingUtil.getMapHeight(patch.encoded, 0);
			// A check with a zero-length payload first guarantees that bytes 12 and 13 exist
			// before the two-byte length is read.
			checkPatchLayout(patch, 14, 0);
			// Big-endian payload length: bytes 0x01 and 0x2c give 300.
			int irEncodedLength = Util.byte2Int(patch.encoded[12]) * 256 + 
				Util.byte2Int(patch.encoded[13]);					
			
			patch.decoded = new byte[patch.width * patch.height];
			
			// A second check covers the stated payload, which may be shorter than the rest of the
			// buffer.
			checkPatchLayout(patch, 14, irEncodedLength);
			byte[] imgBuffer = new byte[irEncodedLength];
			
			for (int i = 0; i < imgBuffer.length; i++){
				imgBuffer[i] = patch.encoded[i+14];
			}

			byte[][] buffer = IRBriefingV1Coder.decode(imgBuffer, patch.width, patch.height);
			
			for (int y = 0; y < patch.height; y++){
				for (int x = 0; x < patch.width; x++){
					patch.decoded[patch.width * y + x] = buffer[x][y];
				}			
			}
		}
	}
	
	/**
	 * Throws IllegalArgumentException on negative sizes or lengths, a pixel count beyond int
	 * range, an encodedLength past the array, or header plus payload past encodedLength; long
	 * arithmetic stops 70000 by 70000 from overflowing into a false pass.
	 */
	private static void checkPatchLayout(IRPatch patch, int headerLength, int payloadLength){
		if (patch.width < 0 || patch.height < 0
				|| (long) patch.width * patch.height > Integer.MAX_VALUE
				|| patch.encodedLength < 0 || patch.encodedLength > patch.encoded.length
				|| payloadLength < 0
				|| (long) headerLength + payloadLength > patch.encodedLength) {
			throw new IllegalArgumentException("IR patch layout out of bounds");
		}
	}
	
	public static void irOldToV24Encoding(byte[] buffer){
		
		int year = 0;
		// The old layout keeps the format in the top two bits, and only format 0 carries a year,
		// taken from the low bits.
		int encoding = Util.byte2Int(buffer[0]) >> 6;
		if (encoding == 0) year = Util.byte2Int(buffer[0]);
		encoding += 16;
		
		year = year % 8;
		
		// The new byte puts format+16 in the top five bits and the year mod 8 below it; an old
		// 0x05 becomes 0x85, and an old 0x45 becomes 0x88.
		buffer[0] = (byte)((encoding << 3) + year);
	}

}
