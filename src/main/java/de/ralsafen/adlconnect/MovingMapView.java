package de.ralsafen.adlconnect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import de.ralsafen.shapefile.Shapefile;
import java.util.ArrayList;

/**
 * View that draws a moving map.
 * It sets up the map images and shapefile layers, and handles touch gestures for
 * panning, pinching to zoom, and the AHRS setup buttons.
 */
public class MovingMapView extends View {
	/** instance */	
	public static MovingMapView movingMapView;

	int colortemp = 0;
	Paint paint = new Paint();

	/** map icons */
	static Bitmap imgVOR, imgNDB, imgWptInactive, imgWptActive, imgWindsock, imgAPT;
	/** minima apt icons */
	static Bitmap imgMinAPT[] = new Bitmap[5];

	/** airplane icons */
	static Bitmap imgAirplane, imgAirplaneQuestionmark;

	/** canvas that holds the base map */
	Bitmap baseMapLinesBitmap;
	Canvas baseMapLinesCanvas;

	/** animation thread */
	static Thread animationThread;

	/** base map shapefiles */
	static Shapefile shapefile10, shapefile50, shapefile110;
	static Shapefile shapefileLakes10, shapefileLakes50, shapefileLakesEurope10;
	static Shapefile shapefileRiversLakeCenterlines10, shapefileRoads10;
	static Shapefile shapefileUrbanAreas10, shapefileUrbanAreas50;

	/** moving map coordinates zoom factor and center */
	static double mapScale = 75.0, mapCenterLatitude = 50, mapCenterLongitude = 10;

	/** weather patches */
	public static ArrayList<RadarPatch> radarPatches = new ArrayList<>();
	public static ArrayList<IRPatch> irPatches = new ArrayList<>();
	public static ArrayList<StrikePatch> strikePatches = new ArrayList<>();

	/** weather patch images */
	static ArrayList<Bitmap> radarPatchImagesBG = new ArrayList<>();
	static ArrayList<Bitmap> radarPatchImagesFG = new ArrayList<>();
	static ArrayList<Integer> radarPatchImagesFGScaleUp = new ArrayList<>();
	static ArrayList<Bitmap> irPatchImages = new ArrayList<>();
	static ArrayList<Integer> irPatchImagesScaleUp = new ArrayList<>();
	static ArrayList<Bitmap> strikePatchImages = new ArrayList<>();

	/** weather animation state */
	static long animationStartTimestamp = -1L;
	static double animationProgress = 0.0;
	static int radarAnimationIndex = 0, irAnimationIndex = 0, strikeAnimationIndex = 0;

	/** weather forecast grid */
	static int gfsHeight, gfsWidth, gfsLetTopCornerLatitude, gfsLetTopCornerLongitude, gfsPatchScale, gfsStartLevel;
	static int gfsPatchTimestampYear, gfsPatchTimestampMonth, gfsPatchTimestampDay, gfsPatchTimestampHour;
	public static int gfsPatchTimestampMinute = -1;
	public static int gfsLevelCount = 0;
	public static int[] gfsTemp, gfsWindDir, gfsWindSpeed;
	/** weather forecast flight levels */
	static int[] gfsFL = {50, 80, 120, 160, 200, 260, 340, 440};
	static int gfsSelectedLayerIndex = 0;

	/** minima timestamp */
	static int minimaTimestampYear, minimaTimestampMonth, minimaTimestampDay, minimaTimestampHour;
	static int minimaTimestampMinute = -1;

	/** warnings with their colors */
	static ArrayList<String> warnings = new ArrayList<>();
	static ArrayList<Long> warningsFGColors = new ArrayList<>();
	static ArrayList<Long> warningsBGColors = new ArrayList<>();

	/** weather forecast level selection */
	Spinner levelSpinner;

	/** weather buttons */
	Button downloadWXButton, playButton;

	long networkAuthWarningTimestamp = -1L;

	ArrayList removeFromLayout = new ArrayList<>();

	/** create moving map, load icons and shapefiles */
	public MovingMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The static instance always points to the most recently constructed view.
		movingMapView = this;

