/*
 * Context-adaptive 2D range coding in three encoder and decoder pairs, which differ in which cells
 * they code: cells where a separate cutout is positive, every cell, or cells where the reference
 * itself is positive. All of them scan rows in y order and x within a row, index grids as [x][y],
 * and pick a frequency table per cell through config.getContext. They keep the coder state in a
 * long array passed to RangeCoder2DUtil. The decoder must get the same config, reference, cutout
 * and size as the encoder, since any difference changes which table or cell is used.
 */
package de.ralsafen.adlconnect;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Array;

public abstract class RangeCoder2D2DSameCutoutUtil
{
    /**
     * Indices into the state arrays; only codeI is read here, to build the first code value.
     */
    protected static final int
            lowI = 0, rangeI = 1, codeI = 2;
    protected static final long
            Top = 16777216, Bottom = 65536,
            MaxRange = Bottom;

    //---encoder------------------------------------------------------------------
    //this encoder expects the following:
    // - data2DReference is also encoded in a cutout manner by another coder
    // (The positions of encoded data with respect to the corresponding reference can virtually be seen independent of the reference.)
    //output is separate for cutout and data
    public static byte[] encodeCutoutSeparate(byte[][] data2DCutout, byte[][] data2DReference, byte[][]data2D,
                                   RangeCoder2D2DSameCutoutConfig config)
    {
        //low, range
        long[] lowRange=new long[]{0,4294967295L};
        ByteArrayOutputStream bout=new ByteArrayOutputStream();
        // getContext sees data2D while it is being filled in, so the decoder rebuilds the
        // encoder's context only if getContext reads cells that come earlier in this scan order or
        // cells of the reference.
        for(int y=0; y<data2D[0].length; y++)
        {
            for(int x=0; x<data2D.length; x++)
            {
                //calculate x and y coordinates for cutout
                int xRef = data2DCutout.length   *x/data2D.length;
                int yRef = data2DCutout[0].length*y/data2D[0].length;
                if (data2DCutout[xRef][yRef]>0)
                {
                    int context=config.getContext(data2DReference, data2D, x,y);
                    // The symbol's own value indexes the table, so every coded byte must be
                    // non-negative and below the table length minus one. The interval handed over
                    // is cumul[s] up to cumul[s+1], out of a total given by the table's last
                    // entry.
                    RangeCoder2DUtil.encodeSign(
                            config.statModelCumul[context][      data2D[x][y]],
                            config.statModelCumul[context][1+0+  data2D[x][y]]-
                                    config.statModelCumul[context][  data2D[x][y]],
                            config.statModelCumul[context][config.statModelCumul[context].length-1],
                            lowRange, bout);
                }
            }
        }
        // Flushes the bytes still held in lowRange; without this the tail of the stream is lost
        // and the last cells cannot be decoded.
        RangeCoder2DUtil.encodeFinalOutput(lowRange, bout);
        return bout.toByteArray();
    }

