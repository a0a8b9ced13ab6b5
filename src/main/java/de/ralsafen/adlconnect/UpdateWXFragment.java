/*
 * Shows the weather download page and runs two ways of getting weather: a direct Internet download
 * on a background thread, and requests passed to the ADL device as SAT:REQ, SAT:AUTO and SAT:STOP
 * actions over WLAN. Changes to the METAR/TAF airport list, the Europe option and the GFS level
 * range go into static Data fields, bump MainActivity.satSerial so they count as newer than the
 * device's copy, and are saved with Data.dataSatWrite. encodeWeatherRequest packs those settings,
 * the credentials, the position and the route into the binary request that the Internet thread
 * frames and sends. The reply is split into typed packets, which are handed to the Data copy and
 * insert methods. The worker thread never touches views itself; it posts satRefresh calls and
 * dialogs to the UI thread, and MainActivity.internetUpdateWXRunning is both the busy guard and
 * the cancel signal.
 */
package de.ralsafen.adlconnect;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Random;

public class UpdateWXFragment extends Fragment {

    /**
     * Bundle key under which newInstance stores the section number in the fragment arguments.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Key passed to RC4.encrypt for both the user name field and the password field of every
     * weather request built by encodeWeatherRequest.
     */
    public static final byte[] ADLConnectRC4Key = "RC4_KEY_PLACEHOLDER".getBytes();
    /**
     * Request-type byte, written as the third byte of the request body by encodeWeatherRequest.
     */
    static int SEND_WEATHER_APP = 0x5;

