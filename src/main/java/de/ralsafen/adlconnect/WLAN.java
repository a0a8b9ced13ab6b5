package de.ralsafen.adlconnect;

import android.util.Log;
import android.widget.ListView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

// Network thread that talks to the ADL unit: it queues update and action messages,
// sends them and reads state and data back.
public class WLAN extends Thread {

    static InputStream inputStream;
    static OutputStream outputStream;
    static String lastSSID = "";
    static String lastIMEI = "";
    static int lastUptime = -1;
    static long lastSocketReset = -1;
    static ArrayList<byte[]> msgQueueUpdate = new ArrayList<byte[]>();
    static ArrayList<byte[]> msgQueueAction = new ArrayList<byte[]>();
    static boolean closeADLSocketPending = false;
    static boolean restartADLSocketPending = false;
    static Socket socket;
    static WLAN wlan = null;
    static int tmpCounter = 0;
    boolean stopIt = false;

    static void initRestartADLSocket() {
        restartADLSocketPending = true;
    }

    private static int boundedCount(String value, int max) {
        int n = Integer.parseInt(value);
        return Math.max(0, Math.min(n, max));
    }

    static boolean isMessageActionPending() {
        return msgQueueAction.size() > 0;
    }

    static void sendMessageUpdate(String msg) {
        msgQueueUpdate.add(Util.str2Bytes(msg));
    }

    static void sendMessageUpdate(byte[] msg) {
        msgQueueUpdate.add(msg);
    }

    static void sendMessageAction(String msg) {
        msgQueueAction.add(Util.str2Bytes(msg));
    }

    static void sendMessageAction(byte[] msg) {
        msgQueueAction.add(msg);
    }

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

    static void initNetworkCommunication() {
        Log.i("", "initNetworkCommunication()");
        lastSSID = getSSID();
        if (System.currentTimeMillis() > MainActivity.lastStateAnswerTimestamp + 10000) {
            lastIMEI = "";
        }
        lastSocketReset = -1;
        msgQueueUpdate.clear();
        msgQueueAction.clear();
        closeADLSocketPending = false;
        restartADLSocketPending = false;
        wlan = new WLAN();
        wlan.start();
    }

    static void stopNetworkCommunication() {
        Log.i("", "stopNetworkCommunication()");
        if (wlan != null) {
            try {
                wlan.stopIt = true;
                wlan = null;
            } catch (Exception exc) {
                Log.i("", "", exc);
            }
        }
    }

