/*
 * Presents six device options, each a switch bound to one bit of the inherited
 * rmu1Status.paramData.systemFlags word. onCreateView inflates the layout, looks up every widget
 * and registers click listeners, so it must run before onClick or updateUI touch those fields. A
 * click writes the switch's checked state into the flag word and then calls updateUI. updateUI
 * derives each control's enabled state from the connection, the manufacturing optionFlags and the
 * radio type, then re-checks every switch from the flag word. Nothing changes while the inherited
 * mBTService is null.
 */
package com.draverel.RMU1ERconfig;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;

/**
 * The Option view to contain the User interface for the Options settings.
 */
public class Options extends ViewContainer
{
    /** The log cat tag */
    private static final String TAG = "Options";

    /**
     * Each setting uses the same triple of switch, label and message text, all null until
     * onCreateView assigns them.
     */
    private SwitchCompat enableCapReportSwitch;
    private AppCompatTextView enableCapReportLabel;
    private AppCompatTextView enableCapReportMsg;

    private SwitchCompat disableCapDetectorSwitch;
    private AppCompatTextView disableCapDetectorLabel;
    private AppCompatTextView disableCapDetectorMsg;

    private SwitchCompat enableDataLoggerSwitch;
    private AppCompatTextView enableDataLoggerLabel;
    private AppCompatTextView enableDataLoggerMsg;

    private SwitchCompat disableGpsSwitch;
    private AppCompatTextView disableGpsLabel;
    private AppCompatTextView disableGpsMsg;

    /**
     * The frequency setting has two labels, one for each switch position, and both follow the
     * connection state together.
     */
    private SwitchCompat lineFrequencySwitch;
    private AppCompatTextView lineFrequency60HzLabel;
    private AppCompatTextView lineFrequency50HzLabel;
    private AppCompatTextView lineFrequencyMsg;

    private SwitchCompat disableCommsSwitch;
    private AppCompatTextView disableCommsLabel;
    private AppCompatTextView disableCommsMsg;

    /**
     * Shown or hidden in updateUI, never enabled or disabled.
     */
    private AppCompatTextView cortalkRepLabel;

    /**
     * The new instance of the Options object.
     * @return Always returns a valid object.
     */
    public static Options newInstance()
    {
        // Only calls the constructor, so every call yields a fresh instance with unbound widgets.
        return new Options();
    }

    /**
     * Options constructor
     */
    public Options()
    {
        Log.d(TAG, "New Options View");
    }

    /** {@inheritDoc} */
    @Override
    public final String getTAG()
    {
        return TAG;
    }

    /** {@inheritDoc} */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false, so inflate returns the layout's own root instead of container,
        // and the caller attaches it.
        mRootView = inflater.inflate(R.layout.options_view, container, false);

        // Each ID must exist in options_view, since findViewById returns null otherwise and the
        // first setEnabled call in updateUI would then throw.
        enableCapReportSwitch = mRootView.findViewById(R.id.enableCapReportSwitch);
        enableCapReportLabel = mRootView.findViewById(R.id.enableCapReportTextView);
        enableCapReportMsg = mRootView.findViewById(R.id.enableCapReportMsgTextView);

        disableCapDetectorSwitch = mRootView.findViewById(R.id.disableCapDetectorSwitch);
        disableCapDetectorLabel = mRootView.findViewById(R.id.disableCapDetectorTextView);
        disableCapDetectorMsg = mRootView.findViewById(R.id.disableCapDetectorMsgTextView);

        // This switch ID is also the onClick case label, so the layout, this lookup and that case
        // must keep the same name.
        enableDataLoggerSwitch = mRootView.findViewById(R.id.enableDataloggerDetectorSwitch);
        enableDataLoggerLabel = mRootView.findViewById(R.id.enableDataLoggerTextView);
        enableDataLoggerMsg = mRootView.findViewById(R.id.enableDataLoggerMsgTextView);

        disableGpsSwitch = mRootView.findViewById(R.id.disableGpsSwitch);
        disableGpsLabel = mRootView.findViewById(R.id.disableGpsTextView);
        disableGpsMsg = mRootView.findViewById(R.id.disableGpsMsgTextView);

        lineFrequencySwitch = mRootView.findViewById(R.id.lineFrequencySwitch);
        lineFrequency60HzLabel = mRootView.findViewById(R.id.lineFrequency60HzTextView);
        lineFrequency50HzLabel = mRootView.findViewById(R.id.lineFrequency50HzTextView);
        lineFrequencyMsg = mRootView.findViewById(R.id.lineFrequencyMsgTextView);

