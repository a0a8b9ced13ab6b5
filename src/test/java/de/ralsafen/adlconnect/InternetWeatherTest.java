/*
 * Drives the weather screen's internet download end to end. Each test starts a WeatherServer on
 * the app's port, resets the static Data and MainActivity fields that a download reads or fills,
 * starts the app through AppHost with no device on its link, and opens the second tab. The helpers
 * store credentials in Data, press the download button and wait until the running flag clears and
 * a dialog with the expected title is shown. They then read the stored METAR and TAF texts back
 * out of Data.metarTafData. The resets come before AppHost.start so that the started app never
 * sees values left by earlier tests.
 */
package de.ralsafen.adlconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.WeatherServer;

/** The weather screen's internet download against the stand-in server stubs.WeatherServer. */
@RunWith(RobolectricTestRunner.class)
public class InternetWeatherTest {

	WeatherServer server;
	MainActivity activity;

	@Before
	public void startAppAndServer() throws Exception {
		server = new WeatherServer(8123); // the app's port; another build's test may hold it a while
		// Retries start every 250 ms while the port is still held. Once 20 s have passed, the last
		// UncheckedIOException propagates and the test fails in setup; the sleep only runs after a
		// failed attempt.
		for (long end = System.currentTimeMillis() + 20000; ; Thread.sleep(250)) {
			try {
				server.start();
				break;
			} catch (UncheckedIOException e) {
				if (System.currentTimeMillis() > end) throw e;
			}
		}
		// The device link gets a port from AppHost.unusedPort, so during these tests weather
		// reaches Data only through the internet download.
		int noDevice = AppHost.unusedPort();
		Data.metarTafLength = 0;
		Data.satEuropeSpecify = 0;
		Data.region = 0;
		Data.fplLength = 0; // the app's state is static: what other tests left must not count
		Data.fplActiveWpt = -1;
		MainActivity.gpsUTCYear = 0;
		MainActivity.internetUpdateWXRunning = false;
		activity = AppHost.start(noDevice);
		// Tab 1 holds the station field and the download button that the helpers use.
		activity.getSupportActionBar().getTabAt(1).select();
		AppHost.runFor(100);
	}

	@After
	public void stop() {
		AppHost.stop();
		server.stop();
	}

	/**
	 * Writes both strings null-terminated into the Data byte arrays and persists them with
	 * dataCredentialsWrite before any download reads them.
	 */
	void login(String user, String pass) {
		Util.stringToByteNullTerminated(user, Data.user);
		Util.stringToByteNullTerminated(pass, Data.pass);
		Data.dataCredentialsWrite();
	}

	/**
	 * Returns the first shown AlertDialog whose title matches, or null. String.valueOf turns a
	 * missing title into "null", so an untitled dialog never matches a real title.
	 */
	AlertDialog dialog(String title) {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
				return (AlertDialog) d;
		return null;
	}

	/**
	 * Both conditions are required: the cleared flag shows the download has ended, and the
	 * completion dialog shows it succeeded. A failed download therefore fails the assertTrue after
	 * 20 s instead of passing.
	 */
	void download(String stations) {
		((EditText) activity.findViewById(R.id.satMetarTafText)).setText(stations);
		activity.findViewById(R.id.satButtonStartInternetDownload).performClick();
		assertTrue(AppHost.waitFor(20000, () -> !MainActivity.internetUpdateWXRunning && dialog("Download completed") != null));
	}

	/**
	 * Reuses whatever stations are already in the field. The expected title is also the assertion
	 * message, so a timeout names the dialog that never appeared.
	 */
	void failedDownload(String title) {
		activity.findViewById(R.id.satButtonStartInternetDownload).performClick();
		assertTrue(title, AppHost.waitFor(10000, () -> !MainActivity.internetUpdateWXRunning && dialog(title) != null));
	}

	/**
	 * Matches the kind plus a space, so "TAF EDDF ..." is found for kind "TAF". It also matches
	 * the station code that metGetIcao extracts, and returns null when no entry fits.
	 */
	String report(String kind, String icao) {
		for (int i = 0; i < Data.metarTafLength; i++) {
			String r = Util.byte2StrNullTerminated(Data.metarTafData[i]);
			if (r.startsWith(kind + " ") && Util.metGetIcao(r).equals(icao)) return r;
		}
		return null;
	}

