/*
 * Shared helpers: unsigned byte and endian conversions for arrays and streams, cp1252 text with
 * zero terminators, a minute count since 2000 that decodeStrike uses for timestampCompare, ICAO
 * and DDHHMMZ extraction from METAR/TAF text, and fixed-point coordinate packing.
 */
package de.ralsafen.adlconnect;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.GregorianCalendar;

public class Util {
			/**
			 * Left-pads with zeros to two characters: 7 gives "07", while 123 and -5 stay as they
			 * are.
			 */
			public static String twoDigitStr(int i)
			{
				String ans=""+i;
				while (ans.length()<2) ans="0"+ans;
				return ans;
			}

			/**
			 * Maps a signed byte to 0..255, so -1 gives 255.
			 */
			public static int byte2Int(byte b)
			{
				int i=b;
				if (i<0) i+=256;
				return i;
			}
			
			/**
			 * Only -256..-1 are lifted by 256; other ints pass through unchanged.
			 */
			public static int byte2Int(int b)
			{
				if (b<0) b+=256;
				return b;
			}
			
			/**
			 * Reads to end of stream in 4 KiB chunks, skips zero-length reads, and closes the
			 * stream after a normal end.
			 */
			public static byte[] getData(InputStream in) throws IOException
			{
				ByteArrayOutputStream bout=new ByteArrayOutputStream();
				byte[] buffer=new byte[4096];
				int read=0;
				while (read!=-1) {
					read=in.read(buffer);
					if (read>0)
						bout.write(buffer, 0, read);
				}
				in.close();
				return bout.toByteArray();
			}
			
			public static boolean epsilonEq(double a, double b, double epsilon)
			{
				boolean ans=Math.abs(a-b)<epsilon;
				return ans;
			}
			
			/**
			 * Writes the lowest byte first, so 1 becomes 01 00 00 00.
			 */
			public static void writeIntLittleEndian(OutputStream out, int i) throws IOException {
				ByteBuffer bb=ByteBuffer.allocate(4);
				bb.order(ByteOrder.LITTLE_ENDIAN);
				bb.putInt(i);
				out.write(bb.array());
			}
			
			public static int readIntLittleEndian(InputStream in) throws IOException {
				byte[] buffer=new byte[4];
				// A stream may deliver fewer bytes per call; bytes missing at its end stay 0.
				int n=0, read;
				while (n<4 && (read=in.read(buffer, n, 4-n))>0) n+=read;
				ByteBuffer bb=ByteBuffer.wrap(buffer, 0, 4);
				bb.order(ByteOrder.LITTLE_ENDIAN);
				return bb.getInt();
			}
			
			/**
			 * Eight IEEE 754 bytes, lowest first.
			 */
			public static void writeDoubleLittleEndian(OutputStream out, double d) throws IOException {
				ByteBuffer bb=ByteBuffer.allocate(8);
				bb.order(ByteOrder.LITTLE_ENDIAN);
				bb.putDouble(d);
				out.write(bb.array());
			}
			
			public static double readDoubleLittleEndian(InputStream in) throws IOException {
				byte[] buffer=new byte[8];
				// Same partial-read loop as readIntLittleEndian; bytes missing at the end stay 0.
				int n=0, read;
				while (n<8 && (read=in.read(buffer, n, 8-n))>0) n+=read;
				ByteBuffer bb=ByteBuffer.wrap(buffer, 0, 8);
				bb.order(ByteOrder.LITTLE_ENDIAN);
				return bb.getDouble();
			}
			
			/**
			 * Counts decoded characters up to the first zero byte, or the whole array if there is
			 * none.
			 */
			public static int strlen(byte[] b)
			{
				return Util.byte2StrNullTerminated(b).length();
			}
			
			public static String byte2StrNullTerminated(byte[] b)
			{
				return Util.byte2StrNullTerminated(b, 0, b.length);
			}
			
			/**
			 * Decodes cp1252 up to the first zero within maxLength, or all maxLength bytes; for
			 * example, {65,66,0,67} gives "AB". offset+maxLength must not exceed b.length.
			 */
			public static String byte2StrNullTerminated(byte[] b, int offset, int maxLength)
			{
				String s;
				for (int i=0; i<maxLength; i++) {
					if (b[offset+i]==0) {
						s=new String(b, offset, i, Charset.forName("cp1252"));
						return s;
					}
				}

				s=new String(b, offset, maxLength, Charset.forName("cp1252"));
				return s;
			}
			
