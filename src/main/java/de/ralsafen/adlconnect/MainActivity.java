/*
 * Hosts five fragments behind action bar tabs and keeps, in static fields, the state the rest of
 * the app reads and writes: link states, the serials of each data set on both sides, device and
 * GPS values, traffic slots and map settings. onCreate stores the instance for the static helpers,
 * loads the saved files, adds every screen hidden, adds the tabs and starts the network threads;
 * onDestroy stops those threads. Any thread can ask for a UI refresh through refreshAllADLGui. The
 * UTC getters prefer the device's GPS time over the phone's clock.
 */
package de.ralsafen.adlconnect;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * The program's start: hosts the five screens as action bar tabs, reads the saved data at start,
 * runs the device link while it lives and holds the state that the other classes share.
 */
public class MainActivity extends ActionBarActivity implements ActionBar.TabListener {

	/**
	 * Set in onCreate. Until then refreshAllADLGui does nothing, and isPhone would throw a
	 * NullPointerException.
	 */
	static MainActivity mainActivity;

	/**
	 * refreshAllADLGui refreshes each of these only when it is non-null and already has a view.
	 */
	static MovingMapFragment movingMapFragment;
	static UpdateWXFragment updateWXFragment;
	static DownloadFragment downloadFragment;
	static MetarTafFragment metarTafFragment;
	static SMSFragment smsFragment;
	static ConfigFragment configFragment;

	// pixels per dp
	static float DP = 1;

	// link states, lowest first
	static final int WLAN_UNKNOWN_WLAN = 0;
	static final int WLAN_DISCONNECTED = 1;
	static final int WLAN_RECONNECTING = 2;
	static final int WLAN_ACTIVE = 3;
	static final int WLAN_STREAM_WRONG_WLAN = 1;

	// states the device reports in its STATE answer
	static final int SBD_MODE_MANUAL = 0;
	static final int SBD_MODE_AUTO = 1;
	static final int SBD_IDLE = 0;
	static final int SBD_SENDING = 1;
	static final int SBD_RECEIVING = 2;
	static final int SBD_DONE = 3;
	static final int GSM_IDLE = 0;
	static final int GSM_REQ = 1;
	static final int WLAN_CLIENT_DOWNLOAD_IDLE = 0;
	static final int WLAN_CLIENT_DOWNLOAD_START = 1;

	/**
	 * wlanState starts as unknown; DeviceJobsTest waits for WLAN_ACTIVE as the sign that the
	 * device link is up.
	 */
	static int wlanState = WLAN_UNKNOWN_WLAN;
	static int wlanStreamsState = 0;
	static int sbdMode = SBD_MODE_MANUAL;
	static int sbdRequestState = SBD_IDLE;
	static int gsmRequestState = GSM_IDLE;
	static int wlanClientDownloadState = WLAN_CLIENT_DOWNLOAD_IDLE;
	static boolean trackingActivated = false;
	/**
	 * Index into dataModeTextFragments; the weather screen's dialog titles use the entry it picks.
	 */
	static int dataMode = 2;
	static final String[] dataModeTextFragments = {"Iridium/Cellular", "Cellular", "Iridium", "WiFi/Iridium", "WiFi/Cellular", "WiFi"};
	static final String[] dataGSMModeNames = {"No Cell", "Search", "2G", "3G", "4G"};

	// serials of the data sets: the app's own and the device's
	static int radarStrikeSerial, adlRadarStrikeSerial;
	/**
	 * Each pair holds the app's serial for a data set and the serial the device last reported.
	 * showLoginDialog, for one, raises the app's serial above both so that its data counts as
	 * newer.
	 */
	static int gfsSerial, adlGFSSerial;
	static int fplSerial, adlFPLSerial;
	static int metarTafSerial, adlMetarTafSerial;
	static int minimaSerial, adlMinimaSerial;
	static int satSerial, adlSatSerial;
	static int inboxSerial, adlInboxSerial;
	static int messageSerial, adlMessageSerial;
	static int credentialsSerial, adlCredentialsSerial;
	static int configSerial, adlConfigSerial;
	static int callsignSerial, adlCallsignSerial;
	static int adlAtcFplSerial;
	/**
	 * DeviceJobsTest compares adlFPLHash and adlMetarTafHash with Data's own hashes to tell that a
	 * sync has arrived.
	 */
	static int adlFPLHash, adlMetarTafHash, adlInboxHash;

