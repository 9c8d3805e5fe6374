package com.draverel.RMU1ERconfig;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.core.content.ContextCompat;

/**
 * Fragment showing table view of options.
 *
 */
public class MeasurementsTableView extends TableViewContainer {

    private static final String TAG = "MeasurementsTableView";   // for logging/debugging
    private MeasurementsCustomAdapter mAdapter; // custom adapter is used for the table

    public MeasurementsTableView() {
        Log.d(TAG, "New MeasurementsTableView View");
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     */
    public static MeasurementsTableView newInstance() {
        return new MeasurementsTableView();
    }

    @Override
    public final String getTAG() {
        return TAG;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is created only when a context exists. With no context, mAdapter stays null,
        // and updateUI checks for that.
        if (getContext() != null) {
            mAdapter = new MeasurementsTableView.MeasurementsCustomAdapter(getContext());
            setListAdapter(mAdapter);

            getListView().setOnItemClickListener(this);     // used to manage clicks on the list
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is set again on resume so that the list picks up the data after returning
        // from a child fragment.
        setListAdapter(mAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // only navigation rows react to clicks
        if (mAdapter.getItemViewType(position) != 0)
            return;

        int dataNumber = mAdapter.getItem(position).getInt(CustomListAdapter.BUNDLE_KEY_NUMBER, -1);

        if (getActivity() == null)
            return;
        // Item numbers are 1-based for the slots and are passed to MeasurementSlot as 0-based
        // indices. Number 0 is the probe characteristics row.
        switch (dataNumber) {
            case 3: // third measurement slot selected
                ((NavMenu) getActivity()).loadFragment(MeasurementSlot.newInstance(2), true, true);
                break;

            case 2: // second measurement slot selected
                ((NavMenu) getActivity()).loadFragment(MeasurementSlot.newInstance(1), true, true);
                break;

            case 1: // first measurement slot selected
                ((NavMenu) getActivity()).loadFragment(MeasurementSlot.newInstance(0), true, true);
                break;

            case 0: // probe characteristics item selected, show probe characteristics fragment
                ((NavMenu) getActivity()).loadFragment(ProbeCharacteristics.newInstance(), true, true);
                break;

            default:
                // Should never get here
                break;
        }
    }

    @Override
    public void updateUI() {
        setTitle(R.string.title_measurements);

       if (mAdapter != null && mBTService != null)
           mAdapter.updateData();
    }

    /**
     * Custom adapter for displaying the table
     */
    private class MeasurementsCustomAdapter extends CustomListAdapter {
        private final LayoutInflater mInflater; // Stores the layout inflater

        /**
         * Instantiates a new custom adapter.
         *
         * @param context the context
         */
        MeasurementsCustomAdapter(Context context) {
            super();

            // Cache the LayoutInflate to avoid the asking for a new one each time.
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public void updateData()
        {
            if (mBTService == null)
                return;
            clearData();
            // The row order fixes the positions that setBackgroundColor uses: 0 separator, 1
            // probe, 2 separator, and 3 to 5 slots 0 to 2. Changing this order means changing that
            // switch as well.
            addItem(TABLE_KEY_SEPARATOR);
            // list all the menu items in the table
            // the probe characteristic item
            addItem(TABLE_KEY_NAV, "Probe Characteristics", 0);
            addItem(TABLE_KEY_SEPARATOR);
            // the list of measurement slots
            addItem(TABLE_KEY_NAV, MBP_STRUCTS.MEASUREMENT_DESCRIPTIONS[0], 1);
            addItem(TABLE_KEY_NAV, MBP_STRUCTS.MEASUREMENT_DESCRIPTIONS[1], 2);
            addItem(TABLE_KEY_NAV, MBP_STRUCTS.MEASUREMENT_DESCRIPTIONS[2], 3);
            addItem(TABLE_KEY_SEPARATOR);

            // Make sure the data behind the adapter changed, so that all views are updated.
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are always inflated fresh, and convertView is never reused, so a row's layout
            // always matches its type.
            ViewHolder holder = new ViewHolder(); // Stores references to the UI elements in the row.
            int rowCode = getItemViewType(position);
            if (convertView != null) {
                convertView.setClickable(true);
            }
            // Let us see what kind of row is wanted and inflate the view.
            // Depending on the rowCode the convertView layout changes.
            switch (rowCode) {

                case TYPE_SEPARATOR:
                    // Inflate the row layout.
                    convertView = mInflater.inflate(R.layout.row_separator, parent, false);
                    convertView.setClickable(false);
                    break;

                case TYPE_NAVIGATION:
                    // Inflate the row layout.
                    convertView = mInflater.inflate(R.layout.row_navigation, parent, false);
                    holder.textView = convertView.findViewById(R.id.text);
                    holder.textView.setText(getText(position));
                    setBackgroundColor(convertView, position);
                    break;

                case TYPE_HEADER:
                    // Inflate the row layout.
                    convertView = mInflater.inflate(R.layout.row_header, parent, false);
                    holder.textView = convertView.findViewById(R.id.text);
                    holder.textView.setText(getText(position));
                    holder.textView.setClickable(false);
                    convertView.setClickable(false);
                    break;
                default:
                    // Inflate the row layout.
                    convertView = mInflater.inflate(R.layout.item_row, parent, false);
                    holder.textView = convertView.findViewById(R.id.text);
                    holder.textView.setText(getText(position));
                    holder.textView.setClickable(false);
                    convertView.setClickable(false);
                    break;
            }
            convertView.setTag(holder);     // remember the display row information
            return convertView;
        }


        /**
         * Use this to change the background colour in a row (view/element), marking
         * rows whose parameters differ from the original parameters.
         *
         * @param view      The view holding the element.
         * @param position  The element number in the view.
         */
        private void setBackgroundColor(View view, int position) {
            if(mBTService == null || MeasurementsTableView.this.getContext() == null)
                return;
            view.setBackgroundColor(ContextCompat.getColor(MeasurementsTableView.this.getContext(), R.color.white));

            // The positions follow the order built in updateData. For a slot row, position minus 3
            // gives the slot index, for example position 4 gives slot 1.
            switch (position){
                // mark changed probe characteristics and measurement slots
                case 1:
                    // A row is marked yellow when the edited parameters differ from those read
                    // from the device. Without original data, nothing is marked.
                    if(MBP_STRUCTS.rmu1Status.originalParamData != null &&
                            ((MBP_STRUCTS.rmu1Status.paramData.probeType !=
                                    MBP_STRUCTS.rmu1Status.originalParamData.probeType) ||
                            (MBP_STRUCTS.rmu1Status.paramData.erProbeThicknessMil !=
                                    MBP_STRUCTS.rmu1Status.originalParamData.erProbeThicknessMil))) {
                        view.setBackgroundColor(ContextCompat.getColor(MeasurementsTableView.this.getContext(),
                                R.color.bgYellow));
                    }
                    break;

                case 3:
                case 4:
                case 5:
                    if(MBP_STRUCTS.rmu1Status.originalParamData != null &&
                            MBP_STRUCTS.rmu1Status.paramData.slot[position-3].compareTo(
                                    MBP_STRUCTS.rmu1Status.originalParamData.slot[position-3]) != 0) {
                        view.setBackgroundColor(ContextCompat.getColor(MeasurementsTableView.this.getContext(),
                                R.color.bgYellow));
                    }
                    break;
            }
        }
    }
}
