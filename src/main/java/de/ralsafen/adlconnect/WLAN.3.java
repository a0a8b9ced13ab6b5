package de.ralsafen.adlconnect;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.format.Formatter;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

// Wi-Fi link: socket handling, reading and writing raw data, parsing traffic replies
// and counting unsynced data packages.
public class WLAN extends Thread {

    /**
     * The socket and its streams are shared by all instances. closeADLSocket sets all three back
     * to null.
     */
    static Socket socket = null;
    static OutputStream  outputStream = null;
    static InputStream   inputStream = null;

    /**
     * This stays -1 until the first call to restartADLSocket.
     */
    static long lastSocketReset = -1;

    static ArrayList<byte[]> msgQueueUpdate = new ArrayList<>();
    static ArrayList<byte[]> msgQueueAction = new ArrayList<>();
    static boolean closeADLSocketPending = false;
    static boolean restartADLSocketPending = false;

    static int tmpCounter = 0;



    void readTraffic(String tData) throws Exception {
        // parse answer from TRAFFIC
        String[] lineList = tData.split("\n");
        if (lineList.length > 0) {
            // split first line of answer
            String[] chunks = lineList[0].split(",");
            if (chunks.length == 2 && chunks[0].equals("TRAFFIC")) {
                // fill data for traffic list
                MainActivity.lastTrafficAnswerTimestamp = System.currentTimeMillis();
                int adsbCount = Integer.parseInt(chunks[1]);
                // The plain TRAFFIC reply always carries the whole list, so every slot is cleared
                // first. Lines beyond adsbBufferSize are parsed for length but ignored.
                for (int i=0; i<MainActivity.adsbBufferSize; i++) {
                    // init loop
                    MainActivity.adsbHexcodes[i] = -1;  // 0 can also be a valid hexcode: use -1 to mark unused entrys
                }
                for (int i=0; i<adsbCount && lineList.length>i+1; i++) {
                    chunks = lineList[i+1].split(",");
                    if (chunks.length < 8) break;
                    if (i < MainActivity.adsbBufferSize) {
                        MainActivity.adsbHexcodes[i] = Integer.parseInt(chunks[0],16);
                        MainActivity.adsbCallsigns[i] = chunks[1];
                        MainActivity.adsbLatitudes[i] = Double.parseDouble(chunks[2]);
                        MainActivity.adsbLongitudes[i] = Double.parseDouble(chunks[3]);
                        MainActivity.adsbAltitudes[i] = Integer.parseInt(chunks[4]);
                        MainActivity.adsbHeadings[i] = Integer.parseInt(chunks[5]);
                        MainActivity.adsbGroundspeeds[i] = Integer.parseInt(chunks[6]);
                        MainActivity.adsbVerticalRates[i] = Integer.parseInt(chunks[7]);
                    }
                }
            } else if (chunks.length == 4 && (chunks[0].equals("TRAFFIC2") || chunks[0].equals("TRAFFIC3"))) {
                // fill data for traffic list
                MainActivity.lastTrafficAnswerTimestamp = System.currentTimeMillis();
                // In TRAFFIC2/TRAFFIC3 the header is "name,offset,count,total". Entries are stored
                // from slot offset onward, so a list larger than one reply can arrive in pages.
                // totalCount is clamped to 0..adsbBufferSize.
                int offsetValue = Integer.parseInt(chunks[1]);
                int adsbCount = Integer.parseInt(chunks[2]);
                int totalCount = Math.max(0, Math.min(Integer.parseInt(chunks[3]), MainActivity.adsbBufferSize));
                // Only slots at or above the total are cleared. Slots below it keep entries from
                // earlier pages until they are overwritten.
                for (int i=totalCount; i<MainActivity.adsbBufferSize; i++) {
                    // fill the rest of the buffer lists with -1
                    MainActivity.adsbHexcodes[i] = -1;  // 0 can also be a valid hexcode: use -1 to mark unused entrys
                }
                for (int i=0; i<adsbCount && lineList.length>(i+1); i++) {
                    String[] adsbChunks = lineList[i+1].split(",");
                    // A short line stops the loop and drops that line and all lines after it.
                    if (adsbChunks.length < 8) break;
                    if (offsetValue+i >= 0 && offsetValue+i < MainActivity.adsbBufferSize) {
                        try {
                            if (chunks[0].equals("TRAFFIC2")) {
                                MainActivity.adsbCategories[offsetValue + i] = 0;
                                MainActivity.adsbCallsigns[offsetValue + i] = adsbChunks[1];
                                MainActivity.adsbLatitudes[offsetValue + i] = Double.parseDouble(adsbChunks[2]);
                                MainActivity.adsbLongitudes[offsetValue + i] = Double.parseDouble(adsbChunks[3]);
                                MainActivity.adsbAltitudes[offsetValue + i] = Integer.parseInt(adsbChunks[4]);
                                MainActivity.adsbHeadings[offsetValue + i] = Integer.parseInt(adsbChunks[5]);
                                MainActivity.adsbGroundspeeds[offsetValue + i] = Integer.parseInt(adsbChunks[6]);
                                MainActivity.adsbVerticalRates[offsetValue + i] = Integer.parseInt(adsbChunks[7]);
                                MainActivity.adsbSquawk[offsetValue + i] = -1;
                                MainActivity.adsbRssi[offsetValue + i] = 0;
                                MainActivity.adsbRssiMax[offsetValue + i] = 0;
                            } else {    // TRAFFIC3
                                MainActivity.adsbCategories[offsetValue + i] = Integer.parseInt(adsbChunks[1],16);
                                MainActivity.adsbCallsigns[offsetValue + i] = adsbChunks[2];
                                MainActivity.adsbLatitudes[offsetValue + i] = Double.parseDouble(adsbChunks[3]);
                                MainActivity.adsbLongitudes[offsetValue + i] = Double.parseDouble(adsbChunks[4]);
                                MainActivity.adsbAltitudes[offsetValue + i] = Integer.parseInt(adsbChunks[5]);
                                MainActivity.adsbHeadings[offsetValue + i] = Integer.parseInt(adsbChunks[6]);
                                MainActivity.adsbGroundspeeds[offsetValue + i] = Integer.parseInt(adsbChunks[7]);
                                MainActivity.adsbVerticalRates[offsetValue + i] = Integer.parseInt(adsbChunks[8]);
                                MainActivity.adsbSquawk[offsetValue + i] = Integer.parseInt(adsbChunks[9]);
                                // This field holds two hex bytes, current and maximum RSSI. For
                                // example, "3C50" gives rssi 60 and rssiMax 80. Any other length
                                // gives 0 for both.
                                if (adsbChunks[10].length() == 4) {
                                    MainActivity.adsbRssi[offsetValue + i] = Integer.parseInt(adsbChunks[10].substring(0,2),16);
                                    MainActivity.adsbRssiMax[offsetValue + i] = Integer.parseInt(adsbChunks[10].substring(2,4),16);
                                } else {
                                    MainActivity.adsbRssi[offsetValue + i] = 0;
                                    MainActivity.adsbRssiMax[offsetValue + i] = 0;
                                }
                            }
                            // The hexcode is set last. If parsing throws first, the slot keeps its
                            // previous hexcode (possibly -1) while some of its other fields may
                            // already be overwritten. A TRAFFIC3 line with fewer than 11 fields
                            // ends this way.
                            MainActivity.adsbHexcodes[offsetValue+i] = Integer.parseInt(adsbChunks[0],16);
                        } catch (Exception e) {
                            Log.i("","",e);
                        }
                    }
                }
                // search for duplicates:
                for (int i=0; i<totalCount; i++) {
                    for (int j=i+1; j<totalCount; j++) {
                        if (MainActivity.adsbHexcodes[i] == MainActivity.adsbHexcodes[j]) {
                            MainActivity.adsbHexcodes[j] = -1;
                        }
                    }
                }
                // drop category 127 entries with squawk 7777 or implausible altitude
                for (int i=0; i<totalCount; i++) {
                    // TRAFFIC2 entries always have category 0, so only TRAFFIC3 entries can be
                    // removed here.
                    if (MainActivity.adsbCategories[i] == 127 && (MainActivity.adsbSquawk[i] == 7777 || MainActivity.adsbAltitudes[i] < -600 || MainActivity.adsbAltitudes[i] > 51000)) {
                        MainActivity.adsbHexcodes[i] = -1;
                    }
                }
            }
        }
        // update views
		MainActivity.refreshAllADLGui();
    }

