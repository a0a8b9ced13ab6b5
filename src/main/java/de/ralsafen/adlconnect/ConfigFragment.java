/*
 * Runs the settings screen of the app. It inflates a phone or tablet layout and attaches listeners
 * to the region, data mode, callsign, tracking, firmware and hardware controls. sysUpdate then
 * copies shared state from the static Data and MainActivity fields into the widgets. User edits
 * flow the other way: listeners write into Data fields or MainActivity flags, save them through
 * the Data write methods, and send newline-terminated text commands to the device through
 * WLAN.sendMessageAction. Every instance registers itself in MainActivity.configFragment, and
 * onStart must follow onCreateView because every listener finds its widget through getView(). An
 * options menu opens an expert dialog for connection settings or loads bundled sample data files.
 */
package de.ralsafen.adlconnect;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.view.menu.ActionMenuItemView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

/**
 * A support-library Fragment whose own fields hold only two dialogs and two sync markers. All
 * device and configuration values live in static fields of Data and MainActivity, so any instance
 * reads and writes the same state, and changes made elsewhere show up here only when sysUpdate is
 * called.
 */
public class ConfigFragment extends Fragment {
	
	/**
	 * Built anew each time the expert menu item is picked and stays null until then; sysUpdate
	 * checks it to decide whether expert fields exist to refresh. Nothing here clears it after
	 * dismiss, so it keeps pointing at the last dialog, and sysUpdate keeps writing into that
	 * dialog's fields.
	 */
	Dialog expertDialog;
	/**
	 * Reassigned on every press of the manual tracking button. The inner listeners read this field
	 * rather than a captured local, so they always act on the most recently built dialog.
	 */
	Dialog manualTrackingDialog;
	
	/**
	 * True while the stop-tracking confirmation is open. sysUpdate skips resyncing the tracking
	 * switch while it is set, so the switch can stay off even though
	 * MainActivity.trackingActivated is still true until the user confirms.
	 */
	boolean sysTrackingDialogOpen = false;
	/**
	 * The MainActivity.configSerial value that the hardware widgets were last loaded from.
	 * sysUpdate reloads them from Data whenever the two differ. A reload also requires
	 * configSerial to be 0 or more, so -1 can never match; setting -1, as the Cancel button does,
	 * forces the next sysUpdate to reload and discard unsaved edits.
	 */
	int currentDisplayConfigSerial = -1;
	
	/**
	 * The fragment argument representing the section number for a fragment.
	 */
	private static final String ARG_SECTION_NUMBER = "section_number";

