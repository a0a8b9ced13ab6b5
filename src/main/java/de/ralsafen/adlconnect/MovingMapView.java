/*
 * Renders an aviation moving map on an Android view and turns touch input into panning, pinch zoom
 * and attitude-display setup commands. onDraw first rebuilds the warning rows, because
 * getMapHeight subtracts them, then saves map settings and paints layers from the bottom up:
 * water, land and lakes from shapefiles, weather bitmaps, navaids, airports, route, wind barbs,
 * traffic, own aircraft, the status box, and an attitude display in the area that getMapSrcX or
 * getMapSrcY reserve. Geographic positions pass through a Mercator projection built on the static
 * mapScale and map centre; onTouchEvent changes these, and coords2DisplayX/Y and display2Coords*
 * read them. Weather patch lists are shared with worker threads under integer counters in
 * MainActivity, and patch bitmaps are built lazily on low-priority threads that append to image
 * lists kept index-aligned with the patch lists.
 */
package de.ralsafen.adlconnect;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import de.ralsafen.shapefile.ShapeBounds;
import de.ralsafen.shapefile.Shapefile;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * View that draws a moving map.
 * It sets up the map images and shapefile layers, and handles touch gestures for
 * panning, pinching to zoom, and the AHRS setup buttons.
 * <p>
 * Moving map view. It draws the base map, weather patches, flight plan, traffic, own aircraft, the
 * status box and an optional attitude display, and keeps most of its state in static fields shared
 * with worker threads.
 */
public class MovingMapView extends View {
	/**
	 * instance.
	 * Read by worker threads and posted runnables, which check it for null before invalidating.
	 */
	public static MovingMapView movingMapView;

	int colortemp = 0;
	/**
	 * Shared paint reused by most map drawing. Each step changes its colour, style, stroke width
	 * or text settings, and only some steps restore the stroke width afterwards, so any drawing
	 * step must set every property it relies on.
	 */
	Paint paint = new Paint();

	/** map icons */
	static Bitmap imgVOR, imgNDB, imgWptInactive, imgWptActive, imgWindsock, imgAPT;
	/**
	 * minima apt icons.
	 * Indexed by the minima colour index (cache value >> 1), so valid indexes are 0 to 4.
	 */
	static Bitmap imgMinAPT[] = new Bitmap[5];

	/** airplane icons */
	static Bitmap imgAirplane, imgAirplaneQuestionmark;

	/**
	 * canvas that holds the base map.
	 * View-sized layer for coastline strokes, composited above the weather layers.
	 */
	Bitmap baseMapLinesBitmap;
	/**
	 * Canvas over baseMapLinesBitmap. It is created together with the bitmap on the first draw and
	 * cleared with PorterDuff CLEAR on every later draw, so coastline strokes never pile up across
	 * frames.
	 */
	Canvas baseMapLinesCanvas;

	/** animation thread */
	static Thread animationThread;

	/** base map shapefiles */
	static Shapefile shapefile10, shapefile50, shapefile110;
	/**
	 * Finer layers are filled in by the background loader in the constructor, so any of them may
	 * still be null while drawing. The 10m variants stay null on low-performance devices, and
	 * drawing code then falls back to the 50m files or skips the layer.
	 */
	static Shapefile shapefileLakes10, shapefileLakes50, shapefileLakesEurope10;
	static Shapefile shapefileRiversLakeCenterlines10, shapefileRoads10;
	static Shapefile shapefileUrbanAreas10, shapefileUrbanAreas50;

	/**
	 * moving map coordinates zoom factor and center.
	 * mapScale holds pixels per degree of longitude, shared by all instances.
	 * The scale bar treats this as pixels per degree of longitude. Most zoom thresholds divide it
	 * by MainActivity.DP. It is written to map.conf on every draw.
	 */
	static double mapScale = 75.0, mapCenterLatitude = 50, mapCenterLongitude = 10;

	/**
	 * weather patches.
	 * Index 0 is the newest patch and the last index the oldest. Access is guarded by the counters
	 * radarPatchesLock, irPatchesLock and strikePatchesLock: a holder increments, proceeds only
	 * when the value is exactly 1, and decrements in every case.
	 */
	public static ArrayList<RadarPatch> radarPatches = new ArrayList<>();
	public static ArrayList<IRPatch> irPatches = new ArrayList<>();
	public static ArrayList<StrikePatch> strikePatches = new ArrayList<>();

	/**
	 * weather patch images.
	 * Filled lazily by background threads; each list shares indexes with its patch list.
	 */
	static ArrayList<Bitmap> radarPatchImagesBG = new ArrayList<>();
	/**
	 * Foreground radar bitmaps, doubled with scaleImageEPX until large enough.
	 * radarPatchImagesFGScaleUp holds the matching power-of-two factor for each index.
	 */
	static ArrayList<Bitmap> radarPatchImagesFG = new ArrayList<>();
	static ArrayList<Integer> radarPatchImagesFGScaleUp = new ArrayList<>();
	/**
	 * Infrared bitmaps after upscaling and border marking. irPatchImagesScaleUp records how many
	 * times each one was doubled.
	 */
	static ArrayList<Bitmap> irPatchImages = new ArrayList<>();
	static ArrayList<Integer> irPatchImagesScaleUp = new ArrayList<>();
	/**
	 * Strike background bitmaps built at a quarter of the patch resolution.
	 */
	static ArrayList<Bitmap> strikePatchImages = new ArrayList<>();

	/**
	 * weather animation state.
	 * animationStartTimestamp: System time in ms when Play was pressed; -1 while stopped.
	 */
	static long animationStartTimestamp = -1L;
	/**
	 * Fraction from 0 to 1 of the current animation loop that has been spent stepping frames. It
	 * sets the width of the red progress bar along the top edge.
	 */
	static double animationProgress = 0.0;
	/**
	 * Indexes into the patch lists of the frame being shown. 0 is the newest patch, which is also
	 * what is shown while the animation is stopped.
	 */
	static int radarAnimationIndex = 0, irAnimationIndex = 0, strikeAnimationIndex = 0;

	/**
	 * weather forecast grid.
	 * gfsStartLevel: Offset into gfsFL of the first decoded layer.
	 */
	static int gfsHeight, gfsWidth, gfsLetTopCornerLatitude, gfsLetTopCornerLongitude, gfsPatchScale, gfsStartLevel;
	/**
	 * Years are stored as an offset from 2000, and every conversion to minutes adds 2000 first.
	 */
	static int gfsPatchTimestampYear, gfsPatchTimestampMonth, gfsPatchTimestampDay, gfsPatchTimestampHour;
	/**
	 * -1 means no header has been decoded yet. onDraw calls gfsDecode while the value is still -1
	 * and raw data is present; once a header sets it, later draws skip decoding.
	 */
	public static int gfsPatchTimestampMinute = -1;
	public static int gfsLevelCount = 0;	// not decoded until there was valid raw data
	// temperatures, wind directions and wind speeds, each indexed [layer][y][x]
	public static int[] gfsTemp, gfsWindDir, gfsWindSpeed;
	/** weather forecast flight levels */
	static int[] gfsFL = {50, 80, 120, 160, 200, 260, 340, 440};
	/**
	 * Index into the decoded layers, not into gfsFL; the flight level shown is gfsFL[index +
	 * gfsStartLevel]. It is saved in map.conf and clamped by gfsDecode to the decoded level count.
	 */
	static int gfsSelectedLayerIndex = 0;

	/** minima timestamp */
	static int minimaTimestampYear, minimaTimestampMonth, minimaTimestampDay, minimaTimestampHour;
	/**
	 * -1 means no minima timestamp is known, so the outdated check and the status label both treat
	 * minima as absent.
	 */
	static int minimaTimestampMinute = -1;

	/**
	 * warnings with their colors.
	 * Three parallel lists rebuilt on every draw; each add to one needs matching adds to the other
	 * two.
	 */
	static ArrayList<String> warnings = new ArrayList<>(); // warning text
	static ArrayList<Long> warningsFGColors = new ArrayList<>(); // RGB, alpha is added when drawn
	static ArrayList<Long> warningsBGColors = new ArrayList<>(); // RGB, alpha is added when drawn

	/** weather forecast level selection */
	Spinner levelSpinner;

	/** weather buttons */
	Button downloadWXButton, playButton;

	/**
	 * Time the missing-loopback condition was first seen, or -1 while the condition is absent. The
	 * network authorization warning appears only once the condition has lasted 3 s.
	 */
	long networkAuthWarningTimestamp = -1L;

	ArrayList removeFromLayout = new ArrayList<>();

	/** create moving map, load icons and shapefiles */
	public MovingMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Publishes this instance for threads and runnables that invalidate the map. A newer view
		// replaces the older reference.
		movingMapView = this;

