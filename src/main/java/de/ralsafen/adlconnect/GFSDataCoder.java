/*
 * Compresses and expands byte arrays with a carryless range coder driven by a cumulative frequency
 * table. comulateStatModel turns per-symbol counts into that table. encode narrows a shared
 * low/range pair once per byte through encodeSign, then flushes it with encodeFinalOutput. decode
 * primes a 32-bit code register, finds each symbol with decodeGetCurrentSegment, and repeats the
 * encoder's narrowing in decodeSign. Both sides must use the same table and the same arithmetic,
 * or their low/range pairs drift apart and later symbols decode wrongly.
 */
package de.ralsafen.adlconnect;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class GFSDataCoder {

	/**
	 * Normalization thresholds: a byte is shifted out once the top bytes of low and low+range
	 * agree, or once range falls below 2^16.
	 */
	protected static final long Top = 0x01000000;
	protected static final long Bottom = 0x00010000;
	protected static final long MaxRange = 0x00010000;

	/**
	 * Slots in the long arrays that carry low, range and, when decoding, code from one call to the
	 * next.
	 */
	protected static final int lowI = 0;
	protected static final int rangeI = 1;
	protected static final int codeI = 2;
	
	/**
	 * Prefix sums with a leading zero, so symbol s owns the interval [ans[s], ans[s+1]) and the
	 * last entry is the total; counts {3,1,2} give {0,3,4,6}.
	 */
	public static int[] comulateStatModel(int[] statModel){
		int[] ans = new int[statModel.length + 1];
		ans[0] = 0;
		for (int i = 0; i < statModel.length; i++){
			ans[i + 1] = ans[i] + statModel[i];
		}
		return ans;
	}
	
	public static byte[] encode(byte[] data, int[] statModel){
		
		long[] lowRange = new long[]{0, 0xffffffffL};
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		
		for (int i = 0; i < data.length; i++){
			// Byte b is coded with start cum[b] and width cum[b+1]-cum[b], out of the table's last
			// entry.
			encodeSign(statModel[Util.byte2Int(data[i])], statModel[Util.byte2Int(data[i]) + 1] - statModel[Util.byte2Int(data[i])], 
					statModel[statModel.length - 1], lowRange, bout);
		}
		encodeFinalOutput(lowRange, bout);		
		System.out.println("encode -- bout.getBytes().length = " + bout.toByteArray().length);
		
		return bout.toByteArray();
	}
	
	
	/**
	 * encodes a signal
	 * 
	 * @param start
	 * @param size
	 * @param total
	 * @param lowRange
	 * @param out 
	 */
	static void encodeSign(long start, long size, long total, long[] lowRange, ByteArrayOutputStream out) {
		// Range is divided by total before the multiply so the product stays within 32 bits; with
		// range 0xffffffff, total 6 and start 3 the step is 0x2aaaaaaa and low becomes 0x7ffffffe.
		lowRange[lowI] += ((lowRange[rangeI] /= total)) * start;
		lowRange[rangeI] *= size;
		
		while (((lowRange[lowI] ^ (lowRange[lowI] + lowRange[rangeI])) & 0xffffffffL) < Top
				|| lowRange[rangeI] < Bottom) {
			// When range is tiny but low and low+range straddle a top-byte boundary, range is
			// clipped to the distance up to the next 64K boundary, so no carry can reach bytes
			// already written.
			if (lowRange[rangeI] < Bottom && (((lowRange[lowI] ^ (lowRange[lowI] + lowRange[rangeI])) & 0xffffffffL) >= Top)) {
				lowRange[rangeI] = ((-lowRange[lowI]) & 0xffffffffL) & (Bottom - 1);
			}
			out.write((int) (((lowRange[lowI] >> 24) & 0xffL)));
			lowRange[rangeI] <<= 8;
			lowRange[rangeI] &= 0xffffffffL;
			lowRange[lowI] <<= 8;
			lowRange[lowI] &= 0xffffffffL;
		}
	}

	
	static void encodeFinalOutput(long[] lowRange, ByteArrayOutputStream out) {
		// Writes at most 4 bytes and stops once low ≤ 0x80808080 < low + range. Decode supplies
		// 0x80 for every byte past the end of the input.
		for (int i = 0; i < 4 && (lowRange[lowI] > 0x80808080L || 0x80808080L >= lowRange[lowI] + lowRange[rangeI]); i++) {

			if (lowRange[rangeI] < Bottom && (((lowRange[lowI] ^ (lowRange[lowI] + lowRange[rangeI])) & 0xffffffffL) >= Top)) {
				lowRange[rangeI] = ((-lowRange[lowI]) & 0xffffffffL) & (Bottom - 1);
			}
			out.write((int) (((lowRange[lowI] >> 24) & 0xffL)));
			lowRange[rangeI] <<= 8;
			lowRange[rangeI] &= 0xffffffffL;
			lowRange[lowI] <<= 8;
			lowRange[lowI] &= 0xffffffffL;
		}
	}
	
	public static byte[] decode(byte[] data, int offset, int inputLength, int outputLength, int[] statModel) {
		// Holds low, range and code at lowI, rangeI and codeI.
		long[] lowRangeCode = new long[] { 0, 0xffffffffL, 0 };

		ByteArrayInputStream in = new ByteArrayInputStream(data, offset, inputLength);
		
		// Loads the first four input bytes into code, padding with 0x80 as encodeFinalOutput
		// expects.
		for (int i = 0; i < 4; i++) {
			lowRangeCode[codeI] <<= 8;
			if (in.available() > 0) {
				lowRangeCode[codeI] |= in.read();
			} else {
				lowRangeCode[codeI] |= 0x80L;
			}
		}
		
		// outputLength must be supplied because the stream holds no symbol count or terminator.
		byte[] ans = new byte[outputLength];
		for (int i = 0; i < ans.length; i++){
			int seg = (int)decodeGetCurrentSegment(statModel[statModel.length - 1], lowRangeCode);
			
			int v = -1;
			// Scans downward for the last symbol whose cumulative start does not exceed seg.
			for (int j = statModel.length - 2; j >= 0; j--){
				if (seg >= statModel[j]){
					v = j;
					break;
				}
			}

			decodeSign(statModel[v], statModel[v+1] - statModel[v], statModel[statModel.length - 1], lowRangeCode, in);

			// The symbol index itself becomes the output byte.
			ans[i] = (byte)v;
			
		}

		return ans;
	}
	
	/**
	 * decodes a signal
	 * 
	 * @param start
	 * @param size
	 * @param total
	 * @param lowRangeCode
	 * @param in
	 */
	static void decodeSign(long start, long size, long total, long[] lowRangeCode, ByteArrayInputStream in) {
		// Same narrowing as encodeSign, so low and range here stay in step with the encoder's.
		lowRangeCode[lowI] += ((lowRangeCode[rangeI]/=total))*start;
		lowRangeCode[rangeI] *= size;
		
		while ((((lowRangeCode[lowI] ^ (lowRangeCode[lowI]+lowRangeCode[rangeI])) & 0xffffffffL) < GFSDataCoder.Top)||(lowRangeCode[rangeI] < GFSDataCoder.Bottom)) {
			if (lowRangeCode[rangeI] < GFSDataCoder.Bottom && (((lowRangeCode[lowI] ^ (lowRangeCode[lowI] + lowRangeCode[rangeI])) & 0xffffffffL) >= GFSDataCoder.Top)) {
				lowRangeCode[rangeI] = ((-lowRangeCode[lowI]) & 0xffffffffL) & (GFSDataCoder.Bottom - 1);
			}
			lowRangeCode[codeI] <<= 8;
			if (in.available() > 0) {
				lowRangeCode[codeI] |= in.read();
			} else {
				lowRangeCode[codeI] |= 0x80;
			}
			lowRangeCode[rangeI] <<= 8;
			lowRangeCode[lowI] <<= 8;
		}
	}

	static long decodeGetCurrentSegment(long total, long[] lowRangeCode) {
		// Maps the code's offset above low back onto the 0..total scale on which the cumulative
		// table is compared.
		return ((lowRangeCode[codeI]-lowRangeCode[lowI])/(lowRangeCode[rangeI]/total));
	}
}