    //---decoder------------------------------------------------------------------
    //this decoder expects the following:
    // - data2DReference is also encoded in a cutout manner by another coder
    // (The positions of encoded data with respect to the corresponding reference can virtually be seen independent of the reference.)
    //input is separate for cutout and data
    public static byte[][] decodeCutoutSeparate(byte[][] data2DCutout, byte[][] data2DReference, byte[]data,int width, int height,
                                            RangeCoder2D2DSameCutoutConfig config)
    {
        //low, range, code
        long[] lowRangeCode=new long[]{0,4294967295L, 0};
        ByteArrayInputStream in=new ByteArrayInputStream(data);
        // Fills code with four bytes, the first as the highest. If the stream is shorter, 0x80
        // fills in, so the two bytes AB CD give 0xABCD8080.
        for(int i=0; i<4; i++)
        {
            lowRangeCode[codeI]<<=8;
            if (in.available()>0)
            {
                lowRangeCode[codeI]|=in.read();
            }
            else
            {
                lowRangeCode[codeI]|=0x80;
            }
        }
        int[]dimensions={width, height};
        // This is the same as new byte[width][height], so the grid is indexed [x][y] like the
        // encoder's input.
        byte[][] data2D=(byte[][])Array.newInstance(byte.class, dimensions);
        for(int y=0; y<data2D[0].length; y++)
        {
            for(int x=0; x<data2D.length; x++)
            {
                //calculate x and y coordinates for cutout
                int xRef = data2DCutout.length   *x/data2D.length;
                int yRef = data2DCutout[0].length*y/data2D[0].length;
                if (data2DCutout[xRef][yRef]>0)
                {
                    int context=config.getContext(data2DReference, data2D, x,y);
                    int v, seg;
                    seg=(int)RangeCoder2DUtil.decodeGetCurrentSegment(config.statModelCumul[context][config.statModelCumul[context].length-1],
                            lowRangeCode);
                    // Walks the table downwards to the largest v with cumul[v] <= seg. With cumul
                    // {0,5,8,8} and seg 6, v = 2 fails against 8 and v = 1 matches. cumul[0] is 0,
                    // so the loop stops at 0 at the latest.
                    for (v=config.statModelCumul[context].length-2; v>=0; v--)
                    {
                        if (seg>=config.statModelCumul[context][  v])
                        {
                            break;
                        }
                    }
                    // Must use the same low, size and total as the encoder so both states stay in
                    // step; it also reads further bytes from in.
                    RangeCoder2DUtil.decodeSign(
                            config.statModelCumul[context][      v],
                            config.statModelCumul[context][1+0+  v]-
                                    config.statModelCumul[context][  v],
                            config.statModelCumul[context][config.statModelCumul[context].length-1],
                            lowRangeCode, in);
                    data2D[x][y]=(byte) v;
                }
                else
                {
                    // Skipped cells are stored as zero, so if the encoder's data holds non-zero
                    // values there, contexts that read those cells differ between encoder and
                    // decoder.
                    data2D[x][y]=0;
                }
            }
        }
        return data2D;
    }

    //This expects that all non-zero encoded data from the cutout is included in data2D.
    //Decoding works with function decodeCutoutInData.
    public static byte[] encodeCutoutInData(byte[][] data2DReference, byte[][] data2D,
                                          RangeCoder2D2DSameCutoutConfig config)
    {
        //low, range
        long[] lowRange=new long[]{0,4294967295L};
        ByteArrayOutputStream bout=new ByteArrayOutputStream();
        for(int y=0; y<data2D[0].length; y++)
        {
            for(int x=0; x<data2D.length; x++)
            {
                // Every cell is coded with no cutout test, so every value must be a valid symbol,
                // including the zeros outside the area of interest.
                int context=config.getContext(data2DReference, data2D, x,y);
                RangeCoder2DUtil.encodeSign(
                        config.statModelCumul[context][      data2D[x][y]],
                        config.statModelCumul[context][1+0+  data2D[x][y]]-
                                config.statModelCumul[context][  data2D[x][y]],
                        config.statModelCumul[context][config.statModelCumul[context].length-1],
                        lowRange, bout);
            }
        }
        RangeCoder2DUtil.encodeFinalOutput(lowRange, bout);
        return bout.toByteArray();
    }

    //---decoder------------------------------------------------------------------
    //Decodes data written by encodeCutoutInData; every position is decoded.
    public static byte[][] decodeCutoutInData(byte[][] data2DReference, byte[]data,int width, int height, RangeCoder2D2DSameCutoutConfig config)
    {
        //low, range, code
        long[] lowRangeCode=new long[]{0,4294967295L, 0};
        ByteArrayInputStream in=new ByteArrayInputStream(data);
        for(int i=0; i<4; i++)
        {
            lowRangeCode[codeI]<<=8;
            if (in.available()>0)
            {
                lowRangeCode[codeI]|=in.read();
            }
            else
            {
                lowRangeCode[codeI]|=0x80;
            }
        }
        int[]dimensions={width, height};
        byte[][] data2D=(byte[][])Array.newInstance(byte.class, dimensions);
        for(int y=0; y<data2D[0].length; y++)
        {
            for(int x=0; x<data2D.length; x++)
            {
                // Every cell is decoded, so width and height must equal the encoder's grid, or the
                // stream and the scan fall out of step.
                int context=config.getContext(data2DReference, data2D, x,y);
                int v, seg;
                seg=(int)RangeCoder2DUtil.decodeGetCurrentSegment(config.statModelCumul[context][config.statModelCumul[context].length-1],
                        lowRangeCode);
                for (v=config.statModelCumul[context].length-2; v>=0; v--)
                {
                    if (seg>=config.statModelCumul[context][  v])
                    {
                        break;
                    }
                }
                RangeCoder2DUtil.decodeSign(
                        config.statModelCumul[context][      v],
                        config.statModelCumul[context][1+0+  v]-
                                config.statModelCumul[context][  v],
                        config.statModelCumul[context][config.statModelCumul[context].length-1],
                        lowRangeCode, in);
                data2D[x][y]=(byte) v;
            }
        }
        return data2D;
    }