		// Icons are static and decoded once per process. Later views reuse them because each load
		// is guarded by a null check.
		try {
			if (imgVOR == null)
				imgVOR = BitmapFactory.decodeResource(getResources(), R.drawable.vor);
			if (imgNDB == null)
				imgNDB = BitmapFactory.decodeResource(getResources(), R.drawable.ndb);
			if (imgAPT == null)
				imgAPT = BitmapFactory.decodeResource(getResources(), R.drawable.apt);
			// All five minima icons are loaded together, keyed on the first slot, so the array is
			// either empty or fully filled.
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
			// The coarsest country file is read synchronously so the first frame always has a base
			// map. Finer files come from the background thread below.
			if (shapefile110 == null) {
				shapefile110 = new Shapefile(Util.getData(context.getAssets().open("ne_110m_admin_0_countries_lakes.shp")));
			}
			final Context contextFinal = context;
			// Loads the finer layers at minimum priority. Each file has its own try block, so one
			// failing asset does not stop the others, and the map keeps using coarser data until a
			// field becomes non-null.
			new Thread() { @Override public void run() {   // additional resources are loaded in background
				setPriority(Thread.MIN_PRIORITY);
				if (shapefile50 == null) {
					try {
						shapefile50 = new Shapefile(Util.getData(contextFinal.getAssets().open("ne_50m_admin_0_countries_lakes.shp")));
					} catch(Exception exc) {   Log.i("", "", exc);  }
				}
				// 10m detail files are skipped on low-performance devices, so zoomed-in drawing
				// stays on the 50m files there.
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
    /**
     * These are plain instance fields used as mode values. ahrsGUIMode switches between them
     * through the Setup and Done buttons handled in onTouchEvent.
     */
    int AHRS_GUI_MODE_NORMAL = 0, AHRS_GUI_MODE_SETUP = 1;

    /**
     * gui input for AHRS buttons: time when the button was pressed.
     * Press times in ms; -1 means never pressed.
     */
    long ahrsSetupButtonSetupPressed = -1, ahrsSetupButtonMiddlePressed[] = {-1, -1, -1, -1}, ahrsSetupButtonDonePressed = -1;
    /**
     * position of the setup button.
     * Button rectangles in attitude-bitmap coordinates; -1 until the first layout.
     */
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
		// All pointer bookkeeping, and the map centre and scale updates derived from it, happen
		// inside this lock on mActivePointers.
		synchronized(mActivePointers) {

			// find the index of the active pointer and keep track of the last pointer touched (pointerIndex, pointerId)
			final int pointerIndex = ev.getActionIndex();
			final int pointerId = ev.getPointerId(pointerIndex);
			final int action = ev.getActionMasked();

            // Touches on the attitude display are consumed before pan tracking, so pressing its
            // buttons never moves the map. Raw view coordinates match the button rectangles
            // because the attitude bitmap is drawn at the view origin after the map translation is
            // undone.
            if (action == MotionEvent.ACTION_DOWN  ||   action == MotionEvent.ACTION_POINTER_DOWN) {
                int x = (int)ev.getX(pointerIndex);
                int y = (int)ev.getY(pointerIndex);
                if (MainActivity.mapDisplayAHRS) {
                    // The hit test excludes the edges. While the rectangle still holds its -1
                    // defaults, x must be above -1 and below -2, so no touch matches before the
                    // first layout.
                    if (x > ahrsSetupButtonSetupX  &&  x < ahrsSetupButtonSetupX+ahrsSetupButtonSetupWidth  &&  // setup button pressed
                            y > ahrsSetupButtonSetupY  &&  y < ahrsSetupButtonSetupY+ahrsSetupButtonSetupHeight) {
                        // Setup only switches into setup mode. Pressing it again while already in
                        // setup just refreshes the press time that drives the highlight.
                        if (ahrsGUIMode == AHRS_GUI_MODE_NORMAL)   ahrsGUIMode = AHRS_GUI_MODE_SETUP;
                        ahrsSetupButtonSetupPressed = System.currentTimeMillis();
                        invalidate();
                        return true;  // finger down event handled
                    } else if (ahrsGUIMode == AHRS_GUI_MODE_SETUP) {

                        // The four buttons are stacked, each step being one button height plus the
                        // gap. For example, with height 50 and gap 10, button 2 spans y from Y+120
                        // to Y+170.
                        for (int i = 0;  i < 4;  i++) {  // 4 middle buttons
                            if (x > ahrsSetupButtonMiddleX  &&  x < ahrsSetupButtonMiddleX+ahrsSetupButtonMiddleWidth  &&  // middle button pressed
                                    y > ahrsSetupButtonMiddleY+(ahrsSetupButtonMiddleHeight+ahrsSetupButtonMiddleVertSpace)*i  &&
                                    y < ahrsSetupButtonMiddleY+(ahrsSetupButtonMiddleHeight+ahrsSetupButtonMiddleVertSpace)*i+ahrsSetupButtonMiddleHeight) {
                                // Each middle button sends one AHRS command string over WLAN. Its
                                // press time drives the one-second highlight drawn in onDraw.
                                if (i == 0)  WLAN.sendMessageAction("AHRS:RESET\n");
                                else if (i == 1)  WLAN.sendMessageAction("AHRS:SETLEVEL\n");
                                else if (i == 2)  WLAN.sendMessageAction("AHRS:SET_UP\n");
                                else if (i == 3)  WLAN.sendMessageAction("AHRS:SET_DOWN\n");
                                ahrsSetupButtonMiddlePressed[i] = System.currentTimeMillis();
                                invalidate();
                                return true;  // finger down event handled
                            }
                        }

                        // Done is tested only in setup mode, because this whole branch requires
                        // ahrsGUIMode to be SETUP.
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

			// Pointer positions are keyed by pointer id: down events add an entry, moves update
			// it, and up or cancel remove it.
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
				// Positions are refreshed by event index. Ids never seen on a down event have no
				// entry and are skipped.
				int size = ev.getPointerCount();
				for (int i = 0; i < size; i++) {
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
				mActivePointers.remove(pointerId);
				break;
			}

			// Only one- and two-finger gestures move or scale the map. With three or more fingers
			// the anchors are not updated until some fingers lift.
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
					// Two fingers pan by their midpoint and zoom by their distance. For example,
					// fingers at (100,100) and (300,100) give the midpoint (200,100) and a length
					// of 200.
					x = (x0+x1) / 2;
					y = (y0+y1) / 2;
					pinchLength = Math.sqrt((x1-x0)*(x1-x0) + (y1-y0)*(y1-y0));
				}
				// Panning applies only to moves with the same finger count as the previous event.
				// Adding or lifting a finger therefore re-anchors the gesture instead of jumping
				// the map by the shift in midpoint.
				if (action == MotionEvent.ACTION_MOVE  &&  gestureLastNumberOfTouches == mActivePointers.size()) {
					// The coordinate that was under the finger last time, minus the coordinate
					// under it now, is added to the centre. This keeps the same geographic point
					// under the finger.
					mapCenterLatitude += gesturePanLastLatitude - display2CoordsLatitude(y, getMapHeight());
					mapCenterLongitude += gesturePanLastLongitude - display2CoordsLongitude(x, getMapWidth());
                    // Latitude is kept within ±85°, where the Mercator transform stays finite.
                    mapCenterLatitude = Math.max(-85, Math.min(85, mapCenterLatitude));
                    // getMapWidth()/mapScale is the longitude span of one map width. When the
                    // centre minus that span passes ±180, the centre shifts by 360. For example,
                    // with width 1000, scale 100 and centre -172: -172-10 = -182 < -180, so the
                    // centre becomes 188.
                    if (mapCenterLongitude-getMapWidth()/mapScale < -180)  mapCenterLongitude += 360;
                    else if (mapCenterLongitude-getMapWidth()/mapScale > 180)  mapCenterLongitude -= 360;
					// Scale follows the pinch ratio; fingers moving from 200 to 300 px apart
					// multiply mapScale by 1.5. The result is then clamped to 6..6000. After a
					// one-finger event gestureLastPinchLength is 0, which keeps the division out
					// of this branch.
					if (mActivePointers.size() == 2  &&  gestureLastPinchLength > 0) {
						mapScale *= pinchLength / gestureLastPinchLength;
						mapScale = Math.max(mapScale, 6);
                        mapScale = Math.min(mapScale, 6000);
					}
				}
				// Anchors are recomputed after the centre and scale change, so the next move is
				// compared against the updated projection.
				gesturePanLastLatitude = display2CoordsLatitude(y, getMapHeight());
				gesturePanLastLongitude = display2CoordsLongitude(x, getMapWidth());
				gestureLastNumberOfTouches = mActivePointers.size();
				gestureLastPinchLength = pinchLength;
			}

		}
		// Every event, handled or not, requests a redraw and is reported as consumed.
		invalidate();
		return true;
	}

    /**
     * Draws one full map frame on the UI thread. Side effects: the animation thread starts once,
     * warnings are rebuilt, map.conf and position.bin are written, threads that build patch images
     * are spawned, and the Play button and level spinner are added to or replaced in the parent
     * layout.
     */
    @Override
    public void onDraw(Canvas canvas_display)
    {
        // The fragment menu, and on phones the flight plan list visibility, are refreshed on every
        // frame.
        if (MainActivity.movingMapFragment != null)
        {
            MainActivity.movingMapFragment.updateActionMenu();
            if (MainActivity.isPhone())
                MainActivity.movingMapFragment.updateFPLListVisibility();
        }

        // start animation thread
        if (animationThread == null)
        {
            // A single process-wide animation thread is started by the first draw and kept
            // running. It only changes frame indexes while Play is active and at least one patch
            // list has content.
            animationThread = new Thread()
            {
                public void run()
                {
                    this.setPriority(MIN_PRIORITY);

                    while (true)
                    {
                        // Idles at 600 ms intervals while stopped or while all patch lists are
                        // empty.
                        if (!(animationStartTimestamp > 0 &&
                                (radarPatches.size() > 0 || irPatches.size() > 0 || strikePatches.size() > 0)))
                        {
                            // no animation currently active -> just wait and retry
                            try { Thread.sleep(600); } catch (InterruptedException e) {}
                            continue;
                        }
                        // Takes all three patch locks together. If any was already held, the whole
                        // attempt is rolled back and retried after 200 ms, so the lists are only
                        // read when this thread holds all three counters alone.
                        MainActivity.radarPatchesLock += 1;
                        MainActivity.irPatchesLock += 1;
                        MainActivity.strikePatchesLock += 1;
                        if (MainActivity.radarPatchesLock != 1 || MainActivity.irPatchesLock != 1 ||
                                MainActivity.strikePatchesLock != 1)
                        {
                            // animation paused for updating of data
                            MainActivity.radarPatchesLock -= 1;
                            MainActivity.irPatchesLock -= 1;
                            MainActivity.strikePatchesLock -= 1;
                            try { Thread.sleep(200); } catch (InterruptedException e) {}
                            continue;
                        }

                        long timestamp_now = System.currentTimeMillis();
                        long elapsed = timestamp_now - animationStartTimestamp;
                        // timings in milliseconds (real time)
                        long start_duration = 1000; // before the first frame change
                        long animation_duration = 80; // per timestamp step of the patches
                        long idle_duration = 4000; // after the last frame
                        // timestamp_past becomes the oldest timestamp found at the last index of
                        // each non-empty list. The current time only serves as the starting value
                        // for the minimum.
                        long timestamp_past = timestamp_now;
                        if (radarPatches.size() > 0)
                            timestamp_past = Math.min(timestamp_past,
                                    radarPatches.get(radarPatches.size() - 1).timestampCompare);
                        if (irPatches.size() > 0)
                            timestamp_past = Math.min(timestamp_past,
                                    irPatches.get(irPatches.size() - 1).timestampCompare);
                        if (strikePatches.size() > 0)
                            timestamp_past = Math.min(timestamp_past,
                                    strikePatches.get(strikePatches.size() - 1).timestampCompare);
                        // timestamp_future becomes the newest timestamp found at index 0 of each
                        // list, because index 0 holds the newest patch.
                        long timestamp_future = timestamp_past;
                        if (radarPatches.size() > 0)
                            timestamp_future = Math.max(timestamp_future, radarPatches.get(0).timestampCompare);
                        if (irPatches.size() > 0)
                            timestamp_future = Math.max(timestamp_future, irPatches.get(0).timestampCompare);
                        if (strikePatches.size() > 0)
                            timestamp_future = Math.max(timestamp_future, strikePatches.get(0).timestampCompare);
                        // maximum animation length
                        timestamp_past = Math.max(timestamp_past, timestamp_future - 60);
                        // Loop length example: a 30-step span gives 1000 + 30·80 + 4000 = 7400 ms.
                        // Taking the elapsed time modulo this total repeats the sequence, with a 1
                        // s lead-in and a 4 s hold on the newest frame. The 60-step cap above
                        // means a 90-step spread plays only its latest 60 steps.
                        long frame_duration = timestamp_future - timestamp_past;
                        long transition_total =
                                start_duration + frame_duration * animation_duration + idle_duration;
                        long transition_progress = elapsed % transition_total;
                        // Progress is 0 during the lead-in and 1 during the hold. For example,
                        // 2200 ms into a 30-step loop gives (2200-1000)/2400 = 0.5.
                        animationProgress = Math.min(1.0,
                                Math.max(0.0, (double)(transition_progress - start_duration) / (frame_duration * animation_duration)
                        ));

                        // determine current frame
                        int new_radarAnimationIndex = 0;
                        // Picks the newest patch whose time has been reached. It walks from the
                        // oldest and stops at the first index whose newer neighbour is still ahead
                        // of the current step. For example, offsets 0, 5, 10, 20 (oldest first) at
                        // step 12 select the patch at offset 10. During the lead-in the step is
                        // negative, so the oldest patch is shown.
                        for (int i=radarPatches.size() - 1; i>0; i--)
                        {
                            if (radarPatches.get(i - 1).timestampCompare - timestamp_past >
                                    (transition_progress - start_duration) / animation_duration)
                            {
                                new_radarAnimationIndex = i;
                                break;
                            }
                        }
                        // Infrared frames use the same rule against the same time axis, so all
                        // layers step together.
                        int new_irAnimationIndex = 0;
                        for (int i=irPatches.size() - 1; i>0; i--)
                        {
                            if (irPatches.get(i - 1).timestampCompare - timestamp_past >
                                    (transition_progress - start_duration) / animation_duration)
                            {
                                new_irAnimationIndex = i;
                                break;
                            }
                        }
                        // Strike frames use the same selection rule as radar.
                        int new_strikeAnimationIndex = 0;
                        for (int i=strikePatches.size() - 1; i>0; i--)
                        {
                            if (strikePatches.get(i - 1).timestampCompare - timestamp_past >
                                    (transition_progress - start_duration) / animation_duration)
                            {
                                new_strikeAnimationIndex = i;
                                break;
                            }
                        }

                        // repaint if changed
                        if (radarAnimationIndex != new_radarAnimationIndex ||
                            irAnimationIndex != new_irAnimationIndex ||
                            strikeAnimationIndex != new_strikeAnimationIndex)
                        {
                            // Frame indexes change only here and in the Play button handler. A
                            // redraw is posted to the UI thread only when a frame actually
                            // changes, and the runnable checks movingMapView for null first.
                            radarAnimationIndex = new_radarAnimationIndex;
                            irAnimationIndex = new_irAnimationIndex;
                            strikeAnimationIndex = new_strikeAnimationIndex;
                            MainActivity.mainActivity.runOnUiThread(new Runnable()
                            {
                                public void run()
                                {
                                    if (movingMapView != null)
                                        movingMapView.invalidate();
                                }
                            });
                        }

                        // Releases the three locks taken above before sleeping 200 ms, which
                        // limits frame changes to about five per second.
                        MainActivity.radarPatchesLock -= 1;
                        MainActivity.irPatchesLock -= 1;
                        MainActivity.strikePatchesLock -= 1;
                        try { Thread.sleep(200); } catch (InterruptedException e) {}
                    }

                }
            };
            animationThread.start();
        }

        // Warnings are rebuilt from current state at the start of every frame, before any geometry
        // is computed, because getMapHeight subtracts 24 dp for each warning row.
        warnings.clear();
        warningsBGColors.clear();
        warningsFGColors.clear();

        // Each warning adds one entry to all three lists. Colours are RGB without alpha;
        // 0xFF000000 is ORed in when they are drawn.
        if (MainActivity.wlanState > MainActivity.WLAN_UNKNOWN_WLAN &&
                MainActivity.adlType == 5 &&
                MainActivity.dataMode == 1)
        {
            warnings.add("ADL200 Set to cellular only mode -> no Iridium");
            warningsBGColors.add(0x00FFFF00l);
            warningsFGColors.add(0x00000000l);
        }

        if (MainActivity.wlanState > MainActivity.WLAN_UNKNOWN_WLAN &&
                    (MainActivity.adlType == 8 ||
                    MainActivity.adlType == 9 ||
                    MainActivity.adlType == 11) &&
                    MainActivity.chargeVoltage <= 3.0 &&
                    MainActivity.batteryVoltage <= 3.7)
        {
            // Maps 3.6–4.2 V linearly onto 0–100 % and then clamps. For example, 3.66 V gives 10
            // %, and 3.5 V gives -16, which is clamped to 0.
            int batteryPercentage = (int)(100.0 * (MainActivity.batteryVoltage - 3.6) / (4.2 - 3.6));
            batteryPercentage = Math.max(Math.min(100, batteryPercentage), 0);
            warnings.add(String.format("Only %02d%% ADL battery left", batteryPercentage));
            warningsBGColors.add(0x00FFFF00l);
            warningsFGColors.add(0x00000000l);
        }
        else if (MainActivity.wlanState > MainActivity.WLAN_UNKNOWN_WLAN &&
                (MainActivity.adlType == 10 || MainActivity.adlType == 12) &&
                MainActivity.chargeVoltage <= 4.65)
        {
            warnings.add("USB Voltage low");
            warningsBGColors.add(0x00FFFF00l);
            warningsFGColors.add(0x00000000l);
        }

        // Android reports "<unknown ssid>" when it withholds the network name, so that value and
        // an empty name both raise the permission hint.
        if (WLAN.getSSID().equals("") || WLAN.getSSID().equalsIgnoreCase("<unknown ssid>"))
        {
            warnings.add("Android WiFi or location access possibly not granted");
            warningsBGColors.add(0x00FFFF00l);
            warningsFGColors.add(0x00000000l);
        }

        // Connected to the device's WiFi, but the IP address string from WLAN is still empty.
        if (MainActivity.wlanState > MainActivity.WLAN_UNKNOWN_WLAN &&
                WLAN.getIPAddress().length() == 0)
        {
            warnings.add("WiFi did not allocate an IP yet");
            warningsBGColors.add(0x00FFFF00l);
            warningsFGColors.add(0x00000000l);
        }

        // The condition is that a loopback packet was sent more than 7 s after the last one came
        // back. The first frame that sees it records the time, the warning shows from 3 s later,
        // and any frame without the condition resets the timer.
        if (MainActivity.wlanState > MainActivity.WLAN_UNKNOWN_WLAN &&
                MainActivity.lastUDPLoopbackSentTimestamp - 7000 >
                        MainActivity.lastUDPLoopbackReceivedTimestamp)
        {
            if (networkAuthWarningTimestamp == -1)
            {
                // small delay before the warning appears
                networkAuthWarningTimestamp = System.currentTimeMillis();
            }
            else if (System.currentTimeMillis() - 3000 > networkAuthWarningTimestamp)
            {
                warnings.add("Android Internet / network authorization might be missing");
                warningsBGColors.add(0x00FFFF00l);
                warningsFGColors.add(0x00000000l);
            }
        }
        else
        {
            networkAuthWarningTimestamp = -1;
        }

        // Collects short names of enabled weather layers whose newest data lies too far from now
        // in either direction: radar, IR and strike beyond 25 min, wind/temperature beyond 240
        // min, minima beyond 90 min.
        String wx_outdated_str = "";
        int minutes = MainActivity.getUTCMinutesSince2000();
        if (MainActivity.mapDisplayRadar)
        {
            // Lock attempt from the UI thread: increment, then wait up to 10 × 50 ms for other
            // holders to release. If the count is still above 1, the age check is skipped for this
            // frame, but the decrement still runs.
            MainActivity.radarPatchesLock += 1;
            for (int i=0; i<10 && MainActivity.radarPatchesLock > 1; i++)
            {
                try { Thread.sleep(50); } catch (InterruptedException e) {}
            }

            if (MainActivity.radarPatchesLock == 1 &&
                    radarPatches.size() > 0)
            {
                // Patch years are stored as offsets from 2000, and index 0 is the newest patch.
                int minutes_radar = Util.date2MinutesSince2000(
                        radarPatches.get(0).timestampYear + 2000,
                        radarPatches.get(0).timestampMonth,
                        radarPatches.get(0).timestampDay,
                        radarPatches.get(0).timestampHour,
                        radarPatches.get(0).timestampMinute);
                if (Math.abs(minutes_radar - minutes) > 25)
                {
                    if (wx_outdated_str.length() > 0)
                        wx_outdated_str += ", ";
                    if (MainActivity.isPhone())
                        wx_outdated_str += "Rad";
                    else
                        wx_outdated_str += "Radar";
                }
            }

            MainActivity.radarPatchesLock -= 1;
        }
        if (MainActivity.mapDisplayIR)
        {
            MainActivity.irPatchesLock += 1;
            for (int i=0; i<10 && MainActivity.irPatchesLock > 1; i++)
            {
                try { Thread.sleep(50); } catch (InterruptedException e) {}
            }

            if (MainActivity.irPatchesLock == 1 &&
                    irPatches.size() > 0)
            {
                int minutes_ir = Util.date2MinutesSince2000(
                        irPatches.get(0).timestampYear + 2000,
                        irPatches.get(0).timestampMonth,
                        irPatches.get(0).timestampDay,
                        irPatches.get(0).timestampHour,
                        irPatches.get(0).timestampMinute);
                if (Math.abs(minutes_ir - minutes) > 25)
                {
                    if (wx_outdated_str.length() > 0)
                        wx_outdated_str += ", ";
                    if (MainActivity.isPhone())
                        wx_outdated_str += "Sat";
                    else
                        wx_outdated_str += "Sat";
                }
            }

            MainActivity.irPatchesLock -= 1;
        }
        if (MainActivity.mapDisplayStrike)
        {
            MainActivity.strikePatchesLock += 1;
            for (int i=0; i<10 && MainActivity.strikePatchesLock > 1; i++)
            {
                try { Thread.sleep(50); } catch (InterruptedException e) {}
            }

            if (MainActivity.strikePatchesLock == 1 &&
                    strikePatches.size() > 0)
            {
                int minutes_strike = Util.date2MinutesSince2000(
                        strikePatches.get(0).timestampYear + 2000,
                        strikePatches.get(0).timestampMonth,
                        strikePatches.get(0).timestampDay,
                        strikePatches.get(0).timestampHour,
                        strikePatches.get(0).timestampMinute);
                if (Math.abs(minutes_strike - minutes) > 25)
                {
                    if (wx_outdated_str.length() > 0)
                        wx_outdated_str += ", ";
                    if (MainActivity.isPhone())
                        wx_outdated_str += "Str";
                    else
                        wx_outdated_str += "Strike";
                }
            }

            MainActivity.strikePatchesLock -= 1;
        }
        if (MainActivity.mapDisplayWind || MainActivity.mapDisplayTemp)
        {
            MainActivity.gfsLock += 1;
            for (int i=0; i<10 && MainActivity.gfsLock > 1; i++)
            {
                try { Thread.sleep(50); } catch (InterruptedException e) {}
            }

            // Same wait-and-check pattern on gfsLock. The age test also needs a decoded header
            // (minute not -1) and raw data present.
            if (MainActivity.gfsLock == 1 &&
                    gfsPatchTimestampMinute >= 0 &&
                    Data.gfsPatchRawLength > 0)
            {
                int minutes_gfs = -1;
                if (gfsPatchTimestampMinute >= 0)
                    minutes_gfs = Util.date2MinutesSince2000(
                            gfsPatchTimestampYear + 2000,
                            gfsPatchTimestampMonth,
                            gfsPatchTimestampDay,
                            gfsPatchTimestampHour,
                            gfsPatchTimestampMinute);
                if (Math.abs(minutes - minutes_gfs) > 240)
                {
                    if (wx_outdated_str.length() > 0)
                        wx_outdated_str += ", ";
                    if (MainActivity.isPhone())
                        wx_outdated_str += "W/T";
                    else
                        wx_outdated_str += "Wind/Temp";
                }
            }

            MainActivity.gfsLock -= 1;
        }
        if (MainActivity.mapDisplayMinima)
        {
            MainActivity.minimaLock += 1;
            for (int i=0; i<10 && MainActivity.minimaLock > 1; i++)
            {
                try { Thread.sleep(50); } catch (InterruptedException e) {}
            }

            // Same pattern for minima, using a 90-minute limit.
            if (MainActivity.minimaLock == 1 &&
                    minimaTimestampMinute >= 0 &&
                    Data.minimaLength > 0)
            {
                int minutes_min = -1;
                if (minimaTimestampMinute >= 0)
                    minutes_min = Util.date2MinutesSince2000(
                            minimaTimestampYear + 2000,
                            minimaTimestampMonth,
                            minimaTimestampDay,
                            minimaTimestampHour,
                            minimaTimestampMinute);
                if (Math.abs(minutes - minutes_min) > 90)
                {
                    if (wx_outdated_str.length() > 0)
                        wx_outdated_str += ", ";
                    if (MainActivity.isPhone())
                        wx_outdated_str += "Min";
                    else
                        wx_outdated_str += "Minima";
                }
            }

            MainActivity.minimaLock -= 1;
        }
        // Phones use the shorter prefix, matching the abbreviated layer names collected above.
        if (wx_outdated_str.length() > 0)
        {
            if (MainActivity.isPhone())
            {
                warnings.add("WX outdated: " + wx_outdated_str);
                warningsBGColors.add(0x00FFFF00l);
                warningsFGColors.add(0x00000000l);
            }
            else
            {
                warnings.add("Weather data outdated: " + wx_outdated_str);
                warningsBGColors.add(0x00FFFF00l);
                warningsFGColors.add(0x00000000l);
            }
        }

        // Traffic warnings appear only while a traffic answer arrived within the last 10 s.
        if (MainActivity.mapDisplayTraffic &&
                MainActivity.lastTrafficAnswerTimestamp + 10000 > System.currentTimeMillis())
        {
            // Looks only at the first occupied slot. If any traffic exists and the own pressure
            // altitude is invalid (below -1000 ft), one note says relative altitudes use GPS
            // altitude, and the loop always ends there.
            for (int i=0; i<MainActivity.adsbBufferSize; i++)
            {
                if (MainActivity.adsbHexcodes[i] < 0)
                    continue;
                if (MainActivity.adsbAltitudeFt < -1000)
                {
                    warnings.add("Traffic referenced to own GPS altitude");
                    warningsBGColors.add(0x00555555l);
                    warningsFGColors.add(0x00FFFFFFl);
                }
                break;
            }

            // Category 127 marks position-less Mode-S targets. For them adsbLatitudes holds a
            // distance, which is negative when unknown.
            for (int i=0; i<MainActivity.adsbBufferSize; i++)
            {
                if (MainActivity.adsbHexcodes[i] >= 0 &&
                        MainActivity.adsbCategories[i] == 127)
                {
                    int altDiff;
                    // Relative altitude uses own pressure altitude when valid and GPS altitude
                    // otherwise, rounded to 100 ft; 1249 becomes 1200 and 1251 becomes 1300.
                    // Targets more than 2000 ft away vertically, or without a distance, produce no
                    // warning.
                    if (MainActivity.adsbAltitudeFt >= -1000)
                        altDiff = MainActivity.adsbAltitudes[i] - MainActivity.adsbAltitudeFt;
                    else
                        altDiff = MainActivity.adsbAltitudes[i] - MainActivity.gpsAltitudeFt;
                    altDiff = (int) Math.round(altDiff / 100.0) * 100;
                    if (Math.abs(altDiff) > 2000 ||
                            MainActivity.adsbLatitudes[i] < 0.0)
                        continue;

                    // Label order of preference: registration from AircraftDB, then a callsign
                    // other than "UNKNOWN", else "MODE-S". For example, a target 500 ft below,
                    // descending, at 2.4 gives "MODE-S -500ft Descending 2NM".
                    String ident = AircraftDB.getRegistration(MainActivity.adsbHexcodes[i]);
                    if (ident != null && ident.length() > 0)
                        ident = String.format(Locale.US, "%s", ident);
                    else if (MainActivity.adsbCallsigns[i].length() > 0 &&
                                !(MainActivity.adsbCallsigns[i].equals("UNKNOWN")))
                        ident = String.format(Locale.US, "%s", MainActivity.adsbCallsigns[i]);
                    else
                        ident = String.format(Locale.US, "MODE-S");
                    ident = String.format(Locale.US, "%s %s%dft",
                            ident, altDiff >= 0 ? "+" : "-", Math.abs(altDiff));
                    // -32768 means the vertical rate is unknown. Rates within ±100 add no word.
                    if (MainActivity.adsbVerticalRates[i] != -32768)
                    {
                        if (MainActivity.adsbVerticalRates[i] < -100)
                            ident = String.format(Locale.US, "%s Descending", ident);
                        else if (MainActivity.adsbVerticalRates[i] > 100)
                            ident = String.format(Locale.US, "%s Climbing", ident);
                    }
                    // Distances above 1.5 are truncated to whole miles, and closer ones keep one
                    // decimal, e.g. 2.9 shows 2NM and 1.26 shows 1.3NM.
                    if (MainActivity.adsbLatitudes[i] < 0.0)
                        ident = String.format(Locale.US, "%s >5NM", ident);
                    else if (MainActivity.adsbLatitudes[i] > 1.5)
                        ident = String.format(Locale.US, "%s %dNM",
                                ident, (int)MainActivity.adsbLatitudes[i]);
                    else
                    {
                        ident = String.format(Locale.US, "%s %.1fNM",
                                ident, MainActivity.adsbLatitudes[i]);
                    }

                    if (ident.length() > 0)
                    {
                        warnings.add(ident);
                        warningsBGColors.add(0x00555555l);
                        warningsFGColors.add(0x00FFFFFFl);
                    }
                }
            }
        }

        // warning about datalink errors
        if ((!(MainActivity.sbdMode == MainActivity.SBD_MODE_MANUAL &&
                (MainActivity.sbdRequestState == MainActivity.SBD_IDLE ||
                MainActivity.sbdRequestState == MainActivity.SBD_DONE))) ||
            ((MainActivity.adlType == 5 &&
                MainActivity.gsmRequestState != MainActivity.GSM_IDLE)))
        {
            // Searches messages newest-first, from the end of the list, for one whose text after
            // the first six characters starts with "iridium" or "cell", ignoring case. Only that
            // one message is shown, unchanged.
            for (int i = MainActivity.messageData.size()-1; i >= 0; i--)
            {
                String str = MainActivity.messageData.get(i);
                if (str.length() <= 6)
                    continue;
                str = str.substring(6).toLowerCase();
                if (str.startsWith("iridium") || str.startsWith("cell"))
                {
                    warnings.add(MainActivity.messageData.get(i));
                    warningsBGColors.add(0x00555555l);
                    warningsFGColors.add(0x00FFFFFFl);
                    break;
                }
            }
        }

        // A communication version of 250 or higher takes precedence over the incompatibility
        // notice. Phones split each notice into two rows.
        if (MainActivity.isPhone())
        {
            if (MainActivity.wlanState == MainActivity.WLAN_ACTIVE &&
                    MainActivity.adlSoftwareComVersion >= 250)
            {
                warnings.add("ADL Firmware Update Phase 2");
                warningsBGColors.add(0x00FFFF00l);
                warningsFGColors.add(0x00000000l);
                warnings.add("Normal operation only when completed");
                warningsBGColors.add(0x00FFFF00l);
                warningsFGColors.add(0x00000000l);
            }
            else if (MainActivity.wlanState == MainActivity.WLAN_ACTIVE &&
                        MainActivity.adlSoftwareComVersion > MainActivity.adlMaxCompatibleVersion)
            {
                warnings.add("ADL firmware incompatible");
                warningsBGColors.add(0x00FFFF00l);
                warningsFGColors.add(0x00000000l);
                warnings.add("Please update Android app");
                warningsBGColors.add(0x00FFFF00l);
                warningsFGColors.add(0x00000000l);
            }
        }
        else
        {
            if (MainActivity.wlanState == MainActivity.WLAN_ACTIVE &&
                    MainActivity.adlSoftwareComVersion >= 250)
            {
                warnings.add("ADL Firmware Update Phase 2. Normal operation only when completed");
                warningsBGColors.add(0x00FFFF00l);
                warningsFGColors.add(0x00000000l);
            }
            else if (MainActivity.wlanState == MainActivity.WLAN_ACTIVE &&
                    MainActivity.adlSoftwareComVersion > MainActivity.adlMaxCompatibleVersion)
            {
                warnings.add("ADL device firmware version incompatible. Please update Android app");
                warningsBGColors.add(0x00FFFF00l);
                warningsFGColors.add(0x00000000l);
            }
        }

        // The menu is refreshed again now that the warning list is complete.
        if (MainActivity.movingMapFragment != null)
            MainActivity.movingMapFragment.updateActionMenu();

        // persist map settings for app restart
        try (DataOutputStream dout = new DataOutputStream(MainActivity.mainActivity.openFileOutput("map.conf", Context.MODE_PRIVATE)))
        {
            dout.writeDouble(mapScale);
            dout.writeDouble(mapCenterLatitude);
            dout.writeDouble(mapCenterLongitude);
            dout.writeBoolean(MainActivity.mapDisplayAHRS);
            dout.writeBoolean(MainActivity.mapDisplayRadar);
            dout.writeBoolean(MainActivity.mapDisplayIR);
            dout.writeBoolean(MainActivity.mapDisplayStrike);
            dout.writeBoolean(MainActivity.mapDisplayWind);
            dout.writeBoolean(MainActivity.mapDisplayTemp);
            dout.writeBoolean(MainActivity.mapDisplayMinima);
            dout.writeBoolean(MainActivity.mapDisplayTraffic);
            dout.writeInt(MainActivity.mapDisplayDCRL);
            dout.writeBoolean(MainActivity.mapSmoothWXData);
            dout.writeBoolean(MainActivity.fplVisible);
            dout.writeInt(gfsSelectedLayerIndex);
        }
        catch (IOException exc)
        {
            Log.i("", "", exc);
        }

        /* persist GPS position for app restart */
        try (DataOutputStream dout = new DataOutputStream(MainActivity.mainActivity.openFileOutput("position.bin", Context.MODE_PRIVATE)))
        {
            dout.writeDouble(MainActivity.gpsLatitude);
            dout.writeDouble(MainActivity.gpsLongitude);
        }
        catch (IOException exc) {}


        // //////////////////////////////////////////////////////////////////
        // DRAW MAP
        // //////////////////////////////////////////////////////////////////

        paint.setColor(Style.styleColorWater);
        paint.setStyle(Paint.Style.FILL);
        // Water fills the whole view first, and land polygons are painted over it.
        canvas_display.drawRect(0, 0, getWidth(), getHeight(), paint);

        // windowTopLatitude comes from the bottom pixel row, so it is the southern, smaller bound.
        // The range checks below use it as the minimum and windowBottomLatitude as the maximum.
        double windowTopLatitude = display2CoordsLatitude(getMapHeight(), getMapHeight());
        double windowBottomLatitude = display2CoordsLatitude(0, getMapHeight());
        double windowLeftLongitude = display2CoordsLongitude(0, getMapWidth());
        double windowRightLongitude = display2CoordsLongitude(getMapWidth(), getMapWidth());
        Shapefile shapefile = null;

        // When the attitude display takes the left or top part of the view, map drawing shifts so
        // map coordinates start after it. The shift is undone before warnings and the attitude
        // display are drawn.
        if (getMapSrcX() > 0 || getMapSrcY() > 0)
            canvas_display.translate(getMapSrcX(), getMapSrcY());

        // The line layer is allocated once at the view's size and cleared on later frames.
        if (baseMapLinesBitmap == null)
        {
            baseMapLinesBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            baseMapLinesCanvas = new Canvas(baseMapLinesBitmap);
        }
        else
            baseMapLinesCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        // The clip box extends 10 px beyond each map edge, so outlines pinned to the box border
        // run just outside the visible area.
        int[] draw_border = new int[4];
        draw_border[0] = -10;
        draw_border[1] = -10;
        draw_border[2] = getMapWidth() + 10;
        draw_border[3] = getMapHeight() + 10;

        // Resolution is chosen by zoom in pixels per degree per dp: below 30 the 110m file, below
        // 150 the 50m file, otherwise the 10m file. A finer file that is not loaded yet falls back
        // to the next coarser one. For example, DP 2 and mapScale 200 give 100, so the 50m file is
        // used.
        if (mapScale / MainActivity.DP < 30.0 || shapefile50 == null)
        {
            shapefile = shapefile110;
        }
        else if (mapScale / MainActivity.DP < 150.0 || shapefile10 == null)
        {
            shapefile = shapefile50;
        }
        else
        {
            shapefile = shapefile10;
        }

        // Land is filled on the display canvas, but its white outline goes to the separate line
        // layer so it can be composited later above the weather.
        paint.setColor(Style.styleColorLand);
        drawShapefilePolylineFilled(canvas_display, shapefile,
                windowTopLatitude, windowBottomLatitude,
                windowLeftLongitude, windowRightLongitude, draw_border);
        paint.setStrokeWidth((int)(2 * MainActivity.DP));
        paint.setColor(0xFFFFFFFF);
        drawShapefilePolylineStroke(baseMapLinesCanvas, shapefile,
                windowTopLatitude, windowBottomLatitude,
                windowLeftLongitude, windowRightLongitude, draw_border);

        // urban area shape files
        if (MainActivity.mapDisplayDCRL <= 1 && mapScale > 100)
        {
            if (mapScale / MainActivity.DP < 150.0 || shapefileUrbanAreas10 == null)
                shapefile = shapefileUrbanAreas50;
            else
                shapefile = shapefileUrbanAreas10;
            if (shapefile != null)
            {
                paint.setColor(Style.styleColorUrbanAreas);
                drawShapefilePolylineFilled(canvas_display, shapefile,
                        windowTopLatitude, windowBottomLatitude,
                        windowLeftLongitude, windowRightLongitude, draw_border);
            }
        }

        // lake's polygons
        if (MainActivity.mapDisplayDCRL <= 3 && mapScale > 100)
        {
            // Lakes appear at DCRL 3 or lower with the same 50m/10m switch. The Europe lakes file
            // is drawn in addition whenever it has loaded.
            if (mapScale / MainActivity.DP < 150.0 || shapefileLakes10 == null)
                shapefile = shapefileLakes50;
            else
                shapefile = shapefileLakes10;
            if (shapefile != null)
            {
                paint.setColor(Style.styleColorWater);
                drawShapefilePolylineFilled(canvas_display, shapefile,
                        windowTopLatitude, windowBottomLatitude,
                        windowLeftLongitude, windowRightLongitude, draw_border);
            }

            if (shapefileLakesEurope10 != null)
            {
                paint.setColor(Style.styleColorWater);
                drawShapefilePolylineFilled(canvas_display, shapefileLakesEurope10,
                        windowTopLatitude, windowBottomLatitude,
                        windowLeftLongitude, windowRightLongitude, draw_border);
            }
        }

        // lake's and river's centerlines
        if (MainActivity.mapDisplayDCRL <= 3 && mapScale > 100)
        {
            if (shapefileRiversLakeCenterlines10 != null)
            {
                // Line width grows with zoom. For example, DP 2 and mapScale 500 give 250, which
                // selects 3 dp, i.e. 6 px.
                paint.setColor(Style.styleColorWater);
                // adapt line width to zoom level
                if (mapScale / MainActivity.DP > 400)
                    paint.setStrokeWidth((int)(4 * MainActivity.DP));
                else if (mapScale / MainActivity.DP > 200)
                    paint.setStrokeWidth((int)(3 * MainActivity.DP));
                else if (mapScale / MainActivity.DP > 100)
                    paint.setStrokeWidth((int)(2 * MainActivity.DP));
                else if (mapScale / MainActivity.DP > 50)
                    paint.setStrokeWidth((int)(1.5 * MainActivity.DP));
                else
                    paint.setStrokeWidth((int)(1.0 * MainActivity.DP));
                drawShapefilePolylineStroke(canvas_display, shapefileRiversLakeCenterlines10,
                        windowTopLatitude, windowBottomLatitude,
                        windowLeftLongitude, windowRightLongitude, draw_border);
            }
        }

        // place names
        if (MainActivity.mapDisplayDCRL <= 0 && mapScale > 100)
        {
            // Place names appear only at DCRL 0 and a raw mapScale above 100.
            IntRef si = new IntRef();
            IntRef ei = new IntRef();
            int x, y, type;
            String desc;
            Paint paint_text = new Paint();
            paint_text.setColor(0xFF666666);
            paint_text.setTextSize((int)(18 * MainActivity.DP));
            paint_text.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            // The database returns an index range [si, ei) of places inside the longitude window.
            // Latitude is checked for each entry in the loop.
            Database.dbPlcIterationFrame(windowLeftLongitude, windowRightLongitude, si, ei);

            for (int i = si.v; i < ei.v; i++)
            {
                if (windowTopLatitude <= Database.dbPlcLatitude(i) &&
                        Database.dbPlcLatitude(i) <= windowBottomLatitude)
                {
                    type = Database.dbPlcType(i);
                    // Lower type values appear from farther out: types up to 30 above 20 px per
                    // degree per dp, each further type needs more zoom, and above 200 every type
                    // is shown.
                    if ((mapScale / MainActivity.DP > 200)
                        ||
                        (mapScale / MainActivity.DP > 140 && type <= 34)
                                ||
                                (mapScale / MainActivity.DP > 80 && type <= 33)
                                ||
                                (mapScale / MainActivity.DP > 50 && type <= 32)
                                ||
                                (mapScale / MainActivity.DP > 30 && type <= 31)
                                ||
                                (mapScale / MainActivity.DP > 20 && type <= 30)
                                )
                    {
                        x = (int) coords2DisplayX(Database.dbPlcLatitude(i), Database.dbPlcLongitude(i), getMapWidth());
                        y = (int) coords2DisplayY(Database.dbPlcLatitude(i), Database.dbPlcLongitude(i), getMapHeight());

                        // A negative x means the point lies beyond the antimeridian west of the
                        // left edge. Projecting it at +360° places it on the copy to the right.
                        if (x < 0)
                            x = (int)coords2DisplayX(Database.dbPlcLatitude(i), Database.dbPlcLongitude(i) + 360.0, getMapWidth());

                        desc = Database.dbPlcDescription(i);
                        canvas_display.drawText(desc, x - (int) (20 * MainActivity.DP), (int) (26 * MainActivity.DP) + y, paint_text);
                    }

                }
            }
        }

        // //////////////////////////////////////////////////////////////////
        // MAP DISPLAY: RADAR PATCHES BACKGROUND
        // //////////////////////////////////////////////////////////////////

        MainActivity.radarPatchesLock += 1;
        // radar background is drawn below the other weather layers
        if (MainActivity.radarPatchesLock == 1 &&
                MainActivity.mapDisplayRadar &&
                radarAnimationIndex < radarPatches.size())
        {
            // create radar patch images for patches
            // that don't have bitmaps yet
            if (radarPatchImagesBG.size() < radarPatches.size() &&
                    MainActivity.radarPatchesLock == 1)
            {
                // Missing bitmaps are built on a background thread so decoding never blocks
                // drawing. The worker holds the lock by its own increment, so frames drawn in the
                // meantime see a count above 1 and skip radar. It appends BG, FG and scale entries
                // together so all three lists keep matching indexes.
                new Thread()
                {
                    public void run()
                    {
                        setPriority(MIN_PRIORITY);

                        try
                        {
                            MainActivity.radarPatchesLock += 1;

                            for (int i=radarPatchImagesBG.size(); i < radarPatches.size(); i++)
                            {
                                radarPatchImagesBG.add(radarGetPatchBGAsImage(i));
                                radarPatchImagesFG.add(radarGetPatchFGAsImage(i));
                                radarPatchImagesFGScaleUp.add(1);

                                // Doubles the foreground image with EPX until its area reaches
                                // 768² px, or 512² on low-performance devices. For example,
                                // 200×200 becomes 400×400 and then 800×800, which records a
                                // scale-up of 4.
                                while ((!MainActivity.isLowPerformance() &&
                                        radarPatchImagesFG.get(i).getWidth() *
                                        radarPatchImagesFG.get(i).getHeight() < 768*768) ||
                                        (MainActivity.isLowPerformance() &&
                                        radarPatchImagesFG.get(i).getWidth() *
                                                radarPatchImagesFG.get(i).getHeight() < 512*512))
                                {
                                    // scale up to reduce blockiness of display
                                    Bitmap bitmap = radarPatchImagesFG.get(i);
                                    radarPatchImagesFG.set(i, MovingMapView.scaleImageEPX(bitmap));
                                    // The smaller bitmap is recycled once the larger one has
                                    // replaced it in the list.
                                    bitmap.recycle();
                                    radarPatchImagesFGScaleUp.set(i,
                                            radarPatchImagesFGScaleUp.get(i) * 2);
                                }
                            }
                        }
                        catch (Exception exc) { Log.i("", "", exc); }
                        finally { MainActivity.radarPatchesLock -= 1; }
                    }
                }.start();
            }

            // display
            if (radarAnimationIndex < radarPatchImagesBG.size()) // bitmaps set up yet?
            {
                // Patch corners go from patch pixels to latitude/longitude to screen position, so
                // the bitmap is stretched onto its Mercator rectangle at any zoom. The
                // bottom-right corner uses the offset plus the patch width and height.
                double imgFrame_leftTop_latitude = 0.0;
                double imgFrame_leftTop_longitude = 0.0;
                int imgFrame_leftTop_x;
                int imgFrame_leftTop_y;
                int imgFrame_rightBottom_x;
                int imgFrame_rightBottom_y;

                imgFrame_leftTop_latitude = mapMercator2Latitude(
                        radarPatches.get(radarAnimationIndex).leftTopLat,
                        radarPatches.get(radarAnimationIndex).offsetY,
                        radarPatches.get(radarAnimationIndex).scale);
                imgFrame_leftTop_longitude = mapMercator2Longitude(
                        radarPatches.get(radarAnimationIndex).leftTopLon,
                        radarPatches.get(radarAnimationIndex).offsetX,
                        radarPatches.get(radarAnimationIndex).scale);
                imgFrame_leftTop_x = (int) coords2DisplayX(
                        imgFrame_leftTop_latitude,
                        imgFrame_leftTop_longitude, getMapWidth());
                imgFrame_leftTop_y = (int) coords2DisplayY(
                        imgFrame_leftTop_latitude,
                        imgFrame_leftTop_longitude, getMapHeight());

                imgFrame_leftTop_latitude = mapMercator2Latitude(
                        radarPatches.get(radarAnimationIndex).leftTopLat,
                        radarPatches.get(radarAnimationIndex).offsetY +
                                radarPatches.get(radarAnimationIndex).height,
                        radarPatches.get(radarAnimationIndex).scale);
                imgFrame_leftTop_longitude = mapMercator2Longitude(
                        radarPatches.get(radarAnimationIndex).leftTopLon,
                        radarPatches.get(radarAnimationIndex).offsetX +
                                radarPatches.get(radarAnimationIndex).width,
                        radarPatches.get(radarAnimationIndex).scale);
                imgFrame_rightBottom_x = (int) coords2DisplayX(
                        imgFrame_leftTop_latitude,
                        imgFrame_leftTop_longitude, getMapWidth());
                imgFrame_rightBottom_y = (int) coords2DisplayY(
                        imgFrame_leftTop_latitude,
                        imgFrame_leftTop_longitude, getMapHeight());

                // The bitmap is stretched from its full size into the screen rectangle, which
                // absorbs any downsampling or upscaling applied when it was built.
                Bitmap bitmap = radarPatchImagesBG.get(radarAnimationIndex);
                canvas_display.drawBitmap(bitmap,
                        new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                        new RectF(imgFrame_leftTop_x, imgFrame_leftTop_y,
                                imgFrame_rightBottom_x, imgFrame_rightBottom_y),
                        paint);
            }
        }
        MainActivity.radarPatchesLock -= 1;

        // //////////////////////////////////////////////////////////////////
        // MAP DISPLAY: STRIKE PATCHES
        // //////////////////////////////////////////////////////////////////

        MainActivity.strikePatchesLock += 1;
        // The downsampled strike image is drawn only while radar is off. The individual strike
        // crosses further below are drawn in either case.
        if (MainActivity.strikePatchesLock == 1 &&
                MainActivity.mapDisplayStrike &&
                strikeAnimationIndex < strikePatches.size() &&
                !MainActivity.mapDisplayRadar) // strike image only without radar
        {
            // create strike patch images for patches
            // that don't have bitmaps yet
            if (strikePatchImages.size() < strikePatches.size() &&
                    MainActivity.strikePatchesLock == 1)
            {
                // Strike images are built on a background worker under the same lock pattern as
                // radar, one bitmap per missing index.
                new Thread()
                {
                    public void run()
                    {
                        setPriority(MIN_PRIORITY);

                        try
                        {
                            MainActivity.strikePatchesLock += 1;

                            for (int i=strikePatchImages.size(); i<strikePatches.size(); i++)
                            {
                                Bitmap bitmap = strikeGetPatchAsImage(i);
                                strikePatchImages.add(bitmap);
                            }
                        }
                        catch (Exception exc) { Log.i("", "", exc); }
                        finally { MainActivity.strikePatchesLock -= 1; }
                    }
                }.start();
            }

            if (strikeAnimationIndex < strikePatchImages.size()) // bitmaps set up yet?
            {
                double imgFrame_leftTop_latitude = 0.0;
                double imgFrame_leftTop_longitude = 0.0;
                int imgFrame_leftTop_x;
                int imgFrame_leftTop_y;
                int imgFrame_rightBottom_x;
                int imgFrame_rightBottom_y;

                imgFrame_leftTop_latitude = mapMercator2Latitude(
                        strikePatches.get(strikeAnimationIndex).leftTopLat,
                        strikePatches.get(strikeAnimationIndex).offsetY,
                        strikePatches.get(strikeAnimationIndex).scale);
                imgFrame_leftTop_longitude = mapMercator2Longitude(
                        strikePatches.get(strikeAnimationIndex).leftTopLon,
                        strikePatches.get(strikeAnimationIndex).offsetX,
                        strikePatches.get(strikeAnimationIndex).scale);
                imgFrame_leftTop_x = (int) coords2DisplayX(
                        imgFrame_leftTop_latitude,
                        imgFrame_leftTop_longitude, getMapWidth());
                imgFrame_leftTop_y = (int) coords2DisplayY(
                        imgFrame_leftTop_latitude,
                        imgFrame_leftTop_longitude, getMapHeight());

                imgFrame_leftTop_latitude = mapMercator2Latitude(
                        strikePatches.get(strikeAnimationIndex).leftTopLat,
                        strikePatches.get(strikeAnimationIndex).offsetY +
                                strikePatches.get(strikeAnimationIndex).height,
                        strikePatches.get(strikeAnimationIndex).scale);
                imgFrame_leftTop_longitude = mapMercator2Longitude(
                        strikePatches.get(strikeAnimationIndex).leftTopLon,
                        strikePatches.get(strikeAnimationIndex).offsetX +
                                strikePatches.get(strikeAnimationIndex).width,
                        strikePatches.get(strikeAnimationIndex).scale);
                imgFrame_rightBottom_x = (int) coords2DisplayX(
                        imgFrame_leftTop_latitude,
                        imgFrame_leftTop_longitude, getMapWidth());
                imgFrame_rightBottom_y = (int) coords2DisplayY(
                        imgFrame_leftTop_latitude,
                        imgFrame_leftTop_longitude, getMapHeight());

                Bitmap bitmap = strikePatchImages.get(strikeAnimationIndex);
                canvas_display.drawBitmap(bitmap,
                        new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                        new RectF(imgFrame_leftTop_x, imgFrame_leftTop_y,
                                imgFrame_rightBottom_x, imgFrame_rightBottom_y),
                        paint);
            }
        }
        MainActivity.strikePatchesLock -= 1;

        // //////////////////////////////////////////////////////////////////
        // MAP DISPLAY: IR PATCHES
        // //////////////////////////////////////////////////////////////////

        MainActivity.irPatchesLock += 1;
        if (MainActivity.irPatchesLock == 1 &&
                MainActivity.mapDisplayIR &&
                irAnimationIndex < irPatches.size())
        {
            // create IR patch images for patches that don't have bitmaps yet
            if (irPatchImages.size() < irPatches.size() &&
                    MainActivity.irPatchesLock == 1)
            {
                // Each IR image is upscaled like radar and then outlined by irMarkPatchBorders.
                // The outline is applied after upscaling, so it is one pixel wide in the final
                // image.
                new Thread()
                {
                    public void run()
                    {
                        setPriority(MIN_PRIORITY);

                        try
                        {
                            MainActivity.irPatchesLock += 1;

                            for (int i=irPatchImages.size(); i<irPatches.size(); i++)
                            {
                                irPatchImages.add(irGetPatchAsImage(i));
                                irPatchImagesScaleUp.add(1);

                                while ((!MainActivity.isLowPerformance() &&
                                        irPatchImages.get(i).getWidth() *
                                            irPatchImages.get(i).getHeight() < 768*768) ||
                                        (MainActivity.isLowPerformance() &&
                                        irPatchImages.get(i).getWidth() *
                                                irPatchImages.get(i).getHeight() < 512*512))
                                {
                                    // scale up to reduce blockiness of display
                                    Bitmap bitmap = irPatchImages.get(i);
                                    irPatchImages.set(i, MovingMapView.scaleImageEPX(bitmap));
                                    bitmap.recycle();
                                    irPatchImagesScaleUp.set(i,
                                            irPatchImagesScaleUp.get(i) * 2);
                                }

                                Bitmap bitmap = irPatchImages.get(i);
                                irPatchImages.set(i, MovingMapView.irMarkPatchBorders(bitmap));
                                bitmap.recycle();
                            }
                        }
                        catch (Exception exc) { Log.i("", "", exc); }
                        finally { MainActivity.irPatchesLock -= 1; }
                    }
                }.start();
            }

            // display
            if (irAnimationIndex < irPatchImages.size()) // bitmaps set up yet?
            {
                double imgFrame_leftTop_latitude = 0.0;
                double imgFrame_leftTop_longitude = 0.0;
                int imgFrame_leftTop_x;
                int imgFrame_leftTop_y;
                int imgFrame_rightBottom_x;
                int imgFrame_rightBottom_y;

                imgFrame_leftTop_latitude = mapMercator2Latitude(
                        irPatches.get(irAnimationIndex).leftTopLat,
                        irPatches.get(irAnimationIndex).offsetY,
                        irPatches.get(irAnimationIndex).scale);
                imgFrame_leftTop_longitude = mapMercator2Longitude(
                        irPatches.get(irAnimationIndex).leftTopLon,
                        irPatches.get(irAnimationIndex).offsetX,
                        irPatches.get(irAnimationIndex).scale);
                imgFrame_leftTop_x = (int) coords2DisplayX(
                        imgFrame_leftTop_latitude,
                        imgFrame_leftTop_longitude, getMapWidth());
                imgFrame_leftTop_y = (int) coords2DisplayY(
                        imgFrame_leftTop_latitude,
                        imgFrame_leftTop_longitude, getMapHeight());

                imgFrame_leftTop_latitude = mapMercator2Latitude(
                        irPatches.get(irAnimationIndex).leftTopLat,
                        irPatches.get(irAnimationIndex).offsetY +
                                irPatches.get(irAnimationIndex).height,
                        irPatches.get(irAnimationIndex).scale);
                imgFrame_leftTop_longitude = mapMercator2Longitude(
                        irPatches.get(irAnimationIndex).leftTopLon,
                        irPatches.get(irAnimationIndex).offsetX +
                                irPatches.get(irAnimationIndex).width,
                        irPatches.get(irAnimationIndex).scale);
                imgFrame_rightBottom_x = (int) coords2DisplayX(
                        imgFrame_leftTop_latitude,
                        imgFrame_leftTop_longitude, getMapWidth());
                imgFrame_rightBottom_y = (int) coords2DisplayY(
                        imgFrame_leftTop_latitude,
                        imgFrame_leftTop_longitude, getMapHeight());

                Bitmap bitmap = irPatchImages.get(irAnimationIndex);
                canvas_display.drawBitmap(bitmap,
                        new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                        new RectF(imgFrame_leftTop_x, imgFrame_leftTop_y,
                                imgFrame_rightBottom_x, imgFrame_rightBottom_y),
                        paint);
            }
        }
        MainActivity.irPatchesLock -= 1;

        // push radar patches to display
        // atop satellite images
        MainActivity.radarPatchesLock += 1;
        // The radar foreground is drawn after IR, putting precipitation above satellite imagery,
        // while the radar background drawn earlier sits below IR.
        if (MainActivity.radarPatchesLock == 1 &&
                MainActivity.mapDisplayRadar &&
                (radarAnimationIndex < radarPatches.size() &&
                radarAnimationIndex < radarPatchImagesFG.size()))
        {
            double imgFrame_leftTop_latitude = 0.0;
            double imgFrame_leftTop_longitude = 0.0;
            int imgFrame_leftTop_x;
            int imgFrame_leftTop_y;
            int imgFrame_rightBottom_x;
            int imgFrame_rightBottom_y;

            imgFrame_leftTop_latitude = mapMercator2Latitude(
                    radarPatches.get(radarAnimationIndex).leftTopLat,
                    radarPatches.get(radarAnimationIndex).offsetY,
                    radarPatches.get(radarAnimationIndex).scale);
            imgFrame_leftTop_longitude = mapMercator2Longitude(
                    radarPatches.get(radarAnimationIndex).leftTopLon,
                    radarPatches.get(radarAnimationIndex).offsetX,
                    radarPatches.get(radarAnimationIndex).scale);
            imgFrame_leftTop_x = (int) coords2DisplayX(
                    imgFrame_leftTop_latitude,
                    imgFrame_leftTop_longitude, getMapWidth());
            imgFrame_leftTop_y = (int) coords2DisplayY(
                    imgFrame_leftTop_latitude,
                    imgFrame_leftTop_longitude, getMapHeight());

            imgFrame_leftTop_latitude = mapMercator2Latitude(
                    radarPatches.get(radarAnimationIndex).leftTopLat,
                    radarPatches.get(radarAnimationIndex).offsetY +
                            radarPatches.get(radarAnimationIndex).height,
                    radarPatches.get(radarAnimationIndex).scale);
            imgFrame_leftTop_longitude = mapMercator2Longitude(
                    radarPatches.get(radarAnimationIndex).leftTopLon,
                    radarPatches.get(radarAnimationIndex).offsetX +
                            radarPatches.get(radarAnimationIndex).width,
                    radarPatches.get(radarAnimationIndex).scale);
            imgFrame_rightBottom_x = (int) coords2DisplayX(
                    imgFrame_leftTop_latitude,
                    imgFrame_leftTop_longitude, getMapWidth());
            imgFrame_rightBottom_y = (int) coords2DisplayY(
                    imgFrame_leftTop_latitude,
                    imgFrame_leftTop_longitude, getMapHeight());

            Bitmap bitmap = radarPatchImagesFG.get(radarAnimationIndex);
            canvas_display.drawBitmap(bitmap,
                    new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                    new RectF(imgFrame_leftTop_x, imgFrame_leftTop_y,
                            imgFrame_rightBottom_x, imgFrame_rightBottom_y),
                    paint);
        }
        MainActivity.radarPatchesLock -= 1;

        // //////////////////////////////////////////////////////////////////
        // MAP DISPLAY: STRIKE LIGHTNING
        // //////////////////////////////////////////////////////////////////

        MainActivity.strikePatchesLock += 1;
        if (MainActivity.strikePatchesLock == 1 &&
                MainActivity.mapDisplayStrike &&
                strikeAnimationIndex < strikePatches.size())
        {
            int strike_x, strike_y; // screen position of the strike marker

            // Walks every cell of the current strike patch. Cells whose decoded value is 2 get a
            // cross marker.
            int patch_height = strikePatches.get(strikeAnimationIndex).height;
            int patch_width = strikePatches.get(strikeAnimationIndex).width;
            byte[] patch_data = strikePatches.get(strikeAnimationIndex).decoded;
            double latitude, longitude;

            for (int py=0; py<patch_height; py++)
            {
                for (int px=0; px<patch_width; px++)
                {
                    if (patch_data[py * patch_width + px] == 2)
                    {
                        latitude = mapMercator2Latitude(
                                strikePatches.get(strikeAnimationIndex).leftTopLat,
                                strikePatches.get(strikeAnimationIndex).offsetY + py,
                                strikePatches.get(strikeAnimationIndex).scale);
                        longitude = mapMercator2Longitude(
                                strikePatches.get(strikeAnimationIndex).leftTopLon,
                                strikePatches.get(strikeAnimationIndex).offsetX + px,
                                strikePatches.get(strikeAnimationIndex).scale);

                        // Adds half a patch cell in screen pixels so the marker sits at the cell
                        // centre. For example, mapScale 200 and patch scale 50 make a cell 4 px
                        // wide, giving an offset of 2 px.
                        strike_x =
                                (int) (1.0 * mapScale / (strikePatches.get(strikeAnimationIndex).scale * 2.0) +
                                        coords2DisplayX(latitude, longitude, getMapWidth()));
                        strike_y =
                                (int) (1.0 * mapScale / (strikePatches.get(strikeAnimationIndex).scale * 2.0) +
                                        coords2DisplayY(latitude, longitude, getMapHeight()));

                        if (strike_x < 0)
                        {
                            strike_x =
                                    (int) (1.0 * mapScale / (strikePatches.get(strikeAnimationIndex).scale * 2.0) +
                                            coords2DisplayX(latitude, longitude + 360.0, getMapWidth()));
                        }

                        // A grey cross slightly larger than the coloured one gives the marker a 1
                        // dp outline.
                        paint.setStyle(Paint.Style.FILL);
                        paint.setColor(0xFF808080);
                        canvas_display.drawRect
                                (
                                        new Rect(strike_x - (int) (3 * MainActivity.DP), strike_y - (int) (9 * MainActivity.DP),
                                                strike_x + (int) (4 * MainActivity.DP), strike_y + (int) (10 * MainActivity.DP)),
                                        paint
                                );
                        canvas_display.drawRect
                                (
                                        new Rect(strike_x - (int) (9 * MainActivity.DP), strike_y - (int) (3 * MainActivity.DP),
                                                strike_x + (int) (10 * MainActivity.DP), strike_y + (int) (4 * MainActivity.DP)),
                                        paint
                                );
                        paint.setColor(Style.styleColorStrike);
                        canvas_display.drawRect
                                (
                                        new Rect(strike_x - (int) (2 * MainActivity.DP), strike_y - (int) (8 * MainActivity.DP),
                                                strike_x + (int) (3 * MainActivity.DP), strike_y + (int) (9 * MainActivity.DP)),
                                        paint
                                );
                        canvas_display.drawRect
                                (
                                        new Rect(strike_x - (int) (8 * MainActivity.DP), strike_y - (int) (2 * MainActivity.DP),
                                                strike_x + (int) (9 * MainActivity.DP), strike_y + (int) (3 * MainActivity.DP)),
                                        paint
                                );
                    }
                }
            }
        }
        MainActivity.strikePatchesLock -= 1;

        // Coastline strokes are composited here, above every weather layer and below navaids,
        // airports, route and traffic.
        canvas_display.drawBitmap(baseMapLinesBitmap, 0, 0, paint);

        // //////////////////////////////////////////////////////////////////
        // MAP DISPLAY: NAVAID (VOR, NDB)
        // //////////////////////////////////////////////////////////////////

        if (MainActivity.mapDisplayDCRL <= 1 && mapScale / MainActivity.DP > 180)
        {
            // Navaids appear only at DCRL 1 or lower and beyond 180 px per degree per dp.
            IntRef si = new IntRef();
            IntRef ei = new IntRef();
            int x, y;
            boolean displayLetters;
            String navName;
            if (mapScale / MainActivity.DP > 40)
                displayLetters = true;
            else
                displayLetters = false;
            Paint paint_text = new Paint();
            paint_text.setColor(0xFFFFFFFF);
            paint_text.setTextSize((int)(16 * MainActivity.DP));
            paint_text.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

            Database.dbNavIterationFrame(windowLeftLongitude, windowRightLongitude, si, ei);
            for (int i = si.v; i < ei.v; i++)
            {
                if (windowTopLatitude <= Database.dbNavLatitude(i) &&
                       Database.dbNavLatitude(i) <= windowBottomLatitude)
                {
                    x = (int) coords2DisplayX(Database.dbNavLatitude(i), Database.dbNavLongitude(i), getMapWidth());
                    y = (int) coords2DisplayY(Database.dbNavLatitude(i), Database.dbNavLongitude(i), getMapHeight());
                    if (x < 0)
                    {
                        x = (int)coords2DisplayX(Database.dbNavLatitude(i), Database.dbNavLongitude(i) + 360.0,
                                                     getMapWidth());
                    }

                    navName = Database.dbNavName(i).trim();

                    // Type 0 draws the VOR icon and any other type the NDB icon, both offset 6 px
                    // toward the top-left.
                    if (Database.dbNavType(i) == 0)
                        canvas_display.drawBitmap(imgVOR, x - 6, y - 6, paint_text);
                    else
                        canvas_display.drawBitmap(imgNDB, x - 6, y - 6, paint_text);

                    if (displayLetters)
                    {
                        // Names are shifted left by about half their width depending on length:
                        // one, two, or more characters.
                        if (navName.length() <= 1)
                            canvas_display.drawText(navName, x - (int) (3 * MainActivity.DP), (int) (25 * MainActivity.DP) + y, paint_text);
                        else if (navName.length() <= 2)
                            canvas_display.drawText(navName, x - (int) (5 * MainActivity.DP), (int) (25 * MainActivity.DP) + y, paint_text);
                        else
                            canvas_display.drawText(navName, x - (int) (13 * MainActivity.DP), (int) (25 * MainActivity.DP) + y, paint_text);
                    }
                }
            }
        }

        // //////////////////////////////////////////////////////////////////
        // MAP DISPLAY: AIRPORTS
        // //////////////////////////////////////////////////////////////////

        if (MainActivity.mapDisplayDCRL <= 2 ||
                MainActivity.mapDisplayMinima)
        {
            // Airports are drawn when DCRL is 2 or lower, or when minima are on. In the
            // minima-only case just the rated airports pass the test below.
            IntRef si = new IntRef();
            IntRef ei = new IntRef();
            Paint paint_text = new Paint();
            paint_text.setColor(0xFFFFFFFF);
            paint_text.setTextSize((int) (16 * MainActivity.DP));
            paint_text.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

            double latitude;
            int x, y;
            int aptType;
            String aptName;
            boolean displaySymbol = false;
            int displayType = -1;

            Database.dbAptIterationFrame(windowLeftLongitude, windowRightLongitude, si, ei);

            // Above 20 px per degree per dp, a density pass picks the level of detail. Below that,
            // displayType stays -1 and only airports with a minima rating pass the display test.
            if (mapScale / MainActivity.DP > 20)
            {
                // number of visible airports up to each type
                int[] countOfType;
                countOfType = new int[4];
                countOfType[0] = 0;
                countOfType[1] = 0;
                countOfType[2] = 0;
                countOfType[3] = 0;

                for (int i = si.v; i < ei.v; i++)
                {
                    latitude = Database.dbAptLatitude(i);
                    if (windowTopLatitude <= latitude &&
                            latitude <= windowBottomLatitude)
                    {
                        aptType = Database.dbAptType(i);

                        // Counts are cumulative: countOfType[k] counts visible airports with type
                        // ≤ k. For example, one type-1 airport adds to slots 1, 2 and 3.
                        for (int k = 3; k >= aptType; k--)
                        {
                            countOfType[k]++;
                        }
                    }
                }

                // most detailed type with less than 50 airports
                for (displayType = 3; displayType >= 1; displayType--)
                {
                    // If even type 1 has 50 or more airports, the loop ends with displayType 0.
                    if (countOfType[displayType] < 50)
                        break;
                }

                // Airport icons are drawn only in sparse views (fewer than 20 at the chosen level)
                // or when zoomed in beyond 450. Otherwise only names are drawn.
                if (countOfType[displayType] < 20 || mapScale / MainActivity.DP > 450)
                    displaySymbol = true;
            }

            for (int i = si.v; i < ei.v; i++)
            {
                latitude = Database.dbAptLatitude(i);

                if (windowTopLatitude <= latitude && latitude <= windowBottomLatitude)
                {
                    aptType = Database.dbAptType(i);
                    aptName = Database.dbAptName(i);

                    // mark airport that has a minima rating
                    int min_airport_index = -1;
                    boolean min_airport_hasWindsock = false;
                    int min_airport_labelColor = 0xFFFFFFFF;
                    // Minima cache entries pack the colour index above bit 0 and the windsock flag
                    // in bit 0. For example, 7 gives index 3 with a windsock.
                    if (MainActivity.mapDisplayMinima &&
                        Data.minimaCache.containsKey(aptName))
                    {
                        min_airport_index = Data.minimaCache.get(aptName) >> 1;
                        if ((Data.minimaCache.get(aptName) & 1) > 0)
                            min_airport_hasWindsock = true;
                        else
                            min_airport_hasWindsock = false;
                        min_airport_labelColor = Style.minColors[min_airport_index];
                    }

                    // && binds tighter than ||. An airport passes when the zoom or detail level
                    // allows it, DCRL is low enough and its type is within displayType, or
                    // unconditionally when it has a minima rating.
                    if ((mapScale / MainActivity.DP >= 180 || displayType == 3) &&
                            MainActivity.mapDisplayDCRL <= 2 &&
                            aptType <= displayType ||
                            min_airport_index >= 0) // always display airport with minima
                    {
                        aptName = Database.dbAptName(i);

                        x = (int) coords2DisplayX(Database.dbAptLatitude(i), Database.dbAptLongitude(i), getMapWidth());
                        y = (int) coords2DisplayY(Database.dbAptLatitude(i), Database.dbAptLongitude(i), getMapHeight());

                        if (x < 0)
                            x = (int)coords2DisplayX(Database.dbAptLatitude(i), Database.dbAptLongitude(i) + 360.0, getMapWidth());

                        if (min_airport_index >= 0)
                        {
                            canvas_display.drawBitmap(imgMinAPT[min_airport_index],
                                        x - (imgMinAPT[min_airport_index].getWidth() / 2),
                                        y - (imgMinAPT[min_airport_index].getHeight() / 2),
                                        paint_text);
                        }
                        else if (displaySymbol)
                            canvas_display.drawBitmap(imgAPT,
                                    x - (imgAPT.getWidth() / 2),
                                    y - (imgAPT.getHeight() / 2),
                                    paint_text);

                        // Without any icon the name sits above the point; with an icon or minima
                        // symbol it goes below.
                        if (!displaySymbol && min_airport_index < 0)
                        {
                            paint_text.setColor(min_airport_labelColor);
                            canvas_display.drawText(aptName,
                                    x - (int) (20 * MainActivity.DP),
                                    y - (int) (10 * MainActivity.DP),
                                    paint_text);
                        }

                        else
                        {
                            paint_text.setColor(min_airport_labelColor);
                            canvas_display.drawText(aptName,
                                    x - (int) (20 * MainActivity.DP),
                                    (int) (26 * MainActivity.DP) + y, paint_text);
                        }

                        if (min_airport_hasWindsock)
                            canvas_display.drawBitmap(imgWindsock, x + 1 - (imgWindsock.getWidth() / 2), y - 40, paint_text);
                    }

                }
            }
        }

        // //////////////////////////////////////////////////////////////////
        // DRAW WAYPOINTS
        // //////////////////////////////////////////////////////////////////

        for (int i = (Data.fplActiveWpt >= 0 ? Data.fplActiveWpt : 0); i <  Data.fplLength; i++)
        {
            // Drawing starts at the active waypoint, or at 0 when none is active, so legs already
            // flown are skipped. The active leg is magenta and starts from the active start point;
            // later legs are green between consecutive waypoints.
            int wpt_color;
            Bitmap image_wpt;

            if (Data.fplActiveWpt == i)
                wpt_color = Style.styleColorMangenta;
            else
                wpt_color = 0xFF00FF00;

            // The first waypoint drawn gets a leg only when a waypoint is active. With none
            // active, waypoint 0 has no incoming line.
            if (i == (Data.fplActiveWpt >= 0 ? Data.fplActiveWpt : 0))
            {
                if (Data.fplActiveWpt >= 0)
                    drawGreatCircleRecursive(canvas_display, wpt_color,
                            Data.fplActiveStartLat, Data.fplActiveStartLon,
                            Data.fplLat[i], Data.fplLon[i]);
            }
            else
                drawGreatCircleRecursive(canvas_display, wpt_color,
                        Data.fplLat[i - 1], Data.fplLon[i - 1],
                        Data.fplLat[i], Data.fplLon[i]);

            int x = (int)Math.round(coords2DisplayX(Data.fplLat[i],
                    Data.fplLon[i], getMapWidth()));
            int y = (int)Math.round(coords2DisplayY(Data.fplLat[i],
                    Data.fplLon[i], getMapHeight()));
            if (x < 0)
                x = (int)Math.round(coords2DisplayX(Data.fplLat[i],
                        Data.fplLon[i] + 360.0, getMapWidth()));

            // minima marking of waypoints is not looked up
            int min_airport_index = -1;
            boolean min_airport_hasWindsock = false;

            if (min_airport_index >= 0)
            {
                canvas_display.drawBitmap(imgMinAPT[min_airport_index],
                        x - (imgMinAPT[min_airport_index].getWidth() / 2),
                        y - (imgMinAPT[min_airport_index].getHeight() / 2), paint);
                paint.setColor(Style.minColors[min_airport_index]);
                if (min_airport_hasWindsock)
                    canvas_display.drawBitmap(imgWindsock, x + 1 - (imgWindsock.getWidth() / 2), y - 40, paint);
            }
            else
            {
                if (Data.fplActiveWpt == i)
                    image_wpt = imgWptActive;
                else
                    image_wpt = imgWptInactive;
                canvas_display.drawBitmap(image_wpt, x - (image_wpt.getWidth() / 2),
                        y - (image_wpt.getHeight() / 2), paint);
                paint.setColor(0xFFFFFFFF);
            }

            paint.setStrokeWidth((int)(1 * MainActivity.DP));
            paint.setStyle(Paint.Style.FILL);
            // Waypoint names are stored as null-terminated byte arrays.
            canvas_display.drawText(Util.byte2StrNullTerminated(Data.fplNames[i]),
                                    x - (int) (20 * MainActivity.DP), (int) (26 * MainActivity.DP) + y, paint);
        }

        // //////////////////////////////////////////////////////////////////
        // MAP DISPLAY: WIND BARBS
        // //////////////////////////////////////////////////////////////////

        if (Data.gfsPatchRawLength > 0 && gfsPatchTimestampMinute == -1)
            gfsDecode();
        // Wind barbs and temperatures need a decoded layer. The selected index must be below
        // gfsLevelCount, which is 0 before decoding or after a rejected patch.
        if (MainActivity.mapDisplayWind || MainActivity.mapDisplayTemp)
        {
            MainActivity.gfsLock += 1;
            for (int i=0; i<10 && MainActivity.gfsLock > 1; i++)
            {
                try { Thread.sleep(50); } catch (InterruptedException e) {}
            }
            if (MainActivity.gfsLock == 1 &&
                    gfsSelectedLayerIndex < gfsLevelCount)
            {
                int dir, spd, temp;
                int x, y;
                int lat, lon;
                paint.setTextSize((int)(16 * MainActivity.DP));
                paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

                // Grid thinning: min_distance is 80/(mapScale/DP)+1 degrees, truncated, and step
                // converts it into grid cells. For example, mapScale/DP of 40 gives 3 degrees,
                // which at patch scale 1 draws every third point.
                int min_distance = (int) (1.0 / ((mapScale / MainActivity.DP) / 80)) + 1;
                int step = Math.max(1, min_distance / gfsPatchScale);

                for (int yy=0; yy<gfsHeight; yy+=step)
                {
                    for (int xx=0; xx<gfsWidth; xx+=step)
                    {
                        // data point lat/lon
                        lat = gfsLetTopCornerLatitude - gfsPatchScale * yy;
                        lon = gfsLetTopCornerLongitude + gfsPatchScale * xx;

                        // outside visible range?
                        x = (int) coords2DisplayX(lat, lon, getMapWidth());
                        y = (int) coords2DisplayY(lat, lon, getMapHeight());
                        // Points more than 50 px outside the map are skipped.
                        if (x <= -50 || x >= getMapWidth() + 50 ||
                            y <= -50 || y >= getMapHeight() + 50)
                            continue;

                        // Layers are stored one after another, each row by row. For example, width
                        // 10, height 8, layer 2, row 3, column 4 gives 160 + 30 + 4 = 194.
                        int wind_ptr = gfsSelectedLayerIndex * gfsWidth * gfsHeight +
                                       gfsWidth * yy + xx;

                        dir = gfsWindDir[wind_ptr];
                        spd = gfsWindSpeed[wind_ptr];
                        temp = gfsTemp[wind_ptr];

                        if (MainActivity.mapDisplayWind)
                            drawWindSymbol(canvas_display, lat, lon, dir, spd);

                        // temperature label
                        if (MainActivity.mapDisplayTemp)
                        {
                            paint.setColor(0xFFFFFFFF);
                            String temp_str = (temp < 0 ? "" : "+") + temp;

                            x = (int) coords2DisplayX(lat, lon, getMapWidth());
                            y = (int) coords2DisplayY(lat, lon, getMapHeight());
                            if (x < 0)
                                x = (int) coords2DisplayX(lat, lon + 360, getMapWidth());

                            paint.setStyle(Paint.Style.FILL);
                            paint.setStrokeWidth((int)(1 * MainActivity.DP));
                            // With wind shown, the label goes to the right of the point unless the
                            // direction is 0–179°, in which case it goes to the left.
                            if (!MainActivity.mapDisplayWind ||
                                dir < 0 || dir >= 180)
                                canvas_display.drawText(temp_str, x + 10, y + 5, paint);
                            else // display outside wind bars
                                canvas_display.drawText(temp_str, x - 35, y + 5, paint);
                        }
                    }
                }
            }
            MainActivity.gfsLock -= 1;
        }

        // //////////////////////////////////////////////////////////////////
        // DRAW TRAFFIC
        // //////////////////////////////////////////////////////////////////

        if (MainActivity.lastTrafficAnswerTimestamp +
                    15000 > System.currentTimeMillis())
        {
            // Counts position-less Mode-S targets drawn as rings, so each one gets a larger ring
            // and its own label angle.
            int omnidirectionalIndex = 0;

            for (int dx=0; dx < MainActivity.adsbBufferSize; dx++)
            {
                // skip unused traffic buffer slots
                if (MainActivity.adsbHexcodes[dx] < 0)
                    continue;

                // Relative altitude uses own pressure altitude when valid and GPS altitude
                // otherwise, rounded to 100 ft.
                int displayAltitudeDifference;
                if (MainActivity.adsbAltitudeFt >= -1000)
                    displayAltitudeDifference = MainActivity.adsbAltitudes[dx] - MainActivity.adsbAltitudeFt;
                else
                    displayAltitudeDifference = MainActivity.adsbAltitudes[dx] - MainActivity.gpsAltitudeFt;
                displayAltitudeDifference = (int)Math.round(
                                                    displayAltitudeDifference / 100.0) * 100;

                double own_distance = 99999.0;
                if (MainActivity.adsbCategories[dx] == 127)
                {
                    // Mode-S traffic: distance is stored in the latitude slot
                    if (MainActivity.adsbLatitudes[dx] >= 0.0)
                        own_distance = MainActivity.adsbLatitudes[dx];
                }
                else
                {
                    // regular ADS-B traffic
                    if (!(MainActivity.gpsSource == -1 ||
                        (MainActivity.gpsSource == 0 &&
                            (MainActivity.dataGPSSignalQualityBars <= 0 ||
                            System.currentTimeMillis() >
                                MainActivity.lastStateAnswerTimestamp + 10000))))
                    {
                        // Distance is computed only with a usable own fix: a GPS source is set
                        // and, for source 0, signal bars are positive and the state answer is less
                        // than 10 s old. Otherwise 99999 keeps the target outside every alert
                        // range.
                        own_distance = GreatCircleMath.distance(MainActivity.gpsLatitude, MainActivity.gpsLongitude,
                                MainActivity.adsbLatitudes[dx], MainActivity.adsbLongitudes[dx]);
                    }
                }

                int displayLevel = 0; // 0, 1 normal symbol
                // 2 orange symbol
                // 3 red symbol
                if (MainActivity.adsbCategories[dx] == 127)
                {
                    // Mode-S traffic
                    if (own_distance < 1.5 && Math.abs(displayAltitudeDifference) < 500)
                        displayLevel = 3;   // 1.5 NM, +/- 500 ft
                    else if (own_distance < 3.0 && Math.abs(displayAltitudeDifference) < 800)
                    {   // 3 NM, +/- 800 ft
                        // Within 3 NM and 800 ft, a Mode-S target turns orange only when its
                        // signal is within 15 of the maximum RSSI seen for it.
                        if (MainActivity.adsbRssiMax[dx] - MainActivity.adsbRssi[dx] < 15)
                            displayLevel = 2; // good signal -> orange
                        else if (MainActivity.adsbRssiMax[dx] - MainActivity.adsbRssi[dx] > 20)
                        {
                        }
                    }
                }
                else
                {
                    // regular ADS-B traffic
                    if (own_distance < 5 && Math.abs(displayAltitudeDifference) < 500)
                        displayLevel = 3; // 5 NM, +/- 500 ft
                    else if (own_distance < 10 && Math.abs(displayAltitudeDifference) < 800)
                        displayLevel = 2; // 10 NM, +/- 800 ft
                    else if (own_distance < 20 && Math.abs(displayAltitudeDifference) < 3000)
                        displayLevel = 1; // 20 NM, +/- 3000 ft
                }

                // Mode-S traffic without position: rings around own position
                if (MainActivity.adsbCategories[dx] == 127 &&
                        displayLevel >= 2)
                {
                    float strokeWidthBackup = paint.getStrokeWidth();
                    paint.setPathEffect(null);
                    paint.setStyle(Paint.Style.STROKE);
                    if (displayLevel == 3)
                    {
                        paint.setColor(0xFFFF0000);
                        paint.setStrokeWidth((int)(3 * MainActivity.DP));
                    }
                    else if (displayLevel == 2)
                    {
                        paint.setColor(0xFFFF8000);
                        paint.setStrokeWidth((int)(3 * MainActivity.DP));
                    }
                    Path path = new Path();
                    int cpX = (int) coords2DisplayX(MainActivity.gpsLatitude,
                            MainActivity.gpsLongitude, getMapWidth());
                    int cpY = (int) coords2DisplayY(MainActivity.gpsLatitude,
                            MainActivity.gpsLongitude, getMapHeight());
                    double xx, yy;
                    for (int angle=0; angle <= 360; angle+=10)
                    {
                        // The ring radius is 5 % of the map width plus 30 dp for each earlier
                        // ring, traced as a 37-point polygon in 10° steps.
                        xx = cpX + (getMapWidth() * 0.05 +
                                omnidirectionalIndex * 30 * MainActivity.DP) * Math.cos(Math.toRadians(angle));
                        yy = cpY - (getMapWidth() * 0.05 +
                                omnidirectionalIndex * 30 * MainActivity.DP) * Math.sin(Math.toRadians(angle));
                        if (angle == 0)
                            path.moveTo((int)xx, (int)yy);
                        else
                            path.lineTo((int)xx, (int)yy);
                    }
                    canvas_display.drawPath(path, paint);
                    paint.setStrokeWidth(strokeWidthBackup);

                    if (MainActivity.adsbAltitudes[dx] >= -1000) // altitude valid?
                    {
                        if (displayLevel >= 2)
                        {
                            paint.setTextSize((int)(26 * MainActivity.DP));
                            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                            paint.setStyle(Paint.Style.FILL);
                        }
                        else
                        {
                            paint.setTextSize((int)(16 * MainActivity.DP));
                            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                            paint.setStyle(Paint.Style.FILL);
                        }
                        if (displayLevel == 3)
                            paint.setColor(0xFFFF0000);
                        else if (displayLevel == 2)
                            paint.setColor(0xFFFF6000);
                        else
                            paint.setColor(0xFFffffff);

                        // The altitude label shows thousands and hundreds: -1500 ft shows "-1.5"
                        // and +300 shows "+0.3".
                        String label = String.format("%s%d.%d", displayAltitudeDifference >= 0 ? "+" : "-",
                                Math.abs(displayAltitudeDifference) / 1000,
                                (Math.abs(displayAltitudeDifference) % 1000) / 100);
                        if (MainActivity.adsbVerticalRates[dx] != -32768)
                        {
                            if (MainActivity.adsbVerticalRates[dx] < -100)
                                label = String.format("%s Dn", label);
                            else if (MainActivity.adsbVerticalRates[dx] > 100)
                                label = String.format("%s Up", label);
                        }

                        // Each ring's label sits just outside the ring, at an angle 30° lower for
                        // each ring index: 30°, 0°, -30° and so on.
                        xx = cpX + (getMapWidth() * 0.05 + omnidirectionalIndex * 30 * MainActivity.DP
                                + 5 * MainActivity.DP) * Math.cos(Math.toRadians(30 - omnidirectionalIndex * 30));
                        yy = cpY - (getMapWidth() * 0.05 + omnidirectionalIndex * 30 * MainActivity.DP
                                + 5 * MainActivity.DP) * Math.sin(Math.toRadians(30 - omnidirectionalIndex * 30));
                        canvas_display.drawText(label, (int)xx, (int)yy, paint);
                        if (mapScale > 1000 && MainActivity.adsbCallsigns[dx].length() > 0)
                        {
                            if (displayLevel >= 2)
                                yy += 26 * MainActivity.DP;
                            else
                                yy += 16 * MainActivity.DP;
                            label = String.format("%s", MainActivity.adsbCallsigns[dx]);
                            canvas_display.drawText(label, (int)xx, (int)yy, paint);
                        }
                    }
                    omnidirectionalIndex++;
                }

                // standard display of other traffic
                if (MainActivity.adsbCategories[dx] != 127 &&
                    ((displayAltitudeDifference >= 0 && (Math.abs(displayAltitudeDifference) <=
                                MainActivity.showTrafficAbove || MainActivity.showTrafficAbove >= 60000)) ||
                     (displayAltitudeDifference <= 0 && (Math.abs(displayAltitudeDifference) <=
                                MainActivity.showTrafficBelow || MainActivity.showTrafficBelow >= 60000))) ||
                    displayLevel >= 1)
                {
                    Bitmap image_wpt;
                    int track;

                    int x = (int) coords2DisplayX(MainActivity.adsbLatitudes[dx],
                            MainActivity.adsbLongitudes[dx], getMapWidth());
                    int y = (int) coords2DisplayY(MainActivity.adsbLatitudes[dx],
                            MainActivity.adsbLongitudes[dx], getMapHeight());

                    if (x < 0)
                        x = (int)coords2DisplayX(MainActivity.adsbLatitudes[dx],
                                MainActivity.adsbLongitudes[dx] + 360.0, getMapWidth());

                    track = 0; // unknown track: draw unrotated
                    if (MainActivity.adsbHeadings[dx] >= 0)
                        track = MainActivity.adsbHeadings[dx];

                    // Final icon scale: 0.8 for level 0, 0.9 for level 1, and 1.12 (0.7 × 1.6) for
                    // orange or red, each multiplied by 1.2 for heavy categories.
                    double scale = 0.7; // scale image

                    if (displayLevel == 0 || displayLevel == 1)
                    {
                        if (displayLevel == 0)
                            scale = 0.8;
                        else
                            scale = 0.9;
                        // A known heading picks an icon by category, with categories 4 and 5
                        // sharing the heavy icon. An unknown heading uses the question-mark icon.
                        if (MainActivity.adsbHeadings[dx] >= 0)
                        {
                            if (MainActivity.adsbCategories[dx] == 1)
                                image_wpt = BitmapFactory.decodeResource(getResources(), R.drawable.ac_01_light);
                            else if (MainActivity.adsbCategories[dx] == 2)
                                image_wpt = BitmapFactory.decodeResource(getResources(), R.drawable.ac_02_small);
                            else if (MainActivity.adsbCategories[dx] == 3)
                                image_wpt = BitmapFactory.decodeResource(getResources(), R.drawable.ac_03_medium);
                            else if (MainActivity.adsbCategories[dx] == 4 ||
                                    MainActivity.adsbCategories[dx] == 5)
                            {
                                // airliner / heavy aircraft
                                image_wpt = BitmapFactory.decodeResource(getResources(), R.drawable.ac_05_heavy);
                                scale *= 1.2;
                            }
                            else if (MainActivity.adsbCategories[dx] == 6)
                                image_wpt = BitmapFactory.decodeResource(getResources(), R.drawable.ac_06_fast);
                            else if (MainActivity.adsbCategories[dx] == 7)
                                image_wpt = BitmapFactory.decodeResource(getResources(), R.drawable.ac_07_rotor);
                            else if (MainActivity.adsbCategories[dx] == 9)
                                image_wpt = BitmapFactory.decodeResource(getResources(), R.drawable.ac_09_glider);
                            else if (MainActivity.adsbCategories[dx] == 12)
                                image_wpt = BitmapFactory.decodeResource(getResources(), R.drawable.ac_12_ultralight);
                            else if (MainActivity.adsbCategories[dx] == 19)
                                image_wpt = BitmapFactory.decodeResource(getResources(), R.drawable.ac_19_static);
                            else
                                image_wpt = BitmapFactory.decodeResource(getResources(), R.drawable.airplane);
                        }
                        else
                            image_wpt = BitmapFactory.decodeResource(getResources(), R.drawable.airplane_questionmark);
                    }

                    else if (displayLevel == 2)
                    {
                        if (MainActivity.adsbHeadings[dx] >= 0)
                        {
                            if (MainActivity.adsbCategories[dx] == 1)
                                image_wpt = BitmapFactory.decodeResource(getResources(), R.drawable.ac_01_light_orange);
                            else if (MainActivity.adsbCategories[dx] == 2)
                                image_wpt = BitmapFactory.decodeResource(getResources(), R.drawable.ac_02_small_orange);
                            else if (MainActivity.adsbCategories[dx] == 3)
                                image_wpt = BitmapFactory.decodeResource(getResources(), R.drawable.ac_03_medium_orange);
                            else if (MainActivity.adsbCategories[dx] == 4 ||
                                    MainActivity.adsbCategories[dx] == 5)
                            {
                                // airliner / heavy aircraft
                                image_wpt = BitmapFactory.decodeResource(getResources(), R.drawable.ac_05_heavy_orange);
                                scale *= 1.2;
                            }
                            else if (MainActivity.adsbCategories[dx] == 6)
                                image_wpt = BitmapFactory.decodeResource(getResources(), R.drawable.ac_06_fast_orange);
                            else if (MainActivity.adsbCategories[dx] == 7)
                                image_wpt = BitmapFactory.decodeResource(getResources(), R.drawable.ac_07_rotor_orange);
                            else if (MainActivity.adsbCategories[dx] == 9)
                                image_wpt = BitmapFactory.decodeResource(getResources(), R.drawable.ac_09_glider_orange);
                            else if (MainActivity.adsbCategories[dx] == 12)
                                image_wpt = BitmapFactory.decodeResource(getResources(), R.drawable.ac_12_ultralight_orange);
                            else if (MainActivity.adsbCategories[dx] == 19)
                                image_wpt = BitmapFactory.decodeResource(getResources(), R.drawable.ac_19_static_orange);
                            else
                                image_wpt = BitmapFactory.decodeResource(getResources(), R.drawable.airplane_orange);
                        }
                        else
                            image_wpt = BitmapFactory.decodeResource(getResources(), R.drawable.airplane_orange_questionmark);

                        scale *= 1.6;
                    }

                    else
                    {
                        if (MainActivity.adsbHeadings[dx] >= 0)
                        {
                            if (MainActivity.adsbCategories[dx] == 1)
                                image_wpt = BitmapFactory.decodeResource(getResources(), R.drawable.ac_01_light_red);
                            else if (MainActivity.adsbCategories[dx] == 2)
                                image_wpt = BitmapFactory.decodeResource(getResources(), R.drawable.ac_02_small_red);
                            else if (MainActivity.adsbCategories[dx] == 3)
                                image_wpt = BitmapFactory.decodeResource(getResources(), R.drawable.ac_03_medium_red);
                            else if (MainActivity.adsbCategories[dx] == 4 ||
                                    MainActivity.adsbCategories[dx] == 5)
                            {
                                // airliner / heavy aircraft
                                image_wpt = BitmapFactory.decodeResource(getResources(), R.drawable.ac_05_heavy_red);
                                scale *= 1.2;
                            }
                            else if (MainActivity.adsbCategories[dx] == 6)
                                image_wpt = BitmapFactory.decodeResource(getResources(), R.drawable.ac_06_fast_red);
                            else if (MainActivity.adsbCategories[dx] == 7)
                                image_wpt = BitmapFactory.decodeResource(getResources(), R.drawable.ac_07_rotor_red);
                            else if (MainActivity.adsbCategories[dx] == 9)
                                image_wpt = BitmapFactory.decodeResource(getResources(), R.drawable.ac_09_glider_red);
                            else if (MainActivity.adsbCategories[dx] == 12)
                                image_wpt = BitmapFactory.decodeResource(getResources(), R.drawable.ac_12_ultralight_red);
                            else if (MainActivity.adsbCategories[dx] == 19)
                                image_wpt = BitmapFactory.decodeResource(getResources(), R.drawable.ac_19_static_red);
                            else
                                image_wpt = BitmapFactory.decodeResource(getResources(), R.drawable.airplane_red);
                        }
                        else
                            image_wpt = BitmapFactory.decodeResource(getResources(), R.drawable.airplane_red_questionmark);

                        scale *= 1.6;
                    }

                    // Translating to the target and rotating by the track before drawing the icon
                    // around its centre makes the icon point along the track.
                    canvas_display.save(Canvas.MATRIX_SAVE_FLAG);
                    canvas_display.translate(x, y);
                    canvas_display.rotate(track);
                    // trail lines for high altitude traffic
                    if (MainActivity.adsbHeadings[dx] >= 0 &&
                            MainActivity.adsbAltitudes[dx] > 25000)
                    {
                        // Above 25000 ft, two faint parallel lines are drawn in the rotated frame,
                        // 10–40 dp along +y, behind the icon.
                        float strokeWidthBackup = paint.getStrokeWidth();
                        paint.setPathEffect(null);
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setColor(0x5FFFFFFF);
                        paint.setStrokeWidth((int)(1 * MainActivity.DP));
                        Path path = new Path();
                        path.moveTo((int)(-5 * MainActivity.DP), (int)(10 * MainActivity.DP));
                        path.lineTo((int)(-5 * MainActivity.DP), (int)(40 * MainActivity.DP));
                        canvas_display.drawPath(path, paint);
                        path.reset();
                        path.moveTo((int)(5 * MainActivity.DP), (int)(10 * MainActivity.DP));
                        path.lineTo((int)(5 * MainActivity.DP), (int)(40 * MainActivity.DP));
                        canvas_display.drawPath(path, paint);

                        paint.setStrokeWidth(strokeWidthBackup);
                        paint.setColor(0xFFffffff);
                    }
                    canvas_display.drawBitmap(image_wpt,
                            new Rect(0, 0, image_wpt.getWidth(), image_wpt.getHeight()),
                            new Rect((int) (-image_wpt.getWidth() * scale * 0.5),
                                     (int) (-image_wpt.getHeight() * scale * 0.5),
                                     (int) (image_wpt.getWidth() * scale * 0.5),
                                     (int) (image_wpt.getHeight() * scale * 0.5)),
                                paint);
                    canvas_display.restore();

                    // Labels need a raw mapScale above 300 or an alert level of at least 1.
                    if (mapScale <= 300 && displayLevel < 1)
                    {
                        // no labels when zoomed out for normal traffic
                    }
                    else
                    {
                        int textX, textY;
                        String labelText;

                        canvas_display.save(Canvas.MATRIX_SAVE_FLAG);
                        canvas_display.translate(x, y);

                        // The label column starts 19 dp right of the target, 14 dp further for
                        // alert symbols. At high zoom it starts 22 dp higher to make room for the
                        // extra lines.
                        textX = (int) (19 * MainActivity.DP);
                        textY = (int) (4 * MainActivity.DP);
                        if (displayLevel >= 2)
                            textX += (int) (14 * MainActivity.DP);
                        if (mapScale > 1000)
                            textY -= (int) (22 * MainActivity.DP);

                        // relative altitude
                        if (MainActivity.adsbAltitudes[dx] >= -1000) // altitude valid?
                        {
                            if (displayLevel >= 2)
                            {
                                paint.setTextSize((int)(26 * MainActivity.DP));
                                paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                                paint.setStyle(Paint.Style.FILL);
                                textY -= (int)(2 * MainActivity.DP);
                            }
                            else
                            {
                                paint.setTextSize((int)(16 * MainActivity.DP));
                                paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                                paint.setStyle(Paint.Style.FILL);
                            }
                            paint.setColor(0xFFffffff);
                            labelText = String.format("%s%d.%d", displayAltitudeDifference >= 0 ? "+" : "-",
                                                                Math.abs(displayAltitudeDifference) / 1000,
                                                                (Math.abs(displayAltitudeDifference) % 1000) / 100);
                            if (MainActivity.adsbVerticalRates[dx] != -32768)
                            {
                                if (MainActivity.adsbVerticalRates[dx] < -100)
                                    labelText = String.format("%s Dn", labelText);
                                else if (MainActivity.adsbVerticalRates[dx] > 100)
                                    labelText = String.format("%s Up", labelText);
                            }
                            if (displayLevel >= 2)
                            {
                                canvas_display.drawText(labelText, textX, textY, paint);
                                textY += (int)(14 * MainActivity.DP);
                            }
                            else
                            {
                                canvas_display.drawText(labelText, textX, textY, paint);
                                textY += (int)(14 * MainActivity.DP);
                            }
                        }

                        // additional labels at high zoom levels
                        if (mapScale > 1000)
                        {
                            paint.setTextSize((int)(14 * MainActivity.DP));
                            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                            paint.setStyle(Paint.Style.FILL);
                            paint.setColor(0xFFffffff);
                            // append flight level
                            if (MainActivity.adsbAltitudes[dx] < 10000) // display altitude
                                labelText = String.format("%dft", MainActivity.adsbAltitudes[dx]);
                            else // display flight level
                                labelText = String.format("FL%d", MainActivity.adsbAltitudes[dx] / 100);
                            // Squawk codes from 0 to 8888 are shown as S plus four digits, e.g.
                            // S7000. Values outside that range are left out.
                            if (MainActivity.adsbSquawk[dx] >= 0 && MainActivity.adsbSquawk[dx] <= 8888)
                            {
                                if (labelText.length() > 0)
                                    labelText = String.format("%s / ", labelText);
                                labelText = String.format("%sS%04d", labelText, MainActivity.adsbSquawk[dx]);
                            }
                            if (labelText.length() > 0)
                            {
                                canvas_display.drawText(labelText, textX, textY, paint);
                                textY += (int)(14 * MainActivity.DP);
                            }

                            // append vertical rate
                            labelText = "";
                            // Vertical rates within ±64 fpm are left out; others are shown with a
                            // sign, e.g. "+500 fpm".
                            if (MainActivity.adsbVerticalRates[dx] != -32768)
                                if (MainActivity.adsbVerticalRates[dx] > 64 ||
                                        MainActivity.adsbVerticalRates[dx] < -64)
                                    labelText = String.format("%+d fpm", MainActivity.adsbVerticalRates[dx]);

                            // append speed
                            if (MainActivity.adsbGroundspeeds[dx] >= 0)
                            {
                                if (labelText.length() > 0)
                                    labelText = String.format("%s / ", labelText);
                                labelText = String.format("%s%d kt", labelText, MainActivity.adsbGroundspeeds[dx]);
                            }

                            if (MainActivity.adsbSquawk[dx] >= 0 && MainActivity.adsbSquawk[dx] <= 8888)
                            {
                                if (labelText.length() > 0)
                                    labelText = String.format("%s / ", labelText);
                                labelText = String.format("%sS%04d", labelText, MainActivity.adsbSquawk[dx]);
                            }
                            if (labelText.length() > 0)
                            {
                                canvas_display.drawText(labelText, textX, textY, paint);
                                textY += (int)(14 * MainActivity.DP);
                            }

                            // Identity line: the registration, plus the callsign when it differs.
                            // With neither, the hex code is shown as "#" and six hex digits.
                            String aircraftRegistration = AircraftDB.getRegistration(MainActivity.adsbHexcodes[dx]);
                            if (aircraftRegistration != null && aircraftRegistration.length() > 0)
                                labelText = aircraftRegistration;
                            else
                                labelText = "";
                            // add callsign if it differs from the registration
                            if (MainActivity.adsbCallsigns[dx].length() > 0 &&
                                    !MainActivity.adsbCallsigns[dx].equals(aircraftRegistration))
                            {
                                if (labelText.length() > 0)
                                    labelText = String.format("%s / ", labelText);
                                labelText = String.format("%s%s", labelText, MainActivity.adsbCallsigns[dx]);
                            }
                            else if (labelText.length() == 0)
                                labelText = String.format("#%06X", MainActivity.adsbHexcodes[dx]);
                            canvas_display.drawText(labelText, textX, textY, paint);
                            textY += (int)(14 * MainActivity.DP);

                            // aircraft type
                            String aircraftType = AircraftDB.getType(MainActivity.adsbHexcodes[dx]);
                            if (aircraftType != null && aircraftType.length() > 0)
                            {
                                labelText = String.format("%s", aircraftType);
                                canvas_display.drawText(labelText, textX, textY, paint);
                                textY += (int)(14 * MainActivity.DP);
                            }

                            String aircraftOperator = AircraftDB.getOperator(MainActivity.adsbHexcodes[dx]);
                            if (aircraftOperator != null && aircraftOperator.length() > 0)
                            {
                                labelText = String.format("%s", aircraftOperator);
                                canvas_display.drawText(labelText, textX, textY, paint);
                                textY += (int)(14 * MainActivity.DP);
                            }
                        } // display label

                        canvas_display.restore();
                    }
                } // traffic in altitude range
            } // each traffic buffer slot
        } // new traffic

        // //////////////////////////////////////////////////////////////////
        // DRAW PLANE
        // //////////////////////////////////////////////////////////////////

        int x = (int) Math.round(coords2DisplayX(MainActivity.gpsLatitude,
                MainActivity.gpsLongitude, getMapWidth()));
        int y = (int) Math.round(coords2DisplayY(MainActivity.gpsLatitude,
                MainActivity.gpsLongitude, getMapHeight()));
        if (x < 0)
            x = (int) Math.round(coords2DisplayX(MainActivity.gpsLatitude,
                    MainActivity.gpsLongitude + 360.0, getMapWidth()));

        // Own aircraft is drawn rotated by true track only with a usable fix. With no GPS source,
        // or source 0 without signal bars, the question-mark icon is drawn unrotated. Both icons
        // are drawn at 1.5 times bitmap size.
        if (!(MainActivity.gpsSource == -1 ||
                (MainActivity.gpsSource == 0 &&
                    MainActivity.dataGPSSignalQualityBars <= 0)))
        {
            canvas_display.save(Canvas.MATRIX_SAVE_FLAG);
            canvas_display.translate(x, y);
            canvas_display.rotate(MainActivity.gpsTrackTrue);
            canvas_display.drawBitmap(imgAirplane,
                    new Rect(0, 0, imgAirplane.getWidth(), imgAirplane.getHeight()),
                    new Rect((int) (-imgAirplane.getWidth() * 0.75),
                            (int) (-imgAirplane.getHeight() * 0.75),
                            (int) (imgAirplane.getWidth() * 0.75),
                            (int) (imgAirplane.getHeight() * 0.75)),
                    paint);
            canvas_display.restore();
        }
        else
        {
            canvas_display.save(Canvas.MATRIX_SAVE_FLAG);
            canvas_display.translate(x, y);
            canvas_display.drawBitmap(imgAirplaneQuestionmark,
                    new Rect(0, 0, imgAirplaneQuestionmark.getWidth(), imgAirplaneQuestionmark.getHeight()),
                    new Rect((int) (-imgAirplaneQuestionmark.getWidth() * 0.75),
                            (int) (-imgAirplaneQuestionmark.getHeight() * 0.75),
                            (int) (imgAirplaneQuestionmark.getWidth() * 0.75),
                            (int) (imgAirplaneQuestionmark.getHeight() * 0.75)),
                    paint);
            canvas_display.restore();
        }

        // track marks ahead of own position at 20, 40 and 60 NM
        {
            float strokeWidthBackup = paint.getStrokeWidth();
            paint.setPathEffect(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth((int)(2.5 * MainActivity.DP));

            // Each mark is a short chord from bearing −1° to +1° at the radius, plus a radial tick
            // from 0.98 to 1.02 times the radius. Bearings run from track −45° to +45° in 15°
            // steps, and the mark straight ahead is white.
            for (int radius=20; radius <= 60; radius += 20) {
                for (int angle=-45; angle <= 45; angle += 15) {
                    if (angle == 0)
                        paint.setColor(0xFFffffff);
                    else
                        paint.setColor(0xFFaaaaaa);
                    Path path = new Path();
                    // xx receives a latitude and yy a longitude, matching the argument order of
                    // coords2DisplayX/Y.
                    double xx = GreatCircleMath.pointWithBearingAndDistanceLatitude(MainActivity.gpsLatitude,
                                                                                MainActivity.gpsLongitude,
                                                                                MainActivity.gpsTrackTrue + angle - 1,
                                                                                radius);
                    double yy = GreatCircleMath.pointWithBearingAndDistanceLongitude(MainActivity.gpsLatitude,
                                                                                MainActivity.gpsLongitude,
                                                                                MainActivity.gpsTrackTrue + angle - 1,
                                                                                radius);
                    int xxx = (int)coords2DisplayX(xx, yy, getMapWidth());
                    int yyy = (int)coords2DisplayY(xx, yy, getMapHeight());
                    path.moveTo(xxx, yyy);
                    xx = GreatCircleMath.pointWithBearingAndDistanceLatitude(MainActivity.gpsLatitude,
                                                                        MainActivity.gpsLongitude,
                                                                        MainActivity.gpsTrackTrue + angle + 1,
                                                                        radius);
                    yy = GreatCircleMath.pointWithBearingAndDistanceLongitude(MainActivity.gpsLatitude,
                                                                        MainActivity.gpsLongitude,
                                                                        MainActivity.gpsTrackTrue + angle + 1,
                                                                        radius);
                    xxx = (int)coords2DisplayX(xx, yy, getMapWidth());
                    yyy = (int)coords2DisplayY(xx, yy, getMapHeight());
                    path.lineTo(xxx, yyy);
                    canvas_display.drawPath(path, paint);

                    path = new Path();
                    xx = GreatCircleMath.pointWithBearingAndDistanceLatitude(MainActivity.gpsLatitude,
                                                                        MainActivity.gpsLongitude,
                                                                        MainActivity.gpsTrackTrue + angle,
                                                                        radius * 0.98);
                    yy = GreatCircleMath.pointWithBearingAndDistanceLongitude(MainActivity.gpsLatitude,
                                                                        MainActivity.gpsLongitude,
                                                                        MainActivity.gpsTrackTrue + angle,
                                                                        radius * 0.98);
                    xxx = (int)coords2DisplayX(xx, yy, getMapWidth());
                    yyy = (int)coords2DisplayY(xx, yy, getMapHeight());
                    path.moveTo(xxx, yyy);
                    xx = GreatCircleMath.pointWithBearingAndDistanceLatitude(MainActivity.gpsLatitude,
                                                                        MainActivity.gpsLongitude,
                                                                        MainActivity.gpsTrackTrue + angle,
                                                                        radius * 1.02);
                    yy = GreatCircleMath.pointWithBearingAndDistanceLongitude(MainActivity.gpsLatitude,
                                                                        MainActivity.gpsLongitude,
                                                                        MainActivity.gpsTrackTrue + angle,
                                                                        radius * 1.02);
                    xxx = (int)coords2DisplayX(xx, yy, getMapWidth());
                    yyy = (int)coords2DisplayY(xx, yy, getMapHeight());
                    path.lineTo(xxx, yyy);
                    canvas_display.drawPath(path, paint);
                    }
            }
            paint.setStrokeWidth(strokeWidthBackup);
        }

        // //////////////////////////////////////////////////////////////////
        // DISPLAY SCALE BAR
        // //////////////////////////////////////////////////////////////////

        int distance = (int) (60 * ((200 * (MainActivity.DP - 0.5)) / mapScale) * Math.cos(Math.toRadians(mapCenterLatitude)));
        // distance starts as the NM covered by 200·(DP−0.5) px: pixels divided by mapScale give
        // degrees of longitude, ×60 gives minutes, and ×cos(latitude) gives NM. It is then rounded
        // to 10 above 30, or to 5 above 8. For example, DP 2, mapScale 75 and latitude 50 give
        // 300/75 = 4°, ×60 = 240, ×0.643 = 154, rounded to 150 NM.
        if (distance >= 30)
        {
            if (distance % 10 >= 5)
                distance += 10 - (distance % 10);
            else
                distance -= distance % 10;
        }
        else if (distance > 8)
        {
            if (distance % 5 >= 3)
                distance += 5 - (distance % 5);
            else
                distance -= distance % 5;
        }
        int xoff = 25;
        int yoff = 25;
        Path path = new Path();
        path.moveTo(xoff, getMapHeight() - yoff - 10);
        path.lineTo(xoff, getMapHeight() - yoff);
        // The bar length converts back: 150 NM × 75 / 60 / 0.643 ≈ 292 px, so the bar matches the
        // rounded distance exactly.
        path.lineTo((float) (xoff + distance * mapScale / 60 / Math.cos(Math.toRadians(mapCenterLatitude))),
                getMapHeight() - yoff);
        path.lineTo((float) (xoff + distance * mapScale / 60 / Math.cos(Math.toRadians(mapCenterLatitude))),
                getMapHeight() - yoff - 10);
        float strokeWidthBackup = paint.getStrokeWidth();
        paint.setStrokeWidth((int)(4 * MainActivity.DP));
        paint.setPathEffect(null);
        paint.setColor(0xFFffffff);
        paint.setStyle(Paint.Style.STROKE);
        canvas_display.drawPath(path, paint);
        paint.setStrokeWidth(strokeWidthBackup);
        String distanceString = distance + "NM";
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth((int)(1 * MainActivity.DP));
        canvas_display.drawText(distanceString,
                (float)(xoff + 0.5 * distance * mapScale / 60 / Math.cos(Math.toRadians(mapCenterLatitude))),
                getMapHeight() - yoff - 12, paint);
        paint.setTextAlign(Paint.Align.LEFT);

        // A red progress bar across the top, sized by animationProgress, is shown only while Play
        // is active.
        if (animationStartTimestamp > 0)
        {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFFF0000);
            canvas_display.drawRect
                (
                        new Rect(0, 0, (int) (getWidth() * animationProgress), (int) (4 * MainActivity.DP)),
                        paint
                );
        }

        // Sync indicator: the pending command count when non-zero, followed by "<->" while WLAN is
        // active.
        if (MainActivity.wlanState > MainActivity.WLAN_UNKNOWN_WLAN)
        {
            String str = "";

            if (WLAN.syncCountWithCommands() != 0)
               str += WLAN.syncCountWithCommands();
            if (MainActivity.wlanState == MainActivity.WLAN_ACTIVE)
                str += " <->";

            paint.setTextSize((int)(16 * MainActivity.DP));
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            paint.setColor(0xFF00ff00);
            canvas_display.drawText(str, (int) (6 * MainActivity.DP),
                    (int) (6 * MainActivity.DP + 16 * MainActivity.DP), paint);
        }

        // //////////////////////////////////////////////////////////////////
        // DRAW TEXT: status labels
        // //////////////////////////////////////////////////////////////////

        ArrayList<String> overlays = new ArrayList<String>();
        // Status lines for the top-right box are kept in three parallel lists (text, colour,
        // alignment) that must stay the same length.
        ArrayList<Integer> overlayColors = new ArrayList<Integer>();
        ArrayList<Integer> overlaysAlign = new ArrayList<Integer>(); // 0 left, otherwise right

        // At most one connection line is shown. Disconnected and reconnecting are shown only for
        // firmware version 26 or lower, adlType 2 or lower, or after the state answer has timed
        // out.
        if (MainActivity.wlanState == MainActivity.WLAN_UNKNOWN_WLAN)
        {
            overlays.add("Internet mode");
            overlayColors.add(0xFFffffff);
            overlaysAlign.add(1);
        }
        else if (MainActivity.wlanState == MainActivity.WLAN_DISCONNECTED &&
                (MainActivity.adlSoftwareComVersion <= 26 ||
                MainActivity.adlType <= 2 ||
                System.currentTimeMillis() > MainActivity.lastStateAnswerTimestamp +
                        MainActivity.stateAnswerTimeout))
        {
            overlays.add("ADL WiFi disconnected");
            overlayColors.add(0xFFffffff);
            overlaysAlign.add(1);
        }
        else if (MainActivity.wlanState == MainActivity.WLAN_RECONNECTING &&
                (MainActivity.adlSoftwareComVersion <= 26 ||
                        MainActivity.adlType <= 2 ||
                        System.currentTimeMillis() > MainActivity.lastStateAnswerTimestamp +
                                MainActivity.stateAnswerTimeout))
        {
            overlays.add("ADL WiFi reconnecting...");
            overlayColors.add(0xFFffffff);
            overlaysAlign.add(1);
        }
        else if (System.currentTimeMillis() > MainActivity.lastStateAnswerTimestamp +
                    MainActivity.stateAnswerTimeout)
        {
            overlays.add("ADL WiFi " + WLAN.getSSID() + " waiting...");
            overlayColors.add(0xFFffffff);
            overlaysAlign.add(1);
        }

        String strDate;
        String strShort;
        int rgb;
        MainActivity.radarPatchesLock += 1;
        if (MainActivity.radarPatchesLock == 1)
        {
            if (radarAnimationIndex < radarPatches.size())
            {
                // The counter counts from the oldest patch. For example, index 0 of 5 patches
                // shows "(5/5)", the newest.
                strDate = "Radar (" + (radarPatches.size() - radarAnimationIndex) + "/" + radarPatches.size() + ") ";
                strDate += Util.twoDigitStr(radarPatches.get(radarAnimationIndex).timestampDay) + ".";
                strDate += Util.twoDigitStr(radarPatches.get(radarAnimationIndex).timestampMonth) + ".";
                strDate += Util.twoDigitStr(radarPatches.get(radarAnimationIndex).timestampYear) + " ";
                strDate += Util.twoDigitStr(radarPatches.get(radarAnimationIndex).timestampHour) + ":";
                strDate += Util.twoDigitStr(radarPatches.get(radarAnimationIndex).timestampMinute);

                strShort = "Rad (" + (radarPatches.size() - radarAnimationIndex) + "/" + radarPatches.size() + ") ";
                strShort += Util.twoDigitStr(radarPatches.get(radarAnimationIndex).timestampHour) + ":";
                strShort += Util.twoDigitStr(radarPatches.get(radarAnimationIndex).timestampMinute);
                int date_delta = MainActivity.getUTCMinutesSince2000() - Util.date2MinutesSince2000(
                        radarPatches.get(radarAnimationIndex).timestampYear + 2000,
                        radarPatches.get(radarAnimationIndex).timestampMonth,
                        radarPatches.get(radarAnimationIndex).timestampDay,
                        radarPatches.get(radarAnimationIndex).timestampHour,
                        radarPatches.get(radarAnimationIndex).timestampMinute);
                // -1 is opaque white as an ARGB int. Frames more than 25 minutes from now turn
                // yellow.
                rgb = -1;
                if (Math.abs(date_delta) > 25)
                    rgb = 0xFFDCDC00; // outdated
            }
            else
            {
                strDate = "No radar data";
                strShort = "No Rad";
                rgb = -1; // white
            }

            if (MainActivity.mapDisplayRadar) {
                if (!MainActivity.isPhone())
                    overlays.add(strDate);
                else
                    overlays.add(strShort);
                overlayColors.add(rgb);
                overlaysAlign.add(1);
            }
        }
        else if (MainActivity.mapDisplayRadar)
        {
            // When the lock is busy, a placeholder says the layer is still decoding.
            if (!MainActivity.isPhone())
                overlays.add("Decoding radar...");
            else
                overlays.add("RAD...");
            overlayColors.add(0xFFffffff);
            overlaysAlign.add(1);
        }
        MainActivity.radarPatchesLock -= 1;

        MainActivity.irPatchesLock += 1;
        if (MainActivity.irPatchesLock == 1)
        {
            if (irAnimationIndex < irPatches.size())
            {
                strDate = "Infrared (" + (irPatches.size() - irAnimationIndex) + "/" + irPatches.size() + ") ";
                strDate += Util.twoDigitStr(irPatches.get(irAnimationIndex).timestampDay) + ".";
                strDate += Util.twoDigitStr(irPatches.get(irAnimationIndex).timestampMonth) + ".";
                strDate += Util.twoDigitStr(irPatches.get(irAnimationIndex).timestampYear) + " ";
                strDate += Util.twoDigitStr(irPatches.get(irAnimationIndex).timestampHour) + ":";
                strDate += Util.twoDigitStr(irPatches.get(irAnimationIndex).timestampMinute);

                strShort = "IR (" + (irPatches.size() - irAnimationIndex) + "/" + irPatches.size() + ") ";
                strShort += Util.twoDigitStr(irPatches.get(irAnimationIndex).timestampHour) + ":";
                strShort += Util.twoDigitStr(irPatches.get(irAnimationIndex).timestampMinute);
                int date_delta = MainActivity.getUTCMinutesSince2000() - Util.date2MinutesSince2000(
                        irPatches.get(irAnimationIndex).timestampYear + 2000,
                        irPatches.get(irAnimationIndex).timestampMonth,
                        irPatches.get(irAnimationIndex).timestampDay,
                        irPatches.get(irAnimationIndex).timestampHour,
                        irPatches.get(irAnimationIndex).timestampMinute);
                rgb = -1;
                if (Math.abs(date_delta) > 25)
                    rgb = 0xFFDCDC00; // outdated
            }
            else
            {
                strDate = "No infrared data";
                strShort = "No IR";
                rgb = -1; // white
            }

            if (MainActivity.mapDisplayIR)
            {
                if (!MainActivity.isPhone())
                    overlays.add(strDate);
                else
                    overlays.add(strShort);
                overlayColors.add(rgb);
                overlaysAlign.add(1);
            }
        }
        else if (MainActivity.mapDisplayIR)
        {
            if (!MainActivity.isPhone())
                overlays.add("Decoding satellite...");
            else
                overlays.add("Sat...");
            overlayColors.add(0xFFffffff);
            overlaysAlign.add(1);
        }
        MainActivity.irPatchesLock -= 1;

        MainActivity.strikePatchesLock += 1;
        if (MainActivity.strikePatchesLock == 1)
        {
            if (strikeAnimationIndex < strikePatches.size())
            {
                strDate = "Strike (" + (strikePatches.size() - strikeAnimationIndex) + "/" + strikePatches.size() + ") ";
                strDate += Util.twoDigitStr(strikePatches.get(strikeAnimationIndex).timestampDay) + ".";
                strDate += Util.twoDigitStr(strikePatches.get(strikeAnimationIndex).timestampMonth) + ".";
                strDate += Util.twoDigitStr(strikePatches.get(strikeAnimationIndex).timestampYear) + " ";
                strDate += Util.twoDigitStr(strikePatches.get(strikeAnimationIndex).timestampHour) + ":";
                strDate += Util.twoDigitStr(strikePatches.get(strikeAnimationIndex).timestampMinute);

                strShort = "Str (" + (strikePatches.size() - strikeAnimationIndex) + "/" + strikePatches.size() + ") ";
                strShort += Util.twoDigitStr(strikePatches.get(strikeAnimationIndex).timestampHour) + ":";
                strShort += Util.twoDigitStr(strikePatches.get(strikeAnimationIndex).timestampMinute);
                int date_delta = MainActivity.getUTCMinutesSince2000() - Util.date2MinutesSince2000(
                        strikePatches.get(strikeAnimationIndex).timestampYear + 2000,
                        strikePatches.get(strikeAnimationIndex).timestampMonth,
                        strikePatches.get(strikeAnimationIndex).timestampDay,
                        strikePatches.get(strikeAnimationIndex).timestampHour,
                        strikePatches.get(strikeAnimationIndex).timestampMinute);
                rgb = -1;
                if (Math.abs(date_delta) > 25)
                {
                    rgb = 0xFFDCDC00; // outdated
                }
            }
            else
            {
                strDate = "No strike data";
                strShort = "No Str";
                rgb = -1; // white
            }

            if (MainActivity.mapDisplayStrike)
            {
                if (!MainActivity.isPhone())
                    overlays.add(strDate);
                else
                    overlays.add(strShort);
                overlayColors.add(rgb);
                overlaysAlign.add(1);
            }

        }
        MainActivity.strikePatchesLock -= 1;

        MainActivity.gfsLock += 1;
        if (MainActivity.gfsLock == 1)
        {
            if (gfsPatchTimestampMinute >= 0 &&
                Data.gfsPatchRawLength > 0)
            {
                strDate = "Wind/Temp ";
                strDate += Util.twoDigitStr(gfsPatchTimestampDay) + ".";
                strDate += Util.twoDigitStr(gfsPatchTimestampMonth) + ".";
                strDate += Util.twoDigitStr(gfsPatchTimestampYear) + " ";
                strDate += Util.twoDigitStr(gfsPatchTimestampHour) + ":";
                strDate += Util.twoDigitStr(gfsPatchTimestampMinute);

                strShort = "W/T ";
                strShort += Util.twoDigitStr(gfsPatchTimestampHour) + ":";
                strShort += Util.twoDigitStr(gfsPatchTimestampMinute);
                // The label colour comes from mapGetGFSLabelColor, which turns yellow beyond 4
                // hours.
                rgb = mapGetGFSLabelColor();
            }
            else
            {
                strDate = "No Wind/Temp data";
                strShort = "No W/T";
                rgb = mapGetGFSLabelColor();
            }

            if (MainActivity.mapDisplayWind || MainActivity.mapDisplayTemp)
            {
                if (!MainActivity.isPhone())
                    overlays.add(strDate);
                else
                    overlays.add(strShort);
                overlayColors.add(rgb);
                overlaysAlign.add(1);
            }
        }
        MainActivity.gfsLock -= 1;

        MainActivity.minimaLock += 1;
        if (MainActivity.minimaLock == 1)
        {
            if (minimaTimestampMinute >= 0 &&
                    Data.minimaLength > 0)
            {
                strDate = "Minima ";
                strDate += Util.twoDigitStr(minimaTimestampDay) + ".";
                strDate += Util.twoDigitStr(minimaTimestampMonth) + ".";
                strDate += Util.twoDigitStr(minimaTimestampYear) + " ";
                strDate += Util.twoDigitStr(minimaTimestampHour) + ":";
                strDate += Util.twoDigitStr(minimaTimestampMinute);

                strShort = "Min ";
                strShort += Util.twoDigitStr(minimaTimestampHour) + ":";
                strShort += Util.twoDigitStr(minimaTimestampMinute);
                // The minima label colour uses a 40-minute limit, stricter than the 90 minutes
                // used for the warning row.
                rgb = mapGetMinimaLabelColor();
            }
            else
            {
                strDate = "No minima data";
                strShort = "No Min";
                rgb = mapGetMinimaLabelColor();
            }

            if (MainActivity.mapDisplayMinima)
            {
                if (!MainActivity.isPhone())
                    overlays.add(strDate);
                else
                    overlays.add(strShort);
                overlayColors.add(rgb);
                overlaysAlign.add(1);
            }
        }
        MainActivity.minimaLock -= 1;

        if (!MainActivity.isPhone())
        {

            // Download status lines are added only on larger screens.
            if (MainActivity.wlanState == MainActivity.WLAN_UNKNOWN_WLAN)
            {
                if (MainActivity.internetUpdateWXRunning)
                {
                    overlays.add(MainActivity.internetUpdateWXMsg);
                    overlayColors.add(0xFFFFFFFF);
                    overlaysAlign.add(1);
                }
            }
            else if (MainActivity.sbdMode == MainActivity.SBD_MODE_AUTO &&
                        (MainActivity.sbdRequestState == MainActivity.SBD_IDLE ||
                                MainActivity.sbdRequestState == MainActivity.SBD_DONE))
            {
                overlays.add("Automatic Downloads");
                overlayColors.add(0xFF00ff00);
                overlaysAlign.add(1);
            }
            else if (MainActivity.sbdRequestState != MainActivity.SBD_SENDING &&
                    MainActivity.sbdRequestState == MainActivity.SBD_RECEIVING)
            {
            }

        }

        paint.setStrokeWidth(0);
        paint.setTextSize((int)(16 * MainActivity.DP));
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));

        int rightBorder = (int)(9 * MainActivity.DP);
        if (MainActivity.isPhone())
            rightBorder = (int)(5 * MainActivity.DP);

        // On narrow phone layouts with minima on, the box starts 20 dp lower.
        int TextY = (int)(6 * MainActivity.DP);
        if (MainActivity.isPhone() && MainActivity.mapDisplayMinima && getMapWidth() < 700)
            TextY += (int)(20 * MainActivity.DP);

        // The box width is the larger of a minimum (200 dp, or 140 dp on phones) and the widest
        // status line.
        int TextMaxWidth = (int)(200 * MainActivity.DP);
        if (MainActivity.isPhone())
            TextMaxWidth = (int)(140 * MainActivity.DP);
        for (int i=0; i<overlays.size(); i++)
        {
            TextMaxWidth = Math.max(TextMaxWidth, (int)(paint.measureText(overlays.get(i))));
        }

        // Animation controls appear when any shown weather layer has more than one patch. The
        // level spinner appears when wind or temperature is shown and at least one level has been
        // decoded.
        boolean animation_active = ((MainActivity.mapDisplayRadar && radarPatches.size() > 1) ||
                (MainActivity.mapDisplayIR && irPatches.size() > 1) ||
                (MainActivity.mapDisplayStrike && strikePatches.size() > 1));

        boolean spinner_active = ((MainActivity.mapDisplayWind || MainActivity.mapDisplayTemp) &&
                gfsLevelCount > 0);

        if (overlays.size() > 0 || animation_active || spinner_active)
        {
            paint.setColor(0xFF555555);
            paint.setStyle(Paint.Style.FILL);
            // Box height is 18 dp per line plus padding, plus 46 dp for the Play button and 43 dp
            // for the spinner when present.
            int boxBottom = TextY + overlays.size() * (int)(18 * MainActivity.DP)
                    + (!animation_active && !spinner_active ?
                        (int)(8 * MainActivity.DP) : (int)((MainActivity.isPhone() ? 10 : 16) * MainActivity.DP))
                    + (animation_active ? (int)(46 * MainActivity.DP) : 0) // button height
                    + (spinner_active ? (int)(43 * MainActivity.DP) : 0); // spinner height
            canvas_display.drawRect(getMapWidth() - rightBorder - ((int)(15 * MainActivity.DP) + TextMaxWidth),
                    TextY, getMapWidth() - rightBorder, boxBottom, paint);
            paint.setStyle(Paint.Style.STROKE);
        }
        TextY += (int)(18 * MainActivity.DP);
        for (int i=0; i<overlays.size(); i++)
        {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(overlayColors.get(i));
            if (overlaysAlign.get(i) == 0)
                canvas_display.drawText(overlays.get(i), getMapWidth() - rightBorder -
                        TextMaxWidth - (int)(8 * MainActivity.DP), TextY, paint);
            else
            {
                paint.setTextAlign(Paint.Align.RIGHT);
                canvas_display.drawText(overlays.get(i), getMapWidth() - rightBorder -
                        (int) (8 * MainActivity.DP), TextY, paint);
                paint.setTextAlign(Paint.Align.LEFT);
            }
            paint.setStyle(Paint.Style.STROKE);
            TextY += (int)(18 * MainActivity.DP);
        }
        TextY -= (int)(3 * MainActivity.DP);

        RelativeLayout movingMap_main_layout = (RelativeLayout)getRootView().
                findViewById(R.id.movingmap_main_layout);
        if (animation_active)
        {
            if (MainActivity.isPhone())
                TextY = (int)(TextY - 8 * MainActivity.DP);
            else
                TextY = (int)(TextY - 3 * MainActivity.DP);
            int button_width = 180;
            if (MainActivity.isPhone())
                button_width = 140;
            // Centres the button under the box. The box is TextMaxWidth + 15 dp wide, so the
            // button's left edge is the box's right edge minus half the spare width minus the
            // button width. getMapSrcX is added because layout margins are not shifted like the
            // canvas.
            int button_x_position = (int)(getMapSrcX() + getMapWidth() - rightBorder -
                                            (TextMaxWidth + (15.0 * MainActivity.DP) - button_width * MainActivity.DP) / 2.0 -
                                            (button_width * MainActivity.DP));

            // The button is rebuilt only when its margins differ from the computed position, so an
            // unchanged layout keeps the same button across frames.
            if (!(playButton != null &&
                    ((RelativeLayout.LayoutParams)(playButton.getLayoutParams())).leftMargin ==
                            button_x_position &&
                    ((RelativeLayout.LayoutParams)(playButton.getLayoutParams())).topMargin ==
                            getMapSrcY() + TextY))
            {
                if (playButton != null)
                { // position changed: replace button
                    final RelativeLayout layoutFinal = movingMap_main_layout;
                    final Button playButtonFinal = playButton;
                    playButton = null;
                    // Removal is posted to a Handler instead of being done inside onDraw. The
                    // field is cleared at once so this frame builds the replacement.
                    new Handler().post(new Runnable()
                    {
                        public void run()
                        {
                            layoutFinal.removeView(playButtonFinal);
                        }
                    });
                }
                playButton = new Button(getContext());
                if (animationStartTimestamp > 0)
                    playButton.setText("Stop");
                else
                    playButton.setText("Play");

                RelativeLayout.LayoutParams rel_btn = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                rel_btn.leftMargin = button_x_position;
                rel_btn.topMargin = getMapSrcY() + TextY;
                rel_btn.width = (int) (button_width * MainActivity.DP);
                rel_btn.height = (int) (42 * MainActivity.DP);
                playButton.setLayoutParams(rel_btn);
                playButton.setOnClickListener(new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        // Stop resets all frame indexes to the newest patch, and Play records the
                        // start time the animation thread measures from.
                        if (animationStartTimestamp > 0)
                        {
                            playButton.setText("Play");
                            animationStartTimestamp = -1;
                            radarAnimationIndex = 0;
                            irAnimationIndex = 0;
                            strikeAnimationIndex = 0;
                            MainActivity.mainActivity.runOnUiThread(new Runnable()
                            {
                                public void run()
                                {
                                    if (movingMapView != null)
                                        movingMapView.invalidate();
                                }
                            });
                        }
                        else if (radarPatches.size() <= 1 &&
                            strikePatches.size() <= 1)
                        {
                            // Play needs more than one radar or strike patch; IR patches are not
                            // counted in this check.
                            MainActivity.mainActivity.runOnUiThread(new Runnable()
                            {
                                public void run()
                                {
                                    new AlertDialog.Builder(MainActivity.mainActivity,
                                            AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                                            .setTitle("No Animation available")
                                            .setMessage("There are not enough radar or strike images available for an animation.")
                                            .setPositiveButton("Ok", new DialogInterface.OnClickListener()
                                            {
                                                public void onClick(DialogInterface dialog, int whichButton)
                                                {
                                                }
                                            })
                                            .show();
                                }
                            });
                        }
                        else
                        {
                            playButton.setText("Stop");
                            animationStartTimestamp = System.currentTimeMillis();
                            MainActivity.mainActivity.runOnUiThread(new Runnable()
                            {
                                public void run()
                                {
                                    if (movingMapView != null)
                                        movingMapView.invalidate();
                                }
                            });
                        }
                    }
                });
                movingMap_main_layout.addView(playButton);
            }

            // The next control starts 46 dp lower.
            TextY += (int)(46 * MainActivity.DP);
        }
        else if (playButton != null)
        {
            final RelativeLayout layoutFinal = movingMap_main_layout;
            final Button playButtonFinal = playButton;
            playButton = null;
            new Handler().post(new Runnable()
            {
                public void run()
                {
                    layoutFinal.removeView(playButtonFinal);
                }
            });
        }

        movingMap_main_layout = (RelativeLayout)getRootView().
                findViewById(R.id.movingmap_main_layout);
        if (spinner_active)
        {
            if (!animation_active)
            {
                if (MainActivity.isPhone())
                    TextY = (int)(TextY - 8 * MainActivity.DP);
                else
                    TextY = (int)(TextY - 3 * MainActivity.DP);
            }
            else
            {
                if (MainActivity.isPhone())
                    TextY = (int)(TextY - 4 * MainActivity.DP);
                else
                    TextY = (int)(TextY - 0 * MainActivity.DP);
            }
            int spinner_width = 180;
            if (MainActivity.isPhone())
                spinner_width = 140;
            // The spinner uses the same centring as the button, shifted 5 dp right and made 6 dp
            // wider.
            int spinner_x_position = (int)(getMapSrcX() + getMapWidth() - rightBorder -
                    (TextMaxWidth + (15.0 * MainActivity.DP) - spinner_width * MainActivity.DP) / 2.0 -
                    (spinner_width * MainActivity.DP) + 5.0 * MainActivity.DP);

            if (!(levelSpinner != null &&
                    ((RelativeLayout.LayoutParams)(levelSpinner.getLayoutParams())).leftMargin ==
                            spinner_x_position &&
                    ((RelativeLayout.LayoutParams)(levelSpinner.getLayoutParams())).topMargin ==
                            getMapSrcY() + TextY))
            {
                if (levelSpinner != null)
                {
                    final RelativeLayout layoutFinal = movingMap_main_layout;
                    final Spinner levelSpinnerFinal = levelSpinner;
                    levelSpinner = null;
                    new Handler().post(new Runnable()
                    {
                        public void run()
                        {
                            layoutFinal.removeView(levelSpinnerFinal);
                        }
                    });
                }
                levelSpinner = new Spinner(getContext());

                // Labels come from gfsFL offset by gfsStartLevel. For example, start level 2 with
                // two levels gives FL120 and FL160.
                String[] levelStr = new String[gfsLevelCount];
                for (int i=0; i<gfsLevelCount; i++)
                {
                    if (MainActivity.isPhone())
                        levelStr[i] = "W/C FL" + gfsFL[i + gfsStartLevel];
                    else
                        levelStr[i] = "Wind/C FL" + gfsFL[i + gfsStartLevel];

                }
                LevelSpinnerAdapter dataAdapter = new LevelSpinnerAdapter(
                        getContext(), android.R.layout.simple_spinner_item, levelStr);
                levelSpinner.setAdapter(dataAdapter);

                RelativeLayout.LayoutParams rel_btn = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                rel_btn.leftMargin = spinner_x_position;
                rel_btn.topMargin = getMapSrcY() + TextY;
                rel_btn.width = (int) (spinner_width * MainActivity.DP + 6 * MainActivity.DP);
                rel_btn.height = (int) (42 * MainActivity.DP);
                levelSpinner.setLayoutParams(rel_btn);
                levelSpinner.getBackground().setColorFilter(-1, PorterDuff.Mode.SRC_ATOP);
                levelSpinner.setSelection(gfsSelectedLayerIndex);
                levelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                {
                    public void onItemSelected(AdapterView<?> parent, android.view.View view, int position, long id)
                    {
                        // A callback for the index that is already selected does nothing, so only
                        // a real change triggers a redraw.
                        if (gfsSelectedLayerIndex != position)
                        {
                            gfsSelectedLayerIndex = position;
                            movingMapView.invalidate();
                        }
                    }

                    public void onNothingSelected(AdapterView<?> arg0) { }
                });
                movingMap_main_layout.addView(levelSpinner);
            }

            TextY += (int)(46 * MainActivity.DP);
        }
        else if (levelSpinner != null)
        {
            final RelativeLayout layoutFinal = movingMap_main_layout;
            final Spinner levelSpinnerFinal = levelSpinner;
            levelSpinner = null;
            new Handler().post(new Runnable()
            {
                public void run()
                {
                    layoutFinal.removeView(levelSpinnerFinal);
                }
            });
        }

