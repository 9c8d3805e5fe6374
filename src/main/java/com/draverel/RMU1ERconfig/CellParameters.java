/*
 * Fragment screen that shows the cellular and FTP settings held in rmu1Status.paramData and writes
 * user edits back into them. onCreateView binds each edit field to its label and registers click
 * handling; updateUI enables every field only while mBTService reports a connection and refills
 * the text from paramData. When a field is edited, getDialogTitle gives the title for that field
 * and textChangedAction stores the entered text as a fixed-size zero-terminated byte array, or as
 * a clamped number. After storing, it calls updateUI, so the screen shows what was actually kept.
 */
package com.draverel.RMU1ERconfig;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;

public class CellParameters extends ViewContainerKeyboard {

    private static final String TAG = CellParameters.class.getSimpleName();
    /**
     * Each edit field has a matching label, and updateUI enables or disables both together.
     */
    private AppCompatEditText hostPhoneNumber;
    private AppCompatTextView hostPhoneNumberLabel;
    private AppCompatEditText apnName;
    private AppCompatTextView apnNameLabel;
    private AppCompatEditText apnUsername;
    private AppCompatTextView apnUsernameLabel;
    private AppCompatEditText apnPassword;
    private AppCompatTextView apnPasswordLabel;
    private AppCompatEditText ftpServer;
    private AppCompatTextView ftpServerLabel;
    private AppCompatEditText ftpUsername;
    private AppCompatTextView ftpUsernameLabel;
    private AppCompatEditText ftpPassword;
    private AppCompatTextView ftpPasswordLabel;
    private AppCompatEditText hostDataPort;
    private AppCompatTextView hostDataPortLabel;
    private AppCompatEditText waitForServer;
    private AppCompatTextView waitForServerLabel;
    public CellParameters() {
        Log.d(TAG, "New CellParameters View");
    }

    public static CellParameters newInstance() {
        return new CellParameters();
    }

    @Override
    public final String getTAG() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The views bound here are dereferenced by updateUI and textChangedAction, so onCreateView
        // must run before either of them.
        mRootView = inflater.inflate(R.layout.cell_parameters_view, container, false);

        hostPhoneNumber = mRootView.findViewById(R.id.hostPhoneEditText);
        hostPhoneNumberLabel = mRootView.findViewById(R.id.hostPhoneTextView);
        apnName = mRootView.findViewById(R.id.apnNameEditText);
        apnNameLabel = mRootView.findViewById(R.id.apnNameTextView);
        apnUsername = mRootView.findViewById(R.id.apnUsernameEditText);
        apnUsernameLabel = mRootView.findViewById(R.id.apnUsernameTextView);
        apnPassword = mRootView.findViewById(R.id.apnPasswordEditText);
        apnPasswordLabel = mRootView.findViewById(R.id.apnPasswordTextView);
        ftpServer = mRootView.findViewById(R.id.ftpServerEditText);
        ftpServerLabel = mRootView.findViewById(R.id.ftpServerTextView);
        ftpUsername = mRootView.findViewById(R.id.ftpUsernameEditText);
        ftpUsernameLabel = mRootView.findViewById(R.id.ftpUsernameTextView);
        ftpPassword = mRootView.findViewById(R.id.ftpPasswordEditText);
        ftpPasswordLabel = mRootView.findViewById(R.id.ftpPasswordTextView);
        hostDataPort = mRootView.findViewById(R.id.hostDataPortEditText);
        hostDataPortLabel = mRootView.findViewById(R.id.hostDataPortTextView);
        waitForServer = mRootView.findViewById(R.id.waitForServerEditText);
        waitForServerLabel = mRootView.findViewById(R.id.waitForServerTextView);

