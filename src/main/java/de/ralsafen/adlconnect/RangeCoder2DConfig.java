/*
 * Context model for the plain 2D range coder: subclasses supply one cumulative frequency table per
 * context and map each cell to a context. With the table {0,5,8,8}, symbol 0 covers 0 to 5, symbol
 * 1 covers 5 to 8, and the total is 8.
 */
package de.ralsafen.adlconnect;

public abstract class RangeCoder2DConfig
{
	//statModelCumul[context][i] is cumulative frequency for symbol i-1 / segment between symbol i-1 and symbol i.
	//remember: segment borders are at half steps in  statModelCumul[context][i]
	//statModelCumul[i] is the border between segments of the symbols i-1 and i.
	//statModelCumul[0] is always 0, statModelCumul[statModelCumul.length-1] should always be statModelCumul[statModelCumul.length-2]
	//(see also getContext(...) )

	public int[][] statModelCumul;

	//should usually be +/- constant offset to x and y
	public abstract int getContext(byte[][]data2D, int x, int y);
}