        // undo map translation for warnings and AHRS display
        if (getMapSrcX() > 0 || getMapSrcY() > 0)
            canvas_display.translate(-getMapSrcX(), -getMapSrcY());

        // //////////////////////////////////////////////////////////////////
        // DISPLAY WARNINGS
        // //////////////////////////////////////////////////////////////////

        if (warnings.size() > 0)
        {
            // Warnings stack upward from the bottom in 24 dp rows, first warning lowest, across
            // the full view width. This is the band that getMapHeight leaves out of the map.
            paint.setStyle(Paint.Style.FILL);
            for (int i=0; i<warnings.size(); i++)
            {
                paint.setColor((int)(warningsBGColors.get(i) | 0xFF000000L));
                canvas_display.drawRect(0,
                        (int) (getHeight() - (i + 1) * 24 * MainActivity.DP),
                        getWidth(),
                        (int) (getHeight() - i * 24 * MainActivity.DP),
                        paint);
            }
            paint.setStrokeWidth(0);
            paint.setTextSize((int)(16 * MainActivity.DP));
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
            for (int i=0; i<warnings.size(); i++)
            {
                paint.setColor((int)(warningsFGColors.get(i) | 0xFF000000L));
                // The text baseline sits 6 dp above the bottom of its row.
                canvas_display.drawText(warnings.get(i),
                        (int) (10 * MainActivity.DP),
                        (int) (getHeight() - i * 24 * MainActivity.DP - 6 * MainActivity.DP),
                        paint);
            }
            paint.setStyle(Paint.Style.STROKE);
        }