	// the device
	static int adlSoftwareComVersion = 0;
	static String adlSoftwareVersion = "";
	static int adlIPadSoftwareComVersion = 0;
	static int iPadSoftwareComVersion = 49;
	static String iPadSoftwareVersionStr = "1.0";
	static int adlMaxCompatibleVersion = 49;
	static int adlType = 0;
	static String adlIMEI = "";
	static int adlUptime = 0;
	static int adlAdsbModuleType = 0;
	static int[] adlAdsbRssiAverages = new int[5];
	static int adlFlashOffset = -1;
	static boolean adlFlashUpdating = false;
	static String flashableADLFirmwareTeensy = "9.20"; // version of the bundled adl1xx_flash.bin
	static String flashableADLFirmwareWilke = "";
	static double chargeVoltage = 0;
	static double batteryVoltage = 0;

	// position and signals
	static double gpsLatitude = 50, gpsLongitude = 10;
	static int gpsAltitudeFt, adsbAltitudeFt, gpsGroundspeedKt, gpsTrackTrue;
	static int gpsSource = -1;
	static int gpsSatellites;
	/**
	 * Zero until the device reports a time; utcNow uses these fields only while the year is
	 * plausible.
	 */
	static int gpsUTCYear, gpsUTCMonth, gpsUTCDay, gpsUTCHour, gpsUTCMinutes, gpsUTCSeconds;
	static int dataIridiumSignalQualityBars, dataIridiumSignalQualityBars0Count;
	static int dataGPSSignalQualityBars;
	static double dataIridiumSignalQualityAvg, dataGPSSignalQualityAvg;
	static int dataGSMMode, dataGSMSignalQualityBars;
	static String dataGSMOperator = "";
	static int ahrsState;
	static double ahrsPitch, ahrsRoll;

	// traffic
	static final int adsbBufferSize = 100;
	/**
	 * Parallel arrays: slot i of every adsb* array describes one aircraft. Hex codes start at -1,
	 * so a search by code finds no slot before traffic arrives. newFilled can read adsbBufferSize
	 * here because that constant is declared above.
	 */
	static int[] adsbHexcodes = newFilled(-1);
	static int[] adsbCategories = new int[adsbBufferSize];
	static String[] adsbCallsigns = new String[adsbBufferSize];
	static double[] adsbLatitudes = new double[adsbBufferSize];
	static double[] adsbLongitudes = new double[adsbBufferSize];
	static int[] adsbAltitudes = new int[adsbBufferSize];
	static int[] adsbHeadings = new int[adsbBufferSize];
	static int[] adsbGroundspeeds = new int[adsbBufferSize];
	static int[] adsbVerticalRates = new int[adsbBufferSize];
	static int[] adsbSquawk = new int[adsbBufferSize];
	static int[] adsbRssi = new int[adsbBufferSize];
	static int[] adsbRssiMax = new int[adsbBufferSize];
	static int showTrafficAbove = 60000;
	static int showTrafficBelow = 60000;

	// time stamps in ms
	static long lastStateAnswerTimestamp = -1, lastTCPStateTimestamp = -1, lastUDPStateTimestamp = -1;
	static long lastTrafficAnswerTimestamp = -1;
	static long lastUDPLoopbackSentTimestamp = -1, lastUDPLoopbackReceivedTimestamp = -1;
	static long stateAnswerTimeout = 10000L;

	// map settings, kept in map.conf
	static boolean mapDisplayAHRS = false, mapDisplayRadar = true, mapDisplayIR = true, mapDisplayStrike = true;
	static boolean mapDisplayWind = false, mapDisplayTemp = false, mapDisplayMinima = true, mapDisplayTraffic = true;
	static int mapDisplayDCRL = 0;
	static boolean mapSmoothWXData = true;
	static boolean fplVisible = true;
	static boolean mapDisplayFPLList = false;
	static boolean fplImportedFromFile = false;

	// counters of the threads that use the weather data
	static int radarPatchesLock, irPatchesLock, strikePatchesLock, gfsLock, minimaLock;

	static boolean internetUpdateWXRunning = false;
	static String internetUpdateWXMsg = "";
	static boolean internetDownloadRunning = false;
	static String internetDownloadMsg = "";
	static ArrayList<String> messageData = new ArrayList<String>();

	/**
	 * Indexed by tab position, so the order here, in screenTitles and in onCreate must stay the
	 * same.
	 */
	private final Fragment[] screens = new Fragment[5];
	private static final String[] screenTitles = {"Map", "Weather", "METAR/TAF", "Messages", "Config"};

