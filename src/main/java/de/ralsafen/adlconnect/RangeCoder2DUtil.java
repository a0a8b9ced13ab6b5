package de.ralsafen.adlconnect;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public abstract class RangeCoder2DUtil {

	protected static final long Bottom = 0x10000L;
	protected static final long MaxRange = 0x10000L;
	protected static final long Top = 0x1000000L;

	protected static final int lowI = 0;
	protected static final int rangeI = 1;
	protected static final int codeI = 2;

	/**
	 * Encodes a two-dimensional byte array to a byte array by using range coding.
	 * The cumulative statistical model for each position is taken from
	 * {@link RangeCoder2DConfig#statModelCumul}, selected by the context returned
	 * from {@link RangeCoder2DConfig#getContext(byte[][], int, int)}.
	 * 
	 * @param data2D  Input data which should be coded.
	 * @param config  Configuration for range coder
	 * @return Coded byte array.
	 * 
	 * @see RangeCoder2DConfig
	 * @see #decode(byte[], int, int, RangeCoder2DConfig)
	 */
	
	public static byte[] encode(byte[][] data2D, RangeCoder2DConfig config) {
		long[] lowRange = { 0, 0xffffffffL };
		
		
		
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		
		// Rows are the outer loop; decode must use the same order, and getContext may only read
		// positions already visited in it, since the decoder's array holds zeros elsewhere.
		for(int y=0; y < data2D[0].length; y++) {
			for(int x=0; x < data2D.length; x++) {

				int context = config.getContext(data2D, x, y);
				// Each value must be a valid symbol index, 0 to length-2 of its model row, read
				// unsigned as decode stores it. The row is cumulative: symbol s owns
				// [cum[s], cum[s+1]), and the last entry is the total.
				encodeSign(config.statModelCumul[context][Util.byte2Int(data2D[x][y])],
						config.statModelCumul[context][Util.byte2Int(data2D[x][y])+1] -
						config.statModelCumul[context][Util.byte2Int(data2D[x][y])],
						config.statModelCumul[context][config.statModelCumul[context].length - 1],
						lowRange, bout);
			}
		}
		
				
		encodeFinalOutput(lowRange, bout);

		return bout.toByteArray();
	}

	
	static void encodeSign(long start, long size, long total, long[] lowRange, ByteArrayOutputStream out) {
		/* NB: total must be < 2^16 */
		lowRange[lowI] += (lowRange[rangeI] /= total) * start;
		// Example: range 0xffffffff, total 256, start 10, size 5 gives step 0xffffff, low +=
		// 0x9fffff6, range 0x4fffffb.
		lowRange[rangeI] *= size;

		/* Now that we have our low/symRangeSize pair,
		* we continue to normalize until all
		* values have settled. We do this by outputing
		* any known digits and then bitshifting everything
		* down to enable the next step. */
		while ( ( (lowRange[lowI] ^ lowRange[lowI] + lowRange[rangeI]) & 0xffffffffL ) < Top
				|| lowRange[rangeI] < Bottom)
		//While we can still output digits, or not enough bits
		{
			// Sometimes we want to truncate the symbol range
			// so that it will output digits quicker sometimes
			if (lowRange[rangeI] < Bottom && ((lowRange[lowI] ^ lowRange[lowI] + lowRange[rangeI]) & 0xffffffffL) >= Top)
			{
				// Shrinks range to the distance from low to the next 64K boundary, so low+range
				// never carries into bytes already written. Example: low 0x1234f000 gives range
				// 0x1000.
				lowRange[rangeI] = (-lowRange[lowI] & 0xffffffffL & Bottom - 1);
			} 
			

			// Write the top byte of low to the output,
			// then drop it
			
			int b = (int)((lowRange[lowI] >> 24) & 0xff);
			out.write(b);
			
			lowRange[rangeI] <<= 8;
			// Masking keeps low and range at 32 bits inside the long.
			lowRange[rangeI] &= 0xffffffffL;
			lowRange[lowI] <<= 8;
			lowRange[lowI] &= 0xffffffffL;
		}
	}
	
	
	static void encodeFinalOutput(long[] lowRange, ByteArrayOutputStream out){
		
		// Write out the most significant bytes of low until
		// the value 0x80808080 lies inside the final interval
		// (the decoder pads missing input with 0x80 bytes)
		for (int i = 0; i < 4; ++i)
		{
			// 0x80808080 matches the 0x80 padding the decoder reads after the input ends, so later
			// bytes can be left out.
			if (lowRange[lowI] <= 0x80808080L && (0x80808080L) < (lowRange[lowI] + lowRange[rangeI]))
			{
				// The padded value already decodes correctly,
				// so stop writing
				break;
			}

			// Sometimes we want to truncate the symbol range
			// so that it will output digits quicker sometimes
			if (lowRange[rangeI] < Bottom && ((lowRange[lowI] ^ lowRange[lowI] + lowRange[rangeI]) & 0xffffffffL) >= Top)
			{
				lowRange[rangeI] = (-lowRange[lowI] & 0xffffffffL & Bottom - 1);
			} 
			
			// Write the most significant byte of low to the output, then drop it
			int b = (int)((lowRange[lowI] >> 24) & 0xff);
			out.write(b);
			lowRange[rangeI] <<= 8;
			lowRange[rangeI] &= 0xffffffffL;
			lowRange[lowI] <<= 8;
			lowRange[lowI] &= 0xffffffffL;
		}
	}
	
	/**
	 * Decodes a coded byte array. The cumulative statistical model for each
	 * position is taken from {@link RangeCoder2DConfig#statModelCumul}, selected
	 * by the context returned from
	 * {@link RangeCoder2DConfig#getContext(byte[][], int, int)}.
	 * 
	 * @param data   byte array containing coded data same as in
	 *               {@link #encode(byte[][], RangeCoder2DConfig)}
	 * @param width  Input data width (x axis dimension)
	 * @param height Input data height (y axis dimension)
	 * @param config Cumulative statistical Models for data
	 * @return Decoded two-dimensional byte array.
	 * 
	 * @see RangeCoder2DConfig
	 * @see #encode(byte[][], RangeCoder2DConfig)
	 */
	public static byte[][] decode(byte[] data, int width, int height, RangeCoder2DConfig config)
	{
		// Do the same initialisation
		long[] lowRangeCode = {0, 0xffffffffL, 0};
		ByteArrayInputStream in = new ByteArrayInputStream(data);

	
		// Fill the code word with the first four input bytes,
		// padding with 0x80 if the input is shorter
		for (int i = 0; i < 4; ++i)
		{
			lowRangeCode[codeI] <<= 8;
			if (in.available() > 0)
			{
				lowRangeCode[codeI] |= (in.read() & 0xff);
			}
			else
			{
				lowRangeCode[codeI] |= 0x80;
			}
		}
		
		
		// width and height must equal the encoder's data2D.length and data2D[0].length; with a
		// width of 0 the next line throws.
		byte[][] data2D = new byte[width][height];

		for(int y=0; y < data2D[0].length; y++) {
			for(int x=0; x < data2D.length; x++) {
		
				int context = config.getContext(data2D, x, y);
				int seg =  (int)decodeGetCurrentSegment(config.statModelCumul[context][config.statModelCumul[context].length - 1], lowRangeCode);
				
				//search the symbol whose cumulative interval contains seg
				int v = -1; 
				// Searches from the top so the highest start not above seg wins; a symbol of zero
				// width is never chosen. cum[0] must not exceed seg, or v stays -1 and indexing
				// fails.
				for(int i= config.statModelCumul[context].length-2; i >= 0; i--) {
					if(seg >= config.statModelCumul[context][i]) {
						v=i;
						break;
					}
				}
				
				decodeSign(config.statModelCumul[context][v],
						config.statModelCumul[context][v+1] -
						config.statModelCumul[context][v],
						config.statModelCumul[context][config.statModelCumul[context].length - 1],
						lowRangeCode, in);
				data2D[x][y] = (byte)v;
				
			}
		}

		return data2D;
	}
	
	static void decodeSign(long start, long size, long total, long[] lowRangeCode, ByteArrayInputStream in)
	{
		/* NB: total must be < 2^16 */
		lowRangeCode[lowI] += (lowRangeCode[rangeI] /= total) * start;
		lowRangeCode[rangeI] *= size;

		while (((lowRangeCode[lowI] ^ lowRangeCode[lowI] + lowRangeCode[rangeI]) & 0xffffffffL) < Top || lowRangeCode[rangeI] < Bottom)
		{
			// Sometimes we want to truncate the symbol range
			// so that it will output digits quicker sometimes
			if (lowRangeCode[rangeI] < Bottom && ((lowRangeCode[lowI] ^ lowRangeCode[lowI] + lowRangeCode[rangeI]) & 0xffffffffL) >= Top)
			{
				lowRangeCode[rangeI] = (-lowRangeCode[lowI]) & 0xffffffffL & Bottom - 1;
			}

			// Shift all the values up by one byte and read the next
			// input byte into the code word; once the input is
			// exhausted, pad with 0x80 bytes
			lowRangeCode[codeI] <<= 8;
			if (in.available() > 0)
			{
				lowRangeCode[codeI] |= (in.read() & 0xff);
			}
			else
			{
				lowRangeCode[codeI] |= 0x80;
			}
			
			lowRangeCode[rangeI] <<= 8;
			lowRangeCode[lowI] <<= 8;
		}
	}
	
	static long decodeGetCurrentSegment(long total, long[] lowRangeCode){
		// Uses the same range/total step as decodeSign, so the result falls in the segment the
		// encoder chose.
		return (lowRangeCode[codeI] - lowRangeCode[lowI]) / (lowRangeCode[rangeI] / total);
	}

	
}