    void wlanWrite(String tData) throws IOException {
        byte[] tmp = Util.str2Bytes(tData);
        wlanWrite(tmp,0,tmp.length);
    }
    void wlanWrite(byte[] tData, int tOffset, int tLength) throws IOException {
        // add data to new WriteThread
        Log.i("", new String(tData,tOffset, tLength));
        // Data passed in while the link is not active is logged and then dropped without any
        // error.
        if (MainActivity.wlanState == MainActivity.WLAN_ACTIVE) {
            try {
                long start = System.currentTimeMillis();
                // This is a one-element array because the anonymous thread can only capture
                // effectively final locals. It is decremented once the write has finished or
                // failed.
                final int[] sync = {1};
                final OutputStream outputStreamF = outputStream;
                final byte[] tDataF = tData;
                final int tOffsetF = tOffset;
                final int tLengthF = tLength;

                Thread wt = new Thread() {
                    @Override
                    public void run() {
                        try {
                            outputStreamF.write(tDataF, tOffsetF, tLengthF);
                            outputStreamF.flush();
                        } catch (Exception e) {
                            Log.i("", "", e);
                            MainActivity.wlanState = MainActivity.WLAN_DISCONNECTED;
                        }
                        sync[0]--;
                    }
                };
                wt.start();
                sleep(1);
                // The write runs on its own thread so a stalled socket cannot block the caller for
                // more than about 500 ms. If the deadline passes, this method returns while the
                // write thread keeps running; a later failure there still sets the state to
                // disconnected.
                while (sync[0]>0 && System.currentTimeMillis() < start + 500){
                    sleep(20);
                }
            } catch (Exception e) {
                Log.i("", "", e);
                MainActivity.wlanState = MainActivity.WLAN_DISCONNECTED;
            }
        }
    }