	private static int[] newFilled(int value) {
		int[] a = new int[adsbBufferSize];
		java.util.Arrays.fill(a, value);
		return a;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come first, because the static helpers and refreshAllADLGui reach the activity
		// through this field.
		mainActivity = this;
		// Pixels per dp taken from the display density, for example 2.0 on a screen at twice the
		// baseline density.
		DP = getResources().getDisplayMetrics().density;
		setContentView(R.layout.activity_main);

		// Saved data and map settings are loaded before the screens are built, so the screens
		// start from them.
		readSavedData();

		movingMapFragment = MovingMapFragment.newInstance(1);
		screens[0] = movingMapFragment;
		screens[1] = UpdateWXFragment.newInstance(2);
		screens[2] = MetarTafFragment.newInstance(3);
		screens[3] = SMSFragment.newInstance(4);
		screens[4] = ConfigFragment.newInstance(5);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Every screen is added once and hidden. The tabs only show and hide them, so each screen
		// keeps its view and state while another is on top.
		for (Fragment screen : screens) {
			ft.add(R.id.container, screen);
			ft.hide(screen);
		}
		ft.commit();

		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// Adding the first tab selects it, which shows screens[0], the map, through onTabSelected.
		for (String title : screenTitles) {
			actionBar.addTab(actionBar.newTab().setText(title).setTabListener(this));
		}

		// The link threads start after the screens exist, and onDestroy stops them in the same
		// order.
		WLAN.initNetworkCommunication();
		WiFiUDP.start();
		GDL90Client.start();
	}

	@Override
	protected void onDestroy() {
		WLAN.stopNetworkCommunication();
		WiFiUDP.stop();
		GDL90Client.stop();
		super.onDestroy();
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// The tab position is the index into screens; the null check guards a slot that was never
		// set.
		Fragment screen = screens[tab.getPosition()];
		if (screen != null) {
			ft.show(screen);
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		Fragment screen = screens[tab.getPosition()];
		if (screen != null) {
			ft.hide(screen);
		}
	}

	/**
	 * Nothing to do here, because the screen is already shown.
	 */
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	/**
	 * Reads the data files, the map settings and the last position that the app saved, and opens
	 * the navigation database.
	 */
	private void readSavedData() {
		// One try covers both calls: if flash_init throws, dbInit is skipped and the exception is
		// only logged.
		try {
			Flash.flash_init(getApplicationContext());
			Database.dbInit();
		} catch (IOException exc) {
			Log.i("", "", exc);
		}
		Data.dataCredentialsRead();
		Data.dataCallsignRead();
		Data.dataSatRead();
		Data.dataContactsRead();
		Data.dataInboxRead();
		Data.dataFPLRead();
		Data.dataMetarTafRead();
		Data.dataReadRadar();
		Data.dataReadIR();
		Data.dataReadStrike();
		Data.dataReadGFS();
		Data.dataReadMinima();
		try {
			// map.conf is read field by field in a fixed order: three doubles, eight booleans, an
			// int, two booleans and an int. A shorter file throws an EOFException part way
			// through. The fields read so far keep their new values, the rest keep their defaults,
			// and the method carries on.
			DataInputStream din = new DataInputStream(openFileInput("map.conf"));
			MovingMapView.mapScale = din.readDouble();
			MovingMapView.mapCenterLatitude = din.readDouble();
			MovingMapView.mapCenterLongitude = din.readDouble();
			mapDisplayAHRS = din.readBoolean();
			mapDisplayRadar = din.readBoolean();
			mapDisplayIR = din.readBoolean();
			mapDisplayStrike = din.readBoolean();
			mapDisplayWind = din.readBoolean();
			mapDisplayTemp = din.readBoolean();
			mapDisplayMinima = din.readBoolean();
			mapDisplayTraffic = din.readBoolean();
			mapDisplayDCRL = din.readInt();
			mapSmoothWXData = din.readBoolean();
			fplVisible = din.readBoolean();
			MovingMapView.gfsSelectedLayerIndex = din.readInt();
			din.close();
		} catch (IOException exc) {
			Log.i("", "no map.conf");
		}
		try {
			// Reads two doubles, latitude then longitude. Without the file the position keeps its
			// start values of 50 and 10.
			DataInputStream din = new DataInputStream(openFileInput("position.bin"));
			gpsLatitude = din.readDouble();
			gpsLongitude = din.readDouble();
			din.close();
		} catch (IOException exc) {
			Log.i("", "no position.bin");
		}
	}

	static boolean isPhone() {
		// Masks out the size class. Small and normal screens count as phones; large and
		// extra-large screens do not. mainActivity must already be set.
		return (mainActivity.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	static boolean isLowPerformance() {
		// True on a single-core device.
		return Runtime.getRuntime().availableProcessors() < 2;
	}

	static boolean useOverflowMenu() {
		return isPhone();
	}

	/**
	 * Refreshes every screen on the UI thread; may be called from any thread.
	 */
	static void refreshAllADLGui() {
		// Before onCreate has run there is no activity to post to, so the call is dropped.
		if (mainActivity == null) {
			return;
		}
		// Fragments are touched only on the UI thread. runOnUiThread runs the task at once when
		// already on that thread, and queues it otherwise.
		mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				// getView is null until a screen's view exists, so screens that are not yet
				// created are skipped.
				if (movingMapFragment != null && movingMapFragment.getView() != null) {
					if (MovingMapView.movingMapView != null) {
						// invalidate only schedules a redraw of the map.
						MovingMapView.movingMapView.invalidate();
					}
				}
				if (updateWXFragment != null && updateWXFragment.getView() != null) {
					updateWXFragment.satRefresh();
				}
				if (metarTafFragment != null && metarTafFragment.getView() != null) {
					metarTafFragment.metarTafRefresh();
				}
				if (smsFragment != null && smsFragment.getView() != null) {
					smsFragment.smsRefresh();
				}
				if (configFragment != null && configFragment.getView() != null) {
					configFragment.sysUpdate();
				}
			}
		});
	}