			public static void stringToByteNullTerminated(String s, byte[] buffer)
			{
				stringToByteNullTerminated(s, buffer, 0);
			}
			
			/**
			 * The buffer needs room for the encoded bytes plus the terminating zero at
			 * offset+length.
			 */
			public static void stringToByteNullTerminated(String s, byte[] buffer, int offset)
			{
				byte[] b=str2Bytes(s);
				System.arraycopy(b, 0, buffer, offset, b.length);
				buffer[offset+b.length]=0;
			}
			
			public static GregorianCalendar getGregorianCalendarUTCNow()
			{
				GregorianCalendar gc=new GregorianCalendar();
				// Moves the instant back by the default zone's and DST offsets, so the local
				// calendar fields read the current UTC time.
				gc.setTimeInMillis(System.currentTimeMillis()-gc.get(GregorianCalendar.ZONE_OFFSET)-gc.get(GregorianCalendar.DST_OFFSET));
				return gc;
			}
			
			/**
			 * Days per month in a non-leap year; February's extra day is added separately.
			 */
			static int[] monthDays={31,28,31,30,31,30,31,31,30,31,30,31};
			// Calculates the difference in minutes between the given date and 1/1/2000
			static int date2MinutesSince2000(int year, int month, int day, int hours, int minutes)
			{
				// Dates before 2000 give -1.
				if (year<2000) return -1;
				int nyear=year-2000;
				int ndays=0;
				// YEARS
				ndays+=nyear*365;
				// Leap years before this year
				ndays+=(nyear+3)/4;
				// Extra Leap Years - not 100!
				ndays-=(nyear+99)/100;
				// 400!
				ndays+=(nyear+399)/400;

				if(nyear>2000){
					ndays++;
				}
				// MONTHS
				for(int i=0;i<month-1;i++){
					ndays+=monthDays[i];
				}
				// now correct for this year leap for 101, 202 but 200, 100
				if(month>2)
					if(((nyear%4==0) && ((nyear%100!=0)||(nyear%400==0))))
						ndays++;

				// The day is added whole, so 2000-01-01 00:00 gives 1*1440 = 1440, not 0.
				ndays+=day;
				
				// Finally return data
				return ndays*24*60+hours*60+minutes;
			}
			
			// Uses a METAR/TAF report to extract the ICAO
			public static String metGetIcao(String report)
			{
				// "ZZZZ" is returned when no layout matches.
				String ans="ZZZZ";
				if (report.startsWith("METAR ")) {
					// A space at byte 9 means a word sits between METAR and the code: "METAR COR
					// EDDF" gives chars 10..13, while "METAR EDDF" gives 6..9.
					if (report.length()>14 && Util.str2Bytes(report)[9]==' ')
						ans=report.substring(10,14);
					else if (report.length()>10)
						ans=report.substring(6,10);
				}
				else if (report.startsWith("TAF ")) {
					// Same rule for TAF: "TAF AMD EDDF" gives 8..11, while "TAF EDDF" gives 4..7.
					if (report.length()>12 && Util.str2Bytes(report)[7]==' ')
						ans=report.substring(8,12);
					else if (report.length()>8)
						ans=report.substring(4,8);
				}
				else {
					// A bare report must start with a four-character code followed by a space.
					if (report.length()>4 && Util.str2Bytes(report)[4]==' ')
						ans=report.substring(0,4);
				}
				return ans;
			}
			
			// Uses a METAR/TAF report to extract the timestamp in minutes of the month
			public static int metGetTimestamp(String report)
			{
				int result=-1;
				
				int reportLen=report.length();
				int offset=0;
				
				// Moves offset to just past the ICAO code, using the same layout rules as
				// metGetIcao.
				if (report.startsWith("METAR ")) {
					if (reportLen>14 && Util.str2Bytes(report)[9]==' ')
						offset+=14;
					else if (reportLen>10)
						offset+=10;
				}
				else if (report.startsWith("TAF ")) {
					if (reportLen>12 && Util.str2Bytes(report)[7]==' ')
						offset+=12;
					else if (reportLen>8)
						offset+=8;
				}
				else {
					if (reportLen>4 && Util.str2Bytes(report)[4]==' ')
						offset+=4;
				}
				if (offset<reportLen) {
					if (Util.str2Bytes(report)[offset]==' ')
						offset++;
					// Check format (DDHHMMZ)
					if ((offset+6<reportLen) && Util.str2Bytes(report)[offset+6]=='Z') {
						for (int k=0; k<6; k++)
							if (!Util.isNumberChar(Util.str2Bytes(report)[offset+k])) return result;
						
						int day=Integer.parseInt(report.substring(offset, offset+2));
						offset+=2;
						int hour=Integer.parseInt(report.substring(offset, offset+2));
						offset+=2;
						int minute=Integer.parseInt(report.substring(offset, offset+2));
						offset+=2;
						
						// Minutes since the start of the month's day 0: "METAR EDDF 121250Z" gives
						// 12*1440+12*60+50 = 18050.
						result=day*24*60+hour*60+minute;
					}
				}
				return result;
			}
			
