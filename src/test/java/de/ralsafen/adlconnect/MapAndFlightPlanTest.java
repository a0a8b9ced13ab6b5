/*
 * Tests the moving map, the flight-plan list with its dialogs, and plan import, each time starting
 * the app through AppHost after freshProcess has reset the static MainActivity, MovingMapView and
 * Data fields. render draws the map into an ARGB bitmap and count tallies pixels of one exact
 * colour, so each map layer is checked by its colour. The FPL helpers tap list rows, dialog
 * buttons and positive buttons. plan() then checks the names, the active waypoint, a raised
 * fplSerial and the bytes of adl_fpl_.bin, and moves the serial field forward, so every edit must
 * be followed by exactly one plan() call. importFile runs ImportFPLActivity on its own with
 * MainActivity.mainActivity cleared.
 */
package de.ralsafen.adlconnect;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Moving map, FPL list and dialog, FPL import: each from the program's start (AppHost). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapAndFlightPlanTest {
	MainActivity app;
	MovingMapView map;
	ListView list;
	int serial;

	@Before
	public void freshProcess() {
		// the static state a fresh process holds (earlier tests in this JVM leave theirs)
		MainActivity.adlType = 0;
		MainActivity.dataGPSSignalQualityBars = 0;
		MainActivity.mapDisplayAHRS = MainActivity.mapDisplayWind = MainActivity.mapDisplayTemp = false;
		MainActivity.mapDisplayRadar = MainActivity.mapDisplayIR = MainActivity.mapDisplayStrike = true;
		MainActivity.mapDisplayMinima = MainActivity.mapDisplayTraffic = true;
		MainActivity.mapDisplayFPLList = false;
		MainActivity.mapDisplayDCRL = 0;
		MovingMapView.animationStartTimestamp = -1;
		// Clears the weather patches held in memory, so no radar, IR, strike or GFS data from an
		// earlier test is drawn.
		Data.dataClearMemoryRadar();
		Data.dataClearMemoryIR();
		Data.dataClearMemoryStrike();
		Data.dataClearMemoryGFS();
		Data.fplLength = 0;
		Data.fplActiveWpt = -1;
		Data.fplAviationIn = 0;
	}

	@After
	public void stop() {
		AppHost.stop();
		MainActivity.lastStateAnswerTimestamp = MainActivity.lastTrafficAnswerTimestamp = -1; // defaults, for later classes
	}

	void launch() throws Exception {
		// Without a device the link starts the serials again from 1 (WLAN: no STATE answer for
		// 20 s); a STATE answer "just now" keeps fplSerial still while a test edits the plan.
		MainActivity.lastStateAnswerTimestamp = System.currentTimeMillis() + 600000;
		// The device link gets a port from AppHost.unusedPort, so no device answers it.
		int port = AppHost.unusedPort();
		app = AppHost.start(port);
		map = (MovingMapView) app.findViewById(R.id.moving_map);
		list = (ListView) app.findViewById(R.id.list_fpl);
	}

	/**
	 * Draws at the view's current size. runFor afterwards lets work started by the draw run, such
	 * as the builder's thread and the map.conf write.
	 */
	Bitmap render() {
		Bitmap b = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(b));
		AppHost.runFor(50);
		return b;
	}

	/**
	 * Counts only exact ARGB matches, so anti-aliased edge pixels of a shape are not counted; the
	 * thresholds below allow for this.
	 */
	static int count(Bitmap b, int color) {
		int n = 0;
		for (int x = 0; x < b.getWidth(); x++)
			for (int y = 0; y < b.getHeight(); y++)
				n += b.getPixel(x, y) == color ? 1 : 0;
		return n;
	}

	@Test
	public void mapDrawsBaseMapAndDatabase() throws Exception {
		launch();
		MovingMapView.mapScale = 400;
		MovingMapView.mapCenterLatitude = 50.0;
		MovingMapView.mapCenterLongitude = 8.75; // Frankfurt left of the status box
		Bitmap b = render();
		assertTrue("land (shapefile)", count(b, 0xFF7E9521) > 1000);
		assertTrue("airport icon", count(b, 0xFF286EE6) > 0);
		assertTrue("VOR icon", count(b, 0xFF28C83C) > 0);
		assertTrue("place name", count(b, 0xFF666666) > 0);
		MainActivity.mapDisplayDCRL = 4; // declutter: no navaids, no places
		b = render();
		assertEquals(0, count(b, 0xFF28C83C));
		assertEquals(0, count(b, 0xFF666666));
		// Declutter is reset before the empty-patch case, so navaids and places are drawn again.
		MainActivity.mapDisplayDCRL = 0;

		// a radar patch without pixels: building its image fails, and the builder lets go of
		// the radar counter
		byte[] empty = new byte[14];
		empty[1] = empty[2] = 1; // V1 radar of 1 January, 0 x 0
		// The patch goes into the radar store the same way received data does, so the next render
		// tries to build its image.
		Data.dataRadarCopy(empty, 0, empty.length, null);
		render();
		AppHost.runFor(500); // the builder's thread
		// radarPatchesLock returning to 0 shows that the failed builder released the radar
		// counter.
		assertTrue(AppHost.waitFor(1000, () -> MainActivity.radarPatchesLock == 0));
		MovingMapView.mapCenterLongitude = -179.9; // the window reaches past -180, beyond every record
		// This render only has to finish without throwing.
		render();
	}

	@Test
	@Config(qualifiers = "xlarge-port") // the tablet's status box
	public void internetUpdateMessageShowsInStatusBox() throws Exception {
		app = AppHost.startOffDeviceNetwork(AppHost.unusedPort());
		map = (MovingMapView) app.findViewById(R.id.moving_map);
		// Both renders run after wlanState reads WLAN_UNKNOWN_WLAN, so they see the same link
		// state and only the message differs.
		assertTrue(AppHost.waitFor(3000, () -> MainActivity.wlanState == MainActivity.WLAN_UNKNOWN_WLAN));
		MainActivity.internetUpdateWXRunning = true;
		// The flag is set for both renders and only the text changes, so any difference in the
		// cropped quarter comes from the message.
		MainActivity.internetUpdateWXMsg = "";
		Bitmap blank = render();
		MainActivity.internetUpdateWXMsg = "Downloading";
		Bitmap shown = render();
		MainActivity.internetUpdateWXRunning = false;
		int w = map.getWidth() / 2, h = map.getHeight() / 2; // the box's quarter (the bottom left can change)
		assertFalse(Bitmap.createBitmap(blank, w, 0, w, h).sameAs(Bitmap.createBitmap(shown, w, 0, w, h)));
	}

	/**
	 * Builds one pointer per x,y pair, with ids 0 to n-1 and both times set to now. touch(MOVE,
	 * 50, 200, 250, 200) gives two pointers 200 px apart.
	 */
	static MotionEvent touch(int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long t = SystemClock.uptimeMillis();
		return MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void panAndPinchZoom() throws Exception {
		launch();
		MovingMapView.mapScale = 100;
		MovingMapView.mapCenterLatitude = 50;
		MovingMapView.mapCenterLongitude = 10;
		map.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		// The finger moves 100 px right and 50 px down.
		map.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 200, 150));
		map.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 200, 150));
		assertEquals(9.0, MovingMapView.mapCenterLongitude, 0.01); // dragged 100 px east at 100 px/deg
		assertTrue(MovingMapView.mapCenterLatitude > 50.2); // and down
		map.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 200));
		// The second finger's DOWN carries its pointer index 1 shifted into the action.
		map.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 200, 200, 200));
		map.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 200, 250, 200));
		assertEquals(200, MovingMapView.mapScale, 0.01); // fingers 100 -> 200 px apart
	}

	void menu(int id) {
		// Selects the item as the options menu would; assertTrue requires the activity to report
		// it as handled.
		assertTrue(app.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(app).getOptionsMenu().findItem(id)));
		AppHost.runFor(20);
	}

	static void confirm() {
		// Presses the positive button of the most recently shown AlertDialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.runFor(20);
	}

	@Test
	public void menuToggles() throws Exception {
		launch();
		ConfigFragment.copyAllDataFilesFromResource2Docs(); // sample data: strikes to delete
		assertFalse(MovingMapView.strikePatches.isEmpty());
		// Each item toggles once from the freshProcess values: AHRS, wind and temperature turn on,
		// radar, IR, strike and minima turn off, and declutter goes from 0 to 1.
		for (int id : new int[] {R.id.menu_map_ahrs, R.id.menu_map_radar, R.id.menu_map_ir, R.id.menu_map_strike,
				R.id.menu_map_wind, R.id.menu_map_temp, R.id.menu_map_minima, R.id.menu_map_dclr})
			menu(id);
		assertArrayEquals(new boolean[] {true, false, false, false, true, true, false},
				new boolean[] {MainActivity.mapDisplayAHRS, MainActivity.mapDisplayRadar, MainActivity.mapDisplayIR,
						MainActivity.mapDisplayStrike, MainActivity.mapDisplayWind, MainActivity.mapDisplayTemp,
						MainActivity.mapDisplayMinima});
		assertEquals(1, MainActivity.mapDisplayDCRL);

		int width = map.getWidth();
		menu(R.id.menu_fpl); // the list takes 100 dp from the map
		// One pixel of tolerance allows for rounding 100 dp to pixels.
		assertEquals(width - 100 * MainActivity.DP, map.getWidth(), 1);
		menu(R.id.menu_fpl);
		assertEquals(width, map.getWidth());

		menu(R.id.menu_map_legend);
		Dialog legend = ShadowDialog.getLatestDialog();
		assertTrue(legend.isShowing());
		legend.findViewById(R.id.mavingmapLegendButtonCancel).performClick();
		assertFalse(legend.isShowing());

		menu(R.id.menu_map_deletewx);
		confirm();
		assertTrue(MovingMapView.strikePatches.isEmpty());
		// Deleting weather clears the strike patches in memory and also removes the stored strike
		// file.
		assertFalse(new File(app.getFilesDir(), "adl_str0.bin").exists());

		assertTrue(AppHost.waitFor(3000, () -> MainActivity.wlanState != MainActivity.WLAN_UNKNOWN_WLAN));
		// fplSerial is read only after wlanState has left WLAN_UNKNOWN_WLAN.
		int serial = MainActivity.fplSerial;
		menu(R.id.menu_map_fplin);
		confirm(); // "Activate FPL IN"
		assertEquals(1, Data.fplAviationIn);
		menu(R.id.menu_map_fplin);
		assertEquals(0, Data.fplAviationIn);
		// Turning FPL IN on and then off again raises fplSerial by 4 in total.
		assertEquals(serial + 4, MainActivity.fplSerial);
	}

	static void copyAsset(String asset, String file, int minute) throws Exception {
		// minute -1 keeps the asset's bytes unchanged.
		byte[] b = Util.getData(RuntimeEnvironment.getApplication().getAssets().open("SDCardImage/" + asset));
		if (minute >= 0)
			b[4] = (byte) minute; // the old strike layout's minute byte
		try (FileOutputStream out = MainActivity.mainActivity.openFileOutput(file, 0)) {
			out.write(b);
		}
	}

	@Test
	public void weatherAnimationPlay() throws Exception {
		launch();
		copyAsset("adl_str0.bin", "adl_str0.bin", 20);
		copyAsset("adl_str0.bin", "adl_str1.bin", 10); // the same strikes 10 minutes earlier
		Data.dataReadStrike();
		// The two files give two strike patches, with minutes 20 and 10.
		assertEquals(2, MovingMapView.strikePatches.size());
		MainActivity.mainActivity.openFileOutput("adl_rad_v24_0.bin", 0).close(); // left empty by a failed write
		// The empty radar file is read as well, and the animation below still starts and stops.
		Data.dataReadRadar();
		render();
		assertEquals("Play", map.playButton.getText().toString());
		map.playButton.performClick();
		assertEquals("Stop", map.playButton.getText().toString());
		// each cycle starts on the oldest frame
		assertTrue(AppHost.waitFor(6000, () -> MovingMapView.strikeAnimationIndex == 1));
		map.playButton.performClick();
		// Stop resets the animation: the start timestamp goes back to -1 and the strike index to
		// 0.
		assertEquals(-1, MovingMapView.animationStartTimestamp);
		assertEquals(0, MovingMapView.strikeAnimationIndex);
	}

	@Test
	public void gfsLevelSpinnerAndMapConfKeptAcrossRestart() throws Exception {
		launch();
		copyAsset("adl_gfs0.bin", "adl_gfs0.bin", -1);
		MovingMapView.gfsSelectedLayerIndex = 0;
		Data.dataReadGFS();
		MainActivity.mapDisplayWind = true;
		render();
		Spinner levels = map.levelSpinner;
		assertTrue(levels.getCount() > 1);
		// Item 1 is labelled with the level one above gfsStartLevel, so the spinner lists levels
		// upward from gfsStartLevel.
		assertEquals("W/C FL" + MovingMapView.gfsFL[MovingMapView.gfsStartLevel + 1], levels.getItemAtPosition(1));
		levels.setSelection(1);
		AppHost.runFor(50);
		assertEquals(1, MovingMapView.gfsSelectedLayerIndex);

		MovingMapView.mapScale = 321;
		MovingMapView.mapCenterLatitude = 48.5;
		MovingMapView.mapCenterLongitude = 9.5;
		MainActivity.mapDisplayRadar = false;
		MainActivity.mapDisplayDCRL = 3;
		render(); // each draw writes map.conf
		AppHost.stop();
		// freshProcess resets the statics a new process starts with. Zeroing the position and the
		// layer index as well means the values checked after launch can only come from map.conf.
		freshProcess();
		MovingMapView.mapScale = MovingMapView.mapCenterLatitude = MovingMapView.mapCenterLongitude = 0;
		MovingMapView.gfsSelectedLayerIndex = 0;
		launch();
		assertArrayEquals(new double[] {321, 48.5, 9.5}, new double[] {MovingMapView.mapScale,
				MovingMapView.mapCenterLatitude, MovingMapView.mapCenterLongitude}, 0);
		assertFalse(MainActivity.mapDisplayRadar);
		assertTrue(MainActivity.mapDisplayWind);
		assertEquals(3, MainActivity.mapDisplayDCRL);
		assertEquals(1, MovingMapView.gfsSelectedLayerIndex);
	}

	// ---------------- FPL list and dialog ----------------

	void row(int position) {
		// Builds a new row view from the adapter and clicks its title button, as a tap on that row
		// would.
		list.getAdapter().getView(position, null, list).findViewById(R.id.title_fpl).performClick();
		AppHost.runFor(20);
	}

	void option(int row, int button) {
		row(row);
		// The row tap opens the waypoint options dialog, and the chosen button is pressed in it.
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		AppHost.runFor(20);
	}

	static void enter(String waypoint) {
		// Types into the EditText of the latest alert dialog and confirms it.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(waypoint);
		confirm();
	}

	static String names() {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < Data.fplLength; i++)
			s.append(i > 0 ? " " : "").append(Util.byte2StrNullTerminated(Data.fplNames[i]));
		return s.toString();
	}

	/** The plan reads as expected, the edit bumped fplSerial and adl_fpl_.bin holds it. */
	void plan(String expected, int active) throws Exception {
		assertEquals(expected, names());
		assertEquals(active, Data.fplActiveWpt);
		assertTrue(MainActivity.fplSerial > serial);
		serial = MainActivity.fplSerial;
		byte[] file = Files.readAllBytes(new File(app.getFilesDir(), "adl_fpl_.bin").toPath());
		// Byte 24 of the file holds the waypoint count and byte 1 the active index. The (byte)
		// cast keeps -1 comparable with the signed byte read back.
		assertEquals(Data.fplLength, file[24]);
		assertEquals((byte) active, file[1]);
	}

	@Test
	@Config(qualifiers = "xlarge-port") // tablet layouts; the other tests run the phone ones
	public void flightPlanListAndDialog() throws Exception {
		launch();
		serial = MainActivity.fplSerial;
		row(0); // the "_ _ _ _" row appends
		enter("EDDF");
		plan("EDDF", -1);
		// Row 1 is now the append row.
		row(1);
		enter("EDDM");
		// Insert Before on EDDM gives EDDF AGB EDDM. Insert After on row 1, now AGB, then puts
		// SULUS between AGB and EDDM; the lowercase entry is stored uppercase.
		option(1, R.id.fplButtonInsertBefore);
		enter("AGB");
		option(1, R.id.fplButtonInsertAfter);
		enter("sulus");
		plan("EDDF AGB SULUS EDDM", -1);
		// SULUS takes its coordinates from the database.
		assertEquals(10.2, Data.fplLon[2], 1e-6);
		option(2, R.id.fplButtonDirectTo);
		plan("EDDF AGB SULUS EDDM", 2);
		// Deleting row 0 moves the active index from 2 to 1, so it still points at SULUS.
		option(0, R.id.fplButtonDeleteWaypoint);
		confirm();
		plan("AGB SULUS EDDM", 1);
		// Inverting keeps SULUS in the middle, so the active index stays 1.
		option(0, R.id.fplButtonInvertFPL);
		confirm();
		plan("EDDM SULUS AGB", 1);
		option(1, R.id.fplButtonDeleteFPLAfter);
		confirm();
		plan("EDDM SULUS", 1);
		// Deleting the waypoint before SULUS moves the active index from 1 to 0.
		option(1, R.id.fplButtonDeleteFPLBefore);
		confirm();
		plan("SULUS", 0);
		// Deleting the whole plan sets the active index back to -1.
		option(0, R.id.fplButtonDeleteFPL);
		confirm();
		plan("", -1);
		assertEquals(1, list.getAdapter().getCount()); // the "_ _ _ _" row only
	}

	@Test
	public void exportSharesFlightplanThroughFileProvider() throws Exception {
		launch();
		// The two points are written straight into Data, so no dialog edit is involved.
		Data.fplLength = 2;
		Util.stringToByteNullTerminated("RILAX", Data.fplNames[0]);
		Data.fplLat[0] = 49.7;
		Data.fplLon[0] = 8.35;
		Util.stringToByteNullTerminated("FFM", Data.fplNames[1]);
		Data.fplLat[1] = 50.053611;
		Data.fplLon[1] = 8.637222;
		option(0, R.id.fplButtonSkyDemon);
		Intent share = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, share.getAction());
		// The file is shared through the app's FileProvider as a content: Uri with read permission
		// granted.
		assertEquals("content://de.ralsafen.adlconnect.provider/external_files/skydemon.flightplan", share.getData().toString());
		assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		try (Cursor c = app.getContentResolver().query(share.getData(), null, null, null, null)) {
			assertTrue(c.moveToFirst()); // the provider serves the file
			assertEquals("skydemon.flightplan", c.getString(0));
		}
		String xml = new String(Files.readAllBytes(new File(app.getFilesDir(), "external_files/skydemon.flightplan").toPath()), StandardCharsets.UTF_8);
		// Captures the latitude and longitude text that follows each Start= or To= attribute.
		Matcher m = Pattern.compile("(?:Start|To)=\"(\\S+) (\\S+)\"").matcher(xml);
		for (int i = 0; i < 2; i++) { // each point to 0.01 s of arc
			assertTrue(xml, m.find());
			// 3e-6 degrees is just over 0.01 seconds of arc, since 0.01 / 3600 ≈ 2.8e-6.
			assertEquals(xml, Data.fplLat[i], ImportFPLActivity.parseLatLonSkyDemon(m.group(1)), 3e-6);
			assertEquals(xml, Data.fplLon[i], ImportFPLActivity.parseLatLonSkyDemon(m.group(2)), 3e-6);
		}
	}

	// ---------------- FPL import ----------------

	/** Opens the file with ImportFPLActivity as a file manager would, the app not running. */
	static Intent importFile(String name, String content) throws Exception {
		MainActivity.mainActivity = null;
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		// The file is written to the cache directory and opened as a file: Uri in an ACTION_VIEW
		// intent.
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		ImportFPLActivity importer = Robolectric.buildActivity(ImportFPLActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get();
		// The importer finishes during setup and starts MainActivity next.
		assertTrue(importer.isFinishing());
		Intent next = shadowOf(importer).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		return next;
	}

	@Test
	public void importGpxFplAndFlightplan() throws Exception {
		// activeIndex 1 becomes fplActiveWpt 1. Names are uppercased, and "SULUS point" is cut to
		// its first word.
		importFile("route.gpx", "<?xml version=\"1.0\"?><gpx version=\"1.1\"><rte activeIndex=\"1\" activeStartLat=\"49.5\" activeStartLon=\"8.5\">"
				+ "<rtept lat=\"50.033333\" lon=\"8.570556\"><name>eddf</name></rtept>"
				+ "<rtept lat=\"48.9\" lon=\"10.2\"><name>SULUS point</name></rtept></rte></gpx>");
		assertEquals("EDDF SULUS", names());
		assertEquals(1, Data.fplActiveWpt);
		assertEquals(10.2, Data.fplLon[1], 1e-9);
		assertTrue(MainActivity.fplImportedFromFile);

		// The plan follows the route's order, FFM then EDFE, rather than the waypoint table's
		// order. With no active leg given, the active index is -1.
		importFile("route.fpl", "<?xml version=\"1.0\"?><flight-plan xmlns=\"http://www8.garmin.com/xmlschemas/FlightPlan/v1\"><waypoint-table>"
				+ "<waypoint><identifier>EDFE</identifier><type>AIRPORT</type><country-code>ED</country-code><lat>49.960833</lat><lon>8.643611</lon></waypoint>"
				+ "<waypoint><identifier>FFM</identifier><type>VOR</type><country-code>ED</country-code><lat>50.053611</lat><lon>8.637222</lon></waypoint>"
				+ "</waypoint-table><route><route-name>EDFE FFM</route-name>"
				+ "<route-point><waypoint-identifier>FFM</waypoint-identifier><waypoint-type>VOR</waypoint-type><waypoint-country-code>ED</waypoint-country-code></route-point>"
				+ "<route-point><waypoint-identifier>EDFE</waypoint-identifier><waypoint-type>AIRPORT</waypoint-type><waypoint-country-code>ED</waypoint-country-code></route-point>"
				+ "</route></flight-plan>");
		assertEquals("FFM EDFE", names());
		assertEquals(-1, Data.fplActiveWpt);

		// as the FPL export writes it: an unknown first point starts the active leg, the others
		// take their names from the database by position, or their number
		importFile("route.flightplan", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<DivelementsFlightPlanner>\r\n"
				+ "<PrimaryRoute CourseType=\"GreatCircle\" Level=\"2000\" Start=\"N500000.00 E0080000.00\">\r\n"
				+ "<RhumbLineRoute Level=\"2000\" To=\"N494200.00 E0082100.00\"/>\r\n"
				+ "<RhumbLineRoute Level=\"2000\" To=\"N500312.99 E0083813.99\"/>\r\n"
				+ "<RhumbLineRoute Level=\"2000\" To=\"N490000.00 E0090000.00\"/>\r\n"
				+ "</PrimaryRoute>\r\n</DivelementsFlightPlanner>\r\n");
		assertEquals("RILAX FFM 03", names());
		assertEquals(0, Data.fplActiveWpt);
		assertEquals(50.0, Data.fplActiveStartLat, 1e-9);

		launch(); // MainActivity reads the imported plan into its FPL list
		// Three waypoints plus the "_ _ _ _" append row.
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("FFM", ((Button) list.getAdapter().getView(1, null, list).findViewById(R.id.title_fpl)).getText().toString());
	}

	// ---------------- rules and error paths ----------------

	@Test
	public void unknownWaypointIsRefused() throws Exception {
		launch();
		serial = MainActivity.fplSerial;
		row(0);
		enter("XYZ");
		// A refused waypoint adds nothing and leaves fplSerial unchanged.
		assertEquals("The waypoint XYZ is unknown", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(0, Data.fplLength);
		assertEquals(serial, MainActivity.fplSerial);

		// a full plan takes no more: Insert After on its last row leaves it as it is
		Data.fplLength = 50;
		// With fplLength at 50, the adapter count shows the largest plan the list allows, so full
		// is that cap.
		int full = list.getAdapter().getCount(); // the cap: no "_ _ _ _" row
		Data.fplLength = full;
		for (int i = 0; i < full; i++)
			Util.stringToByteNullTerminated("W" + i, Data.fplNames[i]);
		option(full - 1, R.id.fplButtonInsertAfter);
		enter("EDDF");
		// The count, the last name and the serial are all unchanged.
		assertEquals(full, Data.fplLength);
		assertEquals("W" + (full - 1), Util.byte2StrNullTerminated(Data.fplNames[full - 1]));
		assertEquals(serial, MainActivity.fplSerial);
	}

	@Test
	public void fplInputActiveBlocksEditing() throws Exception {
		launch();
		// Waiting for the link state first means fplSerial and the link are settled before FPL IN
		// is forced on.
		assertTrue(AppHost.waitFor(3000, () -> MainActivity.wlanState != MainActivity.WLAN_UNKNOWN_WLAN));
		Data.fplAviationIn = 1;
		Data.fplLength = 1;
		Util.stringToByteNullTerminated("EDDF", Data.fplNames[0]);
		// While FPL IN is active the list offers no append row.
		assertEquals(1, list.getAdapter().getCount()); // no "_ _ _ _" row
		int shown = ShadowDialog.getShownDialogs().size();
		row(0);
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size()); // the notice, no editor
		assertEquals("FPL IN Active", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void importOfUnreadableFileKeepsPlan() throws Exception {
		// Leaves a saved one-point plan, SULUS.
		importFile("route.gpx", "<gpx><rte><rtept lat=\"48.9\" lon=\"10.2\"><name>SULUS</name></rtept></rte></gpx>");
		importFile("broken.gpx", "no route here");
		// A file with no route fails to import and keeps the one-point plan.
		assertEquals(1, Data.fplLength);
		// a route point without lat, after the import reset the plan: the user is told, the
		// saved plan stays
		importFile("broken.gpx", "<gpx><rte><rtept lon=\"8.5\"><name>EDDF</name></rtept></rte></gpx>");
		assertEquals("The flight plan file could not be read", ShadowToast.getTextOfLatestToast());
		// After launch, the plan saved before the failed imports is back.
		launch();
		assertEquals("SULUS", names());
	}

	@Test
	public void trafficCategory19HasItsOwnIcon() throws Exception {
		launch();
		MainActivity.gpsSource = -1; // no own fix: the target is drawn at level 0
		// Filling every slot with -1 leaves slot 0 as the only target that is drawn.
		java.util.Arrays.fill(MainActivity.adsbHexcodes, -1);
		MainActivity.adsbHexcodes[0] = 0x3C6543;
		MainActivity.adsbLatitudes[0] = MovingMapView.mapCenterLatitude;
		MainActivity.adsbLongitudes[0] = MovingMapView.mapCenterLongitude;
		MainActivity.adsbAltitudes[0] = 3000;
		MainActivity.adsbHeadings[0] = 0;
		// A traffic answer stamped now makes the target current, so it is drawn.
		MainActivity.lastTrafficAnswerTimestamp = System.currentTimeMillis();
		MainActivity.adsbCategories[0] = 19;
		Bitmap ground = render();
		MainActivity.adsbCategories[0] = 0; // the plain airplane
		// Category 19 and the plain category 0 must produce different bitmaps.
		assertFalse(ground.sameAs(render()));
	}
}