    /**
     * Stores the section number in the arguments Bundle rather than in a field, so the framework
     * can recreate the fragment with the same value.
     */
    public static UpdateWXFragment newInstance(int sectionNumber) {
        UpdateWXFragment fragment = new UpdateWXFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Publishes this instance through the static MainActivity.updateWXFragment. The worker thread
     * and other code reach the page through it and null-check it before calling satRefresh. A
     * later instance overwrites the reference.
     */
    public UpdateWXFragment() {
        MainActivity.updateWXFragment = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;

        // Picks the phone or tablet layout. Both layouts must contain every view id looked up in
        // onStart and satRefresh, because the results of findViewById are cast and dereferenced
        // without null checks.
        if (MainActivity.isPhone()) {
            rootView = inflater.inflate(R.layout.download_main_phone, container, false);
        } else {
            rootView = inflater.inflate(R.layout.download_main_tablet, container, false);
        }

        return rootView;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onStart() {
        super.onStart();

        // satRefresh runs before the listeners are attached, so spinners and text fields already
        // show the stored Data values when user input starts being handled.
        satRefresh();

        ((Spinner)getView().findViewById(R.id.spinner_europe_specify)).setOnItemSelectedListener (new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // The comparison stops the selection that satRefresh sets from Data from counting
                // as a user change. Only a position that differs from the stored value bumps the
                // serial, saves the settings and refreshes; otherwise each refresh would write the
                // settings again.
                if (Data.satEuropeSpecify != ((Spinner)getView().findViewById(R.id.spinner_europe_specify)).getSelectedItemPosition()) {
                    Data.satEuropeSpecify = ((Spinner)getView().findViewById(R.id.spinner_europe_specify)).getSelectedItemPosition();
                    // The new serial must be above both the local and the device's serial for the
                    // settings to count as newer. For example, satSerial 7 and adlSatSerial 9 give
                    // 10, and satSerial 12 and adlSatSerial 9 give 13.
                    MainActivity.satSerial = Math.max(MainActivity.satSerial + 1, MainActivity.adlSatSerial + 1);
                    Data.dataSatWrite();

                    satRefresh();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        ((Spinner)getView().findViewById(R.id.spinner_gfs_startlevel)).setOnItemSelectedListener (new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                if (Data.satGFSStartLevel != ((Spinner)getView().findViewById(R.id.spinner_gfs_startlevel)).getSelectedItemPosition()) {
                    Data.satGFSStartLevel = ((Spinner)getView().findViewById(R.id.spinner_gfs_startlevel)).getSelectedItemPosition();
                    // Raising the start level pushes the stop level up with it, so start <= stop
                    // always holds. For example, choosing start 4 while stop is 2 makes stop 4.
                    // The satRefresh call below then moves the stop spinner to match.
                    Data.satGFSStopLevel = Math.max(Data.satGFSStopLevel, Data.satGFSStartLevel);
                    MainActivity.satSerial = Math.max(MainActivity.satSerial + 1, MainActivity.adlSatSerial + 1);
                    Data.dataSatWrite();

                    satRefresh();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        ((Spinner)getView().findViewById(R.id.spinner_gfs_stoplevel)).setOnItemSelectedListener (new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                if (Data.satGFSStopLevel != ((Spinner)getView().findViewById(R.id.spinner_gfs_stoplevel)).getSelectedItemPosition()) {
                    Data.satGFSStopLevel = ((Spinner)getView().findViewById(R.id.spinner_gfs_stoplevel)).getSelectedItemPosition();
                    // Mirror rule of the start listener: lowering the stop level pulls the start
                    // level down. For example, stop 1 with start 3 makes start 1, and satRefresh
                    // updates the start spinner.
                    Data.satGFSStartLevel = Math.min(Data.satGFSStopLevel, Data.satGFSStartLevel);
                    MainActivity.satSerial = Math.max(MainActivity.satSerial + 1, MainActivity.adlSatSerial + 1);
                    Data.dataSatWrite();

                    satRefresh();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        getView().findViewById(R.id.satMetarTafCopyButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Asks for confirmation first because copying replaces the whole METAR/TAF list
                // and does not append to it.
                new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                        .setTitle("Copy Flight Plan Airports?")
                        .setMessage("Really delete the current list of METAR/TAF airports and insert all airports from the flight plan?")
                        .setPositiveButton("Copy FPL Airports", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The list is reset, then flight plan names are taken in order
                                // until 16 entries exist. Names that are not exactly four
                                // alphabetic characters are skipped. For example, names EDDM, MIQ,
                                // LOWW give the two entries EDDM and LOWW.
                                Data.satLength = 0;
                                for (int i = 0; i < Data.fplLength; i++) {
                                    if (Data.satLength < 16) {
                                        if (Util.byte2StrNullTerminated(Data.fplNames[i]).length() == 4 &&
                                                Util.isAlphaChar(Data.fplNames[i][0]) &&
                                                Util.isAlphaChar(Data.fplNames[i][1]) &&
                                                Util.isAlphaChar(Data.fplNames[i][2]) &&
                                                Util.isAlphaChar(Data.fplNames[i][3])) {
                                            // Only the four characters are copied, and byte 4 is
                                            // set to 0 so the slot reads back as a terminated
                                            // string through byte2StrNullTerminated. Every copied
                                            // airport requests both METAR and TAF.
                                            System.arraycopy(Data.fplNames[i], 0, Data.satICAOCodes[Data.satLength], 0, 4);
                                            Data.satICAOCodes[Data.satLength][4] = 0;
                                            Data.satMetar[Data.satLength] = 1;
                                            Data.satTaf[Data.satLength] = 1;
                                            Data.satLength += 1;
                                        }
                                    }
                                }

                                // Same serial rule as the spinners, then the list is saved and
                                // MainActivity.refreshAllADLGui is asked to refresh the displays.
                                MainActivity.satSerial = Math.max(MainActivity.satSerial + 1, MainActivity.adlSatSerial + 1);
                                Data.dataSatWrite();

                                MainActivity.refreshAllADLGui();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        });

        ((EditText)getView().findViewById(R.id.satMetarTafText)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Accepts the keyboard's Search or Done action, or a hardware Enter key. For key
                // events only ACTION_DOWN counts, so one press does not apply the list twice.
                if ((actionId == EditorInfo.IME_ACTION_SEARCH) ||
                         (actionId == EditorInfo.IME_ACTION_DONE) ||
                         (event != null &&
                                 event.getAction() == KeyEvent.ACTION_DOWN &&
                                 event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // Shift+Enter is left to the text field. For soft keyboard actions the event
                    // is null, and those always apply the list.
                    if ((event == null) || (!event.isShiftPressed())) {

                        // the user is done typing.
                        setNewMetarTafList(((EditText)getView().findViewById(R.id.satMetarTafText)).getText().toString());

                        InputMethodManager imm = (InputMethodManager)MainActivity.mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(((EditText)getView().findViewById(R.id.satMetarTafText)).getWindowToken(), 0);
                        // Returning true consumes the action so the editor does not also handle
                        // it. Unhandled actions return false and keep their default behaviour.
                        handled = true;
                    }
                }
                return handled;
            }
        });

        // Internet download button. satRefresh shows it only while the WLAN state is
        // WLAN_UNKNOWN_WLAN and no Internet download is running.
        getView().findViewById(R.id.satButtonStartInternetDownload).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                buttonStartInternetDownload();
            }
        });

        // Device request buttons. satRefresh shows single/auto or stop depending on the SBD, GSM
        // and WLAN client request states and on the queued WLAN actions.
        getView().findViewById(R.id.satButtonRequestSingleDownload).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                buttonRequestSingleDownload();
            }
        });

        getView().findViewById(R.id.satButtonRequestAutomaticDownload).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                automaticDownloadStart();
            }
        });

        getView().findViewById(R.id.satButtonRequestStopDownload).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                buttonStopDownload();
            }
        });

        // Fills the ADL message box now that the view exists; messageRefresh does nothing while
        // getView() is null.
        messageRefresh();
    }

    /**
     * Parses free text into the airport list. Input is upper-cased, common separators become
     * spaces, and tokens of exactly four alphabetic characters are stored, up to 8, each
     * requesting METAR and TAF. The list is then marked newer than the device's, saved, and
     * written back into the field. For example, "eddm, loww;x" stores EDDM and LOWW and shows one
     * dialog for X.
     */
    void setNewMetarTafList(String icaoCodes) {

        String msg = icaoCodes;
        // A trailing space is appended after upper-casing. An empty input splits into no tokens
        // and leaves an empty list without any dialog.
        msg = msg.toUpperCase() + " ";
        msg = Util.replace(msg, ",", " ");
        msg = Util.replace(msg, ";", " ");
        msg = Util.replace(msg, "-", " ");
        msg = Util.replace(msg, "/", " ");
        msg = Util.replace(msg, ":", " ");
        msg = Util.replace(msg, ".", " ");
        msg = Util.replace(msg, "|", " ");
        // Any empty tokens left by runs of separators are ignored by the length checks below, so
        // they neither become entries nor raise dialogs.
        msg = Util.replace(msg, "  ", " ");
        String[] icaoCodeList = msg.split(" ");

        Data.satLength = 0;
        for (int i = 0; i < icaoCodeList.length; i++) {
            // After the eighth valid code the loop still runs but does nothing. Later tokens are
            // dropped silently and raise no invalid-code dialog either.
            if (Data.satLength < 8) {
                final String icaoCode = icaoCodeList[i];
                if (icaoCode.length() == 4 &&
                        Util.isAlphaChar(icaoCode.getBytes()[0]) &&
                        Util.isAlphaChar(icaoCode.getBytes()[1]) &&
                        Util.isAlphaChar(icaoCode.getBytes()[2]) &&
                        Util.isAlphaChar(icaoCode.getBytes()[3])) {
                    System.arraycopy(icaoCode.getBytes(), 0, Data.satICAOCodes[Data.satLength], 0, 4);
                    Data.satICAOCodes[Data.satLength][4] = 0;
                    Data.satMetar[Data.satLength] = 1;
                    Data.satTaf[Data.satLength] = 1;
                    Data.satLength += 1;
                } else {
                    // Each non-empty invalid token gets its own dialog, posted through
                    // runOnUiThread. icaoCode is final so the Runnable can capture it.
                    if (icaoCode.length() > 0) {
                        MainActivity.mainActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                new AlertDialog.Builder(MainActivity.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                                        .setTitle("Invalid ICAO Code")
                                        .setMessage(String.format("%s is no valid ICAO code", icaoCode))
                                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            }
                                        })
                                        .show();
                            }
                        });
                    }
                }
            }
        }

        // mark the metar/taf list as newer than the one on the ADL
        MainActivity.satSerial = MainActivity.adlSatSerial + 1;

        // write
        Data.dataSatWrite();

        // Rebuilds the field text from the stored codes, separated by single spaces with no
        // trailing space. Rejected and surplus tokens therefore disappear from the field once the
        // list is applied.
        String metarTafList = "";
        for (int i = 0; i < Data.satLength; i++) {
            if (i > 0) {
                metarTafList += " ";
            }
            metarTafList += Util.byte2StrNullTerminated(Data.satICAOCodes[i]);
        }
        if (!((EditText)getView().findViewById(R.id.satMetarTafText)).getText().equals(metarTafList)) {
            ((EditText) getView().findViewById(R.id.satMetarTafText)).setTextKeepState(metarTafList);
        }
    }

    /**
     * Maps -90..+90 degrees to 0..16,588,800, which fits in 24 bits, in steps of 1/92160 degree,
     * written big-endian. For example, 48.0 gives 138 * 92160 = 12,718,080, stored as C2 10 00.
     * The cast truncates toward zero.
     */
    static void encodeLatitude3Bytes(double latitude, byte[] buffer, int start) {
        int latitudeEnc = (int) ((90.0d + latitude) * 360.0d * 256.0d);
        buffer[start + 0] = (byte) ((latitudeEnc >> 16) & 0xff);
        buffer[start + 1] = (byte) ((latitudeEnc >> 8) & 0xff);
        buffer[start + 2] = (byte) (latitudeEnc & 0xff);
    }

    /**
     * Maps -180..+180 degrees to 0..16,588,800 in steps of 1/46080 degree, written big-endian in
     * three bytes. For example, 11.5 gives 191.5 * 46080 = 8,824,320, stored as 86 A6 00.
     */
    static void encodeLongitude3Bytes(double longitude, byte[] buffer, int start) {
        int longitudeEnc = (int) ((longitude + 180.0d) * 180.0d * 256.0d);
        buffer[start + 0] = (byte)((longitudeEnc >> 16) & 0xff);
        buffer[start + 1] = (byte)((longitudeEnc >> 8) & 0xff);
        buffer[start + 2] = (byte)(longitudeEnc & 0xff);
    }

    /**
     * Applies the typed airport list and hides the keyboard every time. A download starts only if
     * none is running. The busy flag is set on the UI thread before the worker thread starts, so a
     * second tap cannot start a second thread. The worker builds the request, exchanges it over a
     * TCP socket, reads the framed reply and decodes it into Data.
     */
    void buttonStartInternetDownload() {

        // apply metar/taf list and hide virtual keyboard
        setNewMetarTafList(((EditText)getView().findViewById(R.id.satMetarTafText)).getText().toString());
        InputMethodManager imm = (InputMethodManager)MainActivity.mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(((EditText)getView().findViewById(R.id.satMetarTafText)).getWindowToken(), 0);

        if (!MainActivity.internetUpdateWXRunning) {
            MainActivity.internetUpdateWXRunning = true;
            MainActivity.internetUpdateWXMsg = "Connecting...";

            // Posted rather than called directly, so satRefresh and the map redraw pick up the new
            // busy state and the "Connecting..." text. Both targets are null-checked because the
            // page or the map may not exist.
            MainActivity.mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if (MainActivity.updateWXFragment != null) MainActivity.updateWXFragment.satRefresh();
                    if (MovingMapView.movingMapView != null) MovingMapView.movingMapView.invalidate();
                }
            });
            
            Thread internetUpdateWXThread = new Thread() {
                public void run() {
                    // Declared outside the try so the finally block can close the socket on every
                    // exit path, exceptions included.
                    Socket weatherSocket = null;
                    try {
                        // Create send buffer
                        byte[] requestBuffer = new byte[512];
                        // The request is built before connecting. It captures credentials,
                        // position, route and the airport list as they are at this moment.
                        int requestBufferLength = encodeWeatherRequest(requestBuffer);

                        // create socket connection
                        try {
                            // SecurityException is caught separately so that missing Internet
                            // permission gets its own dialog. Other connection failures reach the
                            // outer catch and its generic dialog.
                            weatherSocket = new Socket("wx-server.example", 8123);
                        } catch (SecurityException e) {
                            MainActivity.mainActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    new AlertDialog.Builder(MainActivity.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                                            .setTitle("Internet Permission Missing")
                                            .setMessage("The app has not yet been authorized to access the Internet. Please change the system settings.")
                                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                }
                                            })
                                            .show();
                                }
                            });
                            // Clears the busy flag so the start button can be used again. The
                            // socket is still null here, so there is nothing to close.
                            MainActivity.internetUpdateWXRunning = false;
                            return;
                        }
                        InputStream weatherSocketIS = new BufferedInputStream(weatherSocket.getInputStream());
                        OutputStream weatherSocketOS = weatherSocket.getOutputStream();

                        // A stop pressed while connecting has already cleared the flag. In that
                        // case the else branch below closes the streams and sends nothing.
                        if (MainActivity.internetUpdateWXRunning) {
                            // send request
                            byte[] buffer = new byte[16];
                            // Five-byte header: a two-byte big-endian outer length that also
                            // counts the version byte and the two inner length bytes, then the
                            // version byte, then the request length. For example, a 100-byte
                            // request gives 00 67, version, 00 64.
                            buffer[0] = (byte) ((requestBufferLength + 3) / 256);
                            buffer[1] = (byte) ((requestBufferLength + 3) % 256);
                            // The same version byte also opens the request body, where
                            // encodeWeatherRequest writes it first.
                            buffer[2] = (byte) (MainActivity.iPadSoftwareComVersion);
                            buffer[3] = (byte) (requestBufferLength / 256);
                            buffer[4] = (byte) (requestBufferLength % 256);
                            weatherSocketOS.write(buffer, 0, 5);
                            weatherSocketOS.write(requestBuffer, 0, requestBufferLength);
                            weatherSocketOS.flush();

                            // read response
                            MainActivity.internetUpdateWXMsg = "Reading Weather Data...";
                            MainActivity.mainActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    if (MainActivity.updateWXFragment != null) MainActivity.updateWXFragment.satRefresh();
                                    if (MovingMapView.movingMapView != null) MovingMapView.movingMapView.invalidate();
                                }
                            });

                            // A 100 ms timeout makes each single-byte read below return regularly,
                            // so the cancel flag can be checked while the server prepares its
                            // reply.
                            weatherSocket.setSoTimeout(100);
                            // Reads the four-byte total length one byte at a time into
                            // buffer[0..3]. A timeout leaves length at 0 and the read is retried.
                            // read returns -1 at end of stream, which ends the wait and leads to
                            // the error branch.
                            for (int i = 0; i < 4; i++) {
                                // wait for the next byte until the download is cancelled or the server closes the connection
                                int length = 0;
                                while (length == 0) {
                                    try {
                                        length = weatherSocketIS.read(buffer, i, 1);
                                    } catch (SocketTimeoutException e) {
                                        // When stopped, the streams and socket are closed and the
                                        // thread ends without a dialog; the busy flag is already
                                        // false.
                                        if (!MainActivity.internetUpdateWXRunning) {
                                            weatherSocketIS.close();
                                            weatherSocketOS.close();
                                            weatherSocket.close();
                                            return;
                                        }
                                    }
                                }
                                // Only -1, meaning the server closed the connection, gets here. It
                                // is reported as a read timeout.
                                if (length != 1) {
                                    MainActivity.mainActivity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            new AlertDialog.Builder(MainActivity.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                                                    .setTitle("Server Read Timeout")
                                                    .setMessage("Timeout reading the server data. Please verify your internet connection and try again.")
                                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int whichButton) {
                                                        }
                                                    })
                                                    .show();
                                        }
                                    });

                                    MainActivity.internetUpdateWXRunning = false;
                                    return;
                                }
                            }
                            // A timeout of 0 makes the remaining reads block until data arrives or
                            // the connection closes.
                            weatherSocket.setSoTimeout(0);
                            // Big-endian total length of all packets. For example, 00 01 86 A0 is
                            // 100000. A first byte of 0x80 or more makes the int negative, and
                            // zero or negative values take the "Server Transmission Error" branch.
                            int packetsCombinedLength = (Util.byte2Int(buffer[0]) << 24) +
                                    (Util.byte2Int(buffer[1]) << 16) +
                                    (Util.byte2Int(buffer[2]) << 8) +
                                    (Util.byte2Int(buffer[3]));
                            if (packetsCombinedLength > 0) {
                                byte[] packetsCombined = new byte[packetsCombinedLength];
                                int bytesRead = 0;
                                // At most 50 reads are made. Each read that returns less than the
                                // remainder is followed by a 200 ms pause, so a stalled server
                                // ends the loop after about 10 seconds of pauses, and the short
                                // count leads to the timeout dialog.
                                int tryCtr = 50;
                                while ((bytesRead < packetsCombinedLength) && (tryCtr-- > 0)) {
                                    int length = weatherSocketIS.read(packetsCombined, bytesRead, packetsCombinedLength - bytesRead);
                                    if (length < (packetsCombinedLength - bytesRead)) {
                                        Thread.sleep(200);
                                    }
                                    // -1 at end of stream is not added, so bytesRead stays below
                                    // the total until the attempt counter runs out.
                                    if (length > 0) bytesRead += length;
                                    if (!MainActivity.internetUpdateWXRunning) {
                                        weatherSocketIS.close();
                                        weatherSocketOS.close();
                                        weatherSocket.close();
                                        return;
                                    }
                                    // Integer percentage of the bytes received; for example, 25000
                                    // of 100000 bytes shows 25%. It is posted to the page and the
                                    // map after every read.
                                    MainActivity.internetUpdateWXMsg = "Reading Weather Data (" + (100 * bytesRead / packetsCombinedLength) + "%)";
                                    MainActivity.mainActivity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            if (MainActivity.updateWXFragment != null) MainActivity.updateWXFragment.satRefresh();
                                            if (MovingMapView.movingMapView != null) MovingMapView.movingMapView.invalidate();
                                        }
                                    });
                                }

                                // The whole reply is now in memory, so the connection is closed
                                // before decoding starts.
                                weatherSocketIS.close();
                                weatherSocketOS.close();
                                weatherSocket.close();

                                if (bytesRead == packetsCombinedLength) {
                                    // With the Europe option 0, all weather except METAR/TAF is
                                    // deleted before the new data is added. The deletion runs on
                                    // the UI thread, and this worker blocks until it has finished,
                                    // so decoding never overlaps it.
                                    if (Data.satEuropeSpecify == 0) {
                                        // wait for wx removal to be completed before adding new data
                                        final Object syncObj = new Object();
                                        // A one-element array is the flag the Runnable can write.
                                        // Checking it in a loop under the lock covers a Runnable
                                        // that finishes before this thread starts waiting, and
                                        // spurious wakeups.
                                        final boolean[] removalDone = {false};
                                        MainActivity.mainActivity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                MainActivity.deleteAllWeatherExceptMetarTaf();
                                                synchronized(syncObj) {
                                                    removalDone[0] = true;
                                                    syncObj.notify();
                                                }
                                            }
                                        });
                                        synchronized(syncObj) {
                                            while (!removalDone[0]) {
                                                syncObj.wait();
                                            }
                                        }
                                    }

                                    // A stop pressed during the deletion skips decoding; the flag
                                    // is already false, so nothing else needs resetting.
                                    if (MainActivity.internetUpdateWXRunning) {
                                        // decode
                                        MainActivity.internetUpdateWXMsg = "Decoding Weather...";
                                        MainActivity.mainActivity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                if (MainActivity.updateWXFragment != null) MainActivity.updateWXFragment.satRefresh();
                                                if (MovingMapView.movingMapView != null) MovingMapView.movingMapView.invalidate();
                                            }
                                        });

                                        // First pass: only counts the packets, so the decoding
                                        // progress below can be shown as a percentage.
                                        int offset = 0;
                                        int satPacketsTotal = 0;
                                        int length;
                                        // Each packet is one type byte, a four-byte big-endian
                                        // length and that many data bytes. For example, 05 00 00
                                        // 01 00 is a GFS packet of 256 data bytes, and the next
                                        // packet starts 261 bytes later.
                                        while (offset < packetsCombinedLength) {
                                            // packet type
                                            offset++;
                                            // packet length
                                            length = 0;
                                            for (int i = 0; i < 4; i++) {
                                                length = (length << 8) + Util.byte2Int(packetsCombined[offset]);
                                                offset++;
                                            }
                                            // data
                                            offset += length;
                                            satPacketsTotal++;
                                        }

                                        // Second pass over the same layout. It dispatches each
                                        // packet by type and records which data sets were
                                        // replaced, so they can be saved once afterwards.
                                        offset = 0;
                                        byte[] messageBuffer = new byte[512];
                                        boolean writeRadar = false;
                                        boolean writeIR = false;
                                        boolean writeStrike = false;
                                        int satPacketsDecodedCtr = 0;
                                        while (offset < packetsCombinedLength) {
                                            // packet type
                                            int packetType = Util.byte2Int(packetsCombined[offset]);
                                            offset++;
                                            // packet length
                                            length = 0;
                                            for (int i = 0; i < 4; i++) {
                                                length = (length << 8) + Util.byte2Int(packetsCombined[offset]);
                                                offset++;
                                            }
                                            // data

                                            Log.i("", "type:" + packetType);
                                            Log.i("", "length:" + length);
                                            Log.i("", "offset:" + offset);

                                            // Types 0 to 7 are handled; packets of any other type
                                            // are skipped by their length.
                                            if (packetType == 0 /* RADAR */) {
                                                Data.dataRadarCopy(packetsCombined, offset, length, null);
                                                writeRadar = true;
                                            } else if (packetType == 1 /* STRIKE */) {
                                                Data.dataStrikeCopy(packetsCombined, offset, length);
                                                writeStrike = true;
                                            } else if (packetType == 2 /* METAR/TAF */) {
                                                String metarTaf = MetarTafEncoder.decode(packetsCombined, offset);
                                                Data.dataMetarTafInsert(metarTaf);
                                            } else if (packetType == 3 /* MESSAGE */) {
                                                // At most 256 bytes are copied and a 0 is put after
                                                // them. messageBuffer holds 512 bytes, so index 256
                                                // always fits.
                                                System.arraycopy(packetsCombined, offset, messageBuffer, 0, Math.min(length, 256));
                                                messageBuffer[Math.min(length, 256)] = 0;
                                                final String msg = Util.byte2StrNullTerminated(messageBuffer);

                                                MainActivity.mainActivity.runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        new AlertDialog.Builder(MainActivity.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                                                                .setTitle("Server Message")
                                                                .setMessage(msg)
                                                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                                        // When the server message contains this text,
                                                                        // pressing Ok clears the stored password, saves the
                                                                        // credentials and opens the login dialog.
                                                                        if (msg.indexOf("Please update your login details") >= 0) {
                                                                            Util.stringToByteNullTerminated("", Data.pass);
                                                                            Data.dataCredentialsWrite();

                                                                            MainActivity.mainActivity.showLoginDialog();
                                                                        }
                                                                    }
                                                                })
                                                                .show();
                                                    }
                                                });
                                            } else if (packetType == 4 /* METAR/TAF V2 */) {
                                                String metarTaf = MetarTafEncoderV2.decode(packetsCombined, offset);
                                                Data.dataMetarTafInsert(metarTaf);
                                            } else if (packetType == 5 /* GFS */) {
                                                // GFS data is stored, and the map decodes it
                                                // immediately only if the map view exists.
                                                Data.dataGFSCopy(packetsCombined, offset, length);

                                                if (MovingMapView.movingMapView != null) {
                                                    MovingMapView.movingMapView.gfsDecode();
                                                }
                                            } else if (packetType == 6 /* MINIMA */) {
                                                Data.dataMinimaCopy(packetsCombined, offset, length);
                                            } else if (packetType == 7 /* IR */) {
                                                Data.dataIRCopy(packetsCombined, offset, length, null);
                                                writeIR = true;

                                                // When the top five bits of the first data byte
                                                // equal 18, the IR packet is also stored as radar
                                                // data and marked for saving as radar.
                                                if ((Util.byte2Int(packetsCombined[offset]) >> 3) == 18) {
                                                    Data.dataRadarCopy(packetsCombined, offset, length, null);
                                                    writeRadar = true;
                                                }
                                            }
                                            offset += length;
                                            satPacketsDecodedCtr++;
                                            // Decoding progress; for example, 3 of 8 packets shows
                                            // "Decoding Weather 37%".
                                            MainActivity.internetUpdateWXMsg = String.format("Decoding Weather %d%%", 100 * satPacketsDecodedCtr / satPacketsTotal);
                                        }

                                        // Decoded data is in Data now, so the displays are
                                        // refreshed before the result dialog.
                                        MainActivity.refreshAllADLGui();
                                        if (offset > 0) {
                                            MainActivity.mainActivity.runOnUiThread(new Runnable() {
                                                public void run() {
                                                    new AlertDialog.Builder(MainActivity.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                                                            .setTitle("Download completed")
                                                            .setMessage("Internet weather download completed.")
                                                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                                }
                                                            })
                                                            .show();
                                                }
                                            });
                                        } else {
                                            MainActivity.mainActivity.runOnUiThread(new Runnable() {
                                                public void run() {
                                                    new AlertDialog.Builder(MainActivity.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                                                            .setTitle("Download Error")
                                                            .setMessage("No data received.")
                                                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                                }
                                                            })
                                                            .show();
                                                }
                                            });
                                        }

                                        // Radar, IR and strike data are saved once after all
                                        // packets are decoded, not once per packet.
                                        if (writeRadar) Data.dataWriteRadar();
                                        if (writeIR) Data.dataWriteIR();
                                        if (writeStrike) Data.dataWriteStrike();

                                        // The busy flag is cleared only after saving. The posted
                                        // satRefresh then shows the start button again.
                                        MainActivity.internetUpdateWXRunning = false;
                                        MainActivity.mainActivity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                if (MainActivity.updateWXFragment != null) MainActivity.updateWXFragment.satRefresh();
                                            }
                                        });
                                    }
                                } else {
                                    // Fewer bytes arrived than announced, because attempts ran out
                                    // or the connection closed. Nothing is decoded and no weather
                                    // is deleted.
                                    MainActivity.mainActivity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            new AlertDialog.Builder(MainActivity.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                                                    .setTitle("Server Read Timeout")
                                                    .setMessage("Timeout reading the server data. Please verify your internet connection and try again.")
                                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int whichButton) {
                                                        }
                                                    })
                                                    .show();
                                        }
                                    });

                                    MainActivity.internetUpdateWXRunning = false;
                                    return;
                                }
                            } else {
                                // Zero or negative total length: reported as invalid data, and
                                // nothing is read further.
                                MainActivity.mainActivity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        new AlertDialog.Builder(MainActivity.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                                                .setTitle("Server Transmission Error")
                                                .setMessage("Received invalid data. Please verify your internet connection and try again.")
                                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                    }
                                                })
                                                .show();
                                    }
                                });

                                MainActivity.internetUpdateWXRunning = false;
                                return;
                            }
                        } else {
                            // Cancelled before sending: the streams and socket are closed and the
                            // thread ends quietly.
                            weatherSocketIS.close();
                            weatherSocketOS.close();
                            weatherSocket.close();
                            return;
                        }
                    } catch (Exception e) {
                        // Any other exception, I/O errors included, is logged, clears the busy
                        // flag, refreshes the displays and shows a generic error dialog.
                        Log.i("", "", e);
                        MainActivity.internetUpdateWXRunning = false;
                        MainActivity.refreshAllADLGui();
                        MainActivity.mainActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                new AlertDialog.Builder(MainActivity.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                                        .setTitle("Download Error")
                                        .setMessage("Please verify your internet connection and try again.")
                                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            }
                                        })
                                        .show();
                            }
                        });
                    } finally {
                        try {
                            // Closing again after an earlier close is harmless, and failures here
                            // are ignored so they cannot hide the real outcome.
                            if (weatherSocket != null) weatherSocket.close();
                        } catch (Exception e) {
                        }
                    }
                }
            };
            internetUpdateWXThread.start();
        }
    }

    /**
     * Applies the typed list, sets the fixed product selection (radar 2, IR, strike and minima 1),
     * bumps the serial and saves, and only then asks for confirmation, so the settings are saved
     * even if the user cancels. On confirm, the request states are set to their active values
     * before SAT:REQ is queued, so satRefresh hides the request buttons at once.
     */
    void buttonRequestSingleDownload() {

        // apply metar/taf list and hide virtual keyboard
        setNewMetarTafList(((EditText)getView().findViewById(R.id.satMetarTafText)).getText().toString());
        InputMethodManager imm = (InputMethodManager)MainActivity.mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(((EditText)getView().findViewById(R.id.satMetarTafText)).getWindowToken(), 0);

        // setup download parameters
        Data.satRadar = 2;
        Data.satIR = 1;
        Data.satStrike = 1;
        Data.satMinima = 1;

        // Here the serial is only incremented; the spinner listeners use max(satSerial + 1,
        // adlSatSerial + 1) instead.
        MainActivity.satSerial += 1;
        Data.dataSatWrite();

        // Title, message and button text name the current transfer mode through
        // dataModeTextFragments[dataMode].
        new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle(String.format("Single %s Download?", MainActivity.dataModeTextFragments[MainActivity.dataMode]))
                .setMessage(String.format("Really start a single download via %s?", MainActivity.dataModeTextFragments[MainActivity.dataMode]))
                .setPositiveButton(String.format("Single %s Download", MainActivity.dataModeTextFragments[MainActivity.dataMode]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        MainActivity.sbdMode = MainActivity.SBD_MODE_MANUAL;
                        MainActivity.sbdRequestState = MainActivity.SBD_SENDING;
                        MainActivity.gsmRequestState = MainActivity.GSM_REQ;
                        MainActivity.wlanClientDownloadState = MainActivity.WLAN_CLIENT_DOWNLOAD_START;
                        satRefresh();
                        WLAN.sendMessageAction("SAT:REQ\n");
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Same preparation as a single download. Confirming switches sbdMode to SBD_MODE_AUTO and
     * queues SAT:AUTO. satRefresh treats the queued action as pending and hides the request
     * buttons.
     */
    void automaticDownloadStart() {

        // apply metar/taf list and hide virtual keyboard
        setNewMetarTafList(((EditText)getView().findViewById(R.id.satMetarTafText)).getText().toString());
        InputMethodManager imm = (InputMethodManager)MainActivity.mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(((EditText)getView().findViewById(R.id.satMetarTafText)).getWindowToken(), 0);

        // setup download parameters
        Data.satRadar = 2;
        Data.satIR = 1;
        Data.satStrike = 1;
        Data.satMinima = 1;

        MainActivity.satSerial += 1;
        Data.dataSatWrite();

        new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle(String.format("Start Automatic 15min %s Downloads?", MainActivity.dataModeTextFragments[MainActivity.dataMode]))
                .setMessage(String.format("Start automatic downloads via %s every 15 minutes? This service will run until terminated or the ADL device is switched off", MainActivity.dataModeTextFragments[MainActivity.dataMode]))
                .setPositiveButton(String.format("Automatic %s Downloads", MainActivity.dataModeTextFragments[MainActivity.dataMode]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        MainActivity.sbdMode = MainActivity.SBD_MODE_AUTO;
                        satRefresh();
                        WLAN.sendMessageAction("SAT:AUTO\n");
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * One Stop button serves both kinds of download. The warning text differs because device
     * packets that are already queued may still arrive.
     */
    void buttonStopDownload() {

        String msg;
        if (MainActivity.internetUpdateWXRunning) msg = "Really stop the current download?";
        else msg = "Really stop the current download? Some packets might already be in the queue and can not always be cancelled.";

        new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle("Stop download?")
                .setMessage(msg)
                .setPositiveButton("Stop download", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // A running Internet download is cancelled only by clearing the flag that
                        // the worker thread polls. Otherwise all device request states go back to
                        // idle and SAT:STOP is queued, which satRefresh treats as re-enabling the
                        // request buttons.
                        if (MainActivity.internetUpdateWXRunning) {
                            MainActivity.internetUpdateWXRunning = false;
                        } else {
                            MainActivity.sbdMode = MainActivity.SBD_MODE_MANUAL;
                            MainActivity.sbdRequestState = MainActivity.SBD_IDLE;
                            MainActivity.gsmRequestState = MainActivity.GSM_IDLE;
                            MainActivity.wlanClientDownloadState = MainActivity.WLAN_CLIENT_DOWNLOAD_IDLE;
                            satRefresh();
                            WLAN.sendMessageAction("SAT:STOP\n");
                        }

                        // Posted so the page and the map show the stopped state.
                        MainActivity.mainActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                if (MainActivity.updateWXFragment != null) MainActivity.updateWXFragment.satRefresh();
                                if (MovingMapView.movingMapView != null) MovingMapView.movingMapView.invalidate();
                            }
                        });
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Writes the request body into buffer and returns the number of bytes used. Field order:
     * version byte, zero byte, request type, two-byte id, encrypted user name and password, SSID,
     * position, altitude, track and speed, then either the Europe-specific block or a region byte,
     * and finally the airport list.
     */
    static int encodeWeatherRequest(byte[] buffer) {
        // create id
        int id = Math.abs((new Random()).nextInt()) % 0xfff0 + 16;

        // create request buffer
        int bufferLength = 0;
        // The random id lies in 16..65535 (a remainder 0..65519 plus 16) and is written big-endian
        // after the first three bytes.
        buffer[bufferLength] = (byte) (MainActivity.iPadSoftwareComVersion); bufferLength++;
        buffer[bufferLength] = 0x00; bufferLength++;
        buffer[bufferLength] = (byte) SEND_WEATHER_APP; bufferLength++;
        buffer[bufferLength] = (byte) (id / 256); bufferLength++;
        buffer[bufferLength] = (byte) (id % 256); bufferLength++;

        byte[] bufferPlain;
        byte[] bufferEnc;

        // User name and password are each written as a length byte followed by their RC4-encrypted
        // bytes. strlen stops at the terminator, so only the used part of Data.user and Data.pass
        // is encrypted.
        bufferPlain = new byte[Util.strlen(Data.user)];
        System.arraycopy(Data.user, 0, bufferPlain, 0, Util.strlen(Data.user));
        bufferEnc = RC4.encrypt(bufferPlain, ADLConnectRC4Key);
        buffer[bufferLength] = (byte) bufferEnc.length; bufferLength++;
        System.arraycopy(bufferEnc, 0, buffer, bufferLength, bufferEnc.length);
        bufferLength += bufferEnc.length;

        bufferPlain = new byte[Util.strlen(Data.pass)];
        System.arraycopy(Data.pass, 0, bufferPlain, 0, Util.strlen(Data.pass));
        bufferEnc = RC4.encrypt(bufferPlain, ADLConnectRC4Key);
        buffer[bufferLength] = (byte) bufferEnc.length; bufferLength++;
        System.arraycopy(bufferEnc, 0, buffer, bufferLength, bufferEnc.length);
        bufferLength += bufferEnc.length;

        // The SSID is cut to 32 characters and written as a length byte followed by its bytes.
        String ssid = WLAN.getSSID();
        if (ssid.length() > 32) {
            ssid = ssid.substring(0, 32);
        }
        buffer[bufferLength] = (byte) (ssid.length());
        bufferLength++;
        // The offset advances only by the character count, so any terminator written here is
        // overwritten by the latitude that follows.
        Util.stringToByteNullTerminated(ssid, buffer, bufferLength);
        bufferLength += ssid.length();

        Util.encodeLatitude4Bytes(MainActivity.gpsLatitude, buffer, bufferLength);
        bufferLength += 4;
        Util.encodeLongitude4Bytes(MainActivity.gpsLongitude, buffer, bufferLength);
        bufferLength += 4;
        // Altitude is sent with 1000 added, so values down to -1000 ft stay non-negative. For
        // example, 3500 ft is sent as 4500, as bytes 11 94.
        buffer[bufferLength] = (byte) ((MainActivity.gpsAltitudeFt + 1000) / 256); bufferLength++;
        buffer[bufferLength] = (byte) ((MainActivity.gpsAltitudeFt + 1000) % 256); bufferLength++;
        // Track and ground speed each take two big-endian bytes, as quotient and remainder of
        // division by 256.
        buffer[bufferLength] = (byte) (MainActivity.gpsTrackTrue / 256); bufferLength++;
        buffer[bufferLength] = (byte) (MainActivity.gpsTrackTrue % 256); bufferLength++;
        buffer[bufferLength] = (byte) (MainActivity.gpsGroundspeedKt / 256); bufferLength++;
        buffer[bufferLength] = (byte) (MainActivity.gpsGroundspeedKt % 256); bufferLength++;

        // europe specific
        if (Data.satEuropeSpecify == 1) {
            // Product flags packed into one byte: radar in bits 4 and up, then IR, strike and
            // minima. The fixed selection (2, 1, 1, 1) gives 32 + 8 + 4 + 1 = 45.
            buffer[bufferLength] = (byte) ((Data.satRadar << 4) + (Data.satIR << 3) + (Data.satStrike << 2) + (Data.satMinima));
            bufferLength++;

            // GFS is requested when satGFS is set and either no patch is stored, or the stored
            // patch is too old, lacks the wanted levels or does not cover the route area.
            boolean requestGFS;
            if (Data.satGFS > 0) requestGFS = true;
            else requestGFS = false;

            // A stored patch exists when its minute is >= 0. The request then starts off and is
            // switched back on by any of the checks below; without a stored patch, the setting
            // from satGFS stands.
            if (requestGFS && (MovingMapView.gfsPatchTimestampMinute >= 0)) {
                requestGFS = false;
                // gfs data time
                int timestampGFSSince2000 = Util.date2MinutesSince2000(
                        MovingMapView.gfsPatchTimestampYear + 2000,
                        MovingMapView.gfsPatchTimestampMonth,
                        MovingMapView.gfsPatchTimestampDay,
                        MovingMapView.gfsPatchTimestampHour,
                        MovingMapView.gfsPatchTimestampMinute);
                int currentSince2000 = Util.date2MinutesSince2000(
                        MainActivity.getUTCYear(),
                        MainActivity.getUTCMonth(),
                        MainActivity.getUTCDay(),
                        MainActivity.getUTCHour(),
                        MainActivity.getUTCMinutes());
                // More than 120 minutes between the patch time and now triggers a new request. For
                // example, a patch from 10:00 is replaced at 12:01, which is 121 minutes.
                if ((currentSince2000 - timestampGFSSince2000) > 2 * 60) {
                    requestGFS = true;
                }

                // gfs data height range
                if ((MovingMapView.gfsStartLevel > Data.satGFSStartLevel) ||
                        (MovingMapView.gfsStartLevel + MovingMapView.gfsLevelCount <= Data.satGFSStopLevel)) {
                    // The stored patch covers levels gfsStartLevel up to gfsStartLevel +
                    // gfsLevelCount - 1. For example, start 2 with count 4 covers 2..5, so a
                    // wanted stop level of 6 triggers a request.
                    requestGFS = true;
                }

                // gfs data lateral position range
                double fplLatMin = MainActivity.gpsLatitude;
                // A bounding box over the current position and all remaining waypoints from the
                // active one onward. With no active waypoint the whole plan is included.
                double fplLatMax = MainActivity.gpsLatitude;
                double fplLonMin = MainActivity.gpsLongitude;
                double fplLonMax = MainActivity.gpsLongitude;
                for (int i = Math.max(Data.fplActiveWpt, 0); i < Data.fplLength; i++) {
                    fplLatMin = Math.min(fplLatMin, Data.fplLat[i]);
                    fplLatMax = Math.max(fplLatMax, Data.fplLat[i]);
                    fplLonMin = Math.min(fplLonMin, Data.fplLon[i]);
                    fplLonMax = Math.max(fplLonMax, Data.fplLon[i]);
                }
                // The patch spans from its top-left corner gfsHeight * gfsPatchScale southward and
                // gfsWidth * gfsPatchScale eastward. Any box edge outside that area triggers a
                // request.
                if (fplLatMax > MovingMapView.gfsLetTopCornerLatitude) requestGFS = true;
                else if (fplLatMin < MovingMapView.gfsLetTopCornerLatitude - MovingMapView.gfsHeight * MovingMapView.gfsPatchScale) requestGFS = true;
                else if (fplLonMin < MovingMapView.gfsLetTopCornerLongitude) requestGFS = true;
                else if (fplLonMax > MovingMapView.gfsLetTopCornerLongitude + MovingMapView.gfsWidth * MovingMapView.gfsPatchScale) requestGFS = true;
            }

            // The levels are packed as start in the high nibble and stop in the low nibble; for
            // example, start 2 and stop 5 give 0x25. 0xff means no GFS is wanted.
            if (requestGFS) {
                // gfs levels
                buffer[bufferLength] = (byte) ((Data.satGFSStartLevel << 4) + Data.satGFSStopLevel);
                bufferLength++;
            } else {
                buffer[bufferLength] = (byte) 0xff;
                bufferLength++;
            }

            // fpl
            if ((Data.satRadar > 0) || (Data.satStrike > 0) || (Data.satGFS > 0) || (Data.satMinima > 0)) {
                // Route points are sent only if some product that uses the route area is selected;
                // otherwise a count of 0 is written.
                ArrayList<double[]> fpl = new ArrayList<double[]>();
                // add current position if fpl is active
                if (Data.fplActiveWpt >= 0) {
                    // The current position is added first only while a waypoint is active
                    // (fplActiveWpt >= 0). With fplActiveWpt -1 the plan from waypoint 0 is used
                    // without it.
                    fpl.add(new double[] {
                            MainActivity.gpsLatitude,
                            MainActivity.gpsLongitude});
                }
                for (int i = Math.max(Data.fplActiveWpt, 0); i < Data.fplLength; i++) {
                    fpl.add(new double[] {
                            Data.fplLat[i],
                            Data.fplLon[i]});
                }

                // filter fpl points
                FPLFilter.filter(fpl);

                // encode
                buffer[bufferLength] = (byte) (fpl.size());
                // A count byte, then six bytes per point: three for latitude and three for
                // longitude from the encoders above.
                bufferLength++;

                for (int i = 0; i < fpl.size(); i++) {
                    encodeLatitude3Bytes(fpl.get(i)[0], buffer, bufferLength);
                    bufferLength += 3;
                    encodeLongitude3Bytes(fpl.get(i)[1], buffer, bufferLength);
                    bufferLength += 3;
                }
            } else {
                // nothing requested, no FPL
                buffer[bufferLength] = (byte) (0);
                // Zero route points, so the server gets no route block after the count byte.
                bufferLength++;
            }
        } else {
            // Outside the Europe-specific mode, a single region byte is sent with its top bit set
            // and the region in the low seven bits. For example, region 3 is sent as 0x83.
            buffer[bufferLength] = (byte) ((Data.region & 0x007f) + 0x0080);
            bufferLength++;
        }

        // metar/taf
        buffer[bufferLength] = (byte) (Data.satLength);
        // A count byte, then four bytes per airport.
        bufferLength++;
        for (int i = 0; i < Data.satLength; i++) {
            // icao
            long encoded = 0;
            // Packs each airport into one number: the four letters read as base-26 digits, then
            // times 96 plus the METAR code, times 96 plus the TAF code. For example, EDDM gives
            // 72422; with both codes 1 that becomes (72422 * 96 + 1) * 96 + 1 = 667,441,249.
            for (int j = 0; j < 4; j++) {
                encoded *= 26;
                encoded += (Data.satICAOCodes[i][j] - (int)'A');
            }
            encoded = encoded * 96;

            // metar request
            int metarEncodedTimestamp = 0; // 0: metar not requested
            if (Data.satMetar[i] > 0) {
                // Searches the stored reports for a METAR of this airport; if several match, the
                // last one wins.
                for (int j = 0; j < Data.metarTafLength; j++) {
                    if (Util.byte2StrNullTerminated(Data.metarTafData[j]).startsWith("METAR")) {
                        String icaoTmp = Util.metGetIcao(Util.byte2StrNullTerminated(Data.metarTafData[j]));
                        if (Util.byte2StrNullTerminated(Data.satICAOCodes[i]).equals(icaoTmp)) {
                            // Codes 0 and 1 are reserved, so a stored report maps to 2..95:
                            // timestamp / 5, modulo 94, plus 2. For example, timestamp 1234 gives
                            // 246 % 94 = 58, so the code is 60.
                            metarEncodedTimestamp = 2 + (Util.metGetTimestamp(Util.byte2StrNullTerminated(Data.metarTafData[j])) / 5) % 94;
                        }
                    }
                }
                // Requested but not stored locally, so the server is told no report is held yet.
                if (metarEncodedTimestamp == 0) {
                    metarEncodedTimestamp = 1; // 1: metar requested, none stored
                }
            }
            encoded += metarEncodedTimestamp;
            encoded = encoded * 96;

            // taf request
            int tafEncodedTimestamp = 0; // 0: taf not requested
            if (Data.satTaf[i] > 0) {
                for (int j = 0; j < Data.metarTafLength; j++) {
                    if (Util.byte2StrNullTerminated(Data.metarTafData[j]).startsWith("TAF")) {
                        String icaoTmp = Util.metGetIcao(Util.byte2StrNullTerminated(Data.metarTafData[j]));
                        if (Util.byte2StrNullTerminated(Data.satICAOCodes[i]).equals(icaoTmp)) {
                            tafEncodedTimestamp = 2 + (Util.metGetTimestamp(Util.byte2StrNullTerminated(Data.metarTafData[j])) / 5) % 94;
                        }
                    }
                }
                if (tafEncodedTimestamp == 0) {
                    tafEncodedTimestamp = 1; // 1: taf requested, none stored
                }
            }
            // The largest value, 456976 * 9216, is 4,211,490,816, which still fits the unsigned
            // 32-bit big-endian field written next.
            encoded += tafEncodedTimestamp;

            // write to buffer
            Util.write4ByteBigEndianUnsignedInt(buffer, bufferLength, encoded);
            bufferLength += 4;
        }

        // The caller frames this length in the five-byte header before sending.
        return bufferLength;
    }

    /**
     * Brings the whole page in line with the static state. It sets spinners and text fields from
     * Data, restores the fixed product selection, builds the route summary, and picks which
     * controls and overlays are visible for three cases: an Internet download running,
     * WLAN_UNKNOWN_WLAN, or a connected device. Without a view it does nothing, so posted calls
     * after the view is gone are harmless.
     */
    public void satRefresh() {
        if (getView() != null) {

            // With WLAN_UNKNOWN_WLAN the Europe option's overlay and label are hidden. In every
            // other WLAN state they are shown.
            if (MainActivity.wlanState == MainActivity.WLAN_UNKNOWN_WLAN) {
                ((Spinner) getView().findViewById(R.id.spinner_europe_specify)).setSelection(Data.satEuropeSpecify);
                getView().findViewById(R.id.satEuropeSpecifyAlphaLayer).setVisibility(View.GONE);
                getView().findViewById(R.id.satEuropeSpecifyAlphaLayerLabel).setVisibility(View.GONE);
            } else {
                ((Spinner) getView().findViewById(R.id.spinner_europe_specify)).setSelection(Data.satEuropeSpecify);
                getView().findViewById(R.id.satEuropeSpecifyAlphaLayer).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.satEuropeSpecifyAlphaLayerLabel).setVisibility(View.VISIBLE);
            }

            // Forces the fixed product selection on every refresh. Only a real difference bumps
            // the serial above the device's and saves, so repeated refreshes do not rewrite the
            // settings.
            if ((Data.satRadar != 2) || (Data.satIR != 1) || (Data.satStrike != 1) || (Data.satMinima != 1) || (Data.satGFS != 1)) {
                Data.satRadar = 2;
                Data.satIR = 1;
                Data.satStrike = 1;
                Data.satMinima = 1;
                Data.satGFS = 1;

                MainActivity.satSerial = MainActivity.adlSatSerial + 1;
                Data.dataSatWrite();
            }

            // fpl corridor
            String fplCorrior;
            // The route summary runs from the current position along the waypoints from the active
            // one onward. Only the first 50 plan entries are used.
            if (Data.fplLength > 0) {
                double dist = 0.0;
                // sum distance along the remaining fpl
                int start = Math.max(Data.fplActiveWpt, 0);
                // Example: fplActiveWpt 2 and fplLength 6 give start 2 and length 4. The distance
                // is position to waypoint 2, then legs 2-3, 3-4 and 4-5, and the text becomes
                // "Position ... <name 2> ... <name 5> (d NM)".
                int length = Math.min(Math.max(Data.fplLength, 0), 50) - start;
                for (int i = start; i < start + length; i++) {
                    if (i == start) {
                        dist += GreatCircleMath.distance(MainActivity.gpsLatitude, MainActivity.gpsLongitude, Data.fplLat[i], Data.fplLon[i]);
                    } else {
                        dist += GreatCircleMath.distance(Data.fplLat[i - 1], Data.fplLon[i - 1], Data.fplLat[i], Data.fplLon[i]);
                    }
                }

                fplCorrior = String.format("Position ... %s", Util.byte2StrNullTerminated(Data.fplNames[start]));
                if (length > 1) fplCorrior = String.format("%s ... %s", fplCorrior, Util.byte2StrNullTerminated(Data.fplNames[start + length - 1]));
                fplCorrior = String.format("%s (%dNM)", fplCorrior, (int)dist);
            } else {
                fplCorrior = "No FPL, Loading circle around position";
            }
            // The field is updated only while it is not focused, so a refresh never overwrites
            // text the user is editing.
            if (!((EditText)getView().findViewById(R.id.satFPLText)).hasFocus()) {
                ((EditText)getView().findViewById(R.id.satFPLText)).clearFocus();
                ((EditText) getView().findViewById(R.id.satFPLText)).setTextKeepState(fplCorrior);
            }

            // gfs
            ((Spinner) getView().findViewById(R.id.spinner_gfs_startlevel)).setSelection(Data.satGFSStartLevel);
            ((Spinner) getView().findViewById(R.id.spinner_gfs_stoplevel)).setSelection(Data.satGFSStopLevel);

            // metar / taf
            String metarTafList = "";
            for (int i = 0; i < Data.satLength; i++) {
                metarTafList += Util.byte2StrNullTerminated(Data.satICAOCodes[i]) + " ";
            }
            // Same rule for the airport list. Here every code is followed by a space, and the
            // keyboard is hidden only when the field is not being edited.
            if (!((EditText)getView().findViewById(R.id.satMetarTafText)).hasFocus()) {
                ((EditText) getView().findViewById(R.id.satMetarTafText)).clearFocus();
                ((EditText) getView().findViewById(R.id.satMetarTafText)).setTextKeepState(metarTafList);

                // hide virtual keyboard
                InputMethodManager imm = (InputMethodManager)MainActivity.mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(((EditText)getView().findViewById(R.id.satMetarTafText)).getWindowToken(), 0);
            }

            // While an Internet download runs, the control overlay is shown, the progress label
            // shows internetUpdateWXMsg, and Stop is the only button visible.
            if (MainActivity.internetUpdateWXRunning) {
                getView().findViewById(R.id.satControlAlphaLayer).setVisibility(View.VISIBLE);
                if (Data.satEuropeSpecify > 0) {
                    getView().findViewById(R.id.satSpecifyAlphaLayer).setVisibility(View.GONE);
                } else {
                    getView().findViewById(R.id.satSpecifyAlphaLayer).setVisibility(View.VISIBLE);
                }
                getView().findViewById(R.id.satSpecifyAlphaLayerLabel).setVisibility(View.GONE);

                ((TextView)getView().findViewById(R.id.satControlProgressInternetLabel)).setVisibility(View.VISIBLE);
                ((TextView)getView().findViewById(R.id.satControlProgressInternetLabel)).setText(MainActivity.internetUpdateWXMsg);

                getView().findViewById(R.id.satButtonStartInternetDownload).setVisibility(View.GONE);
                getView().findViewById(R.id.satButtonRequestStopDownload).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.satButtonRequestSingleDownload).setVisibility(View.GONE);
                getView().findViewById(R.id.satButtonRequestAutomaticDownload).setVisibility(View.GONE);
            } else if (MainActivity.wlanState == MainActivity.WLAN_UNKNOWN_WLAN) {
                getView().findViewById(R.id.satControlAlphaLayer).setVisibility(View.GONE);
                if (Data.satEuropeSpecify > 0) {
                    getView().findViewById(R.id.satSpecifyAlphaLayer).setVisibility(View.GONE);
                    getView().findViewById(R.id.satSpecifyAlphaLayerLabel).setVisibility(View.GONE);
                } else {
                    getView().findViewById(R.id.satSpecifyAlphaLayer).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.satSpecifyAlphaLayerLabel).setVisibility(View.VISIBLE);
                }

                ((TextView)getView().findViewById(R.id.satControlProgressInternetLabel)).setVisibility(View.GONE);

                getView().findViewById(R.id.satButtonStartInternetDownload).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.satButtonRequestStopDownload).setVisibility(View.GONE);
                getView().findViewById(R.id.satButtonRequestSingleDownload).setVisibility(View.GONE);
                getView().findViewById(R.id.satButtonRequestAutomaticDownload).setVisibility(View.GONE);
            } else {
                getView().findViewById(R.id.satButtonStartInternetDownload).setVisibility(View.GONE);
                boolean displayDownloadControls = false;

                // Device request buttons are offered only in manual mode with the SBD request idle
                // or done. For adlType 5 the GSM request must also be idle, and for device
                // software version 49 or later the WLAN client download must be idle too.
                if ((MainActivity.sbdMode == MainActivity.SBD_MODE_MANUAL) &&
                        ((MainActivity.sbdRequestState == MainActivity.SBD_IDLE) || (MainActivity.sbdRequestState == MainActivity.SBD_DONE)) &&
                        ((MainActivity.adlType != 5) || (MainActivity.gsmRequestState == MainActivity.GSM_IDLE)) &&
                        ((MainActivity.adlSoftwareComVersion < 49) || (MainActivity.wlanClientDownloadState == MainActivity.WLAN_CLIENT_DOWNLOAD_IDLE))) {
                    displayDownloadControls = true;
                }
                // Queued actions not yet sent override the states above: a pending REQ or AUTO
                // hides the request buttons, and a pending STOP shows them again.
                if (WLAN.msgQueueActionContains("SAT:REQ\n") || WLAN.msgQueueActionContains("SAT:AUTO\n")) {
                    displayDownloadControls = false;
                } else if (WLAN.msgQueueActionContains("SAT:STOP\n")) {
                    displayDownloadControls = true;
                }

                if (displayDownloadControls) {
                    getView().findViewById(R.id.satControlAlphaLayer).setVisibility(View.GONE);
                    getView().findViewById(R.id.satSpecifyAlphaLayer).setVisibility(View.GONE);
                    getView().findViewById(R.id.satSpecifyAlphaLayerLabel).setVisibility(View.GONE);
                    ((TextView)getView().findViewById(R.id.satControlProgressInternetLabel)).setVisibility(View.GONE);
                    getView().findViewById(R.id.satButtonRequestStopDownload).setVisibility(View.GONE);
                    getView().findViewById(R.id.satButtonRequestSingleDownload).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.satButtonRequestAutomaticDownload).setVisibility(View.VISIBLE);

                    ((Button) getView().findViewById(R.id.satButtonRequestSingleDownload)).setText(String.format("Single %s Download", MainActivity.dataModeTextFragments[MainActivity.dataMode]));
                    ((Button) getView().findViewById(R.id.satButtonRequestAutomaticDownload)).setText(String.format("Auto %s Downloads", MainActivity.dataModeTextFragments[MainActivity.dataMode]));
                } else {
                    getView().findViewById(R.id.satControlAlphaLayer).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.satSpecifyAlphaLayer).setVisibility(View.GONE);
                    getView().findViewById(R.id.satSpecifyAlphaLayerLabel).setVisibility(View.GONE);

                    ((TextView)getView().findViewById(R.id.satControlProgressInternetLabel)).setVisibility(View.GONE);
                    getView().findViewById(R.id.satButtonRequestStopDownload).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.satButtonRequestSingleDownload).setVisibility(View.GONE);
                    getView().findViewById(R.id.satButtonRequestAutomaticDownload).setVisibility(View.GONE);
                    // The Stop label names either the single download or the automatic 15-minute
                    // downloads, depending on sbdMode.
                    if (MainActivity.sbdMode == MainActivity.SBD_MODE_MANUAL) {
                        ((Button) getView().findViewById(R.id.satButtonRequestStopDownload)).setText(String.format("Stop Single %s Download", MainActivity.dataModeTextFragments[MainActivity.dataMode]));
                    } else {
                        ((Button) getView().findViewById(R.id.satButtonRequestStopDownload)).setText(String.format("Stop Auto 15min %s Downloads", MainActivity.dataModeTextFragments[MainActivity.dataMode]));
                    }
                }
            }

            // With WLAN_UNKNOWN_WLAN there is no device, so the ADL message label and box are
            // hidden.
            if (MainActivity.wlanState == MainActivity.WLAN_UNKNOWN_WLAN) {
                getView().findViewById(R.id.satLabelADLMessages).setVisibility(View.GONE);
                getView().findViewById(R.id.satMessagesTextView).setVisibility(View.GONE);
            } else {
                getView().findViewById(R.id.satLabelADLMessages).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.satMessagesTextView).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Joins all entries of MainActivity.messageData, each followed by a newline, and shows them in
     * the message box. The text is built even without a view but is only written while the view
     * exists.
     */
    void messageRefresh() {
        String msg = "";
        for (int i = 0; i < MainActivity.messageData.size(); i++) {
            msg += MainActivity.messageData.get(i) + "\n";
        }

        if (getView() != null) {
            EditText msgEdit = (EditText)getView().findViewById(R.id.satMessagesTextView);
            msgEdit.clearFocus();
            msgEdit.setTextKeepState(msg);
            msgEdit.invalidate();
        }
    }
}