        addClickListeners(mRootView, R.id.cellular_parameters_view);
        return mRootView;
    }

    /**
     * Clicks do nothing without the service; otherwise they only refresh the screen.
     */
    @Override
    public void onClick(View v) {
        if (mBTService == null) {
            return;
        }
        updateUI();
    }

    @Override
    public void updateUI() {
        // The title is set before the service check, so it appears even when there is no service.
        setTitle(getString(R.string.header_cellular_parameters));

        if (mBTService == null) {
            return;
        }
        // Every field and label follows the connection state, so nothing can be edited while
        // disconnected.
        boolean viewsEnabled = mBTService.isConnected();
        hostPhoneNumber.setEnabled(viewsEnabled);
        hostPhoneNumberLabel.setEnabled(viewsEnabled);
        apnName.setEnabled(viewsEnabled);
        apnNameLabel.setEnabled(viewsEnabled);
        apnUsername.setEnabled(viewsEnabled);
        apnUsernameLabel.setEnabled(viewsEnabled);
        apnPassword.setEnabled(viewsEnabled);
        apnPasswordLabel.setEnabled(viewsEnabled);
        ftpServer.setEnabled(viewsEnabled);
        ftpServerLabel.setEnabled(viewsEnabled);
        ftpUsername.setEnabled(viewsEnabled);
        ftpUsernameLabel.setEnabled(viewsEnabled);
        ftpPassword.setEnabled(viewsEnabled);
        ftpPasswordLabel.setEnabled(viewsEnabled);
        hostDataPort.setEnabled(viewsEnabled);
        hostDataPortLabel.setEnabled(viewsEnabled);
        waitForServer.setEnabled(viewsEnabled);
        waitForServerLabel.setEnabled(viewsEnabled);

        // Fills the text fields from paramData byte arrays, replacing whatever text is currently
        // shown.
        hostPhoneNumber.setText(MBP_STRUCTS.toString(rmu1Status.paramData.gsmPhoneNumberServer));
        apnName.setText(MBP_STRUCTS.toString(rmu1Status.paramData.apnName));
        apnUsername.setText(MBP_STRUCTS.toString(rmu1Status.paramData.apnUsername));
        apnPassword.setText(MBP_STRUCTS.toString(rmu1Status.paramData.apnPassword));
        ftpServer.setText(MBP_STRUCTS.toString(rmu1Status.paramData.ftpServer));
        ftpUsername.setText(MBP_STRUCTS.toString(rmu1Status.paramData.ftpUsername));
        ftpPassword.setText(MBP_STRUCTS.toString(rmu1Status.paramData.ftpPassword));
        // Port and wait time are stored as shorts by textChangedAction, so they pass through
        // MBP_STRUCTS.unsigned before being shown.
        hostDataPort.setText(MBP_STRUCTS.toString(MBP_STRUCTS.unsigned(rmu1Status.paramData.gsmHostDataPort)));
        waitForServer.setText(MBP_STRUCTS.toString(MBP_STRUCTS.unsigned(rmu1Status.paramData.gsmWaitForCommandsSec)));
    }

    /**
     * Returns the title for each known edit field and an empty string for any other view.
     */
    @Override
    public String getDialogTitle(View v) {
        if (v instanceof AppCompatEditText) {
            switch (v.getId()) {
                case R.id.hostPhoneEditText:
                    return getString(R.string.host_phone_number);
                case R.id.apnNameEditText:
                    return getString(R.string.apn_name);
                case R.id.apnUsernameEditText:
                    return getString(R.string.apn_username);
                case R.id.apnPasswordEditText:
                    return getString(R.string.apn_password);
                case R.id.ftpServerEditText:
                    return getString(R.string.ftp_server);
                case R.id.ftpUsernameEditText:
                    return getString(R.string.ftp_username);
                case R.id.ftpPasswordEditText:
                    return getString(R.string.ftp_password);
                case R.id.hostDataPortEditText:
                    return getString(R.string.host_data_port);
                case R.id.waitForServerEditText:
                    return getString(R.string.wait_for_server_commands_time);
                default:
                    break;
            }
        }
        return "";
    }

    @Override
    public void textChangedAction(View v, String inputText) {
        if (mBTService == null) {
            return;
        }
        if (v == hostPhoneNumber) {
            // The phone number size comes from MBP_STRUCTS; the other text fields use fixed
            // lengths of 41 or 21 bytes, or the DNS name size.
            byte[] phoneNumber = new byte[MBP_STRUCTS.PARAM_GSMPHONENUMBERSIZE];
            byte[] inText = inputText.getBytes();
            for(int i = 0; i < phoneNumber.length-1; i++) {
                phoneNumber[i] = i < inText.length ? inText[i] : 0;
            }
            phoneNumber[phoneNumber.length-1] = 0;
            // The whole array is replaced rather than written in place.
            rmu1Status.paramData.gsmPhoneNumberServer = phoneNumber;
        } else if (v == apnName) {
            byte[] value = new byte[41];
            byte[] inText = inputText.getBytes();
            for(int i = 0; i < value.length-1; i++) {
                value[i] = i < inText.length ? inText[i] : 0;
            }
            value[value.length-1] = 0;
            rmu1Status.paramData.apnName = value;
        } else if (v == apnUsername) {
            byte[] value = new byte[21];
            byte[] inText = inputText.getBytes();
            for(int i = 0; i < value.length-1; i++) {
                value[i] = i < inText.length ? inText[i] : 0;
            }
            value[value.length-1] = 0;
            rmu1Status.paramData.apnUsername = value;
        } else if (v == apnPassword) {
            byte[] value = new byte[21];
            byte[] inText = inputText.getBytes();
            for(int i = 0; i < value.length-1; i++) {
                value[i] = i < inText.length ? inText[i] : 0;
            }
            value[value.length-1] = 0;
            rmu1Status.paramData.apnPassword = value;
        } else if (v == ftpServer) {
            byte[] value = new byte[MBP_STRUCTS.PARAM_DNSNAME_MAXSIZE];
            byte[] inText = inputText.getBytes();
            for(int i = 0; i < value.length-1; i++) {
                value[i] = i < inText.length ? inText[i] : 0;
            }
            value[value.length-1] = 0;
            rmu1Status.paramData.ftpServer = value;
        } else if (v == ftpUsername) {
            byte[] value = new byte[21];
            byte[] inText = inputText.getBytes();
            for(int i = 0; i < value.length-1; i++) {
                value[i] = i < inText.length ? inText[i] : 0;
            }
            value[value.length-1] = 0;
            rmu1Status.paramData.ftpUsername = value;
        } else if (v == ftpPassword) {
            byte[] value = new byte[21];
            byte[] inText = inputText.getBytes();
            for(int i = 0; i < value.length-1; i++) {
                value[i] = i < inText.length ? inText[i] : 0;
            }
            value[value.length-1] = 0;
            rmu1Status.paramData.ftpPassword = value;
        } else if (v == hostDataPort) {
            // Input that cannot be parsed returns early, leaving paramData, mDialog and the screen
            // as they were.
            long longValue;
            try {
                longValue = Long.parseLong(inputText);
            } catch (NumberFormatException nfe) {
                return;
            }
            // Clamped to 0..65535 and then cast to short, so 50000 is stored as -15536 with the
            // same 16 bits.
            longValue = longValue > 65535 ? 65535 : longValue;
            longValue = longValue < 0 ? 0 : longValue;
            rmu1Status.paramData.gsmHostDataPort = (short) longValue;
        } else if (v == waitForServer) {
            long longValue;
            try {
                longValue = Long.parseLong(inputText);
            } catch (NumberFormatException nfe) {
                return;
            }
            // Clamped to 0..300, which always fits in a short.
            longValue = longValue > 300 ? 300 : longValue;
            longValue = longValue < 0 ? 0 : longValue;
            rmu1Status.paramData.gsmWaitForCommandsSec = (short) longValue;
        }
        // Clears mDialog, then redraws from paramData, so the field shows the stored value after
        // truncation or clamping instead of the raw input.
        mDialog = null;
        updateUI();
    }
}