    //This does the following:
    //Only the data is encoded where the cutout in data2DReference is nonzero.
    //Decoder works with decodeCutoutGivenByRef
    //Remember: The decoder has only access to the reference. Adjust the quality of the reference accordingly.
    public static byte[] encodeCutoutGivenByRef(byte[][] data2DReference, byte[][] data2D,
                                               RangeCoder2D2DSameCutoutConfig config)
    {
        //low, range
        long[] lowRange=new long[]{0,4294967295L};
        ByteArrayOutputStream bout=new ByteArrayOutputStream();
        for(int y=0; y<data2D[0].length; y++)
        {
            for(int x=0; x<data2D.length; x++)
            {
                //calculate x and y coordinates for cutout
                int xRef = data2DReference.length   *x/data2D.length;
                int yRef = data2DReference[0].length*y/data2D[0].length;
                if (data2DReference[xRef][yRef]>0)
                {
                    int context=config.getContext(data2DReference, data2D, x,y);
                    RangeCoder2DUtil.encodeSign(
                            config.statModelCumul[context][      data2D[x][y]],
                            config.statModelCumul[context][1+0+  data2D[x][y]]-
                                    config.statModelCumul[context][  data2D[x][y]],
                            config.statModelCumul[context][config.statModelCumul[context].length-1],
                            lowRange, bout);
                }
            }
        }
        RangeCoder2DUtil.encodeFinalOutput(lowRange, bout);
        return bout.toByteArray();
    }

    //See encodeCutoutGivenByRef for more.
    public static byte[][] decodeCutoutGivenByRef(byte[][] data2DReference, byte[]data,int width, int height,
                                                RangeCoder2D2DSameCutoutConfig config)
    {
        //low, range, code
        long[] lowRangeCode=new long[]{0,4294967295L, 0};
        ByteArrayInputStream in=new ByteArrayInputStream(data);
        for(int i=0; i<4; i++)
        {
            lowRangeCode[codeI]<<=8;
            if (in.available()>0)
            {
                lowRangeCode[codeI]|=in.read();
            }
            else
            {
                lowRangeCode[codeI]|=0x80;
            }
        }
        int[]dimensions={width, height};
        byte[][] data2D=(byte[][])Array.newInstance(byte.class, dimensions);
        for(int y=0; y<data2D[0].length; y++)
        {
            for(int x=0; x<data2D.length; x++)
            {
                //calculate x and y coordinates for cutout
                int xRef = data2DReference.length   *x/data2D.length;
                int yRef = data2DReference[0].length*y/data2D[0].length;
                // Repeats the encoder's test on the same reference, so both sides skip the same
                // cells, and skipped cells become zero.
                if (data2DReference[xRef][yRef]>0)
                {
                    int context=config.getContext(data2DReference, data2D, x,y);
                    int v, seg;
                    seg=(int)RangeCoder2DUtil.decodeGetCurrentSegment(config.statModelCumul[context][config.statModelCumul[context].length-1],
                            lowRangeCode);
                    for (v=config.statModelCumul[context].length-2; v>=0; v--)
                    {
                        if (seg>=config.statModelCumul[context][  v])
                        {
                            break;
                        }
                    }
                    RangeCoder2DUtil.decodeSign(
                            config.statModelCumul[context][      v],
                            config.statModelCumul[context][1+0+  v]-
                                    config.statModelCumul[context][  v],
                            config.statModelCumul[context][config.statModelCumul[context].length-1],
                            lowRangeCode, in);
                    data2D[x][y]=(byte) v;
                }
                else
                {
                    data2D[x][y]=0;
                }
            }
        }
        return data2D;
    }
}
