/*
 * Static readers for a packed 12-byte header. The first four bytes hold a 2-bit encoding, a 6-bit
 * year, then month, day, hour and minute bit fields that straddle byte edges; a 3-bit scale code
 * follows. Bytes 4..11 are four 16-bit big-endian values: offset and size.
 */
package de.ralsafen.adlconnect;

class StrikeBriefingV2 {
		public static int getEncoding(byte[] bufferEncoded)		{ return Util.byte2Int(bufferEncoded[0])>>6; }
		public static int getTimestampYear(byte[] bufferEncoded)		{ return Util.byte2Int(bufferEncoded[0])&0x3f; }
		public static int getTimestampMonth(byte[] bufferEncoded)		{ return Util.byte2Int(bufferEncoded[1])>>4; }
		/**
		 * Bits 3..0 of byte 1 become day bits 4..1 and the top bit of byte 2 is bit 0; for
		 * example, bytes 0x35, 0x80 give month 3 and day 10+1=11.
		 */
		public static int getTimestampDay(byte[] bufferEncoded)			{ return ((Util.byte2Int(bufferEncoded[1])<<1)&0x1f)+(Util.byte2Int(bufferEncoded[2])>>7); }
		public static int getTimestampHour(byte[] bufferEncoded)		{ return (Util.byte2Int(bufferEncoded[2])>>1)&0x3f; }
		/**
		 * Bit 0 of byte 2 becomes minute bit 5 and the top five bits of byte 3 supply bits 4..0,
		 * giving 0..63.
		 */
		public static int getTimestampMinute(byte[] bufferEncoded)		{ return ((Util.byte2Int(bufferEncoded[2])<<5)&0x20)+(Util.byte2Int(bufferEncoded[3])>>3); }
		/**
		 * Multiplies the low three bits by ten, so the range is 0..70.
		 */
		public static int getScale(byte[] bufferEncoded)				{ return 10*(Util.byte2Int(bufferEncoded[3])&7); }
		public static int getMapXOff(byte[] bufferEncoded)				{ return Util.byte2Int(bufferEncoded[4])*256+Util.byte2Int(bufferEncoded[5]); }
		public static int getMapYOff(byte[] bufferEncoded)				{ return Util.byte2Int(bufferEncoded[6])*256+Util.byte2Int(bufferEncoded[7]); }
		public static int getMapWidth(byte[] bufferEncoded)				{ return Util.byte2Int(bufferEncoded[8])*256+Util.byte2Int(bufferEncoded[9]); }
		public static int getMapHeight(byte[] bufferEncoded)			{ return Util.byte2Int(bufferEncoded[10])*256+Util.byte2Int(bufferEncoded[11]); }
	}
