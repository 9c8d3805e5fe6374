/*
 * Runs the Bluetooth connection screen: it connects to and disconnects from a device through the
 * bound service `mBTService`, and shows the firmware and serial values of the unit and the
 * programmer. The two receiver methods react to service broadcasts and then call `updateUI`. A
 * connect-button tap first passes a chain of checks: adapter enabled, BLE supported, location
 * permission, then app permissions. It then acts on the service state by scanning, cancelling the
 * scan, or disconnecting. When a scan completes, the screen shows either a no-devices notice or
 * `ShowDevicesFragmentDialog`, and that dialog reports the chosen device to the hosting activity.
 */
package com.draverel.RMU1ERconfig;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import java.util.Arrays;
import java.util.Locale;

public class BluetoothConnection extends ViewContainer {
    private static final String TAG = "BluetoothConnection";

    /**
     * Set when the initial-read message arrives. After that, each recurring-task message stops the
     * busy screen. Nothing in this class sets it back to false.
     */
    boolean initialReadComplete = false;

    // UI element references we need to be able to access
    private AppCompatTextView connectionText, rmuFirmwareValue, rmuSerialValue, pgmFirmwareName, pgmFirmwareValue, pgmSerialName, pgmSerialValue;
    private AppCompatButton versionTitle, connectBtn;

    /**
     * Bundle key under which the dialog's device array is kept, so the list survives the dialog
     * being recreated.
     */
    private static final String SAVED_DEVICES = "com.draverel.SAVED_DEVICES";

    /**
     * Lists the found devices by name. The hosting activity must implement
     * `OnDeviceSelectedListener`, because every callback casts `getActivity()` to it.
     */
    public static class ShowDevicesFragmentDialog extends DialogFragment {
        /**
         * Filled by `newInstance` or restored from the saved bundle. It must be non-null by the
         * time `onCreateDialog` runs.
         */
        BluetoothDevice[] devices;

        /**
         * The framework recreates fragments through this no-argument constructor, so `devices` is
         * empty afterwards and has to come back from the bundle.
         */
        public ShowDevicesFragmentDialog() {
        }

        public interface OnDeviceSelectedListener {
            void onDeviceSelected(BluetoothDevice dev);

            /**
             * Reached from the Cancel button, the dismiss listener and the cancel listener. One
             * close of the dialog can therefore call it more than once.
             */
            void onDismiss();
        }

        public static ShowDevicesFragmentDialog newInstance(BluetoothDevice[] devices) {
            ShowDevicesFragmentDialog frag = new ShowDevicesFragmentDialog();
            // The array is stored as given, and `onCreateDialog` later sorts it in place.
            frag.devices = devices;
            return frag;
        }

        @Override
        public void onSaveInstanceState(@NonNull Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putParcelableArray(SAVED_DEVICES, devices);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // After recreation the field set by `newInstance` is gone, so the list is read back
            // from the key written in `onSaveInstanceState`.
            if (savedInstanceState != null) {
                devices = (BluetoothDevice[]) savedInstanceState.getParcelableArray(SAVED_DEVICES);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.devicesFoundTitle);
            String[] deviceNames = new String[devices.length];
            // The device array is sorted before the labels are built, so the `which` index of a
            // tapped label points at the same device in both arrays. For example, names "B","A"
            // become "A","B" in both.
            Arrays.sort(devices, (o1, o2) -> o1.getName().compareTo(o2.getName())); // Sort alphabetically
            for (int i = 0; i < devices.length; i++) {
                deviceNames[i] = devices[i].getName();
            }
            // Without an activity, the list is shown with no item, Cancel, dismiss or cancel
            // callbacks.
            if (getActivity() != null) {
                builder.setItems(deviceNames, (dialog, which) -> ((OnDeviceSelectedListener) getActivity()).onDeviceSelected(devices[which]));
                builder.setNegativeButton("Cancel", (dialog, which) -> ((OnDeviceSelectedListener) getActivity()).onDismiss());
                builder.setOnDismissListener(dialog -> ((OnDeviceSelectedListener) getActivity()).onDismiss());
                builder.setOnCancelListener(dialog -> ((OnDeviceSelectedListener) getActivity()).onDismiss());
            }
            return builder.create();
        }
    }