    @Override
    public void run() {
        byte[] buffer512 = new byte[512];
        byte[] buffer512B = new byte[512];
        String s;
        long millis;
        int tmpRadarStrikeSerial = -1;
        int tmpRadarPatchRawCount = 0;
        int tmpRadarPatchReadCount = 0;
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
        RadarPatch radarPatchTmp;
        int adlRadarTimestampMinutes;
        int radarAppTimestampMinutes;

        while (true) {
            try {
                while (!stopIt) {
                    if (!restartADLSocketPending && MainActivity.wlanState == MainActivity.WLAN_ACTIVE) {
                        if (System.currentTimeMillis() < MainActivity.lastStateAnswerTimestamp + 5000
                                && MainActivity.adlMessageSerial == MainActivity.messageSerial) {
                            //write update stuff
                            if (msgQueueUpdate.size() == 0 && MainActivity.adlSoftwareComVersion == 254 && MainActivity.adlFlashOffset >= 0) {
                                byte[] flashDataBytes;
                                try {
                                    flashDataBytes = Util.getData(MainActivity.mainActivity.getApplicationContext().getAssets().open("adl1xx_flash.bin"));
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
                                        for (int i = 0; i < 8; i++) {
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
                            } else if (msgQueueUpdate.size() == 0 && MainActivity.adlSoftwareComVersion == 255 && MainActivity.adlFlashOffset >= 0) {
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
                                    s = String.format(Locale.US, "%s%sx\n", s, callsign);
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
                                if (MainActivity.adlSoftwareComVersion >= 44) {
                                    byte[] b;
                                    MainActivity.radarStrikeSerial = Math.max(1, MainActivity.radarStrikeSerial);
                                    if (MovingMapView.radarPatches.size() > 0 && MovingMapView.radarPatches.get(0).encodedLength > 0 && MovingMapView.radarPatches.get(0).encodedLength <= 1536 && Util.date2MinutesSince2000(MovingMapView.radarPatches.get(0).timestampYear + 2000, MovingMapView.radarPatches.get(0).timestampMonth, MovingMapView.radarPatches.get(0).timestampDay, MovingMapView.radarPatches.get(0).timestampHour, MovingMapView.radarPatches.get(0).timestampMinute) > MainActivity.getUTCMinutesSince2000() - 60) {
                                        int offsetTmp = 0;
                                        while (offsetTmp < MovingMapView.radarPatches.get(0).encodedLength) {
                                            int len = Math.min(212, MovingMapView.radarPatches.get(0).encodedLength - offsetTmp);
                                            int checksum = 0;
                                            for (int j = 0; j < len; j++) {
                                                checksum += Util.byte2Int(MovingMapView.radarPatches.get(0).encoded[offsetTmp + j]);
                                            }
                                            s = String.format(Locale.US, "SET:RAD,%d,%d,%d,%d\n", MovingMapView.radarPatches.get(0).encodedLength, offsetTmp, len, checksum);
                                            b = new byte[s.length() + len];
                                            System.arraycopy(Util.str2Bytes(s), 0, b, 0, s.length());
                                            System.arraycopy(MovingMapView.radarPatches.get(0).encoded, offsetTmp, b, s.length(), len);
                                            sendMessageUpdate(b);
                                            offsetTmp += len;
                                        }
                                    }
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
                                s = String.format(Locale.US, "SET:RAD_STR,%d\n", MainActivity.radarStrikeSerial);
                                sendMessageUpdate(s);
                            } else if (MainActivity.adlSoftwareComVersion >= 15 && MainActivity.gfsSerial > MainActivity.adlGFSSerial) {
                                byte[] b;
                                if (MainActivity.adlSoftwareComVersion >= 49) { //from V49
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
                                s = String.format(Locale.US, "SET:GFS,%d\n", MainActivity.gfsSerial);
                                sendMessageUpdate(s);
                            } else if (!MainActivity.fplImportedFromFile && MainActivity.fplSerial <= MainActivity.adlFPLSerial) {
                                if (MainActivity.metarTafSerial > MainActivity.adlMetarTafSerial) {
                                    s = String.format(Locale.US, "SET:MET,%d,%d\n", MainActivity.metarTafSerial, Data.metarTafLength);
                                    for (int j = 0; j < Data.metarTafLength; j++) {
                                        while (Data.metarTafData[j][Util.strlen(Data.metarTafData[j])] == 13 || Data.metarTafData[j][Util.strlen(Data.metarTafData[j])] == 10) {
                                            Data.metarTafData[j][Util.strlen(Data.metarTafData[j])] = 0;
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
                                s = String.format(Locale.US, "SET:FPL,%d,%d,%d,%d,%f,%f\n", MainActivity.fplSerial, Data.fplLength, Data.fplAviationIn, Data.fplActiveWpt, Data.fplActiveStartLat, Data.fplActiveStartLon);
                                for (int j = 0; j < Data.fplLength; j++) {
                                    s = String.format(Locale.US, "%s%s,%f,%f\n", s, Util.byte2StrNullTerminated(Data.fplNames[j]), Data.fplLat[j], Data.fplLon[j]);
                                }
                                sendMessageUpdate(s);
                                MainActivity.fplImportedFromFile = false;
                            }
                        }
                        //read update stuff
                        if (System.currentTimeMillis() < MainActivity.lastStateAnswerTimestamp + 5000) { //at least one response occurred
                            if (msgQueueUpdate.size() > 0) {
                                for (int j = 0; j < msgQueueUpdate.size(); j++) {
                                    if (msgQueueUpdate.get(j).length <= 128) {
                                        wlanWrite(msgQueueUpdate.get(j), 0, msgQueueUpdate.get(j).length);
                                        if (MainActivity.adlSoftwareComVersion < 29) {
                                            try {
                                                Thread.sleep(200);
                                            } catch (InterruptedException exc) {
                                            }
                                        }
                                    } else {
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
                                msgQueueUpdate.clear();
                            } else if (msgQueueAction.size() > 0 && syncCountNoCommands() == 0) { //only if no sync in progress
                                for (int j = 0; j < msgQueueAction.size(); j++) {
                                    wlanWrite(msgQueueAction.get(j), 0, msgQueueAction.get(j).length);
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
                                msgQueueAction.clear();
                            } else {
                                if (MainActivity.adlMessageSerial != MainActivity.messageSerial) {
                                    //get messages
                                    wlanEmpty();
                                    wlanWrite("GET:MSG\n");
                                    if (wlanReadLine(buffer512) > 0) {
                                        String[] parts = Util.byte2StrNullTerminated(buffer512).split(",");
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
                                            MainActivity.messageSerial = Integer.parseInt(parts[1]);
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
                                                        if (wlanReadBytes(radarPatchCacheTmp, radarEncodedLength) != radarEncodedLength) {
                                                            Log.i("", "read error");
                                                        } else {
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
                                                        MainActivity.radarStrikeSerial = Integer.parseInt(parts[1]);
                                                    }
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
                                            if (tmpRadarPatchRawCount == tmpRadarPatchReadCount && tmpStrikePatchRawCount == tmpStrikePatchReadCount) { //all read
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
                                                        adlRadarTimestampMinutes = 0;
                                                    }
                                                    radarAppTimestampMinutes = Util.date2MinutesSince2000(MovingMapView.radarPatches.get(0).timestampYear + 2000, MovingMapView.radarPatches.get(0).timestampMonth, MovingMapView.radarPatches.get(0).timestampDay, MovingMapView.radarPatches.get(0).timestampHour, MovingMapView.radarPatches.get(0).timestampMinute);
                                                    if (radarAppTimestampMinutes > adlRadarTimestampMinutes && radarAppTimestampMinutes > MainActivity.getUTCMinutesSince2000() - 60 && MovingMapView.radarPatches.get(0).encodedLength > 0 && MovingMapView.radarPatches.get(0).encodedLength <= 1536) {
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
                                                            MovingMapView.movingMapView.gfsDecode();
                                                        }
                                                    }
                                                }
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
                                        if (MainActivity.adlFPLSerial == MainActivity.fplSerial && (MainActivity.adlSoftwareComVersion < 40 || MainActivity.adlFPLHash == Data.dataFPLCalculateHash())) {
                                            if (MainActivity.adlMetarTafSerial == MainActivity.metarTafSerial && (MainActivity.adlSoftwareComVersion < 37 || MainActivity.adlMetarTafHash == Data.dataMetarTafCalculateHash())) {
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
                                                                    MainActivity.minimaSerial = Integer.parseInt(parts[1]);
                                                                    MainActivity.lastStateAnswerTimestamp = System.currentTimeMillis();
                                                                }
                                                            } else {
                                                                MainActivity.minimaSerial = Integer.parseInt(parts[1]);
                                                                MainActivity.lastStateAnswerTimestamp = System.currentTimeMillis();
                                                            }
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
                                                    if (MainActivity.adlSatSerial != MainActivity.satSerial) {
                                                        wlanEmpty();
                                                        wlanWrite("GET:SAT\n");
                                                        if (wlanReadLine(buffer512) > 0) {
                                                            String[] parts = Util.byte2StrNullTerminated(buffer512).split(",");

                                                            if (parts.length == 5 && parts[0].equals("SAT")) {
                                                                MainActivity.satSerial = Integer.parseInt(parts[1]);
                                                                Data.satLength = boundedCount(parts[2], Math.min(Data.satICAOCodes.length, Math.min(Data.satMetar.length, Data.satTaf.length)));

                                                                Data.satRadar = Integer.parseInt(parts[3]);
                                                                Data.satStrike = Integer.parseInt(parts[4]);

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
                                                        if (MainActivity.adlInboxSerial == MainActivity.inboxSerial && (MainActivity.adlSoftwareComVersion < 37 || MainActivity.adlInboxHash == Data.dataInboxCalculateHash())) { //inbox is in sync
                                                            if (MainActivity.adlCredentialsSerial != MainActivity.credentialsSerial) {
                                                                //get credentials
                                                                wlanEmpty();
                                                                wlanWrite("GET:CREDENTIALS\n");
                                                                if (wlanReadLine(buffer512) > 0) {
                                                                    String[] parts = Util.byte2StrNullTerminated(buffer512).split(",");
                                                                    if (parts.length == 2 && parts[0].equals("CREDENTIALS")) {
                                                                        boolean success = true;
                                                                        if (success && wlanReadLine(buffer512) > 0) {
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
                                                                        MainActivity.credentialsSerial = Integer.parseInt(parts[1]);
                                                                        Data.dataCredentialsWrite();
                                                                    }
                                                                }
                                                            } else if (MainActivity.adlSoftwareComVersion >= 29 && MainActivity.adlConfigSerial != MainActivity.configSerial) {
                                                                //get config
                                                                wlanEmpty();
                                                                wlanWrite("GET:CONFIG\n");
                                                                if (wlanReadLine(buffer512) > 0) {
                                                                    String[] parts = Util.byte2StrNullTerminated(buffer512).split(",");
                                                                    if (parts.length == 10 && parts[0].equals("CONFIG")) {
                                                                        boolean success = true;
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
                                                            wlanWrite("GET:INBOX\n");
                                                            if (wlanReadLine(buffer512) > 0) {
                                                                String[] parts = Util.byte2StrNullTerminated(buffer512).split(",");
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
                                                                                        if (msgLen == wlanReadBytes(buffer512B, msgLen) && p + 1 + 8 + Util.strlen(buffer512) + Util.strlen(buffer512B) < 2000) {
                                                                                            Data.inboxData[p++] = (byte) (Util.strlen(buffer512) + 8 + Util.strlen(buffer512B));
                                                                                            Data.inboxData[p++] = (byte) (Integer.parseInt(resparts[6]) << 3);
                                                                                            Data.inboxData[p++] = (byte) Integer.parseInt(resparts[2]);
                                                                                            Data.inboxData[p++] = (byte) Integer.parseInt(resparts[3]);
                                                                                            Data.inboxData[p++] = (byte) Integer.parseInt(resparts[4]);
                                                                                            Data.inboxData[p++] = (byte) Integer.parseInt(resparts[5]);
                                                                                            Data.inboxData[p++] = (byte) Integer.parseInt(resparts[6]);
                                                                                            System.arraycopy(buffer512, 0, Data.inboxData, p, Util.strlen(buffer512)); //Address
                                                                                            p += Util.strlen(buffer512);
                                                                                            Data.inboxData[p++] = 0;
                                                                                            System.arraycopy(buffer512B, 0, Data.inboxData, p, Util.strlen(buffer512B)); //Text
                                                                                            p += Util.strlen(buffer512B);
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
                                                                            } else {
                                                                                Data.inboxData[p++] = 0;
                                                                                break;
                                                                            }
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
                                                                    }
                                                                } else {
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
                                                                            if (sum == checksum) {
                                                                                System.arraycopy(b, 0, Data.inboxData, 0, len);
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
                                                wlanWrite("GET:MET\n");
                                                if (wlanReadLine(buffer512) > 0) {
                                                    String[] parts = Util.byte2StrNullTerminated(buffer512).split(",");
                                                    if (parts.length == 3 && parts[0].equals("MET")) {
                                                        Data.metarTafLength = boundedCount(parts[2], Data.metarTafData.length);

                                                        for (int i = 0; i < Data.metarTafLength; i++) {
                                                            if (wlanReadLine(buffer512) > 0) {
                                                                System.arraycopy(buffer512, 0, Data.metarTafData[i], 0, Data.metarTafData[i].length);
                                                            } else {
                                                                break;
                                                            }
                                                        }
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
                                            wlanWrite("GET:FPL\n");
                                            if (wlanReadLine(buffer512) > 0) {
                                                String[] parts = Util.byte2StrNullTerminated(buffer512).split(",");
                                                if (parts.length == 7 && parts[0].equals("FPL")) {
                                                    int n = Integer.parseInt(parts[2]);
                                                    boolean countInRange = n >= 0 && n <= Data.fplNames.length && n <= Data.fplLat.length && n <= Data.fplLon.length;
                                                    int i;
                                                    for (i = 0; countInRange && i < n; i++) {
                                                        if (wlanReadLine(buffer512) > 0) {
                                                            String[] resparts = Util.byte2StrNullTerminated(buffer512).split(",");
                                                            if (resparts.length != 3) {
                                                                break;
                                                            }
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
                                                    if (i == n) {
                                                        MainActivity.fplSerial = Integer.parseInt(parts[1]);
                                                        Data.fplLength = Integer.parseInt(parts[2]);
                                                        Data.fplAviationIn = Integer.parseInt(parts[3]);
                                                        Data.fplActiveWpt = Integer.parseInt(parts[4]);
                                                        Data.fplActiveStartLat = Double.parseDouble(parts[5]);
                                                        Data.fplActiveStartLon = Double.parseDouble(parts[6]);
                                                    }
                                                    Data.dataFPLCheck();
                                                    Data.dataFPLWrite();
                                                }
                                            }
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
                        wlanEmpty();
                        wlanWrite(String.format(Locale.US, "GET:STATE %d\n", tmpCounter));
                        if (wlanReadLine(buffer512) > 0) {
                            s = Util.byte2StrNullTerminated(buffer512);
                            if (s.startsWith("STATE,")) {
                                MainActivity.lastTCPStateTimestamp = System.currentTimeMillis();
                                readState(s);
                            } else {
                                wlanEmpty();
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException exc) {
                                }
                            }
                        }
                        if (MainActivity.adlSoftwareComVersion < 37 || MainActivity.adlSoftwareComVersion >= 250) {
                            if (System.currentTimeMillis() > MainActivity.lastTCPStateTimestamp + 5000 && System.currentTimeMillis() > lastSocketReset + 5000) {
                                restartADLSocketPending = true; //restart ADL Socket if STATE has not been read within 5 seconds
                            }
                        } else {
                            if (System.currentTimeMillis() > MainActivity.lastTCPStateTimestamp + 3000 && System.currentTimeMillis() > lastSocketReset + 3000) {
                                restartADLSocketPending = true; //restart ADL Socket if STATE has not been read within 3 seconds
                            }
                        }

                        if (MainActivity.adlSoftwareComVersion >= 42 && (
                                MainActivity.adlType == 5
                                        || MainActivity.adlType == 7
                                        || MainActivity.adlType == 13
                                        || MainActivity.adlType == 9
                                        || MainActivity.adlType == 11
                        ) && MainActivity.adlSoftwareComVersion < 250 && System.currentTimeMillis() > MainActivity.lastTrafficAnswerTimestamp + 3000) {

                            //get traffic in two requests of 20 entries each
                            for (int i = 0; i < 2; i++) {
                                wlanEmpty();
                                if (i == 0) {
                                    wlanWrite("GET:TRAFFIC,0,20\n");
                                } else {
                                    wlanWrite("GET:TRAFFIC,20,20\n");
                                }
                                if (wlanReadLine(buffer512) > 0) {
                                    s = Util.byte2StrNullTerminated(buffer512);
                                    String[] parts = s.split(",");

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
                        if (MainActivity.adlSoftwareComVersion >= 27 && MainActivity.adlType >= 3 && MainActivity.adlSoftwareComVersion < 250 && MainActivity.adlFlashOffset <= 0 && !MainActivity.adlFlashUpdating && syncCountWithCommands() == 0 && System.currentTimeMillis() < MainActivity.lastUDPStateTimestamp + 5000) {
                            closeADLSocketPending = true;
                        }
                    } else if (!restartADLSocketPending && ((MainActivity.adlSoftwareComVersion > 26 && MainActivity.adlType >= 2) || System.currentTimeMillis() <= lastSocketReset + 5000) && (MainActivity.adlSoftwareComVersion < 27 || MainActivity.adlType < 3 || (MainActivity.adlSoftwareComVersion < 250 && MainActivity.adlFlashOffset <= 0 && !MainActivity.adlFlashUpdating && syncCountWithCommands() <= 0) || System.currentTimeMillis() <= lastSocketReset + 3000)) {
                        if (MainActivity.wlanState == MainActivity.WLAN_DISCONNECTED && System.currentTimeMillis() > MainActivity.lastStateAnswerTimestamp + 10000 && System.currentTimeMillis() > lastSocketReset + 10000) {
                            restartADLSocket();
                        } else {
                            // wait for 1000ms if SSID has not changed
                            String currentSSID = getSSID();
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
                        Log.i("", "loop restart");
                        restartADLSocket();
                        if (System.currentTimeMillis() > MainActivity.lastStateAnswerTimestamp + 20000) {
                            MainActivity.resetSerials();
                        }
                    }
                    if (closeADLSocketPending) {
                        closeADLSocket();
                    }
                }
                closeADLSocket();
                return;
            } catch (Throwable tr) {
                Log.i("", "", tr);
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException exc) {
                }
            }
        }
    }
}
