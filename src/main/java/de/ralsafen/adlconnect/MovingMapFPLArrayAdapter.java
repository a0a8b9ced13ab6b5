/*
 * Shows the flight plan held in the static Data arrays as a list of buttons and lets the user edit
 * it through dialogs. getCount and getView render one row per waypoint plus, when editing is
 * allowed, a trailing "_ _ _ _" row; tapping a row opens either a name-entry dialog or the
 * waypoint options built in buttonFPL. Insertions go through fplWaypointInsert, which looks the
 * name up in the Database and hands a match to fplWaypointInsertNoQuestions, while deletions,
 * Direct To and inversion edit Data in place. Each completed edit bumps MainActivity.fplSerial,
 * calls Data.dataFPLWrite, redraws the moving map and refreshes this list, in that order.
 */
package de.ralsafen.adlconnect;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.FileProvider;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Locale;

public class MovingMapFPLArrayAdapter extends ArrayAdapter<String> {

	/**
	 * Must be the MainActivity, since getView casts it to MainActivity to get a layout inflater;
	 * it also parents the entry and confirmation dialogs.
	 */
	Context context;
	/**
	 * Row layout inflated in getView; it has to contain a button with id title_fpl.
	 */
	int layoutResourceId;

	public MovingMapFPLArrayAdapter(Context context, int layoutResourceId) {
		super(context, layoutResourceId);

		this.layoutResourceId = layoutResourceId;
		this.context = context;
	}