    @Override
    public final String getTAG() {
        return TAG;
    }

    @Override
    public void mMbpUpdateReceiver(Context context, Intent intent) {
        String mbpMessage = intent.getAction();

        if (mbpMessage != null) {
            switch (mbpMessage) {

                case MBP_STRUCTS.ACTION_MBP_NEW_VALUES:
                    String extraData = intent.getStringExtra(MBP_STRUCTS.EXTRA_MESSAGE);

                    if (extraData != null) {
                        switch (extraData) {
                            case MBP_STRUCTS.MBP_RECURRING_TASK:
                                // Recurring-task messages that arrive before the initial read
                                // leave the busy screen up.
                                if (initialReadComplete) {
                                    BusyScreen.stop();
                                }
                                break;
                            case MBP_STRUCTS.MBP_INITIAL_READ:
                                initialReadComplete = true;
                                break;
                        }
                    }
                    break;
            }
        }
        updateUI();
    }

    @Override
    public void mGattUpdateReceiver(Context context, Intent intent) {
        final String action = intent.getAction();
        Log.i(TAG, action);
        if (action != null) {
            switch(action) {
                case BTService.ACTION_SCAN_COMPLETE:
                    // Only handle scan results while still in the scanning state
                    if (mBTService.getStatus() == BTService.STATE_REBOOTING || mBTService.getStatus() != BTService.STATE_CONNECTING)
                        break;
                    // An empty result shows a notice and asks the service to disconnect. Otherwise
                    // the user picks from the dialog.
                    if (mBTService.foundDevices.isEmpty()) {
                        Log.d(TAG, "No devices found");
                        okayScreen.start(getString(R.string.noDevicesFoundTitle), getString(R.string.noDevicesFoundMsg));
                        mBTService.manualDisconnect(true);
                    } else {
                        // The map values are copied into a new array, so sorting inside the dialog
                        // does not reorder the service's collection.
                        ShowDevicesFragmentDialog dialog = ShowDevicesFragmentDialog.newInstance(mBTService.foundDevices.values().toArray(new BluetoothDevice[0]));
                        // A non-cancelable dialog is not closed by back or an outside tap. The
                        // user has to pick a device or press Cancel.
                        dialog.setCancelable(false);
                        // If no fragment manager is available, the scan result is dropped
                        // silently.
                        if (getFragmentManager() != null)
                            dialog.show(getFragmentManager(), "ShowDevices");
                    }
                    break;

                case BTService.ACTION_GATT_DISCONNECTED:
                    // A disconnect ends the wait that the busy screen shows after the
                    // connected-state tap.
                    BusyScreen.stop();
                    break;

            }
        }
        updateUI();
    }

    public static BluetoothConnection newInstance() {
        return new BluetoothConnection();
    }