        // //////////////////////////////////////////////////////////////////
        // DRAW AHRS
        // //////////////////////////////////////////////////////////////////

        if ((MainActivity.ahrsState & 0x1) == 1 &&
                MainActivity.mapDisplayAHRS)
        {
            // Portrait uses the full map width and the top 35 % of the height; landscape uses the
            // left 40 % of the width and the full map height. These sizes match getMapSrcY and
            // getMapSrcX.
            int width, height;
            if (getHeight() > getWidth())
            {

                width = getMapWidth(); // display over whole screen width
                height = (int) (getHeight() * 0.35);
            }
            else
            {
                width = (int) (getWidth() * 0.4);
                height = getMapHeight();
            }

            boolean redCross = false;

            // A red cross replaces the attitude display once the state answer has timed out.
            if (MainActivity.lastStateAnswerTimestamp + MainActivity.stateAnswerTimeout <= System.currentTimeMillis())
                redCross = true;

            // crossSize is the scale unit of the whole display: 30° of pitch equals crossSize
            // pixels.
            int crossSize = (int) (Math.min(width * 0.3, height * 0.4));
            Bitmap ahrsDisplayBitmap;
            Canvas ahrsCanvas;
            if (!redCross)
            {
                // For example, crossSize 300 and a pitch of 5° move the scene by 50 px.
                int pitchOffset = (int)(MainActivity.ahrsPitch * (crossSize / 30.0));
                int roll = (int)MainActivity.ahrsRoll;

                Bitmap ahrsPitchLinesBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas ahrsPitchLinesCanvas = new Canvas(ahrsPitchLinesBitmap);

                // The translations combine into a shift down by pitchOffset followed by a rotation
                // of -roll about the view centre. The ladder therefore slides with pitch and rolls
                // about the fixed centre.
                ahrsPitchLinesCanvas.save(Canvas.MATRIX_SAVE_FLAG);
                ahrsPitchLinesCanvas.translate(0, pitchOffset);
                ahrsPitchLinesCanvas.translate(width / 2, height / 2 - pitchOffset);
                ahrsPitchLinesCanvas.rotate(-roll);
                ahrsPitchLinesCanvas.translate(-width / 2, -(height / 2 - pitchOffset));

                // The ladder runs from +60° to −60° in 2.5° steps: numbered long lines every 10°,
                // medium lines every 5°, short lines otherwise.
                for (int i=600; i>=-600; i-=25)
                {
                    // pitch in tenths of a degree, 30 degrees -> crossSize pixel
                    int yPos = (int)(height / 2 + (i / 10.0) * (crossSize / 30.0));
                    if (i % 100 == 0)
                    {
                        Path pitchLine = new Path();
                        pitchLine.moveTo((float)(width / 2 - crossSize * 2 * 0.15), yPos);
                        pitchLine.lineTo((float)(width / 2 + crossSize * 2 * 0.15), yPos);
                        Paint paint = new Paint();
                        paint.setStrokeWidth((int)(2 * MainActivity.DP));
                        paint.setPathEffect(null);
                        paint.setColor(0xFFffffff);
                        paint.setStyle(Paint.Style.STROKE);
                        ahrsPitchLinesCanvas.drawPath(pitchLine, paint);

                        String tempStr;
                        Paint paint_text = new Paint();
                        paint_text.setColor(0xFFffffff);
                        paint_text.setTextSize((int) (16 * MainActivity.DP));
                        paint_text.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                        tempStr = String.format(Locale.US, "%d", Math.abs(i / 10));
                        ahrsPitchLinesCanvas.drawText(tempStr,
                                (float)((width / 2) - crossSize * 2 * 0.19 - paint_text.measureText(tempStr)),
                                (float)(yPos - paint_text.getFontMetrics().ascent * 0.3),
                                paint_text);
                        ahrsPitchLinesCanvas.drawText(tempStr,
                                (float)((width / 2) + crossSize * 2 * 0.19),
                                (float)(yPos - paint_text.getFontMetrics().ascent * 0.3),
                                paint_text);
                    }
                    else if (i % 50 == 0)
                    {
                        Path pitchLine = new Path();
                        pitchLine.moveTo((float)(width / 2 - crossSize * 2 * 0.1), yPos);
                        pitchLine.lineTo((float)(width / 2 + crossSize * 2 * 0.1), yPos);
                        Paint paint = new Paint();
                        paint.setStrokeWidth((int)(2 * MainActivity.DP));
                        paint.setPathEffect(null);
                        paint.setColor(0xFFffffff);
                        paint.setStyle(Paint.Style.STROKE);
                        ahrsPitchLinesCanvas.drawPath(pitchLine, paint);
                    }
                    else
                    {
                        Path pitchLine = new Path();
                        pitchLine.moveTo((float)(width / 2 - crossSize * 2 * 0.05), yPos);
                        pitchLine.lineTo((float)(width / 2 + crossSize * 2 * 0.05), yPos);
                        Paint paint = new Paint();
                        paint.setStrokeWidth((int)(2 * MainActivity.DP));
                        paint.setPathEffect(null);
                        paint.setColor(0xFFffffff);
                        paint.setStyle(Paint.Style.STROKE);
                        ahrsPitchLinesCanvas.drawPath(pitchLine, paint);
                    }
                }
                ahrsPitchLinesCanvas.restore();

                // clear pitch lines outside the round display area
                Path whiteout = new Path();
                // A 530 px CLEAR stroke on a circle of radius 0.9·crossSize+250 erases everything
                // between 0.9·crossSize−15 and 0.9·crossSize+515 px from the centre, leaving a
                // round ladder area. For example, crossSize 300 keeps a radius of 255 px.
                float whiteout_radius = (float)(0.9 * crossSize + 250);
                whiteout.addArc(new RectF(width / 2 - whiteout_radius,
                                          height / 2 - whiteout_radius,
                                          width / 2 + whiteout_radius,
                                          height / 2 + whiteout_radius), 0, 360);
                Paint paint = new Paint();
                paint.setStrokeWidth(530);
                paint.setPathEffect(null);
                paint.setColor(0x00000000);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                paint.setStyle(Paint.Style.STROKE);
                ahrsPitchLinesCanvas.drawPath(whiteout, paint);

                // hide bottom part of display to make room for speed and track boxes
                paint.setStyle(Paint.Style.FILL);
                // Clears the ladder from 0.65·crossSize below the centre down to the bottom edge.
                ahrsPitchLinesCanvas.drawRect(0, (float)(height / 2 + crossSize * 0.65),
                                                width + 0, (float)(height / 2 + crossSize * 0.65 + height - (height / 2 + crossSize * 0.65)), paint);

                ahrsDisplayBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                ahrsCanvas = new Canvas(ahrsDisplayBitmap);

                paint = new Paint();
                // A blue background serves as sky. The ground rectangle, drawn in the rotated
                // frame, spans three widths and twice the height so the corners stay covered at
                // any bank.
                paint.setColor(0xFF0000FF);
                paint.setStyle(Paint.Style.FILL);
                ahrsCanvas.drawRect(0, 0, width + 0, height + 0, paint);

                // display sky and ground
                ahrsCanvas.save(Canvas.MATRIX_SAVE_FLAG);
                ahrsCanvas.translate(0, pitchOffset);
                ahrsCanvas.translate(width / 2, height / 2 - pitchOffset);
                ahrsCanvas.rotate(-roll);
                ahrsCanvas.translate(-width / 2, -(height / 2 - pitchOffset));
                paint = new Paint();
                paint.setColor(0xFF966400);
                paint.setStyle(Paint.Style.FILL);
                ahrsCanvas.drawRect(-1 * width, (height / 2),
                                    -1 * width + 3 * width,
                                    (height / 2) + height * 2,
                                    paint);
                Path horizon = new Path();
                horizon.moveTo(-1 * width, height / 2);
                horizon.lineTo(width + width, height / 2);
                paint = new Paint();
                paint.setStrokeWidth((int)(2 * MainActivity.DP));
                paint.setPathEffect(null);
                paint.setColor(0xFFffffff);
                paint.setStyle(Paint.Style.STROKE);
                ahrsCanvas.drawPath(horizon, paint);
                ahrsCanvas.restore();

                // The ladder and the aircraft symbol are hidden in setup mode, leaving room for
                // the setup buttons.
                if (ahrsGUIMode == AHRS_GUI_MODE_NORMAL)
                    ahrsCanvas.drawBitmap(ahrsPitchLinesBitmap, 0, 0, new Paint());

                // aircraft symbol
                if (ahrsGUIMode == AHRS_GUI_MODE_NORMAL)
                {
                    Path symbol = new Path();
                    symbol.moveTo(width / 2, height / 2);
                    symbol.lineTo((float)(width / 2 + crossSize * 2 * 0.13 * 1.4),
                            (float)(height / 2 + crossSize * 2 * 0.05 * 1.4));
                    symbol.lineTo((float)(width / 2 + crossSize * 2 * 0.07 * 1.4),
                            (float)(height / 2 + crossSize * 2 * 0.05 * 1.4));
                    symbol.lineTo(width / 2, (float)(height / 2 + crossSize * 2 * 0.005 * 1.4));
                    symbol.lineTo((float)(width / 2 - crossSize * 2 * 0.07 * 1.4),
                            (float)(height / 2 + crossSize * 2 * 0.05 * 1.4));
                    symbol.lineTo((float)(width / 2 - crossSize * 2 * 0.13 * 1.4),
                            (float)(height / 2 + crossSize * 2 * 0.05 * 1.4));
                    symbol.lineTo(width / 2, height / 2);
                    paint = new Paint();
                    paint.setColor(0xFFFFFF00);
                    paint.setStyle(Paint.Style.FILL);
                    ahrsCanvas.drawPath(symbol, paint);
                }

                // level marks left and right
                paint = new Paint();
                // The level marks are fixed: they do not rotate or move with pitch.
                paint.setStrokeWidth(crossSize / 26);
                paint.setPathEffect(null);
                paint.setColor(0xFFFFFF00);
                paint.setStyle(Paint.Style.STROKE);
                Path levelMark = new Path();
                levelMark.moveTo((float)(width / 2 - crossSize * 2 * 0.42), height / 2);
                levelMark.lineTo((float)(width / 2 - crossSize * 2 * 0.32), height / 2);
                ahrsCanvas.drawPath(levelMark, paint);
                levelMark = new Path();
                levelMark.moveTo((float)(width / 2 + crossSize * 2 * 0.42), height / 2);
                levelMark.lineTo((float)(width / 2 + crossSize * 2 * 0.32), height / 2);
                ahrsCanvas.drawPath(levelMark, paint);

                // roll scale, rotated with the bank angle
                ahrsCanvas.save(Canvas.MATRIX_SAVE_FLAG);
                ahrsCanvas.translate(width / 2, height / 2);
                ahrsCanvas.rotate(-roll);
                ahrsCanvas.translate(-width / 2, -(height / 2));
                int rollRadius = (int)(crossSize * 0.9);
                Paint paint_scale = new Paint();
                paint_scale.setStrokeWidth((int)(3 * MainActivity.DP));
                paint_scale.setPathEffect(null);
                paint_scale.setColor(0xFFffffff);
                paint_scale.setStyle(Paint.Style.STROKE);
                Path rollArc = new Path();
                // addArc from -30° sweeping -120° draws the upper arc from 30° to 150° in standard
                // angle terms. The ticks use the same angles, skipping 90°.
                rollArc.addArc(new RectF(width / 2 - rollRadius, height / 2 - rollRadius,
                        width / 2 + rollRadius, height / 2 + rollRadius), -30, -120);
                ahrsCanvas.drawPath(rollArc, paint_scale);
                for (int angle=30; angle<=150; angle+=5)
                {
                    if (angle == 90)
                        continue;
                    Path tick = new Path();
                    tick.moveTo((float)(width / 2 + rollRadius * Math.cos(Math.toRadians(angle))),
                            (float)(height / 2 - rollRadius * Math.sin(Math.toRadians(angle))));
                    // Long ticks (1.1 × radius) every 30°; short ticks (1.05) at 45°, 135° and
                    // every 10° from 60° to 120°.
                    if (angle % 30 == 0)
                    {
                        tick.lineTo((float)(width / 2 + rollRadius * 1.1 * Math.cos(Math.toRadians(angle))),
                                (float)(height / 2 - rollRadius * 1.1 * Math.sin(Math.toRadians(angle))));
                        ahrsCanvas.drawPath(tick, paint_scale);
                    }
                    else if (angle == 45 || (angle >= 60 && angle <= 120 && angle % 10 == 0) || angle == 135)
                    {
                        tick.lineTo((float)(width / 2 + rollRadius * 1.05 * Math.cos(Math.toRadians(angle))),
                                (float)(height / 2 - rollRadius * 1.05 * Math.sin(Math.toRadians(angle))));
                        ahrsCanvas.drawPath(tick, paint_scale);
                    }
                }
                paint = new Paint();
                paint.setColor(0xFFffffff);
                paint.setStyle(Paint.Style.FILL);
                Path rollPointer = new Path();
                rollPointer.moveTo(width / 2, (float)(height / 2 - rollRadius * 1.01));
                rollPointer.lineTo((float)(width / 2 - rollRadius * 0.04), (float)(height / 2 - rollRadius * 1.08));
                rollPointer.lineTo((float)(width / 2 + rollRadius * 0.04), (float)(height / 2 - rollRadius * 1.08));
                ahrsCanvas.drawPath(rollPointer, paint);
                // rotate back for the fixed pointer
                ahrsCanvas.translate(width / 2, height / 2);
                ahrsCanvas.rotate(roll);
                ahrsCanvas.translate(-width / 2, -(height / 2));
                paint = new Paint();
                paint.setColor(0xFFffffff);
                paint.setStyle(Paint.Style.FILL);
                Path fixedPointer = new Path();
                fixedPointer.moveTo(width / 2, (float)(height / 2 - rollRadius * 0.99));
                fixedPointer.lineTo((float)(width / 2 - rollRadius * 0.04), (float)(height / 2 - rollRadius * 0.92));
                fixedPointer.lineTo((float)(width / 2 + rollRadius * 0.04), (float)(height / 2 - rollRadius * 0.92));
                ahrsCanvas.drawPath(fixedPointer, paint);
            }
            else
            {
                // The failure display is a grey background with a red cross between the corners.
                ahrsDisplayBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                ahrsCanvas = new Canvas(ahrsDisplayBitmap);

                Paint paint = new Paint();
                paint.setColor(0xFF808080);
                paint.setStyle(Paint.Style.FILL);
                ahrsCanvas.drawRect(0, 0, width + 0, height + 0, paint);

                paint = new Paint();
                paint.setStrokeWidth((int)(5 * MainActivity.DP));
                paint.setPathEffect(null);
                paint.setColor(0xFFFF0000);
                paint.setStyle(Paint.Style.STROKE);
                Path crossLine = new Path();
                crossLine.moveTo(0, 0);
                crossLine.lineTo(width, height);
                ahrsCanvas.drawPath(crossLine, paint);
                crossLine = new Path();
                crossLine.moveTo(0, height);
                crossLine.lineTo(width, 0);
                ahrsCanvas.drawPath(crossLine, paint);
            }

            String ahrsText = "Warning: Non certified AHRS";
            Paint paint_text = new Paint();
            paint_text.setColor(0xFFffffff);
            paint_text.setTextSize((int)(16 * MainActivity.DP));
            paint_text.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            ahrsCanvas.drawText(ahrsText, (float)((width / 2) - paint_text.measureText(ahrsText) / 2),
                                40, paint_text);

            // Gyro sync and gravity stabilisation flags are shown only from firmware version 44
            // on.
            if (MainActivity.adlSoftwareComVersion >= 44)
            {
                int ahrsTextSize = (int)(15 * MainActivity.DP);
                if (((MainActivity.ahrsState >> 3) & 1) == 1) // gyros syncing?
                {
                    ahrsText = "Sync Gyros";
                    paint_text = new Paint();
                    paint_text.setColor(0xFF00FF00);
                    paint_text.setTextSize(ahrsTextSize);
                    paint_text.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                    ahrsCanvas.drawText(ahrsText, 30,
                                        40, paint_text);
                }
                if (((MainActivity.ahrsState >> 4) & 1) == 1) // gravity stabilisation?
                {
                    ahrsText = "Gravity Stab.";
                    paint_text = new Paint();
                    paint_text.setColor(0xFF00FF00);
                    paint_text.setTextSize(ahrsTextSize);
                    paint_text.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                    ahrsCanvas.drawText(ahrsText, width - paint_text.measureText(ahrsText) - 30,
                                        40, paint_text);
                }
            }

            // speed and altitude tape size
            int rectWidth = (int)(crossSize * 0.5);
            // Each tape is 0.5 crossSize wide and 2 crossSize tall.
            int rectHeight = (int)(crossSize * 2.0);


            // ground speed tape
            if (ahrsGUIMode == AHRS_GUI_MODE_NORMAL)
            {
                Paint paint;
                Path line;
                int ahrsTextSize = (int)(crossSize * 0.13);

                Bitmap speedBitmap = Bitmap.createBitmap(rectWidth, rectHeight, Bitmap.Config.ARGB_8888);
                Canvas speedCanvas = new Canvas(speedBitmap);

                // add dark background rectangle
                paint = new Paint();
                paint.setColor(0x80000000);
                paint.setStyle(Paint.Style.FILL);
                speedCanvas.drawRect(0, 0, rectWidth + 0, rectHeight + 0, paint);

                // print speed tape
                for (int speed=((MainActivity.gpsGroundspeedKt + 40) / 10) * 10; speed >= 0; speed-=2)
                {
                    if (speed <= MainActivity.gpsGroundspeedKt - 40)
                        break;
                    int yTemp = (int)(rectHeight / 2 - (speed - MainActivity.gpsGroundspeedKt)
                            * (rectHeight / 50.0));
                    if (speed % 10 == 0)
                    {
                        // longer line for numbered speed
                        line = new Path();
                        line.moveTo((float)(rectWidth * 0.85), yTemp);
                        line.lineTo((float)(rectWidth * 0.95), yTemp);
                        paint = new Paint();
                        paint.setStrokeWidth((int) (2 * MainActivity.DP));
                        paint.setPathEffect(null);
                        paint.setColor(0xFFffffff);
                        paint.setStyle(Paint.Style.STROKE);
                        speedCanvas.drawPath(line, paint);
                        // print numbered speed
                        String tempStr = String.format(Locale.US, "%d", speed);
                        paint_text = new Paint();
                        paint_text.setColor(0xFFffffff);
                        paint_text.setTextSize(ahrsTextSize);
                        paint_text.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                        speedCanvas.drawText(tempStr,
                                                   (float)((rectWidth * 0.8) - paint_text.measureText(tempStr)),
                                                   (float) (yTemp - paint_text.getFontMetrics().ascent / 4),
                                                   paint_text);
                    }
                    else
                    {
                        // shorter line for intermediate speed
                        line = new Path();
                        line.moveTo((float)(rectWidth * 0.9), yTemp);
                        line.lineTo((float)(rectWidth * 0.95), yTemp);
                        paint = new Paint();
                        paint.setStrokeWidth((int) (2 * MainActivity.DP));
                        paint.setPathEffect(null);
                        paint.setColor(0xFFffffff);
                        paint.setStyle(Paint.Style.STROKE);
                        speedCanvas.drawPath(line, paint);
                    }
                }
                // Clears a band around the middle before drawing the readout, so tick marks do not
                // show through its translucent box.
                paint = new Paint();
                paint.setColor(0x00000000);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                paint.setStyle(Paint.Style.FILL);
                speedCanvas.drawRect(0, (float)(rectHeight * 0.44),
                                          rectWidth + 0,
                                          (float)((rectHeight * 0.44) + (rectHeight * 0.12)),
                                          paint);
                // draw rectangle for current speed display
                paint = new Paint();
                paint.setColor(0x80000000);
                paint.setStyle(Paint.Style.FILL);
                speedCanvas.drawRect(0, (float)(rectHeight * 0.45),
                                         rectWidth + 0,
                                         (float)((rectHeight * 0.45) + (rectHeight * 0.1)),
                                         paint);
                // display current speed textually
                int displayedSpeed = MainActivity.gpsGroundspeedKt;
                String speedStr = String.format(Locale.US, "%d", displayedSpeed);
                paint_text = new Paint();
                paint_text.setColor(0xFFffffff);
                paint_text.setTextSize((int) (ahrsTextSize + (1 * MainActivity.DP)));
                paint_text.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                speedCanvas.drawText(speedStr,
                        (float)((rectWidth / 2) - paint_text.measureText(speedStr) / 2),
                        (float)((rectHeight * 0.5) - paint_text.getFontMetrics().ascent * 0.3),
                        paint_text);
                // display "GS" label
                paint = new Paint();
                paint.setColor(0x00000000);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                paint.setStyle(Paint.Style.FILL);
                speedCanvas.drawRect(0, (float)(rectHeight * 0.89),
                                          rectWidth + 0, (float)((rectHeight * 0.89) + (rectHeight * 0.11)),
                                          paint);
                paint = new Paint();
                paint.setColor(0x80000000);
                paint.setStyle(Paint.Style.FILL);
                speedCanvas.drawRect(0, (float)(rectHeight * 0.9),
                                         rectWidth + 0,
                                         (float)((rectHeight * 0.9) + (rectHeight * 0.1)),
                                         paint);
                String gsStr = String.format(Locale.US, "GS");
                paint_text = new Paint();
                paint_text.setColor(0xFFffffff);
                paint_text.setTextSize((int) (ahrsTextSize + (1 * MainActivity.DP)));
                paint_text.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                speedCanvas.drawText(gsStr,
                                           (float)((rectWidth / 2) - paint_text.measureText(gsStr) / 2),
                                           (float)((rectHeight * 0.95) - paint_text.getFontMetrics().ascent * 0.3),
                                           paint_text);
                // draw speed tape into AHRS display
                ahrsCanvas.drawBitmap(speedBitmap, (float)((width / 2) - crossSize * 0.9 - rectWidth),
                                        (height / 2) - rectHeight / 2, new Paint());
            }

            // altitude display
            if (ahrsGUIMode == AHRS_GUI_MODE_NORMAL)
            {
                Paint paint;
                Path line;
                int ahrsTextSize = (int)(crossSize * 0.13);

                Bitmap altBitmap = Bitmap.createBitmap(rectWidth, rectHeight, Bitmap.Config.ARGB_8888);
                Canvas altCanvas = new Canvas(altBitmap);

                // background rectangle
                paint = new Paint();
                paint.setColor(0x80000000);
                paint.setStyle(Paint.Style.FILL);
                altCanvas.drawRect(0, 0, rectWidth + 0, rectHeight + 0, paint);

                int ownAltitude = MainActivity.gpsAltitudeFt;

                // These device types use the ADS-B pressure altitude when it is valid; otherwise
                // GPS altitude is shown.
                if ((MainActivity.adlType == 5 ||
                        MainActivity.adlType == 7 ||
                        MainActivity.adlType == 13 ||
                        MainActivity.adlType == 9 ||
                        MainActivity.adlType == 11) &&
                        MainActivity.adsbAltitudeFt >= -1000)
                {
                    ownAltitude = MainActivity.adsbAltitudeFt;
                }
                // print altitude tape
                for (int altitude=((ownAltitude + 400) / 100) * 100; altitude >= 0; altitude-=20)
                {
                    // The altitude tape shows 500 ft over its height, with ticks every 20 ft
                    // within ±400 ft, numbered every 100.
                    if (altitude <= ownAltitude - 400)
                        break;
                    int yTemp = (int)(rectHeight / 2 - (altitude - ownAltitude)
                            * (rectHeight / 500.0));
                    if (altitude % 100 == 0)
                    {
                        // longer line for numbered altitude
                        line = new Path();
                        line.moveTo((float)(rectWidth * 0.05), yTemp);
                        line.lineTo((float)(rectWidth * 0.15), yTemp);
                        paint = new Paint();
                        paint.setStrokeWidth((int) (2 * MainActivity.DP));
                        paint.setPathEffect(null);
                        paint.setColor(0xFFffffff);
                        paint.setStyle(Paint.Style.STROKE);
                        altCanvas.drawPath(line, paint);
                        // print numbered altitude
                        String tempStr = String.format(Locale.US, "%d", altitude);
                        paint_text = new Paint();
                        paint_text.setColor(0xFFffffff);
                        paint_text.setTextSize(ahrsTextSize);
                        paint_text.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                        altCanvas.drawText(tempStr,
                                (float) (rectWidth * 0.2),
                                (float) (yTemp - paint_text.getFontMetrics().ascent * 0.3),
                                paint_text);
                    }
                    else
                    {
                        // shorter line for intermediate altitude
                        line = new Path();
                        line.moveTo((float)(rectWidth * 0.05), yTemp);
                        line.lineTo((float)(rectWidth * 0.1), yTemp);
                        paint = new Paint();
                        paint.setStrokeWidth((int) (2 * MainActivity.DP));
                        paint.setPathEffect(null);
                        paint.setColor(0xFFffffff);
                        paint.setStyle(Paint.Style.STROKE);
                        altCanvas.drawPath(line, paint);
                    }
                }

                paint = new Paint();
                paint.setColor(0x00000000);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                paint.setStyle(Paint.Style.FILL);
                altCanvas.drawRect(0, (float)(rectHeight * 0.44),
                                          rectWidth + 0,
                                          (float)((rectHeight * 0.44) + (rectHeight * 0.12)),
                                          paint);
                // draw rectangle for current altitude display
                paint = new Paint();
                paint.setColor(0x80000000);
                paint.setStyle(Paint.Style.FILL);
                altCanvas.drawRect(0, (float)(rectHeight * 0.45),
                                         rectWidth + 0,
                                         (float)((rectHeight * 0.45) + (rectHeight * 0.1)),
                                         paint);
                // display current altitude rounded to 20 ft
                int displayedAltitude = ownAltitude;
                // Rounds to the nearest 20 ft: 1234 becomes 1240 and 1228 becomes 1220.
                if (displayedAltitude % 20 < 10)
                    displayedAltitude -= (displayedAltitude % 20);
                else
                    displayedAltitude += 20 - (displayedAltitude % 20);
                String altStr = String.format(Locale.US, "%d", displayedAltitude);
                paint_text = new Paint();
                paint_text.setColor(0xFFffffff);
                paint_text.setTextSize((int) (ahrsTextSize + (1 * MainActivity.DP)));
                paint_text.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                altCanvas.drawText(altStr,
                        (float)((rectWidth / 2) - paint_text.measureText(altStr) / 2),
                        (float)((rectHeight * 0.5) - paint_text.getFontMetrics().ascent * 0.3),
                        paint_text);
                // altitude reference label
                paint = new Paint();
                paint.setColor(0x00000000);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                paint.setStyle(Paint.Style.FILL);
                altCanvas.drawRect(0, (float)(rectHeight * 0.89),
                                          rectWidth + 0, (float)((rectHeight * 0.89) + (rectHeight * 0.11)),
                                          paint);
                paint = new Paint();
                paint.setColor(0x80000000);
                paint.setStyle(Paint.Style.FILL);
                altCanvas.drawRect(0, (float)(rectHeight * 0.9),
                                         rectWidth + 0,
                                         (float)((rectHeight * 0.9) + (rectHeight * 0.1)),
                                         paint);
                String altReferenceStr;
                int altReferenceTextSize;
                // The reference label matches the altitude source chosen above: "1013" with
                // pressure altitude, "GPS ALT" otherwise.
                if ((MainActivity.adlType != 5 &&
                        MainActivity.adlType != 7 &&
                        MainActivity.adlType != 13 &&
                        MainActivity.adlType != 9 &&
                        MainActivity.adlType != 11) ||
                        MainActivity.adsbAltitudeFt < -1000)
                {
                    altReferenceStr = String.format(Locale.US, "GPS ALT");
                    altReferenceTextSize = (int)(ahrsTextSize * 0.8);
                }
                else
                {
                    altReferenceStr = String.format(Locale.US, "1013");
                    altReferenceTextSize = ahrsTextSize;
                }
                paint_text = new Paint();
                paint_text.setColor(0xFFffffff);
                paint_text.setTextSize(altReferenceTextSize);
                paint_text.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                altCanvas.drawText(altReferenceStr,
                        (float)((rectWidth / 2) - paint_text.measureText(altReferenceStr) / 2),
                        (float)((rectHeight * 0.95) - paint_text.getFontMetrics().ascent * 0.3),
                        paint_text);
                // draw altitude tape into AHRS display
                ahrsCanvas.drawBitmap(altBitmap, (float)((width / 2) + crossSize * 0.9),
                        (height / 2) - rectHeight / 2, new Paint());
            }

            // track display
            if (ahrsGUIMode == AHRS_GUI_MODE_NORMAL)
            {
                Paint paint_rect;
                int ahrsTextSize = (int)(crossSize * 0.15);

                // draw dark background
                paint_rect = new Paint();
                paint_rect.setColor(0x80000000);
                paint_rect.setStyle(Paint.Style.FILL);
                ahrsCanvas.drawRect((float)(width / 2 - crossSize * 0.25),
                                    (float)((height / 2) + crossSize * 0.69),
                                    (float)((width / 2 - crossSize * 0.25) + crossSize * 0.5),
                                    (float)((height / 2) + crossSize * 0.69 + crossSize * 0.2),
                                    paint_rect);
                int displayedGpsTrueTrack = MainActivity.gpsTrackTrue;
                // The track is shown as three digits, e.g. 5 becomes "005".
                String trackStr = String.format(Locale.US, "%03d", displayedGpsTrueTrack);
                paint_text = new Paint();
                paint_text.setColor(0xFFffffff);
                paint_text.setTextSize((int) (ahrsTextSize + (1 * MainActivity.DP)));
                paint_text.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                ahrsCanvas.drawText(trackStr,
                                          (float) ((width / 2) - paint_text.measureText(trackStr) / 2),
                                          (float)((height / 2) + crossSize * 0.79 -
                                                  paint_text.getFontMetrics().ascent * 0.3),
                                          paint_text);
            }

            // GPS TRK label
            if (ahrsGUIMode == AHRS_GUI_MODE_NORMAL)
            {
                Paint paint_rect;
                int ahrsTextSize = (int)(crossSize * 0.15);

                // draw dark background
                paint_rect = new Paint();
                paint_rect.setColor(0x80000000);
                paint_rect.setStyle(Paint.Style.FILL);
                ahrsCanvas.drawRect((float)(width / 2 - crossSize * 0.25),
                                    (float)((height / 2) + crossSize * 0.9),
                                    (float)((width / 2 - crossSize * 0.25) + crossSize * 0.5),
                                    (float)((height / 2) + crossSize * 0.9 + crossSize * 0.1),
                                    paint_rect);
                String labelStr = String.format(Locale.US, "GPS TRK");
                paint_text = new Paint();
                paint_text.setColor(0xFFffffff);
                paint_text.setTextSize((int) (ahrsTextSize * 0.5));
                paint_text.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                ahrsCanvas.drawText(labelStr,
                                          (float) ((width / 2) - paint_text.measureText(labelStr) / 2),
                                          (float)((height / 2) + crossSize * 0.95 -
                                                  paint_text.getFontMetrics().ascent * 0.3),
                                          paint_text);

            }

            // ahrs setup button
            if (ahrsGUIMode == AHRS_GUI_MODE_NORMAL ||
                    System.currentTimeMillis() < ahrsSetupButtonSetupPressed + 500)
            {
                // The Setup position depends on orientation: in portrait it sits under the speed
                // tape at the bottom, in landscape one tape width further left, level with the
                // tape's bottom. The stored rectangle is what onTouchEvent tests.
                Paint paint;
                int ahrsTextSize = (int)(crossSize * 0.13);
                if (height > width)
                {
                    ahrsSetupButtonSetupX = (int)(width / 2 - crossSize * 0.9 - rectWidth);
                    ahrsSetupButtonSetupY = (int)(height - 10 - crossSize * 0.25);
                    ahrsSetupButtonSetupWidth = rectWidth;
                    ahrsSetupButtonSetupHeight = (int)(crossSize * 0.25);
                }
                else
                {
                    ahrsSetupButtonSetupX = (int)(width / 2 - crossSize * 0.9 - rectWidth - (crossSize * 0.1) - rectWidth);
                    ahrsSetupButtonSetupY = (int)((height / 2) + rectHeight / 2 - crossSize * 0.25);
                    ahrsSetupButtonSetupWidth = rectWidth;
                    ahrsSetupButtonSetupHeight = (int)(crossSize * 0.25);
                }
                if (System.currentTimeMillis() < ahrsSetupButtonSetupPressed + 500) // just pressed?
                {
                    paint = new Paint();
                    paint.setColor(0x80000000);
                    paint.setStyle(Paint.Style.FILL);
                    ahrsCanvas.drawRect(ahrsSetupButtonSetupX, ahrsSetupButtonSetupY,
                            ahrsSetupButtonSetupX + ahrsSetupButtonSetupWidth,
                            ahrsSetupButtonSetupY + ahrsSetupButtonSetupHeight,
                            paint);
                }
                paint = new Paint();
                paint.setStrokeWidth((int)(2 * MainActivity.DP));
                paint.setPathEffect(null);
                paint.setColor(0xFFffffff);
                paint.setStyle(Paint.Style.STROKE);
                ahrsCanvas.drawRect(ahrsSetupButtonSetupX + 1, ahrsSetupButtonSetupY + 1,
                                    ahrsSetupButtonSetupX + 1 + ahrsSetupButtonSetupWidth - 2,
                                    ahrsSetupButtonSetupY + 1 + ahrsSetupButtonSetupHeight - 2,
                                    paint);
                String btnStr = "Setup";
                paint_text = new Paint();
                paint_text.setColor(0xFFffffff);
                paint_text.setTextSize(ahrsTextSize);
                paint_text.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                ahrsCanvas.drawText(btnStr,
                        (float) (ahrsSetupButtonSetupX + (rectWidth / 2) -
                                paint_text.measureText(btnStr) / 2),
                        (int)(ahrsSetupButtonSetupY + crossSize * 0.25 * 0.5 -
                                paint_text.getFontMetrics().ascent * 0.3), paint_text);
            }

            // ahrs setup mode buttons
            if (ahrsGUIMode == AHRS_GUI_MODE_SETUP)
            {
                Paint paint;
                ahrsSetupButtonMiddleX = (int)(width / 2 - crossSize * 0.8);
                // Four buttons are stacked so the fourth ends 10 px above the bottom: the first
                // starts three 0.3·crossSize steps plus one button height above that point.
                ahrsSetupButtonMiddleY = (int)(height - 10 - crossSize * 0.3 * 3 - crossSize * 0.25);
                ahrsSetupButtonMiddleWidth = (int)(crossSize * 0.8 * 2);
                ahrsSetupButtonMiddleHeight = (int)(crossSize * 0.25);
                ahrsSetupButtonMiddleVertSpace = (int)(crossSize * 0.05);
                for (int i=0; i<4; i++)
                {
                    // pitch buttons only after level has been set
                    if (!((((MainActivity.ahrsState >> 1) & 3) == 0) && i > 1))
                    {
                        int ahrsTextSize = (int) (crossSize * 0.13);
                        if (System.currentTimeMillis() <
                                ahrsSetupButtonMiddlePressed[i] + 1000) // just pressed?
                        {
                            paint = new Paint();
                            paint.setColor(0x80000000);
                            paint.setStyle(Paint.Style.FILL);
                            ahrsCanvas.drawRect(ahrsSetupButtonMiddleX,
                                    ahrsSetupButtonMiddleY +
                                            (ahrsSetupButtonMiddleHeight +
                                                    ahrsSetupButtonMiddleVertSpace) * i,
                                    ahrsSetupButtonMiddleX + ahrsSetupButtonMiddleWidth,
                                    ahrsSetupButtonMiddleY +
                                            (ahrsSetupButtonMiddleHeight +
                                                    ahrsSetupButtonMiddleVertSpace) * i +
                                            ahrsSetupButtonMiddleHeight,
                                    paint);
                        }
                        paint = new Paint();
                        paint.setStrokeWidth((int) (2 * MainActivity.DP));
                        paint.setPathEffect(null);
                        paint.setColor(0xFFffffff);
                        paint.setStyle(Paint.Style.STROKE);
                        ahrsCanvas.drawRect(ahrsSetupButtonMiddleX + 1,
                                ahrsSetupButtonMiddleY +
                                        (ahrsSetupButtonMiddleHeight +
                                                ahrsSetupButtonMiddleVertSpace) * i + 1,
                                ahrsSetupButtonMiddleX + 1 + ahrsSetupButtonMiddleWidth - 2,
                                ahrsSetupButtonMiddleY +
                                        (ahrsSetupButtonMiddleHeight +
                                                ahrsSetupButtonMiddleVertSpace) * i + 1 +
                                        ahrsSetupButtonMiddleHeight - 2,
                                paint);
                        String btnStr = "";
                        if (i == 0)
                            btnStr = "Reset";
                        else if (i == 1)
                            btnStr = "1: Set Level";
                        else if (i == 2)
                            btnStr = "2: Pitch Up + No Bank";
                        else if (i == 3)
                            btnStr = "2: Pitch Down + No Bank";
                        paint_text = new Paint();
                        paint_text.setColor(0xFFffffff);
                        paint_text.setTextSize(ahrsTextSize);
                        paint_text.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                        ahrsCanvas.drawText(btnStr,
                                (float) (ahrsSetupButtonMiddleX + (ahrsSetupButtonMiddleWidth / 2) -
                                        paint_text.measureText(btnStr) / 2),
                                (int) (ahrsSetupButtonMiddleY +
                                        (ahrsSetupButtonMiddleHeight +
                                                ahrsSetupButtonMiddleVertSpace) * i +
                                        ahrsSetupButtonMiddleHeight * 0.5 -
                                        paint_text.getFontMetrics().ascent * 0.3), paint_text);
                    }
                }
            }

            // ahrs setup done button
            if (ahrsGUIMode == AHRS_GUI_MODE_SETUP ||
                    System.currentTimeMillis() < ahrsSetupButtonDonePressed + 500)
            {
                Paint paint;
                int ahrsTextSize = (int)(crossSize * 0.13);
                if (height > width)
                {
                    ahrsSetupButtonDoneX = (int)(width / 2 + crossSize * 0.9);
                    ahrsSetupButtonDoneY = (int)(height - 10 - crossSize * 0.25);
                    ahrsSetupButtonDoneWidth = rectWidth;
                    ahrsSetupButtonDoneHeight = (int)(crossSize * 0.25);
                }
                else
                {
                    ahrsSetupButtonDoneX = (int)(width / 2 + crossSize * 0.9 + rectWidth + (crossSize * 0.1));
                    ahrsSetupButtonDoneY = (int)((height / 2) + rectHeight / 2 - crossSize * 0.25);
                    ahrsSetupButtonDoneWidth = rectWidth;
                    ahrsSetupButtonDoneHeight = (int)(crossSize * 0.25);
                }
                if (System.currentTimeMillis() < ahrsSetupButtonDonePressed + 500) // just pressed?
                {
                    paint = new Paint();
                    paint.setColor(0x80000000);
                    paint.setStyle(Paint.Style.FILL);
                    ahrsCanvas.drawRect(ahrsSetupButtonDoneX, ahrsSetupButtonDoneY,
                                        ahrsSetupButtonDoneX + ahrsSetupButtonDoneWidth,
                                        ahrsSetupButtonDoneY + ahrsSetupButtonDoneHeight,
                                        paint);
                }
                paint = new Paint();
                paint.setStrokeWidth((int)(2 * MainActivity.DP));
                paint.setPathEffect(null);
                paint.setColor(0xFFffffff);
                paint.setStyle(Paint.Style.STROKE);
                ahrsCanvas.drawRect(ahrsSetupButtonDoneX + 1, ahrsSetupButtonDoneY + 1,
                                    ahrsSetupButtonDoneX + 1 + ahrsSetupButtonDoneWidth - 2,
                                    ahrsSetupButtonDoneY + 1 + ahrsSetupButtonDoneHeight - 2,
                                    paint);
                String btnStr = "Done";
                paint_text = new Paint();
                paint_text.setColor(0xFFffffff);
                paint_text.setTextSize(ahrsTextSize);
                paint_text.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                ahrsCanvas.drawText(btnStr,
                        (float) (ahrsSetupButtonDoneX + (rectWidth / 2) -
                                paint_text.measureText(btnStr) / 2),
                        (int)(ahrsSetupButtonDoneY + crossSize * 0.25 * 0.5 -
                                paint_text.getFontMetrics().ascent * 0.3), paint_text);
            }
            // The attitude bitmap is drawn at the view origin, after the map translation has been
            // undone.
            canvas_display.drawBitmap(ahrsDisplayBitmap, 0, 0, new Paint());
        }
    }

    int getMapSrcX() {
        // Width reserved on the left for the attitude display in landscape (40 %), otherwise 0.
        return (MainActivity.mapDisplayAHRS && (MainActivity.ahrsState & 1) != 0) && getHeight() <= getWidth() ? (int)(getWidth() * 0.4) : 0;
    }
    int getMapSrcY() {
        // Height reserved at the top for the attitude display in portrait (35 %), otherwise 0.
        return (MainActivity.mapDisplayAHRS && (MainActivity.ahrsState & 1) == 1) && getHeight() > getWidth() ? (int)(getHeight() * 0.35) : 0;
    }
    int getMapWidth() {
        // View width minus the width reserved by getMapSrcX.
        return MainActivity.mapDisplayFPLList ? getWidth() - getMapSrcX() : getWidth() - getMapSrcX();
    }
    int getMapHeight() {
        // Depends on the current warnings list, so it changes whenever warnings are rebuilt; each
        // warning row takes 24 dp.
        return (int)(getHeight() - getMapSrcY() - (warnings.size() * 24 * MainActivity.DP));
    }

    /**
     * Draws a wind barb with its own paint, independent of the shared one. After rotating by
     * dir+180 about the point, the staff runs 40 dp along +y, extending toward bearing dir.
     * Pennants (50 kt), long barbs (10 kt) and half barbs (5 kt) are placed from the staff tip
     * inward; 65 kt gives one pennant, one barb and one half barb.
     */
    void drawWindSymbol(Canvas canvas, double lat, double lon, int dir, int knots) {
        int WIND_LENGTH = 40; // DPs
        int LINE_WIDTH = 2; // DPs
        int FLAG_WIDTH = 18; // DPs

        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth((int)(LINE_WIDTH * MainActivity.DP));
        int y = (int)coords2DisplayY(lat, lon, getMapHeight());
        int x = (int)coords2DisplayX(lat, lon, getMapWidth());
        if (x < 0) {
            x = (int)coords2DisplayX(lat, lon + 360.0, getMapWidth());
        }
        // Save only the matrix (flag 1), then rotate around the symbol's origin
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        
        canvas.translate(x, y);
        canvas.rotate(dir + 180);
        canvas.translate(-x, -y);
        canvas.drawLine(x, y, x, y + (int)(WIND_LENGTH * MainActivity.DP), paint);
        int yn = y + (int)(WIND_LENGTH * MainActivity.DP);
        // Below 10 kt the start moves 5 dp inward, so a lone half barb does not sit at the tip.
        if (knots < 10) {
            yn -=  (int)(5 * MainActivity.DP);
        }
        while (knots >= 50) {
            Path path = new Path();
            path.moveTo(x, yn);
            // Integer division gives FLAG_WIDTH/3 = 6 and FLAG_WIDTH*2/3 = 12 dp, so a pennant is
            // 18 dp wide and 12 dp along the staff.
            path.lineTo(x - (int)(FLAG_WIDTH * MainActivity.DP), yn - (int)(FLAG_WIDTH / 3 * MainActivity.DP));
            path.lineTo(x, yn - (int)(FLAG_WIDTH * 2 / 3 * MainActivity.DP));
            paint.setStrokeWidth(0);
            paint.setPathEffect(null);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(path, paint);
            paint.setStrokeWidth((int)(LINE_WIDTH * MainActivity.DP));
            paint.setStyle(Paint.Style.STROKE);
            knots -= 50;
            // Consecutive pennants are 12 dp apart, and the last one leaves 16 dp before the first
            // barb.
            if (knots >= 50) {
                yn -= (int)(12 * MainActivity.DP);
            } else {
                yn -= (int)(16 * MainActivity.DP);
            }
        }
        while (knots >= 10) {
            canvas.drawLine(x, yn, x - (int)(FLAG_WIDTH * MainActivity.DP), yn + (int)(FLAG_WIDTH / 3 * MainActivity.DP), paint);
            yn -= (int)(5 * MainActivity.DP);
            knots -= 10;
        }
        while (knots >= 5) {
            canvas.drawLine(x, yn, x - (int)(FLAG_WIDTH / 2 * MainActivity.DP), yn + (int)(FLAG_WIDTH / 6 * MainActivity.DP), paint);
            yn -= (int)(5 * MainActivity.DP);
            knots -= 5;
        }
        canvas.restore();
    }

    /**
     * Splits the route at great-circle midpoints until each piece measures under 180 by
     * GreatCircleMath.distance, then draws each piece straight, so long legs follow the curve. For
     * example, 700 splits into four pieces of 175. The stroke width is restored afterwards; colour
     * and style remain as set here.
     */
    void drawGreatCircleRecursive(Canvas canvas, int color, double lat0, double lon0, double lat1, double lon1) {
        if (GreatCircleMath.distance(lat0, lon0, lat1, lon1) < 180.0) {
            double line0Lat = lat0;
            double line0Lon = lon0;
            double line1Lat = lat1;
            double line1Lon = lon1;
            // Pieces crossing the antimeridian are unwrapped by adding 360 to the smaller
            // longitude; 170 and −170 become 170 and 190.
            if (Math.abs(line0Lon - line1Lon) > 180.0) {
                if (line0Lon < line1Lon) {
                    line0Lon += 360;
                } else {
                    line1Lon += 360;
                }
            }
            int x0 = (int)Math.round(coords2DisplayX(line0Lat, line0Lon, getMapWidth()));
            int y0 = (int)Math.round(coords2DisplayY(line0Lat, line0Lon, getMapHeight()));
            int x1 = (int)Math.round(coords2DisplayX(line1Lat, line1Lon, getMapWidth()));
            int y1 = (int)Math.round(coords2DisplayY(line1Lat, line1Lon, getMapHeight()));
            // When both ends are left of the map, the +360 copy is used instead.
            if (x0 < 0 && x1 < 0) {
                x0 = (int)Math.round(coords2DisplayX(line0Lat, line0Lon + 360.0, getMapWidth()));
                x1 = (int)Math.round(coords2DisplayX(line1Lat, line1Lon + 360.0, getMapWidth()));
            }
            Path path = new Path();
            path.moveTo(x0, y0);
            path.lineTo(x1, y1);
            float lastStrokeWidth = paint.getStrokeWidth();
            paint.setStrokeWidth((int)(4 * MainActivity.DP));
            paint.setPathEffect(null);
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(path, paint);
            paint.setStrokeWidth(lastStrokeWidth);
        } else {
            double nextLat = GreatCircleMath.midpointLatitude(lat0, lon0, lat1, lon1);
            double nextLon = GreatCircleMath.midpointLongitude(lat0, lon0, lat1, lon1);
            drawGreatCircleRecursive(canvas, color, lat0, lon0, nextLat, nextLon);
            drawGreatCircleRecursive(canvas, color, nextLat, nextLon, lat1, lon1);
        }
    }

    /**
     * Fills every polygon whose bounding box meets the window. A second pass with k=1 repeats with
     * longitudes +360 when the window extends past 180°, drawing the copy east of the
     * antimeridian. Each edge is clipped with intersectBox, which pins off-screen parts onto the
     * box border so fills stay closed.
     */
    void drawShapefilePolylineFilled(Canvas canvas, Shapefile shapefile, double minLatitude, double maxLatitude, double minLongitude, double maxLongitude, int[] box) {
        for (int k = 0; k <= 1; k++) {
            for (int i = 0; i < shapefile.polygonesArray.size(); i++) {
                ShapeBounds bounds = shapefile.polygonesBoundsArray.get(i);
                if ((k == 0 || maxLongitude > 180.0)
                        && maxLatitude >= bounds.minLatitude && minLatitude <= bounds.maxLatitude
                        && maxLongitude >= bounds.minLongitude + (k == 0 ? 0 : 360)
                        && minLongitude <= bounds.maxLongitude + (k == 0 ? 0 : 360)) {
                    Path path = new Path();
                    int lastX = 0;
                    int lastY = 0;
                    float[] polygonePoints = shapefile.polygonesArray.get(i);
                    final int pointCount = polygonePoints.length / 2;
                    for (int j = 0; j < pointCount; j++) {
                        double latitude = polygonePoints[j*2 + 0];
                        double longitude = polygonePoints[j*2 + 1] + (k == 0 ? 0 : 360);
                        // Latitude is kept within ±89.9° because the Mercator transform divides by
                        // 1−sin(lat), which is 0 at 90°.
                        latitude = Math.min(89.9, Math.max(-89.9, latitude));
                        int x = (int)coords2DisplayX(latitude, longitude, getMapWidth());
                        int y = (int)coords2DisplayY(latitude, longitude, getMapHeight());
                        if (j == 0) {
                            // An outside first point is not moved to; the path starts at the first
                            // clipped segment instead.
                            if (isPointInBox(x, y, box))
                                path.moveTo(x, y);
                            lastX = x;
                            lastY = y;
                        } else {
                            int[] cb = intersectBox(lastX, lastY, x, y, box);
                            if (path.isEmpty())
                                path.moveTo(cb[0], cb[1]);
                            else
                                path.lineTo(cb[0], cb[1]);
                            path.lineTo(cb[2], cb[3]);
                            lastX = x;
                            lastY = y;
                        }
                    }
                    path.close();
                    paint.setStrokeWidth(0);
                    paint.setPathEffect(null);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawPath(path, paint);
                }
            }
        }
    }

    /**
     * Uses the same clipping as the filled version but does not close the path, so outlines are
     * open polylines. Edges clamped onto the border are drawn along it, and the 10 px margin keeps
     * them off-screen.
     */
    void drawShapefilePolylineStroke(Canvas canvas, Shapefile shapefile, double minLatitude, double maxLatitude, double minLongitude, double maxLongitude, int[] box) {
        for (int k = 0; k <= 1; k++) {
            for (int i = 0; i < shapefile.polygonesArray.size(); i++) {
                ShapeBounds bounds = shapefile.polygonesBoundsArray.get(i);
                if ((k == 0 || maxLongitude > 180.0)
                        && maxLatitude >= bounds.minLatitude && minLatitude <= bounds.maxLatitude
                        && maxLongitude >= bounds.minLongitude + (k == 0 ? 0 : 360)
                        && minLongitude <= bounds.maxLongitude + (k == 0 ? 0 : 360)) {
                    Path path = new Path();
                    int lastX = 0;
                    int lastY = 0;
                    float[] polygonePoints = shapefile.polygonesArray.get(i);
                    final int pointCount = polygonePoints.length / 2;
                    for (int j = 0; j < pointCount; j++) {
                        double latitude = polygonePoints[j*2 + 0];
                        double longitude = polygonePoints[j*2 + 1] + (k == 0 ? 0 : 360);
                        latitude = Math.min(89.9, Math.max(-89.9, latitude));
                        int x = (int)coords2DisplayX(latitude, longitude, getMapWidth());
                        int y = (int)coords2DisplayY(latitude, longitude, getMapHeight());
                        if (j == 0) {
                            if (isPointInBox(x, y, box))
                                path.moveTo(x, y);
                            lastX = x;
                            lastY = y;
                        } else {
                            int[] cb = intersectBox(lastX, lastY, x, y, box);
                            if (path.isEmpty())
                                path.moveTo(cb[0], cb[1]);
                            else
                                path.lineTo(cb[0], cb[1]);
                            path.lineTo(cb[2], cb[3]);
                            lastX = x;
                            lastY = y;
                        }
                    }
                    paint.setPathEffect(null);
                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawPath(path, paint);
                }
            }
        }
    }

    /**
     * Screen x is half the width plus mapScale times the longitude offset from the centre. For
     * example, mapScale 75, centre 10° and width 1000 put longitude 12° at x 650. Latitude does
     * not affect x.
     */
    double coords2DisplayX(double lat, double lon, int width) {
        double x = mapScale * (lon - mapCenterLongitude);
        double y = mapScale * (mercatorCoords2Y(mapCenterLatitude) - mercatorCoords2Y(lat));
        return Math.round(width / 2 + x);
    }
    /**
     * Screen y comes from the difference in Mercator y, with north up; the centre latitude maps to
     * height/2.
     */
    double coords2DisplayY(double lat, double lon, int height) {
        double x = mapScale * (lon - mapCenterLongitude);
        double y = mapScale * (mercatorCoords2Y(mapCenterLatitude) - mercatorCoords2Y(lat));
        return Math.round(height / 2 + y);
    }

    /**
     * Returns Mercator y in degrees so it shares units with longitude: 0° gives 0, and 45° gives
     * about 50.5.
     */
    double mercatorCoords2Y(double lat) {
        // Mercator y = 0.5 * ln((1 + sin(phi)) / (1 - sin(phi))), returned in degrees
        double ans = 1.0 + Math.sin(Math.toRadians(lat));
        ans = Math.log(ans / (1.0 - Math.sin(Math.toRadians(lat))));
        return Math.toDegrees(0.5 * ans);
    }

    /**
     * Inverse of coords2DisplayY: the pixel offset from the middle divided by mapScale is
     * subtracted from the centre's Mercator y, and the result is converted back to latitude.
     */
    double display2CoordsLatitude(int y, int heightMap) {
        double ans = y;
        ans -= heightMap / 2;
        ans = ans / mapScale;
        ans = mercatorCoords2Y(mapCenterLatitude) - ans;
        return mercatorY2Coords(ans);
    }
    double display2CoordsLongitude(int x, int widthMap) {
        // Inverse of coords2DisplayX: the pixel offset from the middle divided by mapScale is
        // added to the centre longitude.
        double ans = x;
        ans -= widthMap / 2;
        ans = ans / mapScale + mapCenterLongitude;
        return ans;
    }
    // Reverse of mercatorCoords2Y
    double mercatorY2Coords(double y) {
        // Computes 2·atan(e^y) − π/2, with y converted to radians first.
        double ans = Math.toRadians(y);
        ans = Math.atan(Math.pow(2.7182818284, ans));
        return Math.toDegrees(2 * ans - Math.PI / 2);
    }
    double mapMercator2Latitude(int leftTopLat, double y, double zoomFactor) {
        // Converts a patch pixel row to latitude: the Mercator y of the patch top edge minus
        // y/zoomFactor, so zoomFactor is pixels per Mercator degree.
        return mercatorY2Coords(mercatorCoords2Y(leftTopLat) - y / zoomFactor);
    }
    double mapMercator2Longitude(int leftTopLon, double x, double zoomFactor) {
        // Converts a patch column to longitude linearly, at zoomFactor pixels per degree.
        return leftTopLon + x / zoomFactor;
    }
    double latitude2MapMercator(int leftTopLat, double latitude, double zoomFactor) {
        // Inverse of mapMercator2Latitude: the Mercator degrees below the top edge times
        // zoomFactor.
        return (mercatorCoords2Y(leftTopLat) - mercatorCoords2Y(latitude)) * zoomFactor;
    }
    double longitude2MapMercator(int leftTopLon, double longitude, double zoomFactor) {
        return (longitude - leftTopLon) * zoomFactor;
    }

    /**
     * Downsamples wide patches (factor 2 above 512 px, 4 above 1024) by taking every factor-th
     * value. Values are capped at 1, so the background uses only colours 0 and 1. For example, a
     * 1200×800 patch gives a 300×200 bitmap.
     */
    Bitmap radarGetPatchBGAsImage(int radarNr) {
        RadarPatch patch = radarPatches.get(radarNr);
        int factor = 1;
        if (patch.width > 512*2)
            factor = 4;
        else if (patch.width > 512)
            factor = 2;
        // Background only: values are clamped to the first two colors
        Bitmap ans = Bitmap.createBitmap(patch.width / factor, patch.height / factor, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < patch.height / factor; y++)
            for (int x = 0; x < patch.width / factor; x++)
                ans.setPixel(x, y, Style.radarColors[Math.min(1, patch.decoded[x*factor + y*factor*patch.width])]);
        return ans;
    }
    Bitmap radarGetPatchFGAsImage(int radarNr) {
        Bitmap ans;
        RadarPatch patch = radarPatches.get(radarNr);
        // Values of 2 and above are coloured, and 0 and 1 stay transparent so the background layer
        // shows through. Low-performance devices halve patches taller than 600 px.
        if (MainActivity.isLowPerformance() && patch.height > 600) {
            // Only every second pixel
            ans = Bitmap.createBitmap(patch.width / 2, patch.height / 2, Bitmap.Config.ARGB_8888);
            for (int y = 0; y < patch.height / 2; y++)
                for (int x = 0; x < patch.width / 2; x++) {
                    byte value = patch.decoded[y*2*patch.width + x*2];
                    if (value >= 2)
                        ans.setPixel(x, y, Style.radarColors[value]);
                    else
                        ans.setPixel(x, y, Color.TRANSPARENT);
                }
        } else {
            // Show all
            ans = Bitmap.createBitmap(patch.width, patch.height, Bitmap.Config.ARGB_8888);
            for (int y = 0; y < patch.height; y++)
                for (int x = 0; x < patch.width; x++) {
                    byte value = patch.decoded[y * patch.width + x];
                    if (value >= 2)
                        ans.setPixel(x, y, Style.radarColors[value]);
                    else
                        ans.setPixel(x, y, Color.TRANSPARENT);
                }
        }
        return ans;
    }

    Bitmap irGetPatchAsImage(int irNr) {
        IRPatch patch = irPatches.get(irNr);
        int factor = 1;
        // For example, a 1500 px wide patch uses factor 2 on normal devices and factor 4 on
        // low-performance ones. Zero values are not set.
        if (MainActivity.isLowPerformance() && patch.width > 1024)
            factor = 4;
        else if (MainActivity.isLowPerformance() && patch.width > 512)
            factor = 2;
        else if (patch.width > 1024)
            factor = 2;
        Bitmap ans = Bitmap.createBitmap(patch.width / factor, patch.height / factor, Bitmap.Config.ARGB_8888);
            for (int y = 0; y < patch.height / factor; y++)
                for (int x = 0; x < patch.width / factor; x++) {
                    byte value = patch.decoded[x*factor + y*factor*patch.width];
                    if (value > 0)
                        ans.setPixel(x, y, Style.irColors[value]);
                }
        return ans;
    }

    // Draws a white border around the non-transparent areas of the image
    static Bitmap irMarkPatchBorders(Bitmap bitmap_orig) {
        // Outlines coloured regions in white. Coloured pixels on the image edge become white,
        // transparent pixels with a coloured 4-neighbour become white, and other coloured pixels
        // are copied. The result is a new bitmap; the caller recycles the input.
        int irw = bitmap_orig.getWidth();
        int irh = bitmap_orig.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(irw, irh, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < irh; y++)
            for (int x = 0; x < irw; x++) {
                int pixel = bitmap_orig.getPixel(x, y);
                if (x == 0 && pixel != 0)
                    bitmap.setPixel(x, y, Color.WHITE);
                else if (x == irw - 1 && pixel != 0)
                    bitmap.setPixel(x, y, Color.WHITE);
                else if (y == 0 && pixel != 0)
                    bitmap.setPixel(x, y, Color.WHITE);
                else if (y == irh - 1 && pixel != 0)
                    bitmap.setPixel(x, y, Color.WHITE);
                else if (pixel == 0 &&
                        ((x < irw - 1 && bitmap_orig.getPixel(x + 1, y) != 0) ||
                        (x > 0 && bitmap_orig.getPixel(x - 1, y) != 0) ||
                        (y < irh - 1 && bitmap_orig.getPixel(x, y + 1) != 0) ||
                        (y > 0 && bitmap_orig.getPixel(x, y - 1) != 0)))
                    bitmap.setPixel(x, y, Color.WHITE);
                else if (pixel != 0)
                    bitmap.setPixel(x, y, pixel);
            }
        return bitmap;
    }

	/**
	 * Samples every 4th value in both directions and maps it to radar colour 0 or 1.
	 */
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

	
	/**
	 * Parses the header in Data.gfsPatchRaw, checks that the encoded sections fit, decodes three
	 * streams and rebuilds the direction, speed and temperature grids. The top two bits of byte 0
	 * select the header layout: 0 means a packed 12-byte header, anything else a 28-byte header
	 * with whole-byte fields.
	 */
	void gfsDecode() {
		int  gfsOffset;
		int  gfsEncoding = Util.byte2Int(Data.gfsPatchRaw[0]) >> 6;
		int  gfsWindDirEncodedLength;
		int  gfsWindSpeedEncodedLength;
		int  gfsTempEncodedLength;
		
		if (gfsEncoding == 0) { // decode packed bit-field header
			// Fields cross byte boundaries. For example, the day takes bits 0–3 of byte 1 as its
			// upper four bits and bit 7 of byte 2 as its lowest bit.
			gfsPatchTimestampYear 	= Util.byte2Int(Data.gfsPatchRaw[0]) & 0x3f;
			gfsPatchTimestampMonth 	= Util.byte2Int(Data.gfsPatchRaw[1]) >> 4;
			gfsPatchTimestampDay  	= (Util.byte2Int(Data.gfsPatchRaw[1]) << 1 & 0x1f) + (Util.byte2Int(Data.gfsPatchRaw[2])>> 7);
			gfsPatchTimestampHour 	= Util.byte2Int(Data.gfsPatchRaw[2]) >> 1 & 0x3f;
			gfsPatchTimestampMinute = (Util.byte2Int(Data.gfsPatchRaw[2]) << 5 & 0x20) + (Util.byte2Int(Data.gfsPatchRaw[3])>> 3);
			// Scale and level count are stored minus one.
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
			// Timestamp fields are single bytes; longitude, width and height are big-endian 16-bit
			// values; section lengths are big-endian 32-bit values.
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
		// The section end is summed as a long so three large lengths cannot overflow an int. The
		// check also rejects negative sizes and cell counts beyond int range. Rejection sets
		// gfsLevelCount to 0, which stops wind drawing and the spinner.
		long gfsEncodedEnd = (long)gfsOffset + gfsWindDirEncodedLength + gfsWindSpeedEncodedLength + gfsTempEncodedLength;
		if (gfsWidth < 0 || gfsHeight < 0 || gfsCellCount > Integer.MAX_VALUE
				|| gfsWindDirEncodedLength < 0 || gfsWindSpeedEncodedLength < 0 || gfsTempEncodedLength < 0
				|| gfsEncodedEnd > Data.gfsPatchRawLength || gfsEncodedEnd > Data.gfsPatchRaw.length) {
			gfsLevelCount = 0;
			return;
		}
		
		// wind dir
		gfsWindDir = new int[gfsWidth*gfsHeight*gfsLevelCount];
		// Each stream is decoded from its own offset and length into one value per cell, using its
		// own model table from GFSBriefing. The offset then moves past the section.
		byte[] gfsWindDirByte = GFSDataCoder.decode(Data.gfsPatchRaw, gfsOffset, gfsWindDirEncodedLength, gfsWidth*gfsHeight*gfsLevelCount, GFSBriefing.windDirStatModelCumul);
		gfsOffset += gfsWindDirEncodedLength;
		
		// wind speed
		gfsWindSpeed = new int[gfsWidth*gfsHeight*gfsLevelCount];
		byte[] gfsWindSpeedByte = GFSDataCoder.decode(Data.gfsPatchRaw, gfsOffset, gfsWindSpeedEncodedLength, gfsWidth*gfsHeight*gfsLevelCount, GFSBriefing.windSpeedStatModelCumul);
		gfsOffset += gfsWindSpeedEncodedLength;

		gfsTemp = new int[gfsWidth*gfsHeight*gfsLevelCount];
		byte[] gfsTempByte = GFSDataCoder.decode(Data.gfsPatchRaw, gfsOffset, gfsTempEncodedLength, gfsWidth*gfsHeight*gfsLevelCount, GFSBriefing.tempStatModelCumul);
		gfsOffset += gfsTempEncodedLength;

		// Every decoded stream must supply at least one value per cell.
		if (gfsWindDirByte.length < gfsCellCount || gfsWindSpeedByte.length < gfsCellCount || gfsTempByte.length < gfsCellCount) {
			gfsLevelCount = 0;
			return;
		}

		// de-serpentine decoded delta-coded data sets
		int decHeadPosition = 0;
		// Values are deltas in serpentine order. Layers alternate top-down and bottom-up, and rows
		// alternate left-right and right-left, with rowCount carried across layers. Each running
		// sum wraps: direction mod 24 stored ×15°, speed mod 40 stored ×5, temperature mod 128
		// stored as (v−64)×2. For example, direction 23 plus delta 2 gives 1, stored as 15.
		int rowCount = 0;
		int lastWDir = 0;
		int lastWSpd = 0;
		int lastTemp = 0;
		for (int dy=0; dy < gfsLevelCount; dy++) {
			int y = (dy % 2 == 0) ? 0 : gfsHeight-1;
			for (;(y < gfsHeight) && (y >= 0); y += (dy%2==0) ? 1 : -1) {
				int x = (rowCount % 2 == 0) ? 0 : gfsWidth-1;
				for (;(x < gfsWidth) && (x >= 0); x += (rowCount%2==0) ? 1 : -1) {
					lastWDir = (lastWDir + gfsWindDirByte[decHeadPosition]) %24;
					lastWSpd = (lastWSpd + gfsWindSpeedByte[decHeadPosition]) % 40;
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
		// The old spinner is removed through the UI thread and a posted Handler, so the next draw
		// builds one listing the new levels. The selected index was clamped first, so index 5 with
		// 3 levels becomes 2.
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
		// Clips by ordering the endpoints by x and cutting at the left and right edges, then
		// ordering by y and cutting at the top and bottom; flipped restores the original order.
		// Segments fully beyond an edge are clamped onto it instead of dropped, so fills keep
		// running along the border. For example, box [-10,-10,110,110] and (50,50)–(150,50) give
		// (50,50)–(110,50).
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
			// Moves y0 along the line to x = box[0] using the slope; the result is truncated to an
			// int.
			double m = (double)(y1-y0)/(double)(x1-x0);
			y0 = y0 + (int)(((double)box[0]-(double)x0) * m);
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
			// Moves x0 along the line to y = box[1] using the inverse slope.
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
		// Box order is left, top, right, bottom.
		return (x >= box[0]) && (x <= box[2]) && (y >= box[1]) && (y <= box[3]);
	}
	/**
	 * Spinner adapter with white text on grey. Drop-down rows use a larger text size than the
	 * closed spinner, both scaled by DP.
	 */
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
	        // Reuses convertView when given and otherwise inflates the platform simple item
	        // layout.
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
	
	/**
	 * Doubles both dimensions with the EPX rule. Every pixel becomes a 2×2 block, and for interior
	 * pixels a corner takes a neighbour's colour when the two neighbours next to that corner match
	 * and the opposite ones differ, smoothing diagonal edges. Border pixels stay plain blocks.
	 */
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
	                	// For the top-right and bottom-left corners the diagonal neighbour is
	                	// checked too; if it equals P, the corner keeps P instead of the neighbour
	                	// colour.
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
	


	/**
	 * Returns yellow when the wind/temperature timestamp is more than 240 minutes from now in
	 * either direction, otherwise -1 (opaque white). It also returns -1 when there is no data.
	 */
	int mapGetGFSLabelColor() {
		if (gfsPatchTimestampMinute >= 0 && Data.gfsPatchRawLength > 0) {
			int localMinutes = MainActivity.getUTCMinutesSince2000();
			int decMinutes = Util.date2MinutesSince2000(gfsPatchTimestampYear+2000, gfsPatchTimestampMonth, gfsPatchTimestampDay, gfsPatchTimestampHour, gfsPatchTimestampMinute);
			// highlight data older than 4 hours
			return  (Math.abs(decMinutes - localMinutes) > 4*60) ? 0xFFDCDC00 : -1;
		} else
			return -1;
	}

	/**
	 * Returns yellow when the minima timestamp is more than 40 minutes from now in either
	 * direction, otherwise -1. It also returns -1 when there is no data.
	 */
	int mapGetMinimaLabelColor() {
		if (minimaTimestampMinute >= 0 && Data.minimaLength > 0) {
			int localMinutes = MainActivity.getUTCMinutesSince2000();
			int decMinutes = Util.date2MinutesSince2000(minimaTimestampYear+2000, minimaTimestampMonth, minimaTimestampDay, minimaTimestampHour, minimaTimestampMinute);
			// highlight data older than 40 minutes
			return  (Math.abs(decMinutes - localMinutes) > 40) ? 0xFFDCDC00 : -1;
		} else
			return -1;
	}
}
