/*
 * Decodes a bit-packed header at payloadOff: encoding and year in byte 0, month, day, hour and
 * minute spread over bytes 1 to 3, a 3-bit scale code in byte 3, a map corner in bytes 4-5, and
 * offsets and 16-bit big-endian sizes in bytes 6 to 11. Each getter reads its bytes directly, so
 * they can be called in any order.
 */
package de.ralsafen.adlconnect;

import java.util.GregorianCalendar;

public class BriefingUtil {
	
	public static int[] scaleIndex = {2,5,8,10,15,20,30,40};
	
	
	public static int getEncoding(byte[] buffer, int payloadOff){
		return Util.byte2Int(buffer[payloadOff+0]) >> 6;
	}
	public static int getTimestampYear(byte[] buffer, int payloadOff){
		// year encoding: last 3 bits of year
		int yearMod8 = Util.byte2Int(buffer[payloadOff+0]) & 7;
		
		
		GregorianCalendar gc = new GregorianCalendar();
		int ans = gc.get(GregorianCalendar.YEAR);
		// pick the latest two-digit year with these low bits that is not after the current year
		ans = ans % 2000;
		// With the current two-digit year 13 and yearMod8 6: 13-5+6 = 14 exceeds 13, so the loop
		// yields 6.
		ans = ans - (ans % 8) + yearMod8;
		while(ans > (gc.get(GregorianCalendar.YEAR)%2000))
			ans -= 8;
		return ans;
	}
	public static int getTimestampMonth(byte[] buffer, int payloadOff){
		return Util.byte2Int(buffer[payloadOff+1]) >> 4;
	}
	public static int getTimestampDay(byte[] buffer, int payloadOff){
		// Day is five bits: the low four of byte 1, then the top bit of byte 2.
		return (((Util.byte2Int(buffer[payloadOff+1])<<1) & 31) + (Util.byte2Int(buffer[payloadOff+2]) >> 7));
	}
	public static int getTimestampHour(byte[] buffer, int payloadOff){
		return (Util.byte2Int(buffer[payloadOff+2]) >> 1) & 63;
	}
	public static int getTimestampMinute(byte[] buffer, int payloadOff){
		// Minute is six bits: the low bit of byte 2 as bit 5, then the top five bits of byte 3.
		return (((Util.byte2Int(buffer[payloadOff+2])<<5) & 32) + (Util.byte2Int(buffer[payloadOff+3]) >> 3));
	}
	
	public static int getScaleRaw(byte[] buffer, int payloadOff){
		return Util.byte2Int(buffer[payloadOff+3]) & 7;
	}
	public static int getScale(byte[] buffer, int payloadOff){
		// Raw codes 0 to 7 map to 10 through 80.
		return (getScaleRaw(buffer, payloadOff)+1) * 10;
	}
	/**
	 * get scalefactor looked up from the scaleIndex table
	 */
	public static int getScaleIndexed(byte[] buffer, int payloadOff){
		return scaleIndex[getScaleRaw(buffer, payloadOff)];
	}
	public static int getLeftTopLat(byte[] buffer, int payloadOff){
		// Bytes 4-5 form one 16-bit value v shared with getLeftTopLon: latitude is v/360-90 and
		// longitude v%360-180, so v = 50000 gives 48 and 140.
		return (Util.byte2Int(buffer[payloadOff+4])*256 + Util.byte2Int(buffer[payloadOff+5]))/360 - 90;
	}
	public static int getLeftTopLon(byte[] buffer, int payloadOff){
		return (Util.byte2Int(buffer[payloadOff+4])*256 + Util.byte2Int(buffer[payloadOff+5])) % 360 - 180;
	}
	public static int getMapXOff(byte[] buffer, int payloadOff){
		return Util.byte2Int(buffer[payloadOff+6]);
	}
	public static int getMapYOff(byte[] buffer, int payloadOff){
		return Util.byte2Int(buffer[payloadOff+7]);
	}
	public static int getMapWidth(byte[] buffer, int payloadOff){
		return Util.byte2Int(buffer[payloadOff+8])*256 + Util.byte2Int(buffer[payloadOff+9]);
	}
	public static int getMapHeight(byte[] buffer, int payloadOff){
		return Util.byte2Int(buffer[payloadOff+10])*256 + Util.byte2Int(buffer[payloadOff+11]);
	}
}