	@Test
	public void knownLoginLoadsEveryKindOfWeather() {
		login("pilot", "secret");
		// Lowercase input and both space and comma as separators still yield three stations.
		download("eddf EDDM,LSZH");

		// One METAR and one TAF for each of the three stations.
		assertEquals(6, Data.metarTafLength);
		for (String icao : new String[] {"EDDF", "EDDM", "LSZH"}) {
			assertNotNull(icao, report("METAR", icao));
			assertNotNull(icao, report("TAF", icao));
		}
		assertTrue(report("METAR", "EDDM").contains("CAVOK"));
		assertTrue(report("METAR", "EDDF").endsWith("Z 24012KT 9999 FEW035 SCT050 18/09 Q1015 NOSIG"));
		// EDDS was not asked for, so it has no report, though the minima cache below still holds a
		// value for it.
		assertNull(report("METAR", "EDDS"));
		// The scroll view shows one child per stored report.
		assertEquals(6, ((ViewGroup) activity.findViewById(R.id.metartaf_scroll_view)).getChildCount());

		assertEquals(3, MovingMapView.radarPatches.size());
		assertEquals(3, MovingMapView.strikePatches.size());
		assertEquals(2, MovingMapView.irPatches.size());
		RadarPatch radar = MovingMapView.radarPatches.get(0);
		assertEquals(56, radar.leftTopLat); // region 0: 43..56 N, 5 W..20 E
		assertEquals(-5, radar.leftTopLon);
		int max = 0;
		for (byte v : radar.decoded) max = Math.max(max, v);
		assertEquals(5, max);
		// timestampCompare counts minutes, so the first and third radar patches are half an hour
		// apart, the first being the newer one.
		assertTrue(radar.timestampCompare - MovingMapView.radarPatches.get(2).timestampCompare == 30);
		assertTrue(Math.abs(MainActivity.getUTCMinutesSince2000() - radar.timestampCompare) < 10);

		// region requests get GFS levels FL050..FL160
		assertEquals(0, MovingMapView.gfsStartLevel);
		assertEquals(4, MovingMapView.gfsLevelCount);
		// gfsTemp holds one value per grid cell and level: width × height × the 4 levels.
		assertEquals(MovingMapView.gfsWidth * MovingMapView.gfsHeight * 4, MovingMapView.gfsTemp.length);
		assertTrue(MovingMapView.gfsTemp[0] > -20 && MovingMapView.gfsTemp[0] < 20);

		assertEquals(0, (int) Data.minimaCache.get("EDDM")); // CAVOK
		assertEquals(6, (int) Data.minimaCache.get("LSZH")); // OVC006 2500
		assertEquals(5, (int) Data.minimaCache.get("EDDS")); // BKN014, gusts 28 kt
		assertTrue(MovingMapView.minimaTimestampMinute >= 0);

		// Europe specific: a circle around the position, the chosen GFS levels
		Data.satEuropeSpecify = 1;
		Data.satGFSStartLevel = 2;
		Data.satGFSStopLevel = 4;
		MovingMapView.gfsPatchTimestampMinute = -1;
		// This position is the centre of the circle; with it the radar patch's top edge comes out
		// at 51.
		MainActivity.gpsLatitude = 47.2;
		MainActivity.gpsLongitude = 11.4;
		download("EDDF");
		assertEquals(51, MovingMapView.radarPatches.get(0).leftTopLat);
		assertEquals(2, MovingMapView.gfsStartLevel);
		// Levels 2 through 4 inclusive give a count of 3.
		assertEquals(3, MovingMapView.gfsLevelCount);
	}

	@Test
	public void refusedLoginShowsTheServerMessageThenTheLoginDialog() throws Exception {
		login("pilot", "wrong");
		download("EDDF");
		AlertDialog message = dialog("Server Message");
		assertTrue(String.valueOf(shadowOf(message).getMessage()).contains("Please update your login details"));
		// Confirming the server message clears the stored password and opens the Login dialog.
		message.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.runFor(50);
		assertEquals("", Util.byte2StrNullTerminated(Data.pass));
		assertNotNull(dialog("Login"));
		// The refused download stored no reports.
		assertEquals(0, Data.metarTafLength);

		// a server that closes without an answer, then none at all: the download ends with an error
		server.stop();
		// A plain socket on the same loopback port accepts one connection, reads the whole request
		// and closes without answering.
		try (ServerSocket closing = new ServerSocket(8123, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket s = closing.accept()) {
					byte[] head = s.getInputStream().readNBytes(5);
					// Header bytes 3 and 4 give the body length high byte first; & 255 drops the
					// sign of Java bytes, so bytes 0x01 and 0x02 give 258.
					s.getInputStream().readNBytes((head[3] & 255) * 256 + (head[4] & 255)); // the request, so that closing sends no reset
				} catch (Exception e) {
				}
			}).start();
			failedDownload("Server Read Timeout");
		}
		// The socket is closed once the try block ends, so nothing listens on the port and the
		// connection itself fails.
		failedDownload("Download Error");
	}

	@Test
	public void stationFieldTakesUpToEightValidCodes() {
		EditText field = (EditText) activity.findViewById(R.id.satMetarTafText);
		// An empty field stores no stations and raises no error dialog.
		field.setText("");
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(0, Data.satLength);
		assertNull(dialog("Invalid ICAO Code"));

		// A semicolon separates codes too; the invalid X12 is reported and skipped while the two
		// valid codes are kept.
		field.setText("EDDF X12;EDDM");
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(2, Data.satLength);
		assertEquals("X12 is no valid ICAO code", String.valueOf(shadowOf(dialog("Invalid ICAO Code")).getMessage()));
		field.setText("ED1F EDDM"); // four characters, not all letters
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(1, Data.satLength);

		// Nine valid codes: only eight are kept, and the ninth is also removed from the field's
		// text.
		field.setText("EDDF EDDM EDDS LSZH EDFE EDDH EDDK EDFH ETOU");
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(8, Data.satLength);
		assertFalse(field.getText().toString().contains("ETOU"));
	}
}
