/*
 * Runs one background thread that keeps a TCP connection to the ADL device over Wi-Fi and loops
 * over it. While the link is active and the last STATE answer is under 5 s old, it compares the
 * serials in MainActivity with those the device reported. For each difference it either queues SET
 * messages carrying newer local data or sends one GET request for newer device data, and then it
 * polls STATE and, for some device types, traffic. The socket, streams, queues and request flags
 * are static and shared with other threads, which only append messages or raise
 * restartADLSocketPending, while the socket is opened and closed only on this thread through
 * restartADLSocket and closeADLSocket. readState and readTraffic copy parsed answers into
 * MainActivity fields, and the counts from syncCountNoCommands and syncCountWithCommands decide
 * when actions may be written and when the connection may be closed; initNetworkCommunication must
 * run first because it clears the queues and starts the thread.
 */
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
import android.widget.ListView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

// Network thread that talks to the ADL unit: it queues update and action messages,
// sends them and reads state and data back.
// Wi-Fi link: socket handling, reading and writing raw data, parsing traffic replies
// and counting unsynced data packages.
public class WLAN extends Thread {

    /**
     * The socket and its streams are shared by all instances. closeADLSocket sets all three back
     * to null.
     */
    static Socket socket = null;
    /**
     * Only the helper thread started by wlanWrite writes to this stream. wlanWrite copies the
     * reference when it starts a write, so a later closeADLSocket that sets this field to null
     * does not affect a write already under way; the helper keeps using the stream it was given.
     */
    static OutputStream  outputStream = null;
    /**
     * Read one byte at a time by wlanEmpty, wlanReadLine and wlanReadBytes. wlanEmpty checks it
     * for null itself, while the two read methods only loop while wlanState is WLAN_ACTIVE, a
     * state that restartADLSocket sets only after both streams of the new socket exist.
     */
    static InputStream   inputStream = null;
    /**
     * SSID seen when communication started or when the idle branch of run last noticed a change.
     * In that branch a current SSID that differs from this value makes run store the new one and
     * reconnect at once instead of waiting another second.
     */
    static String lastSSID = "";
    /**
     * The first answer whose IMEI differs from this stored value triggers resetSerials and then
     * becomes the value compared against.
     */
    static String lastIMEI = "";
    /**
     * Starting at -1 means the first uptime parsed (0 or more) is never less than this, so the
     * first answer cannot trigger a reset through uptime. Only the IMEI check can.
     */
    static int lastUptime = -1;		//Markierung dass die ADL gerade erst zugeschaltet wurde
    /**
     * This stays -1 until the first call to restartADLSocket.
     */
    static long lastSocketReset = -1;
    //Message Warteschlangen
    static ArrayList<byte[]> msgQueueUpdate = new ArrayList<byte[]>();
    /**
     * A copy-on-write list, so size checks and get calls on the network thread see a consistent
     * snapshot while another thread appends. run writes the entries present when it starts sending
     * and then removes exactly that many from the head. readState leaves several mode and request
     * fields of MainActivity untouched while this queue still holds entries.
     */
    static CopyOnWriteArrayList<byte[]> msgQueueAction = new CopyOnWriteArrayList<byte[]>();		//Warteschlange Aktionen (UI thread adds, network thread sends)
    /**
     * Raised at the end of an active pass when the TCP link is not needed, and checked once at the
     * end of every loop iteration. closeADLSocket clears it again as its first step, so each
     * request leads to at most one close.
     */
    static boolean closeADLSocketPending = false;
    /**
     * While true, both the active branch and the idle branch of run are skipped and the final
     * branch calls restartADLSocket, which clears the flag before it reconnects.
     * initNetworkCommunication also clears it, so a request raised before communication is
     * restarted has no effect on the new thread.
     */
    static volatile boolean restartADLSocketPending = false; // set from the UI and UDP threads too
    /**
     * The thread started by the last initNetworkCommunication. stopNetworkCommunication flags it
     * and then drops this reference, so the old thread may still be finishing its current
     * iteration, including socket work, while a new instance is already created.
     */
    static WLAN wlan = null;
    /**
     * Incremented before every GET:STATE and sent with it, so the log shows a running request
     * number. restartADLSocket sets it back to 0, so the first STATE request on each new
     * connection carries 1.
     */
    static int tmpCounter = 0;
    /**
     * Read only by the inner loop condition of run, so a stop takes effect after the current
     * iteration, which may include reads that wait several seconds. volatile makes the write from
     * the calling thread visible to the network thread.
     */
    volatile boolean stopIt = false;

    /**
     * Only raises the request flag and returns. The close and reconnect happen on the network
     * thread at its next loop check, so the caller never blocks on socket work and the socket is
     * touched by one thread only.
     */
    static void initRestartADLSocket() {
        restartADLSocketPending = true;
    }

    /**
     * Parses a count sent by the device and clamps it to 0..max before it is used to index local
     * arrays. For example, with max 20, "7" gives 7, "50" gives 20 and "-3" gives 0. A non-numeric
     * value still throws NumberFormatException from Integer.parseInt, which ends the current pass
     * of run and lands in its catch block.
     */
    private static int boundedCount(String value, int max) {
        int n = Integer.parseInt(value);
        return Math.max(0, Math.min(n, max));
    }

    /**
     * True while queued actions have not yet been written. run removes the entries only after
     * writing them and pausing after each, so this stays true during the whole write of a batch.
     */
    static boolean isMessageActionPending() {
        return msgQueueAction.size() > 0;
    }

    /**
     * Converts the text with Util.str2Bytes and appends it without checking for duplicates. run
     * writes all queued updates in order in one pass, but only once a STATE answer arrived within
     * the last 5 s, and empties the list afterwards.
     */
    static void sendMessageUpdate(String msg) {
        msgQueueUpdate.add(Util.str2Bytes(msg));
    }

    /**
     * Appends the given array itself, not a copy, so its content must stay unchanged until run has
     * written it. Arrays longer than 128 bytes are written in 128-byte pieces with pauses between
     * them; shorter ones go out in one write.
     */
    static void sendMessageUpdate(byte[] msg) {
        msgQueueUpdate.add(msg);
    }

    /**
     * Actions are written only when no updates are queued and syncCountNoCommands reports 0, so a
     * queued action waits until every data package is in sync with the device.
     */
    static void sendMessageAction(String msg) {
        msgQueueAction.add(Util.str2Bytes(msg));
    }

    /**
     * Same as the String form with the bytes stored as given. The entry stays in the queue, and
     * keeps isMessageActionPending true, until run has written it.
     */
    static void sendMessageAction(byte[] msg) {
        msgQueueAction.add(msg);
    }

    /**
     * Checks whether an action with exactly these bytes is still queued, so a caller can avoid
     * queuing the same command twice. The string is converted again for every entry compared. Any
     * exception during the scan is caught and reported as false.
     */
    static boolean msgQueueActionContains(String str) {
        try {
            for (int i = 0; i < msgQueueAction.size(); i++) {
                if (Arrays.equals(msgQueueAction.get(i), Util.str2Bytes(str))) {
                    return true;
                }
            }
        } catch (Exception exc) {
        }
        return false;
    }

    /**
     * Resets the shared state for a new connection and starts a fresh thread. The remembered IMEI
     * is kept if a STATE answer arrived in the last 10 s, so a quick restart does not make the
     * next answer reset all serials; after a longer gap it is cleared, and the first full STATE
     * answer then calls resetSerials. An existing wlan instance is not stopped here; the reference
     * is simply replaced.
     */
    static void initNetworkCommunication() {
        Log.i("", "initNetworkCommunication()");
        lastSSID = getSSID();
        // Example: with the last STATE answer at time T and now T + 12000 ms, 12000 exceeds 10000
        // and the IMEI is cleared; at T + 8000 ms it is kept.
        if (System.currentTimeMillis() > MainActivity.lastStateAnswerTimestamp + 10000) {
            lastIMEI = "";
        }
        // With -1 every check of the form now > lastSocketReset + 5000 is true at once, so neither
        // the watchdog nor the reconnect in the idle branch is held back on the first pass.
        lastSocketReset = -1;
        // Both queues are emptied, so messages queued for the previous connection are never sent
        // on the new one.
        msgQueueUpdate.clear();
        msgQueueAction.clear();
        closeADLSocketPending = false;
        restartADLSocketPending = false;
        // The new thread starts with its own patch caches and download counters, since those are
        // locals of run and not shared fields.
        wlan = new WLAN();
        wlan.start();
    }

    /**
     * Only sets stopIt and drops the reference, then returns at once. The thread leaves its inner
     * loop at the next check, closes the socket and ends, so the connection can stay open until
     * the current iteration has finished.
     */
    static void stopNetworkCommunication() {
        Log.i("", "stopNetworkCommunication()");
        if (wlan != null) {
            try {
                // stopIt is volatile, so the running thread sees this write at its next loop
                // check.
                wlan.stopIt = true;
                wlan = null;
            } catch (Exception exc) {
                Log.i("", "", exc);
            }
        }
    }