	/**
	 * Returns a new instance of this fragment for the given section number.
	 */
	public static ConfigFragment newInstance(int sectionNumber) {
		ConfigFragment fragment = new ConfigFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Runs on every instantiation, including the no-argument construction the framework uses when
	 * it recreates fragments, and overwrites the static MainActivity.configFragment. Static
	 * callers therefore always reach the newest instance, not necessarily the one on screen.
	 */
	public ConfigFragment() {
		MainActivity.configFragment = this;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Without this call the framework never calls onCreateOptionsMenu for this fragment, and
		// the expert and sample-data items would not appear.
		setHasOptionsMenu(true);
		
		View rootView;
		// Both layouts must declare every view id looked up in onStart and sysUpdate. An id
		// missing from either layout makes findViewById return null, and the chained call on it
		// then throws on first use.
		if (MainActivity.isPhone()) {
			rootView = inflater.inflate(R.layout.config_main_phone, container,
					false);
		} else {
			rootView = inflater
					.inflate(R.layout.config_main_tablet, container, false);
		}
		
		return rootView;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void onStart() {
		// Listeners are attached here rather than in onCreateView, so they are attached again each
		// time the fragment starts. Each setter replaces the earlier listener on that view, so
		// they do not stack up. getView() is non-null here because onCreateView has already
		// returned the root view.
		super.onStart();

		((Spinner) getView().findViewById(R.id.spinner_region))
		.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView,
					View selectedItemView, int position, long id) {
				// Reads the spinner's own position rather than the position argument. Comparing it
				// with Data.region first means that when sysUpdate pushes Data.region into the
				// spinner and the listener fires, no second write happens.
				if (Data.region != ((Spinner) getView().findViewById(R.id.spinner_region))
						.getSelectedItemPosition()) {
					Data.region = ((Spinner) getView().findViewById(R.id.spinner_region))
							.getSelectedItemPosition();
					// The region is saved through the credentials write, together with user,
					// password and connection settings, not through the callsign or hardware
					// paths.
					Data.dataCredentialsWrite();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});
		
		((Button) getView().findViewById(R.id.sysAccountManage))
		.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Data.user is a null-terminated byte buffer. It is turned into a String and
				// URL-encoded so that spaces or symbols in the user name survive as a query
				// parameter of the page opened in the browser.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("https://www.avionics-vendor.example/login.jsp?u=%s",
						URLEncoder.encode(Util.byte2StrNullTerminated(Data.user)))));
				startActivity(browserIntent);
			}
		});
		
		((Button) getView().findViewById(R.id.sysAccountLogout))
		.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The destructive Logout action sits on the negative button and Cancel on the
				// positive one. The Cancel callback is empty, so backing out changes nothing.
				new AlertDialog.Builder(MainActivity.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
				.setTitle("Logout?")
				.setMessage("You will have to login again before you can continue using the app. Login usually requires Internet access, so please do not logout in flight.")
				.setPositiveButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						})
						.setNegativeButton("Logout",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// Only the password buffer is overwritten; Data.user stays
										// as it is. The credentials write must follow so the
										// cleared password also reaches storage before the login
										// dialog appears.
										Util.stringToByteNullTerminated("", Data.pass);
										Data.dataCredentialsWrite();
										MainActivity.mainActivity.showLoginDialog();
									}
								}).setIcon(android.R.drawable.ic_dialog_alert)
								.show();
			}
		});
		
		((Spinner) getView().findViewById(R.id.spinner_dataMode))
		.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView,
					View selectedItemView, int position, long id) {
				// The change is sent only when the reported connection state is WLAN_UNKNOWN_WLAN
				// or higher in the constant order. Otherwise the user is told that no device is
				// connected and MainActivity.dataMode keeps its old value, although the spinner
				// keeps showing the new row until sysUpdate rebuilds the list.
				if (MainActivity.wlanState >= MainActivity.WLAN_UNKNOWN_WLAN) {
					// Spinner rows map to device data modes with an offset. adlType 5 lists every
					// mode starting at 0, while every other type starts at mode 2. Example: on a
					// device of another type, row 1 gives mode 3, and sysUpdate maps mode 3 back
					// to row 1 by subtracting 2.
					int dataModeSelection = ((Spinner) getView().findViewById(R.id.spinner_dataMode))
							.getSelectedItemPosition() + (MainActivity.adlType == 5 ? 0 : 2);
					// The mode is sent only when it differs from MainActivity.dataMode, so
					// restoring the current row after an adapter rebuild does not resend it.
					if (dataModeSelection != MainActivity.dataMode) {
						MainActivity.dataMode = dataModeSelection;
						// Formatting with Locale.US keeps the number in ASCII digits whatever the
						// phone's locale. Example: mode 3 produces SET:DATAMODE,3 followed by a
						// newline.
						WLAN.sendMessageAction(String.format(Locale.US, "SET:DATAMODE,%d\n", MainActivity.dataMode));
					}
				} else {
					new AlertDialog.Builder(
							MainActivity.mainActivity,
							AlertDialog.THEME_DEVICE_DEFAULT_DARK)
							.setTitle("No ADL device conntected")
							.setMessage(
									"This configuration can not be altered because no ADL device is connected.")
							.setPositiveButton("Ok",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
										}
									}).show();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});

		((Spinner) getView().findViewById(R.id.spinner_callsignMode))
		.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView,
					View selectedItemView, int position, long id) {
				// Like the region listener, this compares before writing, so a selection pushed
				// back by sysUpdate changes nothing. Unlike the region, nothing is saved here: the
				// change is kept only in Data.callsignMode and marked by incrementing
				// MainActivity.callsignSerial.
				if (Data.callsignMode != ((Spinner) getView().findViewById(R.id.spinner_callsignMode))
						.getSelectedItemPosition()) {
					Data.callsignMode = ((Spinner) getView().findViewById(R.id.spinner_callsignMode))
							.getSelectedItemPosition();
					MainActivity.callsignSerial+=1;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});

		((EditText) getView().findViewById(R.id.sysEditCallsign))
		.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				// The keyboard's Search or Done action, or a hardware Enter key-down, ends the
				// input. The event argument can be null for soft-keyboard actions, which is why it
				// is checked before any key data is read.
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| actionId == EditorInfo.IME_ACTION_DONE
						|| event != null
						&& event.getAction() == KeyEvent.ACTION_DOWN
						&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					// Shift+Enter is left unhandled. The method then returns false, and the
					// framework applies its default handling to the key.
					if (event == null || !event.isShiftPressed()) {
						// the user is done typing.
						handled = true;

						String newCallsign = ((EditText) getView().findViewById(R.id.sysEditCallsign))
								.getText().toString().trim();
						// The trimmed text is compared with the stored callsign before any
						// cleanup. When they match, nothing is stored, no serial moves and only
						// the keyboard is hidden.
						if (!newCallsign
								.equals(Util
										.byte2StrNullTerminated(Data.callsign2))) {

							// Truncation to eight characters happens before illegal characters are
							// removed, so the stored result can be shorter than eight. Example:
							// 'AB-CD-EF-GH' is cut to 'AB-CD-EF' and then filtered down to
							// 'ABCDEF'.
							if (newCallsign.length() > 8) {
								newCallsign = newCallsign.substring(0, 8);
							}
							// Uppercasing comes first so that lowercase letters pass the A-Z test
							// below. The second trim drops any trailing space that the truncation
							// left at the end.
							newCallsign = newCallsign.toUpperCase().trim();
							// Keeps only A-Z, 0-9 and underscore, deleting every other character
							// in place. Example: ' n-12 ab' trims and uppercases to 'N-12 AB',
							// then loses the '-' and the inner space to become 'N12AB'.
							for (int i = 0; i < newCallsign.length(); i++) {
								if ((newCallsign.charAt(i) < 'A' || newCallsign
										.charAt(i) > 'Z')
										&& (newCallsign.charAt(i) < '0' || newCallsign
												.charAt(i) > '9')
												&& newCallsign.charAt(i) != '_') {
									newCallsign = newCallsign.substring(0, i)
											+ newCallsign.substring(i + 1,
													newCallsign.length());
									// Stepping back keeps i on the character that has just moved
									// into the deleted slot. Without it, when two illegal
									// characters follow each other the second one would be skipped
									// and kept.
									i--;
								}
							}

							// The cleaned text is written both into Data.callsign2 and back into
							// the field, so the user sees exactly what was stored.
							Util.stringToByteNullTerminated(newCallsign,
									Data.callsign2);
							((EditText) getView().findViewById(R.id.sysEditCallsign)).setText(newCallsign);
							// callsignSerial moves on every accepted change. When
							// adlSoftwareComVersion is 30 or lower, credentialsSerial also moves,
							// so both serials advance together in that case.
							MainActivity.callsignSerial += 1;
							if (MainActivity.adlSoftwareComVersion <= 30)
								MainActivity.credentialsSerial += 1;
							// Saves the callsign, then sysUpdate refreshes the screen. sysUpdate
							// leaves this field alone while it still has focus, so the cleaned
							// text set above stays in place.
							Data.dataCallsignWrite();
							sysUpdate();
						}

						// Hides the keyboard for every accepted Done or Enter, even when the
						// callsign was unchanged.
						InputMethodManager imm = (InputMethodManager) MainActivity.mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(((EditText) getView().findViewById(R.id.sysEditCallsign)).getWindowToken(), 0);
					}

				}
				return handled;
			}
		});

		((Switch) getView().findViewById(R.id.sysTrackingOnOff))
		.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Only WLAN_UNKNOWN_WLAN blocks the change. The dialog leaves the switch in its
				// new position, and the next sysUpdate puts it back to match
				// MainActivity.trackingActivated.
				if (MainActivity.wlanState == MainActivity.WLAN_UNKNOWN_WLAN) {
					new AlertDialog.Builder(
							MainActivity.mainActivity,
							AlertDialog.THEME_DEVICE_DEFAULT_DARK)
							.setTitle("No ADL device connected")
							.setMessage(
									"The tracking configuration can not be altered because no ADL device is connected. Please try again when connected.")
							.setPositiveButton("Ok",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
										}
									}).show();
				} else {
					boolean checked = ((Switch) getView().findViewById(R.id.sysTrackingOnOff))
							.isChecked();
					// This guard makes the setChecked calls from sysUpdate harmless: by then the
					// switch already equals trackingActivated, so no command goes out.
					if (checked != MainActivity.trackingActivated) {
						if (checked) {
							MainActivity.trackingActivated = true;
							// Turning tracking on needs no confirmation. The flag is set before
							// the command is sent, so a following sysUpdate finds the switch and
							// the flag in agreement and leaves the switch on.
							WLAN.sendMessageAction("LOG:AUTO\n");
						} else {
							// Set before the dialog is shown, so that sysUpdate leaves the switch
							// in its off position while trackingActivated is still true.
							sysTrackingDialogOpen = true;
							new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK)
							.setTitle("Stop Tracking?")
							.setMessage(
									"Really stop tracking permanently?")
									.setPositiveButton(
											"Stop Tracking",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													// Only on confirmation is trackingActivated cleared
													// and LOG:STOP sent. The switch already shows off,
													// so no widget change is needed here.
													MainActivity.trackingActivated = false;
													WLAN.sendMessageAction("LOG:STOP\n");
													sysTrackingDialogOpen = false;
												}
											})
											.setNegativeButton(
													"Cancel",
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int which) {
															// Cancel only clears the flag. The next sysUpdate
															// then finds the switch off while trackingActivated
															// is true, and turns the switch back on.
															sysTrackingDialogOpen = false;
														}
													})
													.setIcon(
															android.R.drawable.ic_dialog_alert)
															.show();
						}
					}
				}
			}
		});

		((Button) getView().findViewById(R.id.configTrackingManualButton))
		.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// A new dialog is inflated on every press, so text typed in an earlier dialog is
				// not carried over.
				manualTrackingDialog = new Dialog(getActivity());
				if (MainActivity.isPhone())
					manualTrackingDialog.setContentView(R.layout.config_manual_tracking_phone);
				else
					manualTrackingDialog.setContentView(R.layout.config_manual_tracking_tablet);

				manualTrackingDialog.setTitle("Manual Tracking");
				manualTrackingDialog.getWindow().setBackgroundDrawableResource(R.color.applicationBG);
				// Sizes are given in dp and scaled to pixels by MainActivity.DP, then cast down to
				// int. Example: with DP 2.0 the phone dialog is 620 by 560 pixels and the tablet
				// dialog 1320 by 800.
				if (MainActivity.isPhone())
					manualTrackingDialog.getWindow().setLayout(
							(int) (310 * MainActivity.DP),
							(int) (280 * MainActivity.DP));
				else
					manualTrackingDialog.getWindow().setLayout(
							(int) (660 * MainActivity.DP),
							(int) (400 * MainActivity.DP));
				// Keeps the soft keyboard closed when the dialog opens; it appears only once the
				// message field is tapped.
				manualTrackingDialog.getWindow()
				.setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				((EditText) manualTrackingDialog
						.findViewById(R.id.sysManualTrackingBody))
						.addTextChangedListener(new TextWatcher() {
							// Recounts the whole text after every edit and shows it against 160.
							// The count is the number of Java chars in the field.
							public void afterTextChanged(Editable s) {
								int size = ((EditText) manualTrackingDialog
										.findViewById(R.id.sysManualTrackingBody))
										.getText().length();
								((TextView) manualTrackingDialog
										.findViewById(R.id.sysManualTrackingBodyLabel))
										.setText("Tracking Message (" + size
												+ "/160)");
							}

							public void beforeTextChanged(CharSequence s,
									int start, int count, int after) {

							}

							public void onTextChanged(CharSequence s,
									int start, int before, int count) {
							}
						});
				((Button) manualTrackingDialog
						.findViewById(R.id.sysManualTrackingButtonSend))
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Sending is refused only in WLAN_UNKNOWN_WLAN. Every other
								// connection state hands the text to WLAN.
								if (MainActivity.wlanState == MainActivity.WLAN_UNKNOWN_WLAN) {
									new AlertDialog.Builder(
											MainActivity.mainActivity,
											AlertDialog.THEME_DEVICE_DEFAULT_DARK)
											.setTitle("No ADL device conntected")
											.setMessage(
													"The tracking message can not be sent because no ADL device is connected. Please try again when connected.")
											.setPositiveButton(
													"Ok",
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int whichButton) {
														}
													}).show();
								} else {
									// The whole field is sent as it is, with no trimming, so
									// leading or trailing spaces are part of the message and of
									// its length.
									String body = ((EditText) manualTrackingDialog
											.findViewById(R.id.sysManualTrackingBody))
											.getText().toString();
									// The body length comes before the newline and the body
									// follows with no terminator. Example: 'Hello' becomes
									// SEND:LOG,5, a newline, then Hello. The length counts Java
									// chars, not encoded bytes.
									WLAN.sendMessageAction(String.format(
											"SEND:LOG,%d\n%s", body
											.length(), body));
									((EditText) manualTrackingDialog
											.findViewById(R.id.sysManualTrackingBody))
											.setText("");
									((TextView) manualTrackingDialog
											.findViewById(R.id.sysManualTrackingBodyLabel))
											.setText("Manual Tracking Message (0/160)");
									// After sending, the field and counter are cleared and the
									// keyboard is hidden using the field's window token. The
									// dialog is then dismissed before the notice appears.
									InputMethodManager imm = (InputMethodManager) MainActivity.mainActivity
											.getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(
											((EditText) manualTrackingDialog
													.findViewById(R.id.sysManualTrackingBody))
													.getWindowToken(), 0);
									manualTrackingDialog.dismiss();
									// The notice is built on MainActivity.mainActivity, so it does
									// not depend on the manual tracking dialog that was just
									// dismissed.
									new AlertDialog.Builder(
											MainActivity.mainActivity,
											AlertDialog.THEME_DEVICE_DEFAULT_DARK)
											.setTitle(
													"Sending Manual Tracking Message")
													.setMessage(
															"Your message will be transmitted to the ADL device. You can follow the sending process at the bottom of the Update WX page.")
															.setPositiveButton(
																	"Ok",
																	new DialogInterface.OnClickListener() {
																		public void onClick(
																				DialogInterface dialog,
																				int whichButton) {
																		}
																	}).show();
								}
							}
						});

				((Button) manualTrackingDialog
						.findViewById(R.id.sysManualTrackingButtonClose))
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Close throws away any typed message; nothing is sent. The
								// keyboard is hidden first, while the field's window is still
								// attached.
								InputMethodManager imm = (InputMethodManager) MainActivity.mainActivity
										.getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(
										((EditText) manualTrackingDialog
												.findViewById(R.id.sysManualTrackingBody))
												.getWindowToken(), 0);
								manualTrackingDialog.dismiss();
							}
						});
				// show() is called only after every listener is attached, so the buttons respond
				// from the first tap.
				manualTrackingDialog.show();
			}
		});

		((Button) getView().findViewById(R.id.sysFirmwareButtonStartStop))
		.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles MainActivity.adlFlashUpdating. The sysUpdate call right after switches
				// the firmware panel to the progress view and hides this button while the flag is
				// true. The dialog only informs; closing it does not stop the update.
				MainActivity.adlFlashUpdating = !MainActivity.adlFlashUpdating;
				sysUpdate();
				new AlertDialog.Builder(
						MainActivity.mainActivity,
						AlertDialog.THEME_DEVICE_DEFAULT_DARK)
						.setTitle("Updating ADL Firmware")
						.setMessage(
								"Please DISCONNECT all other devices from the ADL WiFi. Please do not close the app while the updating is running. This will take several minutes. If the process is interrupted you will have to start over gain.")
								.setPositiveButton("Ok",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
											}
										})
										.show();
			}
		});

		((Button) getView().findViewById(R.id.sysHardwareSaveAndReboot))
		.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in this order. A WiFi mode row of 2 or more when
				// adlSoftwareComVersion is below 30 is rejected. Row 2 on version 46 or later with
				// a key shorter than 8 characters after trimming is rejected. Anything else goes
				// to the confirmation. Example: version 46, row 2, key 'abc' fails the second
				// check.
				if ((MainActivity.adlSoftwareComVersion < 30) &&
						(((Spinner) getView().findViewById(R.id.spinner_hardwareWiFiMode))
								.getSelectedItemPosition() >= 2)) {
					new AlertDialog.Builder(
							MainActivity.mainActivity,
							AlertDialog.THEME_DEVICE_DEFAULT_DARK)
							.setTitle(
									"WiFi Feature Not Supported")
									.setMessage(
											"Your firmware version does not support the WiFi Custom Access Point mode. Please update the firmware first.")
											.setPositiveButton(
													"Ok",
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int whichButton) {
														}
													}).show();
				} else if ((((Spinner) getView().findViewById(R.id.spinner_hardwareWiFiMode))
								.getSelectedItemPosition() == 2)
								&& (MainActivity.adlSoftwareComVersion >= 46
								&& ((EditText) getView().findViewById(R.id.sysEditHardwareWiFiKey))
								.getText().toString().trim().length() < 8)) {
					new AlertDialog.Builder(
							MainActivity.mainActivity,
							AlertDialog.THEME_DEVICE_DEFAULT_DARK)
							.setTitle(
									"WiFi Password Too Short")
									.setMessage(
											"The WiFi password must have at least 8 characters")
											.setPositiveButton(
													"Cancel and Verify Password",
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int whichButton) {
														}
													}).show();
				} else {
					// Nothing is read from the widgets until the user confirms, so every value
					// stored below reflects the widget state at that moment.
					new AlertDialog.Builder(
							getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK)
							.setTitle("Save and Reboot ADL?")
							.setMessage(
									"Really save a new ADL hardware configuration and reboot the ADL device if required?")
									.setPositiveButton("Save and Reboot ADL",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													// The spinner row is stored as the base value of the
													// output field. The switch bits are ORed on top only
													// for row 2 on version 34 or later. Every other row
													// stores the bare row number, which sysUpdate reads
													// back with a mask of 3.
													Data.hardwareRS232GDL90 = ((Spinner) getView().findViewById(R.id.spinner_hardwareRS232GDL90))
															.getSelectedItemPosition();
													if ((MainActivity.adlSoftwareComVersion >= 34)
															&& (Data.hardwareRS232GDL90 == 2)) {
														// There are two bit layouts. Up to version 43 the
														// five switches map to the PRE44 offsets. From
														// version 44 on they map to the POST44 offsets.
														// Example: with only the HB switch checked on
														// version 40, the field becomes 2 | (1 <<
														// GDL90_OFFSET_PRE44_HB).
														if (MainActivity.adlSoftwareComVersion <= 43) {
															Data.hardwareRS232GDL90 |= (((Switch) getView()
																	.findViewById(R.id.sysHardwareRS232GDL90_HB))
																	.isChecked() ? 1 : 0) << Data.GDL90_OFFSET_PRE44_HB;
															Data.hardwareRS232GDL90 |= (((Switch) getView()
																	.findViewById(R.id.sysHardwareRS232GDL90_GPS))
																	.isChecked() ? 1 : 0) << Data.GDL90_OFFSET_PRE44_GPS;
															Data.hardwareRS232GDL90 |= (((Switch) getView()
																	.findViewById(R.id.sysHardwareRS232GDL90_AHRS))
																	.isChecked() ? 1 : 0) << Data.GDL90_OFFSET_PRE44_AHRS;
															Data.hardwareRS232GDL90 |= (((Switch) getView()
																	.findViewById(R.id.sysHardwareRS232GDL90_TRAFFIC))
																	.isChecked() ? 1 : 0) << Data.GDL90_OFFSET_PRE44_TRAFFIC;
															Data.hardwareRS232GDL90 |= (((Switch) getView()
																	.findViewById(R.id.sysHardwareRS232GDL90_WX))
																	.isChecked() ? 1 : 0) << Data.GDL90_OFFSET_PRE44_WX;
														} else {
															// In the POST44 layout each switch is stored one
															// meaning along: HB goes to HB_GPS, GPS to AHRS,
															// AHRS to TRAFFIC and TRAFFIC to TRAFFIC360.
															// sysUpdate relabels the switches GPS, AI, TF, 360
															// and WX and reads them back with the same pairing,
															// so both sides must change together.
															Data.hardwareRS232GDL90 |= (((Switch) getView()
																	.findViewById(R.id.sysHardwareRS232GDL90_HB))
																	.isChecked() ? 1 : 0) << Data.GDL90_OFFSET_POST44_HB_GPS;
															Data.hardwareRS232GDL90 |= (((Switch) getView()
																	.findViewById(R.id.sysHardwareRS232GDL90_GPS))
																	.isChecked() ? 1 : 0) << Data.GDL90_OFFSET_POST44_AHRS;
															Data.hardwareRS232GDL90 |= (((Switch) getView()
																	.findViewById(R.id.sysHardwareRS232GDL90_AHRS))
																	.isChecked() ? 1 : 0) << Data.GDL90_OFFSET_POST44_TRAFFIC;
															Data.hardwareRS232GDL90 |= (((Switch) getView()
																	.findViewById(R.id.sysHardwareRS232GDL90_TRAFFIC))
																	.isChecked() ? 1 : 0) << Data.GDL90_OFFSET_POST44_TRAFFIC360;
															Data.hardwareRS232GDL90 |= (((Switch) getView()
																	.findViewById(R.id.sysHardwareRS232GDL90_WX))
																	.isChecked() ? 1 : 0) << Data.GDL90_OFFSET_POST44_WX;
														}
													}
													// Style rows that an older device does not accept
													// are pulled down in the widget before being read:
													// at most row 3 up to version 44, and at most row 4
													// up to version 47. Example: version 45 with row 5
													// selected is stored as 4.
													if (MainActivity.adlSoftwareComVersion <= 44 && ((Spinner) getView().findViewById(R.id.spinner_hardwareRS232GDL90Style)).getSelectedItemPosition()>3)
														((Spinner) getView().findViewById(R.id.spinner_hardwareRS232GDL90Style)).setSelection(3);
													else
														if (MainActivity.adlSoftwareComVersion <= 47 && ((Spinner) getView().findViewById(R.id.spinner_hardwareRS232GDL90Style)).getSelectedItemPosition()>4)
															((Spinner) getView().findViewById(R.id.spinner_hardwareRS232GDL90Style)).setSelection(4);
													Data.hardwareRS232GDL90Style = ((Spinner) getView()
															.findViewById(R.id.spinner_hardwareRS232GDL90Style))
															.getSelectedItemPosition();
													// Baud rate is stored as a row index, not as a rate;
													// sysUpdate selects the same index on reload.
													Data.hardwareRS232BaudRateIndex = ((Spinner) getView()
															.findViewById(R.id.spinner_hardwareRS232BaudRateIndex))
															.getSelectedItemPosition();
													// The WiFi output is encoded exactly like the RS232
													// one above, reading its own spinner and its own
													// five switches.
													Data.hardwareWiFiGDL90 = ((Spinner) getView().findViewById(R.id.spinner_hardwareWiFiGDL90))
															.getSelectedItemPosition();
													// The same version gates apply: bits only for row 2
													// on version 34 or later, and PRE44 or POST44
													// offsets split at version 44.
													if ((MainActivity.adlSoftwareComVersion >= 34)
															&& (Data.hardwareWiFiGDL90 == 2)) {
														if (MainActivity.adlSoftwareComVersion <= 43) {
															Data.hardwareWiFiGDL90 |= (((Switch) getView()
																	.findViewById(R.id.sysHardwareWiFiGDL90_HB))
																	.isChecked() ? 1 : 0) << Data.GDL90_OFFSET_PRE44_HB;
															Data.hardwareWiFiGDL90 |= (((Switch) getView()
																	.findViewById(R.id.sysHardwareWiFiGDL90_GPS))
																	.isChecked() ? 1 : 0) << Data.GDL90_OFFSET_PRE44_GPS;
															Data.hardwareWiFiGDL90 |= (((Switch) getView()
																	.findViewById(R.id.sysHardwareWiFiGDL90_AHRS))
																	.isChecked() ? 1 : 0) << Data.GDL90_OFFSET_PRE44_AHRS;
															Data.hardwareWiFiGDL90 |= (((Switch) getView()
																	.findViewById(R.id.sysHardwareWiFiGDL90_TRAFFIC))
																	.isChecked() ? 1 : 0) << Data.GDL90_OFFSET_PRE44_TRAFFIC;
															Data.hardwareWiFiGDL90 |= (((Switch) getView()
																	.findViewById(R.id.sysHardwareWiFiGDL90_WX))
																	.isChecked() ? 1 : 0) << Data.GDL90_OFFSET_PRE44_WX;
														} else {
															Data.hardwareWiFiGDL90 |= (((Switch) getView()
																	.findViewById(R.id.sysHardwareWiFiGDL90_HB))
																	.isChecked() ? 1 : 0) << Data.GDL90_OFFSET_POST44_HB_GPS;
															Data.hardwareWiFiGDL90 |= (((Switch) getView()
																	.findViewById(R.id.sysHardwareWiFiGDL90_GPS))
																	.isChecked() ? 1 : 0) << Data.GDL90_OFFSET_POST44_AHRS;
															Data.hardwareWiFiGDL90 |= (((Switch) getView()
																	.findViewById(R.id.sysHardwareWiFiGDL90_AHRS))
																	.isChecked() ? 1 : 0) << Data.GDL90_OFFSET_POST44_TRAFFIC;
															Data.hardwareWiFiGDL90 |= (((Switch) getView()
																	.findViewById(R.id.sysHardwareWiFiGDL90_TRAFFIC))
																	.isChecked() ? 1 : 0) << Data.GDL90_OFFSET_POST44_TRAFFIC360;
															Data.hardwareWiFiGDL90 |= (((Switch) getView()
																	.findViewById(R.id.sysHardwareWiFiGDL90_WX))
																	.isChecked() ? 1 : 0) << Data.GDL90_OFFSET_POST44_WX;
														}
													}
													// Unlike the RS232 style, the WiFi style row is
													// stored without clamping.
													Data.hardwareWiFiGDL90Style = ((Spinner) getView()
															.findViewById(R.id.spinner_hardwareWiFiGDL90Style))
															.getSelectedItemPosition();
													// The mode row is stored as it is. sysUpdate treats
													// rows 0, 1 and 2 differently when deciding which
													// WiFi fields to cover.
													Data.hardwareWiFiMode = ((Spinner) getView()
															.findViewById(R.id.spinner_hardwareWiFiMode))
															.getSelectedItemPosition();
													// SSID and key are trimmed, and each buffer is
													// written only when the text differs from what it
													// already holds, so unchanged values leave the byte
													// buffers untouched.
													String newSSID = ((EditText) getView()
															.findViewById(R.id.sysEditHardwareWiFiSSID))
															.getText().toString().trim();
													if (!(newSSID.equals(Util
															.byte2StrNullTerminated(Data.hardwareWiFiSSID)))) {
														Util.stringToByteNullTerminated(
																newSSID,
																Data.hardwareWiFiSSID);
													}
													String newKey = ((EditText) getView()
															.findViewById(R.id.sysEditHardwareWiFiKey))
															.getText().toString().trim();
													if (!(newKey.equals(Util
															.byte2StrNullTerminated(Data.hardwareWiFiKey)))) {
														Util.stringToByteNullTerminated(
																newKey,
																Data.hardwareWiFiKey);
													}
													// The mask spinner starts at 8 bits: row 0 means 8
													// and row 16 means 24. sysUpdate subtracts 8 to find
													// the row again.
													Data.hardwareWiFiMaskBits = ((Spinner) getView()
															.findViewById(R.id.spinner_hardwareWiFiMaskBits))
															.getSelectedItemPosition() + 8;
													// The channel is stored as the raw row. sysUpdate
													// forces row 0 whenever the channel is not editable,
													// so a hidden channel always saves as row 0.
													Data.hardwareWiFiChannel = ((Spinner) getView()
															.findViewById(R.id.spinner_hardwareWiFiChannel))
															.getSelectedItemPosition();
													// Setting configSerial one past adlConfigSerial
													// keeps configSerial >= adlConfigSerial, which keeps
													// the hardware panel enabled in sysUpdate. When it
													// differs from currentDisplayConfigSerial, the next
													// sysUpdate also reloads the widgets from the Data
													// values just written.
													MainActivity.configSerial = MainActivity.adlConfigSerial + 1;
													// REBOOT is the only command sent from this handler;
													// the values above are only placed into Data and the
													// serial here.
													WLAN.sendMessageAction("REBOOT\n");
												}
											})
									.setNegativeButton("Cancel",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
												}
											}).setIcon(android.R.drawable.ic_dialog_alert)
											.show();
				}
			}
		});

		((Button) getView().findViewById(R.id.sysHardwareCancel))
		.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Resetting to -1 makes sysUpdate reload every hardware widget from Data, so
				// unsaved edits are thrown away.
				currentDisplayConfigSerial = -1;
				sysUpdate();
			}
		});
		
		// Fills every widget from the shared state once all listeners are in place; configRefresh
		// follows.
		sysUpdate();
		configRefresh();
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void configRefresh() {
	
	}
	
	@Override  
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {  
        // Adds the expert configuration and sample-data items that onOptionsItemSelected handles.
        inflater.inflate(R.menu.config_menu, menu);  
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled items fall out of the switch and return true; any other id goes to the
		// superclass.
		switch (item.getItemId()) {
		case R.id.menu_config_expert_configuration:
			// Each pick builds a fresh dialog and stores it in expertDialog, replacing the earlier
			// one, whose listeners stay bound to its own views.
			expertDialog = new Dialog(getActivity());
			if (MainActivity.isPhone())
				expertDialog.setContentView(R.layout.config_expert_phone);
			else
				expertDialog.setContentView(R.layout.config_expert_tablet);

			expertDialog.setTitle("Expert Configuration");
			expertDialog.getWindow().setBackgroundDrawableResource(R.color.applicationBG);
			// Same dp scaling as the manual tracking dialog, but taller on both form factors.
			// Example: with DP 2.0 the phone dialog is 620 by 640 pixels.
			if (MainActivity.isPhone())
				expertDialog.getWindow().setLayout(
						(int) (310 * MainActivity.DP),
						(int) (320 * MainActivity.DP));
			else
				expertDialog.getWindow().setLayout(
						(int) (660 * MainActivity.DP),
						(int) (440 * MainActivity.DP));
			expertDialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

			((Button) expertDialog
					.findViewById(R.id.sysExpertButtonReconnect))
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Only asks WLAN to restart the device socket. The values in the
							// fields are not saved first; they are saved by Close, Done or focus
							// loss.
							WLAN.initRestartADLSocket();
						}
					});
			((Button) expertDialog
					.findViewById(R.id.sysExpertButtonRestoreDefaults))
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The defaults depend on the SSID the phone is currently on: a name
							// starting with the given prefix selects one SSID and host pair,
							// anything else the other. The fields are filled first and then copied
							// into Data, so the screen and the stored values match.
							if (WLAN.getSSID().startsWith("ADLConnect")) {
								((EditText) expertDialog
										.findViewById(R.id.sysExpertTextSSID))
										.setText("ADLConnect");
								((EditText) expertDialog
										.findViewById(R.id.sysExpertTextHost))
										.setText("192.168.1.254");
							} else {
								((EditText) expertDialog
										.findViewById(R.id.sysExpertTextSSID))
										.setText("ADL Connect");
								((EditText) expertDialog
										.findViewById(R.id.sysExpertTextHost))
										.setText("192.168.1.1");
							}
							((EditText) expertDialog
									.findViewById(R.id.sysExpertTextPort))
									.setText("5000");
							Util.stringToByteNullTerminated(
									((EditText) expertDialog
											.findViewById(R.id.sysExpertTextSSID))
											.getText().toString(),
									Data.wlanSSID);
							Util.stringToByteNullTerminated(
									((EditText) expertDialog
											.findViewById(R.id.sysExpertTextHost))
											.getText().toString(),
									Data.wlanHost);
							// The port is set to the numeric default directly rather than parsed
							// from the field just filled, and everything is saved through the
							// credentials write.
							Data.wlanPort = 5000;
							Data.dataCredentialsWrite();
						}
					});
			((Button) expertDialog.findViewById(R.id.sysExpertButtonUpdate))
			.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Sets the flashing flag without the notice that the firmware button shows,
					// then closes the dialog; sysUpdate shows the progress view on its next call.
					MainActivity.adlFlashUpdating = true;
					expertDialog.dismiss();
				}
			});

			((Button) expertDialog.findViewById(R.id.sysExpertButtonClose))
			.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The keyboard is hidden before dismiss, while the field's window is still
					// attached.
					InputMethodManager imm = (InputMethodManager) MainActivity.mainActivity
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(((EditText) expertDialog
							.findViewById(R.id.sysExpertTextSSID)).getWindowToken(), 0);
					expertDialog.dismiss();
					// The fields are read after dismiss; the views still hold their text, so SSID
					// and host are saved exactly as typed, without trimming.
					Util.stringToByteNullTerminated(((EditText) expertDialog
							.findViewById(R.id.sysExpertTextSSID)).getText()
							.toString(), Data.wlanSSID);
					Util.stringToByteNullTerminated(((EditText) expertDialog
							.findViewById(R.id.sysExpertTextHost)).getText()
							.toString(), Data.wlanHost);
					// Falls back to 5000 when the port text cannot be parsed. Example: an empty
					// field or 'abc' stores 5000, while '5001' stores 5001.
					int port = 5000;
					try {
						port = Integer
								.parseInt(((EditText) expertDialog
										.findViewById(R.id.sysExpertTextPort))
										.getText().toString());
					} catch (Exception exc) {
					}
					Data.wlanPort = port;
					Data.dataCredentialsWrite();
				}
			});
			((EditText) expertDialog.findViewById(R.id.sysExpertTextSSID))
			.setOnEditorActionListener(new OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v,
						int actionId, KeyEvent event) {
					boolean handled = false;
					// Same end-of-input rule as the callsign field, with Shift+Enter left to the
					// framework. The SSID is saved at once on Done or Enter.
					if (actionId == EditorInfo.IME_ACTION_SEARCH
							|| actionId == EditorInfo.IME_ACTION_DONE
							|| event != null
							&& event.getAction() == KeyEvent.ACTION_DOWN
							&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
						if (event == null || !event.isShiftPressed()) {
							// the user is done typing.
							handled = true;
							Util.stringToByteNullTerminated(((EditText) expertDialog
									.findViewById(R.id.sysExpertTextSSID)).getText()
									.toString(), Data.wlanSSID);
							Data.dataCredentialsWrite();
						}
					}
					return handled;
				}
			});
			((EditText) expertDialog.findViewById(R.id.sysExpertTextSSID))
			.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Also saves when the field loses focus, so moving to another field keeps the
					// value even without Done.
					if (!hasFocus) {
						Util.stringToByteNullTerminated(((EditText) expertDialog
								.findViewById(R.id.sysExpertTextSSID)).getText()
								.toString(), Data.wlanSSID);
						Data.dataCredentialsWrite();
					}
				}
			});
			((EditText) expertDialog.findViewById(R.id.sysExpertTextHost))
			.setOnEditorActionListener(new OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v,
						int actionId, KeyEvent event) {
					boolean handled = false;
					if (actionId == EditorInfo.IME_ACTION_SEARCH
							|| actionId == EditorInfo.IME_ACTION_DONE
							|| event != null
							&& event.getAction() == KeyEvent.ACTION_DOWN
							&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
						if (event == null || !event.isShiftPressed()) {
							// the user is done typing.
							handled = true;
							// The host field follows the same two save paths, Done or Enter and
							// focus loss, writing into Data.wlanHost.
							Util.stringToByteNullTerminated(((EditText) expertDialog
									.findViewById(R.id.sysExpertTextHost)).getText()
									.toString(), Data.wlanHost);
							Data.dataCredentialsWrite();
						}
					}
					return handled;
				}
			});
			((EditText) expertDialog.findViewById(R.id.sysExpertTextHost))
			.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) {
						Util.stringToByteNullTerminated(((EditText) expertDialog
								.findViewById(R.id.sysExpertTextHost)).getText()
								.toString(), Data.wlanHost);
						Data.dataCredentialsWrite();
					}
				}
			});
			((EditText) expertDialog.findViewById(R.id.sysExpertTextPort))
			.setOnEditorActionListener(new OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v,
						int actionId, KeyEvent event) {
					boolean handled = false;
					if (actionId == EditorInfo.IME_ACTION_SEARCH
							|| actionId == EditorInfo.IME_ACTION_DONE
							|| event != null
							&& event.getAction() == KeyEvent.ACTION_DOWN
							&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
						if (event == null || !event.isShiftPressed()) {
							// the user is done typing.
							handled = true;
							// Same parse with fallback to 5000 as the Close button, applied when
							// Done or Enter is pressed.
							int port = 5000;
							try {
								port = Integer
										.parseInt(((EditText) expertDialog
												.findViewById(R.id.sysExpertTextPort))
												.getText().toString());
							} catch (Exception exc) {
							}
							Data.wlanPort = port;
							Data.dataCredentialsWrite();
						}
					}
					return handled;
				}
			});
			((EditText) expertDialog.findViewById(R.id.sysExpertTextPort))
			.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Focus loss stores the port too, so an unparsable entry becomes 5000 as soon
					// as focus leaves the field.
					if (!hasFocus) {
						int port = 5000;
						try {
							port = Integer
									.parseInt(((EditText) expertDialog
											.findViewById(R.id.sysExpertTextPort))
											.getText().toString());
						} catch (Exception exc) {
						}
						Data.wlanPort = port;
						Data.dataCredentialsWrite();
					}
				}
			});
			
			// Fills the new dialog's fields from Data before it is shown. sysUpdate refreshes the
			// expert fields only once expertDialog is set, which is why this call comes after the
			// assignment.
			sysUpdate();
			
			expertDialog.show();
			break;
		case R.id.menu_config_load_sample_data:
			// Asks before copying because the copy overwrites the current data files.
			new AlertDialog.Builder(
					MainActivity.mainActivity,
					AlertDialog.THEME_DEVICE_DEFAULT_DARK)
					.setTitle("Load Sample Data?")
					.setMessage(
							"Loading the sample data will erase all current data. Proceed?")
							.setPositiveButton("Load Sample Data",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Runs inside the dialog's click callback on the UI
											// thread; the copy and the reload of all data finish
											// before the callback returns.
											copyAllDataFilesFromResource2Docs();
										}
									})
									.setNegativeButton("Cancel",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
												}
											}).setIcon(android.R.drawable.ic_dialog_alert)
											.show();
			break;
		default:
			// Unhandled items go to the superclass, which returns its own result.
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * Finds the menu item views in the activity and styles each one only when present, since the
	 * menu may not be laid out yet. Each lookup is repeated to avoid holding a view reference.
	 */
	void updateActionMenu() {
		if (getActivity() != null && getActivity().findViewById(R.id.menu_config_expert_configuration) != null)
			updateActionMenuItem(getActivity().findViewById(R.id.menu_config_expert_configuration));
		if (getActivity() != null && getActivity().findViewById(R.id.menu_config_load_sample_data) != null)
			updateActionMenuItem(getActivity().findViewById(R.id.menu_config_load_sample_data));
	}
	
	
	 /**
	  * Pushes the current static state into every widget of the screen. Most blocks compare first
	  * and write only on a difference, and focused text fields are skipped so typing is not
	  * overwritten. Hardware widgets reload from Data only when MainActivity.configSerial has
	  * changed since the last load; otherwise they only follow the user's unsaved picks.
	  */
	 public void sysUpdate() {
			
			// The menu is restyled through the static instance, which may be a different instance
			// from this one; it happens even when this instance has no view.
			MainActivity.configFragment.updateActionMenu();
	
			// With no view, before onCreateView or after the view is destroyed, nothing else can
			// be updated.
			if (getView() == null)
				return;
			
			// Each expert field is refreshed only while it lacks focus. setTextKeepState keeps the
			// cursor and selection instead of resetting them.
			if (expertDialog != null) {
				if (!((EditText) expertDialog
						.findViewById(R.id.sysExpertTextSSID)).hasFocus()) {
					((EditText) expertDialog.findViewById(R.id.sysExpertTextSSID))
					.clearFocus();
					((EditText) expertDialog.findViewById(R.id.sysExpertTextSSID))
					.setTextKeepState(Util.byte2StrNullTerminated(Data.wlanSSID));
				}
				if (!((EditText) expertDialog
						.findViewById(R.id.sysExpertTextHost)).hasFocus()) {
					((EditText) expertDialog.findViewById(R.id.sysExpertTextHost))
					.clearFocus();
					((EditText) expertDialog.findViewById(R.id.sysExpertTextHost))
					.setTextKeepState(Util.byte2StrNullTerminated(Data.wlanHost));
				}
				if (!((EditText) expertDialog
						.findViewById(R.id.sysExpertTextPort)).hasFocus()) {
					((EditText) expertDialog.findViewById(R.id.sysExpertTextPort))
					.clearFocus();
					((EditText) expertDialog.findViewById(R.id.sysExpertTextPort))
					.setTextKeepState("" + Data.wlanPort);
				}
			}
			
			// Region, user and callsign follow Data: the spinner only when it differs, the text
			// fields only while they lack focus.
			if (((Spinner) getView().findViewById(R.id.spinner_region)).getSelectedItemPosition() != Data.region) {
				((Spinner) getView().findViewById(R.id.spinner_region)).clearFocus();
				((Spinner) getView().findViewById(R.id.spinner_region)).setSelection(Data.region);
			}
			
			if (!(((EditText) getView().findViewById(R.id.sysEditUser)).hasFocus())) {
				((EditText) getView().findViewById(R.id.sysEditUser)).clearFocus();
				((EditText) getView().findViewById(R.id.sysEditUser)).setTextKeepState(Util.byte2StrNullTerminated(Data.user));
			}

			// The data mode list is rebuilt on every call. When connected above WLAN_UNKNOWN_WLAN,
			// the rows depend on version, WiFi mode and adlType. Otherwise the adapter is removed
			// and the overlay and its label cover the spinner.
			Spinner dataModeSpinner = (Spinner) getView().findViewById(R.id.spinner_dataMode);
			View dataModeAlphaLayer = getView().findViewById(R.id.sysDataModeAlphaLayer);
			View dataModeAlphaLayerLabel = getView().findViewById(R.id.sysDataModeAlphaLayerLabel);
			ArrayList<String> dataModeTxtList = new ArrayList<String>();
			if (MainActivity.wlanState > MainActivity.WLAN_UNKNOWN_WLAN) {
				// Version 49 or later with WiFi mode 1 offers modes up to index 5, the last
				// suffixed ' Auto'; otherwise only modes up to index 2. adlType 5 always starts at
				// index 0 and other types at index 2, so another type in the short list sees a
				// single row.
				if (MainActivity.adlSoftwareComVersion >= 49 && Data.hardwareWiFiMode == 1) {
					if (MainActivity.adlType == 5) {
						dataModeTxtList.add(MainActivity.dataModeTextFragments[0]);
						dataModeTxtList.add(MainActivity.dataModeTextFragments[1]);
						dataModeTxtList.add(MainActivity.dataModeTextFragments[2]);
						dataModeTxtList.add(MainActivity.dataModeTextFragments[3]);
						dataModeTxtList.add(MainActivity.dataModeTextFragments[4]);
						dataModeTxtList.add(MainActivity.dataModeTextFragments[5] + " Auto");
					} else {
						dataModeTxtList.add(MainActivity.dataModeTextFragments[2]);
						dataModeTxtList.add(MainActivity.dataModeTextFragments[3]);
						dataModeTxtList.add(MainActivity.dataModeTextFragments[4]);
						dataModeTxtList.add(MainActivity.dataModeTextFragments[5] + " Auto");
					}
					if (dataModeAlphaLayer.getVisibility() != View.GONE) dataModeAlphaLayer.setVisibility(View.GONE);
					if (dataModeAlphaLayerLabel.getVisibility() != View.GONE) dataModeAlphaLayerLabel.setVisibility(View.GONE);
				} else {
					if (MainActivity.adlType == 5) {
						dataModeTxtList.add(MainActivity.dataModeTextFragments[0]);
						dataModeTxtList.add(MainActivity.dataModeTextFragments[1]);
						dataModeTxtList.add(MainActivity.dataModeTextFragments[2]);
					} else {
						dataModeTxtList.add(MainActivity.dataModeTextFragments[2]);
					}
					if (dataModeAlphaLayer.getVisibility() != View.GONE) dataModeAlphaLayer.setVisibility(View.GONE);
					if (dataModeAlphaLayerLabel.getVisibility() != View.GONE) dataModeAlphaLayerLabel.setVisibility(View.GONE);
				}
				// A new adapter replaces the old one each time, using the platform's stock spinner
				// item and dropdown layouts.
				ArrayAdapter<String> dataModeAdapter = new ArrayAdapter<String>(getView().getContext(), android.R.layout.simple_spinner_item, dataModeTxtList);
				dataModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				dataModeSpinner.setAdapter(dataModeAdapter);
				// Inverse of the listener's offset. Example: adlType 5 with mode 4 and the
				// three-row list gives entry 4, which is out of range, so the new adapter keeps
				// its default selection.
				int dataModeSpinnerEntry = MainActivity.dataMode - (MainActivity.adlType == 5 ? 0 : 2);
				if (dataModeSpinnerEntry>=0 && dataModeSpinnerEntry<dataModeTxtList.size())
					dataModeSpinner.setSelection(dataModeSpinnerEntry);
			} else {
				// Removing the adapter empties the spinner, so there is nothing to select while
				// disconnected.
				dataModeSpinner.setAdapter(null);
				if (dataModeAlphaLayer.getVisibility() != View.VISIBLE) dataModeAlphaLayer.setVisibility(View.VISIBLE);
				if (dataModeAlphaLayerLabel.getVisibility() != View.VISIBLE) dataModeAlphaLayerLabel.setVisibility(View.VISIBLE);
			}
			
			// The callsign field is refreshed from Data.callsign2 only while the user is not
			// editing it.
			if (!(((EditText) getView().findViewById(R.id.sysEditCallsign)).hasFocus())) {
				((EditText) getView().findViewById(R.id.sysEditCallsign)).clearFocus();
				((EditText) getView().findViewById(R.id.sysEditCallsign)).setTextKeepState(Util.byte2StrNullTerminated(Data.callsign2));
			}  
			// The callsign section is uncovered only while connected and for adlType 5, 7, 9 or
			// 11; every other case shows the overlay.
			if (MainActivity.wlanState > MainActivity.WLAN_UNKNOWN_WLAN && (MainActivity.adlType == 5 || MainActivity.adlType == 7 || MainActivity.adlType == 9 || MainActivity.adlType == 11)) {
				if (getView().findViewById(R.id.sysCallsignAlphaLayer).getVisibility() != View.GONE) getView().findViewById(R.id.sysCallsignAlphaLayer).setVisibility(View.GONE);
				if (getView().findViewById(R.id.sysCallsignAlphaLayerLabel).getVisibility() != View.GONE) getView().findViewById(R.id.sysCallsignAlphaLayerLabel).setVisibility(View.GONE);
			} else {
				if (getView().findViewById(R.id.sysCallsignAlphaLayer).getVisibility() != View.VISIBLE) getView().findViewById(R.id.sysCallsignAlphaLayer).setVisibility(View.VISIBLE);
				if (getView().findViewById(R.id.sysCallsignAlphaLayerLabel).getVisibility() != View.VISIBLE) getView().findViewById(R.id.sysCallsignAlphaLayerLabel).setVisibility(View.VISIBLE);
			}
			
			// The callsign mode overlay is removed from version 42 on and shown below it, whatever
			// the connection state.
			if (MainActivity.adlSoftwareComVersion >= 42) {
				if (getView().findViewById(R.id.sysCallsignModeAlphaLayer).getVisibility() != View.GONE) getView().findViewById(R.id.sysCallsignModeAlphaLayer).setVisibility(View.GONE);
				if (getView().findViewById(R.id.sysCallsignModeAlphaLayerLabel).getVisibility() != View.GONE) getView().findViewById(R.id.sysCallsignModeAlphaLayerLabel).setVisibility(View.GONE);
			} else {
				if (getView().findViewById(R.id.sysCallsignModeAlphaLayer).getVisibility() != View.VISIBLE) getView().findViewById(R.id.sysCallsignModeAlphaLayer).setVisibility(View.VISIBLE);
				if (getView().findViewById(R.id.sysCallsignModeAlphaLayerLabel).getVisibility() != View.VISIBLE) getView().findViewById(R.id.sysCallsignModeAlphaLayerLabel).setVisibility(View.VISIBLE);
			}

			// The mode spinner is resynced only while it lacks focus and differs from
			// Data.callsignMode.
			if (!((Spinner) getView().findViewById(R.id.spinner_callsignMode)).hasFocus()) {
				if (((Spinner) getView().findViewById(R.id.spinner_callsignMode)).getSelectedItemPosition() != Data.callsignMode) {
					((Spinner) getView().findViewById(R.id.spinner_callsignMode)).clearFocus();
					((Spinner) getView().findViewById(R.id.spinner_callsignMode)).setSelection(Data.callsignMode);
				}
			}
			
			// Held back while the stop confirmation is open, so the pending off position is not
			// reverted.
			if (!sysTrackingDialogOpen) {
				if (((Switch) getView().findViewById(R.id.sysTrackingOnOff)).isChecked() != MainActivity.trackingActivated) {
					((Switch) getView().findViewById(R.id.sysTrackingOnOff)).clearFocus();
					((Switch) getView().findViewById(R.id.sysTrackingOnOff)).setChecked(MainActivity.trackingActivated);
				}
			}
			
			// Progress view, shown while flashing or when the version reports 250 or more. Below
			// 250 the first bar tracks adlFlashOffset. At 250 or more the first bar is full and
			// the second tracks the offset.
			if (MainActivity.adlFlashUpdating || MainActivity.adlSoftwareComVersion >= 250) {
				((TextView) getView().findViewById(R.id.sysFirmwareText0)).clearFocus();
				((TextView) getView().findViewById(R.id.sysFirmwareText0)).setTextKeepState(String.format("Updating to %s...", MainActivity.flashableADLFirmwareTeensy));
				((TextView) getView().findViewById(R.id.sysFirmwareText1)).clearFocus();
				((TextView) getView().findViewById(R.id.sysFirmwareText1)).setTextKeepState("Phase 1");
				((TextView) getView().findViewById(R.id.sysFirmwareText2)).clearFocus();
				((TextView) getView().findViewById(R.id.sysFirmwareText2)).setTextKeepState("Phase 2");
				
				// Each bar's maximum is the byte length of its asset, so the offset counts bytes.
				// Example: a 40000-byte asset with offset 10000 shows a quarter.
				if (MainActivity.adlSoftwareComVersion < 250) {
				
				// The asset is read in full only to learn its length. A read failure is swallowed
				// and the bar keeps its previous maximum.
				try {
					((ProgressBar) getView().findViewById(R.id.sysFirmwareProgress1)).setMax(Util.getData(MainActivity.mainActivity.getApplicationContext().getAssets().open("adl1xx_flasher.bin")).length);
				} catch (Exception e) {
				}
				((ProgressBar) getView().findViewById(R.id.sysFirmwareProgress1)).setProgress(MainActivity.adlFlashOffset);
				((ProgressBar) getView().findViewById(R.id.sysFirmwareProgress2)).setMax(1);
				((ProgressBar) getView().findViewById(R.id.sysFirmwareProgress2)).setProgress(0);
				
				} else {

					((ProgressBar) getView().findViewById(R.id.sysFirmwareProgress1)).setMax(1);
					((ProgressBar) getView().findViewById(R.id.sysFirmwareProgress1)).setProgress(1);
					
					// Same length lookup for the second phase, using the main flash asset instead
					// of the flasher.
					try {
						((ProgressBar) getView().findViewById(R.id.sysFirmwareProgress2)).setMax(Util.getData(MainActivity.mainActivity.getApplicationContext().getAssets().open("adl1xx_flash.bin")).length);
					} catch (Exception e) {
					}
					((ProgressBar) getView().findViewById(R.id.sysFirmwareProgress2)).setProgress(MainActivity.adlFlashOffset);
					
				}
				
				if (getView().findViewById(R.id.sysFirmwareText0).getVisibility() != View.VISIBLE)
					((TextView) getView().findViewById(R.id.sysFirmwareText0)).setVisibility(View.VISIBLE);
				if (getView().findViewById(R.id.sysFirmwareText1).getVisibility() != View.VISIBLE)
					((TextView) getView().findViewById(R.id.sysFirmwareText1)).setVisibility(View.VISIBLE);
				if (getView().findViewById(R.id.sysFirmwareText2).getVisibility() != View.VISIBLE)
					((TextView) getView().findViewById(R.id.sysFirmwareText2)).setVisibility(View.VISIBLE);
				// Hiding the start button while the progress view is up means it cannot be toggled
				// again during flashing.
				if (getView().findViewById(R.id.sysFirmwareButtonStartStop).getVisibility() != View.INVISIBLE)
					((Button) getView().findViewById(R.id.sysFirmwareButtonStartStop)).setVisibility(View.INVISIBLE);

				if (getView().findViewById(R.id.sysFirmwareProgress1).getVisibility() != View.VISIBLE)
					((ProgressBar) getView().findViewById(R.id.sysFirmwareProgress1)).setVisibility(View.VISIBLE);
				if (getView().findViewById(R.id.sysFirmwareProgress2).getVisibility() != View.VISIBLE)
					((ProgressBar) getView().findViewById(R.id.sysFirmwareProgress2)).setVisibility(View.VISIBLE);
			} else {
					// Without flashing, the first matching case wins: no connection; adlType 3 or
					// higher on version 25 or later; adlType 3 or higher on older versions, which
					// lists a manual path and leaves the button visible; otherwise a check against
					// flashableADLFirmwareWilke. Both progress bars are hidden afterwards in every
					// case.
					if (MainActivity.wlanState == MainActivity.WLAN_UNKNOWN_WLAN) {
						((TextView) getView().findViewById(R.id.sysFirmwareText0)).clearFocus();
						((TextView) getView().findViewById(R.id.sysFirmwareText0)).setTextKeepState("No ADL device connected");
						if (getView().findViewById(R.id.sysFirmwareText0).getVisibility() != View.VISIBLE)
							((TextView) getView().findViewById(R.id.sysFirmwareText0)).setVisibility(View.VISIBLE);
						if (getView().findViewById(R.id.sysFirmwareText1).getVisibility() != View.INVISIBLE)
							((TextView) getView().findViewById(R.id.sysFirmwareText1)).setVisibility(View.INVISIBLE);
						if (getView().findViewById(R.id.sysFirmwareText2).getVisibility() != View.INVISIBLE)
							((TextView) getView().findViewById(R.id.sysFirmwareText2)).setVisibility(View.INVISIBLE);
						if (getView().findViewById(R.id.sysFirmwareButtonStartStop).getVisibility() != View.INVISIBLE)
							((Button) getView().findViewById(R.id.sysFirmwareButtonStartStop)).setVisibility(View.INVISIBLE);
					} else if (MainActivity.adlType >= 3 && MainActivity.adlSoftwareComVersion >= 25) {
						// A prefix match counts as current, so an installed version string that
						// only adds characters after the flashable one shows no update. Only a
						// mismatch shows the update button.
						if (MainActivity.adlSoftwareVersion.startsWith(MainActivity.flashableADLFirmwareTeensy)) {
							((TextView) getView().findViewById(R.id.sysFirmwareText0)).clearFocus();
							((TextView) getView().findViewById(R.id.sysFirmwareText0)).setTextKeepState(String.format("Installed: %s", MainActivity.adlSoftwareVersion));
							((TextView) getView().findViewById(R.id.sysFirmwareText1)).clearFocus();
							((TextView) getView().findViewById(R.id.sysFirmwareText1)).setTextKeepState("Current - No updates available");
							if (getView().findViewById(R.id.sysFirmwareText0).getVisibility() != View.VISIBLE)
								((TextView) getView().findViewById(R.id.sysFirmwareText0)).setVisibility(View.VISIBLE);
							if (getView().findViewById(R.id.sysFirmwareText1).getVisibility() != View.VISIBLE)
								((TextView) getView().findViewById(R.id.sysFirmwareText1)).setVisibility(View.VISIBLE);
							if (getView().findViewById(R.id.sysFirmwareText2).getVisibility() != View.INVISIBLE)
								((TextView) getView().findViewById(R.id.sysFirmwareText2)).setVisibility(View.INVISIBLE);
							if (getView().findViewById(R.id.sysFirmwareButtonStartStop).getVisibility() != View.INVISIBLE)
								((Button) getView().findViewById(R.id.sysFirmwareButtonStartStop)).setVisibility(View.INVISIBLE);
						} else {
							((TextView) getView().findViewById(R.id.sysFirmwareText0)).clearFocus();
							((TextView) getView().findViewById(R.id.sysFirmwareText0)).setTextKeepState(String.format("Installed: %s", MainActivity.adlSoftwareVersion));
							((TextView) getView().findViewById(R.id.sysFirmwareText1)).clearFocus();
							((TextView) getView().findViewById(R.id.sysFirmwareText1)).setTextKeepState(String.format("Available: %s", MainActivity.flashableADLFirmwareTeensy));
							((Button) getView().findViewById(R.id.sysFirmwareButtonStartStop)).clearFocus();
							((Button) getView().findViewById(R.id.sysFirmwareButtonStartStop)).setTextKeepState("Update Firmware");
							if (getView().findViewById(R.id.sysFirmwareText0).getVisibility() != View.VISIBLE)
								((TextView) getView().findViewById(R.id.sysFirmwareText0)).setVisibility(View.VISIBLE);
							if (getView().findViewById(R.id.sysFirmwareText1).getVisibility() != View.VISIBLE)
								((TextView) getView().findViewById(R.id.sysFirmwareText1)).setVisibility(View.VISIBLE);
							if (getView().findViewById(R.id.sysFirmwareText2).getVisibility() != View.INVISIBLE)
								((TextView) getView().findViewById(R.id.sysFirmwareText2)).setVisibility(View.INVISIBLE);
							if (getView().findViewById(R.id.sysFirmwareButtonStartStop).getVisibility() != View.VISIBLE)
								((Button) getView().findViewById(R.id.sysFirmwareButtonStartStop)).setVisibility(View.VISIBLE);
						}
					} else if (MainActivity.adlType >= 3) {
						((TextView) getView().findViewById(R.id.sysFirmwareText0)).clearFocus();
						((TextView) getView().findViewById(R.id.sysFirmwareText0)).setTextKeepState(String.format("Available: %s", MainActivity.flashableADLFirmwareTeensy));
						((TextView) getView().findViewById(R.id.sysFirmwareText1)).clearFocus();
						((TextView) getView().findViewById(R.id.sysFirmwareText1)).setTextKeepState("Update requires PC and USB cable");
						((TextView) getView().findViewById(R.id.sysFirmwareText2)).clearFocus();
						((TextView) getView().findViewById(R.id.sysFirmwareText2)).setTextKeepState("Details: https://avionics-tech.example/updates.jsp");
						if (getView().findViewById(R.id.sysFirmwareText0).getVisibility() != View.VISIBLE)
							((TextView) getView().findViewById(R.id.sysFirmwareText0)).setVisibility(View.VISIBLE);
						if (getView().findViewById(R.id.sysFirmwareText1).getVisibility() != View.VISIBLE)
							((TextView) getView().findViewById(R.id.sysFirmwareText1)).setVisibility(View.VISIBLE);
						if (getView().findViewById(R.id.sysFirmwareText2).getVisibility() != View.VISIBLE)
							((TextView) getView().findViewById(R.id.sysFirmwareText2)).setVisibility(View.VISIBLE);
						if (getView().findViewById(R.id.sysFirmwareButtonStartStop).getVisibility() != View.VISIBLE)
							((Button) getView().findViewById(R.id.sysFirmwareButtonStartStop)).setVisibility(View.VISIBLE);
					} else if (MainActivity.adlSoftwareVersion.startsWith(MainActivity.flashableADLFirmwareWilke)) {
						((TextView) getView().findViewById(R.id.sysFirmwareText0)).clearFocus();
						((TextView) getView().findViewById(R.id.sysFirmwareText0)).setTextKeepState(String.format("Installed: %s", MainActivity.adlSoftwareVersion));
						((TextView) getView().findViewById(R.id.sysFirmwareText1)).clearFocus();
						((TextView) getView().findViewById(R.id.sysFirmwareText1)).setTextKeepState("Current - No updates available");
						if (getView().findViewById(R.id.sysFirmwareText0).getVisibility() != View.VISIBLE)
							((TextView) getView().findViewById(R.id.sysFirmwareText0)).setVisibility(View.VISIBLE);
						if (getView().findViewById(R.id.sysFirmwareText1).getVisibility() != View.VISIBLE)
							((TextView) getView().findViewById(R.id.sysFirmwareText1)).setVisibility(View.VISIBLE);
						if (getView().findViewById(R.id.sysFirmwareText2).getVisibility() != View.INVISIBLE)
							((TextView) getView().findViewById(R.id.sysFirmwareText2)).setVisibility(View.INVISIBLE);
						if (getView().findViewById(R.id.sysFirmwareButtonStartStop).getVisibility() != View.INVISIBLE)
							((Button) getView().findViewById(R.id.sysFirmwareButtonStartStop)).setVisibility(View.INVISIBLE);
					} else {
						((TextView) getView().findViewById(R.id.sysFirmwareText0)).clearFocus();
						((TextView) getView().findViewById(R.id.sysFirmwareText0)).setTextKeepState(String.format("Available: %s", MainActivity.flashableADLFirmwareWilke));
						((TextView) getView().findViewById(R.id.sysFirmwareText1)).clearFocus();
						((TextView) getView().findViewById(R.id.sysFirmwareText1)).setTextKeepState("Update requires PC and USB cable");
						((TextView) getView().findViewById(R.id.sysFirmwareText2)).clearFocus();
						((TextView) getView().findViewById(R.id.sysFirmwareText2)).setTextKeepState("Details: https://avionics-tech.example/updates.jsp");
						if (getView().findViewById(R.id.sysFirmwareText0).getVisibility() != View.VISIBLE)
							((TextView) getView().findViewById(R.id.sysFirmwareText0)).setVisibility(View.VISIBLE);
						if (getView().findViewById(R.id.sysFirmwareText1).getVisibility() != View.VISIBLE)
							((TextView) getView().findViewById(R.id.sysFirmwareText1)).setVisibility(View.VISIBLE);
						if (getView().findViewById(R.id.sysFirmwareText2).getVisibility() != View.VISIBLE)
							((TextView) getView().findViewById(R.id.sysFirmwareText2)).setVisibility(View.VISIBLE);
						if (getView().findViewById(R.id.sysFirmwareButtonStartStop).getVisibility() != View.INVISIBLE)
							((Button) getView().findViewById(R.id.sysFirmwareButtonStartStop)).setVisibility(View.INVISIBLE);
					}
					
					// Both bars are hidden on every non-flashing path, including the no-connection
					// case.
					if (getView().findViewById(R.id.sysFirmwareProgress1).getVisibility() != View.INVISIBLE)
						((ProgressBar) getView().findViewById(R.id.sysFirmwareProgress1)).setVisibility(View.INVISIBLE);
					if (getView().findViewById(R.id.sysFirmwareProgress2).getVisibility() != View.INVISIBLE)
						((ProgressBar) getView().findViewById(R.id.sysFirmwareProgress2)).setVisibility(View.INVISIBLE);
			}
			
				// The hardware panel is editable only when all of these hold: connected above
				// WLAN_UNKNOWN_WLAN, adlType 3 or higher, version from 29 up to but not including
				// 250, and configSerial not behind adlConfigSerial.
				if (MainActivity.wlanState > MainActivity.WLAN_UNKNOWN_WLAN &&
						(MainActivity.adlType >= 3) &&
						(MainActivity.adlSoftwareComVersion >= 29) &&
						(MainActivity.adlSoftwareComVersion < 250) &&
						(MainActivity.configSerial >= MainActivity.adlConfigSerial)) {
				if (getView().findViewById(R.id.sysHardwareAlphaLayer).getVisibility() != View.GONE) getView().findViewById(R.id.sysHardwareAlphaLayer).setVisibility(View.GONE);
				if (getView().findViewById(R.id.sysHardwareAlphaLayerLabel).getVisibility() != View.GONE) getView().findViewById(R.id.sysHardwareAlphaLayerLabel).setVisibility(View.GONE);
			} else {
				if (getView().findViewById(R.id.sysHardwareAlphaLayer).getVisibility() != View.VISIBLE) getView().findViewById(R.id.sysHardwareAlphaLayer).setVisibility(View.VISIBLE);
				if (getView().findViewById(R.id.sysHardwareAlphaLayerLabel).getVisibility() != View.VISIBLE) getView().findViewById(R.id.sysHardwareAlphaLayerLabel).setVisibility(View.VISIBLE);
			}
			
			// Chooses the overlay text in priority order: config not yet caught up with the device
			// ('Sync...'), no connection, or any other reason such as device type or version.
			if (getView().findViewById(R.id.sysHardwareAlphaLayerLabel).getVisibility() == View.VISIBLE) {
				if (MainActivity.adlSoftwareComVersion >= 29 &&
						MainActivity.configSerial < MainActivity.adlConfigSerial)
					((TextView) getView().findViewById(R.id.sysHardwareAlphaLayerLabel)).setText("Sync...");
				else if (MainActivity.wlanState == MainActivity.WLAN_UNKNOWN_WLAN)
					((TextView) getView().findViewById(R.id.sysHardwareAlphaLayerLabel)).setText("No ADL device connected");
				else
					((TextView) getView().findViewById(R.id.sysHardwareAlphaLayerLabel)).setText("Firmware 8.40 and later only");
			}
			
			// Reload path. It runs once per new configSerial and never while configSerial is
			// negative. It copies Data into spinners, switches and fields, then records the serial
			// so later calls take the lighter branch below.
			if (currentDisplayConfigSerial != MainActivity.configSerial && MainActivity.configSerial >= 0) {
				// The spinner shows only the low two bits; the bits above them belong to the
				// switches.
				if (((Spinner) getView().findViewById(R.id.spinner_hardwareRS232GDL90))
						.getSelectedItemPosition() != (Data.hardwareRS232GDL90 & 3)) {
					((Spinner) getView().findViewById(R.id.spinner_hardwareRS232GDL90)).clearFocus();
					((Spinner) getView().findViewById(R.id.spinner_hardwareRS232GDL90))
						.setSelection(Data.hardwareRS232GDL90 & 3);
				}
				// Switches can be edited only for modes other than GDL90_NORMAL, and on version 31
				// or lower also not for GDL90_CUSTOM_OR_IFD. GDL90_INACTIVE covers them with all
				// off; the remaining cases cover them with all on.
				if ((Data.hardwareRS232GDL90 & 3) != Data.GDL90_NORMAL &&
						(MainActivity.adlSoftwareComVersion > 31 || (Data.hardwareRS232GDL90 & 3) != Data.GDL90_CUSTOM_OR_IFD)) {
					// Even inside the editable case, GDL90_INACTIVE keeps the overlay and forces
					// every switch off.
					if ((Data.hardwareRS232GDL90 & 3) == Data.GDL90_INACTIVE) {
						if (getView().findViewById(R.id.sysHardwareRS232GDL90CustomAlphaLayer).getVisibility() != View.VISIBLE)
							getView().findViewById(R.id.sysHardwareRS232GDL90CustomAlphaLayer).setVisibility(View.VISIBLE);
						((Switch) getView().findViewById(R.id.sysHardwareRS232GDL90_HB)).setChecked(false);
						((Switch) getView().findViewById(R.id.sysHardwareRS232GDL90_GPS)).setChecked(false);
						((Switch) getView().findViewById(R.id.sysHardwareRS232GDL90_AHRS)).setChecked(false);
						((Switch) getView().findViewById(R.id.sysHardwareRS232GDL90_TRAFFIC)).setChecked(false);
						((Switch) getView().findViewById(R.id.sysHardwareRS232GDL90_WX)).setChecked(false);
					} else {
						if (getView().findViewById(R.id.sysHardwareRS232GDL90CustomAlphaLayer).getVisibility() != View.GONE)
							getView().findViewById(R.id.sysHardwareRS232GDL90CustomAlphaLayer).setVisibility(View.GONE);
						// Labels and bit offsets switch together at version 44, so each switch
						// shows the same bit that the save handler writes for it.
						if (MainActivity.adlSoftwareComVersion <= 43) {
							((TextView) getView().findViewById(R.id.sysHardwareRS232GDL90_HB_label)).setText("HB");
							((Switch) getView().findViewById(R.id.sysHardwareRS232GDL90_HB))
								.setChecked(((Data.hardwareRS232GDL90 >> Data.GDL90_OFFSET_PRE44_HB) & 1) == 1);
							((TextView) getView().findViewById(R.id.sysHardwareRS232GDL90_GPS_label)).setText("GPS");
							((Switch) getView().findViewById(R.id.sysHardwareRS232GDL90_GPS))
								.setChecked(((Data.hardwareRS232GDL90 >> Data.GDL90_OFFSET_PRE44_GPS) & 1) == 1);
							((TextView) getView().findViewById(R.id.sysHardwareRS232GDL90_AHRS_label)).setText("AI");
							((Switch) getView().findViewById(R.id.sysHardwareRS232GDL90_AHRS))
								.setChecked(((Data.hardwareRS232GDL90 >> Data.GDL90_OFFSET_PRE44_AHRS) & 1) == 1);
							((TextView) getView().findViewById(R.id.sysHardwareRS232GDL90_TRAFFIC_label)).setText("TF");
							((Switch) getView().findViewById(R.id.sysHardwareRS232GDL90_TRAFFIC))
								.setChecked(((Data.hardwareRS232GDL90 >> Data.GDL90_OFFSET_PRE44_TRAFFIC) & 1) == 1);
							((TextView) getView().findViewById(R.id.sysHardwareRS232GDL90_WX_label)).setText("WX");
							((Switch) getView().findViewById(R.id.sysHardwareRS232GDL90_WX))
								.setChecked(((Data.hardwareRS232GDL90 >> Data.GDL90_OFFSET_PRE44_WX) & 1) == 1);
						} else {
							((TextView) getView().findViewById(R.id.sysHardwareRS232GDL90_HB_label)).setText("GPS");
							((Switch) getView().findViewById(R.id.sysHardwareRS232GDL90_HB))
								.setChecked(((Data.hardwareRS232GDL90 >> Data.GDL90_OFFSET_POST44_HB_GPS) & 1) == 1);
							((TextView) getView().findViewById(R.id.sysHardwareRS232GDL90_GPS_label)).setText("AI");
							((Switch) getView().findViewById(R.id.sysHardwareRS232GDL90_GPS))
								.setChecked(((Data.hardwareRS232GDL90 >> Data.GDL90_OFFSET_POST44_AHRS) & 1) == 1);
							((TextView) getView().findViewById(R.id.sysHardwareRS232GDL90_AHRS_label)).setText("TF");
							((Switch) getView().findViewById(R.id.sysHardwareRS232GDL90_AHRS))
								.setChecked(((Data.hardwareRS232GDL90 >> Data.GDL90_OFFSET_POST44_TRAFFIC) & 1) == 1);
							((TextView) getView().findViewById(R.id.sysHardwareRS232GDL90_TRAFFIC_label)).setText("360");
							((Switch) getView().findViewById(R.id.sysHardwareRS232GDL90_TRAFFIC))
								.setChecked(((Data.hardwareRS232GDL90 >> Data.GDL90_OFFSET_POST44_TRAFFIC360) & 1) == 1);
							((TextView) getView().findViewById(R.id.sysHardwareRS232GDL90_WX_label)).setText("WX");
							((Switch) getView().findViewById(R.id.sysHardwareRS232GDL90_WX))
								.setChecked(((Data.hardwareRS232GDL90 >> Data.GDL90_OFFSET_POST44_WX) & 1) == 1);
						}
					}
				} else {
					// Normal mode, or custom mode on version 31 or lower: the switches are covered
					// and shown all on.
					if (getView().findViewById(R.id.sysHardwareRS232GDL90CustomAlphaLayer).getVisibility() != View.VISIBLE)
						getView().findViewById(R.id.sysHardwareRS232GDL90CustomAlphaLayer).setVisibility(View.VISIBLE);
					((Switch) getView().findViewById(R.id.sysHardwareRS232GDL90_HB)).setChecked(true);
					((Switch) getView().findViewById(R.id.sysHardwareRS232GDL90_GPS)).setChecked(true);
					((Switch) getView().findViewById(R.id.sysHardwareRS232GDL90_AHRS)).setChecked(true);
					((Switch) getView().findViewById(R.id.sysHardwareRS232GDL90_TRAFFIC)).setChecked(true);
					((Switch) getView().findViewById(R.id.sysHardwareRS232GDL90_WX)).setChecked(true);
				}
				// The style spinner is uncovered from version 41 on.
				if (MainActivity.adlSoftwareComVersion >= 41) {
					if (getView().findViewById(R.id.hardwareRS232GDL90StyleAlphaLayer).getVisibility() != View.GONE)
						getView().findViewById(R.id.hardwareRS232GDL90StyleAlphaLayer).setVisibility(View.GONE);
					if (getView().findViewById(R.id.hardwareRS232GDL90StyleAlphaLayerLabel).getVisibility() != View.GONE)
						getView().findViewById(R.id.hardwareRS232GDL90StyleAlphaLayerLabel).setVisibility(View.GONE);
				} else {
					if (getView().findViewById(R.id.hardwareRS232GDL90StyleAlphaLayer).getVisibility() != View.VISIBLE)
						getView().findViewById(R.id.hardwareRS232GDL90StyleAlphaLayer).setVisibility(View.VISIBLE);
					if (getView().findViewById(R.id.hardwareRS232GDL90StyleAlphaLayerLabel).getVisibility() != View.VISIBLE)
						getView().findViewById(R.id.hardwareRS232GDL90StyleAlphaLayerLabel).setVisibility(View.VISIBLE);
				}
				// Style, baud rate and WiFi output spinners are set from Data only when they
				// differ from it.
				if (((Spinner) getView().findViewById(R.id.spinner_hardwareRS232GDL90Style))
						.getSelectedItemPosition() != Data.hardwareRS232GDL90Style) {
					((Spinner) getView().findViewById(R.id.spinner_hardwareRS232GDL90Style)).clearFocus();
					((Spinner) getView().findViewById(R.id.spinner_hardwareRS232GDL90Style))
							.setSelection(Data.hardwareRS232GDL90Style);
				}
				if (((Spinner) getView().findViewById(R.id.spinner_hardwareRS232BaudRateIndex))
						.getSelectedItemPosition() != Data.hardwareRS232BaudRateIndex) {
					((Spinner) getView().findViewById(R.id.spinner_hardwareRS232BaudRateIndex)).clearFocus();
					((Spinner) getView().findViewById(R.id.spinner_hardwareRS232BaudRateIndex))
							.setSelection(Data.hardwareRS232BaudRateIndex);
				}
				// The WiFi output spinner also shows only the low two bits of its field.
				if (((Spinner) getView().findViewById(R.id.spinner_hardwareWiFiGDL90))
						.getSelectedItemPosition() != (Data.hardwareWiFiGDL90 & 3)) {
					((Spinner) getView().findViewById(R.id.spinner_hardwareWiFiGDL90)).clearFocus();
					((Spinner) getView().findViewById(R.id.spinner_hardwareWiFiGDL90))
							.setSelection(Data.hardwareWiFiGDL90 & 3);
				}
				// WiFi switches follow the same rules as the RS232 ones, including the version 31
				// and version 44 splits.
				if ((Data.hardwareWiFiGDL90 & 3) != Data.GDL90_NORMAL &&
						(MainActivity.adlSoftwareComVersion > 31 || (Data.hardwareWiFiGDL90 & 3) != Data.GDL90_CUSTOM_OR_IFD)) {
					if ((Data.hardwareWiFiGDL90 & 3) == Data.GDL90_INACTIVE) {
						if (getView().findViewById(R.id.sysHardwareWiFiGDL90CustomAlphaLayer).getVisibility() != View.VISIBLE)
							getView().findViewById(R.id.sysHardwareWiFiGDL90CustomAlphaLayer).setVisibility(View.VISIBLE);
						((Switch) getView().findViewById(R.id.sysHardwareWiFiGDL90_HB)).setChecked(false);
						((Switch) getView().findViewById(R.id.sysHardwareWiFiGDL90_GPS)).setChecked(false);
						((Switch) getView().findViewById(R.id.sysHardwareWiFiGDL90_AHRS)).setChecked(false);
						((Switch) getView().findViewById(R.id.sysHardwareWiFiGDL90_TRAFFIC)).setChecked(false);
						((Switch) getView().findViewById(R.id.sysHardwareWiFiGDL90_WX)).setChecked(false);
					} else {
						if (getView().findViewById(R.id.sysHardwareWiFiGDL90CustomAlphaLayer).getVisibility() != View.GONE)
							getView().findViewById(R.id.sysHardwareWiFiGDL90CustomAlphaLayer).setVisibility(View.GONE);

						if (MainActivity.adlSoftwareComVersion <= 43) {
							((TextView) getView().findViewById(R.id.sysHardwareWiFiGDL90_HB_label)).setText("HB");
							((Switch) getView().findViewById(R.id.sysHardwareWiFiGDL90_HB))
								.setChecked(((Data.hardwareWiFiGDL90 >> Data.GDL90_OFFSET_PRE44_HB) & 1) == 1);
							((TextView) getView().findViewById(R.id.sysHardwareWiFiGDL90_GPS_label)).setText("GPS");
							((Switch) getView().findViewById(R.id.sysHardwareWiFiGDL90_GPS))
								.setChecked(((Data.hardwareWiFiGDL90 >> Data.GDL90_OFFSET_PRE44_GPS) & 1) == 1);
							((TextView) getView().findViewById(R.id.sysHardwareWiFiGDL90_AHRS_label)).setText("AI");
							((Switch) getView().findViewById(R.id.sysHardwareWiFiGDL90_AHRS))
								.setChecked(((Data.hardwareWiFiGDL90 >> Data.GDL90_OFFSET_PRE44_AHRS) & 1) == 1);
							((TextView) getView().findViewById(R.id.sysHardwareWiFiGDL90_TRAFFIC_label)).setText("TF");
							((Switch) getView().findViewById(R.id.sysHardwareWiFiGDL90_TRAFFIC))
								.setChecked(((Data.hardwareWiFiGDL90 >> Data.GDL90_OFFSET_PRE44_TRAFFIC) & 1) == 1);
							((TextView) getView().findViewById(R.id.sysHardwareWiFiGDL90_WX_label)).setText("WX");
							((Switch) getView().findViewById(R.id.sysHardwareWiFiGDL90_WX))
								.setChecked(((Data.hardwareWiFiGDL90 >> Data.GDL90_OFFSET_PRE44_WX) & 1) == 1);
						} else {
							((TextView) getView().findViewById(R.id.sysHardwareWiFiGDL90_HB_label)).setText("GPS");
							((Switch) getView().findViewById(R.id.sysHardwareWiFiGDL90_HB))
								.setChecked(((Data.hardwareWiFiGDL90 >> Data.GDL90_OFFSET_POST44_HB_GPS) & 1) == 1);
							((TextView) getView().findViewById(R.id.sysHardwareWiFiGDL90_GPS_label)).setText("AI");
							((Switch) getView().findViewById(R.id.sysHardwareWiFiGDL90_GPS))
								.setChecked(((Data.hardwareWiFiGDL90 >> Data.GDL90_OFFSET_POST44_AHRS) & 1) == 1);
							((TextView) getView().findViewById(R.id.sysHardwareWiFiGDL90_AHRS_label)).setText("TF");
							((Switch) getView().findViewById(R.id.sysHardwareWiFiGDL90_AHRS))
								.setChecked(((Data.hardwareWiFiGDL90 >> Data.GDL90_OFFSET_POST44_TRAFFIC) & 1) == 1);
							((TextView) getView().findViewById(R.id.sysHardwareWiFiGDL90_TRAFFIC_label)).setText("360");
							((Switch) getView().findViewById(R.id.sysHardwareWiFiGDL90_TRAFFIC))
								.setChecked(((Data.hardwareWiFiGDL90 >> Data.GDL90_OFFSET_POST44_TRAFFIC360) & 1) == 1);
							((TextView) getView().findViewById(R.id.sysHardwareWiFiGDL90_WX_label)).setText("WX");
							((Switch) getView().findViewById(R.id.sysHardwareWiFiGDL90_WX))
								.setChecked(((Data.hardwareWiFiGDL90 >> Data.GDL90_OFFSET_POST44_WX) & 1) == 1);
						}
					}
				} else {
					if (getView().findViewById(R.id.sysHardwareWiFiGDL90CustomAlphaLayer).getVisibility() != View.VISIBLE)
						getView().findViewById(R.id.sysHardwareWiFiGDL90CustomAlphaLayer).setVisibility(View.VISIBLE);
					((Switch) getView().findViewById(R.id.sysHardwareWiFiGDL90_HB)).setChecked(true);
					((Switch) getView().findViewById(R.id.sysHardwareWiFiGDL90_GPS)).setChecked(true);
					((Switch) getView().findViewById(R.id.sysHardwareWiFiGDL90_AHRS)).setChecked(true);
					((Switch) getView().findViewById(R.id.sysHardwareWiFiGDL90_TRAFFIC)).setChecked(true);
					((Switch) getView().findViewById(R.id.sysHardwareWiFiGDL90_WX)).setChecked(true);
				}
				if (MainActivity.adlSoftwareComVersion >= 41) {
					if (getView().findViewById(R.id.hardwareWiFiGDL90StyleAlphaLayer).getVisibility() != View.GONE)
						getView().findViewById(R.id.hardwareWiFiGDL90StyleAlphaLayer).setVisibility(View.GONE);
					if (getView().findViewById(R.id.hardwareWiFiGDL90StyleAlphaLayerLabel).getVisibility() != View.GONE)
						getView().findViewById(R.id.hardwareWiFiGDL90StyleAlphaLayerLabel).setVisibility(View.GONE);
				} else {
					if (getView().findViewById(R.id.hardwareWiFiGDL90StyleAlphaLayer).getVisibility() != View.VISIBLE)
						getView().findViewById(R.id.hardwareWiFiGDL90StyleAlphaLayer).setVisibility(View.VISIBLE);
					if (getView().findViewById(R.id.hardwareWiFiGDL90StyleAlphaLayerLabel).getVisibility() != View.VISIBLE)
						getView().findViewById(R.id.hardwareWiFiGDL90StyleAlphaLayerLabel).setVisibility(View.VISIBLE);
				}
				if (((Spinner) getView().findViewById(R.id.spinner_hardwareWiFiGDL90Style))
						.getSelectedItemPosition() != Data.hardwareWiFiGDL90Style) {
					((Spinner) getView().findViewById(R.id.spinner_hardwareWiFiGDL90Style)).clearFocus();
					((Spinner) getView().findViewById(R.id.spinner_hardwareWiFiGDL90Style))
							.setSelection(Data.hardwareWiFiGDL90Style);
				}
				if (((Spinner) getView().findViewById(R.id.spinner_hardwareWiFiMode))
						.getSelectedItemPosition() != Data.hardwareWiFiMode) {
					((Spinner) getView().findViewById(R.id.spinner_hardwareWiFiMode)).clearFocus();
					((Spinner) getView().findViewById(R.id.spinner_hardwareWiFiMode))
							.setSelection(Data.hardwareWiFiMode);
				}
				
				if (((Spinner) getView().findViewById(R.id.spinner_hardwareWiFiChannel))
						.getSelectedItemPosition() != Data.hardwareWiFiChannel) {
					((Spinner) getView().findViewById(R.id.spinner_hardwareWiFiChannel)).clearFocus();
					((Spinner) getView().findViewById(R.id.spinner_hardwareWiFiChannel))
							.setSelection(Data.hardwareWiFiChannel);
				}
				
				// SSID and key fields are not overwritten while the user is typing in them.
				if (!(((EditText) getView().findViewById(R.id.sysEditHardwareWiFiSSID)).hasFocus())) {
					((EditText) getView().findViewById(R.id.sysEditHardwareWiFiSSID)).clearFocus();
					((EditText) getView().findViewById(R.id.sysEditHardwareWiFiSSID))
						.setTextKeepState(Util.byte2StrNullTerminated(Data.hardwareWiFiSSID));
				}
				if (!(((EditText) getView().findViewById(R.id.sysEditHardwareWiFiKey)).hasFocus())) {
					((EditText) getView().findViewById(R.id.sysEditHardwareWiFiKey)).clearFocus();
					((EditText) getView().findViewById(R.id.sysEditHardwareWiFiKey))
						.setTextKeepState(Util.byte2StrNullTerminated(Data.hardwareWiFiKey));
				}
				// Inverse of the save mapping. Example: a stored 24-bit mask selects row 16.
				if (((Spinner) getView().findViewById(R.id.spinner_hardwareWiFiMaskBits))
						.getSelectedItemPosition() != Data.hardwareWiFiMaskBits - 8) {
					((Spinner) getView().findViewById(R.id.spinner_hardwareWiFiMaskBits)).clearFocus();
					((Spinner) getView().findViewById(R.id.spinner_hardwareWiFiMaskBits))
							.setSelection(Data.hardwareWiFiMaskBits - 8);
				}
				
				// Recorded last, so a reload that throws part way through is retried on the next
				// call.
				currentDisplayConfigSerial = MainActivity.configSerial;
			
			} else {
				// Between reloads the switch overlays follow the rows the user has picked but not
				// yet saved, so choosing a custom row uncovers the switches at once.
				if (((Spinner) getView().findViewById(R.id.spinner_hardwareRS232GDL90))
					.getSelectedItemPosition() != Data.GDL90_NORMAL &&
					(MainActivity.adlSoftwareComVersion > 31 || ((Spinner) getView().findViewById(R.id.spinner_hardwareRS232GDL90))
						.getSelectedItemPosition() != Data.GDL90_CUSTOM_OR_IFD)) {
					if (((Spinner) getView().findViewById(R.id.spinner_hardwareRS232GDL90)).getSelectedItemPosition() == Data.GDL90_INACTIVE) {
						if (getView().findViewById(R.id.sysHardwareRS232GDL90CustomAlphaLayer).getVisibility() != View.VISIBLE)
							getView().findViewById(R.id.sysHardwareRS232GDL90CustomAlphaLayer).setVisibility(View.VISIBLE);
						((Switch) getView().findViewById(R.id.sysHardwareRS232GDL90_HB)).setChecked(false);
						((Switch) getView().findViewById(R.id.sysHardwareRS232GDL90_GPS)).setChecked(false);
						((Switch) getView().findViewById(R.id.sysHardwareRS232GDL90_AHRS)).setChecked(false);
						((Switch) getView().findViewById(R.id.sysHardwareRS232GDL90_TRAFFIC)).setChecked(false);
						((Switch) getView().findViewById(R.id.sysHardwareRS232GDL90_WX)).setChecked(false);
					} else {
						// Switches are loaded from Data only at the moment the overlay goes from
						// shown to gone. While it stays gone, the user's toggles are left as they
						// are.
						if (getView().findViewById(R.id.sysHardwareRS232GDL90CustomAlphaLayer).getVisibility() != View.GONE) {
							getView().findViewById(R.id.sysHardwareRS232GDL90CustomAlphaLayer).setVisibility(View.GONE);
							if (MainActivity.adlSoftwareComVersion <= 43) {
								((TextView) getView().findViewById(R.id.sysHardwareRS232GDL90_HB_label)).setText("HB");
								((Switch) getView().findViewById(R.id.sysHardwareRS232GDL90_HB))
									.setChecked(((Data.hardwareRS232GDL90 >> Data.GDL90_OFFSET_PRE44_HB) & 1) == 1);
								((TextView) getView().findViewById(R.id.sysHardwareRS232GDL90_GPS_label)).setText("GPS");
								((Switch) getView().findViewById(R.id.sysHardwareRS232GDL90_GPS))
									.setChecked(((Data.hardwareRS232GDL90 >> Data.GDL90_OFFSET_PRE44_GPS) & 1) == 1);
								((TextView) getView().findViewById(R.id.sysHardwareRS232GDL90_AHRS_label)).setText("AI");
								((Switch) getView().findViewById(R.id.sysHardwareRS232GDL90_AHRS))
									.setChecked(((Data.hardwareRS232GDL90 >> Data.GDL90_OFFSET_PRE44_AHRS) & 1) == 1);
								((TextView) getView().findViewById(R.id.sysHardwareRS232GDL90_TRAFFIC_label)).setText("TF");
								((Switch) getView().findViewById(R.id.sysHardwareRS232GDL90_TRAFFIC))
									.setChecked(((Data.hardwareRS232GDL90 >> Data.GDL90_OFFSET_PRE44_TRAFFIC) & 1) == 1);
								((TextView) getView().findViewById(R.id.sysHardwareRS232GDL90_WX_label)).setText("WX");
								((Switch) getView().findViewById(R.id.sysHardwareRS232GDL90_WX))
									.setChecked(((Data.hardwareRS232GDL90 >> Data.GDL90_OFFSET_PRE44_WX) & 1) == 1);
							} else {
								((TextView) getView().findViewById(R.id.sysHardwareRS232GDL90_HB_label)).setText("GPS");
								((Switch) getView().findViewById(R.id.sysHardwareRS232GDL90_HB))
									.setChecked(((Data.hardwareRS232GDL90 >> Data.GDL90_OFFSET_POST44_HB_GPS) & 1) == 1);
								((TextView) getView().findViewById(R.id.sysHardwareRS232GDL90_GPS_label)).setText("AI");
								((Switch) getView().findViewById(R.id.sysHardwareRS232GDL90_GPS))
									.setChecked(((Data.hardwareRS232GDL90 >> Data.GDL90_OFFSET_POST44_AHRS) & 1) == 1);
								((TextView) getView().findViewById(R.id.sysHardwareRS232GDL90_AHRS_label)).setText("TF");
								((Switch) getView().findViewById(R.id.sysHardwareRS232GDL90_AHRS))
									.setChecked(((Data.hardwareRS232GDL90 >> Data.GDL90_OFFSET_POST44_TRAFFIC) & 1) == 1);
								((TextView) getView().findViewById(R.id.sysHardwareRS232GDL90_TRAFFIC_label)).setText("360");
								((Switch) getView().findViewById(R.id.sysHardwareRS232GDL90_TRAFFIC))
									.setChecked(((Data.hardwareRS232GDL90 >> Data.GDL90_OFFSET_POST44_TRAFFIC360) & 1) == 1);
								((TextView) getView().findViewById(R.id.sysHardwareRS232GDL90_WX_label)).setText("WX");
								((Switch) getView().findViewById(R.id.sysHardwareRS232GDL90_WX))
									.setChecked(((Data.hardwareRS232GDL90 >> Data.GDL90_OFFSET_POST44_WX) & 1) == 1);
							}
						}
					}
				} else {
					// A normal row, or a custom row on version 31 or lower, re-covers the switches
					// and turns them all on.
					if (getView().findViewById(R.id.sysHardwareRS232GDL90CustomAlphaLayer).getVisibility() != View.VISIBLE)
						getView().findViewById(R.id.sysHardwareRS232GDL90CustomAlphaLayer).setVisibility(View.VISIBLE);
					((Switch) getView().findViewById(R.id.sysHardwareRS232GDL90_HB)).setChecked(true);
					((Switch) getView().findViewById(R.id.sysHardwareRS232GDL90_GPS)).setChecked(true);
					((Switch) getView().findViewById(R.id.sysHardwareRS232GDL90_AHRS)).setChecked(true);
					((Switch) getView().findViewById(R.id.sysHardwareRS232GDL90_TRAFFIC)).setChecked(true);
					((Switch) getView().findViewById(R.id.sysHardwareRS232GDL90_WX)).setChecked(true);
				}
				// Same version 41 rule for the RS232 style overlay as on the reload path.
				if (MainActivity.adlSoftwareComVersion >= 41) {
					if (getView().findViewById(R.id.hardwareRS232GDL90StyleAlphaLayer).getVisibility() != View.GONE)
						getView().findViewById(R.id.hardwareRS232GDL90StyleAlphaLayer).setVisibility(View.GONE);
					if (getView().findViewById(R.id.hardwareRS232GDL90StyleAlphaLayerLabel).getVisibility() != View.GONE)
						getView().findViewById(R.id.hardwareRS232GDL90StyleAlphaLayerLabel).setVisibility(View.GONE);
				} else {
					if (getView().findViewById(R.id.hardwareRS232GDL90StyleAlphaLayer).getVisibility() != View.VISIBLE)
						getView().findViewById(R.id.hardwareRS232GDL90StyleAlphaLayer).setVisibility(View.VISIBLE);
					if (getView().findViewById(R.id.hardwareRS232GDL90StyleAlphaLayerLabel).getVisibility() != View.VISIBLE)
						getView().findViewById(R.id.hardwareRS232GDL90StyleAlphaLayerLabel).setVisibility(View.VISIBLE);
				}
				
				// WiFi output is decided from the spinner row alone: GDL90_NORMAL covers all on,
				// GDL90_INACTIVE covers all off, and any other row uncovers them.
				if (((Spinner) getView().findViewById(R.id.spinner_hardwareWiFiGDL90)).getSelectedItemPosition() == Data.GDL90_NORMAL) {
					if (getView().findViewById(R.id.sysHardwareWiFiGDL90CustomAlphaLayer).getVisibility() != View.VISIBLE)
						getView().findViewById(R.id.sysHardwareWiFiGDL90CustomAlphaLayer).setVisibility(View.VISIBLE);
					((Switch) getView().findViewById(R.id.sysHardwareWiFiGDL90_HB)).setChecked(true);
					((Switch) getView().findViewById(R.id.sysHardwareWiFiGDL90_GPS)).setChecked(true);
					((Switch) getView().findViewById(R.id.sysHardwareWiFiGDL90_AHRS)).setChecked(true);
					((Switch) getView().findViewById(R.id.sysHardwareWiFiGDL90_TRAFFIC)).setChecked(true);
					((Switch) getView().findViewById(R.id.sysHardwareWiFiGDL90_WX)).setChecked(true);
				} else if (((Spinner) getView().findViewById(R.id.spinner_hardwareWiFiGDL90)).getSelectedItemPosition() == Data.GDL90_INACTIVE) {
					if (getView().findViewById(R.id.sysHardwareWiFiGDL90CustomAlphaLayer).getVisibility() != View.VISIBLE)
						getView().findViewById(R.id.sysHardwareWiFiGDL90CustomAlphaLayer).setVisibility(View.VISIBLE);
					((Switch) getView().findViewById(R.id.sysHardwareWiFiGDL90_HB)).setChecked(false);
					((Switch) getView().findViewById(R.id.sysHardwareWiFiGDL90_GPS)).setChecked(false);
					((Switch) getView().findViewById(R.id.sysHardwareWiFiGDL90_AHRS)).setChecked(false);
					((Switch) getView().findViewById(R.id.sysHardwareWiFiGDL90_TRAFFIC)).setChecked(false);
					((Switch) getView().findViewById(R.id.sysHardwareWiFiGDL90_WX)).setChecked(false);
				} else {
					// As with RS232, the WiFi switches are filled from Data only when the overlay
					// first goes away.
					if (getView().findViewById(R.id.sysHardwareWiFiGDL90CustomAlphaLayer).getVisibility() != View.GONE) {
						getView().findViewById(R.id.sysHardwareWiFiGDL90CustomAlphaLayer).setVisibility(View.GONE);
						if (MainActivity.adlSoftwareComVersion <= 43) {
							((TextView) getView().findViewById(R.id.sysHardwareWiFiGDL90_HB_label)).setText("HB");
							((Switch) getView().findViewById(R.id.sysHardwareWiFiGDL90_HB))
								.setChecked(((Data.hardwareWiFiGDL90 >> Data.GDL90_OFFSET_PRE44_HB) & 1) == 1);
							((TextView) getView().findViewById(R.id.sysHardwareWiFiGDL90_GPS_label)).setText("GPS");
							((Switch) getView().findViewById(R.id.sysHardwareWiFiGDL90_GPS))
								.setChecked(((Data.hardwareWiFiGDL90 >> Data.GDL90_OFFSET_PRE44_GPS) & 1) == 1);
							((TextView) getView().findViewById(R.id.sysHardwareWiFiGDL90_AHRS_label)).setText("AI");
							((Switch) getView().findViewById(R.id.sysHardwareWiFiGDL90_AHRS))
								.setChecked(((Data.hardwareWiFiGDL90 >> Data.GDL90_OFFSET_PRE44_AHRS) & 1) == 1);
							((TextView) getView().findViewById(R.id.sysHardwareWiFiGDL90_TRAFFIC_label)).setText("TF");
							((Switch) getView().findViewById(R.id.sysHardwareWiFiGDL90_TRAFFIC))
								.setChecked(((Data.hardwareWiFiGDL90 >> Data.GDL90_OFFSET_PRE44_TRAFFIC) & 1) == 1);
							((TextView) getView().findViewById(R.id.sysHardwareWiFiGDL90_WX_label)).setText("WX");
							((Switch) getView().findViewById(R.id.sysHardwareWiFiGDL90_WX))
								.setChecked(((Data.hardwareWiFiGDL90 >> Data.GDL90_OFFSET_PRE44_WX) & 1) == 1);
						} else {
							((TextView) getView().findViewById(R.id.sysHardwareWiFiGDL90_HB_label)).setText("GPS");
							((Switch) getView().findViewById(R.id.sysHardwareWiFiGDL90_HB))
								.setChecked(((Data.hardwareWiFiGDL90 >> Data.GDL90_OFFSET_POST44_HB_GPS) & 1) == 1);
							((TextView) getView().findViewById(R.id.sysHardwareWiFiGDL90_GPS_label)).setText("AI");
							((Switch) getView().findViewById(R.id.sysHardwareWiFiGDL90_GPS))
								.setChecked(((Data.hardwareWiFiGDL90 >> Data.GDL90_OFFSET_POST44_AHRS) & 1) == 1);
							((TextView) getView().findViewById(R.id.sysHardwareWiFiGDL90_AHRS_label)).setText("TF");
							((Switch) getView().findViewById(R.id.sysHardwareWiFiGDL90_AHRS))
								.setChecked(((Data.hardwareWiFiGDL90 >> Data.GDL90_OFFSET_POST44_TRAFFIC) & 1) == 1);
							((TextView) getView().findViewById(R.id.sysHardwareWiFiGDL90_TRAFFIC_label)).setText("360");
							((Switch) getView().findViewById(R.id.sysHardwareWiFiGDL90_TRAFFIC))
								.setChecked(((Data.hardwareWiFiGDL90 >> Data.GDL90_OFFSET_POST44_TRAFFIC360) & 1) == 1);
							((TextView) getView().findViewById(R.id.sysHardwareWiFiGDL90_WX_label)).setText("WX");
							((Switch) getView().findViewById(R.id.sysHardwareWiFiGDL90_WX))
								.setChecked(((Data.hardwareWiFiGDL90 >> Data.GDL90_OFFSET_POST44_WX) & 1) == 1);
						}
					}
				}
			}
			
			// Applies the version 41 rule to the WiFi style overlay on every call, whichever
			// branch ran above.
			if (MainActivity.adlSoftwareComVersion >= 41) {
				if (getView().findViewById(R.id.hardwareWiFiGDL90StyleAlphaLayer).getVisibility() != View.GONE)
					getView().findViewById(R.id.hardwareWiFiGDL90StyleAlphaLayer).setVisibility(View.GONE);
				if (getView().findViewById(R.id.hardwareWiFiGDL90StyleAlphaLayerLabel).getVisibility() != View.GONE)
					getView().findViewById(R.id.hardwareWiFiGDL90StyleAlphaLayerLabel).setVisibility(View.GONE);
			} else {
				if (getView().findViewById(R.id.hardwareWiFiGDL90StyleAlphaLayer).getVisibility() != View.VISIBLE)
					getView().findViewById(R.id.hardwareWiFiGDL90StyleAlphaLayer).setVisibility(View.VISIBLE);
				if (getView().findViewById(R.id.hardwareWiFiGDL90StyleAlphaLayerLabel).getVisibility() != View.VISIBLE)
					getView().findViewById(R.id.hardwareWiFiGDL90StyleAlphaLayerLabel).setVisibility(View.VISIBLE);
			}
			
			// WiFi mode row 0 covers the WiFi fields, row 1 uncovers all of them, and row 2
			// uncovers the main fields. Other rows change nothing here.
			if (((Spinner) getView().findViewById(R.id.spinner_hardwareWiFiMode)).getSelectedItemPosition() == 0) {
				if (getView().findViewById(R.id.sysHardwareWiFiAlphaLayer).getVisibility() != View.VISIBLE)
					getView().findViewById(R.id.sysHardwareWiFiAlphaLayer).setVisibility(View.VISIBLE);
				if (getView().findViewById(R.id.sysHardwareWiFiAlphaLayerLabel).getVisibility() != View.VISIBLE)
					getView().findViewById(R.id.sysHardwareWiFiAlphaLayerLabel).setVisibility(View.VISIBLE);
			} else
			if (((Spinner) getView().findViewById(R.id.spinner_hardwareWiFiMode)).getSelectedItemPosition() == 1) {
				if (getView().findViewById(R.id.sysHardwareWiFiAlphaLayer).getVisibility() != View.GONE)
					getView().findViewById(R.id.sysHardwareWiFiAlphaLayer).setVisibility(View.GONE);
				if (getView().findViewById(R.id.sysHardwareWiFiAlphaLayerLabel).getVisibility() != View.GONE)
					getView().findViewById(R.id.sysHardwareWiFiAlphaLayerLabel).setVisibility(View.GONE);
				if (getView().findViewById(R.id.sysHardwareWiFiAlphaLayerKey).getVisibility() != View.GONE)
					getView().findViewById(R.id.sysHardwareWiFiAlphaLayerKey).setVisibility(View.GONE);
				if (getView().findViewById(R.id.sysHardwareWiFiAlphaLayerKeyLabel).getVisibility() != View.GONE)
					getView().findViewById(R.id.sysHardwareWiFiAlphaLayerKeyLabel).setVisibility(View.GONE);
				if (getView().findViewById(R.id.sysHardwareWiFiAlphaLayerSubnetmask).getVisibility() != View.GONE)
					getView().findViewById(R.id.sysHardwareWiFiAlphaLayerSubnetmask).setVisibility(View.GONE);
				if (getView().findViewById(R.id.sysHardwareWiFiAlphaLayerSubnetmaskLabel).getVisibility() != View.GONE)
					getView().findViewById(R.id.sysHardwareWiFiAlphaLayerSubnetmaskLabel).setVisibility(View.GONE);
			} else
			if (((Spinner) getView().findViewById(R.id.spinner_hardwareWiFiMode)).getSelectedItemPosition() == 2) {
				if (getView().findViewById(R.id.sysHardwareWiFiAlphaLayer).getVisibility() != View.GONE)
					getView().findViewById(R.id.sysHardwareWiFiAlphaLayer).setVisibility(View.GONE);
				if (getView().findViewById(R.id.sysHardwareWiFiAlphaLayerLabel).getVisibility() != View.GONE)
					getView().findViewById(R.id.sysHardwareWiFiAlphaLayerLabel).setVisibility(View.GONE);
				// In row 2 the subnet mask stays covered. The key field is uncovered only on
				// version 46 or later, the same version that enforces the 8-character key on save.
				if (MainActivity.adlSoftwareComVersion >= 46) {
					if (getView().findViewById(R.id.sysHardwareWiFiAlphaLayerKey).getVisibility() != View.GONE)
						getView().findViewById(R.id.sysHardwareWiFiAlphaLayerKey).setVisibility(View.GONE);
					if (getView().findViewById(R.id.sysHardwareWiFiAlphaLayerKeyLabel).getVisibility() != View.GONE)
						getView().findViewById(R.id.sysHardwareWiFiAlphaLayerKeyLabel).setVisibility(View.GONE);
					if (getView().findViewById(R.id.sysHardwareWiFiAlphaLayerSubnetmask).getVisibility() != View.VISIBLE)
						getView().findViewById(R.id.sysHardwareWiFiAlphaLayerSubnetmask).setVisibility(View.VISIBLE);
					if (getView().findViewById(R.id.sysHardwareWiFiAlphaLayerSubnetmaskLabel).getVisibility() != View.VISIBLE)
						getView().findViewById(R.id.sysHardwareWiFiAlphaLayerSubnetmaskLabel).setVisibility(View.VISIBLE);
				} else {
					if (getView().findViewById(R.id.sysHardwareWiFiAlphaLayerKey).getVisibility() != View.VISIBLE)
						getView().findViewById(R.id.sysHardwareWiFiAlphaLayerKey).setVisibility(View.VISIBLE);
					if (getView().findViewById(R.id.sysHardwareWiFiAlphaLayerKeyLabel).getVisibility() != View.VISIBLE)
						getView().findViewById(R.id.sysHardwareWiFiAlphaLayerKeyLabel).setVisibility(View.VISIBLE);
					if (getView().findViewById(R.id.sysHardwareWiFiAlphaLayerSubnetmask).getVisibility() != View.VISIBLE)
						getView().findViewById(R.id.sysHardwareWiFiAlphaLayerSubnetmask).setVisibility(View.VISIBLE);
					if (getView().findViewById(R.id.sysHardwareWiFiAlphaLayerSubnetmaskLabel).getVisibility() != View.VISIBLE)
						getView().findViewById(R.id.sysHardwareWiFiAlphaLayerSubnetmaskLabel).setVisibility(View.VISIBLE);
				}
			}
			
			// From version 36 the channel is editable only in WiFi mode row 2. Any other row, and
			// every older version, covers it and forces row 0.
			if (MainActivity.adlSoftwareComVersion >= 36) {
				if (((Spinner) getView().findViewById(R.id.spinner_hardwareWiFiMode)).getSelectedItemPosition() == 2) {
					if (getView().findViewById(R.id.sysHardwareWiFiChannelAlpha).getVisibility() != View.GONE)
						(getView().findViewById(R.id.sysHardwareWiFiChannelAlpha)).setVisibility(View.GONE);
					if (getView().findViewById(R.id.sysHardwareWiFiChannelAlphaLabel).getVisibility() != View.GONE)
						(getView().findViewById(R.id.sysHardwareWiFiChannelAlphaLabel)).setVisibility(View.GONE);
				} else {
					((TextView) getView().findViewById(R.id.sysHardwareWiFiChannelAlphaLabel)).setText("Custom Access Point Only");
					if (getView().findViewById(R.id.sysHardwareWiFiChannelAlpha).getVisibility() != View.VISIBLE)
						(getView().findViewById(R.id.sysHardwareWiFiChannelAlpha)).setVisibility(View.VISIBLE);
					if (getView().findViewById(R.id.sysHardwareWiFiChannelAlphaLabel).getVisibility() != View.VISIBLE)
						(getView().findViewById(R.id.sysHardwareWiFiChannelAlphaLabel)).setVisibility(View.VISIBLE);
					// Forcing row 0 here means a covered channel is always saved as row 0.
					if (((Spinner) getView().findViewById(R.id.spinner_hardwareWiFiChannel)).getSelectedItemPosition() != 0) {
						((Spinner) getView().findViewById(R.id.spinner_hardwareWiFiChannel)).clearFocus();
						((Spinner) getView().findViewById(R.id.spinner_hardwareWiFiChannel)).setSelection(0);
					}
				}
			} else {
				((TextView) getView().findViewById(R.id.sysHardwareWiFiChannelAlphaLabel)).setText("Firmware 8.76 and later only");
				if (getView().findViewById(R.id.sysHardwareWiFiChannelAlpha).getVisibility() != View.VISIBLE)
					(getView().findViewById(R.id.sysHardwareWiFiChannelAlpha)).setVisibility(View.VISIBLE);
				if (getView().findViewById(R.id.sysHardwareWiFiChannelAlphaLabel).getVisibility() != View.VISIBLE)
					(getView().findViewById(R.id.sysHardwareWiFiChannelAlphaLabel)).setVisibility(View.VISIBLE);
				if (((Spinner) getView().findViewById(R.id.spinner_hardwareWiFiChannel)).getSelectedItemPosition() != 0) {
					((Spinner) getView().findViewById(R.id.spinner_hardwareWiFiChannel)).clearFocus();
					((Spinner) getView().findViewById(R.id.spinner_hardwareWiFiChannel)).setSelection(0);
				}
			}
			
			// Builds the one-line status text from the connection state, device type and signal
			// values.
			String connexionStatus = "";
			// Checked in order. Disconnected and reconnecting are reported only for version 26 or
			// lower, adlType 2 or lower, or when no state answer arrived within
			// stateAnswerTimeout, so a device that still answers shows its signal values instead.
			if (MainActivity.wlanState == MainActivity.WLAN_UNKNOWN_WLAN)
				connexionStatus += "Internet mode";
			else if (MainActivity.wlanState == MainActivity.WLAN_DISCONNECTED &&
					(MainActivity.adlSoftwareComVersion <= 26 || MainActivity.adlType <= 2 || System.currentTimeMillis()>MainActivity.lastStateAnswerTimestamp+MainActivity.stateAnswerTimeout))
				connexionStatus += "ADL WiFi disconnected";
			else if (MainActivity.wlanState == MainActivity.WLAN_RECONNECTING &&
					(MainActivity.adlSoftwareComVersion <= 26 || MainActivity.adlType <= 2 || System.currentTimeMillis()>MainActivity.lastStateAnswerTimestamp+MainActivity.stateAnswerTimeout))
				connexionStatus += "ADL WiFi reconnecting...";
			else if (System.currentTimeMillis()>MainActivity.lastStateAnswerTimestamp+MainActivity.stateAnswerTimeout)
				connexionStatus += "ADL WiFi " + WLAN.getSSID()+" waiting...";
			else {
				// Example: with bars 3 and 5, adlType 2, a sync count of 2 and an active link, the
				// text is 'I:3 G:5 S:2 <->'.
				connexionStatus += String.format("I:%d G:%d", MainActivity.dataIridiumSignalQualityBars, MainActivity.dataGPSSignalQualityBars);
				// For adlType 5, dataGSMMode 2 or higher adds the mode name and bar count, and
				// lower modes add only the name, taken from dataGSMModeNames at that index.
				if (MainActivity.adlType == 5) {
					if (MainActivity.dataGSMMode >= 2)
						connexionStatus += String.format(" %s:%d", MainActivity.dataGSMModeNames[MainActivity.dataGSMMode], MainActivity.dataGSMSignalQualityBars);
					else
						connexionStatus += " "+ MainActivity.dataGSMModeNames[MainActivity.dataGSMMode];
				}
				// WLAN.syncCountWithCommands is called twice; the shown count is the value from
				// the second call.
				if (WLAN.syncCountWithCommands()!=0) {
					connexionStatus += String.format(" S:%d", WLAN.syncCountWithCommands());
				}
				if (MainActivity.wlanState == MainActivity.WLAN_ACTIVE)
					connexionStatus += " <->";
			}
			
			((EditText) getView().findViewById(R.id.sysTextStatus)).clearFocus();
			((EditText) getView().findViewById(R.id.sysTextStatus)).setTextKeepState(" "
					+ connexionStatus);
			
			((EditText) getView().findViewById(R.id.sysTextWiFi)).clearFocus();
			((EditText) getView().findViewById(R.id.sysTextWiFi)).setTextKeepState(" "
					+ WLAN.getSSID());
			
			((EditText) getView().findViewById(R.id.sysTextIP)).clearFocus();
			((EditText) getView().findViewById(R.id.sysTextIP)).setTextKeepState(" "
					+ WLAN.getIPAddress());
			
			((EditText) getView().findViewById(R.id.sysTextAndroidSoftware))
					.clearFocus();
			((EditText) getView().findViewById(R.id.sysTextAndroidSoftware)).setTextKeepState(" "
					+ MainActivity.iPadSoftwareVersionStr);
			
			((EditText) getView().findViewById(R.id.sysTextADLSoftware))
					.clearFocus();
			((EditText) getView().findViewById(R.id.sysTextADLSoftware))
					.setTextKeepState(" "
							+ ((MainActivity.wlanState == MainActivity.WLAN_UNKNOWN_WLAN) ? "Not available"
									: MainActivity.adlSoftwareVersion));

			((EditText) getView().findViewById(R.id.sysTextADLIMEI))
					.clearFocus();
			((EditText) getView().findViewById(R.id.sysTextADLIMEI))
					.setTextKeepState(" "
							+ ((MainActivity.wlanState == MainActivity.WLAN_UNKNOWN_WLAN) ? "Not available"
									: MainActivity.adlIMEI));

			((EditText) getView().findViewById(R.id.sysTextADLType))
					.clearFocus();
			// Type names come from two tables chosen by version: up to 25, and 26 up to below 250.
			// Codes 0 and 1 swap between them, and the first table groups codes 3 and above under
			// one name. Version 23 or lower, or 250 and above, shows ' Unknown'; an unlisted code
			// shows a blank.
			if (MainActivity.wlanState == MainActivity.WLAN_UNKNOWN_WLAN) {
				((EditText) getView().findViewById(R.id.sysTextADLType))
						.setTextKeepState(" Not available");
			} else if (MainActivity.adlSoftwareComVersion > 23 && MainActivity.adlSoftwareComVersion < 250) {
				if (MainActivity.adlSoftwareComVersion <= 25) {
					if (MainActivity.adlType == 0) {
						((EditText) getView().findViewById(R.id.sysTextADLType))
								.setTextKeepState(" ADL120");
					} else if (MainActivity.adlType == 1) {
						((EditText) getView().findViewById(R.id.sysTextADLType))
								.setTextKeepState(" ADL110B/ADL120 with display");
					} else if (MainActivity.adlType == 2) {
						((EditText) getView().findViewById(R.id.sysTextADLType))
								.setTextKeepState(" ADL130");
					} else {
						((EditText) getView().findViewById(R.id.sysTextADLType))
								.setTextKeepState(" ADL140/ADL150");
					}
				} else {
					if (MainActivity.adlType == 0) {
						((EditText) getView().findViewById(R.id.sysTextADLType))
								.setTextKeepState(" ADL110B/ADL120 with display");
					} else if (MainActivity.adlType == 1) {
						((EditText) getView().findViewById(R.id.sysTextADLType))
								.setTextKeepState(" ADL120");
					} else if (MainActivity.adlType == 2) {
						((EditText) getView().findViewById(R.id.sysTextADLType))
								.setTextKeepState(" ADL130");
					} else if (MainActivity.adlType == 3) {
						((EditText) getView().findViewById(R.id.sysTextADLType))
								.setTextKeepState(" ADL140");
					} else if (MainActivity.adlType == 4) {
						((EditText) getView().findViewById(R.id.sysTextADLType))
								.setTextKeepState(" ADL150");
					} else if (MainActivity.adlType == 5) {
						((EditText) getView().findViewById(R.id.sysTextADLType))
								.setTextKeepState(" ADL200");
					} else if (MainActivity.adlType == 6) {
						((EditText) getView().findViewById(R.id.sysTextADLType))
								.setTextKeepState(" ADL150B");
					} else if (MainActivity.adlType == 7) {
						((EditText) getView().findViewById(R.id.sysTextADLType))
								.setTextKeepState(" ADL190");
					} else if (MainActivity.adlType == 8) {
						((EditText) getView().findViewById(R.id.sysTextADLType))
								.setTextKeepState(" ADL170");
					} else if (MainActivity.adlType == 9) {
						((EditText) getView().findViewById(R.id.sysTextADLType))
								.setTextKeepState(" ADL180");
					} else if (MainActivity.adlType == 10) {
						((EditText) getView().findViewById(R.id.sysTextADLType))
								.setTextKeepState(" ADL160");
					} else if (MainActivity.adlType == 11) {
						((EditText) getView().findViewById(R.id.sysTextADLType))
								.setTextKeepState(" ADL180B");
					} else if (MainActivity.adlType == 12) {
						((EditText) getView().findViewById(R.id.sysTextADLType))
							.setTextKeepState(" ADL165");
					} else if (MainActivity.adlType == 13) {
						((EditText) getView().findViewById(R.id.sysTextADLType))
							.setTextKeepState(" ADL190B");
					} else if (MainActivity.adlType == 14) {
						((EditText) getView().findViewById(R.id.sysTextADLType))
							.setTextKeepState(" ADL150C");
					} else {
						((EditText) getView().findViewById(R.id.sysTextADLType))
								.setTextKeepState(" ");
					}
				}
			} else {
				((EditText) getView().findViewById(R.id.sysTextADLType))
						.setTextKeepState(" Unknown");
			}
			
			((EditText) getView().findViewById(R.id.sysTextCellOperator))
				.clearFocus();
			// This one field changes meaning with adlType. Type 5 shows the cell operator, types
			// 10 and 12 a USB voltage, types 8, 9 and 11 the battery. Other types, and no
			// connection, leave both label and value empty.
			if (MainActivity.wlanState == MainActivity.WLAN_UNKNOWN_WLAN) {
				((TextView) getView().findViewById(R.id.sysLabelCellOperator))
					.setText("");
				((EditText) getView().findViewById(R.id.sysTextCellOperator))
					.setTextKeepState("");
			} else if (MainActivity.adlType == 5) {
				((TextView) getView().findViewById(R.id.sysLabelCellOperator))
					.setText("Cell Operator");
				// dataGSMMode 0 shows a fixed no-network text instead of the operator name.
				if (MainActivity.dataGSMMode == 0)
					((EditText) getView().findViewById(R.id.sysTextCellOperator))
						.setTextKeepState(" No Cell Network");
				else
					((EditText) getView().findViewById(R.id.sysTextCellOperator))
						.setTextKeepState(" "+MainActivity.dataGSMOperator);
			} else if (MainActivity.adlType == 8 ||
					MainActivity.adlType == 9 ||
					MainActivity.adlType == 11 ||
					MainActivity.adlType == 10 ||
					MainActivity.adlType == 12) {
				if (MainActivity.adlType == 10 || MainActivity.adlType == 12) {
					((TextView) getView().findViewById(R.id.sysLabelCellOperator))
						.setText("USB Voltage");
					((EditText) getView().findViewById(R.id.sysTextCellOperator))
						.setTextKeepState(String.format(" %.2fV", MainActivity.chargeVoltage));
				} else {
					((TextView) getView().findViewById(R.id.sysLabelCellOperator))
						.setText("ADL Battery");
					// A charge voltage above 3 V shows the charging text with both voltages;
					// otherwise the battery voltage is turned into a percentage.
					if (MainActivity.chargeVoltage>3)
						((EditText) getView().findViewById(R.id.sysTextCellOperator))
							.setTextKeepState(String.format(" Charging (%.2fV/%.2fV)", MainActivity.chargeVoltage, MainActivity.batteryVoltage));
					else {
						// Linear from 3.6 V (0%) to 4.2 V (100%), truncated by the int cast and
						// then clamped to 0..100. Example: 3.9 V gives 50%, 4.3 V gives 116 and
						// shows 100, and 3.5 V gives -16 and shows 00.
						int batteryPercent = (int) (100.0 * (MainActivity.batteryVoltage - 3.6) / (4.2 - 3.6));
						batteryPercent = Math.max(Math.min(100, batteryPercent), 0);
						((EditText) getView().findViewById(R.id.sysTextCellOperator))
							.setTextKeepState(String.format(" %02d%% (%.2fV)", batteryPercent, MainActivity.batteryVoltage));
					}
				}
			} else {
				((TextView) getView().findViewById(R.id.sysLabelCellOperator))
					.setText("");
				((EditText) getView().findViewById(R.id.sysTextCellOperator))
					.setTextKeepState("");
			}
			
			((EditText) getView().findViewById(R.id.sysTextTimeUTC))
				.clearFocus();
			// A negative minute value means no GPS time yet and leaves the field empty. Otherwise
			// the format is day.month.year, two spaces, then hours:minutes UTC.
			if (MainActivity.gpsUTCMinutes>=0)
				((EditText) getView().findViewById(R.id.sysTextTimeUTC))
					.setTextKeepState(" "+
						String.format("%02d.%02d.%04d  %02d:%02d UTC", MainActivity.gpsUTCDay, MainActivity.gpsUTCMonth, MainActivity.gpsUTCYear, MainActivity.gpsUTCHour, MainActivity.gpsUTCMinutes));
			else
				((EditText) getView().findViewById(R.id.sysTextTimeUTC))
					.setTextKeepState("");				

			((EditText) getView().findViewById(R.id.sysTextLatitude)).clearFocus();
			((EditText) getView().findViewById(R.id.sysTextLatitude)).setTextKeepState(" "
							+ String.format("%f %s",
									Math.abs(MainActivity.gpsLatitude),
									(MainActivity.gpsLatitude >= 0 ? "N" : "S")));

			((EditText) getView().findViewById(R.id.sysTextLongitude)).clearFocus();
			((EditText) getView().findViewById(R.id.sysTextLongitude)).setTextKeepState(" "
							+ String.format("%f %s",
									Math.abs(MainActivity.gpsLongitude),
									(MainActivity.gpsLongitude >= 0 ? "E" : "W")));

			((EditText) getView().findViewById(R.id.sysTextAltitude)).clearFocus();
			((EditText) getView().findViewById(R.id.sysTextAltitude)).setTextKeepState(" "
							+ String.format("%d ft", MainActivity.gpsAltitudeFt));

			// The second altitude appears only for adlType 5, 7, 9, 11 or 13 and only when
			// adsbAltitudeFt is -1000 or above; lower values show 'Not available'.
			if (((MainActivity.adlType == 5) ||
					(MainActivity.adlType == 7) ||
					(MainActivity.adlType == 13) ||
					(MainActivity.adlType == 11) ||
					(MainActivity.adlType == 9)) &&
					(MainActivity.adsbAltitudeFt >= -1000)) {
				((EditText) getView().findViewById(R.id.sysTextAltitude1013)).clearFocus(); 
				((EditText) getView().findViewById(R.id.sysTextAltitude1013))
								.setTextKeepState(" "
										+ String.format("%d ft",
												MainActivity.adsbAltitudeFt));
			} else {
				((EditText) getView().findViewById(R.id.sysTextAltitude1013))
						.clearFocus();
				((EditText) getView().findViewById(R.id.sysTextAltitude1013))
						.setTextKeepState(" Not available");
			}

			((EditText) getView().findViewById(R.id.sysTextGroundspeed)).clearFocus();
			((EditText) getView().findViewById(R.id.sysTextGroundspeed)).setTextKeepState(" "
									+ String.format("%d kt",
											MainActivity.gpsGroundspeedKt));

			((EditText) getView().findViewById(R.id.sysTextTrueTrack)).clearFocus();
			((EditText) getView().findViewById(R.id.sysTextTrueTrack)).setTextKeepState(" "
									+ String.format("%d \u00B0",
											MainActivity.gpsTrackTrue));

			// gpsSource -1, 0 and 1 each set their own text. Any other value leaves the field with
			// its previous text.
			if (MainActivity.gpsSource == -1) {
				((EditText) getView().findViewById(R.id.sysTextGPSSatellites)).clearFocus();
				((EditText) getView().findViewById(R.id.sysTextGPSSatellites)).setTextKeepState(" None");
			} else if (MainActivity.gpsSource == 0) {
				((EditText) getView().findViewById(R.id.sysTextGPSSatellites)).clearFocus();
				((EditText) getView().findViewById(R.id.sysTextGPSSatellites))
						.setTextKeepState(" "
								+ String.format("ADL - %d Satellites",
										MainActivity.gpsSatellites));
			} else if (MainActivity.gpsSource == 1) {
				((EditText) getView().findViewById(R.id.sysTextGPSSatellites)).clearFocus();
				((EditText) getView().findViewById(R.id.sysTextGPSSatellites)).setTextKeepState(" Android");
			}

			// getSize fills the point with the usable display size in pixels, shown next to the
			// MainActivity.DP scale factor.
			Point screenSize = new Point();
			MainActivity.mainActivity.getWindowManager().getDefaultDisplay().getSize(screenSize);
			((EditText) getView().findViewById(R.id.sysTextScreen))
					.setTextKeepState(" " + screenSize.x + " x "+screenSize.y+" DP " + MainActivity.DP);

			// Signal averages are shown only when connected and below version 250. From version 30
			// they are shown as they are, from 24 up to 29 rounded to whole numbers, and below 24
			// not at all.
			if ((MainActivity.wlanState == MainActivity.WLAN_UNKNOWN_WLAN) || (MainActivity.adlSoftwareComVersion >= 250)) {
				((EditText) getView().findViewById(R.id.sysTextIridiumAVG)).clearFocus();
				((EditText) getView().findViewById(R.id.sysTextIridiumAVG)).setTextKeepState(" Not available");
				((EditText) getView().findViewById(R.id.sysTextGPSAVG)).clearFocus();
				((EditText) getView().findViewById(R.id.sysTextGPSAVG)).setTextKeepState(" Not available");
			} else {
				if (MainActivity.adlSoftwareComVersion >= 30) {
					((EditText) getView().findViewById(R.id.sysTextIridiumAVG)).clearFocus();
					((EditText) getView().findViewById(R.id.sysTextIridiumAVG)).setTextKeepState(" "
									+ MainActivity.dataIridiumSignalQualityAvg);
					((EditText) getView().findViewById(R.id.sysTextGPSAVG)).clearFocus();
					((EditText) getView().findViewById(R.id.sysTextGPSAVG)).setTextKeepState(" "
									+ MainActivity.dataGPSSignalQualityAvg);
				} else if (MainActivity.adlSoftwareComVersion >= 24) {
					((EditText) getView().findViewById(R.id.sysTextIridiumAVG)).clearFocus();
					((EditText) getView().findViewById(R.id.sysTextIridiumAVG)).setTextKeepState(" "
									+ Math.round(MainActivity.dataIridiumSignalQualityAvg));
					((EditText) getView().findViewById(R.id.sysTextGPSAVG)).clearFocus();
					((EditText) getView().findViewById(R.id.sysTextGPSAVG)).setTextKeepState(" "
									+ Math.round(MainActivity.dataGPSSignalQualityAvg));
				} else {
					((EditText) getView().findViewById(R.id.sysTextIridiumAVG)).clearFocus();
					((EditText) getView().findViewById(R.id.sysTextIridiumAVG)).setTextKeepState(" Not available");
					((EditText) getView().findViewById(R.id.sysTextGPSAVG)).clearFocus();
					((EditText) getView().findViewById(R.id.sysTextGPSAVG)).setTextKeepState(" Not available");
				}
			}

			if ((MainActivity.wlanState == MainActivity.WLAN_UNKNOWN_WLAN) || (MainActivity.adlSoftwareComVersion >= 250)) {
				((EditText) getView().findViewById(R.id.sysTextUptime)).clearFocus();
				((EditText) getView().findViewById(R.id.sysTextUptime)).setTextKeepState(" Not available");
			} else {
				// adlUptime is in seconds and split into hours, minutes and seconds. Example: 3725
				// shows 01:02:05; hours are not wrapped at 24, so 90000 shows 25:00:00.
				if (MainActivity.adlSoftwareComVersion >= 37) {
					((EditText) getView().findViewById(R.id.sysTextUptime)).clearFocus();
					((EditText) getView().findViewById(R.id.sysTextUptime)).setTextKeepState(" "
									+ String.format("%02d:%02d:%02d",
											MainActivity.adlUptime / 3600,
											(MainActivity.adlUptime / 60) % 60,
											MainActivity.adlUptime % 60));
				} else {
					((EditText) getView().findViewById(R.id.sysTextUptime)).clearFocus();
					((EditText) getView().findViewById(R.id.sysTextUptime)).setTextKeepState(" Not available");
				}
			}

			// From version 40 up to below 250, module type 1 shows a fixed text. Type 2 or higher
			// shows a fixed text followed by the first five entries of adlAdsbRssiAverages, so
			// that array must hold at least five values.
			if ((MainActivity.adlSoftwareComVersion >= 40) && (MainActivity.adlSoftwareComVersion < 250)) {
				if (MainActivity.adlAdsbModuleType == 1) {
					((EditText) getView().findViewById(R.id.sysTextADSB)).clearFocus();
					((EditText) getView().findViewById(R.id.sysTextADSB)).setTextKeepState(" 5982");
				} else if (MainActivity.adlAdsbModuleType >= 2) {
					((EditText) getView().findViewById(R.id.sysTextADSB)).clearFocus();
					
					((EditText) getView().findViewById(R.id.sysTextADSB)).setTextKeepState(" "
									+ String.format("5984 / %d, %d, %d, %d, %d", MainActivity.adlAdsbRssiAverages[0], MainActivity.adlAdsbRssiAverages[1], MainActivity.adlAdsbRssiAverages[2], MainActivity.adlAdsbRssiAverages[3], MainActivity.adlAdsbRssiAverages[4]));
				} else {
					((EditText) getView().findViewById(R.id.sysTextADSB)).clearFocus();
					((EditText) getView().findViewById(R.id.sysTextADSB)).setTextKeepState(" ");
				}
			} else {
				((EditText) getView().findViewById(R.id.sysTextADSB)).clearFocus();
				((EditText) getView().findViewById(R.id.sysTextADSB)).setTextKeepState(" ");
			}
			
	 }
	 
	 /**
	  * Replaces the current data files with bundled samples, reloads every data set, then puts
	  * back the user name and password that were in memory. The restore keeps the user logged in
	  * even though the credentials file is overwritten by the sample copy.
	  */
	 public static void copyAllDataFilesFromResource2Docs() {
			byte[] dwdHTTPUserTmp = new byte[64];
			byte[] dwdHTTPPassTmp = new byte[32];

			// The copies assume Data.user holds at least 64 bytes and Data.pass at least 32; a
			// shorter array makes System.arraycopy throw IndexOutOfBoundsException.
			System.arraycopy(Data.user, 0, dwdHTTPUserTmp, 0, 64);
			System.arraycopy(Data.pass, 0, dwdHTTPPassTmp, 0, 32);

			// These four files are copied without deleting anything first, so each simply replaces
			// the file of the same name.
			copyFileFromResource2Docs("adl_auth.bin");
			copyFileFromResource2Docs("adl_fpl_.bin");
			copyFileFromResource2Docs("adl_inbo.bin");
			copyFileFromResource2Docs("adl_meta.bin");

			// Each data set is deleted before its sample files are copied, so stale files from the
			// old set do not remain next to the samples.
			Data.dataDeleteRadar();
			copyFileFromResource2Docs("adl_rad0.bin");
			copyFileFromResource2Docs("adl_rad1.bin");
			copyFileFromResource2Docs("adl_rad2.bin");
			copyFileFromResource2Docs("adl_rad3.bin");
			copyFileFromResource2Docs("adl_rad4.bin");

			Data.dataDeleteIR();
			copyFileFromResource2Docs("adl_ir0.bin");
			copyFileFromResource2Docs("adl_ir1.bin");
			copyFileFromResource2Docs("adl_ir2.bin");
			copyFileFromResource2Docs("adl_ir3.bin");
			copyFileFromResource2Docs("adl_ir4.bin");

			Data.dataDeleteStrike();
			copyFileFromResource2Docs("adl_str0.bin");
			copyFileFromResource2Docs("adl_str1.bin");
			copyFileFromResource2Docs("adl_str2.bin");
			copyFileFromResource2Docs("adl_str3.bin");
			copyFileFromResource2Docs("adl_str4.bin");

			Data.dataDeleteGFS();
			copyFileFromResource2Docs("adl_gfs0.bin");
			
			Data.dataDeleteMinima();
			copyFileFromResource2Docs("adl_min0.bin");
			
			// Reading starts only after every copy has finished, so each reader sees a complete
			// sample set. dataCredentialsRead loads the sample credentials, which are then
			// replaced in memory below.
			Data.dataReadRadar();
			Data.dataReadStrike();
			Data.dataReadGFS();
			Data.dataMetarTafRead();
			Data.dataFPLRead();
			Data.dataFPLCheck();
			Data.dataInboxRead();
			Data.dataSatRead();
			Data.dataCredentialsRead();
			Data.dataReadMinima();

			// Restores the user name and password saved at the start, overriding whatever
			// dataCredentialsRead loaded from the sample file.
			System.arraycopy(dwdHTTPUserTmp, 0, Data.user, 0, 64);
			System.arraycopy(dwdHTTPPassTmp, 0, Data.pass, 0, 32);

			// Refreshes every screen once memory holds the new data.
			MainActivity.refreshAllADLGui();
		}
	 
	 /**
	  * Copies one bundled asset under SDCardImage into the app's private file of the same name,
	  * reading it fully into memory first.
	  */
	 static void copyFileFromResource2Docs(String file) {
			try {
				byte[] b = Util.getData(MainActivity.mainActivity
						.getApplicationContext().getAssets()
						.open("SDCardImage/" + file));
				// MODE_PRIVATE creates the file or truncates an existing one, so the copy always
				// replaces the old content.
				OutputStream out = MainActivity.mainActivity.openFileOutput(file,
						Context.MODE_PRIVATE);
				try {
					// The stream is closed in finally, so it is released even when the write
					// fails.
					out.write(b);
				} finally {
					out.close();
				}
			} catch (IOException exc) {
				// An IOException is only logged. When the asset cannot be opened, the existing
				// file is left unchanged, and the caller goes on with the next file.
				Log.i("", "", exc);
			}
		}
	 
		/**
		 * Takes Object because updateActionMenu passes views found by menu item ids.
		 */
		static void updateActionMenuItem(Object item) {
			// The cast throws ClassCastException for any view that is not an ActionMenuItemView;
			// the item text is then set to light gray at 14 dip.
			ActionMenuItemView actionMenuItem = ((ActionMenuItemView)item);
			actionMenuItem.setTextColor(Color.LTGRAY);
			actionMenuItem.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
		}
	 
}
