/*
 * Drives the whole app under Robolectric against an AdlDevice on a local port and, for weather, a
 * WeatherServer on port 8123. It checks both the commands the device logged and the app's static
 * state and views. setUp stops any link thread left over from an earlier test and resets the
 * statics a new app would start with. start waits for the first full sync, and await polls through
 * AppHost until a condition holds. The UI steps tab, click and positive run the main looper, so
 * posted work finishes before the next check.
 */
package de.ralsafen.adlconnect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.AdlDevice;
import stubs.WeatherServer;

/** The jobs that run through the device, from the program's start against the stand-in device. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

	AdlDevice device;
	MainActivity app;

	@Before
	public void setUp() throws Exception {
		// the link thread of an app started before (and not destroyed) must end: the socket is shared
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// WLAN runs as its own thread; stopIt asks it to end, and join waits up to 10 s for
			// that.
			if (t instanceof WLAN) {
				((WLAN) t).stopIt = true;
				t.join(10000);
			}
		}
		// Statics outlive each test in one JVM, so these are put back to a fresh app's values
		// before the device starts.
		WLAN.lastIMEI = "";
		MainActivity.lastStateAnswerTimestamp = 0; // as in a new app: no answer yet, no METAR/TAF
		Data.metarTafLength = 0;
		MainActivity.adlSoftwareComVersion = 0;
		MainActivity.adlFlashUpdating = false;
		device = new AdlDevice(0);
		device.start();
	}

	@After
	public void tearDown() throws Exception {
		// The app stops first, then the device; afterwards the values that device answers had set
		// are cleared for the next test.
		stopApp();
		device.stop();
		MainActivity.adlSoftwareComVersion = 0; // as before any device answered
		MainActivity.adlType = 0;
		MainActivity.gpsUTCYear = 0;
	}

	static void stopApp() throws InterruptedException {
		// The thread is taken before AppHost.stop and joined after it, so the next step starts
		// only once it has ended or 10 s have passed.
		Thread link = WLAN.wlan;
		AppHost.stop();
		if (link != null) link.join(10000);
	}

	/** Starts the program against the device and waits until the first sync is done. */
	void start() {
		// Ready means the link is active, SET:INBOX has already reached the device, and no sync
		// commands are left.
		app = AppHost.start(device.port());
		await(() -> MainActivity.wlanState == MainActivity.WLAN_ACTIVE && sent("SET:INBOX")
				&& WLAN.syncCountWithCommands() == 0);
	}

	/** Runs the app until cond holds, at most 30 s. */
	void await(BooleanSupplier cond) {
		// On timeout the message lists every command the device got, which shows how far the sync
		// went.
		assertTrue("device got " + device.commands(), AppHost.waitFor(30000, cond));
	}

	boolean sent(String prefix) {
		// A prefix match, so the numbers and data after the command name need not be known.
		return device.commands().stream().anyMatch(c -> c.startsWith(prefix));
	}

	@SuppressWarnings("unchecked")
	<T extends View> T view(int id) {
		// The cast is unchecked here, so a wrong type fails with a ClassCastException where the
		// caller assigns the result.
		return (T) app.findViewById(id);
	}

	String text(int id) {
		return ((TextView) app.findViewById(id)).getText().toString();
	}

	void tab(int i) {
		// Tab indexes follow screenTitles: 0 map, 1 weather, 3 messages, 4 config. Idling the
		// looper lets the show and hide take effect before the next check.
		app.getSupportActionBar().getTabAt(i).select();
		ShadowLooper.idleMainLooper();
	}

	static void click(View v) {
		// performClick runs the listener; idling then runs whatever it posted, such as opening a
		// dialog.
		v.performClick();
		ShadowLooper.idleMainLooper();
	}

	static void positive(String title) {
		// The title is checked first, so a different dialog on top fails here instead of being
		// confirmed.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(d).getTitle().toString());
		click(d.getButton(DialogInterface.BUTTON_POSITIVE));
	}

	static void draw(View v) {
		// The view must be laid out, because a width or height of 0 makes createBitmap throw.
		v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	static void touch(View v, int x, int y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void connectionShowsTheStateOnTheStatusPanelAndTheMap() {
		start();
		// Tab 4 is the config screen, where the status panel lives.
		tab(4);
		// The status text ends with <-> once the link is up.
		await(() -> text(R.id.sysTextStatus).endsWith("<->"));
		assertEquals(" " + MainActivity.adlIMEI, text(R.id.sysTextADLIMEI));
		assertEquals(15, MainActivity.adlIMEI.length());
		assertEquals(" ADL200", text(R.id.sysTextADLType));
		assertEquals(" 9.10", text(R.id.sysTextADLSoftware));
		assertEquals(" 50.030000 N", text(R.id.sysTextLatitude));
		assertEquals(" 2500 ft", text(R.id.sysTextAltitude));
		assertTrue(text(R.id.sysTextTimeUTC).endsWith("UTC"));
		// Also waits for a UDP loopback answer to arrive.
		await(() -> MainActivity.lastUDPLoopbackReceivedTimestamp > 0);
		tab(0);
		// Drawing the map with the live state must not throw.
		draw(MovingMapView.movingMapView);
	}

	@Test
	public void attitudeComesByGdl90AndStateAndTheSetupButtonsReachTheDeviceAfterExpertReconnect() throws Exception {
		// No device listens on this port, so the TCP link cannot come up.
		int deadPort = AppHost.unusedPort();
		MainActivity.ahrsState = 0;
		MainActivity.ahrsRoll = 0;
		app = AppHost.start(deadPort);
		// The attitude still arrives without a device link, and ahrsState is still 0.
		await(() -> MainActivity.ahrsRoll == -4.0 && MainActivity.ahrsPitch == 2.5); // GDL90 only
		assertEquals(0, MainActivity.ahrsState);

		tab(4);
		assertTrue(shadowOf(app).clickMenuItem(R.id.menu_config_expert_configuration));
		Dialog expert = ShadowDialog.getLatestDialog();
		TextView port = expert.findViewById(R.id.sysExpertTextPort);
		port.setText("" + device.port());
		// The done action applies the new port; Reconnect then opens the link to the device.
		port.onEditorAction(EditorInfo.IME_ACTION_DONE);
		click(expert.findViewById(R.id.sysExpertButtonReconnect));
		// Waits until ahrsState is 1 and the first GET:STATE of the new link has been sent.
		await(() -> MainActivity.ahrsState == 1 && sent("GET:STATE 1"));
		long connections = connections();
		click(expert.findViewById(R.id.sysExpertButtonReconnect));
		// A second Reconnect must open exactly one new connection, counted by its GET:STATE 1.
		await(() -> connections() == connections + 1 && MainActivity.wlanState == MainActivity.WLAN_ACTIVE);
		click(expert.findViewById(R.id.sysExpertButtonClose));

		MainActivity.mapDisplayAHRS = true;
		tab(0);
		MovingMapView map = MovingMapView.movingMapView;
		// The first draw places the AHRS buttons, whose positions the touches below read.
		draw(map);
		touch(map, map.ahrsSetupButtonSetupX + map.ahrsSetupButtonSetupWidth / 2,
				map.ahrsSetupButtonSetupY + map.ahrsSetupButtonSetupHeight / 2);
		draw(map);
		// The y value aims at the middle of the button one row below the first middle button:
		// middleY 100, height 40 and space 10 give 100 + 40 + 10 + 20 = 170.
		touch(map, map.ahrsSetupButtonMiddleX + map.ahrsSetupButtonMiddleWidth / 2, map.ahrsSetupButtonMiddleY
				+ map.ahrsSetupButtonMiddleHeight + map.ahrsSetupButtonMiddleVertSpace + map.ahrsSetupButtonMiddleHeight / 2);
		// AHRS:SETLEVEL must reach the device, and the app must then show state 3 with a roll of
		// 0.
		await(() -> sent("AHRS:SETLEVEL") && MainActivity.ahrsState == 3 && MainActivity.ahrsRoll == 0.0);
		// Set back by hand, because the static keeps its value into the next test.
		MainActivity.mapDisplayAHRS = false;
	}

	/** Each new connection starts its STATE requests again at 1 (WLAN.restartADLSocket). */
	long connections() {
		return device.commands().stream().filter(c -> c.equals("GET:STATE 1")).count();
	}

	@Test
	public void dataSetsSyncBothWays() {
		start();
		// from the device: inbox (read flag pushed back), config, callsign, messages box
		assertEquals("Welcome aboard", Data.dataInboxGetBody(0));
		assertEquals(1, Data.dataInboxGetRead(0));
		assertEquals("ADL-StandIn", Util.byte2StrNullTerminated(Data.hardwareWiFiSSID));
		assertEquals("DEABC", Util.byte2StrNullTerminated(Data.callsign2));
		tab(1);
		// Tab 1, the weather screen, shows the device's messages box.
		assertTrue(text(R.id.satMessagesTextView).contains("ADL stand-in ready"));

		// from the app: flight plan, METAR/TAF, callsign, credentials after the login dialog
		plan();
		Data.dataMetarTafInsert("METAR EDDF 151820Z 27010KT 9999 FEW030 08/02 Q1015");
		tab(4);
		TextView callsign = view(R.id.sysEditCallsign);
		// The callsign is entered in lower case with a hyphen; the SET:CALLSIGN check below
		// expects DEXYZ.
		callsign.setText("d-exyz");
		callsign.onEditorAction(EditorInfo.IME_ACTION_DONE);
		app.showLoginDialog();
		AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
		// Children 0 and 1 are the user and password fields, in the order showLoginDialog adds
		// them.
		ViewGroup fields = (ViewGroup) shadowOf(login).getView();
		((TextView) fields.getChildAt(0)).setText("pilot");
		((TextView) fields.getChildAt(1)).setText("geheim");
		positive("Login");
		// Done when no sync commands are left, the credentials have gone out, and the device
		// reports the same flight plan and METAR/TAF hashes as the app.
		await(() -> WLAN.syncCountWithCommands() == 0 && sent("SET:CREDENTIALS")
				&& MainActivity.adlFPLHash == Data.dataFPLCalculateHash()
				&& MainActivity.adlMetarTafHash == Data.dataMetarTafCalculateHash());
		// The 2 after the serial is plan's waypoint count. Coordinates go out with six decimals,
		// so 49.9608 becomes 49.960800.
		assertTrue(sent("SET:FPL," + MainActivity.fplSerial + ",2,"));
		assertTrue(device.commands().stream().anyMatch(c -> c.contains("\nEDFE,49.960800,8.643600")));
		assertTrue(sent("SET:MET," + MainActivity.metarTafSerial + ",1\nMETAR EDDF 151820Z"));
		assertTrue(sent("SET:CALLSIGN," + MainActivity.callsignSerial + ",0\nDEXYZ"));
		assertTrue(sent("SET:CREDENTIALS," + MainActivity.credentialsSerial + "\npilot\ngeheim"));
	}

	/** A two-waypoint flight plan, as an edit in the app leaves it. */
	static void plan() {
		Data.fplLength = 2;
		Util.stringToByteNullTerminated("EDDF", Data.fplNames[0]);
		Util.stringToByteNullTerminated("EDFE", Data.fplNames[1]);
		Data.fplLat[0] = 50.0333;
		Data.fplLon[0] = 8.5706;
		Data.fplLat[1] = 49.9608;
		Data.fplLon[1] = 8.6436;
		// Raising fplSerial marks the app's plan as newer than the device's.
		MainActivity.fplSerial++;
	}

	@Test
	public void olderFirmwareTakesTheCallsignWithTheCredentialsAndGivesItsInboxInLines() throws Exception {
		device.setCom(28); // 26 to 30: the callsign is the credentials' third line
		Util.stringToByteNullTerminated("pilot", Data.user);
		Util.stringToByteNullTerminated("geheim", Data.pass);
		Util.stringToByteNullTerminated("DEXYZ", Data.callsign2);
		start();
		assertTrue(device.commands().contains("SET:CREDENTIALS," + MainActivity.credentialsSerial + "\npilot\ngeheim\nDEXYZ"));

		// 22 and older: records in lines with the read flag, no type or direction; a longer one first
		stopApp();
		device.setCom(22);
		// 14 is the length of the first body, which tells the reader where that body ends and the
		// next record's header begins; 2 is the length of Hi.
		push("SET:INBOX,5,2\n14,0,26,3,14,9,37\n+4917012345678\nWelcome aboard2,1,26,3,14,10,5\n+4917099\nHi");
		app = AppHost.start(device.port());
		await(() -> sent("SET:INBOX,6,2")); // read, marked as read and given back
		assertEquals(2, Data.dataInboxCount());
		assertEquals("Hi", Data.dataInboxGetBody(1));
		// In the first record, the last header number is the minute. The old format has no type or
		// direction, so both read as 0.
		assertEquals(37, Data.dataInboxGetMinute(0));
		assertEquals(0, Data.dataInboxGetType(0));
		assertEquals(0, Data.dataInboxGetInOut(0));
		stopApp(); // a shorter inbox replaces the whole list
		push("SET:INBOX,9,1\n2,1,26,3,14,10,5\n+4917099\nHi");
		app = AppHost.start(device.port());
		await(() -> MainActivity.inboxSerial == 9);
		assertEquals(1, Data.dataInboxCount());
	}

	/** Commands from another app on the device's network, while this one is not connected. */
	void push(String commands) throws Exception {
		// A second connection from outside the app, closed as soon as the bytes are written.
		try (Socket other = new Socket(InetAddress.getLoopbackAddress(), device.port())) {
			other.getOutputStream().write(commands.getBytes("windows-1252"));
		}
		// Waits until the device has logged the command's first line, for example SET:INBOX,5,2.
		await(() -> sent(commands.substring(0, commands.indexOf('\n'))));
	}

	/** Logged in as pilot, the weather screen's Internet Download of EDDF, GFS and minima. */
	void downloadWeather() {
		Util.stringToByteNullTerminated("pilot", Data.user);
		Util.stringToByteNullTerminated("secret", Data.pass);
		Data.satEuropeSpecify = 1; // GFS and minima only: this server's radar, IR and strike
		Data.satRadar = Data.satIR = Data.satStrike = 0; // patches are larger than the app forwards
		Data.satGFS = Data.satMinima = 1;
		tab(1);
		((TextView) view(R.id.satMetarTafText)).setText("EDDF");
		click(view(R.id.satButtonStartInternetDownload));
		await(() -> !MainActivity.internetUpdateWXRunning);
	}

	@Test
	public void weatherTheAppHoldsGoesToTheDeviceAndComesBackToARestartedApp() throws Exception {
		// The server the weather download talks to, on port 8123.
		WeatherServer wx = new WeatherServer(8123);
		wx.start();
		try {
			start();
			downloadWeather();
			// The downloaded GFS and minima must reach the device, and GFS must also go out as raw
			// bytes with their length.
			await(() -> sent("SET:GFS,") && sent("SET:MIN,") && WLAN.syncCountWithCommands() == 0);
			assertTrue(sent("SET:GFSRAW," + Data.gfsPatchRawLength + ",0,"));
			byte[] gfs = Arrays.copyOf(Data.gfsPatchRaw, Data.gfsPatchRawLength);
			byte[] minima = Arrays.copyOf(Data.minima, Data.minimaLength);

			stopApp(); // a new app without weather: it gets the device's
			// Removes the app's weather, so the only copy left is the device's.
			MainActivity.deleteAllWeatherExceptMetarTaf();
			Data.gfsPatchRawLength = 0;
			WLAN.lastIMEI = "";
			start();
			// Equal lengths and a non-null MovingMapView.gfsTemp show that the data came back and
			// reached the map.
			await(() -> Data.gfsPatchRawLength == gfs.length && Data.minimaLength == minima.length
					&& MovingMapView.gfsTemp != null);
			assertArrayEquals(gfs, Arrays.copyOf(Data.gfsPatchRaw, Data.gfsPatchRawLength));
			assertArrayEquals(minima, Arrays.copyOf(Data.minima, Data.minimaLength));
			// The app pulled both with GET commands rather than holding them already.
			assertTrue(sent("GET:GFS") && sent("GET:MIN"));
		} finally {
			// finally restores the static setting and frees port 8123 even when an assertion
			// fails.
			Data.satEuropeSpecify = 0;
			wx.stop();
		}
	}

	@Test
	public void dataPreparedOffTheDeviceNetworkGoesToTheDeviceWhenThePhoneJoinsIt() throws Exception {
		WeatherServer wx = new WeatherServer(8123);
		wx.start();
		try {
			// The app starts with Wi-Fi off, so no link exists while the plan and the weather are
			// prepared.
			app = AppHost.startOffDeviceNetwork(device.port());
			plan();
			downloadWeather();
			int reports = Data.metarTafLength;
			assertTrue(reports > 0 && Data.gfsPatchRawLength > 0 && Data.minimaLength > 0);
			// Joining the network starts the link, and all the prepared data must then go out.
			AppHost.setWifi(true);
			await(() -> sent("SET:MET,") && sent("SET:MIN,") && sent("SET:GFS,") && sent("SET:CREDENTIALS")
					&& WLAN.syncCountWithCommands() == 0);
			// Every set goes out with serial 1, and the report count equals metarTafLength.
			assertTrue(sent("SET:MET,1," + reports + "\n"));
			assertTrue(sent("SET:MIN," + Data.minimaLength + ","));
			assertTrue(sent("SET:GFSRAW," + Data.gfsPatchRawLength + ",0,"));
			assertTrue(sent("SET:FPL,1,2,"));
			assertTrue(sent("SET:CREDENTIALS,1\npilot\nsecret"));
			assertEquals(reports, Data.metarTafLength);
			assertEquals("EDFE", Util.byte2StrNullTerminated(Data.fplNames[1]));
			// Nothing was pulled back over the app's own METAR/TAF list and plan.
			assertFalse(sent("GET:MET") || sent("GET:FPL"));
		} finally {
			Data.satEuropeSpecify = 0;
			wx.stop();
		}
	}

	@Test
	public void aDeviceWithANewerMetarTafListGivesItToTheApp() throws Exception {
		try (Socket other = new Socket(InetAddress.getLoopbackAddress(), device.port())) { // an app before this one
			// Serial 3 with one report is sent before the app runs, so the device holds a newer
			// list than the app.
			other.getOutputStream().write("SET:MET,3,1\nMETAR EDFE 151850Z 24008KT CAVOK 09/01 Q1016\n".getBytes("windows-1252"));
		}
		await(() -> sent("SET:MET,3,1"));
		Data.dataMetarTafInsert("METAR EDDF 151820Z 27010KT 9999 FEW030 08/02 Q1015");
		start();
		await(() -> MainActivity.metarTafSerial == 3 && WLAN.syncCountWithCommands() == 0);
		assertEquals(1, Data.metarTafLength);
		assertEquals("METAR EDFE 151850Z 24008KT CAVOK 09/01 Q1016", Util.byte2StrNullTerminated(Data.metarTafData[0]));
		// Only the earlier push reached the device; the app never sent its own list.
		assertEquals(1, device.commands().stream().filter(c -> c.startsWith("SET:MET")).count());
	}

	@Test
	public void trafficArrivesFromTheDevice() {
		start();
		// Traffic arrives asynchronously, and the slot is looked up by hex code rather than fixed.
		await(() -> slotOf(0x3D1A2B) >= 0);
		int i = slotOf(0x3D1A2B);
		assertEquals("DLH4AB", MainActivity.adsbCallsigns[i]);
		assertEquals(3, MainActivity.adsbCategories[i]);
		assertEquals(9000, MainActivity.adsbAltitudes[i]);
		assertEquals(1000, MainActivity.adsbSquawk[i]);
		assertEquals(0x3C, MainActivity.adsbRssi[i]);
		assertEquals(MainActivity.gpsLatitude - 0.10, MainActivity.adsbLatitudes[i], 1e-4);
		tab(0);
		draw(MovingMapView.movingMapView);
	}

	/**
	 * Returns the slot holding hex, or -1 when none matches.
	 */
	static int slotOf(int hex) {
		for (int i = 0; i < MainActivity.adsbBufferSize; i++) {
			if (MainActivity.adsbHexcodes[i] == hex) return i;
		}
		return -1;
	}

	@Test
	public void weatherScreenSingleAutoAndStopReachTheDevice() {
		start();
		tab(1);
		click(view(R.id.satButtonRequestSingleDownload));
		// The titles include the current data mode's text, so they follow MainActivity.dataMode.
		positive("Single " + MainActivity.dataModeTextFragments[MainActivity.dataMode] + " Download?");
		// SBD_DONE and the message line show that the request was answered.
		await(() -> sent("SAT:REQ") && MainActivity.sbdRequestState == MainActivity.SBD_DONE
				&& text(R.id.satMessagesTextView).contains("Single download requested"));
		assertTrue(sent("SET:SAT,"));
		click(view(R.id.satButtonRequestAutomaticDownload));
		positive("Start Automatic 15min " + MainActivity.dataModeTextFragments[MainActivity.dataMode] + " Downloads?");
		await(() -> sent("SAT:AUTO") && MainActivity.sbdMode == MainActivity.SBD_MODE_AUTO
				&& text(R.id.satMessagesTextView).contains("Automatic downloads started"));
		// The stop button is shown while automatic downloads run.
		assertTrue(view(R.id.satButtonRequestStopDownload).isShown());
		click(view(R.id.satButtonRequestStopDownload));
		positive("Stop download?");
		await(() -> sent("SAT:STOP") && text(R.id.satMessagesTextView).contains("Download stopped")
				&& view(R.id.satButtonRequestSingleDownload).isShown());
		assertEquals(MainActivity.SBD_MODE_MANUAL, MainActivity.sbdMode);
	}

	@Test
	public void sentSmsAndEmailComeBackAsOutgoingRecordsInTheInbox() {
		start();
		// Tab 3 is the messages screen.
		tab(3);
		send(R.id.menu_sms_compose_sms, "+491711234567", "Hello from the test");
		// 19 is the body length of "Hello from the test"; the sent message comes back as outgoing
		// record 0.
		await(() -> sent("SEND:MSG,0,+491711234567,19\nHello from the test") && Data.dataInboxGetInOut(0) == 1);
		assertEquals("+491711234567", Data.dataInboxGetAddress(0));
		send(R.id.menu_sms_compose_email, "pilot@example.org", "Landed");
		// Type 1 in both the command and the record marks e-mail; 6 is the length of "Landed".
		await(() -> sent("SEND:MSG,1,pilot@example.org,6\nLanded") && Data.dataInboxGetType(0) == 1);
		// Newest first: the e-mail, then the SMS, then the inbox message from the device.
		assertEquals("Landed", Data.dataInboxGetBody(0));
		assertEquals("Hello from the test", Data.dataInboxGetBody(1));
		assertEquals("Welcome aboard", Data.dataInboxGetBody(2));
		await(() -> ((ViewGroup) view(R.id.sms_scroll_view)).getChildCount() == 3);
	}

	void send(int menuItem, String to, String body) {
		// The compose dialog opens from the options menu item.
		assertTrue(shadowOf(app).clickMenuItem(menuItem));
		Dialog compose = ShadowDialog.getLatestDialog();
		((TextView) compose.findViewById(R.id.smsComposeRecipient)).setText(to);
		((TextView) compose.findViewById(R.id.smsComposeBody)).setText(body);
		click(compose.findViewById(R.id.smsComposeButtonSend));
		// The send button asks for confirmation before anything goes out.
		positive("Sending Message");
	}

	@Test
	public void configDataModeTrackingAndManualTrackingMessage() {
		start();
		tab(4);
		Spinner mode = view(R.id.spinner_dataMode);
		// setSelection runs without animation; the listener is then called directly with position
		// 4, the number SET:DATAMODE carries.
		mode.setSelection(4, false);
		mode.getOnItemSelectedListener().onItemSelected(mode, null, 4, 4);
		// An empty WLAN.msgQueueAction is awaited as well, so the command queue has drained.
		await(() -> sent("SET:DATAMODE,4") && WLAN.msgQueueAction.isEmpty() && MainActivity.dataMode == 4);

		((CompoundButton) view(R.id.sysTrackingOnOff)).setChecked(true);
		await(() -> sent("LOG:AUTO") && WLAN.msgQueueAction.isEmpty() && MainActivity.trackingActivated);
		((CompoundButton) view(R.id.sysTrackingOnOff)).setChecked(false);
		// Switching tracking off asks for confirmation first; switching it on does not.
		positive("Stop Tracking?");
		await(() -> sent("LOG:STOP") && WLAN.msgQueueAction.isEmpty() && !MainActivity.trackingActivated);

		click(view(R.id.configTrackingManualButton));
		Dialog manual = ShadowDialog.getLatestDialog();
		((TextView) manual.findViewById(R.id.sysManualTrackingBody)).setText("Overhead Fulda");
		click(manual.findViewById(R.id.sysManualTrackingButtonSend));
		positive("Sending Manual Tracking Message");
		// 14 is the body length of the manual message.
		await(() -> sent("SEND:LOG,14\nOverhead Fulda") && MainActivity.messageData.contains("Tracking message sent: Overhead Fulda"));
	}

	@Test
	public void firmwareUpdateWritesFlashUntilMoveAndTheNewFirmwareRuns() {
		start();
		tab(4);
		// 9.20 is MainActivity.flashableADLFirmwareTeensy, the version offered.
		await(() -> view(R.id.sysFirmwareButtonStartStop).isShown() && text(R.id.sysFirmwareText1).equals("Available: 9.20"));
		click(view(R.id.sysFirmwareButtonStartStop));
		positive("Updating ADL Firmware");
		ProgressBar phase1 = view(R.id.sysFirmwareProgress1), phase2 = view(R.id.sysFirmwareProgress2);
		// The progress maxima of 2000 and 4000 match the lengths in the two MOVE:FLASH commands.
		await(() -> phase1.isShown() && phase1.getProgress() > 0 && phase1.getMax() == 2000);
		// The device reports com version 254 during phase 2, and 49 once it runs 9.20.
		await(() -> MainActivity.adlSoftwareComVersion == 254 && phase2.getProgress() > 0 && phase2.getMax() == 4000);
		await(() -> MainActivity.adlSoftwareComVersion == 49 && text(R.id.sysTextADLSoftware).equals(" 9.20"));
		List<String> c = device.commands();
		// Each MOVE:FLASH carries the unsigned byte sum of its asset, as sum computes it.
		assertTrue(c.contains("MOVE:FLASH,2000," + sum("adl1xx_flasher.bin")));
		assertTrue(c.contains("MOVE:FLASH,4000," + sum("adl1xx_flash.bin")));
		assertTrue(sent("WRITE:FLASH,4000,3392,"));
		await(() -> text(R.id.sysFirmwareText1).equals("Current - No updates available") && !phase1.isShown());
	}

	int sum(String asset) {
		try {
			int s = 0;
			// & 0xFF adds bytes above 127 as 128..255, so a byte of -1 adds 255.
			for (byte b : Util.getData(app.getAssets().open(asset))) s += b & 0xFF;
			return s;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void hardwareSaveSendsTheConfigThenReboots() {
		start();
		tab(4);
		// The hardware section is usable once its alpha layer is hidden.
		await(() -> !view(R.id.sysHardwareAlphaLayer).isShown());
		((Spinner) view(R.id.spinner_hardwareRS232BaudRateIndex)).setSelection(5, false);
		click(view(R.id.sysHardwareSaveAndReboot));
		positive("Save and Reboot ADL?");
		// Config serial 3 comes back from the device after the save.
		await(() -> sent("REBOOT") && WLAN.syncCountWithCommands() == 0 && MainActivity.adlConfigSerial == 3);
		List<String> c = device.commands();
		int set = c.indexOf("SET:CONFIG,3,0,2,5,0,2,1,0,24\nADL-StandIn\nsecret12");
		// SET:CONFIG must come before REBOOT in the command log, so the device has the new config
		// when it restarts.
		assertTrue(set >= 0 && set < c.indexOf("REBOOT"));
		assertEquals(5, Data.hardwareRS232BaudRateIndex);
	}
}
