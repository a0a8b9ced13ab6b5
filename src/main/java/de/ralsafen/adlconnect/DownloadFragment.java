/*
 * Builds the weather download screen and runs the downloads it offers: a direct internet download
 * over a TCP socket, or single and automatic satellite downloads requested from the ADL device
 * through WLAN messages. Spinner listeners write the chosen products into static Data fields, bump
 * MainActivity.satSerial and persist them, and satRefresh mirrors that shared state back into the
 * views. The internet path encodes a request with encodeWeatherRequest, sends it length-prefixed,
 * reads a length-prefixed block of packets on a background thread, and dispatches each packet by
 * its type into Data. Progress travels through MainActivity.internetDownloadMsg and
 * internetDownloadRunning, which the thread writes and satRefresh reads on the UI thread; clearing
 * internetDownloadRunning is the only way a running internet download is cancelled.
 */
package de.ralsafen.adlconnect;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Random;

public class DownloadFragment extends Fragment {
	/**
	 * The fragment argument representing the section number for a
	 * fragment.
	 */
	private static final String ARG_SECTION_NUMBER = "section_number";

	/**
	 * Returns a new instance of this fragment for the given section
	 * number.
	 */
	public static DownloadFragment newInstance(int sectionNumber) {
		DownloadFragment fragment = new DownloadFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Written as byte 2 of every request by encodeWeatherRequest, right after the version byte and
	 * the zero byte.
	 */
	static int SEND_WEATHER_APP = 5;

	public DownloadFragment() {
		// Registers the newest instance in a static field so the static download code and its
		// background thread can reach the live fragment for satRefresh; every such caller checks
		// the field for null first.
		MainActivity.downloadFragment = this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView;
		// Phone and tablet use separate screen layouts, and the METAR/TAF rows below follow the
		// same choice so row and screen sizes match.
		if (MainActivity.isPhone()) {
			rootView = inflater.inflate(R.layout.download_main_phone, container, false);
		}
		else {
			rootView = inflater.inflate(R.layout.download_main_tablet, container, false);
		}

		ListView list_metarTaf = (ListView) rootView.findViewById(R.id.list_metarTaf);
		// The list is looked up in whichever layout was inflated, so the adapter is attached only
		// when that layout contains it.
		if (list_metarTaf != null) {
			DownloadMetarTafAdapter adapter;
			if (MainActivity.isPhone()) {
				adapter = new DownloadMetarTafAdapter(this, getActivity(), R.layout.download_metartaf_item_row_phone);
			}
			else {
				adapter = new DownloadMetarTafAdapter(this, getActivity(), R.layout.download_metartaf_item_row_tablet);
			}
			list_metarTaf.setAdapter(adapter);
		}

		return rootView;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN) @Override
	public void onStart() {
		// satRefresh runs before the listeners are attached and pushes the stored Data values into
		// the spinners. Each listener below compares the selection with Data before writing, so
		// these programmatic selections cause no write and no serial bump.
		super.onStart();

		satRefresh();


		((Spinner)getView().findViewById(R.id.spinner_europe_specify)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				// Acts only on a real change; a selection equal to the stored value, such as one
				// set by satRefresh, is ignored.
				if (Data.satEuropeSpecify != ((Spinner)getView().findViewById(R.id.spinner_europe_specify)).getSelectedItemPosition()) {
					Data.satEuropeSpecify = ((Spinner)getView().findViewById(R.id.spinner_europe_specify)).getSelectedItemPosition();
					// The new serial is above both the local serial and the one reported by the
					// device, e.g. satSerial 7 and adlSatSerial 9 give 10.
					MainActivity.satSerial = Math.max(MainActivity.satSerial+1,MainActivity.adlSatSerial+1);
					Data.dataSatWrite();
					// Refreshed because the specify choice switches which overlays cover the
					// product controls.
					satRefresh();
				}
			}

			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});

