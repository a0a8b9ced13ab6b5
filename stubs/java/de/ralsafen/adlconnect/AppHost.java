package de.ralsafen.adlconnect;

// The host's part, not the app's: Robolectric stands in for the Android device that runs the
// app. This class makes the host settings that a phone in the cockpit would have (Wi-Fi connected
// to the ADL box's network, DHCP on the loopback range so the app's UDP broadcasts stay on this
// machine), starts MainActivity and keeps it running so its threads work.
// Its test method is the README's start command:
//   mvn -B test -Dtest=AppHost -Dadl.seconds=60 [-Dadl.port=5000]
// which first starts the stand-ins stubs.AdlDevice and stubs.WeatherServer on 127.0.0.1.

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import stubs.AdlDevice;
import stubs.WeatherServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

	static ActivityController<MainActivity> controller;

	/**
	 * Starts MainActivity with Wi-Fi not yet connected, points the app's own device setting at
	 * 127.0.0.1:devicePort as Config > Expert does, then reports Wi-Fi connected to the device's
	 * network.
	 */
	static MainActivity start(int devicePort) {
		MainActivity activity = startOffDeviceNetwork(devicePort);
		setWifi(true);
		runFor(200);
		return activity;
	}

	/** As start, but the phone stays off the device's network until setWifi(true). */
	static MainActivity startOffDeviceNetwork(int devicePort) {
		setWifi(false);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		Util.stringToByteNullTerminated("127.0.0.1", Data.wlanHost);
		Data.wlanPort = devicePort;
		Data.dataCredentialsWrite();
		return controller.get();
	}

	/** A loopback port where nothing listens, for a start without a device. */
	static int unusedPort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static void setWifi(boolean connected) {
		Context context = RuntimeEnvironment.getApplication();
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		if (connected) {
			shadowOf(info).setSSID("\"" + Util.byte2StrNullTerminated(Data.wlanSSID) + "\"");
		}
		shadowOf(wifi).setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007f; // 127.0.0.1, as Android stores it (little-endian)
		dhcp.netmask = 0x000000ff; // 255.0.0.0
		shadowOf(wifi).setDhcpInfo(dhcp);
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.DetailedState state = connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
		shadowOf(cm).addNetwork(ShadowNetwork.newInstance(ConnectivityManager.TYPE_WIFI),
				ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true, connected));
	}

	/** Lets the app's threads work for the given time while the UI thread runs what they post. */
	static void runFor(long millis) {
		waitFor(millis, () -> false);
	}

	/** Runs the UI thread until cond holds or maxMillis have passed; tells whether it holds. */
	static boolean waitFor(long maxMillis, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + maxMillis;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (cond.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() >= end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	static void stop() {
		if (controller != null) {
			controller.pause().stop().destroy();
			controller = null;
		}
		setWifi(false);
	}

	/** The README's start: the stand-ins, then the app for adl.seconds, then a picture of it. */
	@Test
	public void run() throws Exception {
		AdlDevice device = new AdlDevice(Integer.getInteger("adl.port", 5000));
		WeatherServer weather = new WeatherServer(8123);
		device.start();
		weather.start();
		try {
			MainActivity activity = start(device.port());
			runFor(1000L * Integer.getInteger("adl.seconds", 30));
			View root = activity.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File png = new File(System.getProperty("adl.screenshot", "target/adlconnect.png"));
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("ADL: window saved to " + png.getAbsolutePath());
			stop();
		} finally {
			weather.stop();
			device.stop();
		}
	}
}
