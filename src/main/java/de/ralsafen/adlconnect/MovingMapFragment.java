/*
 * Runs the moving map screen. It picks phone or tablet layouts and menus, attaches a flight plan
 * list adapter, and turns options menu taps into flips of display flags kept as statics on
 * MainActivity, each followed by a redraw of the map view. Menus handed to onCreateOptionsMenu are
 * kept in the static menus list, so updateActionMenu can color each toggle green when on and grey
 * when off, both as action bar views and as menu items. updateActionMenu caches the last applied
 * flag values in instance fields and restyles only what changed, except on the first pass after a
 * menu is inflated. The flight plan input item changes Data's flight plan state, writes it, and
 * refreshes the map and the list.
 */
package de.ralsafen.adlconnect;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.view.menu.ActionMenuItemView;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class MovingMapFragment extends Fragment {
    /**
     * Fragment initialization parameters.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * Every menu passed to onCreateOptionsMenu is appended here once, until the fragment is
     * destroyed. updateActionMenu restyles the matching items in all of them.
     */
    static ArrayList<Menu> menus = new ArrayList<Menu>();

    /**
     * Creates a new instance of this fragment for the given section number.
     */
    public static MovingMapFragment newInstance(int sectionNumber) {
        // The section number goes into the arguments bundle, which Android keeps and restores with
        // the fragment, so newInstance is the way to pass it in.
        MovingMapFragment fragment = new MovingMapFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Android recreates fragments through a public no-argument constructor, so any state must come
     * from the arguments bundle rather than from constructor parameters.
     */
    public MovingMapFragment() {
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this call the host never calls onCreateOptionsMenu or onOptionsItemSelected for
        // this fragment.
        setHasOptionsMenu(true);
        View rootView;
        // The root layout follows useOverflowMenu, while the row layout below follows isPhone.
        // Both root layouts must contain list_fpl and moving_map, because later lookups of these
        // views are used without null checks.
        if (MainActivity.useOverflowMenu())
            rootView = inflater.inflate(R.layout.movingmap_main_phone, container, false);
        else
            rootView = inflater.inflate(R.layout.movingmap_main_tablet, container, false);

        ListView list_fpl = (ListView) rootView.findViewById(R.id.list_fpl);
        MovingMapFPLArrayAdapter fplAdapter;
        // Both branches attach a new adapter; only the row layout differs.
        if (MainActivity.isPhone()) {
            fplAdapter = new MovingMapFPLArrayAdapter(getActivity(), R.layout.movingmap_fpl_item_row_phone);
            list_fpl.setAdapter(fplAdapter);
        } else {
            fplAdapter = new MovingMapFPLArrayAdapter(getActivity(), R.layout.movingmap_fpl_item_row_tablet);
            list_fpl.setAdapter(fplAdapter);
        }

        return rootView;
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (MainActivity.useOverflowMenu())
            inflater.inflate(R.menu.movingmap_menu_phone, menu);
        else
            inflater.inflate(R.menu.movingmap_menu_tablet, menu);
        // A newly inflated menu has unstyled items, so the next updateActionMenu pass restyles
        // every toggle instead of only the changed ones.
        updateActionMenuFirst = true;
        if (!menus.contains(menu))
            menus.add(menu);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // the menus belong to the activity that ends with this fragment
        menus.clear();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Toggles the list flag and at once re-lays out the map, so the map gives up or takes
            // back the list's 100 dp strip.
            case R.id.menu_fpl:
                MainActivity.mapDisplayFPLList = !MainActivity.mapDisplayFPLList;
                updateFPLListVisibility();
                break;
            // The flags from here down only flip. Their menu colors follow the next time
            // updateActionMenu compares them with its cached copies, and the redraw at the end of
            // this method shows the new state.
            case R.id.menu_map_ahrs:
                MainActivity.mapDisplayAHRS = !MainActivity.mapDisplayAHRS;
                break;
            case R.id.menu_map_radar:
                MainActivity.mapDisplayRadar = !MainActivity.mapDisplayRadar;
                break;
            case R.id.menu_map_ir:
                MainActivity.mapDisplayIR = !MainActivity.mapDisplayIR;
                break;
            case R.id.menu_map_strike:
                MainActivity.mapDisplayStrike = !MainActivity.mapDisplayStrike;
                break;
            case R.id.menu_map_wind:
                MainActivity.mapDisplayWind = !MainActivity.mapDisplayWind;
                break;
            case R.id.menu_map_temp:
                MainActivity.mapDisplayTemp = !MainActivity.mapDisplayTemp;
                break;
            case R.id.menu_map_minima:
                MainActivity.mapDisplayMinima = !MainActivity.mapDisplayMinima;
                break;
            case R.id.menu_map_deletewx:
                // Deletion happens only from the dialog's Delete button. The map invalidate after
                // the switch still runs at once, before the user has answered.
                new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                        .setTitle("Delete?")
                        .setMessage("Really delete all weather data?")
                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                MainActivity.deleteAllWeatherExceptMetarTaf();
                            }})
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // do nothing
                            }}).show();

                break;
            case R.id.menu_map_legend:
                legendDialogShow();
                break;
            case R.id.menu_map_dclr:
                // Cycles through 0 to 4: from 4, (4 + 1) % 5 wraps to 0. updateActionMenu shows
                // the value as the item text, e.g. DCLR-3.
                MainActivity.mapDisplayDCRL = (MainActivity.mapDisplayDCRL + 1) % 5;
                break;
            case R.id.menu_map_fplin:
                // Zero means flight plan input is off. Turning it on goes through a check and a
                // confirmation, while turning it off below happens at once.
                if (Data.fplAviationIn == 0) {
                    // For an unknown WLAN, or for adlType 2, 8, 9, 10 or 11, only an explanatory
                    // dialog is shown and no state changes.
                    if (MainActivity.wlanState == MainActivity.WLAN_UNKNOWN_WLAN || MainActivity.adlType == 2 || MainActivity.adlType == 8 || MainActivity.adlType == 9 || MainActivity.adlType == 11 || MainActivity.adlType == 10) {
                        MainActivity.mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new AlertDialog.Builder(MainActivity.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                                        .setTitle("No compatible ADL device connected")
                                        .setMessage("The flight plan input feature is only available if a compatible ADL device is connected (requires a RS232 cable connection between the source and the ADL device).")
                                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                // do nothing
                                            }
                                        }).show();
                            }
                        });
                    } else {
                        // Enabling discards the current flight plan, so it waits for confirmation.
                        new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                                .setTitle("Activate flight plan input?")
                                .setMessage("Really activate automatic flight plan input? This will delete your current flight plan. (Requires a cable connection between the source and the ADL device)")
                                .setPositiveButton("Activate FPL IN", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // The emptied plan, the cleared active waypoint and the
                                        // input flag are all set before dataFPLWrite, so the write
                                        // sees the cleared plan with input enabled.
                                        Data.fplLength = 0;
                                        Data.fplActiveWpt = -1;
                                        Data.fplAviationIn = 1;
                                        // The serial is raised by 2 here and again when input is
                                        // switched off, so each change of input mode gives a new
                                        // value.
                                        MainActivity.fplSerial += 2;
                                        Data.dataFPLWrite();
                                        // Redraws the map through the static movingMapView. When
                                        // the current layout has the flight plan list, the list is
                                        // invalidated and its adapter is told the data changed, so
                                        // the emptied plan is shown.
                                        MovingMapView.movingMapView.invalidate();

                                        if (MainActivity.mainActivity.findViewById(R.id.list_fpl) != null){
                                            MainActivity.mainActivity.findViewById(R.id.list_fpl).invalidate();
                                            ((MovingMapFPLArrayAdapter) ((ListView) MainActivity.mainActivity.findViewById(R.id.list_fpl)).getAdapter()).notifyDataSetChanged();
                                        }
                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // do nothing
                                    }
                                }).show();
                    }
                } else {
                    // Switching off keeps the existing plan, since fplLength is untouched, and
                    // takes effect without a dialog. It is followed by the same write and refresh
                    // as the enable path.
                    Data.fplAviationIn = 0;
                    MainActivity.fplSerial += 2;
                    Data.dataFPLWrite();
                    MovingMapView.movingMapView.invalidate();

                    if (MainActivity.mainActivity.findViewById(R.id.list_fpl) != null){
                        MainActivity.mainActivity.findViewById(R.id.list_fpl).invalidate();
                        ((MovingMapFPLArrayAdapter) ((ListView) MainActivity.mainActivity.findViewById(R.id.list_fpl)).getAdapter()).notifyDataSetChanged();
                    }
                }
                break;
            default:
                // Unhandled ids go to the superclass and skip the map redraw below.
                return super.onOptionsItemSelected(item);
        }
        // Every handled item ends here. getView() must be non-null at this point, because this
        // fragment's own moving_map view is redrawn to show the new flag values.
        MovingMapView movingMapView = (MovingMapView)this.getView().findViewById(R.id.moving_map);
        movingMapView.invalidate();
        return true;
    }
    /**
     * True after onCreateOptionsMenu and until a pass of updateActionMenu completes. While it is
     * set, all toggle items are restyled whatever the cached values say.
     */
    boolean updateActionMenuFirst = true;
    /**
     * Holds the values last applied by updateActionMenu, which compares them with the MainActivity
     * and Data flags so it restyles only the items whose state changed.
     */
    boolean mapDisplayAHRSLast = true;
    boolean mapDisplayRadarLast = false;
    boolean mapDisplayIRLast = false;
    boolean mapDisplayStrikeLast = false;
    boolean mapDisplayWindLast = false;
    boolean mapDisplayTempLast = false;
    boolean mapDisplayMinimaLast = false;
    boolean mapDisplayTrafficLast = false;
    /**
     * Starts at -1, outside the 0 to 4 range that onOptionsItemSelected cycles through, so the
     * first comparison always differs.
     */
    int mapDisplayDCRLLast = -1;
    int fplAviationInLast = 0;
    int TMP = 0;

    /**
     * Needs the fragment's view. Before onCreateView, or after the view is gone, getView() is null
     * and nothing happens.
     */
    void updateFPLListVisibility() {
        if (this.getView() != null) {
            ListView view = (ListView) this.getView().findViewById(R.id.list_fpl);
            MovingMapView movingMapView = (MovingMapView) this.getView().findViewById(R.id.moving_map);
            // The map keeps its current left, top and height; only its width changes. With the
            // list shown, the width is the root width minus 100 dp, e.g. a 1280 px root at DP 2.0
            // gives 1280 - 200 = 1080 px. With the list hidden, the map takes the full root width.
            RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            relParams.leftMargin = movingMapView.getLeft();
            relParams.topMargin = movingMapView.getTop();
            if (MainActivity.mapDisplayFPLList)
                relParams.width = this.getView().getWidth() - (int) (100 * MainActivity.DP);
            else
                relParams.width = this.getView().getWidth() - (int) (0 * MainActivity.DP);
            relParams.height = movingMapView.getHeight();
            movingMapView.setLayoutParams(relParams);


            // This view exists only while the item is shown as an action bar view. Otherwise
            // findViewById returns null and the label stays as it is.
            ActionMenuItemView itemView = (ActionMenuItemView) MainActivity.mainActivity.findViewById(R.id.menu_fpl);
            if (itemView != null) {
                if (MainActivity.mapDisplayFPLList) {
                    itemView.setText("Hide FPL");
                } else {
                    itemView.setText("Show FPL");
                }
            }
        }
    }
    /**
     * Works only while MainActivity.mainActivity is set. Each toggle is styled in two places: the
     * action bar view found by id in the activity, and the MenuItem with the same id in every menu
     * recorded in menus.
     */
    void updateActionMenu() {
        try {
            if (MainActivity.mainActivity != null) {
                if (MainActivity.mainActivity.findViewById(R.id.menu_fpl) != null) {
                    ((ActionMenuItemView) MainActivity.mainActivity.findViewById(R.id.menu_fpl)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                }
                // The AHRS item is visible only for adlType 5, 7, 9, 11 or 13 with a known WLAN
                // state. INVISIBLE keeps its slot in the action bar.
                if (MainActivity.mainActivity.findViewById(R.id.menu_map_ahrs) != null) {
                    MainActivity.mainActivity.findViewById(R.id.menu_map_ahrs).setVisibility((MainActivity.adlType == 5 || MainActivity.adlType == 7 || MainActivity.adlType == 13 || MainActivity.adlType == 9 || MainActivity.adlType == 11) && MainActivity.wlanState != MainActivity.WLAN_UNKNOWN_WLAN ? View.VISIBLE : View.INVISIBLE);
                }
                // Restyles when forced by updateActionMenuFirst or when the flag differs from its
                // cached value, then stores the new value so later passes skip it. The same
                // pattern repeats for each item below.
                if (updateActionMenuFirst || MainActivity.mapDisplayAHRS != mapDisplayAHRSLast) {
                    updateActionMenuItem(MainActivity.mainActivity.findViewById(R.id.menu_map_ahrs), MainActivity.mapDisplayAHRS);
                    for (int i = 0; i < menus.size(); i++)
                        updateActionMenuItem(menus.get(i).findItem(R.id.menu_map_ahrs), MainActivity.mapDisplayAHRS);
                    mapDisplayAHRSLast = MainActivity.mapDisplayAHRS;
                }
                if (updateActionMenuFirst || MainActivity.mapDisplayRadar != mapDisplayRadarLast) {
                    updateActionMenuItem(MainActivity.mainActivity.findViewById(R.id.menu_map_radar), MainActivity.mapDisplayRadar);
                    for (int i = 0; i < menus.size(); i++)
                        updateActionMenuItem(menus.get(i).findItem(R.id.menu_map_radar), MainActivity.mapDisplayRadar);
                    mapDisplayRadarLast = MainActivity.mapDisplayRadar;
                }
                if (updateActionMenuFirst || MainActivity.mapDisplayIR != mapDisplayIRLast) {
                    updateActionMenuItem(MainActivity.mainActivity.findViewById(R.id.menu_map_ir), MainActivity.mapDisplayIR);
                    for (int i = 0; i < menus.size(); i++)
                        updateActionMenuItem(menus.get(i).findItem(R.id.menu_map_ir), MainActivity.mapDisplayIR);
                    mapDisplayIRLast = MainActivity.mapDisplayIR;
                }
                if (updateActionMenuFirst || MainActivity.mapDisplayStrike != mapDisplayStrikeLast) {
                    updateActionMenuItem(MainActivity.mainActivity.findViewById(R.id.menu_map_strike), MainActivity.mapDisplayStrike);
                    for (int i = 0; i < menus.size(); i++)
                        updateActionMenuItem(menus.get(i).findItem(R.id.menu_map_strike), MainActivity.mapDisplayStrike);
                    mapDisplayStrikeLast = MainActivity.mapDisplayStrike;
                }
                if (updateActionMenuFirst || MainActivity.mapDisplayWind != mapDisplayWindLast) {
                    updateActionMenuItem(MainActivity.mainActivity.findViewById(R.id.menu_map_wind), MainActivity.mapDisplayWind);
                    for (int i = 0; i < menus.size(); i++)
                        updateActionMenuItem(menus.get(i).findItem(R.id.menu_map_wind), MainActivity.mapDisplayWind);
                    mapDisplayWindLast = MainActivity.mapDisplayWind;
                }
                if (updateActionMenuFirst || MainActivity.mapDisplayTemp != mapDisplayTempLast) {
                    updateActionMenuItem(MainActivity.mainActivity.findViewById(R.id.menu_map_temp), MainActivity.mapDisplayTemp);
                    for (int i = 0; i < menus.size(); i++)
                        updateActionMenuItem(menus.get(i).findItem(R.id.menu_map_temp), MainActivity.mapDisplayTemp);
                    mapDisplayTempLast = MainActivity.mapDisplayTemp;
                }
                if (updateActionMenuFirst || MainActivity.mapDisplayMinima != mapDisplayMinimaLast) {
                    updateActionMenuItem(MainActivity.mainActivity.findViewById(R.id.menu_map_minima), MainActivity.mapDisplayMinima);
                    for (int i = 0; i < menus.size(); i++)
                        updateActionMenuItem(menus.get(i).findItem(R.id.menu_map_minima), MainActivity.mapDisplayMinima);
                    mapDisplayMinimaLast = MainActivity.mapDisplayMinima;
                }
                if (updateActionMenuFirst || MainActivity.mapDisplayDCRL != mapDisplayDCRLLast) {
                    // The DCLR item shows its numeric level as text. It is updated only as the
                    // action bar view, not in the recorded menus.
                    updateActionMenuItem(MainActivity.mainActivity.findViewById(R.id.menu_map_dclr), "DCLR-" + MainActivity.mapDisplayDCRL);
                    mapDisplayDCRLLast = MainActivity.mapDisplayDCRL;
                }
                if (updateActionMenuFirst || Data.fplAviationIn != fplAviationInLast) {
                    // Any nonzero fplAviationIn counts as on.
                    updateActionMenuItem(MainActivity.mainActivity.findViewById(R.id.menu_map_fplin), Data.fplAviationIn != 0);
                    for (int i = 0; i < menus.size(); i++)
                        updateActionMenuItem(menus.get(i).findItem(R.id.menu_map_fplin), Data.fplAviationIn != 0);
                    fplAviationInLast = Data.fplAviationIn;
                }

                // Cleared only here, so an exception earlier in the pass leaves it true and the
                // next call restyles everything again.
                updateActionMenuFirst = false;
            }
        } catch (Exception exc) {
            // Failures are logged at info level and do not reach the caller.
            Log.i("", "", exc);
        }
    }

    /**
     * Accepts either an ActionMenuItemView from findViewById or a MenuItem from Menu.findItem. On
     * gives green 0xff00ff00 and off gives light grey 0xffcccccc. Returns true when something was
     * styled, and false for null or any other type.
     */
    static boolean updateActionMenuItem(Object item, boolean checked) {
        if (item != null) {
            if (item instanceof ActionMenuItemView) {
                ActionMenuItemView actionMenuItem = (ActionMenuItemView) item;
                if (checked)
                    actionMenuItem.setTextColor(0xff00ff00);
                else
                    actionMenuItem.setTextColor(0xffcccccc);
                // Toggle labels in the action bar use 16 dip, larger than the 14 dip set for the
                // FPL and DCLR items.
                actionMenuItem.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                return true;
            }
            else if (item instanceof MenuItem) {
                MenuItem menuItem = (MenuItem) item;
                if (checked) {
                    // The title is rebuilt from its plain string, so a color span from an earlier
                    // call is replaced rather than stacked. The condensed title keeps the unstyled
                    // text.
                    CharSequence menuTitle = menuItem.getTitle().toString();
                    SpannableString styledMenuTitle = new SpannableString(menuTitle);
                    styledMenuTitle.setSpan(new ForegroundColorSpan(0xff00ff00), 0, menuTitle.length(), 0);
                    menuItem.setTitleCondensed(menuTitle);
                    menuItem.setTitle(styledMenuTitle);
                }
                else {
                    CharSequence menuTitle = menuItem.getTitle().toString();
                    SpannableString styledMenuTitle = new SpannableString(menuTitle);
                    styledMenuTitle.setSpan(new ForegroundColorSpan(0xffcccccc), 0, menuTitle.length(), 0);
                    menuItem.setTitleCondensed(menuTitle);
                    menuItem.setTitle(styledMenuTitle);
                }
                return true;
            }
        }
        return false;
    }
    /**
     * Sets the label text itself. Action bar views get 14 dip, and a MenuItem title is always
     * colored grey. Return values follow the boolean variant.
     */
    static boolean updateActionMenuItem(Object item, String text) {
        if (item != null) {
            if (item instanceof ActionMenuItemView) {
                ActionMenuItemView actionMenuItem = (ActionMenuItemView) item;
                actionMenuItem.setText(text);
                actionMenuItem.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                return true;
            }
            else if (item instanceof MenuItem) {
                MenuItem menuItem = (MenuItem) item;
                CharSequence menuTitle = text;
                SpannableString styledMenuTitle = new SpannableString(menuTitle);
                styledMenuTitle.setSpan(new ForegroundColorSpan(0xffcccccc), 0, menuTitle.length(), 0);
                menuItem.setTitleCondensed(menuTitle);
                menuItem.setTitle(styledMenuTitle);
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a new dialog on each call. Layout and window size follow isPhone, with sizes in dp
     * scaled by MainActivity.DP, e.g. the phone size of 310 x 500 dp at DP 2.0 becomes 620 x 1000
     * px.
     */
    void legendDialogShow() {
        final Dialog legendDialog = new Dialog(getActivity());
        if (MainActivity.isPhone())
            legendDialog.setContentView(R.layout.movingmap_legend_phone);
        else
            legendDialog.setContentView(R.layout.movingmap_legend_tablet);
        legendDialog.setTitle("Legend");
        // Background, size and soft input mode are set on the dialog's window, and the keyboard is
        // kept hidden when the dialog opens.
        legendDialog.getWindow().setBackgroundDrawableResource(R.color.applicationBG);
        if (MainActivity.isPhone())
            legendDialog.getWindow().setLayout((int) (310 * MainActivity.DP), (int) (500 * MainActivity.DP));
        else
            legendDialog.getWindow().setLayout((int) (500 * MainActivity.DP), (int) (620 * MainActivity.DP));
        legendDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Both legend layouts must contain a button with id mavingmapLegendButtonCancel, and its
        // click only dismisses the dialog.
        Button buttonOK = (Button) legendDialog.findViewById(R.id.mavingmapLegendButtonCancel);
        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                legendDialog.dismiss();
            }
        });

        legendDialog.show();
    }
}
