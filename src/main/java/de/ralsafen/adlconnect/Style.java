/*
 * ARGB color constants (alpha in the top byte) for map layers, plus six-step lookup tables for
 * radar and IR levels, indexed from 0.
 */
package de.ralsafen.adlconnect;

public class Style {
		public static final int styleColorWhite=0xffffffff;
		public static final int styleColorMangenta=0xffe211ce;
		public static final int styleColorWater=0xff0402a1;
		public static final int styleColorLand=0xff7e9521;
		public static final int styleColorUrbanAreas=0xfff6c357;
		public static final int styleColorIRBorder=0xffffffff;
		public static final int styleColorStrike=0xffe211ce;
		
		public static final int radarColorsLength=6;
		/**
		 * Entry 0 is fully transparent, and alpha rises through 0x80 and 0xc0 to opaque for the
		 * upper entries.
		 */
		public static final int[] radarColors = new int[radarColorsLength];
		static {
			radarColors[0]=0x00000000;
			radarColors[1]=0x80000000;
			radarColors[2]=0xc0009934;
			radarColors[3]=0xffffff00;
			radarColors[4]=0xffff8900;
			radarColors[5]=0xffff0000;
		}
		
		public static final int irColorsLength=6;
		public static final int[] irColors = new int[irColorsLength];
		static {
			irColors[0]=0x00000000;
			// Alpha 0x01 makes this entry almost invisible though not fully transparent.
			irColors[1]=0x01000000;
			irColors[2]=0xe0c0c0c0;
			irColors[3]=0xe0727272;
			irColors[4]=0xff6187ed;
			irColors[5]=0xff80ffff;
		}
		
		/**
		 * Five entries, all white.
		 */
		public static final int[] minColors = { styleColorWhite, styleColorWhite, styleColorWhite, styleColorWhite, styleColorWhite };
	}
