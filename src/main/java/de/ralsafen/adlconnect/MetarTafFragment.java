/*
 * Shows the stored METAR/TAF reports held in Data.metarTafData as a list of white cards, and lets
 * the user delete one report, all of them, or those whose time stamp is more than a day from the
 * current UTC time. Every change follows the same order: the Data slots are shifted or the count
 * is cut, MainActivity.metarTafSerial is incremented, Data.dataMetarTafWrite() is called, and
 * metarTafRefresh() rebuilds the whole list. The fragment registers itself in
 * MainActivity.metarTafFragment when constructed. metarTafRefresh and MetarTafView reach the menu
 * styling through that static field.
 */
package de.ralsafen.adlconnect;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.view.menu.ActionMenuItemView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class MetarTafFragment extends Fragment {

    /**
     * Key under which newInstance stores the section number in the argument Bundle.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * Passes the section number through the arguments Bundle, which the framework keeps when it
     * recreates the fragment.
     */
    public static MetarTafFragment newInstance(int sectionNumber) {
        MetarTafFragment fragment = new MetarTafFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public MetarTafFragment() {
        // Each new instance replaces the static reference, so the most recently constructed
        // fragment is the one that metarTafRefresh and MetarTafView call into.
        MainActivity.metarTafFragment = this;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Without this the framework would not call onCreateOptionsMenu, and the two delete
        // entries would not appear.
        setHasOptionsMenu(true);

        View rootView = inflater.inflate(R.layout.metartaf_main, container, false);
        return rootView;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start after onCreateView, so getView() in metarTafRefresh is non-null here
        // and the list shows any changes made while the fragment was stopped.
        metarTafRefresh();
    }

    /**
     * Rebuilds the whole list: it removes every child of the scroll layout and adds one card per
     * stored entry, or a single "No METAR/TAF loaded" box when the count is 0. The menu styling
     * runs first even when there is no view; with no view, nothing else happens.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void metarTafRefresh() {
        // Goes through the static field, which holds the most recently constructed fragment, not
        // necessarily this one.
        MainActivity.metarTafFragment.updateActionMenu();

        View rootView = getView();
        if (rootView != null) {
            LinearLayout view = (LinearLayout)rootView.findViewById(R.id.metartaf_scroll_view);
            view.removeAllViews();
            android.graphics.Point size = new android.graphics.Point();
            // Full display width in pixels, used below for every explicit width and for the delete
            // button's left margin.
            getActivity().getWindowManager().getDefaultDisplay().getSize(size);
            int screenW = size.x;
            if (Data.metarTafLength == 0) {
                EditText editText = new EditText(rootView.getContext());
                LinearLayout.LayoutParams layoutParamsLinear = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParamsLinear.setMargins(
                        (int) (10 * MainActivity.DP), (int) (10 * MainActivity.DP),
                        (int) (10 * MainActivity.DP), (int) (10 * MainActivity.DP));
                // Screen width minus 20dp, so that with the 10dp left and right margins the box
                // spans the display; on a 1080px screen with DP 3 that gives 1080 - 60 = 1020px.
                layoutParamsLinear.width = screenW - (int)(20 * MainActivity.DP);
                layoutParamsLinear.weight = 1;
                editText.setLayoutParams(layoutParamsLinear);
                editText.setText("No METAR/TAF loaded");
                editText.setBackgroundColor(Color.WHITE);
                editText.setTextColor(Color.BLACK);
                // Disabled so the text is shown but cannot be edited; the report fields below do
                // the same.
                editText.setEnabled(false);
                GradientDrawable shape = new GradientDrawable();
                shape.setColor(Color.WHITE);
                editText.setBackground(shape);
                view.addView(editText);
            } else {
                for (int i = 0 ; i < Data.metarTafLength ; i++) {
                    String metarTafTitle = "";
                    // Each slot is a byte array read up to its first zero byte.
                    String metarTafText = Util.byte2StrNullTerminated(Data.metarTafData[i]);
                    String[] chunks = metarTafText.split(" ");
                    // the first 4-letter word among the first three is taken as the airport code
                    for (int j = 0 ; (j < chunks.length)&&(j < 3) ; j++) {
                        if (chunks[j].length() == 4) {
                            int index = Database.dbAptIndex(chunks[j]);
                            if (index >= 0) {
                                // For example, "METAR EDDF 121350Z ..." finds "EDDF" at index 1
                                // and gives the title "EDDF - " followed by its database
                                // description.
                                metarTafTitle = chunks[j] +" - "+
                                        Database.dbAptDescription(index);
                            }
                            // Stops at the first 4-letter word whether or not the database knows
                            // it, so a later 4-letter word is never tried and an unknown code
                            // leaves the title empty.
                            break;
                        }
                    }
                    // Each card is a RelativeLayout whose children are placed only by top and left
                    // margins, with no relative positioning rules.
                    RelativeLayout relativeLayout = new RelativeLayout(rootView.getContext());
                    GradientDrawable shape = new GradientDrawable();
                    shape.setColor(Color.WHITE);
                    relativeLayout.setBackground(shape);
                    EditText editText = new EditText(rootView.getContext());
                    editText.setText(metarTafTitle);
                    editText.setBackgroundColor(Color.TRANSPARENT);
                    editText.setTextColor(Color.BLACK);
                    editText.setEnabled(false);
                    RelativeLayout.LayoutParams layoutParamsRelative = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    layoutParamsRelative.setMargins(
                            (int) (5 * MainActivity.DP), (int) (5 * MainActivity.DP),0,0);
                    layoutParamsRelative.width = screenW - (int)(30 * MainActivity.DP);
                    editText.setLayoutParams(layoutParamsRelative);
                    relativeLayout.addView(editText);
                    editText = new EditText(rootView.getContext());
                    editText.setText(metarTafText);
                    editText.setBackgroundColor(Color.TRANSPARENT);
                    editText.setTextColor(Color.BLACK);
                    editText.setEnabled(false);
                    layoutParamsRelative = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    // The report text starts 40dp down, below the title field, and is 10dp
                    // narrower than the title.
                    layoutParamsRelative.setMargins(
                            (int) (5 * MainActivity.DP), (int) (40 * MainActivity.DP),0,0);
                    layoutParamsRelative.width = screenW - (int)(40 * MainActivity.DP);
                    editText.setLayoutParams(layoutParamsRelative);
                    relativeLayout.addView(editText);
                    ImageButton bt = new ImageButton(rootView.getContext());
                    bt.setImageResource(R.drawable.delete_white);
                    bt.setBackgroundColor(Color.TRANSPARENT);
                    layoutParamsRelative = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    // A left margin of screen width minus 75dp puts the button near the card's
                    // right edge; the card itself starts 10dp in from the display edge.
                    layoutParamsRelative.setMargins(screenW-(int)(75 * MainActivity.DP),
                            (int)(3 * MainActivity.DP), 0, 0);
                    bt.setLayoutParams(layoutParamsRelative);
                    relativeLayout.addView(bt);
                    // A final copy of the loop index for the listener, which runs later; it stays
                    // correct because every delete rebuilds all cards with fresh indices.
                    final int metarIndex = i;
                    bt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                                    .setTitle("Delete?")
                                    .setMessage("Really delete the METAR/TAF?")
                                    .setPositiveButton("Delete",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog,
                                                                    int whichButton) {
                                                    // Closes the gap by copying 512 bytes from each
                                                    // following slot down one place. For example,
                                                    // deleting index 1 of 3 copies slot 2 into slot 1
                                                    // and the count becomes 2; the old last slot keeps
                                                    // its bytes but lies beyond the count.
                                                    for (int k = metarIndex;
                                                         k < Data.metarTafLength - 1;k++) {
                                                        System.arraycopy(Data.metarTafData[k+1],
                                                                0, Data.metarTafData[k], 0, 512);
                                                    }
                                                    // Math.max keeps the count at 0 or above.
                                                    Data.metarTafLength =
                                                            Math.max(0, Data.metarTafLength - 1);
                                                    MainActivity.metarTafSerial++;
                                                    Data.dataMetarTafWrite();
                                                    // Rebuilding here gives every card a captured index
                                                    // that matches the shifted slots.
                                                    metarTafRefresh();
                                                }
                                            })
                                    .setNegativeButton("Cancel",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog,
                                                                    int whichButton) {
                                                }
                                            })
                                    .setIcon(android.R.drawable.ic_dialog_alert).show();
                        }
                    });
                    LinearLayout.LayoutParams layoutParamsLinear = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParamsLinear.setMargins(
                            (int) (10 * MainActivity.DP), (int) (10 * MainActivity.DP),
                            (int) (10 * MainActivity.DP), (int) (10 * MainActivity.DP));
                    layoutParamsLinear.weight = 1;
                    relativeLayout.setLayoutParams(layoutParamsLinear);
                    view.addView(relativeLayout);
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates the two delete entries; updateActionMenu restyles them later.
        inflater.inflate(R.menu.metartaf_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled entry only opens a confirmation dialog and returns true; the work happens
        // in the dialog's positive button. Other ids go to the superclass.
        switch (item.getItemId()) {
            case R.id.menu_metartaf_deleteall:
                new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                        .setTitle("Delete All?")
                        .setMessage("Really delete all METAR/TAF?")
                        .setPositiveButton("Delete",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Only the count is reset and the slot bytes stay as they
                                        // were; they are not read again because every loop stops
                                        // at metarTafLength.
                                        Data.metarTafLength=0;
                                        MainActivity.metarTafSerial++;
                                        Data.dataMetarTafWrite();
                                        metarTafRefresh();
                                    }
                                })
                        .setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                })
                        .setIcon(android.R.drawable.ic_dialog_alert).show();
                break;
            case R.id.menu_metartaf_deleteold:
                new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                        .setTitle("Delete Old?")
                        .setMessage("Really delete METAR/TAF older than one day?")
                        .setPositiveButton("Delete",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // When getUTCYear() returns 2099, the whole action is
                                        // skipped, including the serial increment, the write and
                                        // the refresh.
                                        if (MainActivity.getUTCYear() != 2099) {
                                            // Current UTC time built from MainActivity's UTC
                                            // fields; Calendar months run from 0 to 11, hence the
                                            // minus one.
                                            GregorianCalendar gpsUTCGc = new GregorianCalendar();
                                            gpsUTCGc.set(Calendar.YEAR, MainActivity.getUTCYear());
                                            gpsUTCGc.set(Calendar.MONTH, MainActivity.getUTCMonth()-1);
                                            gpsUTCGc.set(Calendar.DAY_OF_MONTH, MainActivity.getUTCDay());
                                            gpsUTCGc.set(Calendar.HOUR_OF_DAY, MainActivity.getUTCHour());
                                            gpsUTCGc.set(Calendar.MINUTE, MainActivity.getUTCMinutes());
                                            gpsUTCGc.set(Calendar.SECOND, 0);
                                            gpsUTCGc.set(Calendar.MILLISECOND, 0);
                                            for (int i=0 ; i<Data.metarTafLength ; i++) {
                                                String[] chunks = Util.byte2StrNullTerminated(
                                                        Data.metarTafData[i]).split(" ");
                                                // Checks the first four words, one more than the
                                                // title search checks, for a 7-character token
                                                // ending in Z. For example, "121350Z" is read as day
                                                // 12 at 13:50.
                                                for (int j = 0 ; (j < chunks.length)&&(j <= 3) ; j++) {
                                                    if ((chunks[j].length() == 7) &&
                                                            (chunks[j].endsWith("Z"))) {
                                                        // The token carries no month or year, so both are
                                                        // taken from the current UTC date.
                                                        int year = MainActivity.getUTCYear();
                                                        int month = MainActivity.getUTCMonth();
                                                        int day = Integer.parseInt(
                                                                chunks[j].substring(0,2));
                                                        int hour = Integer.parseInt(
                                                                chunks[j].substring(2,4));
                                                        int minute = Integer.parseInt(
                                                                chunks[j].substring(4,6));
                                                        // a day after today belongs to the previous month
                                                        if (day > MainActivity.getUTCDay()) {
                                                            // For example, on the 3rd of January a token with
                                                            // day 28 becomes 28 December of the previous year.
                                                            if (--month == 0) {
                                                                month = 12;
                                                                year--;
                                                            }
                                                        }
                                                        GregorianCalendar metarTafGC =
                                                                new GregorianCalendar();
                                                        metarTafGC.set(Calendar.YEAR, year);
                                                        metarTafGC.set(Calendar.MONTH, month-1);
                                                        metarTafGC.set(Calendar.DAY_OF_MONTH,
                                                                day);
                                                        metarTafGC.set(Calendar.HOUR_OF_DAY, hour);
                                                        metarTafGC.set(Calendar.MINUTE, minute);
                                                        metarTafGC.set(Calendar.SECOND, 0);
                                                        metarTafGC.set(Calendar.MILLISECOND, 0);
                                                        // 86400000 ms is 24 hours. Because the difference is
                                                        // absolute, a time stamp more than a day ahead of
                                                        // now is removed as well as one more than a day old.
                                                        if (Math.abs(gpsUTCGc.
                                                                getTimeInMillis() -
                                                                metarTafGC.getTimeInMillis()) >
                                                                86400000) {
                                                            for (int k = i;
                                                                 k < Data.metarTafLength - 1;k++) {
                                                                System.arraycopy(
                                                                        Data.metarTafData[k+1], 0,
                                                                        Data.metarTafData[k], 0,
                                                                        512);
                                                            }
                                                            Data.metarTafLength =
                                                                    Math.max(0,
                                                                            Data.metarTafLength - 1);
                                                            // The following entry has just moved into slot i, so
                                                            // stepping back makes the outer loop check that slot
                                                            // again instead of skipping it.
                                                            i--;
                                                        }
                                                        // Only the first matching time token of a report is
                                                        // used; a report without one is kept.
                                                        break;
                                                    }
                                                }
                                            }
                                            // Runs once after the whole pass, even when nothing
                                            // was removed.
                                            MainActivity.metarTafSerial++;
                                            Data.dataMetarTafWrite();
                                            metarTafRefresh();
                                        }
                                    }
                                })
                        .setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                })
                        .setIcon(android.R.drawable.ic_dialog_alert).show();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Restyles the two menu entries, found as views in the activity's view hierarchy. The check on
     * the delete-all view skips the work when there is no activity or that entry is not present as
     * a view.
     */
    void updateActionMenu() {
        if ((getActivity() != null) &&
                (getActivity().findViewById(R.id.menu_metartaf_deleteall) != null)) {
            updateActionMenuItem(getActivity().findViewById(R.id.menu_metartaf_deleteall));
            updateActionMenuItem(getActivity().findViewById(R.id.menu_metartaf_deleteold));
        }
    }

    /**
     * Sets light gray 14dp text on one entry; the argument is cast to ActionMenuItemView, the view
     * class the action bar uses to show an item as an action.
     */
    static void updateActionMenuItem(Object item) {
        ActionMenuItemView actionMenuItem = (ActionMenuItemView)item;
        actionMenuItem.setTextColor(Color.LTGRAY);
        actionMenuItem.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
    }
}