    void wlanEmpty() throws IOException {
        int ttl=0;
        while (inputStream != null && (inputStream.available() > 0 || ttl>0)) {
            // empty buffer
            if (inputStream.available() > 0) {
                int tmp = inputStream.read();
                Log.i("", "discard:" + new String(new byte[]{(byte)tmp}));
                // Each discarded byte resets the counter. Draining therefore ends only after two
                // quiet 500 ms waits, about 1 s with no new data.
                ttl = 2;
            } else {
                try {
                    sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                ttl--;
            }
        }
    }

    int wlanReadLine(byte[] tReadBuffer) throws IOException {
        // read bytes till <CR> <LF> found or buffer reaches 510 bytes
        byte[] rData = new byte[1];
        int rPos = 0;
        // Each empty poll costs 100 ms and the counter is never reset when bytes arrive. A whole
        // line therefore gets about 15 s, or about 5 s for adlType 3..13.
        int ttl2=150;
        if (MainActivity.adlType >= 3 && MainActivity.adlType <= 13) {
            ttl2 = 50;
        }
        tReadBuffer[rPos]=0;    // initialize with empty string (error case ttl2 timeout)
        while (MainActivity.wlanState == MainActivity.WLAN_ACTIVE && ttl2>0) {
            if (inputStream.available() > 0) {
                int anz = inputStream.read(rData);
                if (anz <= 0) {
                    ttl2--;
                    try {
                        sleep(100);
                    } catch (InterruptedException e) {
                        // do nothing
                    }
                } else {
                    // The buffer must hold at least 511 bytes, because a terminating 0 is written
                    // one place past the last stored byte (index 510 at most). Bytes past 510 are
                    // left unread for the next call.
                    if (rPos >= 510) break;
                    tReadBuffer[rPos] = rData[0];
                    tReadBuffer[rPos + 1] = 0;
                    rPos++;
                    if (tReadBuffer[rPos - 1] == '\n') {
                        // stop after <LF>
                        if (rPos > 1 && tReadBuffer[rPos - 2] == '\r') {
                            // delete <CR> <LF> at end of string
                            tReadBuffer[rPos - 2] = 0;
                        } else {
                            // delete <LF> at end of string
                            tReadBuffer[rPos - 1] = 0;
                        }
                        break;
                    }
                }
            } else {
                ttl2--;
                try {
                    sleep(100);
                } catch (InterruptedException e) {
                    // do nothing
                }
            }
        }
        if (MainActivity.wlanState != MainActivity.WLAN_ACTIVE || ttl2 == 0) {
            Log.i("", "ttl2 TIMEOUT");
        } else {
            Log.i("","LINE:" + Util.byte2StrNullTerminated(tReadBuffer) + "|");
        }
        // The count includes the CR/LF bytes, even though they have been replaced with 0. After a
        // timeout it is the number of bytes received so far.
        return rPos;
    }

    int wlanReadBytes(byte[] tReadBuffer, int tReadLen) throws IOException {
        // read up to tReadLen bytes, give up after repeated empty polls
        byte[] rData = new byte[1];
        int rLen2=0;
        // This gives about 10 s of empty polls in total for the whole call. The result may be
        // shorter than tReadLen and callers must check it.
        int ttl=100;
        while (MainActivity.wlanState == MainActivity.WLAN_ACTIVE && ttl>0 && rLen2<tReadLen) {
            if (inputStream.available() > 0) {
                int anz = inputStream.read(rData);
                if (anz > 0) {
                    tReadBuffer[rLen2] = rData[0];
                    rLen2++;
                } else {
                    ttl--;
                    try {
                        sleep(100);
                    } catch (InterruptedException e) {
                        // do nothing
                    }
                }
            } else {
                ttl--;
                try {
                    sleep(100);
                } catch (InterruptedException e) {
                    // do nothing
                }
            }
        }
        if (ttl == 0) {
            Log.i("", "ttl TIMEOUT");
        }
        return rLen2;
    }

    boolean closeADLSocket() throws IOException {
        boolean ans = false;
        Log.i("","closeADLSocket...");
        closeADLSocketPending = false;
        // The state is set before the socket is closed. If the phone is on a different network
        // than the configured one, the state becomes UNKNOWN_WLAN rather than a plain disconnect,
        // and ahrsState is reset.
        if (getSSID().equals(Util.byte2StrNullTerminated(Data.wlanSSID))) {
            MainActivity.wlanState = MainActivity.WLAN_DISCONNECTED;
        } else {
            MainActivity.wlanState = MainActivity.WLAN_UNKNOWN_WLAN;
            MainActivity.ahrsState = 0;
        }
		MainActivity.refreshAllADLGui();	// update views
        Log.i("","closeADLSocket done");
        if (socket != null) {
            try {
                socket.shutdownOutput();
                socket.close();
            } catch (Exception e) {
                Log.i("", "", e);
            }
            inputStream = null;
            outputStream = null;
            socket = null;
            ans = true;
        }
        // This returns true only if a socket existed and was released. restartADLSocket uses that
        // to decide whether to wait before reconnecting.
        return ans;
    }

    void restartADLSocket() throws IOException {
        Log.i("","restartADLSocket...");
        tmpCounter = 0;
        restartADLSocketPending = false;
        boolean tmp = closeADLSocket();
        if (getSSID().equals(Util.byte2StrNullTerminated(Data.wlanSSID))) {
            MainActivity.wlanState = MainActivity.WLAN_RECONNECTING;
			MainActivity.refreshAllADLGui();	// update views
            // The wait is only needed after a real close, so the device has time to drop the old
            // connection. Com versions 37..249 wait 1 s and all others wait 3 s.
            if (tmp) {
                try {
                    if (MainActivity.adlSoftwareComVersion >= 37 && MainActivity.adlSoftwareComVersion < 250) {
                        sleep(1000);
                    } else {
                        sleep(3000);
                    }
                } catch (InterruptedException e) {
                    // do nothing
                }
            }

            if (Build.VERSION.SDK_INT >= 21) {
                // android version >= LOLLIPOP
                // bind socket to the Wi-Fi network
                ConnectivityManager connectivityManager = (ConnectivityManager) MainActivity.mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
                Network wifiNetwork = null;
                if (connectivityManager != null) {
                    Network[] networks = connectivityManager.getAllNetworks();
                    for (Network network : networks) {
                        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isConnected()) {
                            // wlan is connected
                            wifiNetwork = network;
                            break;
                        }
                    }
                }
                if (wifiNetwork != null) {
                    socket = new Socket();
                    // The socket is bound to the connected Wi-Fi network so it goes over Wi-Fi and
                    // not another active network. If no Wi-Fi network is connected, the socket
                    // stays null and the state ends up disconnected.
                    wifiNetwork.bindSocket(socket);
                    // connect is called without a timeout, so this call blocks until the
                    // connection succeeds or the system gives up. An IOException from here
                    // propagates to the caller.
                    socket.connect(new InetSocketAddress(Util.byte2StrNullTerminated(Data.wlanHost), Data.wlanPort));
                    socket.setTcpNoDelay(true);
                    socket.setPerformancePreferences(1,1,0);
                    socket.setReceiveBufferSize(4096);
                    socket.setSendBufferSize(4096);
                    inputStream = socket.getInputStream();
                    outputStream = socket.getOutputStream();
                } else {
                    socket = null;
                }
            } else {
                // android version < LOLLIPOP
                socket = new Socket(Util.byte2StrNullTerminated(Data.wlanHost), Data.wlanPort);
                socket.setTcpNoDelay(true);
                socket.setPerformancePreferences(1,1,0);
                socket.setReceiveBufferSize(4096);
                socket.setSendBufferSize(4096);
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();
            }
            if (socket != null && inputStream != null && outputStream != null) {
                MainActivity.wlanState = MainActivity.WLAN_ACTIVE;
            } else {
                MainActivity.wlanState = MainActivity.WLAN_DISCONNECTED;
            }
			MainActivity.refreshAllADLGui();	// update views
        } else {
            MainActivity.wlanState = MainActivity.WLAN_UNKNOWN_WLAN;
			MainActivity.refreshAllADLGui();	// update views
        }
        // This is stamped after every restart attempt, whether it succeeded or not.
        lastSocketReset = System.currentTimeMillis();
        Log.i("","restartADLSocket done");
    }

