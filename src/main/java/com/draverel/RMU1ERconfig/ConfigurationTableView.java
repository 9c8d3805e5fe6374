/*
 * Shows the device's top-level configuration menu as a list of ten rows: three action buttons
 * (read, write, reset to defaults), a status label, and six rows that open sub-screens. The
 * fragment builds its adapter in onActivityCreated and reattaches it in onResume. Every broadcast
 * that reaches mMbpUpdateReceiver with an action rebuilds the rows through updateUI. Button taps
 * go to a shared listener keyed on the row position, and row taps go to onItemClick, which loads
 * the matching fragment through the NavMenu activity. The status label and the yellow row
 * highlights come from comparing the edited MBP_STRUCTS.rmu1Status.paramData against
 * originalParamData.
 */
package com.draverel.RMU1ERconfig;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.Arrays;

public class ConfigurationTableView extends TableViewContainer {
    private static final String TAG = ConfigurationTableView.class.getSimpleName();

/*
 * Private (non-static) class variables
 */
    private ConfigurationCustomAdapter mAdapter;

/*
 * Constructors / newInstance factories
 */
    public ConfigurationTableView() { Log.d(TAG,"New Configuration View");  }

    public static ConfigurationTableView newInstance() {
        return new ConfigurationTableView();
    }

/*
 * Getter methods
 */
    @Override
    public final String getTAG() { return TAG; }

/*
 * Fragment methods
 */
    @Override
    public void onResume() {
        super.onResume();
        // Reattaches the adapter built in onActivityCreated, so the list shows it again when the
        // fragment comes back to the foreground.
        this.setListAdapter(this.mAdapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without a context no LayoutInflater can be obtained, so the method returns early and
        // mAdapter stays null; updateUI checks for that before rebuilding rows.
        if(getContext() == null) return;

        mAdapter = new ConfigurationCustomAdapter(this.getContext());
        this.setListAdapter(mAdapter);

        // The fragment handles taps on whole rows here, while the three button rows handle their
        // own clicks through buttonListener.
        this.getListView().setOnItemClickListener(this);
    }

    @Override
    public void mMbpUpdateReceiver(Context context, Intent intent) {
        String iAction = intent.getAction();

        // An intent without an action is dropped entirely, including the UI refresh at the end of
        // this method.
        if( iAction == null ) return;

        switch (iAction) {
            case MBP_STRUCTS.ACTION_MBP_NEW_VALUES:
                String iMessage = intent.getStringExtra(MBP_STRUCTS.EXTRA_MESSAGE);
                if (iMessage != null) {
                    // Both read-complete messages end the busy screen. A reboot message starts a
                    // fresh initial read, and a finished parameter write sends a reboot command
                    // instead of stopping the busy screen. After a write, the busy screen
                    // therefore stays up until a later initial-read or read-params message
                    // arrives.
                    switch (iMessage) {
                        case MBP_STRUCTS.MBP_INITIAL_READ:
                            BusyScreen.stop();
                            break;
                        case MBP_STRUCTS.MBP_REBOOTED:
                            mBTService.mMbp.InitialReadTask();
                            break;
                        case MBP_STRUCTS.MBP_READ_PARAMS:
                            BusyScreen.stop();
                            break;
                        case MBP_STRUCTS.MBP_WRITE_PARAMS:
                            mBTService.mMbp.SendWaitGenericTask(MBP_STRUCTS.MBP_REBOOT);
                            break;
                    }
                }
                break;
        }

        // always update the UI
        this.updateUI();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Fragment fragment;
        // The activity is cast to NavMenu below, so this screen must be hosted by a NavMenu.
        if(getActivity() == null) return;
        // Positions 0 to 3 are the three buttons and the status label and are not handled here.
        // Positions 4 to 9 match the six navigation rows in the order updateData adds them, so
        // reordering the rows means renumbering these cases.
        switch(position) {
            case 4:
                fragment = MeasurementsTableView.newInstance();
                ((NavMenu)getActivity()).loadFragment(fragment,true,true);
                break;

            case 5:
                fragment = ReadingsInterval.newInstance();
                ((NavMenu)getActivity()).loadFragment(fragment,true,true);
                break;

            case 6:
                fragment = Options.newInstance();
                ((NavMenu)getActivity()).loadFragment(fragment,true,true);
                break;

            case 7:
                fragment = Location.newInstance();
                ((NavMenu)getActivity()).loadFragment(fragment,true,true);
                break;

            case 8:
                fragment = CellParameters.newInstance();
                ((NavMenu)getActivity()).loadFragment(fragment,true,true);
                break;

            case 9:
                fragment = ConfigurationView.newInstance();
                ((NavMenu)getActivity()).loadFragment(fragment,true,true);
                break;
        }
    }

    @Override
    public void updateUI() {
        this.setTitle(R.string.title_configuration);   // call to super class update title

        // mAdapter is null until onActivityCreated has run with a context, and the rows are
        // rebuilt only while the Bluetooth service exists.
        if(mAdapter != null) {
            if (mBTService != null) { mAdapter.updateData(); }
        }
    }

/*
 * ConfigurationCustomAdapter Class
 */
    private class ConfigurationCustomAdapter extends CustomListAdapter {

        /**
         * Taken from the context once in the constructor and used by getView to inflate every row.
         */
        private final LayoutInflater mInflater;
        /**
         * Indexes 0 to 2 are the button captions and 3 to 8 the navigation rows, whose order must
         * match the onItemClick cases 4 to 9 and the setBackgroundColor cases 0 to 5.
         */
        private final String[] configTitles = {"Read from RMU1ER",
                "Write to RMU1ER",
                "Reset to Defaults",
                "Measurements",
                "Readings Interval",
                "Options",
                "Location",
                "Cellular Parameters",
                "Save/Load Configuration"};

        // the button id is its row position: 0 = read, 1 = write, 2 = reset to defaults
        private final View.OnClickListener buttonListener = view -> {
            // Without the service no read or write can start, so all three buttons are ignored.
            if (mBTService == null) return;

            // Id 0 (Read) has no case of its own and falls to default, as does any other id.
            switch (view.getId()) {
                case 1:
                    CheckLocationUpdated();
                    break;

                case 2:
                    Log.i(TAG, "Resetting to defaults");
                    // Only the app's copy is reset; nothing reaches the device until Write is
                    // tapped, so the label and highlights will now show differences from
                    // originalParamData.
                    MBP_STRUCTS.rmu1Status.paramData = new MBP_STRUCTS.T_PARAM_PARAMETERS();
                    // When OPTIONFLAGS_OVERRIDESCHEDULE is set, the manufacturing report schedule
                    // is kept in place of the default one.
                    if (MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.rmu1Status.mfgData.optionFlags, MBP_STRUCTS.OPTIONFLAGS_OVERRIDESCHEDULE)) {
                        MBP_STRUCTS.rmu1Status.paramData.reportSchedule = MBP_STRUCTS.rmu1Status.mfgData.reportSchedule;
                    }
                    break;

                default:
                    BusyScreen.update("Reading Config Data", 60);
                    mBTService.mMbp.StartReadParamData();
                    break;
            }
            // Rebuilds the rows at once so a reset shows up immediately in the label and the
            // highlights.
            updateData();
        };


        ConfigurationCustomAdapter(@NonNull Context context) {
            super();
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Fills the rows at construction so the list is not empty before the first updateUI
            // call.
            this.updateData();

        }

        @Override
        public void updateData() {
            // Clears and re-adds all ten rows: positions 0 to 2 are buttons, 3 is the label, and 4
            // to 9 are navigation rows. The trailing numbers 0 to 5 on the navigation rows equal
            // position minus 4, the same offset getView uses for highlights.
            clearData();

            this.addItem(TABLE_KEY_BUTTON, (configTitles[0]));
            this.addItem(TABLE_KEY_BUTTON, (configTitles[1]));
            this.addItem(TABLE_KEY_BUTTON, (configTitles[2]));
            // The label text is captured here, but getView recomputes it for the label row when
            // drawing.
            this.addItem(TABLE_KEY_ITEM, (getLabelText()));
            this.addItem(TABLE_KEY_NAV, (configTitles[3]),0);
            this.addItem(TABLE_KEY_NAV, (configTitles[4]),1);
            this.addItem(TABLE_KEY_NAV, (configTitles[5]),2);
            this.addItem(TABLE_KEY_NAV, (configTitles[6]),3);
            this.addItem(TABLE_KEY_NAV, (configTitles[7]),4);
            this.addItem(TABLE_KEY_NAV, (configTitles[8]),5);

            this.notifyDataSetChanged();
        }

        /**
         * The location warning appears only when an original parameter set exists, automatic
         * location setting is on, the Location page has not been visited, and both latitude and
         * longitude still equal the original values. In every other case the write starts
         * directly.
         */
        private void CheckLocationUpdated() {
            if(MBP_STRUCTS.rmu1Status.originalParamData != null) {
                if (MBP_STRUCTS.rmu1Status.autoSetLocation && !MBP_STRUCTS.rmu1Status.visitedLocationPage &&
                        MBP_STRUCTS.rmu1Status.originalParamData.latitude == MBP_STRUCTS.rmu1Status.paramData.latitude &&
                        MBP_STRUCTS.rmu1Status.originalParamData.longitude == MBP_STRUCTS.rmu1Status.paramData.longitude) {
                    // Set before the dialog is shown, so the condition above fails on the next
                    // Write tap and the write goes ahead without the warning.
                    MBP_STRUCTS.rmu1Status.visitedLocationPage = true;

                    String message = "";

                    // The two messages differ only in whether the status reports a GPS position.
                    if (!MBP_STRUCTS.rmu1Status.hasGpsPosition()) {
                        message += "The RMU1ER location has not yet been updated.\n\n" +
                                "This device does not appear to have a GPS or has a very weak GPS signal. ";
                    } else {
                        message += "The RMU1ER location has not yet been updated.\n\n" +
                                "The GPS signal is weak.";
                    }

                    message += "\n\nWould you like to continue writing or first update the location manually?";

                    // Returning here skips both the dialog and the write, but visitedLocationPage
                    // is already set, so the next Write tap writes directly.
                    if (getContext() == null || getActivity() == null) { return; }

                    AlertDialog dialog = new AlertDialog.Builder(getContext())
                            .setTitle("Location not updated")
                            .setMessage(message)
                            .setNegativeButton("Write Config", (dialog2, which) -> {
                                // Same start as the direct path below: the busy screen is shown
                                // first, then the parameter write begins.
                                BusyScreen.update("Writing Config Data",60);
                                mBTService.mMbp.StartWriteParamData();
                            })
                            .setPositiveButton("Update Location", (dialog1, which) -> {
                                // Opens the Location page instead of writing, so the user has to
                                // come back and tap Write again.
                                Fragment fragment = Location.newInstance();
                                ((NavMenu) getActivity()).loadFragment(fragment,true,true);
                            })
                            .create();

                    dialog.show();
                }
                else {
                    BusyScreen.update("Writing Config Data",60);
                    mBTService.mMbp.StartWriteParamData();
                }
            }
            else {
                BusyScreen.update("Writing Config Data",60);
                mBTService.mMbp.StartWriteParamData();
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {


            final View view;
            // The row type decides the layout. A new view is inflated on every call, and
            // convertView is not reused.
            final int type = this.getItemViewType(position);
            final CustomListAdapter.ViewHolder holder = new CustomListAdapter.ViewHolder();

            switch (type) {
                case TYPE_BUTTON:
                    view = mInflater.inflate(R.layout.row_button, parent, false);

                    holder.button = view.findViewById(R.id.button);

                    if(holder.button == null) Log.e(TAG,"holder.button == null");
                    // Buttons can be tapped only while the Bluetooth service exists and reports a
                    // connection.
                    holder.button.setEnabled(mBTService != null && mBTService.isConnected());
                    // The view id is set to the row position (0, 1 or 2), which buttonListener
                    // reads to pick read, write or reset.
                    holder.button.setId(position);
                    holder.button.setText(this.getText(position));
                    holder.button.setOnClickListener(buttonListener);

                    break;

                case TYPE_NAVIGATION:
                    view = mInflater.inflate(R.layout.row_navigation, parent, false);

                    holder.textView = view.findViewById(R.id.text);
                    holder.textView.setText(this.getText(position));
                    // Subtracting 4 maps navigation rows 4 to 9 onto highlight cases 0 to 5. For
                    // example, Location at position 7 becomes case 3, which compares latitude and
                    // longitude.
                    this.setBackgroundColor(view, position - 4);
                    break;

                case TYPE_SEPARATOR:
                    view = mInflater.inflate(R.layout.row_separator, parent, false);
                    break;

                default:
                    // any other type shows the configuration status label
                    view = mInflater.inflate(R.layout.row_label, parent, false);
                    holder.textView = view.findViewById(R.id.text);
                    holder.textView.setText(this.getLabelText());
                    break;
            } // end case

            // Attaches the holder even though this method never reads a tag back.
            view.setTag(holder);

            return view;
        }

        private String getLabelText() {

            // Gives one of three texts: not connected, matching, or not matching. A match means
            // paramData.compareTo(originalParamData) returns 0.
            if(mBTService != null && mBTService.isConnected()){
                if(MBP_STRUCTS.rmu1Status.paramData.compareTo(MBP_STRUCTS.rmu1Status.originalParamData) == 0) {
                    return "Configuration matches the RMU1ER";
                }
                else {
                    return "Configuration does not match the RMU1ER";
                }
            }
            else{
                return "Bluetooth not connected";
            }
        }

        private void setBackgroundColor(View view, int position)
        {
            // don't do anything if the Bluetooth Service or the Context is null
            if( mBTService == null || getContext() == null ) { return; }

            // Set the background to white by default
            view.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.white));

            // The background refers to the row, there are several rows we will compare in the switch statement
            switch(position) {
                // Cases 0 to 4 are Measurements, Readings Interval, Options, Location and Cellular
                // Parameters. The Save/Load row arrives as 5, has no case, and keeps the white
                // default.
                case 0:
                    if(MBP_STRUCTS.rmu1Status.originalParamData != null) {
                        // Probe type and thickness are checked first. Only if both match does the
                        // loop compare each slot, pairing originalParamData.slot[i] with
                        // paramData.slot[i].
                        if (MBP_STRUCTS.rmu1Status.originalParamData.probeType != MBP_STRUCTS.rmu1Status.paramData.probeType ||
                            MBP_STRUCTS.rmu1Status.originalParamData.erProbeThicknessMil != MBP_STRUCTS.rmu1Status.paramData.erProbeThicknessMil) {
                            view.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.bgYellow));
                        }
                        else {
                            for(int i = 0; i < MBP_STRUCTS.rmu1Status.originalParamData.slot.length; i++) {
                                if(MBP_STRUCTS.rmu1Status.originalParamData.slot[i].compareTo(MBP_STRUCTS.rmu1Status.paramData.slot[i]) != 0) {
                                    view.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.bgYellow));
                                }
                            }
                        }
                    }
                    break;
                case 1:
                    if(MBP_STRUCTS.rmu1Status.originalParamData != null) {
                        // The Readings Interval row turns yellow when the report schedule differs
                        // from the one originally read.
                        if(MBP_STRUCTS.rmu1Status.originalParamData.reportSchedule != MBP_STRUCTS.rmu1Status.paramData.reportSchedule) {
                            view.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.bgYellow));
                        }
                    }
                    break;

                case 2:
                    if(MBP_STRUCTS.rmu1Status.originalParamData != null) {
                        // Only these six system flags are compared; a difference
                        // in any other bit leaves the Options row white.
                        if(MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.rmu1Status.originalParamData.systemFlags,MBP_STRUCTS.SYSTEMFLAGS_ENABLE_CAPDETECT_REPORT) != MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.rmu1Status.paramData.systemFlags,MBP_STRUCTS.SYSTEMFLAGS_ENABLE_CAPDETECT_REPORT) ||
                            MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.rmu1Status.originalParamData.systemFlags,MBP_STRUCTS.SYSTEMFLAGS_DISABLE_CAPDETECTOR) != MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.rmu1Status.paramData.systemFlags,MBP_STRUCTS.SYSTEMFLAGS_DISABLE_CAPDETECTOR) ||
                            MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.rmu1Status.originalParamData.systemFlags,MBP_STRUCTS.SYSTEMFLAGS_ENABLE_DATALOGGER) != MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.rmu1Status.paramData.systemFlags,MBP_STRUCTS.SYSTEMFLAGS_ENABLE_DATALOGGER) ||
                            MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.rmu1Status.originalParamData.systemFlags,MBP_STRUCTS.SYSTEMFLAGS_DISABLE_GPS) != MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.rmu1Status.paramData.systemFlags,MBP_STRUCTS.SYSTEMFLAGS_DISABLE_GPS) ||
                            MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.rmu1Status.originalParamData.systemFlags,MBP_STRUCTS.SYSTEMFLAGS_50HZ_LINE) != MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.rmu1Status.paramData.systemFlags,MBP_STRUCTS.SYSTEMFLAGS_50HZ_LINE) ||
                            MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.rmu1Status.originalParamData.systemFlags,MBP_STRUCTS.SYSTEMFLAGS_DISABLE_COMMS_TX) != MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.rmu1Status.paramData.systemFlags,MBP_STRUCTS.SYSTEMFLAGS_DISABLE_COMMS_TX)) {

                            view.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.bgYellow));
                        }

                    }

                    break;
                case 3:
                    if(MBP_STRUCTS.rmu1Status.originalParamData != null) {
                        // A change in either coordinate highlights the Location row.
                        if(MBP_STRUCTS.rmu1Status.originalParamData.longitude != MBP_STRUCTS.rmu1Status.paramData.longitude ||
                            MBP_STRUCTS.rmu1Status.originalParamData.latitude != MBP_STRUCTS.rmu1Status.paramData.latitude) {
                            view.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.bgYellow));
                        }
                    }
                    break;
                case 4:
                    if(MBP_STRUCTS.rmu1Status.originalParamData != null) {
                        // Array fields are compared by content through Arrays.equals, while the
                        // port and the wait time are compared as plain values.
                        if(!Arrays.equals(MBP_STRUCTS.rmu1Status.originalParamData.gsmPhoneNumberServer,MBP_STRUCTS.rmu1Status.paramData.gsmPhoneNumberServer) ||
                            !Arrays.equals(MBP_STRUCTS.rmu1Status.originalParamData.apnName,MBP_STRUCTS.rmu1Status.paramData.apnName) ||
                            !Arrays.equals(MBP_STRUCTS.rmu1Status.originalParamData.apnUsername,MBP_STRUCTS.rmu1Status.paramData.apnUsername) ||
                            !Arrays.equals(MBP_STRUCTS.rmu1Status.originalParamData.apnPassword,MBP_STRUCTS.rmu1Status.paramData.apnPassword) ||
                            !Arrays.equals(MBP_STRUCTS.rmu1Status.originalParamData.ftpServer,MBP_STRUCTS.rmu1Status.paramData.ftpServer) ||
                            !Arrays.equals(MBP_STRUCTS.rmu1Status.originalParamData.ftpUsername,MBP_STRUCTS.rmu1Status.paramData.ftpUsername) ||
                            !Arrays.equals(MBP_STRUCTS.rmu1Status.originalParamData.ftpPassword,MBP_STRUCTS.rmu1Status.paramData.ftpPassword) ||
                            MBP_STRUCTS.rmu1Status.originalParamData.gsmHostDataPort != MBP_STRUCTS.rmu1Status.paramData.gsmHostDataPort ||
                            MBP_STRUCTS.rmu1Status.originalParamData.gsmWaitForCommandsSec != MBP_STRUCTS.rmu1Status.paramData.gsmWaitForCommandsSec)
                            view.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.bgYellow));
                    }
                    break;
            }

        }
    }
}