			public static boolean isAlphaChar(byte c)
			{
				// ASCII letters only.
				return ((c>='a' && c<='z') || (c>='A' && c<='Z'));
			}
			
			public static boolean isNumberChar(byte c)
			{
				return (c>='0' && c<='9');
			}
			
			public static void write4ByteBigEndianUnsignedInt(byte[] array, int offset, long v)
			{
				// Writes the low 32 bits of v, most significant byte first; higher bits are
				// dropped.
				for (int i=0; i<4; i++) array[offset+i]=(byte)((v>>((3-i)*8))&0xff);
			}
			
			public static int read4ByteBigEndianInt(byte[] array, int offset)
			{
				int ans=0;
				// Shifting into bit 31 wraps, so FF FF FF FF reads as -1.
				for (int i=0; i<4; i++) ans+=Util.byte2Int(array[offset+i])<<((3-i)*8);
				return ans;
			}
			
			public static int read2ByteBigEndianShort(byte[] array, int offset)
			{
				int ans=0;
				// Unsigned result in 0..65535.
				for (int i=0; i<2; i++) ans+=Util.byte2Int(array[offset+i])<<((1-i)*8);
				return ans;
			}
			
			public static byte[] str2Bytes(String str)
			{
				byte[] bytes;
				try {
					bytes=str.getBytes(Charset.forName("cp1252"));
				} catch (Exception e) {
					// Falls back to the platform default charset if cp1252 lookup throws.
					bytes=str.getBytes();
				}
				return bytes;
			}
			
			public static String replace(String string, String lookFor, String replaceWith)
			{
				// Replaces every non-overlapping match from the left, then skips past the inserted
				// text so it is not re-scanned: replace("aaa","a","aa") gives "aaaaaa".
				for (int i=0; i<=string.length()-lookFor.length(); i++) {
					if (string.substring(i, lookFor.length()+i).equals(lookFor)) {
						string=string.substring(0, i)+replaceWith+string.substring(lookFor.length()+i, string.length());
						i+=replaceWith.length()-1;
					}
				}
				return string;
			}
			
			public static String readURL(String urlString) throws Exception {
			    URL url = new URL(urlString);
			    InputStream is = url.openStream();
			    StringBuffer sb=new StringBuffer();
			    try {
			    	while (true) {
			    		int ptr=is.read();
			    		if (ptr==-1) break;
			    		// Each byte becomes the char with the same value 0..255, with no charset
			    		// decoding.
			    		sb.append((char)ptr);
			    	}
			    } finally {
			    	is.close();
			    }
			    return sb.toString();
			}
			
			static void encodeLatitude4Bytes(double latitude, byte[] buffer, int offset)
			{
				// Fixed point with 65536*360 steps per degree, truncated toward zero, stored
				// big-endian; 1.0 gives 01 68 00 00, and values beyond about ±91.02 are clamped by
				// the int cast.
				int latitudeEnc=(int)(256.0*256.0*(360.0*latitude));
				buffer[offset+0]=(byte)((latitudeEnc>>24)&0xff);
				buffer[offset+1]=(byte)((latitudeEnc>>16)&0xff);
				buffer[offset+2]=(byte)((latitudeEnc>>8)&0xff);
				buffer[offset+3]=(byte)((latitudeEnc)&0xff);
			}
			static void encodeLongitude4Bytes(double longitude, byte[] buffer, int offset)
			{
				// 65536*180 steps per degree, so the int cast clamps beyond about ±182.04.
				int longitudeEnc=(int)(256.0*256.0*(180.0*longitude));
				buffer[offset+0]=(byte)((longitudeEnc>>24)&0xff);
				buffer[offset+1]=(byte)((longitudeEnc>>16)&0xff);
				buffer[offset+2]=(byte)((longitudeEnc>>8)&0xff);
				buffer[offset+3]=(byte)((longitudeEnc)&0xff);
			}
}