    public static String getSSID() {
        // returns SSID of network connected with WLAN
        String tmp = "";
        try {
            WifiManager wifiManager = (WifiManager) MainActivity.mainActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            tmp = wifiInfo.getSSID();
            if (tmp == null) {
                tmp = "<<NONE>>";
            }
        } catch (Exception e) {
            Log.i("", "", e);
        }
        // Android reports the SSID wrapped in double quotes, and they are removed here so it can
        // be compared with the stored SSID. An exception gives "" and a null SSID gives
        // "<<NONE>>".
        return tmp.replaceAll("\"","");
    }

    public static String getIPAddress() {
        String tmp = "";
        try {
            WifiManager wifiManager = (WifiManager) MainActivity.mainActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int ip = wifiInfo.getIpAddress();
            tmp = Formatter.formatIpAddress(ip);
        } catch (Exception e) {
            Log.i("", "", e);
        }
        return tmp;
    }

    public static InetAddress getBroadcastAddress() throws IOException {
        int tmp=0;
        try {
            WifiManager wifi = (WifiManager) MainActivity.mainActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            DhcpInfo dhcp = wifi.getDhcpInfo();
            tmp = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        } catch (Exception e) {
            Log.i("", "", e);
        }
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++)
            quads[k] = (byte) ((tmp >> k * 8) & 0xFF);
        return InetAddress.getByAddress(quads);
    }

    static int syncCountNoCommands() {
        // return number of unsynced data packages
        int ans = 0;
        ans += (MainActivity.adlRadarStrikeSerial == MainActivity.radarStrikeSerial ? 0 : 1);
        ans += (MainActivity.adlGFSSerial == MainActivity.gfsSerial ? 0 : 1);
        // For each package, a serial that differs from the local one counts as one unsynced
        // package. From com version 38 the FPL also counts when the serials match but the hashes
        // differ, and from 37 the same holds for METAR/TAF and the inbox.
        ans += (MainActivity.adlFPLSerial == MainActivity.fplSerial && (MainActivity.adlSoftwareComVersion < 38 || MainActivity.adlFPLHash == Data.dataFPLCalculateHash()) ? 0 : 1);
        ans += (MainActivity.adlMetarTafSerial == MainActivity.metarTafSerial && (MainActivity.adlSoftwareComVersion < 37 || MainActivity.adlMetarTafHash == Data.dataMetarTafCalculateHash()) ? 0 : 1);
        // These packages only count when the device's com version supports them.
        if (MainActivity.adlSoftwareComVersion >= 17) {
            ans += (MainActivity.adlMinimaSerial == MainActivity.minimaSerial ? 0 : 1);
        }
        ans += (MainActivity.adlSatSerial == MainActivity.satSerial ? 0 : 1);
        ans += (MainActivity.adlInboxSerial == MainActivity.inboxSerial && (MainActivity.adlSoftwareComVersion < 37 || MainActivity.adlInboxHash == Data.dataInboxCalculateHash()) ? 0 : 1);
        ans += (MainActivity.adlMessageSerial == MainActivity.messageSerial ? 0 : 1);
        ans += (MainActivity.adlCredentialsSerial == MainActivity.credentialsSerial ? 0 : 1);
        if (MainActivity.adlSoftwareComVersion >= 29) {
            ans += (MainActivity.adlConfigSerial == MainActivity.configSerial ? 0 : 1);
        }
        if (MainActivity.adlSoftwareComVersion >= 31) {
            ans += (MainActivity.adlCallsignSerial == MainActivity.callsignSerial ? 0 : 1);
        }
        return ans;
    }

    static int syncCountWithCommands() {
        // return number of unsynced data packages
        int ans = syncCountNoCommands();
        // Each queued update and action message counts as one more unsynced item.
        ans += msgQueueUpdate.size();
		ans += msgQueueAction.size();
        return ans;
    }
}
