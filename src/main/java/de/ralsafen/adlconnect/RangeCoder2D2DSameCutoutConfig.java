/*
 * Context model for the cutout coders: one cumulative frequency table per context, chosen from
 * both the reference and the partly coded data.
 */
package de.ralsafen.adlconnect;

public abstract class RangeCoder2D2DSameCutoutConfig
{
    //look at RangeCoder2DConfig to understand this Class

    public int[][] statModelCumul;

    public abstract int getContext(byte[][] dataReference, byte[][] data, int x, int y);
}
