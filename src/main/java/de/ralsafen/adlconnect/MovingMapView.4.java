package de.ralsafen.adlconnect;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.ArrayList;

public class MovingMapView extends View {
	static public ArrayList<StrikePatch>	strikePatches = new ArrayList<StrikePatch>();
	
	static public int  	gfsPatchTimestampMinute	= -1;
	static int  	gfsPatchTimestampMonth; 
	static int	gfsPatchTimestampDay; 
	static int	gfsPatchTimestampHour; 
	static int	gfsPatchTimestampYear;
	static int	gfsPatchScale;
	static int	gfsLetTopCornerLatitude;
	static int	gfsLetTopCornerLongitude;
	static int	gfsWidth;
	static int	gfsHeight;
	static int	gfsStartLevel;
	static public int	gfsLevelCount		= 0;	// not decoded until there was valid raw data
	static public int   gfsWindDir[]; 
	static public int	gfsWindSpeed[];
	static public int	gfsTemp[];

	Spinner				levelSpinner;
	
	static int  	gfsSelectedLayerIndex = 0;
	
	static int  	minimaTimestampMinute		= -1;
	static int  	minimaTimestampMonth; 
	static int	minimaTimestampDay; 
	static int	minimaTimestampHour; 
	static int	minimaTimestampYear;