		// Icons are static and decoded only while still null, so later views reuse the first
		// decode.
		try {
			if (imgVOR == null)
				imgVOR = BitmapFactory.decodeResource(getResources(), R.drawable.vor);
			if (imgNDB == null)
				imgNDB = BitmapFactory.decodeResource(getResources(), R.drawable.ndb);
			if (imgAPT == null)
				imgAPT = BitmapFactory.decodeResource(getResources(), R.drawable.apt);
			// Only the first entry is checked; all five minima icons are loaded together.
			if (imgMinAPT[0] == null)   {
				imgMinAPT[0] = BitmapFactory.decodeResource(getResources(), R.drawable.apt_min0);
				imgMinAPT[1] = BitmapFactory.decodeResource(getResources(), R.drawable.apt_min1);
				imgMinAPT[2] = BitmapFactory.decodeResource(getResources(), R.drawable.apt_min2);
				imgMinAPT[3] = BitmapFactory.decodeResource(getResources(), R.drawable.apt_min3);
				imgMinAPT[4] = BitmapFactory.decodeResource(getResources(), R.drawable.apt_min4);
			}
			if (imgWindsock == null)
				imgWindsock = BitmapFactory.decodeResource(getResources(), R.drawable.windsock);
			if (imgWptActive == null)
				imgWptActive = BitmapFactory.decodeResource(getResources(), R.drawable.wpt_active);
			if (imgWptInactive == null)
				imgWptInactive = BitmapFactory.decodeResource(getResources(), R.drawable.wpt_inactive);
			if (imgAirplane == null)
				imgAirplane = BitmapFactory.decodeResource(getResources(), R.drawable.airplane);
			if (imgAirplaneQuestionmark == null)
				imgAirplaneQuestionmark = BitmapFactory.decodeResource(getResources(), R.drawable.airplane_questionmark);
			// The coarsest outline is loaded on the constructing thread so a base map exists at
			// once. If opening it throws, the outer catch also skips starting the background
			// loader.
			if (shapefile110 == null) {
				shapefile110 = new Shapefile(Util.getData(context.getAssets().open("ne_110m_admin_0_countries_lakes.shp")));
			}
			// The anonymous thread class needs a final copy of the context.
			final Context contextFinal = context;
			// Each remaining file is loaded in its own try, so one failing asset leaves only its
			// own field null and the others still load.
			new Thread() { @Override public void run() {   // additional resources are loaded in background
				setPriority(Thread.MIN_PRIORITY);
				if (shapefile50 == null) {
					try {
						shapefile50 = new Shapefile(Util.getData(contextFinal.getAssets().open("ne_50m_admin_0_countries_lakes.shp")));
					} catch(Exception exc) {   Log.i("", "", exc);  }
				}
				// The 10m layers are skipped on low-performance devices and then stay null.
				if (shapefile10 == null  &&   !MainActivity.isLowPerformance()) {
					try {
						shapefile10 = new Shapefile(Util.getData(contextFinal.getAssets().open("ne_10m_admin_0_countries_lakes.shp")));
					} catch(Exception exc) {   Log.i("", "", exc);  }
				}
				if (shapefileUrbanAreas50 == null) {
					try {
						shapefileUrbanAreas50 = new Shapefile(Util.getData(contextFinal.getAssets().open("ne_50m_urban_areas.shp")));
					} catch(Exception exc) {   Log.i("", "", exc);  }
				}
				if (shapefileUrbanAreas10 == null  &&   !MainActivity.isLowPerformance()) {
					try {
						shapefileUrbanAreas10 = new Shapefile(Util.getData(contextFinal.getAssets().open("ne_10m_urban_areas.shp")));
					} catch(Exception exc) {   Log.i("", "", exc);  }
				}
				if (shapefileLakes50 == null) {
					try {
						shapefileLakes50 = new Shapefile(Util.getData(contextFinal.getAssets().open("ne_50m_lakes.shp")));
					} catch(Exception exc) {   Log.i("", "", exc);  }
				}
				if (shapefileLakes10 == null  &&   !MainActivity.isLowPerformance()) {
					try {
						shapefileLakes10 = new Shapefile(Util.getData(contextFinal.getAssets().open("ne_10m_lakes.shp")));
					} catch(Exception exc) {   Log.i("", "", exc);  }
				}
				if (shapefileLakesEurope10 == null  &&   !MainActivity.isLowPerformance()) {
					try {
						shapefileLakesEurope10 = new Shapefile(Util.getData(contextFinal.getAssets().open("ne_10m_lakes_europe.shp")));
					} catch(Exception exc) {   Log.i("", "", exc);  }
				}
				if (shapefileRiversLakeCenterlines10 == null) {
					try {
						shapefileRiversLakeCenterlines10 = new Shapefile(Util.getData(contextFinal.getAssets().open("ne_10m_rivers_lake_centerlines.shp")));
					} catch(Exception exc) {   Log.i("", "", exc);  }
				}
				AircraftDB.getType(-1);
			}}.start();
		} catch (Exception exc) {   Log.i("", "", exc);  }
	}

	/** create moving map */
	public MovingMapView(Context context) {   this(context, null);   }
	/** create moving map */
	public MovingMapView(Context context, AttributeSet attrs) {   this(context, attrs, 0);   }

    /** AHRS gui mode */
    int ahrsGUIMode = 0;
    int AHRS_GUI_MODE_NORMAL = 0, AHRS_GUI_MODE_SETUP = 1;

    /** gui input for AHRS buttons: time when the button was pressed */
    long ahrsSetupButtonSetupPressed = -1, ahrsSetupButtonMiddlePressed[] = {-1, -1, -1, -1}, ahrsSetupButtonDonePressed = -1;
    /** position of the setup button */
    int ahrsSetupButtonSetupX = -1, ahrsSetupButtonSetupY = -1, ahrsSetupButtonSetupWidth = -1, ahrsSetupButtonSetupHeight = -1;
    /** position of the four setup middle buttons */
    int ahrsSetupButtonMiddleX = -1, ahrsSetupButtonMiddleY = -1, ahrsSetupButtonMiddleWidth = -1, ahrsSetupButtonMiddleHeight = -1, ahrsSetupButtonMiddleVertSpace = -1;
    /** position of the done button */
    int ahrsSetupButtonDoneX = -1, ahrsSetupButtonDoneY = -1, ahrsSetupButtonDoneWidth = -1, ahrsSetupButtonDoneHeight = -1;

	/** map gesture data */
	SparseArray<PointF> mActivePointers = new SparseArray<PointF>();
	/** map gesture data */
	int gestureLastNumberOfTouches = 0;
	/** map gesture data */
	double gesturePanLastLatitude, gesturePanLastLongitude;
	/** map gesture data */
	double gestureLastPinchLength = 0;

	/** move/scale map */
	@Override public boolean onTouchEvent(MotionEvent ev) {
		// Touch handling holds the lock on the pointer map for the whole event, so the map is
		// never read half-updated.
		synchronized(mActivePointers) {

			// find the index of the active pointer and keep track of the last pointer touched (pointerIndex, pointerId)
			final int pointerIndex = ev.getActionIndex();
			final int pointerId = ev.getPointerId(pointerIndex);
			final int action = ev.getActionMasked();

            // AHRS buttons are hit-tested before the pointer is tracked. A finger-down that hits a
            // button returns early, never enters mActivePointers, and so never pans or zooms the
            // map.
            if (action == MotionEvent.ACTION_DOWN  ||   action == MotionEvent.ACTION_POINTER_DOWN) {
                int x = (int)ev.getX(pointerIndex);
                int y = (int)ev.getY(pointerIndex);
                if (MainActivity.mapDisplayAHRS) {
                    // Bounds are strict. With the default -1 position and size the right edge is
                    // -2, so no touch can hit a button until its real position has been stored.
                    if (x > ahrsSetupButtonSetupX  &&  x < ahrsSetupButtonSetupX+ahrsSetupButtonSetupWidth  &&  // setup button pressed
                            y > ahrsSetupButtonSetupY  &&  y < ahrsSetupButtonSetupY+ahrsSetupButtonSetupHeight) {
                        // Pressing setup while already in setup mode keeps the mode and only
                        // refreshes the press time.
                        if (ahrsGUIMode == AHRS_GUI_MODE_NORMAL)   ahrsGUIMode = AHRS_GUI_MODE_SETUP;
                        ahrsSetupButtonSetupPressed = System.currentTimeMillis();
                        invalidate();
                        return true;  // finger down event handled
                    } else if (ahrsGUIMode == AHRS_GUI_MODE_SETUP) {

                        // The four middle buttons are stacked vertically. Button i starts at Y +
                        // (height + space) * i, e.g. Y=100, height=40, space=10 gives button 2 the
                        // range 200..240.
                        for (int i = 0;  i < 4;  i++) {  // 4 middle buttons
                            if (x > ahrsSetupButtonMiddleX  &&  x < ahrsSetupButtonMiddleX+ahrsSetupButtonMiddleWidth  &&  // middle button pressed
                                    y > ahrsSetupButtonMiddleY+(ahrsSetupButtonMiddleHeight+ahrsSetupButtonMiddleVertSpace)*i  &&
                                    y < ahrsSetupButtonMiddleY+(ahrsSetupButtonMiddleHeight+ahrsSetupButtonMiddleVertSpace)*i+ahrsSetupButtonMiddleHeight) {
                                if (i == 0)  WLAN.sendMessageAction("AHRS:RESET\n");
                                else if (i == 1)  WLAN.sendMessageAction("AHRS:SETLEVEL\n");
                                else if (i == 2)  WLAN.sendMessageAction("AHRS:SET_UP\n");
                                else if (i == 3)  WLAN.sendMessageAction("AHRS:SET_DOWN\n");
                                ahrsSetupButtonMiddlePressed[i] = System.currentTimeMillis();
                                invalidate();
                                return true;  // finger down event handled
                            }
                        }

                        if (x > ahrsSetupButtonDoneX  &&  x < ahrsSetupButtonDoneX+ahrsSetupButtonDoneWidth  &&  // done button pressed
                                y > ahrsSetupButtonDoneY  &&  y < ahrsSetupButtonDoneY+ahrsSetupButtonDoneHeight) {
                            if (ahrsGUIMode == AHRS_GUI_MODE_SETUP)   ahrsGUIMode = AHRS_GUI_MODE_NORMAL;
                            ahrsSetupButtonDonePressed = System.currentTimeMillis();
                            invalidate();
                            return true;  // finger down event handled
                        }
                    }
                }
            }

			switch (action) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN: {
				PointF f = new PointF();
				f.x = ev.getX(pointerIndex);
				f.y = ev.getY(pointerIndex);
				mActivePointers.put(pointerId, f);
				break;
			}
			case MotionEvent.ACTION_MOVE: { // a pointer was moved
				int size = ev.getPointerCount();
				for (int i = 0; i < size; i++) {
					// Pointers whose down event was taken by an AHRS button are not in the map and
					// are skipped here.
					PointF point = mActivePointers.get(ev.getPointerId(i));
					if (point != null) {
						point.x = ev.getX(i);
						point.y = ev.getY(i);
					}
				}
				break;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_CANCEL:
				// Only the pointer that went up or was cancelled is removed. On ACTION_POINTER_UP
				// the other fingers stay tracked.
				mActivePointers.remove(pointerId);
				break;
			}

			// Only one or two fingers move the map. With three or more, the gesture state is left
			// untouched until the count drops again.
			if (mActivePointers.size() == 1  ||  mActivePointers.size() == 2) {
				int x0, y0, x = 0, y = 0;
				double pinchLength = 0;
				// pointers are addressed by position, their ids need not start at 0
				if (mActivePointers.size() == 1  &&  mActivePointers.valueAt(0) != null) {
					x = (int)mActivePointers.valueAt(0).x;
					y = (int)mActivePointers.valueAt(0).y;
				} else if (mActivePointers.size() == 2  &&  mActivePointers.valueAt(0) != null  &&  mActivePointers.valueAt(1) != null) {
					x0 = (int)mActivePointers.valueAt(0).x;
					y0 = (int)mActivePointers.valueAt(0).y;
					int x1 = (int)mActivePointers.valueAt(1).x;
					int y1 = (int)mActivePointers.valueAt(1).y;
					// With two fingers the midpoint pans the map, e.g. fingers at x=100 and x=300
					// pan from x=200.
					x = (x0+x1) / 2;
					y = (y0+y1) / 2;
					pinchLength = Math.sqrt((x1-x0)*(x1-x0) + (y1-y0)*(y1-y0));
				}
				// The delta is applied only when the finger count is unchanged since the last
				// event. Adding or lifting a finger moves the midpoint abruptly, and applying that
				// jump would throw the map sideways.
				if (action == MotionEvent.ACTION_MOVE  &&  gestureLastNumberOfTouches == mActivePointers.size()) {
					// Moving the center by the difference between the coordinate under the finger
					// before and now keeps the touched map point under the finger.
					mapCenterLatitude += gesturePanLastLatitude - display2CoordsLatitude(y, getMapHeight());
					mapCenterLongitude += gesturePanLastLongitude - display2CoordsLongitude(x, getMapWidth());
                    // Latitude is clamped to ±85 degrees.
                    mapCenterLatitude = Math.max(-85, Math.min(85, mapCenterLatitude));
                    // Longitude wraps by 360 once the left edge, center minus width/mapScale,
                    // leaves -180..180.
                    if (mapCenterLongitude-getMapWidth()/mapScale < -180)  mapCenterLongitude += 360;
                    else if (mapCenterLongitude-getMapWidth()/mapScale > 180)  mapCenterLongitude -= 360;
					// A previous length of 0 would divide by zero. Scale follows the ratio of
					// finger distances, e.g. 200 to 300 pixels turns 75 into 112.5, clamped to
					// 6..6000.
					if (mActivePointers.size() == 2  &&  gestureLastPinchLength > 0) {
						mapScale *= pinchLength / gestureLastPinchLength;
						mapScale = Math.max(mapScale, 6);
                        mapScale = Math.min(mapScale, 6000);
					}
				}
				// The reference coordinates are taken after the center has moved, so the next
				// delta is relative to the new map position.
				gesturePanLastLatitude = display2CoordsLatitude(y, getMapHeight());
				gesturePanLastLongitude = display2CoordsLongitude(x, getMapWidth());
				gestureLastNumberOfTouches = mActivePointers.size();
				gestureLastPinchLength = pinchLength;
			}

		}
		// Every touch event redraws the view and is reported as consumed.
		invalidate();
		return true;
	}

}