	@Override
	public int getCount() {
		// Row limit: the full Data.fplMaxLength normally, but 30 when a known WLAN is connected
		// and the reported ADL software version lies between 0 and 40 inclusive.
		int flightPlanLengthCompatibility;
		if (MainActivity.wlanState == MainActivity.WLAN_UNKNOWN_WLAN || MainActivity.adlSoftwareComVersion < 0 || MainActivity.adlSoftwareComVersion > 40) {	// for all ADL softwareversions below or equal 40 Fmax = 30
			flightPlanLengthCompatibility = Data.fplMaxLength;
		} else {
			flightPlanLengthCompatibility = 30;
		}

		// With a known WLAN and fplAviationIn set, the plan is read-only, so no placeholder row is
		// added. Otherwise one extra row holds the "_ _ _ _" placeholder; e.g. with limit 30 and 4
		// waypoints the list has 5 rows, while with 30 waypoints it stays at 30 and no placeholder
		// is shown.
		if (MainActivity.wlanState != MainActivity.WLAN_UNKNOWN_WLAN && Data.fplAviationIn != 0) {
			return (Math.min(flightPlanLengthCompatibility, Data.fplLength));
		} else {
			return (Math.min(flightPlanLengthCompatibility, Data.fplLength + 1));		// one more line with placeholder to add a new line
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		FPLHolder holder;

		// Rows are recycled: the button and its click listener are created only when no
		// convertView is given, and later binds reuse them through the FPLHolder stored in the
		// row's tag.
		if (row == null) {
			LayoutInflater inflater = ((MainActivity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
			holder = new FPLHolder();
			holder.button = row.findViewById(R.id.title_fpl);

			holder.button.setTag(position);
			holder.button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The row index is read from the button's tag, not from the captured position,
					// because a recycled row is rebound to other positions; the tag is refreshed
					// on every bind below.
					if ((Integer)v.getTag() < Data.fplLength) {		// edit existing waypoint
						buttonFPL((Integer)v.getTag());
					} else {										// edit waypoint "_ _ _ _"
						// Placeholder row: asks for a name of up to five upper-case characters and
						// inserts it at this row's index, which is fplLength, so the waypoint is
						// appended.
						final EditText input = new EditText(context);
						input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5), new InputFilter.AllCaps()});
						input.setTextColor(Color.WHITE);
						input.setTextSize(32.0f);
						input.setInputType(EditorInfo.TYPE_TEXT_FLAG_AUTO_COMPLETE | EditorInfo.TYPE_TEXT_FLAG_CAP_CHARACTERS);
						final int rowFinal = (int)v.getTag();
						new AlertDialog.Builder(context, android.app.AlertDialog.THEME_DEVICE_DEFAULT_DARK)
								.setTitle("Enter Waypoint")
								.setMessage("Please enter the name of the waypoint you would like to add")
								.setView(input)
								.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										String waypoint = input.getText().toString();
										fplWaypointInsert(waypoint, rowFinal);
									}
								})
								.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {}
								})
								.show();
					}
				}
			});

			row.setTag(holder);
		} else {
			holder = (FPLHolder)row.getTag();
		}

		// Data.fplActiveWpt is -1 when no waypoint is active, and then no row is highlighted.
		if (position == Data.fplActiveWpt) {
			holder.button.setTextColor(Style.styleColorMangenta);
		} else {
			holder.button.setTextColor(Color.WHITE);
		}
		if (position < Data.fplLength) {
			holder.button.setText(Util.byte2StrNullTerminated(Data.fplNames[position]));
		} else {
			holder.button.setText("_ _ _ _");
		}
		// Has to be set on every bind so the listener above sees the position this recycled row
		// now shows.
		holder.button.setTag(position);

		return row;
	}

	/**
	 * View holder kept in each row's tag so getView need not look the button up again.
	 */
	static class FPLHolder {
		Button button;
	}

	/**
	 * Each action re-checks that row is still inside the plan, since the plan can change while the
	 * options dialog is open, and every action except the export closes the options dialog when
	 * tapped.
	 */
	void buttonFPL(int row) {
		// Same condition under which getCount hides the placeholder row.
		if (MainActivity.wlanState != MainActivity.WLAN_UNKNOWN_WLAN && Data.fplAviationIn != 0) {	// no editor for enhanced IN FPL
			new AlertDialog.Builder(context, android.app.AlertDialog.THEME_DEVICE_DEFAULT_DARK)
					.setTitle("FPL IN Active")
					.setMessage("You can not edit the flight plan here while the FPL IN feature is active.")
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {}
					})
					.show();
		} else {
			final Dialog dialog = new Dialog(MainActivity.mainActivity);
			if (MainActivity.isPhone()) {
				dialog.setContentView(R.layout.movingmap_fpl_button_dialog_phone);
			} else {
				dialog.setContentView(R.layout.movingmap_fpl_button_dialog_tablet);
			}
			dialog.setTitle(Util.byte2StrNullTerminated(Data.fplNames[row]) + " - Waypoint options");
			dialog.setCancelable(true);
			dialog.getWindow().setBackgroundDrawableResource(R.color.applicationBG);
			// Window size is given in dp and scaled by MainActivity.DP; e.g. at a factor of 2.0
			// the phone dialog is 510 by 880 pixels.
			if (MainActivity.isPhone()) {
				dialog.getWindow().setLayout((int)(255.0 * MainActivity.DP), (int)(440.0 * MainActivity.DP));
			} else {
				dialog.getWindow().setLayout((int)(340.0 * MainActivity.DP), (int)(550.0 * MainActivity.DP));
			}

			final int rowFinal = row;
			final Dialog dialogFinal = dialog;
			// Direct To makes this waypoint active and records the current GPS position as the
			// start of the active leg, which the export below writes as the route's start point.
			Button buttonDirectTo = dialog.getWindow().findViewById(R.id.fplButtonDirectTo);
			buttonDirectTo.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (rowFinal >= 0 && rowFinal < Data.fplLength) {
						Data.fplActiveWpt = rowFinal;
						Data.fplActiveStartLat = MainActivity.gpsLatitude;
						Data.fplActiveStartLon = MainActivity.gpsLongitude;
						MainActivity.fplSerial++;
						Data.dataFPLWrite();
						MovingMapView.movingMapView.invalidate();
						MovingMapFPLArrayAdapter.this.notifyDataSetChanged();
					}
					dialogFinal.dismiss();
				}
			});

			// Insert before passes this row's index, so the new waypoint takes its place and this
			// one moves down; Insert after passes row + 1.
			Button buttonInsertBefore = dialog.getWindow().findViewById(R.id.fplButtonInsertBefore);
			buttonInsertBefore.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (rowFinal >= 0 && rowFinal < Data.fplLength) {
						final EditText input = new EditText(context);
						input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5), new InputFilter.AllCaps()});
						input.setTextColor(Color.WHITE);
						input.setTextSize(32.0f);
						input.setInputType(EditorInfo.TYPE_TEXT_FLAG_AUTO_COMPLETE | EditorInfo.TYPE_TEXT_FLAG_CAP_CHARACTERS);
						new AlertDialog.Builder(context, android.app.AlertDialog.THEME_DEVICE_DEFAULT_DARK)
								.setTitle("Enter Waypoint")
								.setMessage("Please enter the name of the waypoint you would like to add")
								.setView(input)
								.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										String waypoint = input.getText().toString();
										fplWaypointInsert(waypoint, rowFinal);
									}
								})
								.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {}
								})
								.show();
					}
					dialogFinal.dismiss();
				}
			});

			Button buttonInsertAfter = dialog.getWindow().findViewById(R.id.fplButtonInsertAfter);
			buttonInsertAfter.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (rowFinal >= 0 && rowFinal < Data.fplLength) {
						final EditText input = new EditText(context);
						input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5), new InputFilter.AllCaps()});
						input.setTextColor(Color.WHITE);
						input.setTextSize(32.0f);
						input.setInputType(EditorInfo.TYPE_TEXT_FLAG_AUTO_COMPLETE | EditorInfo.TYPE_TEXT_FLAG_CAP_CHARACTERS);
						new AlertDialog.Builder(context, android.app.AlertDialog.THEME_DEVICE_DEFAULT_DARK)
								.setTitle("Enter Waypoint")
								.setMessage("Please enter the name of the waypoint you would like to add")
								.setView(input)
								.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										String waypoint = input.getText().toString();
										fplWaypointInsert(waypoint, rowFinal + 1);
									}
								})
								.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {}
								})
								.show();
					}
					dialogFinal.dismiss();
				}
			});

			Button buttonDeleteWaypoint = dialog.getWindow().findViewById(R.id.fplButtonDeleteWaypoint);
			buttonDeleteWaypoint.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (rowFinal >= 0 && rowFinal < Data.fplLength) {
						new AlertDialog.Builder(context, android.app.AlertDialog.THEME_DEVICE_DEFAULT_DARK)
								.setTitle("Delete?")
								.setMessage("Really delete the waypoint " + Util.byte2StrNullTerminated(Data.fplNames[rowFinal]) + "?")
								.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										// Shifts every later waypoint one slot down over the
										// deleted one; the last slot keeps a stale copy that is no
										// longer counted once fplLength is reduced.
										for (int i = rowFinal; i < Data.fplLength - 1; i++) {
											Data.fplLat[i] = Data.fplLat[i + 1];
											Data.fplLon[i] = Data.fplLon[i + 1];
											System.arraycopy(Data.fplNames[i + 1], 0, Data.fplNames[i], 0, Data.fplNames[i + 1].length);
										}

										// Keeps the active index on the same waypoint: with active
										// 3 and row 1 deleted it becomes 2; deleting the active
										// waypoint itself clears it to -1.
										if (Data.fplActiveWpt > rowFinal) {
											Data.fplActiveWpt--;
										} else if (Data.fplActiveWpt == rowFinal) {
											Data.fplActiveWpt = -1;
										}

										Data.fplLength--;
										if (Data.fplLength <= 0) {
											// Clamps the length at 0 and clears the active
											// waypoint once the last waypoint is gone.
											Data.fplLength = 0;
											Data.fplActiveWpt = -1;			//if fplLength equals 0 set fplActiveWpt to -1
										}
										MainActivity.fplSerial++;
										Data.dataFPLWrite();
										MovingMapView.movingMapView.invalidate();
										MovingMapFPLArrayAdapter.this.notifyDataSetChanged();
									}
								})
								.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {}
								})
								.show();
					}
					dialogFinal.dismiss();
				}
			});

			Button buttonDeleteFPLBefore = dialog.getWindow().findViewById(R.id.fplButtonDeleteFPLBefore);
			buttonDeleteFPLBefore.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (rowFinal >= 0 && rowFinal < Data.fplLength) {
						new AlertDialog.Builder(context, android.app.AlertDialog.THEME_DEVICE_DEFAULT_DARK)
								.setTitle("Delete?")
								.setMessage("Really delete all waypoints before " + Util.byte2StrNullTerminated(Data.fplNames[rowFinal]) + "?")
								.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										// Moves the entries from row onward to the front; e.g.
										// with 5 waypoints and row 2, entries 2, 3 and 4 become 0,
										// 1 and 2 and the length drops to 3. With row 0 nothing
										// moves.
										for (int i = 0; i < Data.fplLength - rowFinal; i++) {
											Data.fplLat[i] = Data.fplLat[rowFinal + i];
											Data.fplLon[i] = Data.fplLon[rowFinal + i];
											System.arraycopy(Data.fplNames[rowFinal + i], 0, Data.fplNames[i], 0, Data.fplNames[rowFinal + i].length);
										}

										// An active waypoint at or after row keeps pointing at its
										// waypoint under the shifted index (active 4, row 2 gives
										// 2); one before row was removed, so none stays active.
										if (Data.fplActiveWpt >= rowFinal) {
											Data.fplActiveWpt -= rowFinal;
										} else {
											Data.fplActiveWpt = -1;
										}

										Data.fplLength -= rowFinal;
										if (Data.fplLength <= 0) {
											Data.fplLength = 0;
											Data.fplActiveWpt = -1;			//if fplLength equals 0 set fplActiveWpt to -1
										}
										MainActivity.fplSerial++;
										Data.dataFPLWrite();
										MovingMapView.movingMapView.invalidate();
										MovingMapFPLArrayAdapter.this.notifyDataSetChanged();
									}
								})
								.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {}
								})
								.show();
					}
					dialogFinal.dismiss();
				}
			});

			Button buttonDeleteFPLAfter = dialog.getWindow().findViewById(R.id.fplButtonDeleteFPLAfter);
			buttonDeleteFPLAfter.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (rowFinal >= 0 && rowFinal < Data.fplLength) {
						new AlertDialog.Builder(context, android.app.AlertDialog.THEME_DEVICE_DEFAULT_DARK)
								.setTitle("Delete?")
								.setMessage("Really delete all waypoints after " + Util.byte2StrNullTerminated(Data.fplNames[rowFinal]) + "?")
								.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										// Truncates the plan to rowFinal + 1 entries: the chosen
										// waypoint stays, the ones after it are removed.
										Data.fplLength = rowFinal + 1;
										// If the active waypoint was among those removed, none
										// stays active.
										if (Data.fplActiveWpt >= Data.fplLength) {
											Data.fplActiveWpt = -1;
										}
										MainActivity.fplSerial++;
										Data.dataFPLWrite();
										MovingMapView.movingMapView.invalidate();
										MovingMapFPLArrayAdapter.this.notifyDataSetChanged();
									}
								})
								.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {}
								})
								.show();
					}
					dialogFinal.dismiss();
				}
			});

			Button buttonDeleteFPL = dialog.getWindow().findViewById(R.id.fplButtonDeleteFPL);
			buttonDeleteFPL.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (rowFinal >= 0 && rowFinal < Data.fplLength) {
						new AlertDialog.Builder(context, android.app.AlertDialog.THEME_DEVICE_DEFAULT_DARK)
								.setTitle("Delete?")
								.setMessage("Really delete all waypoints?")
								.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										Data.fplLength = 0;
										Data.fplActiveWpt = -1;
										MainActivity.fplSerial++;
										Data.dataFPLWrite();
										MovingMapView.movingMapView.invalidate();
										MovingMapFPLArrayAdapter.this.notifyDataSetChanged();
									}
								})
								.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {}
								})
								.show();
					}
					dialogFinal.dismiss();
				}
			});

			Button buttonInvertFPL = dialog.getWindow().findViewById(R.id.fplButtonInvertFPL);
			buttonInvertFPL.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (rowFinal >= 0 && rowFinal < Data.fplLength) {
						new AlertDialog.Builder(context, android.app.AlertDialog.THEME_DEVICE_DEFAULT_DARK)
								.setTitle("Invert flight plan?")
								.setMessage("Really invert the current flight plan?")
								.setPositiveButton("Invert", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										// Builds the reversed plan in temporary arrays first,
										// because copying in place in one pass would overwrite
										// entries not yet read; the temporary name rows are six
										// bytes wide.
										byte[][] tmpFPLNames = new byte[Data.fplMaxLength][6];
										double[] tmpFPLLat = new double[Data.fplMaxLength];
										double[] tmpFPLLon = new double[Data.fplMaxLength];

										int i;
										for (i = 0; i < Data.fplLength; i++) {
											System.arraycopy(Data.fplNames[i], 0, tmpFPLNames[Data.fplLength - 1 - i], 0, Data.fplNames[i].length);
											tmpFPLLat[Data.fplLength - 1 - i] = Data.fplLat[i];
											tmpFPLLon[Data.fplLength - 1 - i] = Data.fplLon[i];
										}

										for (i = 0; i < Data.fplLength; i++) {
											System.arraycopy(tmpFPLNames[i], 0, Data.fplNames[i], 0, Data.fplNames[i].length);
											Data.fplLat[i] = tmpFPLLat[i];
											Data.fplLon[i] = tmpFPLLon[i];
										}

										// Mirrors the active index so it stays on the same
										// waypoint: with 5 waypoints, active 1 becomes 3; -1 stays
										// -1.
										if (Data.fplActiveWpt >= 0) {
											Data.fplActiveWpt = Data.fplLength - 1 - Data.fplActiveWpt;
										}

										MainActivity.fplSerial++;
										Data.dataFPLWrite();
										MovingMapView.movingMapView.invalidate();
										MovingMapFPLArrayAdapter.this.notifyDataSetChanged();
									}
								})
								.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {}
								})
								.show();
					}
					dialogFinal.dismiss();
				}
			});

			// Writes an XML flight plan named skydemon.flightplan into the external_files folder
			// under the app's files directory, then opens it in another app through a FileProvider
			// URI with read permission granted. Only waypoints from the active one onward are
			// written, each at a fixed Level of 2000.
			Button buttonSkyDemon = dialog.getWindow().findViewById(R.id.fplButtonSkyDemon);
			buttonSkyDemon.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (rowFinal >= 0 && rowFinal < Data.fplLength) {
						OutputStreamWriter out = null;
						try {
							File path = new File(MainActivity.mainActivity.getFilesDir(), "external_files");
							path.mkdir();		// create folder, no error if it already exists
							File file = new File(path.getPath(), "skydemon.flightplan");
							out = new OutputStreamWriter (new FileOutputStream(file), "UTF-8");
							out.write(String.format(Locale.US, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"));
							out.write(String.format(Locale.US, "<DivelementsFlightPlanner>\r\n"));
							boolean xmlDidOpenRoute = false;
							// With an active waypoint, the route starts at the position recorded
							// when it was activated, and every waypoint from the active one
							// becomes a RhumbLineRoute leg.
							if (Data.fplActiveWpt >= 0 && Data.fplActiveWpt <= Data.fplLength) {
								out.write(String.format(Locale.US, "<PrimaryRoute CourseType=\"GreatCircle\" Level=\"%d\" Start=\"", 2000));
								// Coordinates are written as hemisphere letter, degrees, whole
								// minutes, whole seconds and hundredths of a second; e.g. latitude
								// 48.5 gives N483000.00 and longitude 10.25 gives E0101500.00,
								// longitude using three degree digits.
								out.write(String.format(Locale.US, "%s%02d%02d%02d.%02d ", Data.fplActiveStartLat >= 0.0 ? "N" : "S", (int)(Math.abs(Data.fplActiveStartLat)), (int)(Math.abs(Data.fplActiveStartLat) * 60.0) % 60, (int)(fpartPositiveOnly(Math.abs(Data.fplActiveStartLat) * 60.0) * 60.0), (int)(fpartPositiveOnly(fpartPositiveOnly(Math.abs(Data.fplActiveStartLat) * 60.0) * 60.0) * 100.0) ));
								out.write(String.format(Locale.US, "%s%03d%02d%02d.%02d\">\r\n", Data.fplActiveStartLon >= 0.0 ? "E" : "W", (int)(Math.abs(Data.fplActiveStartLon)), (int)(Math.abs(Data.fplActiveStartLon) * 60.0) % 60, (int)(fpartPositiveOnly(Math.abs(Data.fplActiveStartLon) * 60.0) * 60.0), (int)(fpartPositiveOnly(fpartPositiveOnly(Math.abs(Data.fplActiveStartLon) * 60.0) * 60.0) * 100.0) ));
								xmlDidOpenRoute = true;
							}

							for (int i = Math.max(0, Data.fplActiveWpt); i < Data.fplLength; i++) {
								// Without an active waypoint the first waypoint itself becomes the
								// Start of the PrimaryRoute element, which is left open and closed
								// after the loop; later waypoints are self-closing RhumbLineRoute
								// elements.
								if (i == Math.max(0, Data.fplActiveWpt) && Data.fplActiveWpt < 0) {
									out.write(String.format(Locale.US, "<PrimaryRoute CourseType=\"GreatCircle\" Level=\"%d\" Start=\"", 2000));
									xmlDidOpenRoute = true;
								} else {
									out.write(String.format(Locale.US, "<RhumbLineRoute Level=\"%d\" To=\"", 2000));
								}

								out.write(String.format(Locale.US, "%s%02d%02d%02d.%02d ", Data.fplLat[i] >= 0.0 ? "N" : "S", (int)(Math.abs(Data.fplLat[i])), (int)(Math.abs(Data.fplLat[i]) * 60.0) % 60, (int)(fpartPositiveOnly(Math.abs(Data.fplLat[i]) * 60.0) * 60.0), (int)(fpartPositiveOnly(fpartPositiveOnly(Math.abs(Data.fplLat[i]) * 60.0) * 60.0) * 100.0) ));
								out.write(String.format(Locale.US, "%s%03d%02d%02d.%02d", Data.fplLon[i] >= 0.0 ? "E" : "W", (int)(Math.abs(Data.fplLon[i])), (int)(Math.abs(Data.fplLon[i]) * 60.0) % 60, (int)(fpartPositiveOnly(Math.abs(Data.fplLon[i]) * 60.0) * 60.0), (int)(fpartPositiveOnly(fpartPositiveOnly(Math.abs(Data.fplLon[i]) * 60.0) * 60.0) * 100.0) ));

								if (i == Math.max(0, Data.fplActiveWpt) && Data.fplActiveWpt < 0) {
									out.write(String.format(Locale.US, "\">\r\n"));
								} else {
									out.write(String.format(Locale.US, "\"/>\r\n"));
								}
							}
							// Closes the PrimaryRoute only when one of the two branches above
							// opened it.
							if (xmlDidOpenRoute) {
								out.write(String.format(Locale.US, "</PrimaryRoute>\r\n"));
							}
							out.write(String.format(Locale.US, "</DivelementsFlightPlanner>\r\n"));
							out.close();

							// The authority is the package name plus ".provider", which has to
							// match the app's FileProvider, and the file has to lie in a folder
							// that provider shares.
							Uri uri = FileProvider.getUriForFile(MainActivity.mainActivity, MainActivity.mainActivity.getPackageName() + ".provider", file);
							Intent intent = ShareCompat.IntentBuilder.from(MainActivity.mainActivity)
									.setStream(uri)
									.setType("application/octet-stream")
									.getIntent()
									.setAction(Intent.ACTION_VIEW)
									.setDataAndType(uri, "application/octet-stream")
									.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							MainActivity.mainActivity.startActivity(intent);
						} catch (Exception e) {
							Log.i("", "", e);
							Toast.makeText(context, "The flight plan could not be exported", Toast.LENGTH_LONG).show();
						} finally {
							try { if (out != null) out.close(); } catch (Exception e) { Log.i("", "", e); }
						}
					}
				}
			});

			dialog.show();
		}
	}

	/**
	 * Fractional part as d minus its floor, in [0, 1) for the non-negative values passed here;
	 * e.g. 2910.6 gives about 0.6. Used to turn minutes into seconds and seconds into hundredths.
	 */
	static double fpartPositiveOnly(double d) {
		return(d - Math.floor(d));
	}

	// ****************** db search *********************

	void fplWaypointInsert(String wptName, int fplIndex) {
		// Looks the upper-cased name up in the navaid, airport and waypoint databases, in that
		// order, and inserts a match at fplIndex. For each database the alpha index gives a start
		// in its sorted index, and each consecutive entry with the same name as the entry found
		// there is collected. Two or more matches open a selection dialog, exactly one is inserted
		// at once, and none shows an unknown-waypoint message.
		String s = wptName.toUpperCase();

		//create alternatives in wptSelData from short name to complete data information
		wptSelDataNames.clear();
		// The four lists are fields rather than locals because the selection dialog's listener
		// reads them after this method returns; each call clears them first.
		wptSelDataDescriptions.clear();
		wptSelDataLatitudes.clear();
		wptSelDataLongitudes.clear();
		int i;
		int j;
		int k;

		//Database Nav suchen
		int dbIndex = Database.dbNavAlphaIndex(s);
		// Only a non-negative index is searched further.
		if (dbIndex >= 0) {
			String firstEntry = Database.dbNavName(Database.dbNavIndexRead(dbIndex));

			for (j = dbIndex; j < Database.dbNavCount; j++) {
				k = Database.dbNavIndexRead(j);
				String entry = Database.dbNavName(k);
				if (firstEntry.equals(entry)) {
					//attach alternative
					wptSelDataNames.add(entry);
					String description = Database.dbNavDescription(k);
					int type = Database.dbNavType(k);
					// Navaid type 0 is labelled VOR, any other type NDB.
					wptSelDataDescriptions.add((type == 0 ? "VOR" : "NDB") + " - " + description);
					double latitude = Database.dbNavLatitude(k);
					double longitude = Database.dbNavLongitude(k);
					wptSelDataLatitudes.add(latitude);
					wptSelDataLongitudes.add(longitude);
				} else {
					//no more alternatives in Database Nav
					break;
				}
			}
		}

		//Database Airports suchen
		dbIndex = Database.dbAptAlphaIndex(s);
		if (dbIndex >= 0) {
			String firstEntry = Database.dbAptName(Database.dbAptIndexRead(dbIndex));

			for (j = dbIndex; j < Database.dbAptCount; j++) {
				k = Database.dbAptIndexRead(j);
				String entry = Database.dbAptName(k);
				if (firstEntry.equals(entry)) {
					//attach alternative
					wptSelDataNames.add(entry);
					String description = Database.dbAptDescription(k);
					wptSelDataDescriptions.add(description);
					double latitude = Database.dbAptLatitude(k);
					double longitude = Database.dbAptLongitude(k);
					wptSelDataLatitudes.add(latitude);
					wptSelDataLongitudes.add(longitude);
				} else {
					//no more alternatives in Database Airports
					break;
				}
			}
		}

		//Database Waypoints suchen
		dbIndex = Database.dbWptAlphaIndex(s);
		if (dbIndex >= 0) {
			String firstEntry = Database.dbWptName(Database.dbWptIndexRead(dbIndex));
			for (j = dbIndex; j < Database.dbWptCount; j++) {
				k = Database.dbWptIndexRead(j);
				String entry = Database.dbWptName(k);
				if (firstEntry.equals(entry)) {
					//attach alternative
					wptSelDataNames.add(entry);
					// Waypoints carry no description, so an empty one keeps the lists aligned by
					// index.
					wptSelDataDescriptions.add("");
					double latitude = Database.dbWptLatitude(k);
					double longitude = Database.dbWptLongitude(k);
					wptSelDataLatitudes.add(latitude);
					wptSelDataLongitudes.add(longitude);
				} else {
					//no more alternatives in Database Waypoints
					break;
				}
			}
		}

		// Selection items read as name, a space, then description, in the order navaids, airports,
		// waypoints.
		if (wptSelDataNames.size() > 1) {
			String[] items = new String[wptSelDataNames.size()];
			for (i = 0; i < items.length; i++) {
				items[i] = wptSelDataNames.get(i) + " " + wptSelDataDescriptions.get(i);
			}

			final int fplIndexFinal = fplIndex;
			new AlertDialog.Builder(MainActivity.mainActivity, android.app.AlertDialog.THEME_DEVICE_DEFAULT_DARK)
					.setTitle("Waypoint Selection")
					.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							fplWaypointInsertNoQuestions(wptSelDataNames.get(item), fplIndexFinal, wptSelDataLatitudes.get(item), wptSelDataLongitudes.get(item));
						}
					})
					.show();
		} else if (wptSelDataNames.size() == 1) {
			fplWaypointInsertNoQuestions(wptSelDataNames.get(0), fplIndex, wptSelDataLatitudes.get(0), wptSelDataLongitudes.get(0));
		} else {	// Waypoint completely unknown
			final String wptNameFinal = s;
			MainActivity.mainActivity.runOnUiThread(new Runnable() {
				public void run() {
					new AlertDialog.Builder(MainActivity.mainActivity, android.app.AlertDialog.THEME_DEVICE_DEFAULT_DARK)
							.setTitle("Waypoint unknown")
							.setMessage("The waypoint " + wptNameFinal + " is unknown")
							.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {}
							})
							.show();
				}
			});
		}
	}

	/**
	 * Candidates from the last fplWaypointInsert call, kept in step by index: name, description,
	 * latitude and longitude of the same entry.
	 */
	ArrayList<String> wptSelDataNames = new ArrayList<String>();
	ArrayList<String> wptSelDataDescriptions = new ArrayList<String>();
	ArrayList<Double> wptSelDataLatitudes = new ArrayList<Double>();
	ArrayList<Double> wptSelDataLongitudes = new ArrayList<Double>();

	/**
	 * Inserts a waypoint with known coordinates at fplIndex without any lookup; the callers shown
	 * pass a row index, row + 1 or the placeholder index, all between 0 and fplLength.
	 */
	void fplWaypointInsertNoQuestions(String wptName, int fplIndex, double latitude, double longitude) {
		//maximum possible size for FPL normally 50,
		//only if Software running on ADL is <= 40 we limit the flightplan to 30 waypoints
		int length;
		// Uses the same limit as getCount.
		if (MainActivity.wlanState == MainActivity.WLAN_UNKNOWN_WLAN || MainActivity.adlSoftwareComVersion < 0 || MainActivity.adlSoftwareComVersion > 40) {	// for all ADL softwareversions below or equal 40 Fmax = 30
			length = Data.fplMaxLength;
		} else {
			length = 30;
		}
		// A full plan takes no more waypoints, as the list then shows no "_ _ _ _" row.
		if (Data.fplLength >= length) {
			return;
		}

		// Opens slot fplIndex by moving entries one place up, from the end down so that nothing is
		// overwritten before it is copied.
		for (int i = Math.min(length - 1, Data.fplLength + 1); i > fplIndex; i--) {
			// E.g. with 3 waypoints and fplIndex 1, i runs 4, 3, 2, so the old entries 1 and 2 end
			// up in slots 2 and 3 and slot 1 is free.
			Data.fplLat[i] = Data.fplLat[i - 1];
			Data.fplLon[i] = Data.fplLon[i - 1];
			System.arraycopy(Data.fplNames[i - 1], 0, Data.fplNames[i], 0, Data.fplNames[i - 1].length);
		}

		// Without GPS quality bars, or when inserting anywhere but the front, a plan with no
		// active waypoint stays inactive.
		if (Data.fplActiveWpt == -1 && fplIndex == 0 && MainActivity.dataGPSSignalQualityBars > 0) {
			// activate the first waypoint if none is active yet and we have a position
			Data.fplActiveWpt = 0;
			Data.fplActiveStartLat = MainActivity.gpsLatitude;
			Data.fplActiveStartLon = MainActivity.gpsLongitude;
		} else if (Data.fplActiveWpt >= fplIndex) {
			// An active waypoint at or after the insert point moved up one slot, so its index
			// follows it; e.g. active 2 with an insert at 1 becomes 3.
			Data.fplActiveWpt++;
		}

		Data.fplLength++;

		// Copies the name's bytes and writes a 0 right after them, which ends the name for
		// byte2StrNullTerminated when rows are shown.
		System.arraycopy(Util.str2Bytes(wptName), 0, Data.fplNames[fplIndex], 0, wptName.length());
		Data.fplNames[fplIndex][wptName.length()] = 0;
		Data.fplLat[fplIndex] = latitude;
		Data.fplLon[fplIndex] = longitude;
		MainActivity.fplSerial++;
		Data.dataFPLWrite();
		MovingMapView.movingMapView.invalidate();
		MovingMapFPLArrayAdapter.this.notifyDataSetChanged();
	}
}