	Bitmap strikeGetPatchAsImage(int strikeIndex) {
		StrikePatch strikePatch = strikePatches.get(strikeIndex);
		Bitmap ans = Bitmap.createBitmap(strikePatch.width/4, strikePatch.height/4, Bitmap.Config.ARGB_8888);
		for (int y=0; y<strikePatch.height/4; y++)
			for (int x=0; x<strikePatch.width/4; x++) {
				// sample every 4th pixel of the decoded patch
				ans.setPixel(x, y, Style.radarColors[
				             Math.min(1,strikePatch.decoded[4*y*strikePatch.width + 4*x])
				           ]);
			}
		return ans;
	}

	
	void gfsDecode() {
		int  gfsOffset;
		int  gfsEncoding = Util.byte2Int(Data.gfsPatchRaw[0]) >> 6;
		int  gfsWindDirEncodedLength;
		int  gfsWindSpeedEncodedLength;
		int  gfsTempEncodedLength;
		
		if (gfsEncoding == 0) { // decode packed bit-field header
			gfsPatchTimestampYear 	= Util.byte2Int(Data.gfsPatchRaw[0]) & 0x3f;
			gfsPatchTimestampMonth 	= Util.byte2Int(Data.gfsPatchRaw[1]) >> 4;
			gfsPatchTimestampDay  	= (Util.byte2Int(Data.gfsPatchRaw[1]) << 1 & 0x1f) + (Util.byte2Int(Data.gfsPatchRaw[2])>> 7);
			gfsPatchTimestampHour 	= Util.byte2Int(Data.gfsPatchRaw[2]) >> 1 & 0x3f;
			gfsPatchTimestampMinute = (Util.byte2Int(Data.gfsPatchRaw[2]) << 5 & 0x20) + (Util.byte2Int(Data.gfsPatchRaw[3])>> 3);
			gfsPatchScale 			= (Util.byte2Int(Data.gfsPatchRaw[3]) & 0x07) + 1;
			gfsLetTopCornerLatitude = Util.byte2Int(Data.gfsPatchRaw[4]) - 90;
			gfsLetTopCornerLongitude = (Util.byte2Int(Data.gfsPatchRaw[5])<<1) + (Util.byte2Int(Data.gfsPatchRaw[6]) >> 7 & 0x01) - 180;
			gfsWidth  				= Util.byte2Int(Data.gfsPatchRaw[6]) >> 2 & 0x1f;
			gfsHeight 				= (Util.byte2Int(Data.gfsPatchRaw[6]) << 3 & 0x18) + (Util.byte2Int(Data.gfsPatchRaw[7])>> 5 & 0x07);
			gfsStartLevel 			= Util.byte2Int(Data.gfsPatchRaw[7]) >> 1 & 0x0f;
			gfsLevelCount 			= (Util.byte2Int(Data.gfsPatchRaw[7])<<2 & 0x04) + (Util.byte2Int(Data.gfsPatchRaw[8]) >> 6 & 0x03) + 1;
			gfsWindDirEncodedLength   = (Util.byte2Int(Data.gfsPatchRaw[8])<<4 & 0x3f0) + (Util.byte2Int(Data.gfsPatchRaw[9]) >> 4 & 0x0f);
			gfsWindSpeedEncodedLength   = (Util.byte2Int(Data.gfsPatchRaw[9])<<6 & 0x3c0) + (Util.byte2Int(Data.gfsPatchRaw[10]) >> 2 & 0x3f);
			gfsTempEncodedLength   = (Util.byte2Int(Data.gfsPatchRaw[10])<<8 & 0x300) + (Util.byte2Int(Data.gfsPatchRaw[11]) >> 0 & 0xff);
			gfsOffset = 12;
		} else {
			gfsPatchTimestampYear 	= Util.byte2Int(Data.gfsPatchRaw[1]);
			gfsPatchTimestampMonth 	= Util.byte2Int(Data.gfsPatchRaw[2]);
			gfsPatchTimestampDay  	= Util.byte2Int(Data.gfsPatchRaw[3]);
			gfsPatchTimestampHour 	= Util.byte2Int(Data.gfsPatchRaw[4]);
			gfsPatchTimestampMinute = Util.byte2Int(Data.gfsPatchRaw[5]);
			gfsPatchScale 			= Util.byte2Int(Data.gfsPatchRaw[6]) + 1;
			gfsLetTopCornerLatitude = Util.byte2Int(Data.gfsPatchRaw[7]) - 90;
			gfsLetTopCornerLongitude = Util.read2ByteBigEndianShort(Data.gfsPatchRaw, 8) - 180;
			gfsWidth  				= Util.read2ByteBigEndianShort(Data.gfsPatchRaw, 10);
			gfsHeight 				= Util.read2ByteBigEndianShort(Data.gfsPatchRaw, 12);
			gfsStartLevel 			= Util.byte2Int(Data.gfsPatchRaw[14]);
			gfsLevelCount 			= Util.byte2Int(Data.gfsPatchRaw[15]) + 1;
			gfsWindDirEncodedLength   = Util.read4ByteBigEndianInt(Data.gfsPatchRaw, 16);
			gfsWindSpeedEncodedLength = Util.read4ByteBigEndianInt(Data.gfsPatchRaw, 20);
			gfsTempEncodedLength		= Util.read4ByteBigEndianInt(Data.gfsPatchRaw, 24);
			gfsOffset = 28;
			
		}
		
		// reject headers whose sizes do not fit the received raw data
		long gfsCellCount = (long)gfsWidth * gfsHeight * gfsLevelCount;
		long gfsEncodedEnd = (long)gfsOffset + gfsWindDirEncodedLength + gfsWindSpeedEncodedLength + gfsTempEncodedLength;
		if (gfsWidth < 0 || gfsHeight < 0 || gfsCellCount > Integer.MAX_VALUE
				|| gfsWindDirEncodedLength < 0 || gfsWindSpeedEncodedLength < 0 || gfsTempEncodedLength < 0
				|| gfsEncodedEnd > Data.gfsPatchRawLength || gfsEncodedEnd > Data.gfsPatchRaw.length) {
			gfsLevelCount = 0;
			return;
		}
		
		// wind dir
		gfsWindDir = new int[gfsWidth*gfsHeight*gfsLevelCount];
		byte[] gfsDecodedByte = GFSDataCoder.decode(Data.gfsPatchRaw, gfsOffset, gfsWindDirEncodedLength, gfsWidth*gfsHeight*gfsLevelCount, GFSBriefing.windDirStatModelCumul);
		gfsOffset += gfsWindDirEncodedLength;
		
		// wind speed
		gfsWindSpeed = new int[gfsWidth*gfsHeight*gfsLevelCount];
		byte[] gfsDecodedTmp = GFSDataCoder.decode(Data.gfsPatchRaw, gfsOffset, gfsWindSpeedEncodedLength, gfsWidth*gfsHeight*gfsLevelCount, GFSBriefing.windSpeedStatModelCumul);
		gfsOffset += gfsWindSpeedEncodedLength;

		gfsTemp = new int[gfsWidth*gfsHeight*gfsLevelCount];
		byte[] gfsTempByte = GFSDataCoder.decode(Data.gfsPatchRaw, gfsOffset, gfsTempEncodedLength, gfsWidth*gfsHeight*gfsLevelCount, GFSBriefing.tempStatModelCumul);
		gfsOffset += gfsTempEncodedLength;

		if (gfsDecodedByte.length < gfsCellCount || gfsDecodedTmp.length < gfsCellCount || gfsTempByte.length < gfsCellCount) {
			gfsLevelCount = 0;
			return;
		}

		// de-serpentine decoded delta-coded data sets
		int decHeadPosition = 0;
		int rowCount = 0;
		int lastWDir = 0;
		int lastWSpd = 0;
		int lastTemp = 0;
		for (int dy=0; dy < gfsLevelCount; dy++) {
			int y = (dy % 2 == 0) ? 0 : gfsHeight-1;
			for (;(y < gfsHeight) && (y >= 0); y += (dy%2==0) ? 1 : -1) {
				int x = (rowCount % 2 == 0) ? 0 : gfsWidth-1;
				for (;(x < gfsWidth) && (x >= 0); x += (rowCount%2==0) ? 1 : -1) {
					lastWDir = (lastWDir + gfsDecodedByte[decHeadPosition]) %24;
					lastWSpd = (lastWSpd + gfsDecodedTmp[decHeadPosition]) % 40;
					lastTemp = (lastTemp + gfsTempByte[decHeadPosition]) % 128;
					gfsWindDir[gfsWidth*dy*gfsHeight + gfsWidth*y + x] = lastWDir * 15; //[degrees]
					gfsWindSpeed[gfsWidth*dy*gfsHeight + gfsWidth*y + x] = lastWSpd * 5;
					gfsTemp[gfsWidth*dy*gfsHeight + gfsWidth*y + x] = ((lastTemp - 64) * 2);
					decHeadPosition++;
				}
				rowCount++;
			}
		}
		
		// clamp selected level and remove an existing level spinner
		gfsSelectedLayerIndex = Math.max(0, Math.min(gfsSelectedLayerIndex, gfsLevelCount-1));
		if (levelSpinner != null) {
			MainActivity.mainActivity.runOnUiThread(new Runnable() {
				public void run() {
					RelativeLayout layout = ((RelativeLayout)MovingMapView.this.getRootView().findViewById(R.id.movingmap_main_layout));
					final RelativeLayout layoutFinal = layout;
					final Spinner levelSpinnerFinal = levelSpinner;
					levelSpinner = null;
					new Handler().post(new Runnable() {
						public void run() { // remove spinner
							layoutFinal.removeView(levelSpinnerFinal);
						}
					});
				}
			});
		}
		
	}

