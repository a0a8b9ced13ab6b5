/*
 * Drives the app's screens under Robolectric the way a user would and then checks the static state
 * in Data and MainActivity and the files the app writes. Each test opens a tab through screen(i),
 * and the first such call starts MainActivity through AppHost. The helpers below act on views,
 * dialogs and menu items and then idle the main looper, so that listeners, dialogs and redraws
 * have run before the next assert. Because the app keeps its state in static fields, tests clear
 * what they rely on before the screen is built, and stop() resets the two MainActivity fields and
 * shuts the host down after every test. The last test runs the shapefile reader's own check and
 * reads the shapefiles from the classpath.
 */
package de.ralsafen.adlconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import de.ralsafen.shapefile.Shapefile;
import de.ralsafen.shapefile.UnitTest;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The weather, METAR/TAF, messages and config screens and the shapefile reader, from the start. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * JUnit builds a new instance for every test, so this is null at the start of each test and
	 * the first screen call in it starts the app.
	 */
	MainActivity app;

	/** Starts the program (no device listens on the port) and shows screen i. */
	View screen(int i) throws Exception {
		if (app == null) {
			int port = AppHost.unusedPort();
			// These statics may still hold values from an earlier test in the same JVM, so they
			// are cleared before the activity is built and sees them.
			MainActivity.gpsUTCYear = 0;
			MainActivity.adlSoftwareComVersion = 0;
			app = AppHost.start(port);
		}
		// The tab switch, the refresh and the idle all run before the lookup, so the returned view
		// already shows Data as it stands now.
		app.getSupportActionBar().getTabAt(i).select();
		MainActivity.refreshAllADLGui();
		idle();
		// The same index picks the tab and the view: 0 map, 1 station text field, 2 METAR/TAF
		// list, 3 messages list, 4 region spinner. For example, screen(2) returns the scroll view
		// that the tests cast to ViewGroup to read cards from.
		return app.findViewById(new int[] {R.id.moving_map, R.id.satMetarTafText, R.id.metartaf_scroll_view,
				R.id.sms_scroll_view, R.id.spinner_region}[i]);
	}

	/**
	 * Runs after every test, failed ones too. It stops the host only when this test started the
	 * app.
	 */
	@After
	public void stop() {
		MainActivity.gpsUTCYear = 0;
		MainActivity.adlSoftwareComVersion = 0;
		if (app != null) {
			AppHost.stop();
		}
	}

	static void idle() {
		// Runs everything queued on the main looper now; every action helper calls it so dialogs
		// and posted work exist before the asserts.
		ShadowLooper.idleMainLooper();
	}

	@SuppressWarnings("unchecked")
	<T extends View> T view(int id) {
		// The unchecked cast lets the result go straight into a Spinner or EditText variable; a
		// wrong type fails with a ClassCastException at the caller.
		return (T) app.findViewById(id);
	}

	static AlertDialog alert(String title) {
		// Takes the newest AlertDialog and fails unless its title matches, so this also proves
		// which dialog came up last.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(d).getTitle().toString());
		return d;
	}

	static void answer(String title, int button) {
		// The button is a DialogInterface constant such as BUTTON_POSITIVE; the click runs the
		// dialog's listener, and idle lets its effects land.
		alert(title).getButton(button).performClick();
		idle();
	}

	static void enter(TextView field, String text) {
		field.setText(text);
		// Fires the keyboard's done action after setting the text, which is the step these tests
		// use to make the app take the text into Data.
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		idle();
	}

	void menu(int id) {
		// clickMenuItem reports whether the activity handled the item, so a missing menu entry
		// fails here rather than at a later dialog check.
		assertTrue(shadowOf(app).clickMenuItem(id));
		idle();
	}

	static String text(ViewGroup list, int card, int child) {
		View v = list.getChildAt(card);
		// A negative child reads the card itself as a TextView, which is how the empty-list
		// messages are read; for example, text(list, 0, -1) after Delete All gives "No METAR/TAF
		// loaded".
		return ((TextView) (child < 0 ? v : ((ViewGroup) v).getChildAt(child))).getText().toString();
	}

	byte[] file(String name) throws Exception {
		// Reads the app's private file so the tests check what was written, not only what Data
		// holds.
		return Util.getData(app.openFileInput(name));
	}

	static int intLE(byte[] b, int off) {
		// For example, bytes 02 00 00 00 at off give 2.
		return ByteBuffer.wrap(b, off, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}

	@Test
	public void weatherScreenSettingsLandInDataAndRaiseTheSatSerial() throws Exception {
		screen(1);
		// Commas and spaces both separate codes and lower case is accepted: the input gives three
		// codes, and the third is stored as LSZH.
		enter(view(R.id.satMetarTafText), "eddf,EDDM lszh");
		assertEquals(3, Data.satLength);
		assertEquals("LSZH", Util.byte2StrNullTerminated(Data.satICAOCodes[2]));
		assertEquals(MainActivity.adlSatSerial + 1, MainActivity.satSerial);

		// Each of the three spinner changes below should raise satSerial again, hence the check
		// for at least serial + 3.
		int serial = MainActivity.satSerial;
		((Spinner) view(R.id.spinner_gfs_startlevel)).setSelection(3, false);
		idle();
		// Start level 3 pushes the stop level up to at least 3, and stop level 1 then pulls the
		// start level down to 1, so start never exceeds stop.
		assertEquals(3, Data.satGFSStartLevel);
		assertTrue(Data.satGFSStopLevel >= 3);
		((Spinner) view(R.id.spinner_gfs_stoplevel)).setSelection(1, false);
		idle();
		assertEquals(1, Data.satGFSStopLevel);
		assertEquals(1, Data.satGFSStartLevel);
		((Spinner) view(R.id.spinner_europe_specify)).setSelection(1, false);
		idle();
		assertEquals(1, Data.satEuropeSpecify);
		assertTrue(MainActivity.satSerial >= serial + 3);
		assertEquals(121, file("adl_sat_.bin").length);

		// After the copy only EDFE and EDNY are expected; the five-letter TOBIX is left out, and
		// the field text ends with a space.
		String[] fpl = {"EDFE", "TOBIX", "EDNY"};
		for (int i = 0; i < fpl.length; i++) {
			Util.stringToByteNullTerminated(fpl[i], Data.fplNames[i]);
		}
		Data.fplLength = 3;
		view(R.id.satMetarTafCopyButton).performClick();
		answer("Copy Flight Plan Airports?", DialogInterface.BUTTON_POSITIVE);
		assertEquals(2, Data.satLength);
		assertEquals("EDNY", Util.byte2StrNullTerminated(Data.satICAOCodes[1]));
		assertEquals("EDFE EDNY ", ((TextView) view(R.id.satMetarTafText)).getText().toString());
	}

	@Test
	public void stationEntryRefusesInvalidCodesAndKeepsAtMostEight() throws Exception {
		screen(1);
		// XY1 brings up the alert while EDDF is still taken, so one code lands.
		enter(view(R.id.satMetarTafText), "EDDF XY1");
		assertEquals("XY1 is no valid ICAO code", shadowOf(alert("Invalid ICAO Code")).getMessage().toString());
		assertEquals(1, Data.satLength);
		// Nine valid codes are entered but only the first eight are kept, so EDMA is last and EDDH
		// is dropped.
		enter(view(R.id.satMetarTafText), "EDDF EDDM EDDS LSZH EDFE EDFZ EDNY EDMA EDDH");
		assertEquals(8, Data.satLength);
		assertEquals("EDMA", Util.byte2StrNullTerminated(Data.satICAOCodes[7]));
	}

	@Test
	public void metarTafCardsDeleteOneAndDeleteAll() throws Exception {
		// Empties the static METAR/TAF store, which may hold reports from an earlier test.
		Data.metarTafLength = 0;
		ViewGroup list = (ViewGroup) screen(2);
		// The TAF goes in first, yet card 0 shows EDDF's METAR, so the screen order is not the
		// insert order.
		Data.dataMetarTafInsert("TAF LSZH 151100Z 1512/1618 25010KT 9999 FEW040=");
		Data.dataMetarTafInsert("METAR EDDF 151420Z 24012KT 9999 FEW035 23/11 Q1016=");
		MainActivity.refreshAllADLGui();
		idle();
		assertEquals(2, list.getChildCount());
		assertEquals("EDDF - FRANKFURT MAIN", text(list, 0, 0));
		assertTrue(text(list, 0, 1).startsWith("METAR EDDF 151420Z"));

		((ViewGroup) list.getChildAt(0)).getChildAt(2).performClick();
		// Child 2 of a card is its delete control; confirming removes EDDF and leaves LSZH as card
		// 0.
		answer("Delete?", DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, list.getChildCount());
		assertEquals("LSZH - ZUERICH", text(list, 0, 0));

		menu(R.id.menu_metartaf_deleteall);
		answer("Delete All?", DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, Data.metarTafLength);
		// The stored file must agree with Data: after Delete All the int at byte 16 * 512 of
		// adl_meta.bin is 0.
		assertEquals(0, intLE(file("adl_meta.bin"), 16 * 512));
		assertEquals("No METAR/TAF loaded", text(list, 0, -1));
	}

	@Test
	public void deleteOldDropsReportsMoreThanADayFromTheDeviceTimeAcrossTheYearEnd() throws Exception {
		// the minute count that the weather ages rest on runs on over the year end
		assertEquals(24 * 60, Util.date2MinutesSince2000(2025, 1, 1, 0, 0) - Util.date2MinutesSince2000(2024, 12, 31, 0, 0));
		Data.metarTafLength = 0;
		ViewGroup list = (ViewGroup) screen(2);
		// The device clock is set to 00:30 on the first day of the year. EDDM, issued on day 30 at
		// 00:00, is 48.5 hours old and is dropped. EDDS, issued on day 31 at 18:00, is 6.5 hours
		// old and EDMA 0.5 hours, so both stay.
		MainActivity.gpsUTCYear = 2025;
		MainActivity.gpsUTCMonth = 1;
		MainActivity.gpsUTCDay = 1;
		MainActivity.gpsUTCHour = 0;
		MainActivity.gpsUTCMinutes = 30;
		Data.dataMetarTafInsert("METAR EDDM 300000Z 27008KT CAVOK 04/M02 Q1020=");
		Data.dataMetarTafInsert("METAR EDDS 311800Z 27008KT CAVOK 03/M01 Q1021=");
		Data.dataMetarTafInsert("METAR EDMA 010000Z 27008KT CAVOK 02/M03 Q1022=");
		menu(R.id.menu_metartaf_deleteold);
		answer("Delete Old?", DialogInterface.BUTTON_POSITIVE);
		assertEquals(2, list.getChildCount());
		assertEquals("EDMA - AUGSBURG", text(list, 0, 0));
		assertEquals("EDDS - STUTTGART", text(list, 1, 0));
	}

	/** Puts inbox records (flags, address, body) into Data.inboxData as the device delivers them. */
	static void inbox(Object... records) {
		// Each record takes three arguments: an Integer flags value, an address and a body. The
		// buffer is zeroed first, so the bytes after the last record stay zero, and a call with no
		// records leaves an empty inbox.
		Arrays.fill(Data.inboxData, (byte) 0);
		int off = 0;
		for (int i = 0; i < records.length; i += 3) {
			// Address and body are joined with a NUL; for example, address "ab" and body "c" give
			// 4 bytes of text.
			byte[] text = Util.str2Bytes(records[i + 1] + "\0" + records[i + 2]);
			// Byte 0 holds the record length: 7 header bytes plus the text, 11 in the example
			// above.
			Data.inboxData[off] = (byte) (7 + text.length);
			Data.inboxData[off + 1] = (byte) (int) (Integer) records[i];
			// Bytes 2 to 6 get the same fixed five bytes in every record.
			System.arraycopy(new byte[] {24, 6, 15, 13, 5}, 0, Data.inboxData, off + 2, 5);
			System.arraycopy(text, 0, Data.inboxData, off + 7, text.length);
			off += 7 + text.length;
		}
	}

	Dialog compose(String recipient, String body) {
		// The newest dialog must be the compose dialog. It is returned so callers can check it
		// after the send.
		Dialog d = ShadowDialog.getLatestDialog();
		((TextView) d.findViewById(R.id.smsComposeRecipient)).setText(recipient);
		((TextView) d.findViewById(R.id.smsComposeBody)).setText(body);
		d.findViewById(R.id.smsComposeButtonSend).performClick();
		idle();
		return d;
	}

	@Test
	public void messagesCardsReplyComposeAndDelete() throws Exception {
		inbox(0x04, "+491701234567", "Landing EDNY 16:30", 0x10, "ops@example.com", "CAVOK at EDNY");
		ViewGroup list = (ViewGroup) screen(3);
		// This is set after screen(3) because the first screen call sets it to 0 before the start.
		MainActivity.adlSoftwareComVersion = 49;
		assertEquals(2, list.getChildCount());
		assertEquals("From: ops@example.com", text(list, 1, 1));
		assertEquals("CAVOK at EDNY", text(list, 1, 2));

		((ViewGroup) list.getChildAt(0)).getChildAt(3).performClick();
		// Child 3 of a message card is the reply control; it opens a compose dialog with the
		// sender already filled in.
		idle();
		assertEquals("+491701234567",
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.smsComposeRecipient)).getText().toString());
		compose("+491701234567", "Fuel ok");
		// The queued command carries a type (0 for this phone reply, 1 for the email below), the
		// recipient, the body length and then the body after a newline; "Fuel ok" has 7 characters
		// and "Hi" has 2.
		assertTrue(WLAN.msgQueueActionContains("SEND:MSG,0,+491701234567,7\nFuel ok"));
		alert("Sending Message");

		menu(R.id.menu_sms_compose_email);
		assertEquals("Send Email", ((TextView) compose("ops@example.com", "Hi").findViewById(R.id.smsComposeButtonSend)).getText());
		assertTrue(WLAN.msgQueueActionContains("SEND:MSG,1,ops@example.com,2\nHi"));

		((ViewGroup) list.getChildAt(1)).getChildAt(4).performClick();
		// Child 4 of a card deletes it; both the count in Data and the count on screen drop to
		// one.
		answer("Delete?", DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, Data.dataInboxCount());
		assertEquals(1, list.getChildCount());
		menu(R.id.menu_sms_deleteall);
		answer("Delete All?", DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, Data.dataInboxCount());
		assertEquals("Inbox empty", text(list, 0, -1));
	}

	@Test
	public void smsNumberIsCorrectedThenRefusedWhenTooShort() throws Exception {
		inbox();
		screen(3);
		MainActivity.adlSoftwareComVersion = 49;
		menu(R.id.menu_sms_compose_sms);
		// The first send strips the space from the number and shows the format alert without
		// sending. The second send, with the corrected number, is refused as too short, so the
		// dialog stays open and nothing is queued.
		Dialog d = compose("+49 170", "Hi");
		alert("Wrong Phone Number Format");
		assertEquals("+49170", ((TextView) d.findViewById(R.id.smsComposeRecipient)).getText().toString());
		d.findViewById(R.id.smsComposeButtonSend).performClick();
		idle();
		alert("Phone number too short");
		assertTrue(d.isShowing());
		assertFalse(WLAN.isMessageActionPending());
	}

	/** The phone's contacts: contact 7 has a phone number and an email address. */
	public static class Contacts extends ContentProvider {
		/**
		 * A path that starts with /contacts returns one row for id 7 marked as having a phone
		 * number. Any other path returns one column, the phone number when the path contains
		 * "phones" and the email otherwise, with a row only when the first selection argument is
		 * 7.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			String path = uri.getPath();
			if (path.startsWith("/contacts")) {
				MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.HAS_PHONE_NUMBER});
				c.addRow(new Object[] {"7", "1"});
				return c;
			}
			boolean phones = path.contains("phones");
			MatrixCursor c = new MatrixCursor(new String[] {phones ? ContactsContract.CommonDataKinds.Phone.NUMBER : ContactsContract.CommonDataKinds.Email.DATA});
			if ("7".equals(args[0])) {
				c.addRow(new Object[] {phones ? "+49 (170) 123-4567" : "tom@example.com"});
			}
			return c;
		}

		/**
		 * Only query carries data; the other overrides return fixed empty results.
		 */
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void contactPickerResultFillsTheRecipient() throws Exception {
		// Registers Contacts under the contacts authority so the app's lookups reach it.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		screen(3);
		Intent picked = new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7"));
		// Pass 0 uses the SMS compose and pass 1 the email compose; each presses the phone book
		// button, checks the pick intent and feeds contact 7 back.
		for (int type = 0; type < 2; type++) {
			menu(type == 0 ? R.id.menu_sms_compose_sms : R.id.menu_sms_compose_email);
			Dialog d = ShadowDialog.getLatestDialog();
			d.findViewById(R.id.smsComposeButtonPhoneBook).performClick();
			Intent pick = shadowOf(app).getNextStartedActivityForResult().intent;
			assertEquals(Intent.ACTION_PICK, pick.getAction());
			assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());
			shadowOf(app).receiveResult(pick, Activity.RESULT_OK, picked);
			// The SMS case expects the number with spaces, brackets and dash removed; the email
			// case expects the address unchanged.
			assertEquals(type == 0 ? "+491701234567" : "tom@example.com",
					((TextView) d.findViewById(R.id.smsComposeRecipient)).getText().toString());
		}
	}

	@Test
	public void configRegionAccountLogoutCallsignAndHardwareCancel() throws Exception {
		screen(4);
		((Spinner) view(R.id.spinner_region)).setSelection(2, false);
		idle();
		assertEquals(2, Data.region);
		// The region is also stored as a little-endian int at byte 164 of adl_auth.bin.
		assertEquals(2, intLE(file("adl_auth.bin"), 164));

		// The user name, space included, must come back as the u query parameter of the browser
		// intent.
		Util.stringToByteNullTerminated("pilot one", Data.user);
		view(R.id.sysAccountManage).performClick();
		Intent browser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("pilot one", browser.getData().getQueryParameter("u"));

		Util.stringToByteNullTerminated("old", Data.pass);
		view(R.id.sysAccountLogout).performClick();
		// Even the negative answer clears the password, and a Login dialog then comes up with the
		// user name filled in.
		answer("Logout?", DialogInterface.BUTTON_NEGATIVE);
		assertEquals("", Util.byte2StrNullTerminated(Data.pass));
		ViewGroup login = (ViewGroup) shadowOf(alert("Login")).getView();
		assertEquals("pilot one", ((TextView) login.getChildAt(0)).getText().toString());
		((TextView) login.getChildAt(1)).setText("secret");
		int serial = MainActivity.credentialsSerial;
		answer("Login", DialogInterface.BUTTON_POSITIVE);
		// The password is read back as a NUL-terminated string within the 32 bytes from offset 64.
		assertEquals("secret", Util.byte2StrNullTerminated(file("adl_auth.bin"), 64, 32));
		assertTrue(MainActivity.credentialsSerial > serial);

		serial = MainActivity.callsignSerial;
		// "d-eabc 12" becomes DEABC1: upper case, with the dash and space dropped and the result
		// cut to six characters; the serial rises by exactly one.
		enter(view(R.id.sysEditCallsign), "d-eabc 12");
		assertEquals("DEABC1", Util.byte2StrNullTerminated(Data.callsign2));
		assertEquals("DEABC1", Util.byte2StrNullTerminated(file("callsign.bin"), 0, 8));
		assertEquals(serial + 1, MainActivity.callsignSerial);

		EditText ssid = view(R.id.sysEditHardwareWiFiSSID);
		ssid.setText("Changed");
		// Cancel puts the stored SSID back into the field and drops the unsaved edit.
		view(R.id.sysHardwareCancel).performClick();
		idle();
		assertEquals(Util.byte2StrNullTerminated(Data.hardwareWiFiSSID), ssid.getText().toString());
	}

	@Test
	public void expertDialogRestoresDefaultsAndStoresSsidHostPort() throws Exception {
		screen(4);
		// no device link while the defaults (a fixed address) stand in the settings
		WLAN link = WLAN.wlan;
		WLAN.stopNetworkCommunication();
		AppHost.setWifi(false);
		// Waits up to 8 seconds for the old thread; the assert makes sure it has ended before the
		// settings change.
		link.join(8000);
		assertFalse(link.isAlive());

		menu(R.id.menu_config_expert_configuration);
		Dialog d = ShadowDialog.getLatestDialog();
		TextView ssid = d.findViewById(R.id.sysExpertTextSSID);
		TextView host = d.findViewById(R.id.sysExpertTextHost);
		TextView port = d.findViewById(R.id.sysExpertTextPort);
		assertEquals("127.0.0.1", host.getText().toString());
		// Restore Defaults also writes the file at once: the host stored at byte 128 equals what
		// the field now shows.
		d.findViewById(R.id.sysExpertButtonRestoreDefaults).performClick();
		assertEquals("ADL Connect", ssid.getText().toString());
		assertEquals("5000", port.getText().toString());
		assertEquals(host.getText().toString(), Util.byte2StrNullTerminated(file("adl_auth.bin"), 128, 32));

		ssid.setText("ADLConnect");
		host.setText("127.0.0.1");
		port.setText("6001");
		// Close stores the SSID at byte 96 and the host at 128, as strings of up to 32 bytes, and
		// the port as a little-endian int at 160.
		d.findViewById(R.id.sysExpertButtonClose).performClick();
		idle();
		assertFalse(d.isShowing());
		byte[] auth = file("adl_auth.bin");
		assertEquals("ADLConnect", Util.byte2StrNullTerminated(auth, 96, 32));
		assertEquals("127.0.0.1", Util.byte2StrNullTerminated(auth, 128, 32));
		assertEquals(6001, intLE(auth, 160));
	}

	@Test
	public void sampleDataShowsOnMapMetarTafAndMessagesScreens() throws Exception {
		screen(4);
		// Clears radar and strike data so that the counts of one each come from the sample load
		// alone.
		Data.dataClearMemoryRadar();
		Data.dataClearMemoryStrike();
		// A user name set before the load must survive it.
		Util.stringToByteNullTerminated("keep", Data.user);
		menu(R.id.menu_config_load_sample_data);
		answer("Load Sample Data?", DialogInterface.BUTTON_POSITIVE);
		assertEquals("keep", Util.byte2StrNullTerminated(Data.user));
		assertEquals(1, MovingMapView.radarPatches.size());
		assertEquals(1, MovingMapView.strikePatches.size());
		assertTrue(Data.gfsPatchRawLength > 0);
		assertEquals("EDFE", Util.byte2StrNullTerminated(Data.fplNames[0]));

		// The sample load also fills the METAR/TAF screen with three cards and the messages screen
		// with two.
		ViewGroup metarTaf = (ViewGroup) screen(2);
		assertEquals(3, metarTaf.getChildCount());
		assertEquals("EDDF - FRANKFURT MAIN", text(metarTaf, 0, 0));
		ViewGroup messages = (ViewGroup) screen(3);
		assertEquals(2, messages.getChildCount());
		assertEquals("From: +491701234567", text(messages, 0, 1));
	}

	@Test
	public void shapefileUnitTestReadsTheShippedShapefiles() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		// Output is captured and System.out is restored in finally even if main throws; "done"
		// must be the only output.
		System.setOut(new PrintStream(out, true));
		try {
			UnitTest.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		assertEquals("done", out.toString().trim());
		// Each scale is read from the classpath and must yield at least one polygon.
		for (String scale : new String[] {"110m", "50m", "10m"}) {
			Shapefile shp = new Shapefile(Util.getData(UnitTest.class.getResourceAsStream(
					"/de/ralsafen/shapefile/ne_" + scale + "_admin_0_countries_lakes.shp")));
			assertFalse(shp.polygonesArray.isEmpty());
		}
		byte[] header = new byte[100]; // a polyline shapefile without records: the header alone
		// The buffer starts big-endian: file code 9994 at byte 0 and file length 50 at byte 24,
		// which counts 16-bit words, so 50 words are the 100 header bytes. It then switches to
		// little-endian for version 1000 at 28 and shape type 3, a polyline, at 32.
		ByteBuffer.wrap(header).putInt(9994).putInt(24, 50).order(ByteOrder.LITTLE_ENDIAN).putInt(28, 1000).putInt(32, 3);
		// With no records after the header, the reader must give an empty list rather than fail.
		assertTrue(new Shapefile(header).polygonesArray.isEmpty());
	}
}