        disableCommsSwitch = mRootView.findViewById(R.id.disableCommsSwitch);
        disableCommsLabel = mRootView.findViewById(R.id.disableCommsTextView);
        disableCommsMsg = mRootView.findViewById(R.id.disableCommsMsgTextView);

        cortalkRepLabel = mRootView.findViewById(R.id.cortalkRepLabel);

        // Register all the click listeners
        addClickListeners(mRootView, R.id.options_view);

        // The same root is kept in mRootView for the inherited listener registration and later
        // lookups.
        return mRootView;
    }

    /** {@inheritDoc} */
    @Override
    public void onClick(final View view)
    {
        // If there is no service, do nothing
        if (mBTService == null)
            return;

        // IDs not listed here, such as labels, skip every case but still reach the updateUI
        // refresh below.
        switch (view.getId())
        {
            case R.id.enableCapReportSwitch:
                // A switch toggles itself before its click listener runs, so isChecked already
                // holds the new state that MngFlag writes into the flag word.
                rmu1Status.paramData.systemFlags = MBP_STRUCTS.MngFlag(rmu1Status.paramData.systemFlags,
                        MBP_STRUCTS.SYSTEMFLAGS_ENABLE_CAPDETECT_REPORT,
                        enableCapReportSwitch.isChecked());
                break;

            case R.id.disableCapDetectorSwitch:
                rmu1Status.paramData.systemFlags = MBP_STRUCTS.MngFlag(rmu1Status.paramData.systemFlags,
                        MBP_STRUCTS.SYSTEMFLAGS_DISABLE_CAPDETECTOR,
                        disableCapDetectorSwitch.isChecked());
                break;

            case R.id.enableDataloggerDetectorSwitch:
                rmu1Status.paramData.systemFlags = MBP_STRUCTS.MngFlag(rmu1Status.paramData.systemFlags,
                        MBP_STRUCTS.SYSTEMFLAGS_ENABLE_DATALOGGER,
                        enableDataLoggerSwitch.isChecked());
                break;

            case R.id.disableGpsSwitch:
                rmu1Status.paramData.systemFlags = MBP_STRUCTS.MngFlag(rmu1Status.paramData.systemFlags,
                        MBP_STRUCTS.SYSTEMFLAGS_DISABLE_GPS,
                        disableGpsSwitch.isChecked());
                break;

            // The switch maps to one flag bit (SYSTEMFLAGS_50HZ_LINE); checked and unchecked choose between the two
            // frequency labels rather than on and off.
            case R.id.lineFrequencySwitch:
                rmu1Status.paramData.systemFlags = MBP_STRUCTS.MngFlag(rmu1Status.paramData.systemFlags,
                        MBP_STRUCTS.SYSTEMFLAGS_50HZ_LINE,
                        lineFrequencySwitch.isChecked());
                break;

            case R.id.disableCommsSwitch:
                rmu1Status.paramData.systemFlags = MBP_STRUCTS.MngFlag(rmu1Status.paramData.systemFlags,
                        MBP_STRUCTS.SYSTEMFLAGS_DISABLE_COMMS_TX,
                        disableCommsSwitch.isChecked());
                break;
        }

        // Re-reads the flag word back into the switches, so the screen always shows the stored
        // bits and not just the tapped widget.
        updateUI();
    }

    /** {@inheritDoc} */
    @Override
    public void updateUI()
    {
        // The title is set before the service check, so the header appears even when no service is
        // bound.
        setTitle(getString(R.string.header_options));

        if (mBTService == null)
            return;

        // Read once so that every control below is judged against the same connection state.
        final boolean connected = mBTService.isConnected();

        // Set the enable status of the UI controls
        enableCapReportSwitch.setEnabled(connected && !MBP_STRUCTS.IsFlagSet(rmu1Status.mfgData.optionFlags, MBP_STRUCTS.OPTIONFLAGS_DISABLECAPALARM));
        // A set OPTIONFLAGS_DISABLECAPALARM bit locks both switch and label off even while
        // connected.
        enableCapReportLabel.setEnabled(connected && !MBP_STRUCTS.IsFlagSet(rmu1Status.mfgData.optionFlags, MBP_STRUCTS.OPTIONFLAGS_DISABLECAPALARM));
        // Enabled states are set before the setChecked calls below, so each message reads the
        // switch's current checked state, which matches the flags after an onClick refresh.
        enableCapReportMsg.setEnabled(connected && enableCapReportSwitch.isChecked());

        disableCapDetectorSwitch.setEnabled(connected);
        disableCapDetectorLabel.setEnabled(connected);
        disableCapDetectorMsg.setEnabled(connected && disableCapDetectorSwitch.isChecked());

        // Data logger can only be toggled when OPTIONFLAGS_DATALOGENABLED is set.
        enableDataLoggerSwitch.setEnabled(connected && MBP_STRUCTS.IsFlagSet(rmu1Status.mfgData.optionFlags, MBP_STRUCTS.OPTIONFLAGS_DATALOGENABLED));
        enableDataLoggerLabel.setEnabled(connected && MBP_STRUCTS.IsFlagSet(rmu1Status.mfgData.optionFlags, MBP_STRUCTS.OPTIONFLAGS_DATALOGENABLED));
        enableDataLoggerMsg.setEnabled(connected && enableDataLoggerSwitch.isChecked());

        // GPS controls need a radio other than the STX3 as well as a connection.
        disableGpsSwitch.setEnabled(connected && rmu1Status.radioType != MBP_STRUCTS.RADIOTYPE_STX3);
        // For example, with connected true and radioType equal to RADIOTYPE_STX3, the switch,
        // label and message are all disabled whatever the switch shows.
        disableGpsLabel.setEnabled(connected && rmu1Status.radioType != MBP_STRUCTS.RADIOTYPE_STX3);
        disableGpsMsg.setEnabled(connected && disableGpsSwitch.isChecked() && rmu1Status.radioType != MBP_STRUCTS.RADIOTYPE_STX3);

        lineFrequencySwitch.setEnabled(connected);
        lineFrequency50HzLabel.setEnabled(connected);
        lineFrequency60HzLabel.setEnabled(connected);
        // Unlike the other messages, this one follows the connection alone and not the switch
        // position.
        lineFrequencyMsg.setEnabled(connected);

        disableCommsSwitch.setEnabled(connected);
        disableCommsLabel.setEnabled(connected);
        disableCommsMsg.setEnabled(connected && disableCommsSwitch.isChecked());

        // Set the status of each of the flag based bit settings
        enableCapReportSwitch.setChecked(MBP_STRUCTS.IsFlagSet(rmu1Status.paramData.systemFlags, MBP_STRUCTS.SYSTEMFLAGS_ENABLE_CAPDETECT_REPORT));
        // Each switch is checked exactly when its system flag bit is set, the reverse of the
        // MngFlag writes in onClick.
        disableCapDetectorSwitch.setChecked(MBP_STRUCTS.IsFlagSet(rmu1Status.paramData.systemFlags, MBP_STRUCTS.SYSTEMFLAGS_DISABLE_CAPDETECTOR));
        enableDataLoggerSwitch.setChecked(MBP_STRUCTS.IsFlagSet(rmu1Status.paramData.systemFlags, MBP_STRUCTS.SYSTEMFLAGS_ENABLE_DATALOGGER));
        disableGpsSwitch.setChecked(MBP_STRUCTS.IsFlagSet(rmu1Status.paramData.systemFlags, MBP_STRUCTS.SYSTEMFLAGS_DISABLE_GPS));
        lineFrequencySwitch.setChecked(MBP_STRUCTS.IsFlagSet(rmu1Status.paramData.systemFlags, MBP_STRUCTS.SYSTEMFLAGS_50HZ_LINE));
        disableCommsSwitch.setChecked(MBP_STRUCTS.IsFlagSet(rmu1Status.paramData.systemFlags, MBP_STRUCTS.SYSTEMFLAGS_DISABLE_COMMS_TX));

        // The rep label shows when connected and either cap reporting is locked (OPTIONFLAGS_DISABLECAPALARM) or
        // the data logger is unavailable (OPTIONFLAGS_DATALOGENABLED clear), which are the two cases that
        // disable those switches above.
        cortalkRepLabel.setVisibility(connected &&
                (MBP_STRUCTS.IsFlagSet(rmu1Status.mfgData.optionFlags, MBP_STRUCTS.OPTIONFLAGS_DISABLECAPALARM) ||
                !MBP_STRUCTS.IsFlagSet(rmu1Status.mfgData.optionFlags, MBP_STRUCTS.OPTIONFLAGS_DATALOGENABLED))
                ? View.VISIBLE : View.GONE);
    }
}