	/**
	 * Deletes the stored radar, IR, strike, GFS and minima data, in files and memory.
	 */
	static void deleteAllWeatherExceptMetarTaf() {
		Data.dataDeleteRadar();
		Data.dataClearMemoryRadar();
		Data.dataDeleteIR();
		Data.dataClearMemoryIR();
		Data.dataDeleteStrike();
		Data.dataClearMemoryStrike();
		Data.dataDeleteGFS();
		Data.dataClearMemoryGFS();
		Data.dataDeleteMinima();
		// For minima, zeroing minimaLength is what empties the copy held in memory.
		Data.minimaLength = 0;
		// Refreshes the screens so they stop drawing the removed data.
		refreshAllADLGui();
	}

	/**
	 * Starts the app's own serials again from 1 (a new device, a device restart, or no answer for
	 * 20 s). The device's serials (adl*) stay as it last reported them: the next STATE refreshes
	 * them. So a device that has just started (serials 0) gets the app's data pushed, while a
	 * device whose serial is above 1 still wins and the app pulls its data; zeroing them would
	 * make the app push over a device that holds newer data.
	 */
	static void resetSerials() {
		radarStrikeSerial = 1;
		gfsSerial = 1;
		fplSerial = 1;
		metarTafSerial = 1;
		minimaSerial = 1;
		satSerial = 1;
		inboxSerial = 1;
		messageSerial = 1;
		credentialsSerial = 1;
		configSerial = 1;
		callsignSerial = 1;
	}

	/**
	 * The current UTC time: the device's GPS time while it reports one, else the phone's clock.
	 */
	private static Calendar utcNow() {
		// The calendar starts from the phone's clock in UTC. Only the fields set below are
		// replaced; the milliseconds stay as they were.
		Calendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		// Years 2000 to 2098 count as a valid GPS date. An unset year of 0 falls back to the
		// phone's clock.
		if (gpsUTCYear >= 2000 && gpsUTCYear < 2099) {
			// Calendar counts months from 0, so month 5 from the GPS is stored as 4.
			c.set(gpsUTCYear, gpsUTCMonth - 1, gpsUTCDay, gpsUTCHour, gpsUTCMinutes, gpsUTCSeconds);
		}
		return c;
	}

	static int getUTCYear() {
		return utcNow().get(Calendar.YEAR);
	}

	static int getUTCMonth() {
		// Converts Calendar's 0-based month back to 1..12.
		return utcNow().get(Calendar.MONTH) + 1;
	}

	static int getUTCDay() {
		return utcNow().get(Calendar.DAY_OF_MONTH);
	}

	static int getUTCHour() {
		return utcNow().get(Calendar.HOUR_OF_DAY);
	}

	static int getUTCMinutes() {
		return utcNow().get(Calendar.MINUTE);
	}

	static int getUTCMinutesSince2000() {
		// One calendar supplies every field, so a minute or day that rolls over between calls
		// cannot mix two different instants.
		Calendar c = utcNow();
		return Util.date2MinutesSince2000(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
				c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
	}

	/**
	 * Asks for the weather account's user and password; the device gets them with the next sync.
	 */
	void showLoginDialog() {
		final EditText user = new EditText(this);
		user.setHint("User");
		// The user field shows the stored user; the password field starts empty.
		user.setText(Util.byte2StrNullTerminated(Data.user));
		final EditText pass = new EditText(this);
		pass.setHint("Password");
		pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		// User first, then password: DeviceJobsTest fills the layout's children 0 and 1 in this
		// order.
		layout.addView(user);
		layout.addView(pass);
		new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
				.setTitle("Login")
				.setView(layout)
				.setPositiveButton("Login", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Util.stringToByteNullTerminated(user.getText().toString(), Data.user);
						Util.stringToByteNullTerminated(pass.getText().toString(), Data.pass);
						Data.dataCredentialsWrite();
						// Example: an app serial of 1 and a device serial of 5 give 6, which is
						// above both, so the new credentials count as newer than the device's.
						credentialsSerial = Math.max(credentialsSerial, adlCredentialsSerial) + 1;
						refreshAllADLGui();
					}
				})
				.setNegativeButton("Cancel", null)
				.show();
	}
}
