/*
 * Screen that lists the fault bits in rmu1Status by name and lets the user clear them. The clear
 * button opens a yes/no dialog. On a yes, onSelected sends ClearFaults and shows a busy screen,
 * which is stopped when mMbpUpdateReceiver gets a MBP_FAULTS_CLEARED message. updateUI refreshes
 * the text and enables the controls only while mBTService reports a connection.
 */
package com.draverel.RMU1ERconfig;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

public class Faults extends ViewContainer implements YesNoScreen.YesNoScreenDialogFragment.YesNoScreenListener {

    private static final String TAG = Faults.class.getSimpleName();

    private AppCompatButton clearFaultsBtn;
    private AppCompatTextView currentFaultsTextLabel;

    public Faults() {
        Log.d(TAG, "New Faults View");
    }

    public static Faults newInstance() {
        return new Faults();
    }

    @Override
    public final String getTAG() {
        return TAG;
    }

    @Override
    public void mMbpUpdateReceiver(Context context, Intent intent) {
        // Only the new-values action carrying the MBP_FAULTS_CLEARED message ends the busy screen;
        // any other broadcast is ignored.
        if (intent.getAction() != null && intent.getAction().equals(MBP_STRUCTS.ACTION_MBP_NEW_VALUES)) {
            final String msg = intent.getStringExtra(MBP_STRUCTS.EXTRA_MESSAGE);
            if (msg != null) {
                if (msg.equals(MBP_STRUCTS.MBP_FAULTS_CLEARED)) {
                    BusyScreen.stop();
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Clicks do nothing while there is no service.
        if (mBTService == null) {
            return;
        }
        if (view == clearFaultsBtn) {
            // The dialog title doubles as the key that onSelected matches on.
            yesNoScreen.start(getDialogTitle(0), "Are you sure you want to clear faults from the RMU1ER?");
        }
    }

    @Override
    public void updateUI() {
        setTitle(R.string.title_faults);
        if (mBTService == null) {
            return;
        }
        StringBuilder sB = new StringBuilder("No Faults");
        // Each set bit i of the 32-bit mask adds FAULT_STRINGS[i] on its own tab-indented line;
        // for example, faults 0b101 lists entries 0 and 2. A zero mask keeps the text "No Faults".
        if (rmu1Status.faults != 0) {
            sB = new StringBuilder();
            for (int i = 0; i < 32; i++) {
                if ((rmu1Status.faults & (1 << i)) != 0) {
                    sB.append("\t");
                    sB.append(MBP_STRUCTS.FAULT_STRINGS[i]);
                    sB.append("\n");
                }
            }
        }
        currentFaultsTextLabel.setText(sB.toString());

        enableControls(mBTService.isConnected());
    }

    @Override
    public void onSelected(boolean selected, String title) {
        // Ignores the No answer and the answers from dialogs with other titles.
        if (selected && getDialogTitle(0).equals(title)) {
            mBTService.mMbp.ClearFaults();
            BusyScreen.update("Clearing RMU1ER Fault Data", 5);
        }
    }

    public String getDialogTitle(int dialogNumber) {
        // Returns the same title whatever dialogNumber is passed.
        return "Clear Faults";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.faults_view, container, false);

        clearFaultsBtn = mRootView.findViewById(R.id.clearFaultsBtn);
        currentFaultsTextLabel = mRootView.findViewById(R.id.currentFaultsValue);

        addClickListeners(mRootView, R.id.faults_view);

        return mRootView;
    }
}