    public BluetoothConnection() {
        Log.d(TAG, "New BluetoothConnection");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch(requestCode) {
            case MBP_STRUCTS.MY_PERMISSIONS_REQUEST_FINE_LOCATION: // ACCESS_FINE_LOCATION permission check
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "Got Location permissions granted");
                } else {
                    if (getActivity() != null && ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                            Manifest.permission.ACCESS_FINE_LOCATION)) {
                        okayScreen.start(getString(R.string.locationPermissionTitle), getString(R.string.locationPermissionMsg));
                    }
                }
                break;
            case MBP_STRUCTS.MY_PERMISSIONS_REQUEST_BLUETOOTH:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "Got Bluetooth permissions granted");
                } else {
                    // Either a scan or a connect rationale is enough to show the Bluetooth
                    // explanation.
                    if (getActivity() != null && (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                            Manifest.permission.BLUETOOTH_SCAN) || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                            Manifest.permission.BLUETOOTH_CONNECT))) {
                        okayScreen.start(getString(R.string.btPermissionTitle), getString(R.string.btPermissionMsg));
                    }
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.bt_connection_view, container, false);

        // Link the textView components
        connectionText = mRootView.findViewById(R.id.connectText);
        versionTitle = mRootView.findViewById(R.id.versionTitle);
        connectBtn = mRootView.findViewById(R.id.connectBtn);
        rmuFirmwareValue = mRootView.findViewById(R.id.baseFirmwareValue);
        rmuSerialValue = mRootView.findViewById(R.id.baseSerialValue);
        pgmFirmwareValue = mRootView.findViewById(R.id.pgmFirmwareValue);
        pgmSerialValue = mRootView.findViewById(R.id.pgmSerialValue);
        pgmFirmwareName = mRootView.findViewById(R.id.pgmFirmware);
        pgmSerialName = mRootView.findViewById(R.id.pgmSerial);

        // Add any tap listeners
        addClickListeners(mRootView, R.id.bt_connection_view);

        // Initialize values
        versionTitle.setText(String.format(Locale.ENGLISH, "v%s", BuildConfig.VERSION_NAME));
        // Removes the button's background drawable. The title still receives taps, which toggle it
        // in `onClick`.
        versionTitle.setBackgroundDrawable(null);

        return mRootView;
    }

    @Override
    public void onClick(View v) {
        // Returns on the early paths below skip the `updateUI` call at the end. Only taps that
        // reach a `break` refresh the screen.
        switch (v.getId()) {
            case R.id.connectBtn:
                Log.d(TAG, "connectBtn clicked");
                // With no bound service there is nothing to act on.
                if (mBTService != null) {
                    Log.d(TAG, "mBTService = " + mBTService.toString());
                } else {
                    Log.d(TAG, "mBTService = null");
                    return;
                }

                // Is Bluetooth enabled?
                if (mBTService.mBluetoothAdapter == null || !mBTService.mBluetoothAdapter.isEnabled()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // Asks the user to turn Bluetooth on and stops here, so the user must tap
                    // again afterwards.
                    startActivityForResult(enableBtIntent, BTService.REQUEST_ENABLE_BT);
                    return;
                }

                // Does the Android device support BLE?
                if (getContext() != null && !getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                    okayScreen.start(getString(R.string.noBleTitle), getString(R.string.noBleMsg));
                    return;
                }

                // If location permission isn't granted, walk the user thru the settings page
                if (getActivity() != null && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_DENIED) {
                        ((NavMenu) getActivity()).CheckLocation();
                        return;
                }

                // Then, check for app permissions
                if (getActivity() != null && !((NavMenu) getActivity()).hasPermissions()) {
                    return;
                }

                // Ok, everything *should* be enabled by this point... if not, the user should
                // have seen a dialog to get them to the correct settings page
                switch (mBTService.getStatus()) {
                    case BTService.STATE_DISCONNECTED:
                        // Make sure we clear any lingering updateFirmware flag
                        Mbp.updatingFw = false;

                        // Scan for devices
                        mBTService.startScanning(4);
                        break;

                    case BTService.STATE_CONNECTING: // scanning
                    case BTService.STATE_REBOOTING:
                        // A rebooting service is first set to disconnected, then scanning is
                        // stopped and a manual disconnect is requested.
                        if (mBTService.getStatus() == BTService.STATE_REBOOTING) {
                            mBTService.setStatus(BTService.STATE_DISCONNECTED);
                        }
                        mBTService.stopScanning();
                        mBTService.manualDisconnect(true);
                        break;

                    case BTService.STATE_CONNECTED:
                        // Stop any current connections and perform a full disconnect
                        mBTService.manualDisconnect();
                        // Shows the busy screen while the disconnect completes. The disconnect
                        // broadcast handled in `mGattUpdateReceiver` stops it.
                        BusyScreen.update("Disconnecting... this can take up to a minute.", 60);
                        break;

                    default:
                        Log.e(TAG, "Unknown BTService state for connect button, " + mBTService.getStatus());

                }
                break;

            case R.id.versionTitle:
                // Switches the label between the version name and the build code. With the values
                // in `BuildConfig`, "v1.0.6" becomes "Build 1000606" and back again.
                if (versionTitle.getText().equals(String.format(Locale.ENGLISH, "v%s", BuildConfig.VERSION_NAME))) {
                    versionTitle.setText(String.format(Locale.ENGLISH,"Build %s", BuildConfig.VERSION_CODE));
                } else {
                    versionTitle.setText(String.format(Locale.ENGLISH, "v%s", BuildConfig.VERSION_NAME));
                }
                break;

            default:
                Log.w(TAG, "No code is implemented for this button yet");
                break;
        }
        updateUI();
    }

    @Override
    public void updateUI() {
        // Nothing more can be shown until the BT service is bound
        setTitle(R.string.title_bluetooth_connection);
        // The title is set even before the service binds. Everything below needs the service.
        if (mBTService == null)
            return;

        updateConnectButton();
        // The value fields are enabled only while the service reports a connection.
        rmuFirmwareValue.setEnabled(mBTService.isConnected());
        rmuSerialValue.setEnabled(mBTService.isConnected());
        pgmFirmwareValue.setEnabled(mBTService.isConnected());
        pgmSerialValue.setEnabled(mBTService.isConnected());

        // `BTService.programmerType` indexes `PROGRAMMERTYPE_NAMES`, so it must be a valid index
        // into that array.
        pgmFirmwareName.setText(String.format("%s Firmware", MBP_STRUCTS.PROGRAMMERTYPE_NAMES[BTService.programmerType]));
        pgmSerialName.setText(String.format("%s Serial", MBP_STRUCTS.PROGRAMMERTYPE_NAMES[BTService.programmerType]));

        if (mBTService.isConnected()) {
            // The unsigned version is divided by 100 and printed with two decimals. For example,
            // 106 gives "1.06".
            String firmwareData = String.format(Locale.ENGLISH, "%.02f", (MBP_STRUCTS.unsigned(rmu1Status.appVersion) / 100.0F)); // Divide by 100 because the firmware version is represented as an Int
            rmuFirmwareValue.setText(firmwareData);

            // The `%06d` format left-pads with zeros. For example, 1234 gives "001234", and
            // numbers with more than six digits print in full.
            String serialData = String.format(Locale.ENGLISH, "%06d", MBP_STRUCTS.unsigned(rmu1Status.serialNumber)); // Make sure we have 6 digits in the serial number at the least
            rmuSerialValue.setText(serialData);

            String pgmFirmwareData = String.format(Locale.ENGLISH, "%.02f", (MBP_STRUCTS.unsigned(rmu1Status.pgmAppVersion) / 100.0F));
            pgmFirmwareValue.setText(pgmFirmwareData);

            String pgmSerialData = String.format(Locale.ENGLISH, "%06d", MBP_STRUCTS.unsigned(rmu1Status.pgmSerialVersion));
            pgmSerialValue.setText(pgmSerialData);
        } else {
            // Placeholder strings from resources are shown while disconnected, in place of stale
            // values.
            rmuFirmwareValue.setText(R.string._0);
            rmuSerialValue.setText(R.string._000000);
            pgmFirmwareValue.setText(R.string._0_00);
            pgmSerialValue.setText(R.string._000000);
        }
    }

    /**
     * Sets the status line and the button label for the four known states.
     */
    public void updateConnectButton() {
        if (mBTService == null) {
            return;
        }
        // Any other status leaves the texts as they were.
        switch(mBTService.getStatus()) {
            case BTService.STATE_DISCONNECTED:
                connectionText.setText(R.string.disconnectedText);
                connectBtn.setText(R.string.disconnectedBtn);
                break;

            case BTService.STATE_CONNECTING: // scanning
                connectionText.setText(R.string.scanningText);
                connectBtn.setText(R.string.scanningBtn);
                break;

            case BTService.STATE_CONNECTED:
                // Appends the connected device's name after the connected text, separated by a
                // space.
                connectionText.setText(String.format("%s %s", getText(R.string.connectedText), mBTService.mDeviceName));
                connectBtn.setText(R.string.connectedBtn);
                break;

            case BTService.STATE_REBOOTING:
                connectionText.setText(R.string.rebootedText);
                connectBtn.setText(R.string.rebootedBtn);
                break;
        }
    }

}