	/**
	 * Clip a line segment to a box
	 * @param x0	x of first point
	 * @param y0	y of first point
	 * @param x1 	x of second point
	 * @param y1	y of second point
	 * @param box	box [x0y0x1y1]
	 * @return array of 4 elements [x0y0x1y1], the segment clamped to the box
	 */
	static int[] intersectBox(int x0, int y0, int x1, int y1, int box[]) {
		int[] ans;
		if (isPointInBox(x0, y0, box) && isPointInBox(x1, y1, box)) 
			return new int[] { x0, y0, x1, y1 };
		
		// no trivial case
		boolean flipped = false;
		
		// test against x=box[0]
		if (x1 < x0) { // swap points to improve readability
			int temp=x0; x0=x1; x1=temp;
			temp=y0; y0=y1; 
			y1=temp;
			flipped = !flipped;
		} 
		if (x0 < box[0] && x1 < box[0]) { 
			// both points left of box
			x0 = box[0];
			x1 = box[0];
		} else if (x0 < box[0]) {
			double m = (double)(y1-y0)/(double)(x1-x0);
			y0 = y0 + (int)((double)(((double)box[0]-(double)x0) * m));
			x0 = box[0];
		}
		if (x0 > box[2] && x1 > box[2]) { 
			// both points right of box
			x0 = box[2];
			x1 = box[2];
		} else if (x1 > box[2]) {
			double m=(double)(y1-y0)/(double)(x1-x0);
			y1 = y1 - (int)((x1-box[2])*m);
			x1 = box[2]; 
		}

		// intersect with y=box[1]
		if (y1 < y0) { // swapping not dependent on swapping for x
			int temp=x0; x0=x1; x1=temp;
			temp=y0; y0=y1; 
			y1=temp;
			flipped = !flipped;
		} 
		if (y0 < box[1] && y1 < box[1]) { 
			// both points above box
			y0 = box[1];
			y1 = box[1];
		} else if (y0 < box[1]) {
			double m=(double)(x1-x0)/(double)(y1-y0);
			x0 = x0 + (int)((box[1]-y0)*m);
			y0 = box[1];
		} 

		// intersect with y=box[3]
		if (y0 > box[3] && y1 > box[3]) { 
			// both points below box
			y0 = box[3];
			y1 = box[3];
		} else if (y1 > box[3]) {
			double m=(double)(x1-x0)/(double)(y1-y0);
			x1 = x1 - (int)((y1-box[3])*m);
			y1 = box[3];
		}
		
		// swap back points as needed
		if (flipped) {
			ans = new int[] { x1, y1, x0, y0  };			
		} else  
			ans = new int[] { x0, y0, x1, y1  };
		return ans;
	}
	
