/*
 * Shows the airports for which METAR/TAF is requested, with at most eight rows and an extra "add"
 * row while fewer than eight exist, reading and writing the static arrays in Data. getView
 * inflates each row once and attaches three listeners: one on the title that asks for an ICAO
 * code, one on the spinner that picks the report mix, and one on the delete button. On every call
 * it re-tags the widgets with the row's current position, so the listeners act on whichever entry
 * the recycled row now shows. Each edit changes Data, raises MainActivity.satSerial, calls
 * Data.dataSatWrite and redraws the list.
 */
package de.ralsafen.adlconnect;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

public class DownloadMetarTafAdapter extends BaseAdapter {

    DownloadFragment downloadFragment;
    Context context;
    int layoutResourceId;

    public DownloadMetarTafAdapter(DownloadFragment downloadFragment, Context context, int layoutResourceId) {
        this.downloadFragment = downloadFragment;
        this.context = context;
        this.layoutResourceId = layoutResourceId;
    }

    public int getCount() {
        // One row per stored entry plus one add row, capped at eight: satLength 3 gives 4 rows,
        // while satLength 8 gives min(9, 8) = 8, so a full list has no add row.
        return Math.min(Data.satLength + 1, 8);
    }

    public Object getItem(int position) {
        // Rows are drawn straight from Data by position, so no item object is returned.
        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        MetarTafHolder holder;

        if (row == null) {
            // The context must be a MainActivity, or this cast throws.
            LayoutInflater inflater = ((MainActivity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new MetarTafHolder();
            holder.title_metarTaf = (TextView) row.findViewById(R.id.title_metarTaf);
            holder.spinner_metarTaf = (Spinner) row.findViewById(R.id.spinner_metarTaf);
            holder.delete_button = (ImageButton) row.findViewById(R.id.delete_button);
            //listener to enter the ICAO Code for this row
            holder.title_metarTaf.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The entry field takes at most four characters and forces capitals, so the
                    // check in the Ok handler only has to test length and letters.
                    final EditText input = new EditText(downloadFragment.getActivity());
                    input.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(4),
                            new InputFilter.AllCaps()});
                    input.setTextColor(Color.WHITE);
                    input.setTextSize ((int) (16.0 * MainActivity.DP));
                    input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
                    // The position is read from the tag when the click happens, not when the
                    // listener is built, because a recycled row is re-tagged in getView.
                    final int finalPosition = (Integer) v.getTag();
                    new AlertDialog.Builder(downloadFragment.getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                            .setTitle("Enter ICAO code")
                            .setMessage("Please enter the ICAO code of an airport for which to download METAR/TAF")
                            .setView(input)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    String icaoCode = input.getText().toString();
                                    // The length filter caps input at 4, so anything shorter is
                                    // rejected here, as is a code with other signs than letters.
                                    if (icaoCode.length() == 4 &&
                                            Util.isAlphaChar(icaoCode.getBytes()[0]) &&
                                            Util.isAlphaChar(icaoCode.getBytes()[1]) &&
                                            Util.isAlphaChar(icaoCode.getBytes()[2]) &&
                                            Util.isAlphaChar(icaoCode.getBytes()[3])) {
                                        // Four bytes are copied and a zero is written at index 4,
                                        // so each code slot needs at least five bytes and is read
                                        // back up to that terminator.
                                        System.arraycopy(Util.str2Bytes(icaoCode), 0, Data.satICAOCodes[finalPosition], 0, 4);
                                        Data.satICAOCodes[finalPosition][4] = 0;
                                        // A new or replaced code starts as METAR only, which
                                        // matches spinner entry 0.
                                        Data.satMetar[finalPosition] = 1;
                                        Data.satTaf[finalPosition] = 0;
                                        // The count grows only when the add row is filled: with
                                        // satLength 3, entering a code on row 3 gives 4, while
                                        // editing row 1 keeps 3.
                                        Data.satLength = Math.max(Data.satLength, finalPosition + 1);
                                        // The serial ends up above both its own value and
                                        // adlSatSerial: 5 and 9 give 10, while 12 and 9 give 13.
                                        MainActivity.satSerial = Math.max(MainActivity.satSerial + 1,
                                                MainActivity.adlSatSerial + 1);
                                        Data.dataSatWrite();
                                        ((ListView) downloadFragment.getView().findViewById(R.id.list_metarTaf)).invalidate();
                                        notifyDataSetChanged();
                                    } else {
                                        new AlertDialog.Builder(downloadFragment.getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                                                .setTitle("Invalid ICAO Code")
                                                .setMessage(icaoCode + " is no valid ICAO code")
                                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                    }
                                                }).show();
                                    }
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }).show();
                }
            });
            //spinner listener
            final Spinner spinner = holder.spinner_metarTaf;
            spinner.setOnItemSelectedListener(
                    new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parentView, View selectedItemView,
                                                   int position, long id) {
                            // The row index comes from the spinner's tag, not from the callback's
                            // position argument, which is the chosen entry in the spinner.
                            int finalPosition = (Integer) spinner.getTag();
                            // Data is written only when the chosen entry differs from the stored
                            // flags (0 is METAR only, 1 is both, 2 is TAF only). getView calls
                            // setSelection, which can fire this listener, and this test keeps a
                            // plain redraw from raising the serial and rewriting data.
                            if (spinner.getSelectedItemPosition() == 0 && !(Data.satMetar[finalPosition] == 1
                                    && Data.satTaf[finalPosition] == 0)
                                    || spinner.getSelectedItemPosition() == 1 && !(Data.satMetar[finalPosition] == 1
                                    && Data.satTaf[finalPosition] == 1)
                                    || spinner.getSelectedItemPosition() == 2 && !(Data.satMetar[finalPosition] == 0
                                    && Data.satTaf[finalPosition] == 1)) {
                                if (spinner.getSelectedItemPosition() == 0) {
                                    Data.satMetar[finalPosition] = 1;
                                    Data.satTaf[finalPosition] = 0;
                                } else if (spinner.getSelectedItemPosition() == 1) {
                                    Data.satMetar[finalPosition] = 1;
                                    Data.satTaf[finalPosition] = 1;

                                } else {
                                    Data.satMetar[finalPosition] = 0;
                                    Data.satTaf[finalPosition] = 1;
                                }
                                // The serial is raised only after the flags have changed,
                                // following the same rule used for a new code.
                                MainActivity.satSerial = Math.max(MainActivity.satSerial + 1,
                                        MainActivity.adlSatSerial + 1);
                                Data.dataSatWrite();
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parentView) {

                        }
                    });
            final ImageButton delete_button = holder.delete_button;
            //delete button listener
            holder.delete_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The row index is read from the button's tag at click time, since the row may
                    // have been recycled.
                    int finalPosition = (Integer) delete_button.getTag();
                    // Later entries shift down one slot up to index 7, so the arrays need eight
                    // entries. Deleting row 2 with satLength 5 moves entries 3 to 7 into 2 to 6
                    // and leaves slot 7 as it was.
                    for (int i=finalPosition; i<7; i++) {
                        System.arraycopy(Data.satICAOCodes[i+1], 0, Data.satICAOCodes[i], 0, 5);
                        Data.satMetar[i] = Data.satMetar[i+1];
                        Data.satTaf[i] = Data.satTaf[i+1];
                    }
                    // The count never drops below zero.
                    Data.satLength = Math.max(Data.satLength-1, 0);
                    MainActivity.satSerial = Math.max(MainActivity.satSerial + 1,
                            MainActivity.adlSatSerial + 1);
                    Data.dataSatWrite();
                    ((ListView) downloadFragment.getView().findViewById(R.id.list_metarTaf)).invalidate();
                    notifyDataSetChanged();
                }

            });
            row.setTag(holder);

        } else {
            holder = (MetarTafHolder) row.getTag();
        }
        // Positions at or past satLength show the add prompt instead of an entry.
        if (position < Data.satLength) {
            //satellite weather data exists
            holder.spinner_metarTaf.setVisibility(View.VISIBLE);
            holder.delete_button.setVisibility(View.VISIBLE);
            holder.title_metarTaf.setText(Util.byte2StrNullTerminated(Data.satICAOCodes[position]));
            // Any positive flag counts as set. When both flags are zero, the last branch selects
            // TAF only.
            if (Data.satMetar[position]>0 && Data.satTaf[position]==0){
                holder.spinner_metarTaf.setSelection(0);
            } else if (Data.satMetar[position]>0 && Data.satTaf[position]>0){
                holder.spinner_metarTaf.setSelection(1);
            } else {
                holder.spinner_metarTaf.setSelection(2);
            }
        } else {
            //no weather data for this row / only add button is displayed
            if (MainActivity.isPhone()) {
                holder.title_metarTaf.setText("Add METAR ICAO Code");
            }
            else {
                holder.title_metarTaf.setText("Add METAR/TAF ICAO Code");
            }
            holder.spinner_metarTaf.setVisibility(View.GONE);
            holder.delete_button.setVisibility(View.GONE);
        }
        // Tags are set on every call, recycled rows included, so all three listeners read the
        // position of the row as it is now shown.
        holder.title_metarTaf.setTag(position);
        holder.spinner_metarTaf.setTag(position);
        holder.delete_button.setTag(position);

        return row;
    }

    /**
     * Holds the row's widgets, so a recycled row is not looked up again with findViewById.
     */
    static class MetarTafHolder {
        TextView title_metarTaf;
        Spinner spinner_metarTaf;
        ImageButton delete_button;
    }
}