		((Spinner)getView().findViewById(R.id.spinner_radar)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				// The spinner only has off (0) and on (1), while Data.satRadar may hold other
				// values, so it reacts only when the on/off state disagrees with the selection.
				if ((Data.satRadar == 0 && ((Spinner)getView().findViewById(R.id.spinner_radar)).getSelectedItemPosition() == 1) ||
						(Data.satRadar > 0 && ((Spinner)getView().findViewById(R.id.spinner_radar)).getSelectedItemPosition() == 0)) {

					// Radar, IR, strike and minima are switched as one group; "on" stores 2 for
					// radar and 1 for the other three.
					if(((Spinner)getView().findViewById(R.id.spinner_radar)).getSelectedItemPosition() == 0) {
						Data.satRadar  = 0;
						Data.satIR     = 0;
						Data.satStrike = 0;
						Data.satMinima = 0;
					} else {
						Data.satRadar  = 2;
						Data.satIR     = 1;
						Data.satStrike = 1;
						Data.satMinima = 1;
					}
					// Unlike the other listeners, this one only increments the serial and does not
					// compare it with adlSatSerial.
					MainActivity.satSerial++;
					Data.dataSatWrite();

				}
			}

			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});

		((Spinner)getView().findViewById(R.id.spinner_gfs)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				if (Data.satGFS != ((Spinner)getView().findViewById(R.id.spinner_gfs)).getSelectedItemPosition()) {
					Data.satGFS = ((Spinner)getView().findViewById(R.id.spinner_gfs)).getSelectedItemPosition();
					MainActivity.satSerial = Math.max(MainActivity.satSerial+1,MainActivity.adlSatSerial+1);
					Data.dataSatWrite();

					// The level spinners stay covered by an overlay while GFS is off, the same
					// rule satRefresh applies.
					if (Data.satGFS > 0) {
						getView().findViewById(R.id.satGFSLevelAlphaLayer).setVisibility(View.GONE);
					} else {
						getView().findViewById(R.id.satGFSLevelAlphaLayer).setVisibility(View.VISIBLE);
					}
				}
			}

			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});

		((Spinner)getView().findViewById(R.id.spinner_gfs_startlevel)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				if (Data.satGFSStartLevel != ((Spinner)getView().findViewById(R.id.spinner_gfs_startlevel)).getSelectedItemPosition()) {
					Data.satGFSStartLevel = ((Spinner)getView().findViewById(R.id.spinner_gfs_startlevel)).getSelectedItemPosition();
					// Keeps start no higher than stop by raising stop, e.g. start 3 with stop 1
					// leaves both at 3.
					Data.satGFSStopLevel = Math.max(Data.satGFSStopLevel,Data.satGFSStartLevel);
					MainActivity.satSerial = Math.max(MainActivity.satSerial+1,MainActivity.adlSatSerial+1);
					Data.dataSatWrite();

					// Refreshed so the stop spinner shows a stop level that may have been raised.
					satRefresh();
				}
			}

			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});
		((Spinner)getView().findViewById(R.id.spinner_gfs_stoplevel)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				if (Data.satGFSStopLevel != ((Spinner)getView().findViewById(R.id.spinner_gfs_stoplevel)).getSelectedItemPosition()) {
					Data.satGFSStopLevel = ((Spinner)getView().findViewById(R.id.spinner_gfs_stoplevel)).getSelectedItemPosition();
					// Mirror of the start rule: lowering stop below start pulls start down, e.g.
					// stop 1 with start 3 leaves both at 1.
					Data.satGFSStartLevel = Math.min(Data.satGFSStopLevel,Data.satGFSStartLevel);
					MainActivity.satSerial = Math.max(MainActivity.satSerial+1,MainActivity.adlSatSerial+1);
					Data.dataSatWrite();

					satRefresh();
				}
			}

			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});

		// The four buttons map one to one onto the handlers below; satRefresh decides which of
		// them are visible.
		getView().findViewById(R.id.satButtonStartInternetDownload).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buttonStartInternetDownload();
			}
		});

		getView().findViewById(R.id.satButtonRequestSingleDownload).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buttonRequestSingleDownload();
			}
		});
		getView().findViewById(R.id.satButtonRequestAutomaticDownload).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				automaticDownloadStart();
			}
		});
		getView().findViewById(R.id.satButtonRequestStopDownload).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buttonStopDownload();
			}
		});

		// Fills the message box from MainActivity.messageData once the view exists.
		messageRefresh();

	}


	/**
	 * Packs a latitude in degrees into three big-endian bytes at offset: (latitude + 90) * 92160,
	 * truncated. Latitude 0 gives 8,294,400 = 0x7E9000, written as 0x7E, 0x90, 0x00; the largest
	 * value, 16,588,800 at +90, still fits in 24 bits.
	 */
	static void encodeLatitude3Bytes(double latitude, byte[] buffer, int offset) {
		int latitudeEnc = (int)((latitude + 90.)*360.*256.);
		buffer[offset  ] = (byte)((latitudeEnc >> 16) & 0xff);
		buffer[offset+1] = (byte)((latitudeEnc >>  8) & 0xff);
		buffer[offset+2] = (byte)(latitudeEnc & 0xff);
	}

	/**
	 * Same packing for longitude with half the scale, since the range is twice as wide: (longitude
	 * + 180) * 46080. Longitude 0 also gives 8,294,400, i.e. 0x7E, 0x90, 0x00, and +180 gives
	 * 16,588,800.
	 */
	static void encodeLongitude3Bytes(double longitude, byte[] buffer, int offset) {
		int longitudeEnc = (int)((longitude + 180.)*180.*256.);
		buffer[offset  ] = (byte)((longitudeEnc >> 16) & 0xff);
		buffer[offset+1] = (byte)((longitudeEnc >>  8) & 0xff);
		buffer[offset+2] = (byte)(longitudeEnc & 0xff);
	}

	/**
	 * Starts one internet download unless one is already running. It needs a stored user and
	 * password, and the download runs on a new thread that reports back only through static state
	 * and runOnUiThread.
	 */
	static void buttonStartInternetDownload() {
		if (!MainActivity.internetDownloadRunning) {
			// Both the user and the password must have a non-zero Util.strlen; otherwise the login
			// dialog at the end is shown instead.
			if (Util.strlen(Data.user) != 0 && Util.strlen(Data.pass) != 0) {
				// Set before the thread starts, so a second tap finds the flag set and does
				// nothing.
				MainActivity.internetDownloadRunning = true;
				MainActivity.internetDownloadMsg = "Connecting...";

				// The thread is not yet running; this repaints the download screen and the map so
				// they show "Connecting...".
				MainActivity.mainActivity.runOnUiThread(new Runnable() {
					public void run() {
						if (MainActivity.downloadFragment != null) {
							MainActivity.downloadFragment.satRefresh();
						}
						if (MovingMapView.movingMapView != null) {
							MovingMapView.movingMapView.invalidate();
						}
					}
				});

				new Thread() {
					public void run() {
						Socket socket = null;
						try {
							byte[] requestBuffer = new byte[512];
							// The request is fully encoded before connecting; its length goes into
							// the 2-byte prefix sent below.
							int requestBufferLength = encodeWeatherRequest(requestBuffer);

							try {
								socket = new Socket("weather-server.example", 8123);
							} catch (SecurityException e) {
								MainActivity.mainActivity.runOnUiThread(new Runnable() {
									public void run() {
										new AlertDialog.Builder(MainActivity.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
												.setTitle("Internet Permission Missing")
												.setMessage("The app has not yet been authorized to access the Internet. Please change the system settings.")
												.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int whichButton) { // Do nothing.
													}
												}).show();
									}
								});
								MainActivity.internetDownloadRunning = false;
								return;
							}

							// Buffered so the single-byte header reads below do not each reach the
							// socket.
							InputStream inputStream = new BufferedInputStream(socket.getInputStream());
							OutputStream outputStream = socket.getOutputStream();

							// The user may have stopped the download while the connection was
							// being opened; in that case the else branch closes everything without
							// sending.
							if (MainActivity.internetDownloadRunning) {
								byte[] buffer = new byte[4];

								// The request length goes out as two big-endian bytes ahead of the
								// request, e.g. 300 is sent as 1, 44.
								buffer[0] = (byte) (requestBufferLength / 256);
								buffer[1] = (byte) (requestBufferLength % 256);
								outputStream.write(buffer, 0, 2);
								outputStream.write(requestBuffer, 0, requestBufferLength);

								MainActivity.internetDownloadMsg = "Reading Weather Data...";
								MainActivity.mainActivity.runOnUiThread(new Runnable() {
									public void run() {
										if (MainActivity.downloadFragment != null) {
											MainActivity.downloadFragment.satRefresh();
										}
										if (MovingMapView.movingMapView != null) {
											MovingMapView.movingMapView.invalidate();
										}
									}
								});

								// A 100 ms read timeout turns each wait for a header byte into a
								// loop that can check the cancel flag between timeouts.
								socket.setSoTimeout(100);
								for (int i = 0; i < 4; i++) {
									// Wait for the next byte until the download is cancelled or the server closes the connection
									int read = 0;
									// A timeout leaves read at 0 and retries. Otherwise read
									// returns 1 for a byte or -1 when the server closed the
									// stream, which the check below reports as a timeout.
									while (read == 0) {
										try {
											read = inputStream.read(buffer, i, 1);
										} catch (SocketTimeoutException e) {
											if (!MainActivity.internetDownloadRunning) {
												inputStream.close();
												outputStream.close();
												socket.close();
												return;
											}
										}
									}
									if (read != 1) {
										MainActivity.mainActivity.runOnUiThread(new Runnable() {
											public void run() {
												new AlertDialog.Builder(MainActivity.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
														.setTitle("Server Read Timeout")
														.setMessage("Timeout reading the server data. Please verify your internet connection and try again.")
														.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
															public void onClick(DialogInterface dialog, int whichButton) { // Do nothing.
															}
														}).show();
											}
										});
										MainActivity.internetDownloadRunning = false;
										return;
									}
								}
								// Timeout 0 makes the body reads below block without a limit;
								// their pacing comes from the ttl loop instead.
								socket.setSoTimeout(0);
								// The 4 header bytes form a big-endian length, e.g. 0x00 0x01 0x00
								// 0x10 gives 65,552 bytes of packets to follow.
								int packetsCombinedLength = (Util.byte2Int(buffer[0]) << 24) + (Util.byte2Int(buffer[1]) << 16) + (Util.byte2Int(buffer[2]) << 8) + Util.byte2Int(buffer[3]);

								// A zero length, or one with the top bit set (which reads as
								// negative), is reported as invalid data.
								if (packetsCombinedLength <= 0) {
									MainActivity.mainActivity.runOnUiThread(new Runnable() {
										public void run() {
											new AlertDialog.Builder(MainActivity.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
													.setTitle("Server Transmission Error")
													.setMessage("Received invalid data. Please verify your internet connection and try again.")
													.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int whichButton) { // Do nothing.
														}
													}).show();
										}
									});
									MainActivity.internetDownloadRunning = false;
									return;
								}

								byte[] packetsCombined = new byte[packetsCombinedLength];
								int readSum = 0;
								// Allows at most 50 read calls. Each call that returns less than
								// was still missing is followed by a 200 ms pause, and if the
								// block is still incomplete after 50 calls the check after the
								// loop reports a timeout.
								int ttl = 50;
								while (readSum < packetsCombinedLength && ttl > 0) {
									ttl--;
									int read = inputStream.read(packetsCombined, readSum, packetsCombinedLength-readSum);
									if (read < packetsCombinedLength-readSum) {
										Thread.sleep(200);
									}
									// read returns -1 at end of stream, so only positive counts
									// are added.
									if (read > 0) {
										readSum += read;
									}

									// Checked after every read so Stop takes effect between reads;
									// the finally block still closes the socket.
									if (!MainActivity.internetDownloadRunning) {
										return;
									}
									// Integer percent of the bytes received so far, e.g. 30,000 of
									// 120,000 bytes shows 25%.
									MainActivity.internetDownloadMsg = "Reading Weather Data (" + (readSum * 100 / packetsCombinedLength) +"%)";
									MainActivity.mainActivity.runOnUiThread(new Runnable() {
										public void run() {
											if (MainActivity.downloadFragment != null) {
												MainActivity.downloadFragment.satRefresh();
											}
											if (MovingMapView.movingMapView != null) {
												MovingMapView.movingMapView.invalidate();
											}
										}
									});
								}
								// The socket is no longer needed once the whole block is in
								// memory; decoding works only on packetsCombined.
								inputStream.close();
								outputStream.close();
								socket.close();

								if (readSum != packetsCombinedLength) {
									MainActivity.mainActivity.runOnUiThread(new Runnable() {
										public void run() {
											new AlertDialog.Builder(MainActivity.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
													.setTitle("Server Read Timeout")
													.setMessage("Timeout reading the server data. Please verify your internet connection and try again.")
													.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int whichButton) { // Do nothing.
														}
													}).show();
										}
									});
									MainActivity.internetDownloadRunning = false;
									return;
								}

								// When Data.satEuropeSpecify is 0, the stored weather other than
								// METAR/TAF is cleared on the UI thread before decoding, and this
								// thread blocks until that has finished so decoded data is not
								// removed afterwards.
								if (Data.satEuropeSpecify == 0) {
									final Object syncObj = new Object();
									// A one-element array so the anonymous Runnable can set the
									// flag. Waiting on the flag rather than on a bare wait() also
									// covers the case where notify runs before this thread starts
									// waiting.
									final boolean[] removalDone = {false};
									MainActivity.mainActivity.runOnUiThread(new Runnable() {
										public void run() {
											MainActivity.deleteAllWeatherExceptMetarTaf();
											synchronized (syncObj) {
												removalDone[0] = true;
												syncObj.notify();
											}
										}
									});
									synchronized (syncObj) {
										while (!removalDone[0]) {
											syncObj.wait();
										}
									}
								}

								// A Stop during the clearing step skips decoding and leaves the
								// flag already cleared.
								if (MainActivity.internetDownloadRunning) {
									MainActivity.internetDownloadMsg = "Decoding Weather...";
									MainActivity.mainActivity.runOnUiThread(new Runnable() {
										public void run() {
											if (MainActivity.downloadFragment != null) {
												MainActivity.downloadFragment.satRefresh();
											}
											if (MovingMapView.movingMapView != null) {
												MovingMapView.movingMapView.invalidate();
											}
										}
									});

									// Set while decoding so each affected store is written only
									// once, after all packets have been copied.
									boolean writeRadar = false;
									boolean writeIR = false;
									boolean writeStrike = false;
									{
										int i = 0;
										int decodedPackets = 0;
										int packets = 0;
										byte[] messageBuffer = new byte[512];
										// First pass only counts packets, so the decode percentage
										// below has a denominator. It must skip packets exactly as
										// the second pass does.
										while (i < packetsCombinedLength) {
											// Each packet starts with a 2-byte header: the top 3
											// bits of the first byte are the type and the
											// remaining 13 bits are the length. For example 0x41
											// 0x02 is type 2 with length 258.
											int length = Util.byte2Int(packetsCombined[i] & 0x1f)*256 + Util.byte2Int(packetsCombined[i+1]);
											i += 2;
											// 8191, all 13 bits set, marks an extended header: the
											// real length follows in the next four big-endian
											// bytes, so the payload then starts 6 bytes after the
											// packet start instead of 2.
											if (length == 8191) {
												length = 0;
												for (int count = 0; count<4; count++) {
													length = (length << 8) +  Util.byte2Int(packetsCombined[i++]);
												}
											}
											packets++;

											i += length;
										}
										// Second pass over the same bytes, this time handing each
										// payload at offset i to the store for its type.
										i = 0;
										while (i < packetsCombinedLength) {
											int type = Util.byte2Int(packetsCombined[i]) >> 5;
											int length = Util.byte2Int(packetsCombined[i] & 0x1f)*256 + Util.byte2Int(packetsCombined[i+1]);
											i += 2;
											Log.i("", "type:" + type);
											Log.i("", "length:" + length);
											if (length == 8191) {
												length = 0;
												for (int count = 0; count<4; count++) {
													length = (length << 8) +  Util.byte2Int(packetsCombined[i++]);
												}
											}
											Log.i("", "length:" + length);
											if (type == 0) {
												Data.dataRadarCopy(packetsCombined, i, length, null);
												writeRadar = true;
											}
											else
											if (type == 1) {
												Data.dataStrikeCopy(packetsCombined, i, length);
												writeStrike = true;
											}
											else
											if (type == 2) {
												// Types 2 and 4 both carry METAR/TAF text but use
												// different decoders, MetarTafEncoder and
												// MetarTafEncoderV2.
												Data.dataMetarTafInsert(MetarTafEncoder.decode(packetsCombined, i));
											}
											else
											if (type == 3) {
												// At most 256 bytes of the message are used,
												// followed by a terminating zero at index 256 or
												// lower, well inside the 512-byte buffer.
												System.arraycopy(packetsCombined, i, messageBuffer, 0, Math.min(length, 256));
												messageBuffer[Math.min(length, 256)] = '\0';
												final String msg = Util.byte2StrNullTerminated(messageBuffer);

												MainActivity.mainActivity.runOnUiThread(new Runnable() {
													public void run() {
														new AlertDialog.Builder(MainActivity.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
																.setTitle("Server Message")
																.setMessage(msg)
																.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
																	public void onClick(DialogInterface dialog, int whichButton) { // Do nothing.
																	}
																}).show();
													}
												});

											}
											else
											if (type == 4) {
												Data.dataMetarTafInsert(MetarTafEncoderV2.decode(packetsCombined, i));
											}
											else
											if (type == 5) {
												// GFS data is decoded into the map at once when a
												// map view exists, rather than written after the
												// loop like radar, IR and strike.
												Data.dataGFSCopy(packetsCombined, i, length);
												if (MovingMapView.movingMapView != null) {
													MovingMapView.movingMapView.gfsDecode();
												}
											}
											else
											if (type == 6) {
												Data.dataMinimaCopy(packetsCombined, i, length);
											}
											else
											if (type == 7) { // IR
												Data.dataIRCopy(packetsCombined, i, length, null);
												writeIR = true;
												// An IR packet whose first payload byte has 0x12 in
												// its top five bits is also copied as radar, and
												// radar storage is then written too.
												if ((Util.byte2Int(packetsCombined[i]) >> 3) == 0x12) {
													Data.dataRadarCopy(packetsCombined, i, length, null);
													writeRadar = true;
												}
											}
											decodedPackets++;
											// Decoded packets as a percent of the count from the
											// first pass, e.g. 3 of 12 gives 25%.
											MainActivity.internetDownloadMsg = String.format("Decoding Weather %d%%", decodedPackets*100/packets);

											i += length;
										}

										// All packets are stored before the GUI is refreshed once.
										MainActivity.refreshAllADLGui();

										if (i > 0) {
											MainActivity.mainActivity.runOnUiThread(new Runnable() {
												public void run() {
													new AlertDialog.Builder(MainActivity.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
															.setTitle("Download completed")
															.setMessage("Internet weather download completed.")
															.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
																public void onClick(DialogInterface dialog, int whichButton) { // Do nothing.
																}
															}).show();
												}
											});
										} else {
											MainActivity.mainActivity.runOnUiThread(new Runnable() {
												public void run() {
													new AlertDialog.Builder(MainActivity.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
															.setTitle("Download Error")
															.setMessage("No data received.")
															.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
																public void onClick(DialogInterface dialog, int whichButton) { // Do nothing.
																}
															}).show();
												}
											});
										}
									}
									// Each store touched by the loop is written exactly once,
									// after decoding, according to the flags set above.
									if (writeRadar) {
										Data.dataWriteRadar();
									}
									if (writeIR) {
										Data.dataWriteIR();
									}
									if (writeStrike) {
										Data.dataWriteStrike();
									}

									// The running flag is cleared only after the writes, so the
									// Start button returns once the data has been stored.
									MainActivity.internetDownloadRunning = false;

									MainActivity.mainActivity.runOnUiThread(new Runnable() {
										public void run() {
											if (MainActivity.downloadFragment != null) {
												MainActivity.downloadFragment.satRefresh();
											}
										}
									});
								}
							} else {
								// Cancelled before the request was sent: the streams are closed
								// and nothing is written.
								inputStream.close();
								outputStream.close();
								socket.close();
								return;
							}
						} catch (Exception e) {
							// Any I/O, decoding or interrupt failure ends the download here: the
							// flag is cleared, an error dialog is shown and the screen is
							// refreshed.
							Log.i("", "", e);
							MainActivity.internetDownloadRunning = false;
							MainActivity.mainActivity.runOnUiThread(new Runnable() {
								public void run() {
									new AlertDialog.Builder(MainActivity.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
											.setTitle("Download Error")
											.setMessage("Please verify your internet connection and try again.")
											.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int whichButton) { // Do nothing.
												}
											}).show();
									if (MainActivity.downloadFragment != null) {
										MainActivity.downloadFragment.satRefresh();
									}
								}
							});
						} finally {
							try {
								// The socket is closed on every exit path, including the early
								// returns on cancel; a failure while closing is ignored.
								if (socket != null) {
									socket.close();
								}
							} catch (Exception e) {
							}
						}
					}
				}.start();
			} else {
				// Runs on the calling thread with no download started; the flag stays false.
				new AlertDialog.Builder(MainActivity.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
						.setTitle("Login required")
						.setMessage("You have to enter your login on the CONFIG page before doing any downloads.")
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) { // Do nothing.
							}
						}).show();
			}
		}
	}

	/**
	 * Asks for confirmation, then has the ADL device start one satellite download. The label is
	 * the current data mode text when adlType is 5 and "Iridium" otherwise.
	 */
	void buttonRequestSingleDownload() {
		new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK)
				.setTitle(String.format("Single %s Download?",MainActivity.adlType == 5 ? MainActivity.dataModeTextFragments[MainActivity.dataMode] : "Iridium"))
				.setMessage(String.format("Really start a single download via %s?",MainActivity.adlType == 5 ? MainActivity.dataModeTextFragments[MainActivity.dataMode] : "Iridium"))
				.setPositiveButton(String.format("Single %s Download",MainActivity.adlType == 5 ? MainActivity.dataModeTextFragments[MainActivity.dataMode] : "Iridium"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The state is set and the screen refreshed before the message is queued.
						// satRefresh also hides the request buttons while "SAT:REQ" is still in
						// the WLAN queue.
						MainActivity.sbdMode = MainActivity.SBD_MODE_MANUAL;
						MainActivity.sbdRequestState = MainActivity.SBD_SENDING;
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
	 * Same confirmation flow as the single download, but it switches the device to automatic mode
	 * with "SAT:AUTO".
	 */
	void automaticDownloadStart() {
		new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK)
				.setTitle(String.format("Start Automatic 15min %s Downloads?",MainActivity.adlType == 5 ? MainActivity.dataModeTextFragments[MainActivity.dataMode] : "Iridium"))
				.setMessage(String.format("Start automatic downloads via %s every 15 minutes? This service will run until terminated or the ADL device is switched off",MainActivity.adlType == 5 ? MainActivity.dataModeTextFragments[MainActivity.dataMode] : "Iridium"))
				.setPositiveButton(String.format("Automatic %s Downloads",MainActivity.adlType == 5 ? MainActivity.dataModeTextFragments[MainActivity.dataMode] : "Iridium"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Only the mode changes here; sbdRequestState is left as it was.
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
	 * One Stop button serves both kinds of download. The dialog text and the action depend on
	 * whether an internet download is running at the moment it is shown.
	 */
	void buttonStopDownload() {
		String msg;
		if (MainActivity.internetDownloadRunning) {
			msg = "Really stop the current download?";
		}
		else {
			msg = "Really stop the current download? Some packets might already be in the queue and can not always be cancelled.";
		}
		new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK)
				.setTitle("Stop download?")
				.setMessage(msg)
				.setPositiveButton("Stop download", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// For an internet download, clearing the flag is enough: the thread
						// notices it at its next check and stops.
						if (MainActivity.internetDownloadRunning) {
							MainActivity.internetDownloadRunning = false;
						}
						else {
							// For device downloads the local state returns to manual and idle
							// first, so satRefresh shows the request buttons again, and then
							// "SAT:STOP" is queued for the device.
							MainActivity.sbdMode = MainActivity.SBD_MODE_MANUAL;
							MainActivity.sbdRequestState = MainActivity.SBD_IDLE;
							satRefresh();
							WLAN.sendMessageAction("SAT:STOP\n");
						}

						// Posted to the UI thread so the map is repainted together with the
						// download screen.
						MainActivity.mainActivity.runOnUiThread(new Runnable() {
							public void run() {
								if (MainActivity.downloadFragment != null) {
									MainActivity.downloadFragment.satRefresh();
								}
								if (MovingMapView.movingMapView != null) {
									MovingMapView.movingMapView.invalidate();
								}
							}
						});
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) { // Do nothing.
					}
				})
				.setIcon(android.R.drawable.ic_dialog_alert)
				.show();
	}

	/**
	 * Writes a weather request into the caller's 512-byte buffer and returns how many bytes were
	 * used. Layout: version, 0, request type, 2-byte id, user length and bytes, password length
	 * and bytes, 3+3 byte GPS position, then the product block, the airport count and 4 bytes per
	 * airport.
	 */
	static int encodeWeatherRequest(byte[] buffer512) {
		int offs = 0;

		// A random id that is reduced modulo 65520 and raised by 16, so it fits the two bytes
		// written next.
		int requestUniqueId = ((Math.abs(new Random().nextInt()) % 65520) + 16);

		buffer512[offs++] = (byte)MainActivity.iPadSoftwareComVersion;
		buffer512[offs++] = 0;

		buffer512[offs++] = (byte)SEND_WEATHER_APP;
		buffer512[offs++] = (byte)(requestUniqueId / 256);
		buffer512[offs++] = (byte)(requestUniqueId % 256);

		// Only the first Util.strlen bytes of the user are copied, after a single length byte.
		buffer512[offs++] = (byte)Util.strlen(Data.user);
		System.arraycopy(Data.user,0,buffer512,offs,Util.strlen(Data.user));
		// Recomputes offs from the fixed 6-byte head instead of adding the user length to it,
		// giving the same position.
		offs = 6+Util.strlen(Data.user);
		buffer512[offs++] = (byte)Util.strlen(Data.pass);
		System.arraycopy(Data.pass,0,buffer512,offs,Util.strlen(Data.pass));
		offs += Util.strlen(Data.pass);

		// The GPS position is always sent, whatever the product choice.
		encodeLatitude3Bytes(MainActivity.gpsLatitude, buffer512, offs);
		offs += 3;
		encodeLongitude3Bytes(MainActivity.gpsLongitude, buffer512, offs);
		offs += 3;

		if (Data.satEuropeSpecify == 1) {
			// Product flags packed into one byte: radar from bit 4, IR bit 3, strike bit 2, minima
			// bit 0. With the radar spinner on, radar 2 and the others 1 give 0x20 + 0x08 + 0x04 +
			// 0x01 = 0x2D.
			buffer512[offs++] = (byte)((Data.satRadar << 4) + (Data.satIR << 3) + (Data.satStrike << 2) + Data.satMinima);

			boolean requestGFS = Data.satGFS > 0;
			if (requestGFS) {
				// A gfsPatchTimestampMinute of 0 or more means a GFS patch is already loaded. GFS
				// is then requested again only if that patch is too old, lacks the wanted levels,
				// or does not cover the route.
				if (MovingMapView.gfsPatchTimestampMinute >= 0) { // Only if already available
					requestGFS = false;
					// The stored year is offset from 2000; both times are turned into minutes
					// since 2000 so they can be subtracted.
					int timestampGFSSince2000 = Util.date2MinutesSince2000(MovingMapView.gfsPatchTimestampYear + 2000, MovingMapView.gfsPatchTimestampMonth, MovingMapView.gfsPatchTimestampDay, MovingMapView.gfsPatchTimestampHour, MovingMapView.gfsPatchTimestampMinute);
					int currentSince2000 = Util.date2MinutesSince2000(MainActivity.getUTCYear(), MainActivity.getUTCMonth(), MainActivity.getUTCDay(), MainActivity.getUTCHour(), MainActivity.getUTCMinutes());
					// A patch more than 120 minutes older than the current UTC time is requested
					// again.
					if (currentSince2000 - timestampGFSSince2000 > 120) { // Old -> Update
						requestGFS = true;
					}
					// The loaded patch covers levels gfsStartLevel up to gfsStartLevel +
					// gfsLevelCount - 1. Stored start 2 with count 3 covers 2 to 4, so a wanted
					// stop level of 5 gives 2 + 3 <= 5 and triggers a new request.
					if (MovingMapView.gfsStartLevel > Data.satGFSStartLevel || MovingMapView.gfsStartLevel + MovingMapView.gfsLevelCount <= Data.satGFSStopLevel) { // Not the required levels
						requestGFS = true;
					}
					{
						// Box around the current position and the remaining flight plan waypoints,
						// from the active one on (from 0 when none is active).
						double minLat = MainActivity.gpsLatitude;
						double maxLat = MainActivity.gpsLatitude;
						double minLon = MainActivity.gpsLongitude;
						double maxLon = MainActivity.gpsLongitude;
						for (int i = Math.max(Data.fplActiveWpt,0); i < Data.fplLength; i++) {
							minLat = Math.min(minLat, Data.fplLat[i]);
							maxLat = Math.max(maxLat, Data.fplLat[i]);
							minLon = Math.min(minLon, Data.fplLon[i]);
							maxLon = Math.max(maxLon, Data.fplLon[i]);
						}
						// The patch reaches from its top-left corner down by gfsHeight *
						// gfsPatchScale and right by gfsWidth * gfsPatchScale; the route leaving
						// that area on any side triggers a new request.
						if (maxLat > MovingMapView.gfsLetTopCornerLatitude) {
							requestGFS = true;
						} else
						if (minLat < MovingMapView.gfsLetTopCornerLatitude - MovingMapView.gfsHeight * MovingMapView.gfsPatchScale) {
							requestGFS = true;
						} else
						if (minLon < MovingMapView.gfsLetTopCornerLongitude) {
							requestGFS = true;
						} else
						if (maxLon > MovingMapView.gfsLetTopCornerLongitude + MovingMapView.gfsWidth * MovingMapView.gfsPatchScale) {
							requestGFS = true;
						}
					}
				}
			}
			// The GFS byte holds the start level in the high nibble and the stop level in the low
			// one; 0xff means no GFS this time.
			if (requestGFS) {
				buffer512[offs++] = (byte)((Data.satGFSStartLevel << 4) + Data.satGFSStopLevel);
			}
			else {
				buffer512[offs++] = (byte)0xff; // -1
			}
			// Route points are sent only when at least one product needs them; otherwise a zero
			// count is written.
			if(Data.satRadar > 0 || Data.satStrike > 0 || Data.satGFS > 0 || Data.satMinima > 0) {
				ArrayList<double[]> fpl = new ArrayList<double[]>();
				// The current position is added only while a waypoint is active, ahead of the
				// remaining waypoints.
				if (Data.fplActiveWpt >= 0) {
					fpl.add(new double[]{MainActivity.gpsLatitude, MainActivity.gpsLongitude});
				}
				for (int i = Math.max(Data.fplActiveWpt, 0); i < Data.fplLength; i++) {
					fpl.add(new double[]{Data.fplLat[i], Data.fplLon[i]});
				}
				// The list is passed through FPLFilter before its size is written, so the count
				// and the points encoded below come from the filtered list.
				FPLFilter.filter(fpl);
				buffer512[offs++] = (byte)fpl.size();
				for (int i = 0; i < fpl.size(); i++) {
					encodeLatitude3Bytes(fpl.get(i)[0], buffer512, offs);
					offs += 3;
					encodeLongitude3Bytes(fpl.get(i)[1], buffer512, offs);
					offs += 3;
				}
			} else {
				buffer512[offs++] = (byte)0x00; // No FPL
			}
		} else {
			// Without the specify option a single byte with the top bit set carries the low 7 bits
			// of Data.region, replacing the whole product and route block.
			buffer512[offs++] = (byte)(0x80 + (Data.region & 0x7f));
		}

		// Number of METAR/TAF airports that follow, 4 bytes each.
		buffer512[offs++] = (byte)Data.satLength;

		for (int i=0; i<Data.satLength; i++) {
			// The four letters of the ICAO code form a base-26 number with A as 0, which is then
			// shifted by two base-96 digits for the METAR and TAF codes.
			long encoded = 0;
			for (int j=0; j<4; j++) {
				encoded = encoded*26 + (Data.satICAOCodes[i][j]-'A');
			}
			encoded *= 96;

			// Code 0 means no METAR wanted, 1 means wanted with none stored, and 2 to 95 carry the
			// timestamp of the stored METAR for that airport, the last match in the list.
			int metarEncodedTimestamp = 0;
			if (Data.satMetar[i] > 0) {
				for (int j = 0; j < Data.metarTafLength; j++) {
					if (new String(Data.metarTafData[j]).startsWith("METAR")) {
						String icaoTmp = Util.metGetIcao(new String(Data.metarTafData[j]));
						if (new String(Data.satICAOCodes[i]).equals(icaoTmp)) {
							int metarTimestampMinutes = Util.metGetTimestamp(new String(Data.metarTafData[j]));
							// Timestamp minutes folded into 2..95: 125 minutes gives 125 / 5 = 25,
							// then 25 % 94 + 2 = 27.
							metarEncodedTimestamp = (metarTimestampMinutes / 5) % 94 + 2;
						}
					}
				}
				if (metarEncodedTimestamp == 0) {
					metarEncodedTimestamp = 1;
				}
			}
			encoded += metarEncodedTimestamp;
			encoded *= 96;

			int tafEncodedTimestamp = 0;
			// Same coding as for METAR, applied to stored reports that start with "TAF".
			if (Data.satTaf[i] > 0) {
				for (int j = 0; j < Data.metarTafLength; j++) {
					if (new String(Data.metarTafData[j]).startsWith("TAF")) {
						String icaoTmp = Util.metGetIcao(new String(Data.metarTafData[j]));
						if (new String(Data.satICAOCodes[i]).equals(icaoTmp)) {
							int TAFTimestampMinutes = Util.metGetTimestamp(new String(Data.metarTafData[j]));
							tafEncodedTimestamp = (TAFTimestampMinutes / 5) % 94 + 2;
						}
					}
				}
				if (tafEncodedTimestamp == 0) {
					tafEncodedTimestamp = 1;
				}
			}
			encoded += tafEncodedTimestamp;

			// The largest value is below 26^4 * 96 * 96 = 4,211,490,816, which fits an unsigned
			// 32-bit field; that is why a long is used.
			Util.write4ByteBigEndianUnsignedInt(buffer512, offs, encoded);
			offs += 4;
		}

		// offs is the total request length, sent by the caller as the 2-byte prefix.
		return offs;
	}

	/**
	 * Rebuilds the whole screen from static state and is safe to call before the view exists.
	 * Every setSelection here matches a Data value, so the spinner listeners treat it as no
	 * change.
	 */
	public void satRefresh() {
		if (getView() != null) {
			// In the WRONG_WLAN state the specify spinner is free and shows Data.satEuropeSpecify.
			// In every other state it is forced to 1 and covered by an overlay.
			if  (MainActivity.wlanStreamsState == MainActivity.WLAN_STREAM_WRONG_WLAN) {
				((Spinner)getView().findViewById(R.id.spinner_europe_specify)).setSelection(Data.satEuropeSpecify);
				getView().findViewById(R.id.satEuropeSpecifyAlphaLayer).setVisibility(View.GONE);
				getView().findViewById(R.id.satEuropeSpecifyAlphaLayerLabel).setVisibility(View.GONE);
			}
			else {
				((Spinner)getView().findViewById(R.id.spinner_europe_specify)).setSelection(1);
				getView().findViewById(R.id.satEuropeSpecifyAlphaLayer).setVisibility(View.VISIBLE);
				getView().findViewById(R.id.satEuropeSpecifyAlphaLayerLabel).setVisibility(View.VISIBLE);
			}

			// Any non-zero radar value shows as "on", matching the radar listener's on/off test.
			if (Data.satRadar == 0) {
				((Spinner)getView().findViewById(R.id.spinner_radar)).setSelection(0);
			}
			else {
				((Spinner)getView().findViewById(R.id.spinner_radar)).setSelection(1);
			}

			((Spinner)getView().findViewById(R.id.spinner_gfs)).setSelection(Data.satGFS);
			((Spinner)getView().findViewById(R.id.spinner_gfs_startlevel)).setSelection(Data.satGFSStartLevel);
			((Spinner)getView().findViewById(R.id.spinner_gfs_stoplevel)).setSelection(Data.satGFSStopLevel);
			if (Data.satGFS > 0) {
				getView().findViewById(R.id.satGFSLevelAlphaLayer).setVisibility(View.GONE);
			} else {
				getView().findViewById(R.id.satGFSLevelAlphaLayer).setVisibility(View.VISIBLE);
			}

			// The adapter is told the data changed so the METAR/TAF rows are rebuilt from the
			// current Data.
			getView().findViewById(R.id.list_metarTaf).invalidate();
			((BaseAdapter)((ListView)getView().findViewById(R.id.list_metarTaf)).getAdapter()).notifyDataSetChanged();

			// A running internet download takes priority: progress text and Stop are shown, and
			// all request buttons are hidden.
			if (MainActivity.internetDownloadRunning) {
				getView().findViewById(R.id.satControlAlphaLayer).setVisibility(View.VISIBLE);
				getView().findViewById(R.id.satControlAlphaLayerLabel).setVisibility(View.VISIBLE);
				if (Data.satEuropeSpecify > 0) {
					getView().findViewById(R.id.satSpecifyAlphaLayer).setVisibility(View.GONE);
				}
				else {
					getView().findViewById(R.id.satSpecifyAlphaLayer).setVisibility(View.VISIBLE);
				}
				getView().findViewById(R.id.satSpecifyAlphaLayerLabel).setVisibility(View.GONE);
				((TextView)getView().findViewById(R.id.satControlProgressInternetLabel)).setVisibility(View.VISIBLE);
				((TextView)getView().findViewById(R.id.satControlProgressInternetLabel)).setText(MainActivity.internetDownloadMsg);
				getView().findViewById(R.id.satButtonStartInternetDownload).setVisibility(View.GONE);
				getView().findViewById(R.id.satButtonRequestStopDownload).setVisibility(View.VISIBLE);
				getView().findViewById(R.id.satButtonRequestSingleDownload).setVisibility(View.GONE);
				getView().findViewById(R.id.satButtonRequestAutomaticDownload).setVisibility(View.GONE);
			}
			else
			if  (MainActivity.wlanStreamsState == MainActivity.WLAN_STREAM_WRONG_WLAN) {
				// Only in the WRONG_WLAN state is the internet download button offered; the
				// satellite request buttons stay hidden.
				getView().findViewById(R.id.satControlAlphaLayer).setVisibility(View.GONE);
				getView().findViewById(R.id.satControlAlphaLayerLabel).setVisibility(View.GONE);
				if (Data.satEuropeSpecify > 0) {
					getView().findViewById(R.id.satSpecifyAlphaLayer).setVisibility(View.GONE);
					getView().findViewById(R.id.satSpecifyAlphaLayerLabel).setVisibility(View.GONE);
				}
				else {
					getView().findViewById(R.id.satSpecifyAlphaLayer).setVisibility(View.VISIBLE);
					getView().findViewById(R.id.satSpecifyAlphaLayerLabel).setVisibility(View.VISIBLE);
				}
				((TextView)getView().findViewById(R.id.satControlProgressInternetLabel)).setVisibility(View.GONE);
				getView().findViewById(R.id.satButtonStartInternetDownload).setVisibility(View.VISIBLE);
				getView().findViewById(R.id.satButtonRequestStopDownload).setVisibility(View.GONE);
				getView().findViewById(R.id.satButtonRequestSingleDownload).setVisibility(View.GONE);
				getView().findViewById(R.id.satButtonRequestAutomaticDownload).setVisibility(View.GONE);
			}
			else {
				// Connected to the device: the internet download button is hidden and either the
				// request buttons or Stop are shown.
				getView().findViewById(R.id.satButtonStartInternetDownload).setVisibility(View.GONE);

				// Requests are allowed only in manual mode with no request pending, and for
				// adlType 5 only while the GSM state is idle.
				boolean displayDownloadControls = MainActivity.sbdMode == MainActivity.SBD_MODE_MANUAL &&
						(MainActivity.sbdRequestState == MainActivity.SBD_IDLE || MainActivity.sbdRequestState == MainActivity.SBD_DONE) &&
						(MainActivity.adlType != 5 || MainActivity.gsmRequestState == MainActivity.GSM_IDLE);
				// Queued messages not yet sent override the state, so a pending "SAT:REQ" or
				// "SAT:AUTO" hides the buttons and a pending "SAT:STOP" shows them at once.
				if (WLAN.msgQueueActionContains("SAT:REQ\n") || WLAN.msgQueueActionContains("SAT:AUTO\n")) {
					displayDownloadControls = false;
				} else
				if (WLAN.msgQueueActionContains("SAT:STOP\n")) {
					displayDownloadControls = true;
				}

				if (displayDownloadControls) {
					getView().findViewById(R.id.satControlAlphaLayer).setVisibility(View.GONE);
					getView().findViewById(R.id.satControlAlphaLayerLabel).setVisibility(View.GONE);
					getView().findViewById(R.id.satSpecifyAlphaLayer).setVisibility(View.GONE);
					getView().findViewById(R.id.satSpecifyAlphaLayerLabel).setVisibility(View.GONE);
					((TextView) getView().findViewById(R.id.satControlProgressInternetLabel)).setVisibility(View.GONE);
					getView().findViewById(R.id.satButtonRequestStopDownload).setVisibility(View.GONE);
					getView().findViewById(R.id.satButtonRequestSingleDownload).setVisibility(View.VISIBLE);
					getView().findViewById(R.id.satButtonRequestAutomaticDownload).setVisibility(View.VISIBLE);
					((Button) getView().findViewById(R.id.satButtonRequestSingleDownload)).setText(String.format("Single %s Download", MainActivity.adlType == 5 ? MainActivity.dataModeTextFragments[MainActivity.dataMode] : "Iridium"));
					((Button) getView().findViewById(R.id.satButtonRequestAutomaticDownload)).setText(String.format("Auto %s Downloads", MainActivity.adlType == 5 ? MainActivity.dataModeTextFragments[MainActivity.dataMode] : "Iridium"));
				} else {
					getView().findViewById(R.id.satControlAlphaLayer).setVisibility(View.VISIBLE);
					getView().findViewById(R.id.satControlAlphaLayerLabel).setVisibility(View.VISIBLE);
					getView().findViewById(R.id.satSpecifyAlphaLayer).setVisibility(View.GONE);
					getView().findViewById(R.id.satSpecifyAlphaLayerLabel).setVisibility(View.GONE);
					((TextView) getView().findViewById(R.id.satControlProgressInternetLabel)).setVisibility(View.GONE);
					getView().findViewById(R.id.satButtonRequestStopDownload).setVisibility(View.VISIBLE);
					getView().findViewById(R.id.satButtonRequestSingleDownload).setVisibility(View.GONE);
					getView().findViewById(R.id.satButtonRequestAutomaticDownload).setVisibility(View.GONE);
					// The Stop label names the kind of download to stop: single in manual mode,
					// automatic otherwise.
					if (MainActivity.sbdMode == MainActivity.SBD_MODE_MANUAL) {
						((Button) getView().findViewById(R.id.satButtonRequestStopDownload)).setText(String.format("Stop Single %s Download", MainActivity.adlType == 5 ? MainActivity.dataModeTextFragments[MainActivity.dataMode] : "Iridium"));
					} else {
						((Button) getView().findViewById(R.id.satButtonRequestStopDownload)).setText(String.format("Stop Auto 15min %s Downloads", MainActivity.adlType == 5 ? MainActivity.dataModeTextFragments[MainActivity.dataMode] : "Iridium"));
					}
				}
			}

			// The GFS controls are covered when the device reports a communication version below
			// 15, except in the WRONG_WLAN state where the request goes over the internet.
			if (MainActivity.adlSoftwareComVersion < 15 && MainActivity.wlanStreamsState != MainActivity.WLAN_STREAM_WRONG_WLAN) {
				getView().findViewById(R.id.satGFSAlphaLayer).setVisibility(View.VISIBLE);
				getView().findViewById(R.id.satGFSAlphaLayerLabel).setVisibility(View.VISIBLE);
			}
			else {
				getView().findViewById(R.id.satGFSAlphaLayer).setVisibility(View.GONE);
				getView().findViewById(R.id.satGFSAlphaLayerLabel).setVisibility(View.GONE);
			}

			// Device messages are hidden in the WRONG_WLAN state.
			if  (MainActivity.wlanStreamsState == MainActivity.WLAN_STREAM_WRONG_WLAN) {
				getView().findViewById(R.id.satLabelADLMessages).setVisibility(View.GONE);
				getView().findViewById(R.id.satMessagesTextView).setVisibility(View.GONE);
			}
			else {
				getView().findViewById(R.id.satLabelADLMessages).setVisibility(View.VISIBLE);
				getView().findViewById(R.id.satMessagesTextView).setVisibility(View.VISIBLE);
			}

		}
	}

	/**
	 * Joins all entries of MainActivity.messageData, one per line, into the message box.
	 */
	void messageRefresh() {
		String messages = "";
		for (int i=0; i<MainActivity.messageData.size(); i++) {
			messages += MainActivity.messageData.get(i) + "\n";
		}
		if (getView() != null) {
			EditText editText = (EditText) getView().findViewById(R.id.satMessagesTextView);
			editText.clearFocus();
			// Focus is cleared before the text is replaced, and setTextKeepState keeps the current
			// scroll and selection state while the text changes.
			editText.setTextKeepState(messages);
			editText.invalidate();
		}
	}

}