	/**
	 * test if point is inside a box
	 * @param x
 	 * @param y
	 * @param box	[x0y0x1y1]
	 * @return true if the point lies inside or on the border of the box
	 */
	static boolean isPointInBox(int x, int y, int[] box) {
		return (x >= box[0]) && (x <= box[2]) && (y >= box[1]) && (y <= box[3]);
	}
	private class LevelSpinnerAdapter extends ArrayAdapter<String> {
		String items[] = new String[] {};
		Context context;
		public LevelSpinnerAdapter(Context context, int textViewResourceId, String[] objects) {
			super(context, textViewResourceId, objects);
			items = objects;
			this.context = context;
		}
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
	        if (convertView == null) {
	            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_item, parent, false);
	        }
	        TextView tv = (TextView)convertView.findViewById(android.R.id.text1);
	        tv.setText(items[position]);
	        tv.setTextColor(0xFFFFFFFF);
	        tv.setBackgroundColor(0xFF606060);
	        if (MainActivity.isPhone())
	             tv.setTextSize((int)(8.0 * MainActivity.DP));
	     	else
	             tv.setTextSize((int)(9.0 * MainActivity.DP));
	        return convertView;
		}
        @Override
		public View getView(int position, View convertView, ViewGroup parent) {
	        if (convertView == null) {
	            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_item, parent, false);
	        }
	        TextView tv = (TextView)convertView.findViewById(android.R.id.text1);
	        tv.setText(items[position]);
	        tv.setTextColor(0xFFFFFFFF);
	        tv.setBackgroundColor(0xFF606060);
	        if (MainActivity.isPhone())
	            tv.setTextSize((int)(6.0 * MainActivity.DP));
	        else
	            tv.setTextSize((int)(7.0 * MainActivity.DP));
	        return convertView;
		}
	}
	
	public static Bitmap scaleImageEPX(Bitmap bmap) {
		Bitmap ans = Bitmap.createBitmap(bmap.getWidth()*2, bmap.getHeight()*2, Bitmap.Config.ARGB_8888);
	    int A, B, C, D, r;
	    // A: above, B: right, C: left, D: below the current pixel P
	    
	    for (int x=0; x<bmap.getWidth(); x++)
	        for(int y=0; y<bmap.getHeight(); y++){
	            int P = bmap.getPixel(x,y);
	            ans.setPixel(x*2,y*2,P);
	            ans.setPixel(x*2+1,y*2,P);
	            ans.setPixel(x*2,y*2+1,P);
	            ans.setPixel(x*2+1,y*2+1,P);
	            // interior pixels only
	            if(x>0 && x<bmap.getWidth()-1 && y>0 && y<bmap.getHeight()-1) {
	                A = bmap.getPixel(x,y-1);
	                B = bmap.getPixel(x+1,y);
	                C = bmap.getPixel(x-1,y);
	                D = bmap.getPixel(x,y+1);
	                if (C==A && C!=D && A!=B) ans.setPixel(x*2,y*2,A);
	                if (A==B && A!=C && B!=D) {
	                	r = bmap.getPixel(x+1,y-1);
	                	if (r==P) 
	                		ans.setPixel(x*2+1,y*2,P); 
	                	else
	                		ans.setPixel(x*2+1,y*2,B);
	                }
	                if (D==C && D!=B && C!=A) {
	                	r = bmap.getPixel(x-1,y+1);
	                	if (r==P) 
	                		ans.setPixel(x*2,y*2+1,P); 
	                	else
	                		ans.setPixel(x*2,y*2+1,C);
	                } 
	                if (B==D && B!=A && D!=C) ans.setPixel(x*2+1,y*2+1,D);
	            }
	        }
		return ans;
	}
	


	int mapGetGFSLabelColor() {
		if (gfsPatchTimestampMinute >= 0 && Data.gfsPatchRawLength > 0) {
			int localMinutes = MainActivity.getUTCMinutesSince2000();
			int decMinutes = Util.date2MinutesSince2000(gfsPatchTimestampYear+2000, gfsPatchTimestampMonth, gfsPatchTimestampDay, gfsPatchTimestampHour, gfsPatchTimestampMinute);
			// highlight data older than 4 hours
			return  (Math.abs(decMinutes - localMinutes) > 4*60) ? -2302976 : -1;
		} else
			return -1;
	}

	int mapGetMinimaLabelColor() {
		if (minimaTimestampMinute >= 0 && Data.minimaLength > 0) {
			int localMinutes = MainActivity.getUTCMinutesSince2000();
			int decMinutes = Util.date2MinutesSince2000(minimaTimestampYear+2000, minimaTimestampMonth, minimaTimestampDay, minimaTimestampHour, minimaTimestampMinute);
			// highlight data older than 40 minutes
			return  (Math.abs(decMinutes - localMinutes) > 40) ? -2302976 : -1;
		} else
			return -1;
	}

	
}