    /**
     * Main loop of the connection. The locals declared before the outer loop survive exceptions,
     * so a multi-step patch download continues after a failure. Each inner iteration takes one of
     * three paths: on an active link with no restart request it writes queued data, reads one
     * pending item, polls STATE and maybe traffic; on an inactive link that meets the idle
     * condition it waits or reconnects; otherwise it restarts the socket. Any Throwable, such as a
     * NumberFormatException from a malformed answer, is logged and followed by a 2 s pause before
     * the loop runs again.
     */
    @Override
    public void run() {
        // Both buffers are 512 bytes because wlanReadLine stores up to 511 bytes plus a
        // terminating 0. buffer512 takes every received line, and buffer512B takes a message body
        // in the old inbox layout while buffer512 still holds the address line of that message.
        byte[] buffer512 = new byte[512];
        byte[] buffer512B = new byte[512];
        String s;
        long millis;
        // Serial of the radar/strike set being downloaded in parts. -1 marks that no consistent
        // set is in progress; whenever this value differs from the device's serial, run first
        // requests a new GET:RAD_STR header and resets the read counts.
        int tmpRadarStrikeSerial = -1;
        // Raw counts are the numbers of patches the last header announced, read counts the number
        // received so far. A kind is complete when both are equal, and the set is applied only
        // when all kinds are complete.
        int tmpRadarPatchRawCount = 0;
        int tmpRadarPatchReadCount = 0;
        // Each cache holds up to five patches of 4608 bytes, indexed by read count, with the
        // received length kept in the matching length array. Patches stay here until the whole set
        // is read and are only then passed to Data.
        byte[][] tmpRadarPatchCache = new byte[5][4608];
        int[] tmpRadarPatchCacheLength = new int[5];
        int tmpIRPatchRawCount = 0;
        int tmpIRPatchReadCount = 0;
        byte[][] tmpIRPatchCache = new byte[5][4608];
        int[] tmpIRPatchCacheLength = new int[5];
        int tmpStrikePatchRawCount = 0;
        int tmpStrikePatchReadCount = 0;
        byte[][] tmpStrikePatchCache = new byte[5][4608];
        int[] tmpStrikePatchCacheLength = new int[5];
        // Used only after a complete download from V44, to decode the first received radar patch
        // and learn its timestamp.
        RadarPatch radarPatchTmp;
        // Both hold minutes since 2000 as returned by Util.date2MinutesSince2000, so they can be
        // compared directly with each other and with MainActivity.getUTCMinutesSince2000.
        int adlRadarTimestampMinutes;
        int radarAppTimestampMinutes;

        // The outer loop ends only through the return after a stop request; an exception goes to
        // the catch block and then re-enters the inner loop.
        while (true) {
            try {
                while (!stopIt) {
                    // Sync work needs an active link with no restart request. A raised restart
                    // flag skips this branch and the idle branch and reaches the final branch,
                    // which restarts the socket.
                    if (!restartADLSocketPending && MainActivity.wlanState == MainActivity.WLAN_ACTIVE) {
                        // Data is queued only while a STATE answer arrived within the last 5 s and
                        // the device's message serial equals the local one. At most one kind of
                        // data is queued per iteration, in the priority order of the chain below;
                        // the STATE poll later in the same iteration shows whether the device took
                        // it, and if its serial still lags, the same SET is queued again next
                        // time.
                        if (System.currentTimeMillis() < MainActivity.lastStateAnswerTimestamp + 5000
                                && MainActivity.adlMessageSerial == MainActivity.messageSerial) {
                            //write update stuff
                            if (msgQueueUpdate.size() == 0 && MainActivity.adlSoftwareComVersion == 254 && MainActivity.adlFlashOffset >= 0) {
                                // Com version 254 with a non-negative flash offset: the device
                                // reports in adlFlashOffset how far the image has been written,
                                // and each pass with an empty update queue reads the
                                // adl1xx_flash.bin asset and queues the next chunks from that
                                // offset. The asset is read anew on every such pass.
                                byte[] flashDataBytes;
                                try {
                                    flashDataBytes = Util.getData(MainActivity.mainActivity.getApplicationContext().getAssets().open("adl1xx_flash.bin"));
                                    // The checksum is the sum of Util.byte2Int over every byte of
                                    // the image; only the final MOVE:FLASH message uses this
                                    // total.
                                    int checksum = 0;
                                    for (int i = 0; i < flashDataBytes.length; i++) {
                                        checksum += Util.byte2Int(flashDataBytes[i]);
                                    }
                                    // When the device reports the whole image as written, one
                                    // MOVE:FLASH with total length and checksum is queued and
                                    // adlFlashUpdating is cleared, so no further WRITE:FLASH
                                    // follows for this image.
                                    if (MainActivity.adlFlashOffset == flashDataBytes.length) { // all done
                                        checksum = 0;
                                        for (int i = 0; i < flashDataBytes.length; i++) {
                                            checksum += Util.byte2Int(flashDataBytes[i]);
                                        }
                                        s = String.format(Locale.US, "MOVE:FLASH,%d,%d\n", flashDataBytes.length, checksum);
                                        sendMessageUpdate(s);
                                        MainActivity.adlFlashUpdating = false;
                                    } else {
                                        // Queues up to eight chunks of at most 212 bytes in one
                                        // pass. Example: a 1000-byte image at offset 0 gives
                                        // chunks at 0, 212, 424, 636 and 848, the last one 152
                                        // bytes long; the remaining three rounds find the end
                                        // reached and add nothing.
                                        int offsetTmp = 0;
                                        for (int i = 0; i < 8; i++) {
                                            if (MainActivity.adlFlashOffset + offsetTmp < flashDataBytes.length) {
                                                int len = Math.min(212, flashDataBytes.length - MainActivity.adlFlashOffset - offsetTmp);
                                                checksum = 0;
                                                for (int j = 0; j < len; j++) {
                                                    checksum += Util.byte2Int(flashDataBytes[MainActivity.adlFlashOffset + offsetTmp + j]);
                                                }
                                                // Each chunk carries the total length, its absolute
                                                // offset, its own length and the byte sum of just
                                                // this chunk, so the device can check and place
                                                // every chunk on its own.
                                                s = String.format(Locale.US, "WRITE:FLASH,%d,%d,%d,%d\n", flashDataBytes.length, MainActivity.adlFlashOffset + offsetTmp, len, checksum);
                                                // The message is the header text copied as
                                                // s.length() bytes followed directly by the raw
                                                // chunk bytes, so the header must convert to one
                                                // byte per character for the payload to start right
                                                // where the header ends.
                                                byte[] b = new byte[s.length() + len];
                                                System.arraycopy(Util.str2Bytes(s), 0, b, 0, s.length());
                                                System.arraycopy(flashDataBytes, MainActivity.adlFlashOffset + offsetTmp, b, s.length(), len);
                                                sendMessageUpdate(b);
                                                // offsetTmp is relative to the reported offset;
                                                // adlFlashOffset itself only moves when the next
                                                // STATE answer reports the device's progress.
                                                offsetTmp += len;
                                            }
                                        }
                                    }
                                } catch (IOException exc) {
                                    Log.i("", "", exc);
                                }
                            } else if (msgQueueUpdate.size() == 0 && MainActivity.adlSoftwareComVersion == 255 && MainActivity.adlFlashOffset >= 0) {
                                // Com version 255 follows the same steps with the
                                // adl1xx_flasher.bin asset and at most six chunks per pass instead
                                // of eight.
                                byte[] flashDataBytes;
                                try {
                                    flashDataBytes = Util.getData(MainActivity.mainActivity.getApplicationContext().getAssets().open("adl1xx_flasher.bin"));
                                    int checksum = 0;
                                    for (int i = 0; i < flashDataBytes.length; i++) {
                                        checksum += Util.byte2Int(flashDataBytes[i]);
                                    }
                                    if (MainActivity.adlFlashOffset == flashDataBytes.length) { // all done
                                        checksum = 0;
                                        for (int i = 0; i < flashDataBytes.length; i++) {
                                            checksum += Util.byte2Int(flashDataBytes[i]);
                                        }
                                        s = String.format(Locale.US, "MOVE:FLASH,%d,%d\n", flashDataBytes.length, checksum);
                                        sendMessageUpdate(s);
                                        MainActivity.adlFlashUpdating = false;
                                    } else {
                                        int offsetTmp = 0;
                                        for (int i = 0; i < 6; i++) {
                                            if (MainActivity.adlFlashOffset + offsetTmp < flashDataBytes.length) {
                                                int len = Math.min(212, flashDataBytes.length - MainActivity.adlFlashOffset - offsetTmp);
                                                checksum = 0;
                                                for (int j = 0; j < len; j++) {
                                                    checksum += Util.byte2Int(flashDataBytes[MainActivity.adlFlashOffset + offsetTmp + j]);
                                                }
                                                s = String.format(Locale.US, "WRITE:FLASH,%d,%d,%d,%d\n", flashDataBytes.length, MainActivity.adlFlashOffset + offsetTmp, len, checksum);
                                                byte[] b = new byte[s.length() + len];
                                                System.arraycopy(Util.str2Bytes(s), 0, b, 0, s.length());
                                                System.arraycopy(flashDataBytes, MainActivity.adlFlashOffset + offsetTmp, b, s.length(), len);
                                                sendMessageUpdate(b);
                                                offsetTmp += len;
                                            }
                                        }
                                    }
                                } catch (IOException exc) {
                                    Log.i("", "", exc);
                                }
                            } else if (MainActivity.credentialsSerial > MainActivity.adlCredentialsSerial) {
                                String dwdHTTPUser = Util.byte2StrNullTerminated(Data.user);
                                String dwdHTTPPass = Util.byte2StrNullTerminated(Data.pass);
                                if (MainActivity.adlSoftwareComVersion < 24) {
                                    if (dwdHTTPUser.length() > 17) dwdHTTPUser = dwdHTTPUser.substring(0, 17);
                                    if (dwdHTTPPass.length() > 17) dwdHTTPPass = dwdHTTPPass.substring(0, 17);
                                } else {
                                    if (dwdHTTPUser.length() > 63) dwdHTTPUser = dwdHTTPUser.substring(0, 63);
                                    if (dwdHTTPPass.length() > 31) dwdHTTPPass = dwdHTTPPass.substring(0, 31);
                                }
                                String callsign = Util.byte2StrNullTerminated(Data.callsign2);
                                if (callsign.length() > 8) callsign = callsign.substring(0, 8);
                                // Up to V16 the message holds the serial line, user, password,
                                // five empty lines and a final line with 10. The GET:CREDENTIALS
                                // reader further down skips the same number of trailing lines for
                                // these versions.
                                if (MainActivity.adlSoftwareComVersion <= 16) { //up to V16
                                    s = String.format(Locale.US, "SET:CREDENTIALS,%d\n", MainActivity.credentialsSerial);
                                    s = String.format(Locale.US, "%s%s\n", s, dwdHTTPUser);
                                    s = String.format(Locale.US, "%s%s\n", s, dwdHTTPPass);
                                    s = String.format(Locale.US, "%s%s\n", s, "");
                                    s = String.format(Locale.US, "%s%s\n", s, "");
                                    s = String.format(Locale.US, "%s%s\n", s, "");
                                    s = String.format(Locale.US, "%s%s\n", s, "");
                                    s = String.format(Locale.US, "%s%s\n", s, "");
                                    s = String.format(Locale.US, "%s%d\n", s, 10);
                                    sendMessageUpdate(s);
                                } else if (MainActivity.adlSoftwareComVersion == 17) { //V17
                                    s = String.format(Locale.US, "SET:CREDENTIALS,%d\n", MainActivity.credentialsSerial);
                                    s = String.format(Locale.US, "%s%s\n", s, dwdHTTPUser);
                                    s = String.format(Locale.US, "%s%s\n", s, dwdHTTPPass);
                                    s = String.format(Locale.US, "%s%s\n", s, "");
                                    s = String.format(Locale.US, "%s%s\n", s, "");
                                    s = String.format(Locale.US, "%s%s\n", s, "");
                                    s = String.format(Locale.US, "%s%d\n", s, 10);
                                    sendMessageUpdate(s);
                                } else if (MainActivity.adlSoftwareComVersion <= 25) { //from V18 to V25
                                    s = String.format(Locale.US, "SET:CREDENTIALS,%d\n", MainActivity.credentialsSerial);
                                    s = String.format(Locale.US, "%s%s\n", s, dwdHTTPUser);
                                    s = String.format(Locale.US, "%s%s\n", s, dwdHTTPPass);
                                    sendMessageUpdate(s);
                                } else if (MainActivity.adlSoftwareComVersion <= 30) { //from V26 to V30
                                    s = String.format(Locale.US, "SET:CREDENTIALS,%d\n", MainActivity.credentialsSerial);
                                    s = String.format(Locale.US, "%s%s\n", s, dwdHTTPUser);
                                    s = String.format(Locale.US, "%s%s\n", s, dwdHTTPPass);
                                    s = String.format(Locale.US, "%s%s\n", s, callsign);
                                    sendMessageUpdate(s);
                                } else { //from V31
                                    s = String.format(Locale.US, "SET:CREDENTIALS,%d\n", MainActivity.credentialsSerial);
                                    s = String.format(Locale.US, "%s%s\n", s, dwdHTTPUser);
                                    s = String.format(Locale.US, "%s%s\n", s, dwdHTTPPass);
                                    sendMessageUpdate(s);
                                }
                            } else if (MainActivity.adlSoftwareComVersion >= 12 && MainActivity.adlSoftwareComVersion <= 23 && MainActivity.iPadSoftwareComVersion > MainActivity.adlIPadSoftwareComVersion) { //only for V12 to V23
                                s = String.format(Locale.US, "SET:IPAD,%d\n", MainActivity.iPadSoftwareComVersion);
                                sendMessageUpdate(s);
                            } else if (MainActivity.radarStrikeSerial > MainActivity.adlRadarStrikeSerial) {
                                // From V44 the app pushes its own newest radar, IR and strike
                                // patches ahead of the serial, so data and serial reach the device
                                // in the same flush.
                                if (MainActivity.adlSoftwareComVersion >= 44) {
                                    byte[] b;
                                    // Raises the serial to at least 1, so a value of 0 or below is
                                    // never announced to the device.
                                    MainActivity.radarStrikeSerial = Math.max(1, MainActivity.radarStrikeSerial);
                                    // The newest radar patch is sent only if it has data, is at
                                    // most 1536 bytes and its timestamp lies after now minus 60
                                    // minutes. Example: a patch stamped at minute 100000 is sent
                                    // at minute 100050, since 100000 > 99990, but not at minute
                                    // 100070, since 100000 > 100010 fails.
                                    if (MovingMapView.radarPatches.size() > 0 && MovingMapView.radarPatches.get(0).encodedLength > 0 && MovingMapView.radarPatches.get(0).encodedLength <= 1536 && Util.date2MinutesSince2000(MovingMapView.radarPatches.get(0).timestampYear + 2000, MovingMapView.radarPatches.get(0).timestampMonth, MovingMapView.radarPatches.get(0).timestampDay, MovingMapView.radarPatches.get(0).timestampHour, MovingMapView.radarPatches.get(0).timestampMinute) > MainActivity.getUTCMinutesSince2000() - 60) {
                                        int offsetTmp = 0;
                                        while (offsetTmp < MovingMapView.radarPatches.get(0).encodedLength) {
                                            // Chunks of at most 212 bytes; a 500-byte patch goes
                                            // out as 212, 212 and 76 bytes at offsets 0, 212 and
                                            // 424.
                                            int len = Math.min(212, MovingMapView.radarPatches.get(0).encodedLength - offsetTmp);
                                            int checksum = 0;
                                            for (int j = 0; j < len; j++) {
                                                checksum += Util.byte2Int(MovingMapView.radarPatches.get(0).encoded[offsetTmp + j]);
                                            }
                                            // Each SET:RAD chunk carries the total encoded length,
                                            // the chunk offset, the chunk length and the byte sum
                                            // of the chunk.
                                            s = String.format(Locale.US, "SET:RAD,%d,%d,%d,%d\n", MovingMapView.radarPatches.get(0).encodedLength, offsetTmp, len, checksum);
                                            b = new byte[s.length() + len];
                                            System.arraycopy(Util.str2Bytes(s), 0, b, 0, s.length());
                                            System.arraycopy(MovingMapView.radarPatches.get(0).encoded, offsetTmp, b, s.length(), len);
                                            sendMessageUpdate(b);
                                            offsetTmp += len;
                                        }
                                    }
                                    // IR patches use the same 1536-byte limit, 60-minute age check
                                    // and chunking as radar patches.
                                    if (MovingMapView.irPatches.size() > 0 && MovingMapView.irPatches.get(0).encodedLength > 0 && MovingMapView.irPatches.get(0).encodedLength <= 1536 && Util.date2MinutesSince2000(MovingMapView.irPatches.get(0).timestampYear + 2000, MovingMapView.irPatches.get(0).timestampMonth, MovingMapView.irPatches.get(0).timestampDay, MovingMapView.irPatches.get(0).timestampHour, MovingMapView.irPatches.get(0).timestampMinute) > MainActivity.getUTCMinutesSince2000() - 60) {
                                        int offsetTmp = 0;
                                        while (offsetTmp < MovingMapView.irPatches.get(0).encodedLength) {
                                            int len = Math.min(212, MovingMapView.irPatches.get(0).encodedLength - offsetTmp);
                                            int checksum = 0;
                                            for (int j = 0; j < len; j++) {
                                                checksum += Util.byte2Int(MovingMapView.irPatches.get(0).encoded[offsetTmp + j]);
                                            }
                                            s = String.format(Locale.US, "SET:IR,%d,%d,%d,%d\n", MovingMapView.irPatches.get(0).encodedLength, offsetTmp, len, checksum);
                                            b = new byte[s.length() + len];
                                            System.arraycopy(Util.str2Bytes(s), 0, b, 0, s.length());
                                            System.arraycopy(MovingMapView.irPatches.get(0).encoded, offsetTmp, b, s.length(), len);
                                            sendMessageUpdate(b);
                                            offsetTmp += len;
                                        }
                                    }
                                    // Strike patches are limited to 512 bytes; the age check and
                                    // the 212-byte chunking match the radar case.
                                    if (MovingMapView.strikePatches.size() > 0 && MovingMapView.strikePatches.get(0).encodedLength > 0 && MovingMapView.strikePatches.get(0).encodedLength <= 512 && Util.date2MinutesSince2000(MovingMapView.strikePatches.get(0).timestampYear + 2000, MovingMapView.strikePatches.get(0).timestampMonth, MovingMapView.strikePatches.get(0).timestampDay, MovingMapView.strikePatches.get(0).timestampHour, MovingMapView.strikePatches.get(0).timestampMinute) > MainActivity.getUTCMinutesSince2000() - 60) {
                                        int offsetTmp = 0;
                                        while (offsetTmp < MovingMapView.strikePatches.get(0).encodedLength) {
                                            int len = Math.min(212, MovingMapView.strikePatches.get(0).encodedLength - offsetTmp);
                                            int checksum = 0;
                                            for (int j = 0; j < len; j++) {
                                                checksum += Util.byte2Int(MovingMapView.strikePatches.get(0).encoded[offsetTmp + j]);
                                            }
                                            s = String.format(Locale.US, "SET:STR,%d,%d,%d,%d\n", MovingMapView.strikePatches.get(0).encodedLength, offsetTmp, len, checksum);
                                            b = new byte[s.length() + len];
                                            System.arraycopy(Util.str2Bytes(s), 0, b, 0, s.length());
                                            System.arraycopy(MovingMapView.strikePatches.get(0).encoded, offsetTmp, b, s.length(), len);
                                            sendMessageUpdate(b);
                                            offsetTmp += len;
                                        }
                                    }
                                }
                                // Queued after any patch chunks, so the serial arrives after the
                                // data it describes; below V44 it is the only message of this
                                // branch.
                                s = String.format(Locale.US, "SET:RAD_STR,%d\n", MainActivity.radarStrikeSerial);
                                sendMessageUpdate(s);
                            } else if (MainActivity.adlSoftwareComVersion >= 15 && MainActivity.gfsSerial > MainActivity.adlGFSSerial) {
                                byte[] b;
                                if (MainActivity.adlSoftwareComVersion >= 49) { //from V49
                                    // The raw GFS patch is sent only if it is 1 to 1024 bytes long
                                    // and its timestamp lies within the last 120 minutes.
                                    if (Data.gfsPatchRawLength > 0 && Data.gfsPatchRawLength <= 1024 && Util.date2MinutesSince2000(MovingMapView.gfsPatchTimestampYear + 2000, MovingMapView.gfsPatchTimestampMonth, MovingMapView.gfsPatchTimestampDay, MovingMapView.gfsPatchTimestampHour, MovingMapView.gfsPatchTimestampMinute) > MainActivity.getUTCMinutesSince2000() - 120) {
                                        int offsetTmp = 0;
                                        while (offsetTmp < Data.gfsPatchRawLength) {
                                            int len = Math.min(212, Data.gfsPatchRawLength - offsetTmp);
                                            int checksum = 0;
                                            for (int j = 0; j < len; j++) {
                                                checksum += Util.byte2Int(Data.gfsPatchRaw[offsetTmp + j]);
                                            }
                                            s = String.format(Locale.US, "SET:GFSRAW,%d,%d,%d,%d\n", Data.gfsPatchRawLength, offsetTmp, len, checksum);
                                            b = new byte[s.length() + len];
                                            System.arraycopy(Util.str2Bytes(s), 0, b, 0, s.length());
                                            System.arraycopy(Data.gfsPatchRaw, offsetTmp, b, s.length(), len);
                                            sendMessageUpdate(b);
                                            offsetTmp += len;
                                        }
                                    }
                                }
                                // Queued after any raw chunks, so the serial reaches the device
                                // after its data.
                                s = String.format(Locale.US, "SET:GFS,%d\n", MainActivity.gfsSerial);
                                sendMessageUpdate(s);
                            } else if (!MainActivity.fplImportedFromFile && MainActivity.fplSerial <= MainActivity.adlFPLSerial) {
                                if (MainActivity.metarTafSerial > MainActivity.adlMetarTafSerial) {
                                    // Header with serial and entry count, followed by one line per
                                    // METAR/TAF entry.
                                    s = String.format(Locale.US, "SET:MET,%d,%d\n", MainActivity.metarTafSerial, Data.metarTafLength);
                                    for (int j = 0; j < Data.metarTafLength; j++) {
                                        // Trailing CR and LF bytes are cut by writing 0 over them
                                        // in Data.metarTafData itself, so the stored entries lose
                                        // them too. Example: an entry ending in CR LF loses the LF
                                        // first and the CR next, since the loop repeats while the
                                        // last byte is 13 or 10.
                                        while (Util.strlen(Data.metarTafData[j]) > 0 && (Data.metarTafData[j][Util.strlen(Data.metarTafData[j]) - 1] == 13 || Data.metarTafData[j][Util.strlen(Data.metarTafData[j]) - 1] == 10)) {
                                            Data.metarTafData[j][Util.strlen(Data.metarTafData[j]) - 1] = 0;
                                        }
                                        s = String.format(Locale.US, "%s%s\n", s, Util.byte2StrNullTerminated(Data.metarTafData[j]));
                                    }
                                    sendMessageUpdate(s);
                                } else if (MainActivity.adlSoftwareComVersion >= 17 && MainActivity.minimaSerial > MainActivity.adlMinimaSerial) {
                                    if (MainActivity.adlSoftwareComVersion >= 49) { //from V49
                                        if (Data.minimaLength > 0 && Data.minimaLength <= 160) {
                                            byte[] b;
                                            int checksum = 0;
                                            for (int j = 0; j < Data.minimaLength; j++) {
                                                checksum += Util.byte2Int(Data.minima[j]);
                                            }
                                            s = String.format(Locale.US, "SET:MIN,%d,%d,%d\n", Data.minimaLength, checksum, MainActivity.minimaSerial);
                                            b = new byte[s.length() + Data.minimaLength];
                                            System.arraycopy(Util.str2Bytes(s), 0, b, 0, s.length());
                                            System.arraycopy(Data.minima, 0, b, s.length(), Data.minimaLength);
                                            sendMessageUpdate(b);
                                        } else {
                                            s = String.format(Locale.US, "SET:MIN,0,0,%d\n", MainActivity.minimaSerial);
                                            sendMessageUpdate(s);
                                        }
                                    } else {
                                        s = String.format(Locale.US, "SET:MIN,%d\n", MainActivity.minimaSerial);
                                        sendMessageUpdate(s);
                                    }
                                } else if (MainActivity.satSerial > MainActivity.adlSatSerial) {
                                    // The SAT header grows with the version: V21 and later add the
                                    // IR flag after radar, V17 to V20 carry minima but no IR, V15
                                    // and V16 end with the GFS levels, and older versions send
                                    // only radar and strike. Every version then gets one line per
                                    // airport with ICAO code, METAR and TAF values.
                                    if (MainActivity.adlSoftwareComVersion >= 21) { //from V21
                                        s = String.format(Locale.US, "SET:SAT,%d,%d,%d,%d,%d,%d,%d,%d,%d\n", MainActivity.satSerial, Data.satLength, Data.satRadar, Data.satIR, Data.satStrike, Data.satGFS, Data.satGFSStartLevel, Data.satGFSStopLevel, Data.satMinima);
                                        for (int j = 0; j < Data.satLength; j++) {
                                            s = String.format(Locale.US, "%s%s,%d,%d\n", s, Util.byte2StrNullTerminated(Data.satICAOCodes[j]), Data.satMetar[j], Data.satTaf[j]);
                                        }
                                        sendMessageUpdate(s);
                                    } else if (MainActivity.adlSoftwareComVersion >= 17) { //from V17 uptp V20
                                        s = String.format(Locale.US, "SET:SAT,%d,%d,%d,%d,%d,%d,%d,%d\n", MainActivity.satSerial, Data.satLength, Data.satRadar, Data.satStrike, Data.satGFS, Data.satGFSStartLevel, Data.satGFSStopLevel, Data.satMinima);
                                        for (int j = 0; j < Data.satLength; j++) {
                                            s = String.format(Locale.US, "%s%s,%d,%d\n", s, Util.byte2StrNullTerminated(Data.satICAOCodes[j]), Data.satMetar[j], Data.satTaf[j]);
                                        }
                                        sendMessageUpdate(s);
                                    } else if (MainActivity.adlSoftwareComVersion >= 15) {    //V 15 to V16
                                        s = String.format(Locale.US, "SET:SAT,%d,%d,%d,%d,%d,%d,%d\n", MainActivity.satSerial, Data.satLength, Data.satRadar, Data.satStrike, Data.satGFS, Data.satGFSStartLevel, Data.satGFSStopLevel);
                                        for (int j = 0; j < Data.satLength; j++) {
                                            s = String.format(Locale.US, "%s%s,%d,%d\n", s, Util.byte2StrNullTerminated(Data.satICAOCodes[j]), Data.satMetar[j], Data.satTaf[j]);
                                        }
                                        sendMessageUpdate(s);
                                    } else {
                                        s = String.format(Locale.US, "SET:SAT,%d,%d,%d,%d\n", MainActivity.satSerial, Data.satLength, Data.satRadar, Data.satStrike);
                                        for (int j = 0; j < Data.satLength; j++) {
                                            s = String.format(Locale.US, "%s%s,%d,%d\n", s, Util.byte2StrNullTerminated(Data.satICAOCodes[j]), Data.satMetar[j], Data.satTaf[j]);
                                        }
                                        sendMessageUpdate(s);
                                    }
                                } else if (MainActivity.inboxSerial > MainActivity.adlInboxSerial) {
                                    // Up to V22 the inbox goes as text: a header with serial and
                                    // count, then per message a line with body length, read flag
                                    // and five date fields, a line with the address, and the body
                                    // itself without a trailing newline, so the device must use
                                    // the body length to find the next record.
                                    if (MainActivity.adlSoftwareComVersion <= 22) {
                                        //send the message count first, then each message
                                        s = String.format(Locale.US, "SET:INBOX,%d,%d\n", MainActivity.inboxSerial, Data.dataInboxCount());
                                        for (int j = 0; j < Data.dataInboxCount(); j++) {
                                            s = String.format(Locale.US, "%s%d,%d,%d,%d,%d,%d,%d\n", s, Data.dataInboxGetBody(j).length(), Data.dataInboxGetRead(j), Data.dataInboxGetYear(j), Data.dataInboxGetMonth(j), Data.dataInboxGetDay(j), Data.dataInboxGetHour(j), Data.dataInboxGetMinute(j));
                                            s = String.format(Locale.US, "%s%s\n", s, Data.dataInboxGetAddress(j));
                                            s = String.format(Locale.US, "%s%s", s, Data.dataInboxGetBody(j));
                                        }
                                        sendMessageUpdate(s);
                                    } else {
                                        byte[] b;
                                        // From V23 the used part of Data.inboxData is sent raw,
                                        // announced with its length and byte sum so the device can
                                        // check it.
                                        int len = Data.dataInboxBytesUsed();
                                        int checksum = 0;
                                        for (int j = 0; j < len; j++) {
                                            checksum += Util.byte2Int(Data.inboxData[j]);
                                        }
                                        s = String.format(Locale.US, "SET:INBOX,%d,%d,%d\n", MainActivity.inboxSerial, len, checksum);
                                        b = new byte[s.length() + len];
                                        System.arraycopy(Util.str2Bytes(s), 0, b, 0, s.length());
                                        System.arraycopy(Data.inboxData, 0, b, s.length(), len);
                                        sendMessageUpdate(b);
                                    }
                                } else if (MainActivity.adlSoftwareComVersion >= 29 && MainActivity.configSerial > MainActivity.adlConfigSerial) {
                                    // Three SET:CONFIG layouts: V41 and later send nine numbers
                                    // including both GDL90 style fields, V36 to V40 seven numbers
                                    // with the Wi-Fi channel, V29 to V35 six numbers without the
                                    // channel. All are followed by the SSID line and the key line.
                                    if (MainActivity.adlSoftwareComVersion >= 41) { //from V41
                                        s = String.format(Locale.US, "SET:CONFIG,%d,%d,%d,%d,%d,%d,%d,%d,%d\n%s\n%s\n", MainActivity.configSerial, Data.hardwareRS232GDL90, Data.hardwareRS232GDL90Style, Data.hardwareRS232BaudRateIndex, Data.hardwareWiFiGDL90, Data.hardwareWiFiGDL90Style, Data.hardwareWiFiMode, Data.hardwareWiFiChannel, Data.hardwareWiFiMaskBits, Util.byte2StrNullTerminated(Data.hardwareWiFiSSID), Util.byte2StrNullTerminated(Data.hardwareWiFiKey));
                                        sendMessageUpdate(s);
                                    } else if (MainActivity.adlSoftwareComVersion >= 36) { //from V36
                                        s = String.format(Locale.US, "SET:CONFIG,%d,%d,%d,%d,%d,%d,%d\n%s\n%s\n", MainActivity.configSerial, Data.hardwareRS232GDL90, Data.hardwareRS232BaudRateIndex, Data.hardwareWiFiGDL90, Data.hardwareWiFiMode, Data.hardwareWiFiChannel, Data.hardwareWiFiMaskBits, Util.byte2StrNullTerminated(Data.hardwareWiFiSSID), Util.byte2StrNullTerminated(Data.hardwareWiFiKey));
                                        sendMessageUpdate(s);
                                    } else { //from V 29
                                        s = String.format(Locale.US, "SET:CONFIG,%d,%d,%d,%d,%d,%d\n%s\n%s\n", MainActivity.configSerial, Data.hardwareRS232GDL90, Data.hardwareRS232BaudRateIndex, Data.hardwareWiFiGDL90, Data.hardwareWiFiMode, Data.hardwareWiFiMaskBits, Util.byte2StrNullTerminated(Data.hardwareWiFiSSID), Util.byte2StrNullTerminated(Data.hardwareWiFiKey));
                                        sendMessageUpdate(s);
                                    }
                                } else if (MainActivity.adlSoftwareComVersion >= 31 && MainActivity.callsignSerial > MainActivity.adlCallsignSerial) {
                                    // From V42 the callsign mode goes as an extra number before
                                    // the callsign line.
                                    if (MainActivity.adlSoftwareComVersion >= 42) { //from V42
                                        s = String.format(Locale.US, "SET:CALLSIGN,%d,%d\n%s\n", MainActivity.callsignSerial, Data.callsignMode, Util.byte2StrNullTerminated(Data.callsign2));
                                        sendMessageUpdate(s);
                                    } else { //from V31
                                        s = String.format(Locale.US, "SET:CALLSIGN,%d\n%s\n", MainActivity.callsignSerial, Util.byte2StrNullTerminated(Data.callsign2));
                                        sendMessageUpdate(s);
                                    }
                                } else if (msgQueueUpdate.size() == 0 && MainActivity.adlFlashUpdating && MainActivity.adlSoftwareComVersion >= 25 && MainActivity.adlFlashOffset >= 0) {  //from V25
                                    byte[] flashDataBytes;
                                    try {
                                        flashDataBytes = Util.getData(MainActivity.mainActivity.getApplicationContext().getAssets().open("adl1xx_flasher.bin"));
                                        int checksum = 0;
                                        for (int i = 0; i < flashDataBytes.length; i++) {
                                            checksum += Util.byte2Int(flashDataBytes[i]);
                                        }
                                        if (MainActivity.adlFlashOffset == flashDataBytes.length) { // all done
                                            checksum = 0;
                                            for (int i = 0; i < flashDataBytes.length; i++) {
                                                checksum += Util.byte2Int(flashDataBytes[i]);
                                            }
                                            s = String.format(Locale.US, "MOVE:FLASH,%d,%d\n", flashDataBytes.length, checksum);
                                            sendMessageUpdate(s);
                                            MainActivity.adlFlashUpdating = false;
                                        } else {
                                            int offsetTmp = 0;
                                            for (int i = 0; i < 6; i++) {
                                                if (MainActivity.adlFlashOffset + offsetTmp < flashDataBytes.length) {
                                                    int len = Math.min(212, flashDataBytes.length - MainActivity.adlFlashOffset - offsetTmp);
                                                    checksum = 0;
                                                    for (int j = 0; j < len; j++) {
                                                        checksum += Util.byte2Int(flashDataBytes[MainActivity.adlFlashOffset + offsetTmp + j]);
                                                    }
                                                    s = String.format(Locale.US, "WRITE:FLASH,%d,%d,%d,%d\n", flashDataBytes.length, MainActivity.adlFlashOffset + offsetTmp, len, checksum);
                                                    byte[] b = new byte[s.length() + len];
                                                    System.arraycopy(Util.str2Bytes(s), 0, b, 0, s.length());
                                                    System.arraycopy(flashDataBytes, MainActivity.adlFlashOffset + offsetTmp, b, s.length(), len);
                                                    sendMessageUpdate(b);
                                                    offsetTmp += len;
                                                }
                                            }
                                        }
                                    } catch (IOException exc) {
                                        Log.i("", "", exc);
                                    }
                                }
                            } else {
                                // send FPL
                                Data.dataFPLCheck();
                                // The header carries serial, waypoint count, the aviation-in
                                // value, the active waypoint and the active start position, and
                                // each waypoint follows as name, latitude and longitude. %f with
                                // Locale.US always writes six decimals with a dot, whatever the
                                // device locale.
                                s = String.format(Locale.US, "SET:FPL,%d,%d,%d,%d,%f,%f\n", MainActivity.fplSerial, Data.fplLength, Data.fplAviationIn, Data.fplActiveWpt, Data.fplActiveStartLat, Data.fplActiveStartLon);
                                for (int j = 0; j < Data.fplLength; j++) {
                                    s = String.format(Locale.US, "%s%s,%f,%f\n", s, Util.byte2StrNullTerminated(Data.fplNames[j]), Data.fplLat[j], Data.fplLon[j]);
                                }
                                sendMessageUpdate(s);
                                // Clearing the import flag lets the other uploads run again. If
                                // the device's FPL serial still lags after the next STATE answer,
                                // this branch queues the plan again because the local serial stays
                                // ahead.
                                MainActivity.fplImportedFromFile = false;
                            }
                        }
                        //read update stuff
                        if (System.currentTimeMillis() < MainActivity.lastStateAnswerTimestamp + 5000) { //at least one response occurred
                            if (msgQueueUpdate.size() > 0) {
                                for (int j = 0; j < msgQueueUpdate.size(); j++) {
                                    // Messages up to 128 bytes go out in one write. Before V29
                                    // each is followed by a 200 ms pause; from V29 short messages
                                    // follow each other without a pause.
                                    if (msgQueueUpdate.get(j).length <= 128) {
                                        wlanWrite(msgQueueUpdate.get(j), 0, msgQueueUpdate.get(j).length);
                                        if (MainActivity.adlSoftwareComVersion < 29) {
                                            try {
                                                Thread.sleep(200);
                                            } catch (InterruptedException exc) {
                                            }
                                        }
                                    } else {
                                        // Longer messages are split into 128-byte pieces. Before
                                        // V29 the pause is 200 ms after the first piece and 300 ms
                                        // after each later one; from V29 it is 100 ms and 200 ms.
                                        // Example: from V29 a 340-byte message goes out as 128,
                                        // 128 and 84 bytes with pauses of 100, 200 and 200 ms.
                                        int offsetTmp = 0;
                                        while (offsetTmp < msgQueueUpdate.get(j).length) {
                                            int len = Math.min(128, msgQueueUpdate.get(j).length - offsetTmp);
                                            wlanWrite(msgQueueUpdate.get(j), offsetTmp, len);
                                            if (MainActivity.adlSoftwareComVersion < 29) {
                                                if (offsetTmp == 0) {
                                                    try {
                                                        Thread.sleep(200);
                                                    } catch (InterruptedException exc) {
                                                    }
                                                } else {
                                                    try {
                                                        Thread.sleep(300);
                                                    } catch (InterruptedException exc) {
                                                    }
                                                }
                                            } else {
                                                if (offsetTmp == 0) {
                                                    try {
                                                        Thread.sleep(100);
                                                    } catch (InterruptedException exc) {
                                                    }
                                                } else {
                                                    try {
                                                        Thread.sleep(200);
                                                    } catch (InterruptedException exc) {
                                                    }
                                                }
                                            }
                                            offsetTmp += len;
                                        }
                                    }
                                }
                                // The list is emptied after all writes; a failed write only
                                // changes wlanState in wlanWrite, so its entry is not kept for a
                                // retry.
                                msgQueueUpdate.clear();
                            } else if (msgQueueAction.size() > 0 && syncCountNoCommands() == 0) { //only if no sync in progress
                                // The count is fixed before writing, so entries appended by
                                // another thread during the pauses are neither written nor removed
                                // in this pass.
                                int sent = msgQueueAction.size();
                                for (int j = 0; j < sent; j++) {
                                    wlanWrite(msgQueueAction.get(j), 0, msgQueueAction.get(j).length);
                                    // Each action is followed by 300 ms before V29 and by 100 ms
                                    // from V29.
                                    if (MainActivity.adlSoftwareComVersion < 29) {
                                        try {
                                            Thread.sleep(300);
                                        } catch (InterruptedException exc) {
                                        }
                                    } else {
                                        try {
                                            Thread.sleep(100);
                                        } catch (InterruptedException exc) {
                                        }
                                    }
                                }
                                for (int j = 0; j < sent; j++) {
                                    msgQueueAction.remove(0); // what was queued meanwhile stays for the next round
                                }
                            } else {
                                // Otherwise one item the device has newer is fetched per
                                // iteration, checked in this order: messages, radar/strike, GFS,
                                // flight plan, METAR/TAF, minima, SAT, inbox, credentials, config
                                // and callsign.
                                if (MainActivity.adlMessageSerial != MainActivity.messageSerial) {
                                    //get messages
                                    wlanEmpty();
                                    // wlanEmpty first discards stale bytes, so the line read next
                                    // answers this request; the same drain precedes every GET
                                    // below.
                                    wlanWrite("GET:MSG\n");
                                    if (wlanReadLine(buffer512) > 0) {
                                        String[] parts = Util.byte2StrNullTerminated(buffer512).split(",");
                                        // The reply header is MSG, serial and line count, and
                                        // MainActivity.messageData is replaced by the lines that
                                        // follow.
                                        if (parts.length == 3 && parts[0].equals("MSG")) {
                                            int n = Integer.parseInt(parts[2]);
                                            MainActivity.messageData.clear();
                                            for (int i = 0; i < n; i++) {
                                                if (wlanReadLine(buffer512) > 0) {
                                                    MainActivity.messageData.add(Util.byte2StrNullTerminated(buffer512));
                                                } else {
                                                    break;
                                                }
                                            }
                                            // The serial is taken even when fewer lines than
                                            // announced arrived, so a short reply is not fetched
                                            // again.
                                            MainActivity.messageSerial = Integer.parseInt(parts[1]);
                                            // The refresh is posted to the UI thread, since
                                            // fragments may only be updated there.
                                            MainActivity.mainActivity.runOnUiThread(new Runnable() {
                                                public void run() {
                                                    if (MainActivity.updateWXFragment != null) {
                                                        MainActivity.updateWXFragment.messageRefresh();
                                                    }
                                                }
                                            });
                                        }
                                    }
                                } else {
                                    if (MainActivity.adlRadarStrikeSerial != MainActivity.radarStrikeSerial) {
                                        // Up to V18 the whole set arrives in one reply: a header
                                        // of RAD_STR, serial, radar length and strike length, then
                                        // the radar bytes and then the strike bytes.
                                        if (MainActivity.adlSoftwareComVersion <= 18) { // only for older versions
                                            //get radar data
                                            wlanEmpty();
                                            wlanWrite("GET:RAD_STR\n");
                                            if (wlanReadLine(buffer512) > 0) {
                                                String[] parts = Util.byte2StrNullTerminated(buffer512).split(",");
                                                if (parts.length == 4 && parts[0].equals("RAD_STR")) {
                                                    byte[] radarPatchCacheTmp;
                                                    int radarEncodedLength = Integer.parseInt(parts[2]);
                                                    int strikeEncodedLength = Integer.parseInt(parts[3]);
                                                    if (radarEncodedLength > 0) {
                                                        radarPatchCacheTmp = new byte[radarEncodedLength];
                                                        // A short radar read is only logged; the serial is
                                                        // still taken if the strike part afterwards succeeds
                                                        // or is announced empty.
                                                        if (wlanReadBytes(radarPatchCacheTmp, radarEncodedLength) != radarEncodedLength) {
                                                            Log.i("", "read error");
                                                        } else {
                                                            // Devices below V24 send an older patch encoding,
                                                            // which RadarCoder converts in place before Data
                                                            // stores the patch.
                                                            if (MainActivity.adlSoftwareComVersion < 24) {
                                                                RadarCoder.radOldToV24Encoding(radarPatchCacheTmp);
                                                            }
                                                            Data.dataRadarCopy(radarPatchCacheTmp, 0, radarEncodedLength, null);
                                                            Log.i("", "read ok!");
                                                            MainActivity.lastStateAnswerTimestamp = System.currentTimeMillis();
                                                        }
                                                    }
                                                    if (strikeEncodedLength > 0) {
                                                        radarPatchCacheTmp = new byte[strikeEncodedLength];
                                                        if (wlanReadBytes(radarPatchCacheTmp, strikeEncodedLength) != strikeEncodedLength) {
                                                            Log.i("", "read error");
                                                        } else {
                                                            if (MainActivity.adlSoftwareComVersion < 24) {
                                                                StrikeCoder.strOldToV24Encoding(radarPatchCacheTmp);
                                                            }
                                                            Data.dataStrikeCopy(radarPatchCacheTmp, 0, strikeEncodedLength);
                                                            MainActivity.radarStrikeSerial = Integer.parseInt(parts[1]);
                                                            Log.i("", "read ok!");
                                                            MainActivity.lastStateAnswerTimestamp = System.currentTimeMillis();
                                                        }
                                                    } else {
                                                        // With no strike data the serial is taken at once,
                                                        // whatever happened to the radar part.
                                                        MainActivity.radarStrikeSerial = Integer.parseInt(parts[1]);
                                                    }
                                                    // Radar and strike data are written out after every
                                                    // valid header, also when a part failed to arrive.
                                                    Data.dataWriteRadar();
                                                    Data.dataWriteStrike();
                                                    MainActivity.mainActivity.runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            if (MovingMapView.movingMapView != null) {
                                                                MovingMapView.movingMapView.invalidate();
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        } else if (MainActivity.adlSoftwareComVersion <= 20) { // V19 and V20
                                            // A new device serial restarts the download: read
                                            // counts go back to 0 and a new header is requested.
                                            if (MainActivity.adlRadarStrikeSerial != tmpRadarStrikeSerial) {
                                                tmpRadarPatchReadCount = 0; //reset
                                                tmpStrikePatchReadCount = 0;
                                                wlanEmpty();
                                                wlanWrite("GET:RAD_STR\n");
                                                if (wlanReadLine(buffer512) > 0) {
                                                    String[] parts = Util.byte2StrNullTerminated(buffer512).split(",");
                                                    if (parts.length == 4 && parts[0].equals("RAD_STR")) {
                                                        tmpRadarStrikeSerial = Integer.parseInt(parts[1]);
                                                        tmpRadarPatchRawCount = Integer.parseInt(parts[2]);
                                                        tmpStrikePatchRawCount = Integer.parseInt(parts[3]);
                                                    }
                                                }
                                            } else if (tmpRadarPatchReadCount < tmpRadarPatchRawCount) {
                                                wlanEmpty();
                                                wlanWrite(String.format(Locale.US, "GET:RAD,%d\n", tmpRadarPatchReadCount));
                                                if (wlanReadLine(buffer512) > 0) {
                                                    String[] parts = Util.byte2StrNullTerminated(buffer512).split(",");
                                                    if (parts.length == 5 && parts[0].equals("RAD")) {
                                                        // Each patch reply must name the same serial and
                                                        // count as the header; otherwise the set changed on
                                                        // the device, and setting the serial to -1 forces a
                                                        // new header on the next iteration.
                                                        if (tmpRadarStrikeSerial == Integer.parseInt(parts[1]) && tmpRadarPatchRawCount == Integer.parseInt(parts[2])) {
                                                            int radarEncodedLength = Integer.parseInt(parts[4]);
                                                            if (radarEncodedLength > 0) {
                                                                if (wlanReadBytes(tmpRadarPatchCache[tmpRadarPatchReadCount], radarEncodedLength) != radarEncodedLength) {
                                                                    Log.i("", "read error");
                                                                    // A short read also forces a new header, since the
                                                                    // cache slot may hold incomplete data.
                                                                    tmpRadarStrikeSerial = -1;
                                                                } else {
                                                                    tmpRadarPatchCacheLength[tmpRadarPatchReadCount] = radarEncodedLength;
                                                                    tmpRadarPatchReadCount++;
                                                                    Log.i("", "read ok!");
                                                                    MainActivity.lastStateAnswerTimestamp = System.currentTimeMillis();
                                                                }
                                                            } else {
                                                                // An empty patch still counts as read, with length
                                                                // 0.
                                                                tmpRadarPatchCacheLength[tmpRadarPatchReadCount] = 0;
                                                                tmpRadarPatchReadCount++;
                                                            }
                                                        } else {
                                                            tmpRadarStrikeSerial = -1;
                                                        }
                                                    }
                                                }
                                            } else if (tmpStrikePatchReadCount < tmpStrikePatchRawCount) {
                                                wlanEmpty();
                                                wlanWrite(String.format(Locale.US, "GET:STR,%d\n", tmpStrikePatchReadCount));
                                                if (wlanReadLine(buffer512) > 0) {
                                                    String[] parts = Util.byte2StrNullTerminated(buffer512).split(",");
                                                    if (parts.length == 5 && parts[0].equals("STR")) {
                                                        if (tmpRadarStrikeSerial == Integer.parseInt(parts[1]) && tmpStrikePatchRawCount == Integer.parseInt(parts[2])) {
                                                            int strikeEncodedLength = Integer.parseInt(parts[4]);
                                                            if (strikeEncodedLength > 0) {
                                                                if (wlanReadBytes(tmpStrikePatchCache[tmpStrikePatchReadCount], strikeEncodedLength) != strikeEncodedLength) {
                                                                    Log.i("", "read error");
                                                                    tmpRadarStrikeSerial = -1;
                                                                } else {
                                                                    tmpStrikePatchCacheLength[tmpStrikePatchReadCount] = strikeEncodedLength;
                                                                    tmpStrikePatchReadCount++;
                                                                    Log.i("", "read ok!");
                                                                    MainActivity.lastStateAnswerTimestamp = System.currentTimeMillis();
                                                                }
                                                            } else {
                                                                tmpStrikePatchCacheLength[tmpStrikePatchReadCount] = 0;
                                                                tmpStrikePatchReadCount++;
                                                            }
                                                        } else {
                                                            tmpRadarStrikeSerial = -1;
                                                        }
                                                    }
                                                }
                                            }
                                            // Checked on every pass of this branch, also the one
                                            // that just read the header, so a header announcing
                                            // zero patches of both kinds completes at once and
                                            // only updates the serial.
                                            if (tmpRadarPatchRawCount == tmpRadarPatchReadCount && tmpStrikePatchRawCount == tmpStrikePatchReadCount) { //all read
                                                // Patches are handed to Data from the highest index
                                                // down to 0, so index 0 is applied last.
                                                for (int i = tmpRadarPatchReadCount - 1; i >= 0; i--) {
                                                    if (MainActivity.adlSoftwareComVersion < 24) {
                                                        RadarCoder.radOldToV24Encoding(tmpRadarPatchCache[i]);
                                                    }
                                                    Data.dataRadarCopy(tmpRadarPatchCache[i], 0, tmpRadarPatchCacheLength[i], null);
                                                }
                                                for (int i = tmpStrikePatchReadCount - 1; i >= 0; i--) {
                                                    if (MainActivity.adlSoftwareComVersion < 24) {
                                                        StrikeCoder.strOldToV24Encoding(tmpStrikePatchCache[i]);
                                                    }
                                                    Data.dataStrikeCopy(tmpStrikePatchCache[i], 0, tmpStrikePatchCacheLength[i]);
                                                }
                                                // The serial comes from the header of the completed
                                                // set, not from the device's current STATE value.
                                                MainActivity.radarStrikeSerial = tmpRadarStrikeSerial;
                                                Data.dataWriteRadar();
                                                Data.dataWriteStrike();
                                                MainActivity.mainActivity.runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        if (MovingMapView.movingMapView != null) {
                                                            MovingMapView.movingMapView.invalidate();
                                                        }
                                                    }
                                                });
                                            }
                                        } else {
                                            if (MainActivity.adlRadarStrikeSerial != tmpRadarStrikeSerial) {
                                                tmpRadarPatchReadCount = 0; //reset
                                                tmpIRPatchReadCount = 0;
                                                tmpStrikePatchReadCount = 0;
                                                wlanEmpty();
                                                wlanWrite("GET:RAD_STR\n");
                                                if (wlanReadLine(buffer512) > 0) {
                                                    String[] parts = Util.byte2StrNullTerminated(buffer512).split(",");
                                                    // The V21 header has five fields: name, serial,
                                                    // radar count, IR count and strike count.
                                                    if (parts.length == 5 && parts[0].equals("RAD_STR")) {
                                                        tmpRadarStrikeSerial = Integer.parseInt(parts[1]);
                                                        tmpRadarPatchRawCount = Integer.parseInt(parts[2]);
                                                        tmpIRPatchRawCount = Integer.parseInt(parts[3]);
                                                        tmpStrikePatchRawCount = Integer.parseInt(parts[4]);
                                                    }
                                                }
                                            } else if (tmpRadarPatchReadCount < tmpRadarPatchRawCount) {
                                                wlanEmpty();
                                                wlanWrite(String.format(Locale.US, "GET:RAD,%d\n", tmpRadarPatchReadCount));
                                                if (wlanReadLine(buffer512) > 0) {
                                                    String[] parts = Util.byte2StrNullTerminated(buffer512).split(",");
                                                    if (parts.length == 5 && parts[0].equals("RAD")) {
                                                        if (tmpRadarStrikeSerial == Integer.parseInt(parts[1]) && tmpRadarPatchRawCount == Integer.parseInt(parts[2])) {
                                                            int radarEncodedLength = Integer.parseInt(parts[4]);
                                                            if (radarEncodedLength > 0) {
                                                                if (wlanReadBytes(tmpRadarPatchCache[tmpRadarPatchReadCount], radarEncodedLength) != radarEncodedLength) {
                                                                    Log.i("", "read error");
                                                                    tmpRadarStrikeSerial = -1;
                                                                } else {
                                                                    tmpRadarPatchCacheLength[tmpRadarPatchReadCount] = radarEncodedLength;
                                                                    tmpRadarPatchReadCount++;
                                                                    Log.i("", "read ok!");
                                                                    MainActivity.lastStateAnswerTimestamp = System.currentTimeMillis();
                                                                }
                                                            } else {
                                                                tmpRadarPatchCacheLength[tmpRadarPatchReadCount] = 0;
                                                                tmpRadarPatchReadCount++;
                                                            }
                                                        } else {
                                                            tmpRadarStrikeSerial = -1;
                                                        }
                                                    }
                                                }
                                            } else if (tmpIRPatchReadCount < tmpIRPatchRawCount) {
                                                wlanEmpty();
                                                wlanWrite(String.format(Locale.US, "GET:IR,%d\n", tmpIRPatchReadCount));
                                                if (wlanReadLine(buffer512) > 0) {
                                                    String[] parts = Util.byte2StrNullTerminated(buffer512).split(",");
                                                    if (parts.length == 5 && parts[0].equals("IR")) {
                                                        if (tmpRadarStrikeSerial == Integer.parseInt(parts[1]) && tmpIRPatchRawCount == Integer.parseInt(parts[2])) {
                                                            int irPatchEncodedLength = Integer.parseInt(parts[4]);
                                                            if (irPatchEncodedLength > 0) {
                                                                if (wlanReadBytes(tmpIRPatchCache[tmpIRPatchReadCount], irPatchEncodedLength) != irPatchEncodedLength) {
                                                                    Log.i("", "read error");
                                                                    tmpRadarStrikeSerial = -1;
                                                                } else {
                                                                    tmpIRPatchCacheLength[tmpIRPatchReadCount] = irPatchEncodedLength;
                                                                    tmpIRPatchReadCount++;
                                                                    Log.i("", "read ok!");
                                                                    MainActivity.lastStateAnswerTimestamp = System.currentTimeMillis();
                                                                }
                                                            } else {
                                                                tmpIRPatchCacheLength[tmpIRPatchReadCount] = 0;
                                                                tmpIRPatchReadCount++;
                                                            }
                                                        } else {
                                                            tmpRadarStrikeSerial = -1;
                                                        }
                                                    }
                                                }
                                            } else if (tmpStrikePatchReadCount < tmpStrikePatchRawCount) {
                                                wlanEmpty();
                                                wlanWrite(String.format(Locale.US, "GET:STR,%d\n", tmpStrikePatchReadCount));
                                                if (wlanReadLine(buffer512) > 0) {
                                                    String[] parts = Util.byte2StrNullTerminated(buffer512).split(",");
                                                    if (parts.length == 5 && parts[0].equals("STR")) {
                                                        if (tmpRadarStrikeSerial == Integer.parseInt(parts[1]) && tmpStrikePatchRawCount == Integer.parseInt(parts[2])) {
                                                            int strikeEncodedLength = Integer.parseInt(parts[4]);
                                                            if (strikeEncodedLength > 0) {
                                                                if (wlanReadBytes(tmpStrikePatchCache[tmpStrikePatchReadCount], strikeEncodedLength) != strikeEncodedLength) {
                                                                    Log.i("", "read error");
                                                                    tmpRadarStrikeSerial = -1;
                                                                } else {
                                                                    tmpStrikePatchCacheLength[tmpStrikePatchReadCount] = strikeEncodedLength;
                                                                    tmpStrikePatchReadCount++;
                                                                    Log.i("", "read ok!");
                                                                    MainActivity.lastStateAnswerTimestamp = System.currentTimeMillis();
                                                                }
                                                            } else {
                                                                tmpStrikePatchCacheLength[tmpStrikePatchReadCount] = 0;
                                                                tmpStrikePatchReadCount++;
                                                            }
                                                        } else {
                                                            tmpRadarStrikeSerial = -1;
                                                        }
                                                    }
                                                }
                                            }
                                            if (tmpRadarPatchRawCount == tmpRadarPatchReadCount && tmpIRPatchRawCount == tmpIRPatchReadCount && tmpStrikePatchRawCount == tmpStrikePatchReadCount) { //all read
                                                // From V44, once everything is read, the first
                                                // received radar patch is decoded for its timestamp
                                                // and compared with the app's newest radar patch. If
                                                // the app's patch is newer, within the last 60
                                                // minutes and 1 to 1536 bytes long, the received set
                                                // is dropped and the serial raised by one. Example:
                                                // device serial 7 with older data leaves
                                                // radarStrikeSerial at 8, so the next iteration
                                                // uploads the app's patches through SET:RAD and
                                                // SET:RAD_STR.
                                                if (MainActivity.adlSoftwareComVersion >= 44 && MovingMapView.radarPatches.size() > 0) { //from V44: compare the radar data received from the ADL with the app's own radar data
                                                    //reset the read counters if the app's radar data is newer
                                                    if (tmpRadarPatchReadCount > 0) {
                                                        radarPatchTmp = new RadarPatch();
                                                        radarPatchTmp.encodedLength = tmpRadarPatchCacheLength[0];
                                                        radarPatchTmp.encoded = new byte[tmpRadarPatchCacheLength[0]];
                                                        System.arraycopy(tmpRadarPatchCache[0], 0, radarPatchTmp.encoded, 0, tmpRadarPatchCacheLength[0]);
                                                        RadarCoder.decodeRadar(radarPatchTmp, null);
                                                        adlRadarTimestampMinutes = Util.date2MinutesSince2000(radarPatchTmp.timestampYear + 2000, radarPatchTmp.timestampMonth, radarPatchTmp.timestampDay, radarPatchTmp.timestampHour, radarPatchTmp.timestampMinute);
                                                    } else {
                                                        // With no radar patch received the device timestamp
                                                        // counts as 0, so any fresh app patch wins the
                                                        // comparison.
                                                        adlRadarTimestampMinutes = 0;
                                                    }
                                                    radarAppTimestampMinutes = Util.date2MinutesSince2000(MovingMapView.radarPatches.get(0).timestampYear + 2000, MovingMapView.radarPatches.get(0).timestampMonth, MovingMapView.radarPatches.get(0).timestampDay, MovingMapView.radarPatches.get(0).timestampHour, MovingMapView.radarPatches.get(0).timestampMinute);
                                                    if (radarAppTimestampMinutes > adlRadarTimestampMinutes && radarAppTimestampMinutes > MainActivity.getUTCMinutesSince2000() - 60 && MovingMapView.radarPatches.get(0).encodedLength > 0 && MovingMapView.radarPatches.get(0).encodedLength <= 1536) {
                                                        // Resetting the read counts makes the copy loops
                                                        // below do nothing, while the serial assignment
                                                        // after them still stores the raised value.
                                                        tmpRadarStrikeSerial++;
                                                        tmpRadarPatchReadCount = 0; //reset
                                                        tmpIRPatchReadCount = 0;
                                                        tmpStrikePatchReadCount = 0;
                                                    }
                                                }
                                                for (int i = tmpRadarPatchReadCount - 1; i >= 0; i--) {
                                                    if (MainActivity.adlSoftwareComVersion < 24) {
                                                        RadarCoder.radOldToV24Encoding(tmpRadarPatchCache[i]);
                                                    }
                                                    Data.dataRadarCopy(tmpRadarPatchCache[i], 0, tmpRadarPatchCacheLength[i], null);
                                                }
                                                // IR patches follow the same reverse-order copy as
                                                // radar and strike.
                                                for (int i = tmpIRPatchReadCount - 1; i >= 0; i--) {
                                                    if (MainActivity.adlSoftwareComVersion < 24) {
                                                        IRCoder.irOldToV24Encoding(tmpIRPatchCache[i]);
                                                    }
                                                    Data.dataIRCopy(tmpIRPatchCache[i], 0, tmpIRPatchCacheLength[i], null);
                                                }
                                                for (int i = tmpStrikePatchReadCount - 1; i >= 0; i--) {
                                                    if (MainActivity.adlSoftwareComVersion < 24) {
                                                        StrikeCoder.strOldToV24Encoding(tmpStrikePatchCache[i]);
                                                    }
                                                    Data.dataStrikeCopy(tmpStrikePatchCache[i], 0, tmpStrikePatchCacheLength[i]);
                                                }
                                                MainActivity.radarStrikeSerial = tmpRadarStrikeSerial;
                                                Data.dataWriteRadar();
                                                Data.dataWriteIR();
                                                Data.dataWriteStrike();
                                                MainActivity.mainActivity.runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        if (MovingMapView.movingMapView != null) {
                                                            MovingMapView.movingMapView.invalidate();
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    } else if (MainActivity.adlSoftwareComVersion >= 15 && MainActivity.adlGFSSerial != MainActivity.gfsSerial) {
                                        //get gfs data
                                        wlanEmpty();
                                        // GFS from V15: the header is GFS, serial and length, then
                                        // the raw bytes, which Data stores and the map view
                                        // decodes.
                                        wlanWrite("GET:GFS\n");
                                        if (wlanReadLine(buffer512) > 0) {
                                            String[] parts = Util.byte2StrNullTerminated(buffer512).split(",");
                                            if (parts.length == 3 && parts[0].equals("GFS")) {
                                                int gfsEncodedLength = Integer.parseInt(parts[2]);
                                                if (gfsEncodedLength > 0) {
                                                    byte[] gfsPatchTmp = new byte[gfsEncodedLength];
                                                    if (wlanReadBytes(gfsPatchTmp, gfsEncodedLength) != gfsEncodedLength) {
                                                        Log.i("", "read error");
                                                    } else {
                                                        Log.i("", "read ok!");
                                                        Data.dataGFSCopy(gfsPatchTmp, 0, gfsEncodedLength);
                                                        if (MovingMapView.movingMapView != null) {
                                                            // gfsDecode runs here on the network thread; only
                                                            // the redraw is posted to the UI thread.
                                                            MovingMapView.movingMapView.gfsDecode();
                                                        }
                                                    }
                                                }
                                                // The serial and the answer timestamp are taken
                                                // whenever the header parsed, also after a short
                                                // payload read.
                                                MainActivity.gfsSerial = Integer.parseInt(parts[1]);
                                                MainActivity.lastStateAnswerTimestamp = System.currentTimeMillis();
                                                MainActivity.mainActivity.runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        if (MovingMapView.movingMapView != null) {
                                                            MovingMapView.movingMapView.invalidate();
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    } else {
                                        // The flight plan counts as in sync when the serials match
                                        // and, from V40, the device's hash equals the hash of the
                                        // local plan; otherwise it is fetched.
                                        if (MainActivity.adlFPLSerial == MainActivity.fplSerial && (MainActivity.adlSoftwareComVersion < 40 || MainActivity.adlFPLHash == Data.dataFPLCalculateHash())) {
                                            // METAR/TAF counts as in sync when the serials match
                                            // and, from V37, the hashes match too.
                                            if (MainActivity.adlMetarTafSerial == MainActivity.metarTafSerial && (MainActivity.adlSoftwareComVersion < 37 || MainActivity.adlMetarTafHash == Data.dataMetarTafCalculateHash())) {
                                                // Minima from V17: the header is MIN, serial and
                                                // length, then the raw bytes.
                                                if (MainActivity.adlSoftwareComVersion >= 17 && MainActivity.adlMinimaSerial != MainActivity.minimaSerial) {
                                                    //get minima
                                                    wlanEmpty();
                                                    wlanWrite("GET:MIN\n");
                                                    if (wlanReadLine(buffer512) > 0) {
                                                        String[] parts = Util.byte2StrNullTerminated(buffer512).split(",");
                                                        if (parts.length == 3 && parts[0].equals("MIN")) {
                                                            int minimaLength = Integer.parseInt(parts[2]);
                                                            if (minimaLength > 0) {
                                                                byte[] minimaTmp = new byte[minimaLength];
                                                                if (wlanReadBytes(minimaTmp, minimaLength) != minimaLength) {
                                                                    Log.i("", "read error");
                                                                } else {
                                                                    Log.i("", "read ok!");
                                                                    Data.dataMinimaCopy(minimaTmp, 0, minimaLength);
                                                                    // The serial is only taken after the full payload
                                                                    // arrived; an empty payload sets it directly.
                                                                    MainActivity.minimaSerial = Integer.parseInt(parts[1]);
                                                                    MainActivity.lastStateAnswerTimestamp = System.currentTimeMillis();
                                                                }
                                                            } else {
                                                                MainActivity.minimaSerial = Integer.parseInt(parts[1]);
                                                                MainActivity.lastStateAnswerTimestamp = System.currentTimeMillis();
                                                            }
                                                            // Writing out and the update timestamp run whenever
                                                            // the header parsed, also after a short read that
                                                            // left the serial unchanged.
                                                            Data.dataWriteMinima();
                                                            Data.minimaUpdateTimestamp();
                                                            MainActivity.mainActivity.runOnUiThread(new Runnable() {
                                                                public void run() {
                                                                    if (MovingMapView.movingMapView != null) {
                                                                        MovingMapView.movingMapView.invalidate();
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    }
                                                } else {
                                                    // The SAT reply layout is chosen by its field count:
                                                    // 5 for radar and strike only, 8 adding GFS and its
                                                    // two levels, 9 adding minima and 10 adding IR after
                                                    // radar. Each layout is followed by one line per
                                                    // airport.
                                                    if (MainActivity.adlSatSerial != MainActivity.satSerial) {
                                                        wlanEmpty();
                                                        wlanWrite("GET:SAT\n");
                                                        if (wlanReadLine(buffer512) > 0) {
                                                            String[] parts = Util.byte2StrNullTerminated(buffer512).split(",");

                                                            if (parts.length == 5 && parts[0].equals("SAT")) {
                                                                MainActivity.satSerial = Integer.parseInt(parts[1]);
                                                                // The announced count is clamped to the smallest of
                                                                // the three airport arrays, so a larger count reads
                                                                // only as many lines as can be stored.
                                                                Data.satLength = boundedCount(parts[2], Math.min(Data.satICAOCodes.length, Math.min(Data.satMetar.length, Data.satTaf.length)));

                                                                Data.satRadar = Integer.parseInt(parts[3]);
                                                                Data.satStrike = Integer.parseInt(parts[4]);

                                                                for (int i = 0; i < Data.satLength; i++) {
                                                                    if (wlanReadLine(buffer512) > 0) {
                                                                        s = Util.byte2StrNullTerminated(buffer512);
                                                                        String[] resparts = s.split(",");
                                                                        // The ICAO code is copied as resparts[0].length()
                                                                        // bytes and terminated with 0 at that index,
                                                                        // replacing what the slot held before.
                                                                        System.arraycopy(Util.str2Bytes(resparts[0]), 0, Data.satICAOCodes[i], 0, resparts[0].length());
                                                                        Data.satICAOCodes[i][resparts[0].length()] = 0;
                                                                        // A line with fewer than three fields or non-numeric
                                                                        // values throws here and ends the pass; airports
                                                                        // already read keep their new values.
                                                                        Data.satMetar[i] = Integer.parseInt(resparts[1]);
                                                                        Log.i("", String.format(Locale.US, "satMetar[i]:%d", Data.satMetar[i]));
                                                                        Data.satTaf[i] = Integer.parseInt(resparts[2]);
                                                                    } else {
                                                                        break;
                                                                    }
                                                                }
                                                                // Data is written out and the SAT view refreshed
                                                                // even when the line loop stopped early.
                                                                Data.dataSatWrite();
                                                                MainActivity.mainActivity.runOnUiThread(new Runnable() {
                                                                    public void run() {
                                                                        if (MainActivity.updateWXFragment != null) {
                                                                            MainActivity.updateWXFragment.satRefresh();
                                                                        }
                                                                    }
                                                                });
                                                            } else if (parts.length == 8 && parts[0].equals("SAT")) {
                                                                MainActivity.satSerial = Integer.parseInt(parts[1]);
                                                                Data.satLength = boundedCount(parts[2], Math.min(Data.satICAOCodes.length, Math.min(Data.satMetar.length, Data.satTaf.length)));
                                                                Data.satRadar = Integer.parseInt(parts[3]);
                                                                Data.satStrike = Integer.parseInt(parts[4]);
                                                                Data.satGFS = Integer.parseInt(parts[5]);
                                                                Data.satGFSStartLevel = Integer.parseInt(parts[6]);
                                                                Data.satGFSStopLevel = Integer.parseInt(parts[7]);

                                                                for (int i = 0; i < Data.satLength; i++) {
                                                                    if (wlanReadLine(buffer512) > 0) {
                                                                        s = Util.byte2StrNullTerminated(buffer512);
                                                                        String[] resparts = s.split(",");
                                                                        System.arraycopy(Util.str2Bytes(resparts[0]), 0, Data.satICAOCodes[i], 0, resparts[0].length());
                                                                        Data.satICAOCodes[i][resparts[0].length()] = 0;
                                                                        Data.satMetar[i] = Integer.parseInt(resparts[1]);
                                                                        Log.i("", String.format(Locale.US, "satMetar[i]:%d", Data.satMetar[i]));
                                                                        Data.satTaf[i] = Integer.parseInt(resparts[2]);
                                                                    } else {
                                                                        break;
                                                                    }
                                                                }
                                                                Data.dataSatWrite();
                                                                MainActivity.mainActivity.runOnUiThread(new Runnable() {
                                                                    public void run() {
                                                                        if (MainActivity.updateWXFragment != null) {
                                                                            MainActivity.updateWXFragment.satRefresh();
                                                                        }
                                                                    }
                                                                });

                                                            } else if (parts.length == 9 && parts[0].equals("SAT")) {
                                                                MainActivity.satSerial = Integer.parseInt(parts[1]);
                                                                Data.satLength = boundedCount(parts[2], Math.min(Data.satICAOCodes.length, Math.min(Data.satMetar.length, Data.satTaf.length)));
                                                                Data.satRadar = Integer.parseInt(parts[3]);
                                                                Data.satStrike = Integer.parseInt(parts[4]);
                                                                Data.satGFS = Integer.parseInt(parts[5]);
                                                                Data.satGFSStartLevel = Integer.parseInt(parts[6]);
                                                                Data.satGFSStopLevel = Integer.parseInt(parts[7]);
                                                                Data.satMinima = Integer.parseInt(parts[8]);

                                                                for (int i = 0; i < Data.satLength; i++) {
                                                                    if (wlanReadLine(buffer512) > 0) {
                                                                        s = Util.byte2StrNullTerminated(buffer512);
                                                                        String[] resparts = s.split(",");
                                                                        System.arraycopy(Util.str2Bytes(resparts[0]), 0, Data.satICAOCodes[i], 0, resparts[0].length());
                                                                        Data.satICAOCodes[i][resparts[0].length()] = 0;
                                                                        Data.satMetar[i] = Integer.parseInt(resparts[1]);
                                                                        Log.i("", String.format(Locale.US, "satMetar[i]:%d", Data.satMetar[i]));
                                                                        Data.satTaf[i] = Integer.parseInt(resparts[2]);
                                                                    } else {
                                                                        break;
                                                                    }
                                                                }
                                                                Data.dataSatWrite();
                                                                MainActivity.mainActivity.runOnUiThread(new Runnable() {
                                                                    public void run() {
                                                                        if (MainActivity.updateWXFragment != null) {
                                                                            MainActivity.updateWXFragment.satRefresh();
                                                                        }
                                                                    }
                                                                });

                                                            } else if (parts.length == 10 && parts[0].equals("SAT")) {
                                                                MainActivity.satSerial = Integer.parseInt(parts[1]);
                                                                Data.satLength = boundedCount(parts[2], Math.min(Data.satICAOCodes.length, Math.min(Data.satMetar.length, Data.satTaf.length)));
                                                                Data.satRadar = Integer.parseInt(parts[3]);
                                                                Data.satIR = Integer.parseInt(parts[4]);
                                                                Data.satStrike = Integer.parseInt(parts[5]);
                                                                Data.satGFS = Integer.parseInt(parts[6]);
                                                                Data.satGFSStartLevel = Integer.parseInt(parts[7]);
                                                                Data.satGFSStopLevel = Integer.parseInt(parts[8]);
                                                                Data.satMinima = Integer.parseInt(parts[9]);

                                                                for (int i = 0; i < Data.satLength; i++) {
                                                                    if (wlanReadLine(buffer512) > 0) {
                                                                        s = Util.byte2StrNullTerminated(buffer512);
                                                                        String[] resparts = s.split(",");
                                                                        System.arraycopy(Util.str2Bytes(resparts[0]), 0, Data.satICAOCodes[i], 0, resparts[0].length());
                                                                        Data.satICAOCodes[i][resparts[0].length()] = 0;
                                                                        Data.satMetar[i] = Integer.parseInt(resparts[1]);
                                                                        Data.satTaf[i] = Integer.parseInt(resparts[2]);
                                                                    } else {
                                                                        break;
                                                                    }
                                                                }
                                                                Data.dataSatWrite();
                                                                MainActivity.mainActivity.runOnUiThread(new Runnable() {
                                                                    public void run() {
                                                                        if (MainActivity.updateWXFragment != null) {
                                                                            MainActivity.updateWXFragment.satRefresh();
                                                                        }
                                                                    }
                                                                });

                                                            }
                                                        }
                                                    } else {
                                                        // The inbox counts as in sync when serials match
                                                        // and, from V37, hashes match too; otherwise it is
                                                        // fetched before credentials, config and callsign.
                                                        if (MainActivity.adlInboxSerial == MainActivity.inboxSerial && (MainActivity.adlSoftwareComVersion < 37 || MainActivity.adlInboxHash == Data.dataInboxCalculateHash())) { //inbox is in sync
                                                            // The credentials reply is the header CREDENTIALS
                                                            // and serial, then user and password lines, a
                                                            // callsign line for V26 to V30 and extra trailing
                                                            // lines for V17 and earlier. The serial is only
                                                            // taken when every line arrived.
                                                            if (MainActivity.adlCredentialsSerial != MainActivity.credentialsSerial) {
                                                                //get credentials
                                                                wlanEmpty();
                                                                wlanWrite("GET:CREDENTIALS\n");
                                                                if (wlanReadLine(buffer512) > 0) {
                                                                    String[] parts = Util.byte2StrNullTerminated(buffer512).split(",");
                                                                    if (parts.length == 2 && parts[0].equals("CREDENTIALS")) {
                                                                        boolean success = true;
                                                                        if (success && wlanReadLine(buffer512) > 0) {
                                                                            // The whole fixed-size array is filled from the line
                                                                            // buffer, including the terminating 0 that
                                                                            // wlanReadLine wrote, so the stored text ends where
                                                                            // the line ended.
                                                                            System.arraycopy(buffer512, 0, Data.user, 0, Data.user.length);
                                                                        } else {
                                                                            success = false;
                                                                        }
                                                                        if (success && wlanReadLine(buffer512) > 0) {
                                                                            System.arraycopy(buffer512, 0, Data.pass, 0, Data.pass.length);
                                                                        } else {
                                                                            success = false;
                                                                        }
                                                                        if (MainActivity.adlSoftwareComVersion >= 26 && MainActivity.adlSoftwareComVersion <= 30) {
                                                                            if (success && wlanReadLine(buffer512) > 0) {
                                                                                System.arraycopy(buffer512, 0, Data.callsign2, 0, Data.callsign2.length);
                                                                            } else {
                                                                                success = false;
                                                                            }
                                                                        }
                                                                        // These reads mirror the extra lines of the
                                                                        // SET:CREDENTIALS layouts above: two here plus four
                                                                        // below give six for V16 and earlier, and four for
                                                                        // V17. Their content is discarded.
                                                                        if (MainActivity.adlSoftwareComVersion <= 16) { //up to V16
                                                                            if (success && wlanReadLine(buffer512) > 0) {
                                                                            } else {
                                                                                success = false;
                                                                            }
                                                                            if (success && wlanReadLine(buffer512) > 0) {
                                                                            } else {
                                                                                success = false;
                                                                            }
                                                                        }
                                                                        if (MainActivity.adlSoftwareComVersion <= 17) { //up to V17
                                                                            if (success && wlanReadLine(buffer512) > 0) {
                                                                            } else {
                                                                                success = false;
                                                                            }
                                                                            if (success && wlanReadLine(buffer512) > 0) {
                                                                            } else {
                                                                                success = false;
                                                                            }
                                                                            if (success && wlanReadLine(buffer512) > 0) {
                                                                            } else {
                                                                                success = false;
                                                                            }
                                                                            if (success && wlanReadLine(buffer512) > 0) {
                                                                            } else {
                                                                                success = false;
                                                                            }
                                                                        }
                                                                        // Only a complete reply updates the serial and saves
                                                                        // the credentials, so an incomplete one is requested
                                                                        // again on a later iteration.
                                                                        if (success) {
                                                                            MainActivity.credentialsSerial = Integer.parseInt(parts[1]);
                                                                            Data.dataCredentialsWrite();
                                                                        }
                                                                    }
                                                                }
                                                            } else if (MainActivity.adlSoftwareComVersion >= 29 && MainActivity.adlConfigSerial != MainActivity.configSerial) {
                                                                //get config
                                                                wlanEmpty();
                                                                // Config from V29. The reply layout is chosen by
                                                                // field count: 10 for the newest with both style
                                                                // values and the channel, 8 without style values, 7
                                                                // without channel. Two lines with SSID and key
                                                                // follow.
                                                                wlanWrite("GET:CONFIG\n");
                                                                if (wlanReadLine(buffer512) > 0) {
                                                                    String[] parts = Util.byte2StrNullTerminated(buffer512).split(",");
                                                                    if (parts.length == 10 && parts[0].equals("CONFIG")) {
                                                                        boolean success = true;
                                                                        // The numeric fields are stored as soon as the
                                                                        // header parsed; only the serial waits for the SSID
                                                                        // and key lines.
                                                                        Data.hardwareRS232GDL90 = Integer.parseInt(parts[2]);
                                                                        Data.hardwareRS232GDL90Style = Integer.parseInt(parts[3]);
                                                                        Data.hardwareRS232BaudRateIndex = Integer.parseInt(parts[4]);
                                                                        Data.hardwareWiFiGDL90 = Integer.parseInt(parts[5]);
                                                                        Data.hardwareWiFiGDL90Style = Integer.parseInt(parts[6]);
                                                                        Data.hardwareWiFiMode = Integer.parseInt(parts[7]);
                                                                        Data.hardwareWiFiChannel = Integer.parseInt(parts[8]);
                                                                        Data.hardwareWiFiMaskBits = Integer.parseInt(parts[9]);
                                                                        if (success && wlanReadLine(buffer512) > 0) {
                                                                            System.arraycopy(buffer512, 0, Data.hardwareWiFiSSID, 0, Data.hardwareWiFiSSID.length);
                                                                        } else {
                                                                            success = false;
                                                                        }
                                                                        if (success && wlanReadLine(buffer512) > 0) {
                                                                            System.arraycopy(buffer512, 0, Data.hardwareWiFiKey, 0, Data.hardwareWiFiKey.length);
                                                                        } else {
                                                                            success = false;
                                                                        }
                                                                        if (success) {
                                                                            MainActivity.configSerial = Integer.parseInt(parts[1]);
                                                                        }
                                                                    } else if (parts.length == 8 && parts[0].equals("CONFIG")) {
                                                                        boolean success = true;
                                                                        Data.hardwareRS232GDL90 = Integer.parseInt(parts[2]);
                                                                        Data.hardwareRS232BaudRateIndex = Integer.parseInt(parts[3]);
                                                                        Data.hardwareWiFiGDL90 = Integer.parseInt(parts[4]);
                                                                        Data.hardwareWiFiMode = Integer.parseInt(parts[5]);
                                                                        Data.hardwareWiFiChannel = Integer.parseInt(parts[6]);
                                                                        Data.hardwareWiFiMaskBits = Integer.parseInt(parts[7]);
                                                                        if (success && wlanReadLine(buffer512) > 0) {
                                                                            System.arraycopy(buffer512, 0, Data.hardwareWiFiSSID, 0, Data.hardwareWiFiSSID.length);
                                                                        } else {
                                                                            success = false;
                                                                        }
                                                                        if (success && wlanReadLine(buffer512) > 0) {
                                                                            System.arraycopy(buffer512, 0, Data.hardwareWiFiKey, 0, Data.hardwareWiFiKey.length);
                                                                        } else {
                                                                            success = false;
                                                                        }
                                                                        if (success) {
                                                                            MainActivity.configSerial = Integer.parseInt(parts[1]);
                                                                        }
                                                                    } else if (parts.length == 7 && parts[0].equals("CONFIG")) {
                                                                        boolean success = true;
                                                                        Data.hardwareRS232GDL90 = Integer.parseInt(parts[2]);
                                                                        Data.hardwareRS232BaudRateIndex = Integer.parseInt(parts[3]);
                                                                        Data.hardwareWiFiGDL90 = Integer.parseInt(parts[4]);
                                                                        Data.hardwareWiFiMode = Integer.parseInt(parts[5]);
                                                                        Data.hardwareWiFiMaskBits = Integer.parseInt(parts[6]);
                                                                        if (success && wlanReadLine(buffer512) > 0) {
                                                                            System.arraycopy(buffer512, 0, Data.hardwareWiFiSSID, 0, Data.hardwareWiFiSSID.length);
                                                                        } else {
                                                                            success = false;
                                                                        }
                                                                        if (success && wlanReadLine(buffer512) > 0) {
                                                                            System.arraycopy(buffer512, 0, Data.hardwareWiFiKey, 0, Data.hardwareWiFiKey.length);
                                                                        } else {
                                                                            success = false;
                                                                        }
                                                                        if (success) {
                                                                            MainActivity.configSerial = Integer.parseInt(parts[1]);
                                                                        }
                                                                    }
                                                                }
                                                            } else if (MainActivity.adlSoftwareComVersion >= 31 && MainActivity.adlCallsignSerial != MainActivity.callsignSerial) {
                                                                //get callsign
                                                                wlanEmpty();
                                                                // Callsign from V31: the header is CALLSIGN and
                                                                // serial, with the mode as third field from V42,
                                                                // then one line with the callsign.
                                                                wlanWrite("GET:CALLSIGN\n");
                                                                if (wlanReadLine(buffer512) > 0) {
                                                                    String[] parts = Util.byte2StrNullTerminated(buffer512).split(",");
                                                                    if (parts.length >= 2 && parts[0].equals("CALLSIGN")) {
                                                                        boolean success = true;
                                                                        if (success && wlanReadLine(buffer512) > 0) {
                                                                            System.arraycopy(buffer512, 0, Data.callsign2, 0, Data.callsign2.length);
                                                                        } else {
                                                                            success = false;
                                                                        }
                                                                        if (success) {
                                                                            // The serial and, from V42, the mode are only taken
                                                                            // after the callsign line arrived, and
                                                                            // Data.dataCallsignWrite then saves them.
                                                                            MainActivity.callsignSerial = Integer.parseInt(parts[1]);
                                                                            if (MainActivity.adlSoftwareComVersion >= 42) {
                                                                                Data.callsignMode = Integer.parseInt(parts[2]);
                                                                            }
                                                                            Data.dataCallsignWrite();
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        } else {
                                                            //get inbox
                                                            wlanEmpty();
                                                            // Inbox fetch, in the text layout up to V22 or the
                                                            // checked binary layout from V23.
                                                            wlanWrite("GET:INBOX\n");
                                                            if (wlanReadLine(buffer512) > 0) {
                                                                String[] parts = Util.byte2StrNullTerminated(buffer512).split(",");
                                                                // Up to V22 each message arrives as a line of seven
                                                                // numbers (length, read flag, year, month, day,
                                                                // hour, minute), an address line and the body bytes,
                                                                // and the records are rebuilt in the binary layout
                                                                // of Data.inboxData.
                                                                if (MainActivity.adlSoftwareComVersion <= 22) {
                                                                    if (parts.length == 3 && parts[0].equals("INBOX")) {
                                                                        int num = Integer.parseInt(parts[2]);
                                                                        int p = 0;
                                                                        for (int i = 0; i < num; i++) {
                                                                            if (wlanReadLine(buffer512) > 0) {
                                                                                String[] resparts = Util.byte2StrNullTerminated(buffer512).split(",");
                                                                                if (resparts.length == 7) {
                                                                                    if (wlanReadLine(buffer512) > 0) {
                                                                                        int msgLen = Integer.parseInt(resparts[0]);
                                                                                        // A record needs its full body and must fit below
                                                                                        // 2000 bytes with room for a closing 0. Example:
                                                                                        // address "ABC" and a 10-byte body need p + 1 + 8 +
                                                                                        // 3 + 10 < 2000, that is p < 1978.
                                                                                        if (msgLen == wlanReadBytes(buffer512B, msgLen) && p + 1 + 8 + Util.strlen(buffer512) + msgLen < 2000) {
                                                                                            // The length byte counts the whole record including
                                                                                            // itself: address length + 8 + body length. Example:
                                                                                            // a 3-byte address and a 10-byte body give 21,
                                                                                            // matching 1 length + 1 flag + 5 date + 3 address +
                                                                                            // 1 zero + 10 body bytes.
                                                                                            Data.inboxData[p++] = (byte) (Util.strlen(buffer512) + 8 + msgLen);
                                                                                            // The read flag is stored shifted left by two bits,
                                                                                            // and the five date values follow as single bytes.
                                                                                            Data.inboxData[p++] = (byte) (Integer.parseInt(resparts[1]) << 2); //read flag
                                                                                            Data.inboxData[p++] = (byte) Integer.parseInt(resparts[2]);
                                                                                            Data.inboxData[p++] = (byte) Integer.parseInt(resparts[3]);
                                                                                            Data.inboxData[p++] = (byte) Integer.parseInt(resparts[4]);
                                                                                            Data.inboxData[p++] = (byte) Integer.parseInt(resparts[5]);
                                                                                            Data.inboxData[p++] = (byte) Integer.parseInt(resparts[6]);
                                                                                            System.arraycopy(buffer512, 0, Data.inboxData, p, Util.strlen(buffer512)); //Address
                                                                                            p += Util.strlen(buffer512);
                                                                                            Data.inboxData[p++] = 0;
                                                                                            System.arraycopy(buffer512B, 0, Data.inboxData, p, msgLen); //Text
                                                                                            p += msgLen;
                                                                                        } else {
                                                                                            // On any failure a 0 is written at the current
                                                                                            // position and the loop stops, so the records before
                                                                                            // it stay and the list ends there.
                                                                                            Data.inboxData[p++] = 0;
                                                                                            break;
                                                                                        }
                                                                                    } else {
                                                                                        Data.inboxData[p++] = 0;
                                                                                        break;
                                                                                    }
                                                                                } else {
                                                                                    Data.inboxData[p++] = 0;
                                                                                    break;
                                                                                }
                                                                            } else {
                                                                                Data.inboxData[p++] = 0;
                                                                                break;
                                                                            }
                                                                        }
                                                                        // Everything after the last record up to 2000 bytes
                                                                        // is cleared, so no old records remain behind the
                                                                        // new ones.
                                                                        for (int j = p; j < 2000; j++) {
                                                                            Data.inboxData[j] = 0;
                                                                        }
                                                                        // The serial is taken even after an early stop, so a
                                                                        // truncated inbox is not fetched again.
                                                                        MainActivity.inboxSerial = Integer.parseInt(parts[1]);
                                                                        Data.dataInboxWrite();
                                                                        MainActivity.mainActivity.runOnUiThread(new Runnable() {
                                                                            public void run() {
                                                                                if (MainActivity.smsFragment != null) {
                                                                                    MainActivity.smsFragment.smsRefresh();
                                                                                }
                                                                            }
                                                                        });
                                                                    }
                                                                } else {
                                                                    // From V23 the header carries serial, length and
                                                                    // byte sum, and the length must lie between 0 and
                                                                    // the size of Data.inboxData.
                                                                    if (parts.length == 4 && parts[0].equals("INBOX") && Integer.parseInt(parts[2]) >= 0 && Integer.parseInt(parts[2]) <= Data.inboxData.length) {
                                                                        int len = Integer.parseInt(parts[2]);
                                                                        int checksum = Integer.parseInt(parts[3]);
                                                                        byte[] b = new byte[len];
                                                                        int n = wlanReadBytes(b, len);
                                                                        if (n == len) {
                                                                            int sum = 0;
                                                                            for (int j = 0; j < len; j++) {
                                                                                sum += Util.byte2Int(b[j]);
                                                                            }
                                                                            // Only a payload whose byte sum matches replaces the
                                                                            // inbox; on a mismatch the serial stays, so the
                                                                            // inbox is fetched again on the next iteration.
                                                                            if (sum == checksum) {
                                                                                System.arraycopy(b, 0, Data.inboxData, 0, len);
                                                                                // Bytes after the payload are cleared up to 2000, as
                                                                                // in the text layout.
                                                                                for (int j = len; j < 2000; j++) {
                                                                                    Data.inboxData[j] = 0;
                                                                                }
                                                                                MainActivity.inboxSerial = Integer.parseInt(parts[1]);
                                                                                Data.dataInboxWrite();
                                                                                MainActivity.mainActivity.runOnUiThread(new Runnable() {
                                                                                    public void run() {
                                                                                        if (MainActivity.smsFragment != null) {
                                                                                            MainActivity.smsFragment.smsRefresh();
                                                                                        }
                                                                                    }
                                                                                });
                                                                            } else {
                                                                                Log.i("i", "INBOX CHECKSUM ERROR");
                                                                            }
                                                                        }
                                                                    }
                                                                }

                                                            }
                                                        }
                                                    }
                                                }
                                            } else {
                                                //get MET (MetarTaf)
                                                wlanEmpty();
                                                // The MET reply is the header MET, serial and count,
                                                // then one line per entry.
                                                wlanWrite("GET:MET\n");
                                                if (wlanReadLine(buffer512) > 0) {
                                                    String[] parts = Util.byte2StrNullTerminated(buffer512).split(",");
                                                    if (parts.length == 3 && parts[0].equals("MET")) {
                                                        // The count is clamped to the number of entry slots,
                                                        // so surplus lines in the reply are not read here;
                                                        // the wlanEmpty before the next request discards
                                                        // them.
                                                        Data.metarTafLength = boundedCount(parts[2], Data.metarTafData.length);

                                                        for (int i = 0; i < Data.metarTafLength; i++) {
                                                            if (wlanReadLine(buffer512) > 0) {
                                                                // Each entry slot is overwritten with as many bytes
                                                                // of the line buffer as the slot holds, including
                                                                // the 0 wlanReadLine placed after the line.
                                                                System.arraycopy(buffer512, 0, Data.metarTafData[i], 0, Data.metarTafData[i].length);
                                                            } else {
                                                                break;
                                                            }
                                                        }
                                                        // The serial is taken even if fewer lines arrived
                                                        // than announced.
                                                        MainActivity.metarTafSerial = Integer.parseInt(parts[1]);
                                                        Data.dataMetarTafWrite();
                                                        MainActivity.mainActivity.runOnUiThread(new Runnable() {
                                                            public void run() {
                                                                if (MainActivity.metarTafFragment != null) {
                                                                    MainActivity.metarTafFragment.metarTafRefresh();
                                                                }
                                                            }
                                                        });
                                                    }
                                                }
                                            }
                                        } else {
                                            //get FPL
                                            wlanEmpty();
                                            // The FPL reply header is FPL, serial, count,
                                            // aviation-in, active waypoint and start latitude and
                                            // longitude, then one line per waypoint with name,
                                            // latitude and longitude.
                                            wlanWrite("GET:FPL\n");
                                            if (wlanReadLine(buffer512) > 0) {
                                                String[] parts = Util.byte2StrNullTerminated(buffer512).split(",");
                                                if (parts.length == 7 && parts[0].equals("FPL")) {
                                                    int n = Integer.parseInt(parts[2]);
                                                    // The count must fit all three waypoint arrays;
                                                    // otherwise no line is read and, for any count above
                                                    // 0, none of the header values is taken over.
                                                    boolean countInRange = n >= 0 && n <= Data.fplNames.length && n <= Data.fplLat.length && n <= Data.fplLon.length;
                                                    int i;
                                                    for (i = 0; countInRange && i < n; i++) {
                                                        if (wlanReadLine(buffer512) > 0) {
                                                            String[] resparts = Util.byte2StrNullTerminated(buffer512).split(",");
                                                            if (resparts.length != 3) {
                                                                break;
                                                            }
                                                            // Waypoint names are cut to five characters before
                                                            // storing.
                                                            if (resparts[0].length() > 5) {
                                                                resparts[0] = resparts[0].substring(0, 5);
                                                            }
                                                            Util.stringToByteNullTerminated(resparts[0], Data.fplNames[i]);

                                                            Data.fplLat[i] = Double.parseDouble(resparts[1]);
                                                            Data.fplLon[i] = Double.parseDouble(resparts[2]);
                                                        } else {
                                                            break;
                                                        }
                                                    }
                                                    // Header values are taken only when all announced
                                                    // waypoint lines were read. Example: a count of 3
                                                    // with only two valid lines leaves i at 2, so the
                                                    // serial and length keep their old values while the
                                                    // first two waypoint slots already hold the new
                                                    // entries.
                                                    if (i == n) {
                                                        MainActivity.fplSerial = Integer.parseInt(parts[1]);
                                                        Data.fplLength = Integer.parseInt(parts[2]);
                                                        Data.fplAviationIn = Integer.parseInt(parts[3]);
                                                        Data.fplActiveWpt = Integer.parseInt(parts[4]);
                                                        Data.fplActiveStartLat = Double.parseDouble(parts[5]);
                                                        Data.fplActiveStartLon = Double.parseDouble(parts[6]);
                                                    }
                                                    // The plan is checked and saved whenever the header
                                                    // matched, also after an incomplete read.
                                                    Data.dataFPLCheck();
                                                    Data.dataFPLWrite();
                                                }
                                            }
                                            // The redraw and the list refresh are posted after
                                            // every FPL request, even when no valid reply arrived.
                                            MainActivity.mainActivity.runOnUiThread(new Runnable() {
                                                public void run() {
                                                    if (MovingMapView.movingMapView != null) {
                                                        MovingMapView.movingMapView.invalidate();
                                                    }
                                                    if (MainActivity.mainActivity.findViewById(R.id.list_fpl) != null) {
                                                        MainActivity.mainActivity.findViewById(R.id.list_fpl).invalidate();
                                                        ((MovingMapFPLArrayAdapter) ((ListView) MainActivity.mainActivity.findViewById(R.id.list_fpl)).getAdapter()).notifyDataSetChanged();
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                        }
                        // check if enough time has been passed since last ADL contact
                        millis = System.currentTimeMillis();
                        // Paces STATE requests by the age of the last answer: at least 800 ms
                        // before V29 and 200 ms from V29. Example: from V29 with the last answer
                        // 150 ms ago the thread sleeps 50 ms; at 250 ms it does not sleep.
                        if (MainActivity.adlSoftwareComVersion < 29) {
                            if (millis - MainActivity.lastStateAnswerTimestamp < 800) {
                                int t = (int) (millis - MainActivity.lastStateAnswerTimestamp);
                                Thread.sleep(Math.max(800 - t, 0));
                            }
                        } else {
                            if (millis - MainActivity.lastStateAnswerTimestamp < 200) {
                                int t = (int) (millis - MainActivity.lastStateAnswerTimestamp);
                                Thread.sleep(Math.max(200 - t, 0));
                            }
                        }
                        //get state data
                        tmpCounter++;
                        // Stale bytes are discarded first, so the next line read is the answer to
                        // this request.
                        wlanEmpty();
                        wlanWrite(String.format(Locale.US, "GET:STATE %d\n", tmpCounter));
                        // A STATE line updates the TCP timestamp used by the watchdog below and is
                        // parsed by readState.
                        if (wlanReadLine(buffer512) > 0) {
                            s = Util.byte2StrNullTerminated(buffer512);
                            if (s.startsWith("STATE,")) {
                                MainActivity.lastTCPStateTimestamp = System.currentTimeMillis();
                                readState(s);
                            } else {
                                // Any other line means the stream is out of step: the rest is
                                // discarded and the thread waits 1 s.
                                wlanEmpty();
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException exc) {
                                }
                            }
                        }
                        // Watchdog: if no STATE line arrived within 5 s (before V37 and from V250)
                        // or 3 s (V37 to V249), a restart is requested, but not within the same
                        // time after the last socket reset, so a fresh connection has time to
                        // answer.
                        if (MainActivity.adlSoftwareComVersion < 37 || MainActivity.adlSoftwareComVersion >= 250) {
                            if (System.currentTimeMillis() > MainActivity.lastTCPStateTimestamp + 5000 && System.currentTimeMillis() > lastSocketReset + 5000) {
                                restartADLSocketPending = true; //restart ADL Socket if STATE has not been read within 5 seconds
                            }
                        } else {
                            if (System.currentTimeMillis() > MainActivity.lastTCPStateTimestamp + 3000 && System.currentTimeMillis() > lastSocketReset + 3000) {
                                restartADLSocketPending = true; //restart ADL Socket if STATE has not been read within 3 seconds
                            }
                        }

                        // Traffic is requested only from V42 below V250, for the listed adlType
                        // values, and when no traffic answer arrived in the last 3 s; readTraffic
                        // updates that timestamp.
                        if (MainActivity.adlSoftwareComVersion >= 42 && (
                                MainActivity.adlType == 5
                                        || MainActivity.adlType == 7
                                        || MainActivity.adlType == 13
                                        || MainActivity.adlType == 9
                                        || MainActivity.adlType == 11
                        ) && MainActivity.adlSoftwareComVersion < 250 && System.currentTimeMillis() > MainActivity.lastTrafficAnswerTimestamp + 3000) {

                            //get traffic in two requests of 20 entries each
                            for (int i = 0; i < 2; i++) {
                                // Each page is requested separately, with the stream drained
                                // before it.
                                wlanEmpty();
                                if (i == 0) {
                                    wlanWrite("GET:TRAFFIC,0,20\n");
                                } else {
                                    wlanWrite("GET:TRAFFIC,20,20\n");
                                }
                                if (wlanReadLine(buffer512) > 0) {
                                    s = Util.byte2StrNullTerminated(buffer512);
                                    String[] parts = s.split(",");

                                    // Only TRAFFIC3 replies are handled here. The header line and
                                    // the n following lines are joined with newlines, and
                                    // readTraffic runs only after the last of them arrived, so a
                                    // reply announcing 0 entries never reaches it.
                                    if (parts.length == 4 && parts[0].equals("TRAFFIC3")) {
                                        int n = Integer.parseInt(parts[2]);
                                        s += "\n";
                                        int j;
                                        for (j = 0; j < n; j++) {
                                            if (wlanReadLine(buffer512) > 0) {
                                                s += Util.byte2StrNullTerminated(buffer512);
                                                s += "\n";
                                                if (j == n - 1) {
                                                    readTraffic(s);
                                                }
                                            } else {
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // The TCP link is closed when all of these hold: V27 to V249, adlType 3 or
                        // higher, a flash offset of 0 or below, adlFlashUpdating off, nothing
                        // unsynced or queued, and a UDP STATE answer within the last 5 s. The idle
                        // branch below then keeps it closed under the same conditions until
                        // something needs syncing.
                        if (MainActivity.adlSoftwareComVersion >= 27 && MainActivity.adlType >= 3 && MainActivity.adlSoftwareComVersion < 250 && MainActivity.adlFlashOffset <= 0 && !MainActivity.adlFlashUpdating && syncCountWithCommands() == 0 && System.currentTimeMillis() < MainActivity.lastUDPStateTimestamp + 5000) {
                            closeADLSocketPending = true;
                        }
                    } else if (!restartADLSocketPending && ((MainActivity.adlSoftwareComVersion > 26 && MainActivity.adlType >= 2) || System.currentTimeMillis() <= lastSocketReset + 5000) && (MainActivity.adlSoftwareComVersion < 27 || MainActivity.adlType < 3 || (MainActivity.adlSoftwareComVersion < 250 && MainActivity.adlFlashOffset <= 0 && !MainActivity.adlFlashUpdating && syncCountWithCommands() <= 0) || System.currentTimeMillis() <= lastSocketReset + 3000)) {
                        // Idle branch for an inactive link: no restart is requested, the device is
                        // V27 or later with adlType 2 or higher (or the last reset was within 5
                        // s), and the link is not needed (older device, adlType below 3, nothing
                        // to sync and no flash, or a reset within 3 s). Example: a V30 device of
                        // adlType 5 with everything in sync stays here, a V20 device falls through
                        // to the restart branch. A disconnected link is reopened once the last
                        // answer and the last reset are both over 10 s old.
                        if (MainActivity.wlanState == MainActivity.WLAN_DISCONNECTED && System.currentTimeMillis() > MainActivity.lastStateAnswerTimestamp + 10000 && System.currentTimeMillis() > lastSocketReset + 10000) {
                            restartADLSocket();
                        } else {
                            // wait for 1000ms if SSID has not changed
                            String currentSSID = getSSID();
                            // Same SSID: wait 1 s and check again. A changed SSID is stored and
                            // the socket restarted at once.
                            if (currentSSID.equals(lastSSID)) {
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException exc) {
                                }
                            } else {
                                lastSSID = currentSSID;
                                restartADLSocket();
                            }
                        }
                    } else {
                        // Reached with a restart request, or on an inactive link that fails the
                        // idle condition. After 20 s without a STATE answer all serials are reset
                        // as well, so everything is exchanged again once the device answers.
                        Log.i("", "loop restart");
                        restartADLSocket();
                        if (System.currentTimeMillis() > MainActivity.lastStateAnswerTimestamp + 20000) {
                            MainActivity.resetSerials();
                        }
                    }
                    // Honoured at the end of every iteration, so a close requested during this
                    // iteration happens before the next one starts.
                    if (closeADLSocketPending) {
                        closeADLSocket();
                    }
                }
                // Reached only when stopIt is set; the socket is closed before the thread ends.
                closeADLSocket();
                return;
            } catch (Throwable tr) {
                // Any failure, including a parse error in an answer, is logged and followed by a 2
                // s pause; the locals of run keep their values for the next attempt.
                Log.i("", "", tr);
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException exc) {
                }
            }
        }
    }

	/**
	 * Parses one comma separated STATE answer and copies its fields into the static fields of
	 * MainActivity. The field count alone selects the layout. Integer.parseInt and
	 * Double.parseDouble throw NumberFormatException on a malformed field, and substring throws
	 * StringIndexOutOfBoundsException on a short RSSI field. The exception leaves the method at
	 * that field. Fields assigned before it keep their new values, later ones keep their old
	 * values, and the timeout reset and GUI refresh at the end are skipped.
	 */
	public void readState(String stateString) throws Exception {
		// String.split with no limit drops trailing empty fields, so an answer ending in commas,
		// such as "STATE,5,x,,", yields fewer parts than it has commas. That count then selects a
		// different format branch, or the fallback branch.
		String subStrings[] = stateString.split(",");		//Substrings isolieren
		// The length check is needed because split can return an empty array. For example,
		// ",".split(",") has length 0 and [0] would throw. The match is exact and case sensitive:
		// "state" or " STATE" in the first field leaves every value, the timeout and the GUI
		// untouched.
		if (subStrings.length>0 && subStrings[0].equals("STATE")) {
			// Six-field layout: index 3 is adlType, index 4 the message serial and index 5 the
			// flash offset. It carries no IMEI, so no serial reset happens on this path.
			if (subStrings.length == 6) {
				// The timestamp is written before any field is parsed, so it advances even if a
				// later parse throws.
				MainActivity.lastStateAnswerTimestamp = System.currentTimeMillis();		//Zeitpunkt der letzten Statusabfrage
				// The six-field layout takes the command version without a version gate, and the
				// flash offset read below feeds the flash branches of run.
				MainActivity.adlSoftwareComVersion = Integer.parseInt(subStrings[1]);		//ADL Software-Version Commands (ganze Zahl)
				MainActivity.adlSoftwareVersion = subStrings[2];			//ADL Software-Version (ganzes Datum)
				// adlType here decides the read timeout of wlanReadLine and which traffic and
				// close conditions in run apply.
				MainActivity.adlType = Integer.parseInt(subStrings[3]);		//ADL Modell
				// A message serial that differs from MainActivity.messageSerial makes run fetch
				// GET:MSG before anything else and holds back all writes until the two match.
				MainActivity.adlMessageSerial = Integer.parseInt(subStrings[4]);  //Seriennummer der aktuellen Nachricht
				// The 6-field branch sets neither gpsSource nor ahrsState.
				MainActivity.adlFlashOffset = Integer.parseInt(subStrings[5]);		//Leerer Speicher auf dem Flash
			} else if (subStrings.length == 28) {
				MainActivity.lastStateAnswerTimestamp = System.currentTimeMillis();		//Zeitpunkt der letzten Statusabfrage
				MainActivity.adlSoftwareComVersion = Integer.parseInt(subStrings[1]);		//ADL Software-Version Commands (ganze Zahl)
				MainActivity.adlSoftwareVersion = subStrings[2];			//ADL Software-Version (ganzes Datum)
				// The 28-field layout has the IMEI at index 3 and no iPad command version.
				MainActivity.adlIMEI = subStrings[3];						//ADL IMEI-Nummer
				MainActivity.dataIridiumSignalQualityBars = Integer.parseInt(subStrings[4]);		//Empfangsst?rke der Iridium-Verbindung
				// The 28- and 29-field layouts do not carry a zero counter. It is set to 999 when
				// the bars are 0 and left unchanged otherwise.
				if (MainActivity.dataIridiumSignalQualityBars == 0) MainActivity.dataIridiumSignalQualityBars0Count = 999;		//Wenn Verbindung abgebrochen, sofort auf 0 gehen lassen.
				MainActivity.dataGPSSignalQualityBars = Integer.parseInt(subStrings[5]);			//Genauigkeit der GPS-Loesung
				MainActivity.gpsSatellites = Integer.parseInt(subStrings[6]);					//Anzahl der Satelliten in Sicht
				// Double.parseDouble always expects a dot as the decimal separator, independent of
				// the device locale.
				MainActivity.gpsLatitude = Double.parseDouble(subStrings[7]);					//GPS-Position
				MainActivity.gpsLongitude = Double.parseDouble(subStrings[8]);					//GPS-Position
				MainActivity.gpsAltitudeFt = Integer.parseInt(subStrings[9]);			//GPS-Position
				MainActivity.gpsTrackTrue = Integer.parseInt(subStrings[10]);						//Flugbahn
				MainActivity.gpsGroundspeedKt = Integer.parseInt(subStrings[11]);				//Geschwindigkeit
				MainActivity.gpsUTCYear = Integer.parseInt(subStrings[12]);						//UTC
				MainActivity.gpsUTCMonth = Integer.parseInt(subStrings[13]);						//UTC
				MainActivity.gpsUTCDay = Integer.parseInt(subStrings[14]);						//UTC
				MainActivity.gpsUTCHour = Integer.parseInt(subStrings[15]);						//UTC
				MainActivity.gpsUTCMinutes = Integer.parseInt(subStrings[16]);					//UTC
				MainActivity.gpsUTCSeconds = Integer.parseInt(subStrings[17]);					//UTC
				MainActivity.sbdMode = Integer.parseInt(subStrings[18]);							//SBD Modus
				MainActivity.sbdRequestState = Integer.parseInt(subStrings[19]);					//SBD Request Status
				// Any value above 0 enables tracking, while 0 and negative values disable it.
				MainActivity.trackingActivated = (Integer.parseInt(subStrings[20]) > 0 ? true : false);			//Tracking aktiviert
				// These device serials are what run compares with the local ones to choose between
				// SET and GET for each kind of data.
				MainActivity.adlRadarStrikeSerial = Integer.parseInt(subStrings[21]);			//Seriennummern
				MainActivity.adlFPLSerial = Integer.parseInt(subStrings[22]);					//Seriennummern
				MainActivity.adlMetarTafSerial = Integer.parseInt(subStrings[23]);				//Seriennummern
				MainActivity.adlSatSerial = Integer.parseInt(subStrings[24]);					//Seriennummern
				MainActivity.adlInboxSerial = Integer.parseInt(subStrings[25]);					//Seriennummern
				MainActivity.adlMessageSerial = Integer.parseInt(subStrings[26]);				//Seriennummern
				MainActivity.adlCredentialsSerial = Integer.parseInt(subStrings[27]);			//Seriennummern
				// Runs after all serials of this answer are stored. lastIMEI is updated only
				// inside the branch, so the reset happens once per change of IMEI.
				if (!lastIMEI.equals(MainActivity.adlIMEI)) {									//Neue Karte: Neustart von 1
					MainActivity.resetSerials();
					lastIMEI = MainActivity.adlIMEI;
				}
				// Every full layout sets gpsSource to 0, whatever the answer contains.
				MainActivity.gpsSource = 0;		//TODO: Anpassen
				// Layouts before 44 fields carry no AHRS data, so the state is forced to 0 on
				// every such answer.
				MainActivity.ahrsState = 0;
			} else if (subStrings.length == 29) {
				MainActivity.lastStateAnswerTimestamp = System.currentTimeMillis();		//Zeitpunkt der letzten Statusabfrage
				MainActivity.adlSoftwareComVersion = Integer.parseInt(subStrings[1]);		//ADL Software-Version Commands (ganze Zahl)
				MainActivity.adlSoftwareVersion = subStrings[2];			//ADL Software-Version (ganzes Datum)
				// The 29-field layout inserts the iPad command version at index 3, which run
				// compares for SET:IPAD, shifting every later field by one.
				MainActivity.adlIPadSoftwareComVersion = Integer.parseInt(subStrings[3]);		//iPad App Software-Version Commands (ganze Zahl)
				MainActivity.adlIMEI = subStrings[4];						//ADL IMEI-Nummer
				MainActivity.dataIridiumSignalQualityBars = Integer.parseInt(subStrings[5]);		//Empfangsst?rke der Iridium-Verbindung
				if (MainActivity.dataIridiumSignalQualityBars == 0) MainActivity.dataIridiumSignalQualityBars0Count = 999;		//Wenn Verbindung abgebrochen, sofort auf 0 gehen lassen.
				MainActivity.dataGPSSignalQualityBars = Integer.parseInt(subStrings[6]);			//Genauigkeit der GPS-Loesung
				MainActivity.gpsSatellites = Integer.parseInt(subStrings[7]);					//Anzahl der Satelliten in Sicht
				MainActivity.gpsLatitude = Double.parseDouble(subStrings[8]);					//GPS-Position
				MainActivity.gpsLongitude = Double.parseDouble(subStrings[9]);					//GPS-Position
				MainActivity.gpsAltitudeFt = Integer.parseInt(subStrings[10]);			//GPS-Position
				MainActivity.gpsTrackTrue = Integer.parseInt(subStrings[11]);						//Flugbahn
				MainActivity.gpsGroundspeedKt = Integer.parseInt(subStrings[12]);				//Geschwindigkeit
				MainActivity.gpsUTCYear = Integer.parseInt(subStrings[13]);						//UTC
				MainActivity.gpsUTCMonth = Integer.parseInt(subStrings[14]);						//UTC
				MainActivity.gpsUTCDay = Integer.parseInt(subStrings[15]);						//UTC
				MainActivity.gpsUTCHour = Integer.parseInt(subStrings[16]);						//UTC
				MainActivity.gpsUTCMinutes = Integer.parseInt(subStrings[17]);					//UTC
				MainActivity.gpsUTCSeconds = Integer.parseInt(subStrings[18]);					//UTC
				MainActivity.sbdMode = Integer.parseInt(subStrings[19]);							//SBD Modus
				MainActivity.sbdRequestState = Integer.parseInt(subStrings[20]);					//SBD Request Status
				MainActivity.trackingActivated = (Integer.parseInt(subStrings[21]) > 0 ? true : false);			//Tracking aktiviert
				MainActivity.adlRadarStrikeSerial = Integer.parseInt(subStrings[22]);			//Seriennummern
				MainActivity.adlFPLSerial = Integer.parseInt(subStrings[23]);					//Seriennummern
				MainActivity.adlMetarTafSerial = Integer.parseInt(subStrings[24]);				//Seriennummern
				MainActivity.adlSatSerial = Integer.parseInt(subStrings[25]);					//Seriennummern
				MainActivity.adlInboxSerial = Integer.parseInt(subStrings[26]);					//Seriennummern
				MainActivity.adlMessageSerial = Integer.parseInt(subStrings[27]);				//Seriennummern
				MainActivity.adlCredentialsSerial = Integer.parseInt(subStrings[28]);			//Seriennummern
				if (!lastIMEI.equals(MainActivity.adlIMEI)) {									//Neue Karte: Neustart von 1
					MainActivity.resetSerials();
					lastIMEI = MainActivity.adlIMEI;
				}
				MainActivity.gpsSource = 0;		//TODO: Anpassen
				MainActivity.ahrsState = 0;
			} else if (subStrings.length == 30) {
				MainActivity.lastStateAnswerTimestamp = System.currentTimeMillis();		//Zeitpunkt der letzten Statusabfrage
				MainActivity.adlSoftwareComVersion = Integer.parseInt(subStrings[1]);		//ADL Software-Version Commands (ganze Zahl)
				MainActivity.adlSoftwareVersion = subStrings[2];			//ADL Software-Version (ganzes Datum)
				// Version gate. If the command version in the answer is above the highest one this
				// layout is known for, only the timestamp and the two version fields are taken.
				// All other values keep what the previous answer left. For example, 30 fields with
				// command version 17 update only indexes 1 and 2.
				if (MainActivity.adlSoftwareComVersion <= 16) {			//Felder nur fuer bekannte Command-Versionen auswerten
					MainActivity.adlIPadSoftwareComVersion = Integer.parseInt(subStrings[3]);		//iPad App Software-Version Commands (ganze Zahl)
					MainActivity.adlIMEI = subStrings[4];						//ADL IMEI-Nummer
					MainActivity.dataIridiumSignalQualityBars = Integer.parseInt(subStrings[5]);		//Empfangsst?rke der Iridium-Verbindung
					if (MainActivity.dataIridiumSignalQualityBars == 0) MainActivity.dataIridiumSignalQualityBars0Count = 999;		//Wenn Verbindung abgebrochen, sofort auf 0 gehen lassen.
					MainActivity.dataGPSSignalQualityBars = Integer.parseInt(subStrings[6]);			//Genauigkeit der GPS-Loesung
					MainActivity.gpsSatellites = Integer.parseInt(subStrings[7]);					//Anzahl der Satelliten in Sicht
					MainActivity.gpsLatitude = Double.parseDouble(subStrings[8]);					//GPS-Position
					MainActivity.gpsLongitude = Double.parseDouble(subStrings[9]);					//GPS-Position
					MainActivity.gpsAltitudeFt = Integer.parseInt(subStrings[10]);			//GPS-Position
					MainActivity.gpsTrackTrue = Integer.parseInt(subStrings[11]);						//Flugbahn
					MainActivity.gpsGroundspeedKt = Integer.parseInt(subStrings[12]);				//Geschwindigkeit
					MainActivity.gpsUTCYear = Integer.parseInt(subStrings[13]);						//UTC
					MainActivity.gpsUTCMonth = Integer.parseInt(subStrings[14]);						//UTC
					MainActivity.gpsUTCDay = Integer.parseInt(subStrings[15]);						//UTC
					MainActivity.gpsUTCHour = Integer.parseInt(subStrings[16]);						//UTC
					MainActivity.gpsUTCMinutes = Integer.parseInt(subStrings[17]);					//UTC
					MainActivity.gpsUTCSeconds = Integer.parseInt(subStrings[18]);					//UTC
					MainActivity.sbdMode = Integer.parseInt(subStrings[19]);							//SBD Modus
					MainActivity.sbdRequestState = Integer.parseInt(subStrings[20]);					//SBD Request Status
					MainActivity.trackingActivated = (Integer.parseInt(subStrings[21]) > 0 ? true : false);			//Tracking aktiviert
					MainActivity.adlRadarStrikeSerial = Integer.parseInt(subStrings[22]);			//Seriennummern
					// The GFS serial first appears in the 30-field layout, shifting the FPL serial
					// and everything after it up by one.
					MainActivity.adlGFSSerial = Integer.parseInt(subStrings[23]);
					MainActivity.adlFPLSerial = Integer.parseInt(subStrings[24]);					//Seriennummern
					MainActivity.adlMetarTafSerial = Integer.parseInt(subStrings[25]);				//Seriennummern
					MainActivity.adlSatSerial = Integer.parseInt(subStrings[26]);					//Seriennummern
					MainActivity.adlInboxSerial = Integer.parseInt(subStrings[27]);					//Seriennummern
					MainActivity.adlMessageSerial = Integer.parseInt(subStrings[28]);				//Seriennummern
					MainActivity.adlCredentialsSerial = Integer.parseInt(subStrings[29]);			//Seriennummern
					if (!lastIMEI.equals(MainActivity.adlIMEI)) {									//Neue Karte: Neustart von 1
						MainActivity.resetSerials();
						lastIMEI = MainActivity.adlIMEI;
					}
					MainActivity.gpsSource = 0;		//TODO: Anpassen
				}
					// This assignment sits outside the version gate, so for a 30-field answer
					// ahrsState is set to 0 even when the gate skipped everything else.
					MainActivity.ahrsState = 0;
			} else if (subStrings.length == 31) {
				MainActivity.lastStateAnswerTimestamp = System.currentTimeMillis();		//Zeitpunkt der letzten Statusabfrage
				MainActivity.adlSoftwareComVersion = Integer.parseInt(subStrings[1]);		//ADL Software-Version Commands (ganze Zahl)
				MainActivity.adlSoftwareVersion = subStrings[2];			//ADL Software-Version (ganzes Datum)
				// Gate for 31 fields: command versions up to 19 are parsed fully.
				if (MainActivity.adlSoftwareComVersion <= 19) {			//Felder nur fuer bekannte Command-Versionen auswerten
					MainActivity.adlIPadSoftwareComVersion = Integer.parseInt(subStrings[3]);		//iPad App Software-Version Commands (ganze Zahl)
					MainActivity.adlIMEI = subStrings[4];						//ADL IMEI-Nummer
					MainActivity.dataIridiumSignalQualityBars = Integer.parseInt(subStrings[5]);		//Empfangsst?rke der Iridium-Verbindung
					if (MainActivity.dataIridiumSignalQualityBars == 0) MainActivity.dataIridiumSignalQualityBars0Count = 999;		//Wenn Verbindung abgebrochen, sofort auf 0 gehen lassen.
					MainActivity.dataGPSSignalQualityBars = Integer.parseInt(subStrings[6]);			//Genauigkeit der GPS-Loesung
					MainActivity.gpsSatellites = Integer.parseInt(subStrings[7]);					//Anzahl der Satelliten in Sicht
					MainActivity.gpsLatitude = Double.parseDouble(subStrings[8]);					//GPS-Position
					MainActivity.gpsLongitude = Double.parseDouble(subStrings[9]);					//GPS-Position
					MainActivity.gpsAltitudeFt = Integer.parseInt(subStrings[10]);			//GPS-Position
					MainActivity.gpsTrackTrue = Integer.parseInt(subStrings[11]);						//Flugbahn
					MainActivity.gpsGroundspeedKt = Integer.parseInt(subStrings[12]);				//Geschwindigkeit
					MainActivity.gpsUTCYear = Integer.parseInt(subStrings[13]);						//UTC
					MainActivity.gpsUTCMonth = Integer.parseInt(subStrings[14]);						//UTC
					MainActivity.gpsUTCDay = Integer.parseInt(subStrings[15]);						//UTC
					MainActivity.gpsUTCHour = Integer.parseInt(subStrings[16]);						//UTC
					MainActivity.gpsUTCMinutes = Integer.parseInt(subStrings[17]);					//UTC
					MainActivity.gpsUTCSeconds = Integer.parseInt(subStrings[18]);					//UTC
					MainActivity.sbdMode = Integer.parseInt(subStrings[19]);							//SBD Modus
					MainActivity.sbdRequestState = Integer.parseInt(subStrings[20]);					//SBD Request Status
					// From 31 fields on, tracking is read only while the action queue is empty.
					if (msgQueueAction.size() == 0) MainActivity.trackingActivated = (Integer.parseInt(subStrings[21]) > 0 ? true : false);			//Tracking aktiviert
					MainActivity.adlRadarStrikeSerial = Integer.parseInt(subStrings[22]);			//Seriennummern
					MainActivity.adlGFSSerial = Integer.parseInt(subStrings[23]);
					MainActivity.adlFPLSerial = Integer.parseInt(subStrings[24]);					//Seriennummern
					MainActivity.adlMetarTafSerial = Integer.parseInt(subStrings[25]);				//Seriennummern
					// The Minima serial first appears in the 31-field layout, between the MetarTaf
					// and Sat serials.
					MainActivity.adlMinimaSerial = Integer.parseInt(subStrings[26]);
					MainActivity.adlSatSerial = Integer.parseInt(subStrings[27]);					//Seriennummern
					MainActivity.adlInboxSerial = Integer.parseInt(subStrings[28]);					//Seriennummern
					MainActivity.adlMessageSerial = Integer.parseInt(subStrings[29]);				//Seriennummern
					MainActivity.adlCredentialsSerial = Integer.parseInt(subStrings[30]);			//Seriennummern
					if (!lastIMEI.equals(MainActivity.adlIMEI)) {									//Neue Karte: Neustart von 1
						MainActivity.resetSerials();
						lastIMEI = MainActivity.adlIMEI;
					}
					MainActivity.gpsSource = 0;		//TODO: Anpassen
				}
					MainActivity.ahrsState = 0;
			} else if (subStrings.length == 32) {
				MainActivity.lastStateAnswerTimestamp = System.currentTimeMillis();		//Zeitpunkt der letzten Statusabfrage
				MainActivity.adlSoftwareComVersion = Integer.parseInt(subStrings[1]);		//ADL Software-Version Commands (ganze Zahl)
				MainActivity.adlSoftwareVersion = subStrings[2];			//ADL Software-Version (ganzes Datum)
				// Gate for 32 fields: command versions up to 21 are parsed fully.
				if (MainActivity.adlSoftwareComVersion <= 21) {			//Felder nur fuer bekannte Command-Versionen auswerten
					MainActivity.adlIPadSoftwareComVersion = Integer.parseInt(subStrings[3]);		//iPad App Software-Version Commands (ganze Zahl)
					MainActivity.adlIMEI = subStrings[4];						//ADL IMEI-Nummer
					MainActivity.dataIridiumSignalQualityBars = Integer.parseInt(subStrings[5]);		//Empfangsst?rke der Iridium-Verbindung
					// From 32 fields on, the zero counter is read from the answer itself, and the
					// forced 999 of the older layouts no longer applies.
					MainActivity.dataIridiumSignalQualityBars0Count = Integer.parseInt(subStrings[6]);
					MainActivity.dataGPSSignalQualityBars = Integer.parseInt(subStrings[7]);			//Genauigkeit der GPS-Loesung
					MainActivity.gpsSatellites = Integer.parseInt(subStrings[8]);					//Anzahl der Satelliten in Sicht
					MainActivity.gpsLatitude = Double.parseDouble(subStrings[9]);					//GPS-Position
					MainActivity.gpsLongitude = Double.parseDouble(subStrings[10]);					//GPS-Position
					MainActivity.gpsAltitudeFt = Integer.parseInt(subStrings[11]);			//GPS-Position
					MainActivity.gpsTrackTrue = Integer.parseInt(subStrings[12]);						//Flugbahn
					MainActivity.gpsGroundspeedKt = Integer.parseInt(subStrings[13]);				//Geschwindigkeit
					MainActivity.gpsUTCYear = Integer.parseInt(subStrings[14]);						//UTC
					MainActivity.gpsUTCMonth = Integer.parseInt(subStrings[15]);						//UTC
					MainActivity.gpsUTCDay = Integer.parseInt(subStrings[16]);						//UTC
					MainActivity.gpsUTCHour = Integer.parseInt(subStrings[17]);						//UTC
					MainActivity.gpsUTCMinutes = Integer.parseInt(subStrings[18]);					//UTC
					MainActivity.gpsUTCSeconds = Integer.parseInt(subStrings[19]);					//UTC
					MainActivity.sbdMode = Integer.parseInt(subStrings[20]);							//SBD Modus
					MainActivity.sbdRequestState = Integer.parseInt(subStrings[21]);					//SBD Request Status
					if (msgQueueAction.size() == 0) MainActivity.trackingActivated = (Integer.parseInt(subStrings[22]) > 0 ? true : false);			//Tracking aktiviert
					MainActivity.adlRadarStrikeSerial = Integer.parseInt(subStrings[23]);			//Seriennummern
					MainActivity.adlGFSSerial = Integer.parseInt(subStrings[24]);
					MainActivity.adlFPLSerial = Integer.parseInt(subStrings[25]);					//Seriennummern
					MainActivity.adlMetarTafSerial = Integer.parseInt(subStrings[26]);				//Seriennummern
					MainActivity.adlMinimaSerial = Integer.parseInt(subStrings[27]);
					MainActivity.adlSatSerial = Integer.parseInt(subStrings[28]);					//Seriennummern
					MainActivity.adlInboxSerial = Integer.parseInt(subStrings[29]);					//Seriennummern
					MainActivity.adlMessageSerial = Integer.parseInt(subStrings[30]);				//Seriennummern
					MainActivity.adlCredentialsSerial = Integer.parseInt(subStrings[31]);			//Seriennummern
					if (!lastIMEI.equals(MainActivity.adlIMEI)) {									//Neue Karte: Neustart von 1
						MainActivity.resetSerials();
						lastIMEI = MainActivity.adlIMEI;
					}
					MainActivity.gpsSource = 0;		//TODO: Anpassen
				}
					MainActivity.ahrsState = 0;
			} else if (subStrings.length == 33) {
				MainActivity.lastStateAnswerTimestamp = System.currentTimeMillis();		//Zeitpunkt der letzten Statusabfrage
				MainActivity.adlSoftwareComVersion = Integer.parseInt(subStrings[1]);		//ADL Software-Version Commands (ganze Zahl)
				MainActivity.adlSoftwareVersion = subStrings[2];			//ADL Software-Version (ganzes Datum)
				// Gate for 33 fields: command versions up to 23 are parsed fully.
				if (MainActivity.adlSoftwareComVersion <= 23) {			//Felder nur fuer bekannte Command-Versionen auswerten
					MainActivity.adlIPadSoftwareComVersion = Integer.parseInt(subStrings[3]);		//iPad App Software-Version Commands (ganze Zahl)
					MainActivity.adlIMEI = subStrings[4];						//ADL IMEI-Nummer
					MainActivity.dataIridiumSignalQualityBars = Integer.parseInt(subStrings[5]);		//Empfangsst?rke der Iridium-Verbindung
					MainActivity.dataIridiumSignalQualityBars0Count = Integer.parseInt(subStrings[6]);
					MainActivity.dataGPSSignalQualityBars = Integer.parseInt(subStrings[7]);			//Genauigkeit der GPS-Loesung
					MainActivity.gpsSatellites = Integer.parseInt(subStrings[8]);					//Anzahl der Satelliten in Sicht
					MainActivity.gpsLatitude = Double.parseDouble(subStrings[9]);					//GPS-Position
					MainActivity.gpsLongitude = Double.parseDouble(subStrings[10]);					//GPS-Position
					MainActivity.gpsAltitudeFt = Integer.parseInt(subStrings[11]);			//GPS-Position
					MainActivity.gpsTrackTrue = Integer.parseInt(subStrings[12]);						//Flugbahn
					MainActivity.gpsGroundspeedKt = Integer.parseInt(subStrings[13]);				//Geschwindigkeit
					MainActivity.gpsUTCYear = Integer.parseInt(subStrings[14]);						//UTC
					MainActivity.gpsUTCMonth = Integer.parseInt(subStrings[15]);						//UTC
					MainActivity.gpsUTCDay = Integer.parseInt(subStrings[16]);						//UTC
					MainActivity.gpsUTCHour = Integer.parseInt(subStrings[17]);						//UTC
					MainActivity.gpsUTCMinutes = Integer.parseInt(subStrings[18]);					//UTC
					MainActivity.gpsUTCSeconds = Integer.parseInt(subStrings[19]);					//UTC
					MainActivity.sbdMode = Integer.parseInt(subStrings[20]);							//SBD Modus
					MainActivity.sbdRequestState = Integer.parseInt(subStrings[21]);					//SBD Request Status
					if (msgQueueAction.size() == 0) MainActivity.trackingActivated = (Integer.parseInt(subStrings[22]) > 0 ? true : false);			//Tracking aktiviert
					MainActivity.adlRadarStrikeSerial = Integer.parseInt(subStrings[23]);			//Seriennummern
					MainActivity.adlGFSSerial = Integer.parseInt(subStrings[24]);
					MainActivity.adlFPLSerial = Integer.parseInt(subStrings[25]);					//Seriennummern
					MainActivity.adlMetarTafSerial = Integer.parseInt(subStrings[26]);				//Seriennummern
					MainActivity.adlMinimaSerial = Integer.parseInt(subStrings[27]);
					MainActivity.adlSatSerial = Integer.parseInt(subStrings[28]);					//Seriennummern
					MainActivity.adlInboxSerial = Integer.parseInt(subStrings[29]);					//Seriennummern
					MainActivity.adlMessageSerial = Integer.parseInt(subStrings[30]);				//Seriennummern
					MainActivity.adlCredentialsSerial = Integer.parseInt(subStrings[31]);			//Seriennummern
					// The ATC FPL serial is added as the last field of the 33-field layout.
					MainActivity.adlAtcFplSerial = Integer.parseInt(subStrings[32]);
					if (!lastIMEI.equals(MainActivity.adlIMEI)) {									//Neue Karte: Neustart von 1
						MainActivity.resetSerials();
						lastIMEI = MainActivity.adlIMEI;
					}
					MainActivity.gpsSource = 0;		//TODO: Anpassen
				}
					MainActivity.ahrsState = 0;
			} else if (subStrings.length == 35) {
				MainActivity.lastStateAnswerTimestamp = System.currentTimeMillis();		//Zeitpunkt der letzten Statusabfrage
				MainActivity.adlSoftwareComVersion = Integer.parseInt(subStrings[1]);		//ADL Software-Version Commands (ganze Zahl)
				MainActivity.adlSoftwareVersion = subStrings[2];			//ADL Software-Version (ganzes Datum)
				// Gate for 35 fields: command versions up to 24 are parsed fully.
				if (MainActivity.adlSoftwareComVersion <= 24) {			//Felder nur fuer bekannte Command-Versionen auswerten
					// From 35 fields on, index 3 holds adlType instead of the iPad command
					// version.
					MainActivity.adlType = Integer.parseInt(subStrings[3]);		//ADL Typ inkl. Patch
					MainActivity.adlIMEI = subStrings[4];						//ADL IMEI-Nummer
					MainActivity.dataIridiumSignalQualityBars = Integer.parseInt(subStrings[5]);		//Empfangsstaerke der Iridium-Verbindung
					MainActivity.dataIridiumSignalQualityBars0Count = Integer.parseInt(subStrings[6]);
					// In the 35-, 36- and 44-field layouts the averages are parsed as integers. A
					// value such as "12.5" in those layouts throws.
					MainActivity.dataIridiumSignalQualityAvg = Integer.parseInt(subStrings[7]);
					MainActivity.dataGPSSignalQualityBars = Integer.parseInt(subStrings[8]);			//Genauigkeit der GPS-Loesung
					MainActivity.dataGPSSignalQualityAvg = Integer.parseInt(subStrings[9]);
					MainActivity.gpsSatellites = Integer.parseInt(subStrings[10]);					//Anzahl der Satelliten in Sicht
					MainActivity.gpsLatitude = Double.parseDouble(subStrings[11]);					//GPS-Position
					MainActivity.gpsLongitude = Double.parseDouble(subStrings[12]);					//GPS-Position
					MainActivity.gpsAltitudeFt = Integer.parseInt(subStrings[13]);			//GPS-Position
					MainActivity.gpsTrackTrue = Integer.parseInt(subStrings[14]);						//Flugbahn
					MainActivity.gpsGroundspeedKt = Integer.parseInt(subStrings[15]);				//Geschwindigkeit
					MainActivity.gpsUTCYear = Integer.parseInt(subStrings[16]);						//UTC
					MainActivity.gpsUTCMonth = Integer.parseInt(subStrings[17]);						//UTC
					MainActivity.gpsUTCDay = Integer.parseInt(subStrings[18]);						//UTC
					MainActivity.gpsUTCHour = Integer.parseInt(subStrings[19]);						//UTC
					MainActivity.gpsUTCMinutes = Integer.parseInt(subStrings[20]);					//UTC
					MainActivity.gpsUTCSeconds = Integer.parseInt(subStrings[21]);					//UTC
					MainActivity.sbdMode = Integer.parseInt(subStrings[22]);							//SBD Modus
					MainActivity.sbdRequestState = Integer.parseInt(subStrings[23]);					//SBD Request Status
					if (msgQueueAction.size() == 0) MainActivity.trackingActivated = (Integer.parseInt(subStrings[24]) > 0 ? true : false);			//Tracking aktiviert
					MainActivity.adlRadarStrikeSerial = Integer.parseInt(subStrings[25]);			//Seriennummern
					MainActivity.adlGFSSerial = Integer.parseInt(subStrings[26]);
					MainActivity.adlFPLSerial = Integer.parseInt(subStrings[27]);					//Seriennummern
					MainActivity.adlMetarTafSerial = Integer.parseInt(subStrings[28]);				//Seriennummern
					MainActivity.adlMinimaSerial = Integer.parseInt(subStrings[29]);
					MainActivity.adlSatSerial = Integer.parseInt(subStrings[30]);					//Seriennummern
					MainActivity.adlInboxSerial = Integer.parseInt(subStrings[31]);					//Seriennummern
					MainActivity.adlMessageSerial = Integer.parseInt(subStrings[32]);				//Seriennummern
					MainActivity.adlCredentialsSerial = Integer.parseInt(subStrings[33]);			//Seriennummern
					MainActivity.adlAtcFplSerial = Integer.parseInt(subStrings[34]);
					if (!lastIMEI.equals(MainActivity.adlIMEI)) {									//Neue Karte: Neustart von 1
						MainActivity.resetSerials();
						lastIMEI = MainActivity.adlIMEI;
					}
					MainActivity.gpsSource = 0;		//TODO: Anpassen
				}
					MainActivity.ahrsState = 0;
			} else if (subStrings.length == 36) {
				MainActivity.lastStateAnswerTimestamp = System.currentTimeMillis();		//Zeitpunkt der letzten Statusabfrage
				MainActivity.adlSoftwareComVersion = Integer.parseInt(subStrings[1]);		//ADL Software-Version Commands (ganze Zahl)
				MainActivity.adlSoftwareVersion = subStrings[2];			//ADL Software-Version (ganzes Datum)
				// Gate for 36 fields: command versions up to 25 are parsed fully.
				if (MainActivity.adlSoftwareComVersion <= 25) {			//Felder nur fuer bekannte Command-Versionen auswerten
					MainActivity.adlType = Integer.parseInt(subStrings[3]);		//ADL Typ inkl. Patch
					MainActivity.adlIMEI = subStrings[4];						//ADL IMEI-Nummer
					MainActivity.dataIridiumSignalQualityBars = Integer.parseInt(subStrings[5]);		//Empfangsstaerke der Iridium-Verbindung
					MainActivity.dataIridiumSignalQualityBars0Count = Integer.parseInt(subStrings[6]);
					MainActivity.dataIridiumSignalQualityAvg = Integer.parseInt(subStrings[7]);
					MainActivity.dataGPSSignalQualityBars = Integer.parseInt(subStrings[8]);			//Genauigkeit der GPS-Loesung
					MainActivity.dataGPSSignalQualityAvg = Integer.parseInt(subStrings[9]);
					MainActivity.gpsSatellites = Integer.parseInt(subStrings[10]);					//Anzahl der Satelliten in Sicht
					MainActivity.gpsLatitude = Double.parseDouble(subStrings[11]);					//GPS-Position
					MainActivity.gpsLongitude = Double.parseDouble(subStrings[12]);					//GPS-Position
					MainActivity.gpsAltitudeFt = Integer.parseInt(subStrings[13]);			//GPS-Position
					MainActivity.gpsTrackTrue = Integer.parseInt(subStrings[14]);						//Flugbahn
					MainActivity.gpsGroundspeedKt = Integer.parseInt(subStrings[15]);				//Geschwindigkeit
					MainActivity.gpsUTCYear = Integer.parseInt(subStrings[16]);						//UTC
					MainActivity.gpsUTCMonth = Integer.parseInt(subStrings[17]);						//UTC
					MainActivity.gpsUTCDay = Integer.parseInt(subStrings[18]);						//UTC
					MainActivity.gpsUTCHour = Integer.parseInt(subStrings[19]);						//UTC
					MainActivity.gpsUTCMinutes = Integer.parseInt(subStrings[20]);					//UTC
					MainActivity.gpsUTCSeconds = Integer.parseInt(subStrings[21]);					//UTC
					MainActivity.sbdMode = Integer.parseInt(subStrings[22]);							//SBD Modus
					MainActivity.sbdRequestState = Integer.parseInt(subStrings[23]);					//SBD Request Status
					if (msgQueueAction.size() == 0) MainActivity.trackingActivated = (Integer.parseInt(subStrings[24]) > 0 ? true : false);			//Tracking aktiviert
					MainActivity.adlRadarStrikeSerial = Integer.parseInt(subStrings[25]);			//Seriennummern
					MainActivity.adlGFSSerial = Integer.parseInt(subStrings[26]);
					MainActivity.adlFPLSerial = Integer.parseInt(subStrings[27]);					//Seriennummern
					MainActivity.adlMetarTafSerial = Integer.parseInt(subStrings[28]);				//Seriennummern
					MainActivity.adlMinimaSerial = Integer.parseInt(subStrings[29]);
					MainActivity.adlSatSerial = Integer.parseInt(subStrings[30]);					//Seriennummern
					MainActivity.adlInboxSerial = Integer.parseInt(subStrings[31]);					//Seriennummern
					MainActivity.adlMessageSerial = Integer.parseInt(subStrings[32]);				//Seriennummern
					MainActivity.adlCredentialsSerial = Integer.parseInt(subStrings[33]);			//Seriennummern
					MainActivity.adlAtcFplSerial = Integer.parseInt(subStrings[34]);
					// The 36-field layout appends the flash offset at index 35.
					MainActivity.adlFlashOffset = Integer.parseInt(subStrings[35]);		//Leerer Speicher auf dem Flash
					if (!lastIMEI.equals(MainActivity.adlIMEI)) {									//Neue Karte: Neustart von 1
						MainActivity.resetSerials();
						lastIMEI = MainActivity.adlIMEI;
					}
					MainActivity.gpsSource = 0;		//TODO: Anpassen
				}
					MainActivity.ahrsState = 0;
			} else if (subStrings.length == 44) {
				MainActivity.lastStateAnswerTimestamp = System.currentTimeMillis();		//Zeitpunkt der letzten Statusabfrage
				MainActivity.adlSoftwareComVersion = Integer.parseInt(subStrings[1]);		//ADL Software-Version Commands (ganze Zahl)
				MainActivity.adlSoftwareVersion = subStrings[2];			//ADL Software-Version (ganzes Datum)
				// Gate for 44 fields: command versions up to 28. Example: a 44-field answer with
				// version 29 takes only the two version fields, and unlike the shorter layouts
				// ahrsState keeps its last value, since nothing outside the gate sets it.
				if (MainActivity.adlSoftwareComVersion <= 28) {			//Felder nur fuer bekannte Command-Versionen auswerten
					MainActivity.adlType = Integer.parseInt(subStrings[3]);		//ADL Typ inkl. Patch
					MainActivity.adlIMEI = subStrings[4];						//ADL IMEI-Nummer
					MainActivity.dataIridiumSignalQualityBars = Integer.parseInt(subStrings[5]);		//Empfangsstaerke der Iridium-Verbindung
					MainActivity.dataIridiumSignalQualityBars0Count = Integer.parseInt(subStrings[6]);
					MainActivity.dataIridiumSignalQualityAvg = Integer.parseInt(subStrings[7]);
					MainActivity.dataGPSSignalQualityBars = Integer.parseInt(subStrings[8]);			//Genauigkeit der GPS-Loesung
					MainActivity.dataGPSSignalQualityAvg = Integer.parseInt(subStrings[9]);
					MainActivity.dataGSMMode = Integer.parseInt(subStrings[10]);						//GSM-Modus
					MainActivity.dataGSMSignalQualityBars = Integer.parseInt(subStrings[11]);				//GSM-Empfangsstaerke
					// Kept as a raw string. Because of the split, an operator name can never
					// contain a comma.
					MainActivity.dataGSMOperator = subStrings[12];														//GSM-Operator
					MainActivity.gpsSatellites = Integer.parseInt(subStrings[13]);					//Anzahl der Satelliten in Sicht
					MainActivity.gpsLatitude = Double.parseDouble(subStrings[14]);					//GPS-Position
					MainActivity.gpsLongitude = Double.parseDouble(subStrings[15]);					//GPS-Position
					MainActivity.gpsAltitudeFt = Integer.parseInt(subStrings[16]);			//GPS-Position
					MainActivity.gpsTrackTrue = Integer.parseInt(subStrings[17]);						//Flugbahn
					MainActivity.gpsGroundspeedKt = Integer.parseInt(subStrings[18]);				//Geschwindigkeit
					MainActivity.gpsUTCYear = Integer.parseInt(subStrings[19]);						//UTC
					MainActivity.gpsUTCMonth = Integer.parseInt(subStrings[20]);						//UTC
					MainActivity.gpsUTCDay = Integer.parseInt(subStrings[21]);						//UTC
					MainActivity.gpsUTCHour = Integer.parseInt(subStrings[22]);						//UTC
					MainActivity.gpsUTCMinutes = Integer.parseInt(subStrings[23]);					//UTC
					MainActivity.gpsUTCSeconds = Integer.parseInt(subStrings[24]);					//UTC
					// The ADS-B altitude at index 25 moves the SBD block to start at index 26.
					MainActivity.adsbAltitudeFt = Integer.parseInt(subStrings[25]);					//ADS-B Hoehe
					// Only while the action queue is empty are these mode and request fields taken
					// from the answer. With a queued entry they are skipped for this answer, but
					// the fields after this block are still parsed.
					if (msgQueueAction.size() == 0) {
						MainActivity.sbdMode = Integer.parseInt(subStrings[26]);							//SBD Modus
						MainActivity.sbdRequestState = Integer.parseInt(subStrings[27]);					//SBD Request Status
						MainActivity.gsmRequestState = Integer.parseInt(subStrings[28]);					//GSM Request Status
						MainActivity.trackingActivated = (Integer.parseInt(subStrings[29]) > 0 ? true : false);			//Tracking aktiviert
						// Clamped to 0..2, so 7 becomes 2 and -1 becomes 0. The next line then
						// forces 2 for every adlType other than 5, whatever the answer said.
						MainActivity.dataMode = Math.max(0, Math.min(Integer.parseInt(subStrings[30]), 2));					//Datenmodus
						if (MainActivity.adlType != 5) MainActivity.dataMode = 2;		//Andere Typen fest auf Datenmodus 2
					}
					MainActivity.adlRadarStrikeSerial = Integer.parseInt(subStrings[31]);			//Seriennummern
					MainActivity.adlGFSSerial = Integer.parseInt(subStrings[32]);
					MainActivity.adlFPLSerial = Integer.parseInt(subStrings[33]);					//Seriennummern
					MainActivity.adlMetarTafSerial = Integer.parseInt(subStrings[34]);				//Seriennummern
					MainActivity.adlMinimaSerial = Integer.parseInt(subStrings[35]);
					MainActivity.adlSatSerial = Integer.parseInt(subStrings[36]);					//Seriennummern
					MainActivity.adlInboxSerial = Integer.parseInt(subStrings[37]);					//Seriennummern
					MainActivity.adlMessageSerial = Integer.parseInt(subStrings[38]);				//Seriennummern
					MainActivity.adlCredentialsSerial = Integer.parseInt(subStrings[39]);			//Seriennummern
					// adlFlashOffset drives the flash chunk branches in run and the close
					// condition, which requires it to be 0 or below.
					MainActivity.adlFlashOffset = Integer.parseInt(subStrings[40]);		//Leerer Speicher auf dem Flash
					// From 44 fields on, the AHRS state is read from the answer instead of being
					// forced to 0.
					MainActivity.ahrsState = Integer.parseInt(subStrings[41]);
					MainActivity.ahrsPitch = Double.parseDouble(subStrings[42]);
					MainActivity.ahrsRoll = Double.parseDouble(subStrings[43]);
					if (!lastIMEI.equals(MainActivity.adlIMEI)) {									//Neue Karte: Neustart von 1
						MainActivity.resetSerials();
						lastIMEI = MainActivity.adlIMEI;
					}
					MainActivity.gpsSource = 0;		//TODO: Anpassen
				}
			} else if (subStrings.length == 45) {
				MainActivity.lastStateAnswerTimestamp = System.currentTimeMillis();		//Zeitpunkt der letzten Statusabfrage
				MainActivity.adlSoftwareComVersion = Integer.parseInt(subStrings[1]);		//ADL Software-Version Commands (ganze Zahl)
				MainActivity.adlSoftwareVersion = subStrings[2];			//ADL Software-Version (ganzes Datum)
				// Gate for 45 fields: command versions up to 30 are parsed fully.
				if (MainActivity.adlSoftwareComVersion <= 30) {			//Felder nur fuer bekannte Command-Versionen auswerten
					MainActivity.adlType = Integer.parseInt(subStrings[3]);		//ADL Typ inkl. Patch
					MainActivity.adlIMEI = subStrings[4];						//ADL IMEI-Nummer
					MainActivity.dataIridiumSignalQualityBars = Integer.parseInt(subStrings[5]);		//Empfangsstaerke der Iridium-Verbindung
					MainActivity.dataIridiumSignalQualityBars0Count = Integer.parseInt(subStrings[6]);
					// From 45 fields on, both averages are parsed as doubles, so "12.5" is
					// accepted.
					MainActivity.dataIridiumSignalQualityAvg = Double.parseDouble(subStrings[7]);
					MainActivity.dataGPSSignalQualityBars = Integer.parseInt(subStrings[8]);			//Genauigkeit der GPS-Loesung
					MainActivity.dataGPSSignalQualityAvg = Double.parseDouble(subStrings[9]);
					MainActivity.dataGSMMode = Integer.parseInt(subStrings[10]);						//GSM-Modus
					MainActivity.dataGSMSignalQualityBars = Integer.parseInt(subStrings[11]);			//GSM-Empfangsstaerke
					MainActivity.dataGSMOperator = subStrings[12];														//GSM-Operator
					MainActivity.gpsSatellites = Integer.parseInt(subStrings[13]);					//Anzahl der Satelliten in Sicht
					MainActivity.gpsLatitude = Double.parseDouble(subStrings[14]);					//GPS-Position
					MainActivity.gpsLongitude = Double.parseDouble(subStrings[15]);					//GPS-Position
					MainActivity.gpsAltitudeFt = Integer.parseInt(subStrings[16]);			//GPS-Position
					MainActivity.gpsTrackTrue = Integer.parseInt(subStrings[17]);						//Flugbahn
					MainActivity.gpsGroundspeedKt = Integer.parseInt(subStrings[18]);				//Geschwindigkeit
					MainActivity.gpsUTCYear = Integer.parseInt(subStrings[19]);						//UTC
					MainActivity.gpsUTCMonth = Integer.parseInt(subStrings[20]);						//UTC
					MainActivity.gpsUTCDay = Integer.parseInt(subStrings[21]);						//UTC
					MainActivity.gpsUTCHour = Integer.parseInt(subStrings[22]);						//UTC
					MainActivity.gpsUTCMinutes = Integer.parseInt(subStrings[23]);					//UTC
					MainActivity.gpsUTCSeconds = Integer.parseInt(subStrings[24]);					//UTC
					MainActivity.adsbAltitudeFt = Integer.parseInt(subStrings[25]);					//ADS-B Hoehe
					if (msgQueueAction.size() == 0) {
						MainActivity.sbdMode = Integer.parseInt(subStrings[26]);							//SBD Modus
						MainActivity.sbdRequestState = Integer.parseInt(subStrings[27]);					//SBD Request Status
						MainActivity.gsmRequestState = Integer.parseInt(subStrings[28]);					//GSM Request Status
						MainActivity.trackingActivated = (Integer.parseInt(subStrings[29]) > 0 ? true : false);			//Tracking aktiviert
						MainActivity.dataMode = Math.max(0, Math.min(Integer.parseInt(subStrings[30]), 2));					//Datenmodus
						if (MainActivity.adlType != 5) MainActivity.dataMode = 2;		//Andere Typen fest auf Datenmodus 2
					}
					MainActivity.adlRadarStrikeSerial = Integer.parseInt(subStrings[31]);			//Seriennummern
					MainActivity.adlGFSSerial = Integer.parseInt(subStrings[32]);
					MainActivity.adlFPLSerial = Integer.parseInt(subStrings[33]);					//Seriennummern
					MainActivity.adlMetarTafSerial = Integer.parseInt(subStrings[34]);				//Seriennummern
					MainActivity.adlMinimaSerial = Integer.parseInt(subStrings[35]);
					MainActivity.adlSatSerial = Integer.parseInt(subStrings[36]);					//Seriennummern
					MainActivity.adlInboxSerial = Integer.parseInt(subStrings[37]);					//Seriennummern
					MainActivity.adlMessageSerial = Integer.parseInt(subStrings[38]);				//Seriennummern
					MainActivity.adlCredentialsSerial = Integer.parseInt(subStrings[39]);			//Seriennummern
					// The config serial is inserted at index 40, moving the flash offset and the
					// AHRS fields up by one.
					MainActivity.adlConfigSerial = Integer.parseInt(subStrings[40]);
					MainActivity.adlFlashOffset = Integer.parseInt(subStrings[41]);		//Leerer Speicher auf dem Flash
					MainActivity.ahrsState = Integer.parseInt(subStrings[42]);
					MainActivity.ahrsPitch = Double.parseDouble(subStrings[43]);
					MainActivity.ahrsRoll = Double.parseDouble(subStrings[44]);
					if (!lastIMEI.equals(MainActivity.adlIMEI)) {									//Neue Karte: Neustart von 1
						MainActivity.resetSerials();
						lastIMEI = MainActivity.adlIMEI;
					}
					MainActivity.gpsSource = 0;		//TODO: Anpassen
				}
			} else if (subStrings.length == 48) {
				MainActivity.lastStateAnswerTimestamp = System.currentTimeMillis();		//Zeitpunkt der letzten Statusabfrage
				MainActivity.adlSoftwareComVersion = Integer.parseInt(subStrings[1]);		//ADL Software-Version Commands (ganze Zahl)
				MainActivity.adlSoftwareVersion = subStrings[2];			//ADL Software-Version (ganzes Datum)
				// Gate for 48 fields: command versions up to 36 are parsed fully.
				if (MainActivity.adlSoftwareComVersion <= 36) {			//Felder nur fuer bekannte Command-Versionen auswerten
					MainActivity.adlType = Integer.parseInt(subStrings[3]);		//ADL Typ (Variante) + Patch
					// Although marked for removal, the IMEI is still used below to decide whether
					// serials are reset.
					MainActivity.adlIMEI = subStrings[4];						//ADL IMEI-Nummer (TODO: Weglassen)
					MainActivity.dataIridiumSignalQualityBars = Integer.parseInt(subStrings[5]);		//Empfangsstaerke der Iridium-Verbindung
					MainActivity.dataIridiumSignalQualityBars0Count = Integer.parseInt(subStrings[6]);	//Anzahl der Cyclen, in denen Iridium-Empfangsst?rke=0 ist.
					MainActivity.dataIridiumSignalQualityAvg = Double.parseDouble(subStrings[7]);		//Mittlere SNR der Iridium-Verbindung
					MainActivity.dataGPSSignalQualityBars = Integer.parseInt(subStrings[8]);			//Genauigkeit der GPS-Loesung
					MainActivity.dataGPSSignalQualityAvg = Double.parseDouble(subStrings[9]);
					MainActivity.dataGSMMode = Integer.parseInt(subStrings[10]);						//GSM-Modus
					MainActivity.dataGSMSignalQualityBars = Integer.parseInt(subStrings[11]);			//GSM-Empfangsstaerke
					MainActivity.dataGSMOperator = subStrings[12];														//GSM-Operator
					MainActivity.gpsSatellites = Integer.parseInt(subStrings[13]);					//Anzahl der Satelliten in Sicht
					MainActivity.gpsLatitude = Double.parseDouble(subStrings[14]);					//GPS-Position
					MainActivity.gpsLongitude = Double.parseDouble(subStrings[15]);					//GPS-Position
					MainActivity.gpsAltitudeFt = Integer.parseInt(subStrings[16]);			//GPS-Position
					MainActivity.gpsTrackTrue = Integer.parseInt(subStrings[17]);						//Flugbahn
					MainActivity.gpsGroundspeedKt = Integer.parseInt(subStrings[18]);				//Geschwindigkeit
					MainActivity.gpsUTCYear = Integer.parseInt(subStrings[19]);						//UTC
					MainActivity.gpsUTCMonth = Integer.parseInt(subStrings[20]);						//UTC
					MainActivity.gpsUTCDay = Integer.parseInt(subStrings[21]);						//UTC
					MainActivity.gpsUTCHour = Integer.parseInt(subStrings[22]);						//UTC
					MainActivity.gpsUTCMinutes = Integer.parseInt(subStrings[23]);					//UTC
					MainActivity.gpsUTCSeconds = Integer.parseInt(subStrings[24]);					//UTC
					MainActivity.adsbAltitudeFt = Integer.parseInt(subStrings[25]);					//ADS-B Hoehe
					if (msgQueueAction.size() == 0) {
						MainActivity.sbdMode = Integer.parseInt(subStrings[26]);							//SBD Modus
						MainActivity.sbdRequestState = Integer.parseInt(subStrings[27]);					//SBD Request Status
						MainActivity.gsmRequestState = Integer.parseInt(subStrings[28]);					//GSM Request Status
						MainActivity.trackingActivated = (Integer.parseInt(subStrings[29]) > 0 ? true : false);			//Tracking aktiviert
						MainActivity.dataMode = Math.max(0, Math.min(Integer.parseInt(subStrings[30]), 2));					//Datenmodus
						if (MainActivity.adlType != 5) MainActivity.dataMode = 2;		//Andere Typen fest auf Datenmodus 2
					}
					MainActivity.adlRadarStrikeSerial = Integer.parseInt(subStrings[31]);			//Seriennummern
					MainActivity.adlGFSSerial = Integer.parseInt(subStrings[32]);
					MainActivity.adlFPLSerial = Integer.parseInt(subStrings[33]);					//Seriennummern
					MainActivity.adlMetarTafSerial = Integer.parseInt(subStrings[34]);				//Seriennummern
					MainActivity.adlMinimaSerial = Integer.parseInt(subStrings[35]);
					MainActivity.adlSatSerial = Integer.parseInt(subStrings[36]);					//Seriennummern
					MainActivity.adlInboxSerial = Integer.parseInt(subStrings[37]);					//Seriennummern
					MainActivity.adlMessageSerial = Integer.parseInt(subStrings[38]);				//Seriennummern
					MainActivity.adlCredentialsSerial = Integer.parseInt(subStrings[39]);			//Seriennummern
					MainActivity.adlConfigSerial = Integer.parseInt(subStrings[40]);
					// The callsign serial at index 41 moves the flash offset to 42.
					MainActivity.adlCallsignSerial = Integer.parseInt(subStrings[41]);
					MainActivity.adlFlashOffset = Integer.parseInt(subStrings[42]);		//Leerer Speicher auf dem Flash
					MainActivity.ahrsState = Integer.parseInt(subStrings[43]);
					MainActivity.ahrsPitch = Double.parseDouble(subStrings[44]);
					MainActivity.ahrsRoll = Double.parseDouble(subStrings[45]);
					// The two voltages are appended at indexes 46 and 47 and parsed as doubles.
					MainActivity.chargeVoltage = Double.parseDouble(subStrings[46]);			//Ladespannung der Batterie
					MainActivity.batteryVoltage = Double.parseDouble(subStrings[47]);			//Batteriespannung am ADL
					if (!lastIMEI.equals(MainActivity.adlIMEI)) {									//Neue Karte: Neustart von 1
						MainActivity.resetSerials();
						lastIMEI = MainActivity.adlIMEI;
					}
					MainActivity.gpsSource = 0;		//TODO: Anpassen
				}
			} else if (subStrings.length == 52) {
				MainActivity.lastStateAnswerTimestamp = System.currentTimeMillis();		//Zeitpunkt der letzten Statusabfrage
				MainActivity.adlSoftwareComVersion = Integer.parseInt(subStrings[1]);		//ADL Software-Version Commands (ganze Zahl)
				MainActivity.adlSoftwareVersion = subStrings[2];			//ADL Software-Version (ganzes Datum)
				// Gate for 52 fields: command versions up to 38. This layout adds the uptime and
				// three hashes, which run and syncCountNoCommands compare with locally computed
				// hashes for newer command versions.
				if (MainActivity.adlSoftwareComVersion <= 38) {			//Felder nur fuer bekannte Command-Versionen auswerten
					MainActivity.adlType = Integer.parseInt(subStrings[3]);		//ADL Typ (Variante) + Patch
					MainActivity.adlIMEI = subStrings[4];						//ADL IMEI-Nummer (TODO: Weglassen)
					MainActivity.dataIridiumSignalQualityBars = Integer.parseInt(subStrings[5]);		//Empfangsstaerke der Iridium-Verbindung
					MainActivity.dataIridiumSignalQualityBars0Count = Integer.parseInt(subStrings[6]);	//Anzahl der Cyclen, in denen Iridium-Empfangsst?rke=0 ist.
					MainActivity.dataIridiumSignalQualityAvg = Double.parseDouble(subStrings[7]);		//Mittlere SNR der Iridium-Verbindung
					MainActivity.dataGPSSignalQualityBars = Integer.parseInt(subStrings[8]);			//Genauigkeit der GPS-Loesung
					MainActivity.dataGPSSignalQualityAvg = Double.parseDouble(subStrings[9]);
					MainActivity.dataGSMMode = Integer.parseInt(subStrings[10]);						//GSM-Modus
					MainActivity.dataGSMSignalQualityBars = Integer.parseInt(subStrings[11]);			//GSM-Empfangsstaerke
					MainActivity.dataGSMOperator = subStrings[12];														//GSM-Operator
					MainActivity.gpsSatellites = Integer.parseInt(subStrings[13]);					//Anzahl der Satelliten in Sicht
					MainActivity.gpsLatitude = Double.parseDouble(subStrings[14]);					//GPS-Position
					MainActivity.gpsLongitude = Double.parseDouble(subStrings[15]);					//GPS-Position
					MainActivity.gpsAltitudeFt = Integer.parseInt(subStrings[16]);			//GPS-Position
					MainActivity.gpsTrackTrue = Integer.parseInt(subStrings[17]);						//Flugbahn
					MainActivity.gpsGroundspeedKt = Integer.parseInt(subStrings[18]);				//Geschwindigkeit
					MainActivity.gpsUTCYear = Integer.parseInt(subStrings[19]);						//UTC
					MainActivity.gpsUTCMonth = Integer.parseInt(subStrings[20]);						//UTC
					MainActivity.gpsUTCDay = Integer.parseInt(subStrings[21]);						//UTC
					MainActivity.gpsUTCHour = Integer.parseInt(subStrings[22]);						//UTC
					MainActivity.gpsUTCMinutes = Integer.parseInt(subStrings[23]);					//UTC
					MainActivity.gpsUTCSeconds = Integer.parseInt(subStrings[24]);					//UTC
					MainActivity.adsbAltitudeFt = Integer.parseInt(subStrings[25]);					//ADS-B Hoehe
					if (msgQueueAction.size() == 0) {
						MainActivity.sbdMode = Integer.parseInt(subStrings[26]);							//SBD Modus
						MainActivity.sbdRequestState = Integer.parseInt(subStrings[27]);					//SBD Request Status
						MainActivity.gsmRequestState = Integer.parseInt(subStrings[28]);					//GSM Request Status
						MainActivity.trackingActivated = (Integer.parseInt(subStrings[29]) > 0 ? true : false);			//Tracking aktiviert
						MainActivity.dataMode = Math.max(0, Math.min(Integer.parseInt(subStrings[30]), 2));					//Datenmodus
						if (MainActivity.adlType != 5) MainActivity.dataMode = 2;		//Andere Typen fest auf Datenmodus 2
					}
					MainActivity.adlRadarStrikeSerial = Integer.parseInt(subStrings[31]);			//Seriennummern
					MainActivity.adlGFSSerial = Integer.parseInt(subStrings[32]);
					MainActivity.adlFPLSerial = Integer.parseInt(subStrings[33]);					//Seriennummern
					MainActivity.adlMetarTafSerial = Integer.parseInt(subStrings[34]);				//Seriennummern
					MainActivity.adlMinimaSerial = Integer.parseInt(subStrings[35]);
					MainActivity.adlSatSerial = Integer.parseInt(subStrings[36]);					//Seriennummern
					MainActivity.adlInboxSerial = Integer.parseInt(subStrings[37]);					//Seriennummern
					MainActivity.adlMessageSerial = Integer.parseInt(subStrings[38]);				//Seriennummern
					MainActivity.adlCredentialsSerial = Integer.parseInt(subStrings[39]);			//Seriennummern
					MainActivity.adlConfigSerial = Integer.parseInt(subStrings[40]);
					MainActivity.adlCallsignSerial = Integer.parseInt(subStrings[41]);
					// In the 52-field layout the flash offset sits at index 42, after the config
					// and callsign serials.
					MainActivity.adlFlashOffset = Integer.parseInt(subStrings[42]);					//Freier Flash-Speicher
					MainActivity.ahrsState = Integer.parseInt(subStrings[43]);
					MainActivity.ahrsPitch = Double.parseDouble(subStrings[44]);
					MainActivity.ahrsRoll = Double.parseDouble(subStrings[45]);
					MainActivity.chargeVoltage = Double.parseDouble(subStrings[46]);			//Ladespannung der Batterie
					MainActivity.batteryVoltage = Double.parseDouble(subStrings[47]);			//Batteriespannung am ADL
					// Uptime is sent in hex, so "1A" gives 26. Integer.parseInt with radix 16
					// accepts at most 7FFFFFFF, and a larger value such as "80000000" throws
					// NumberFormatException instead of wrapping.
					MainActivity.adlUptime = Integer.parseInt(subStrings[48], 16);		//ADL-Uptime insgesamt
					// The hashes are parsed with radix 16 and share the 7FFFFFFF limit of the
					// uptime.
					MainActivity.adlFPLHash = Integer.parseInt(subStrings[49], 16);
					MainActivity.adlMetarTafHash = Integer.parseInt(subStrings[50], 16);
					MainActivity.adlInboxHash = Integer.parseInt(subStrings[51], 16);
					// Serials are reset when the IMEI differs from the last one seen, or when the
					// uptime went backwards. For example, a last uptime of 0x500 followed by 0x20
					// triggers a reset, while an equal uptime does not. A reset by uptime alone
					// rewrites lastIMEI with the same value.
					if (!lastIMEI.equals(MainActivity.adlIMEI) || MainActivity.adlUptime < lastUptime) {		//Neue Karte oder Neustart der ADL: Neustart von 1
						MainActivity.resetSerials();
						lastIMEI = MainActivity.adlIMEI;
					}
					// This must stay after the comparison above, so each answer is compared with
					// the previous answer's uptime and not with its own. It runs on every accepted
					// answer, reset or not.
					lastUptime = MainActivity.adlUptime;
					MainActivity.gpsSource = 0;		//TODO: Anpassen
				}
			} else if (subStrings.length == 54) {
				MainActivity.lastStateAnswerTimestamp = System.currentTimeMillis();		//Zeitpunkt der letzten Statusabfrage
				MainActivity.adlSoftwareComVersion = Integer.parseInt(subStrings[1]);		//ADL Software-Version Commands (ganze Zahl)
				MainActivity.adlSoftwareVersion = subStrings[2];			//ADL Software-Version (ganzes Datum)
				// Gate for 54 fields: command versions up to 48; the layout adds the ADS-B module
				// type and the RSSI averages.
				if (MainActivity.adlSoftwareComVersion <= 48) {			//Felder nur fuer bekannte Command-Versionen auswerten
					MainActivity.adlType = Integer.parseInt(subStrings[3]);		//ADL Typ (Variante) + Patch
					MainActivity.adlIMEI = subStrings[4];						//ADL IMEI-Nummer (TODO: Weglassen)
					MainActivity.dataIridiumSignalQualityBars = Integer.parseInt(subStrings[5]);		//Empfangsstaerke der Iridium-Verbindung
					MainActivity.dataIridiumSignalQualityBars0Count = Integer.parseInt(subStrings[6]);	//Anzahl der Cyclen, in denen Iridium-Empfangsst?rke=0 ist.
					MainActivity.dataIridiumSignalQualityAvg = Double.parseDouble(subStrings[7]);		//Mittlere SNR der Iridium-Verbindung
					MainActivity.dataGPSSignalQualityBars = Integer.parseInt(subStrings[8]);			//Genauigkeit der GPS-Loesung
					MainActivity.dataGPSSignalQualityAvg = Double.parseDouble(subStrings[9]);
					MainActivity.dataGSMMode = Integer.parseInt(subStrings[10]);						//GSM-Modus
					MainActivity.dataGSMSignalQualityBars = Integer.parseInt(subStrings[11]);			//GSM-Empfangsstaerke
					MainActivity.dataGSMOperator = subStrings[12];														//GSM-Operator
					MainActivity.gpsSatellites = Integer.parseInt(subStrings[13]);					//Anzahl der Satelliten in Sicht
					MainActivity.gpsLatitude = Double.parseDouble(subStrings[14]);					//GPS-Position
					MainActivity.gpsLongitude = Double.parseDouble(subStrings[15]);					//GPS-Position
					MainActivity.gpsAltitudeFt = Integer.parseInt(subStrings[16]);			//GPS-Position
					MainActivity.gpsTrackTrue = Integer.parseInt(subStrings[17]);						//Flugbahn
					MainActivity.gpsGroundspeedKt = Integer.parseInt(subStrings[18]);				//Geschwindigkeit
					MainActivity.gpsUTCYear = Integer.parseInt(subStrings[19]);						//UTC
					MainActivity.gpsUTCMonth = Integer.parseInt(subStrings[20]);						//UTC
					MainActivity.gpsUTCDay = Integer.parseInt(subStrings[21]);						//UTC
					MainActivity.gpsUTCHour = Integer.parseInt(subStrings[22]);						//UTC
					MainActivity.gpsUTCMinutes = Integer.parseInt(subStrings[23]);					//UTC
					MainActivity.gpsUTCSeconds = Integer.parseInt(subStrings[24]);					//UTC
					MainActivity.adsbAltitudeFt = Integer.parseInt(subStrings[25]);					//ADS-B Hoehe
					if (msgQueueAction.size() == 0) {
						MainActivity.sbdMode = Integer.parseInt(subStrings[26]);							//SBD Modus
						MainActivity.sbdRequestState = Integer.parseInt(subStrings[27]);					//SBD Request Status
						MainActivity.gsmRequestState = Integer.parseInt(subStrings[28]);					//GSM Request Status
						MainActivity.trackingActivated = (Integer.parseInt(subStrings[29]) > 0 ? true : false);			//Tracking aktiviert
						MainActivity.dataMode = Math.max(0, Math.min(Integer.parseInt(subStrings[30]), 2));					//Datenmodus
						if (MainActivity.adlType != 5) MainActivity.dataMode = 2;		//Andere Typen fest auf Datenmodus 2
					}
					MainActivity.adlRadarStrikeSerial = Integer.parseInt(subStrings[31]);			//Seriennummern
					MainActivity.adlGFSSerial = Integer.parseInt(subStrings[32]);
					MainActivity.adlFPLSerial = Integer.parseInt(subStrings[33]);					//Seriennummern
					MainActivity.adlMetarTafSerial = Integer.parseInt(subStrings[34]);				//Seriennummern
					MainActivity.adlMinimaSerial = Integer.parseInt(subStrings[35]);
					MainActivity.adlSatSerial = Integer.parseInt(subStrings[36]);					//Seriennummern
					MainActivity.adlInboxSerial = Integer.parseInt(subStrings[37]);					//Seriennummern
					MainActivity.adlMessageSerial = Integer.parseInt(subStrings[38]);				//Seriennummern
					MainActivity.adlCredentialsSerial = Integer.parseInt(subStrings[39]);			//Seriennummern
					MainActivity.adlConfigSerial = Integer.parseInt(subStrings[40]);
					MainActivity.adlCallsignSerial = Integer.parseInt(subStrings[41]);
					MainActivity.adlFlashOffset = Integer.parseInt(subStrings[42]);					//Freier Flash-Speicher
					MainActivity.ahrsState = Integer.parseInt(subStrings[43]);
					MainActivity.ahrsPitch = Double.parseDouble(subStrings[44]);
					MainActivity.ahrsRoll = Double.parseDouble(subStrings[45]);
					MainActivity.chargeVoltage = Double.parseDouble(subStrings[46]);			//Ladespannung der Batterie
					MainActivity.batteryVoltage = Double.parseDouble(subStrings[47]);			//Batteriespannung am ADL
					MainActivity.adlUptime = Integer.parseInt(subStrings[48], 16);		//ADL-Uptime insgesamt
					MainActivity.adlFPLHash = Integer.parseInt(subStrings[49], 16);
					MainActivity.adlMetarTafHash = Integer.parseInt(subStrings[50], 16);
					MainActivity.adlInboxHash = Integer.parseInt(subStrings[51], 16);
					// The module type is also sent in hex.
					MainActivity.adlAdsbModuleType = Integer.parseInt(subStrings[52], 16);	//Typ des ADS-B-Moduls
					// The RSSI field is read as five two-digit hex values from fixed positions.
					// For example, "0A1B2C3D4E" gives 10, 27, 44, 61 and 78. A field shorter than
					// ten characters throws StringIndexOutOfBoundsException, and characters after
					// the tenth are ignored. Index 4 is written, so the array needs at least five
					// slots.
					MainActivity.adlAdsbRssiAverages[0] = Integer.parseInt(subStrings[53].substring(0, 2), 16);	//ADS-B-Durchschnitt
					MainActivity.adlAdsbRssiAverages[1] = Integer.parseInt(subStrings[53].substring(2, 4), 16);	//ADS-B-Durchschnitt
					MainActivity.adlAdsbRssiAverages[2] = Integer.parseInt(subStrings[53].substring(4, 6), 16);	//ADS-B-Durchschnitt
					MainActivity.adlAdsbRssiAverages[3] = Integer.parseInt(subStrings[53].substring(6, 8), 16);	//ADS-B-Durchschnitt
					MainActivity.adlAdsbRssiAverages[4] = Integer.parseInt(subStrings[53].substring(8, 10), 16);	//ADS-B-Durchschnitt
					if (!lastIMEI.equals(MainActivity.adlIMEI) || MainActivity.adlUptime < lastUptime) {		//Neue Karte oder Neustart der ADL: Neustart von 1
						MainActivity.resetSerials();
						lastIMEI = MainActivity.adlIMEI;
					}
					lastUptime = MainActivity.adlUptime;
					MainActivity.gpsSource = 0;		//TODO: Anpassen
				}
			} else if (subStrings.length == 55) {
				MainActivity.lastStateAnswerTimestamp = System.currentTimeMillis();		//Zeitpunkt der letzten Statusabfrage
				MainActivity.adlSoftwareComVersion = Integer.parseInt(subStrings[1]);		//ADL Software-Version Commands (ganze Zahl)
				MainActivity.adlSoftwareVersion = subStrings[2];			//ADL Software-Version (ganzes Datum)
				// Gate for 55 fields: command versions up to 49; the layout inserts the client
				// download state inside the queue-gated block, shifting every later field by one.
				if (MainActivity.adlSoftwareComVersion <= 49) {			//Felder nur fuer bekannte Command-Versionen auswerten
					MainActivity.adlType = Integer.parseInt(subStrings[3]);		//ADL Typ (Variante) + Patch
					MainActivity.adlIMEI = subStrings[4];						//ADL IMEI-Nummer (TODO: Weglassen)
					MainActivity.dataIridiumSignalQualityBars = Integer.parseInt(subStrings[5]);		//Empfangsstaerke der Iridium-Verbindung
					MainActivity.dataIridiumSignalQualityBars0Count = Integer.parseInt(subStrings[6]);	//Anzahl der Cyclen, in denen Iridium-Empfangsst?rke=0 ist.
					MainActivity.dataIridiumSignalQualityAvg = Double.parseDouble(subStrings[7]);		//Mittlere SNR der Iridium-Verbindung
					MainActivity.dataGPSSignalQualityBars = Integer.parseInt(subStrings[8]);			//Genauigkeit der GPS-Loesung
					MainActivity.dataGPSSignalQualityAvg = Double.parseDouble(subStrings[9]);
					MainActivity.dataGSMMode = Integer.parseInt(subStrings[10]);						//GSM-Modus
					MainActivity.dataGSMSignalQualityBars = Integer.parseInt(subStrings[11]);			//GSM-Empfangsstaerke
					MainActivity.dataGSMOperator = subStrings[12];														//GSM-Operator
					MainActivity.gpsSatellites = Integer.parseInt(subStrings[13]);					//Anzahl der Satelliten in Sicht
					MainActivity.gpsLatitude = Double.parseDouble(subStrings[14]);					//GPS-Position
					MainActivity.gpsLongitude = Double.parseDouble(subStrings[15]);					//GPS-Position
					MainActivity.gpsAltitudeFt = Integer.parseInt(subStrings[16]);			//GPS-Position
					MainActivity.gpsTrackTrue = Integer.parseInt(subStrings[17]);						//Flugbahn
					MainActivity.gpsGroundspeedKt = Integer.parseInt(subStrings[18]);				//Geschwindigkeit
					MainActivity.gpsUTCYear = Integer.parseInt(subStrings[19]);						//UTC
					MainActivity.gpsUTCMonth = Integer.parseInt(subStrings[20]);						//UTC
					MainActivity.gpsUTCDay = Integer.parseInt(subStrings[21]);						//UTC
					MainActivity.gpsUTCHour = Integer.parseInt(subStrings[22]);						//UTC
					MainActivity.gpsUTCMinutes = Integer.parseInt(subStrings[23]);					//UTC
					MainActivity.gpsUTCSeconds = Integer.parseInt(subStrings[24]);					//UTC
					MainActivity.adsbAltitudeFt = Integer.parseInt(subStrings[25]);					//ADS-B Hoehe
					if (msgQueueAction.size() == 0) {
						MainActivity.sbdMode = Integer.parseInt(subStrings[26]);							//SBD Modus
						MainActivity.sbdRequestState = Integer.parseInt(subStrings[27]);					//SBD Request Status
						MainActivity.gsmRequestState = Integer.parseInt(subStrings[28]);					//GSM Request Status
						// Like the other fields in this block, the download state is updated only
						// while the action queue is empty.
						MainActivity.wlanClientDownloadState = Integer.parseInt(subStrings[29]);		//WLAN Client Download Status
						MainActivity.trackingActivated = (Integer.parseInt(subStrings[30]) > 0 ? true : false);			//Tracking aktiviert
						// In the 55-field layout the clamp range is 0..5, so 7 becomes 5. There is
						// no override by adlType here, unlike the older layouts.
						MainActivity.dataMode = Math.max(0, Math.min(Integer.parseInt(subStrings[31]), 5));					//Datenmodus
					}
					MainActivity.adlRadarStrikeSerial = Integer.parseInt(subStrings[32]);			//Seriennummern
					MainActivity.adlGFSSerial = Integer.parseInt(subStrings[33]);
					MainActivity.adlFPLSerial = Integer.parseInt(subStrings[34]);					//Seriennummern
					MainActivity.adlMetarTafSerial = Integer.parseInt(subStrings[35]);				//Seriennummern
					MainActivity.adlMinimaSerial = Integer.parseInt(subStrings[36]);
					MainActivity.adlSatSerial = Integer.parseInt(subStrings[37]);					//Seriennummern
					MainActivity.adlInboxSerial = Integer.parseInt(subStrings[38]);					//Seriennummern
					MainActivity.adlMessageSerial = Integer.parseInt(subStrings[39]);				//Seriennummern
					MainActivity.adlCredentialsSerial = Integer.parseInt(subStrings[40]);			//Seriennummern
					MainActivity.adlConfigSerial = Integer.parseInt(subStrings[41]);
					MainActivity.adlCallsignSerial = Integer.parseInt(subStrings[42]);
					MainActivity.adlFlashOffset = Integer.parseInt(subStrings[43]);					//Freier Flash-Speicher
					MainActivity.ahrsState = Integer.parseInt(subStrings[44]);
					MainActivity.ahrsPitch = Double.parseDouble(subStrings[45]);
					MainActivity.ahrsRoll = Double.parseDouble(subStrings[46]);
					MainActivity.chargeVoltage = Double.parseDouble(subStrings[47]);			//Ladespannung der Batterie
					MainActivity.batteryVoltage = Double.parseDouble(subStrings[48]);			//Batteriespannung am ADL
					MainActivity.adlUptime = Integer.parseInt(subStrings[49], 16);		//ADL-Uptime insgesamt
					MainActivity.adlFPLHash = Integer.parseInt(subStrings[50], 16);
					MainActivity.adlMetarTafHash = Integer.parseInt(subStrings[51], 16);
					MainActivity.adlInboxHash = Integer.parseInt(subStrings[52], 16);
					MainActivity.adlAdsbModuleType = Integer.parseInt(subStrings[53], 16);	//Typ des ADS-B-Moduls
					// Same five two-digit hex slots as the 54-field layout, shifted to field 54
					// because the download state was inserted.
					MainActivity.adlAdsbRssiAverages[0] = Integer.parseInt(subStrings[54].substring(0, 2), 16);	//ADS-B-Durchschnitt
					MainActivity.adlAdsbRssiAverages[1] = Integer.parseInt(subStrings[54].substring(2, 4), 16);	//ADS-B-Durchschnitt
					MainActivity.adlAdsbRssiAverages[2] = Integer.parseInt(subStrings[54].substring(4, 6), 16);	//ADS-B-Durchschnitt
					MainActivity.adlAdsbRssiAverages[3] = Integer.parseInt(subStrings[54].substring(6, 8), 16);	//ADS-B-Durchschnitt
					MainActivity.adlAdsbRssiAverages[4] = Integer.parseInt(subStrings[54].substring(8, 10), 16);	//ADS-B-Durchschnitt
					if (!lastIMEI.equals(MainActivity.adlIMEI) || MainActivity.adlUptime < lastUptime) {		//Neue Karte oder Neustart der ADL: Neustart von 1
						MainActivity.resetSerials();
						lastIMEI = MainActivity.adlIMEI;
					}
					lastUptime = MainActivity.adlUptime;
					MainActivity.gpsSource = 0;		//TODO: Anpassen
				}
			} else if (subStrings.length > 2) {				//Unbekanntes Format: Nur Basisversion
				// Unknown field counts above 2 keep only the version fields, so run still knows
				// the command version for pacing and branch choice.
				MainActivity.lastStateAnswerTimestamp = System.currentTimeMillis();		//Zeitpunkt der letzten Statusabfrage
				// Index 1 must be an integer even in an unknown layout, otherwise the answer
				// throws here.
				MainActivity.adlSoftwareComVersion = Integer.parseInt(subStrings[1]);		//ADL Software-Version Commands (ganze Zahl)
				MainActivity.adlSoftwareVersion = subStrings[2];			//ADL Software-Version (ganzes Datum)
			}
			// Reached by every answer whose first field is STATE, including unknown layouts and
			// answers rejected by the version gate, but not by one whose parsing threw.
			MainActivity.stateAnswerTimeout = 10000L;		//Setze Antwort-Timeout wieder auf 10 Sekunden
			// Called once after all fields of this answer are stored, so the GUI never sees a
			// half-applied answer unless a parse exception ended the method early, in which case
			// it is not called at all.
			MainActivity.refreshAllADLGui();
		}
	}

    /**
     * Parses a traffic answer of several lines, where the first line is a header and each
     * following line one aircraft. The plain TRAFFIC form replaces the whole list; TRAFFIC2 and
     * TRAFFIC3 fill a page of slots from an offset and then clear duplicates and implausible
     * category 127 entries. The GUI is refreshed at the end in every case, also when the header
     * was not recognised. Parse errors in the TRAFFIC form or in a paged header throw to the
     * caller, while errors in single paged lines are caught.
     */
    void readTraffic(String tData) throws Exception {
        // parse answer from TRAFFIC
        String[] lineList = tData.split("\n");
        // Guards the header access, since a text made only of newlines splits into an empty array.
        if (lineList.length > 0) {
            // split first line of answer
            String[] chunks = lineList[0].split(",");
            if (chunks.length == 2 && chunks[0].equals("TRAFFIC")) {
                // fill data for traffic list
                MainActivity.lastTrafficAnswerTimestamp = System.currentTimeMillis();
                // The announced count; the loop below also stops at the last line actually
                // present.
                int adsbCount = Integer.parseInt(chunks[1]);
                // The plain TRAFFIC reply always carries the whole list, so every slot is cleared
                // first. Lines beyond adsbBufferSize are parsed for length but ignored.
                for (int i=0; i<MainActivity.adsbBufferSize; i++) {
                    // init loop
                    MainActivity.adsbHexcodes[i] = -1;  // 0 can also be a valid hexcode: use -1 to mark unused entrys
                }
                for (int i=0; i<adsbCount && lineList.length>i+1; i++) {
                    chunks = lineList[i+1].split(",");
                    // A line with fewer than eight fields ends the list, and the slots after it
                    // stay cleared.
                    if (chunks.length < 8) break;
                    if (i < MainActivity.adsbBufferSize) {
                        // The hexcode is parsed in base 16; this form sets no category, squawk or
                        // RSSI values.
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
                // The header gives the first slot, the number of lines in this page and the total
                // number of aircraft.
                int adsbCount = Integer.parseInt(chunks[2]);
                // Example: with a buffer of 40 slots, a total of 50 gives 40 and -5 gives 0.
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
                    // Lines whose slot would lie outside the buffer are skipped but still counted.
                    // Example: offset 20 with 25 lines and 40 slots fills slots 20 to 39 and skips
                    // the last five lines.
                    if (offsetValue+i >= 0 && offsetValue+i < MainActivity.adsbBufferSize) {
                        try {
                            if (chunks[0].equals("TRAFFIC2")) {
                                // TRAFFIC2 lines have no category, squawk or RSSI, so the category
                                // is 0, the squawk -1 and both RSSI values 0.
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
                                // TRAFFIC3 adds a hex category at index 1, shifting the other
                                // fields by one, plus the squawk at index 9 and the RSSI pair at
                                // index 10.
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
                            // A failing line is logged and the next one is processed.
                            Log.i("","",e);
                        }
                    }
                }
                // search for duplicates:
                for (int i=0; i<totalCount; i++) {
                    // Keeps the first slot of each hexcode and marks later copies unused. Example:
                    // the same code in slots 2 and 7 leaves slot 2 and sets slot 7 to -1. Only
                    // slots below totalCount are compared.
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

    /**
     * Converts the command text with Util.str2Bytes and writes all of it through the slice form
     * below.
     */
    void wlanWrite(String tData) throws IOException {
        byte[] tmp = Util.str2Bytes(tData);
        wlanWrite(tmp,0,tmp.length);
    }
    /**
     * Writes a slice of the array through a short-lived helper thread and waits at most about 500
     * ms for it. Every slice is logged as text first, including binary payloads.
     */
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
                // The helper uses the stream current at this moment; if none exists its write
                // throws, which it catches and turns into WLAN_DISCONNECTED.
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
                            // A failed write only changes wlanState; run then leaves the active
                            // branch, and the idle or restart branch handles reconnecting.
                            MainActivity.wlanState = MainActivity.WLAN_DISCONNECTED;
                        }
                        // Decremented in every case, so the waiting loop ends early after a
                        // success as well as after a failure.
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
                    // Polls every 20 ms. Example: a write that finishes 45 ms after the start is
                    // noticed at the poll about 61 ms after the start.
                    sleep(20);
                }
            } catch (Exception e) {
                Log.i("", "", e);
                // Errors while starting the helper or while waiting also mark the link
                // disconnected.
                MainActivity.wlanState = MainActivity.WLAN_DISCONNECTED;
            }
        }
    }

    /**
     * Discards every byte waiting on the input stream and keeps listening for more. It returns at
     * once when nothing is waiting at the start, and otherwise only after about 1 s without new
     * bytes, so a request preceded by stale bytes is delayed by that second.
     */
    void wlanEmpty() throws IOException {
        int ttl=0;
        // ttl starts at 0, so the loop only runs if bytes are already available when it is first
        // checked.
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

    /**
     * Reads one line byte by byte into tReadBuffer, replacing the ending LF or CR LF with 0. It
     * returns the number of bytes taken, or 0 when nothing arrived before the timeout or the link
     * left WLAN_ACTIVE; callers take any result above 0 as a line.
     */
    int wlanReadLine(byte[] tReadBuffer) throws IOException {
        // read bytes till <CR> <LF> found or buffer reaches 511 bytes
        byte[] rData = new byte[1];
        int rPos = 0;
        // Each empty poll costs 100 ms and the counter is never reset when bytes arrive. A whole
        // line therefore gets about 15 s, or about 5 s for adlType 3..13.
        int ttl2=150;
        // adlType values 3 to 13 get 50 empty polls, about 5 s, instead of 150.
        if (MainActivity.adlType >= 3 && MainActivity.adlType <= 13) {
            ttl2 = 50;
        }
        // Starts as an empty string, so a caller that reads the buffer after a timeout with no
        // data sees no text.
        tReadBuffer[rPos]=0;    // initialize with empty string (error case ttl2 timeout)
        while (MainActivity.wlanState == MainActivity.WLAN_ACTIVE && ttl2>0) {
            // Checking available first keeps read from blocking, so the timeout and the link state
            // are still checked between bytes.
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
                    // The buffer must hold at least 512 bytes, because a terminating 0 is written
                    // one place past the last stored byte (index 511 at most). Bytes past 511 are
                    // left unread for the next call.
                    tReadBuffer[rPos] = rData[0];
                    tReadBuffer[rPos + 1] = 0;
                    rPos++;
                    // Example: "STATE,1\r\n" stores nine bytes, then the CR is replaced by 0, so
                    // the text is "STATE,1" and the result is 9.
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
                    // A line without LF ends after 511 bytes, with the 0 already written after the
                    // last byte as its terminator.
                    if (rPos > 510) break;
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
        // Logs a timeout when the poll budget ran out or the link dropped; otherwise logs the
        // received line.
        if (MainActivity.wlanState != MainActivity.WLAN_ACTIVE || ttl2 == 0) {
            Log.i("", "ttl2 TIMEOUT");
        } else {
            Log.i("","LINE:" + Util.byte2StrNullTerminated(tReadBuffer) + "|");
        }
        // The count includes the CR/LF bytes, even though they have been replaced with 0. After a
        // timeout it is the number of bytes received so far.
        return rPos;
    }

    /**
     * Reads tReadLen bytes into tReadBuffer unless the empty-poll budget runs out or the link
     * leaves WLAN_ACTIVE, and returns how many it got; callers compare that with the announced
     * length.
     */
    int wlanReadBytes(byte[] tReadBuffer, int tReadLen) throws IOException {
        // read up to tReadLen bytes, give up after repeated empty polls
        byte[] rData = new byte[1];
        int rLen2=0;
        // This gives about 10 s of empty polls in total for the whole call. The result may be
        // shorter than tReadLen and callers must check it.
        int ttl=100;
        // The buffer must hold tReadLen bytes; the count starts at 0 and rises by one per stored
        // byte.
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
        // Only a used-up poll budget is logged; a read cut short by a link change returns without
        // a log entry.
        if (ttl == 0) {
            Log.i("", "ttl TIMEOUT");
        }
        return rLen2;
    }

    /**
     * Closes the TCP socket, sets wlanState and returns whether a socket existed. run calls it on
     * stop and on a close request, and restartADLSocket calls it first.
     */
    boolean closeADLSocket() throws IOException {
        boolean ans = false;
        Log.i("","closeADLSocket...");
        // Cleared first, so the request is used up even when no socket exists.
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
		// The GUI is refreshed with the new state before the socket itself is closed.
		MainActivity.refreshAllADLGui();	// update views
        Log.i("","closeADLSocket done");
        if (socket != null) {
            try {
                try {
                    // The output side is shut down first, and the finally block closes the socket
                    // even if that fails.
                    socket.shutdownOutput();
                } finally {
                    socket.close();
                }
            } catch (Exception e) {
                Log.i("", "", e);
            }
            // References are cleared even when closing threw, so the next restart always creates a
            // fresh socket.
            inputStream = null;
            outputStream = null;
            socket = null;
            ans = true;
        }
        // This returns true only if a socket existed and was released. restartADLSocket uses that
        // to decide whether to wait before reconnecting.
        return ans;
    }

    /**
     * Closes any existing socket and, when the phone is on the configured Wi-Fi network, opens a
     * new connection to Data.wlanHost and Data.wlanPort, setting wlanState to WLAN_ACTIVE on
     * success. Errors from opening the socket propagate to run, which logs them and waits 2 s.
     */
    void restartADLSocket() throws IOException {
        Log.i("","restartADLSocket...");
        // The STATE counter starts over for the new connection.
        tmpCounter = 0;
        // Cleared before reconnecting, so a request raised during the reconnect leads to another
        // restart.
        restartADLSocketPending = false;
        boolean tmp = closeADLSocket();
        if (getSSID().equals(Util.byte2StrNullTerminated(Data.wlanSSID))) {
            // WLAN_RECONNECTING is shown while the old connection winds down and the new one is
            // opened.
            MainActivity.wlanState = MainActivity.WLAN_RECONNECTING;
			MainActivity.refreshAllADLGui();	// update views
            // The wait is only needed after a real close, so the device has time to drop the old
            // connection. Com versions 37..249 wait 1 s and all others wait 3 s.
            if (tmp) {
                try {
                    // Example: a device at command version 40 waits 1 s, one at 254 waits 3 s.
                    if (MainActivity.adlSoftwareComVersion >= 37 && MainActivity.adlSoftwareComVersion < 250) {
                        sleep(1000);
                    } else {
                        sleep(3000);
                    }
                } catch (InterruptedException e) {
                    // do nothing
                }
            }

            // From API 21 the socket is bound to the connected Wi-Fi network.
            if (Build.VERSION.SDK_INT >= 21) {
                // android version >= LOLLIPOP
                // bind socket to the Wi-Fi network
                ConnectivityManager connectivityManager = (ConnectivityManager) MainActivity.mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
                Network wifiNetwork = null;
                if (connectivityManager != null) {
                    // The first network that is Wi-Fi and connected is used.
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
                    // Nagle's algorithm is off so short commands leave at once; the preferences
                    // weigh connection time and latency equally and bandwidth not at all, and both
                    // buffers are 4096 bytes.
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
            // Both streams must exist for WLAN_ACTIVE; otherwise the link is marked disconnected.
            if (socket != null && inputStream != null && outputStream != null) {
                MainActivity.wlanState = MainActivity.WLAN_ACTIVE;
            } else {
                MainActivity.wlanState = MainActivity.WLAN_DISCONNECTED;
            }
			MainActivity.refreshAllADLGui();	// update views
        } else {
            // On another network no connection is tried.
            MainActivity.wlanState = MainActivity.WLAN_UNKNOWN_WLAN;
			MainActivity.refreshAllADLGui();	// update views
        }
        // This is stamped after every restart attempt, whether it succeeded or not.
        lastSocketReset = System.currentTimeMillis();
        Log.i("","restartADLSocket done");
    }

    /**
     * run, closeADLSocket and restartADLSocket call this to compare the current network with
     * lastSSID or the configured SSID. It uses the application context, so it needs
     * MainActivity.mainActivity set but no visible window.
     */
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

    /**
     * Returns the phone's Wi-Fi IPv4 address as dotted text, or an empty string on any failure.
     * Formatter.formatIpAddress reads the int with the first octet in the lowest byte, as WifiInfo
     * delivers it.
     */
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

    /**
     * Derives the subnet broadcast address from the DHCP data: the network bits come from the IP,
     * and all host bits are set.
     */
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
        // The DHCP ints hold the first octet in the lowest byte, so the bytes are taken from low
        // to high.
        for (int k = 0; k < 4; k++)
            quads[k] = (byte) ((tmp >> k * 8) & 0xFF);
        return InetAddress.getByAddress(quads);
    }

    /**
     * Counts the data kinds whose device serial or hash differs from the local one. run writes
     * actions only when this is 0, and the close decisions use the variant that adds queued
     * messages.
     */
    static int syncCountNoCommands() {
        // return number of unsynced data packages
        int ans = 0;
        // Example: only the radar/strike and message serials differ, so the result is 2.
        ans += (MainActivity.adlRadarStrikeSerial == MainActivity.radarStrikeSerial ? 0 : 1);
        // GFS is counted for every version, though run only exchanges GFS from V15.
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
        // Config counts from V29 and callsign from V31, the versions from which run exchanges
        // them.
        if (MainActivity.adlSoftwareComVersion >= 29) {
            ans += (MainActivity.adlConfigSerial == MainActivity.configSerial ? 0 : 1);
        }
        if (MainActivity.adlSoftwareComVersion >= 31) {
            ans += (MainActivity.adlCallsignSerial == MainActivity.callsignSerial ? 0 : 1);
        }
        return ans;
    }

    /**
     * Adds the queued updates and actions to syncCountNoCommands; the close condition and the idle
     * branch of run require this total to be 0. Example: all serials in sync with two queued
     * actions gives 2.
     */
    static int syncCountWithCommands() {
        // return number of unsynced data packages
        int ans = syncCountNoCommands();
        // Each queued update and action message counts as one more unsynced item.
        ans += msgQueueUpdate.size();
		ans += msgQueueAction.size();
        return ans;
    }
}
