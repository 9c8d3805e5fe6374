/*
 * Drives the RMU1ER commands screen: reboot, test transmission, clock setting, cap-detect
 * calibration and activation-code entry, each sent through mBTService.mMbp. The first three
 * buttons open a yes/no dialog whose title, from getDialogTitle(int), is matched again in
 * onSelected to pick the command. Replies arrive in mMbpUpdateReceiver as broadcasts and open
 * success screens. After a reboot the unit is pinged by getReconnectTask until it answers, then
 * its parameters are read, and the MBP_READ_PARAMS reply stops the busy screen. The calibration
 * dialog edits the cap-detect fields below, packs them into rmu1Status.capParam and refreshes its
 * readings through updateUI while mDialog is set.
 */
package com.draverel.RMU1ERconfig;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class RMU1ERCommands extends ViewContainerKeyboard
        implements YesNoScreen.YesNoScreenDialogFragment.YesNoScreenListener {

    private static final String TAG = RMU1ERCommands.class.getSimpleName();
    private AppCompatButton rebootBtn, testTransmissionBtn, setRmu1ClockBtn, capDetectCalibrationBtn;
    private AppCompatEditText accessCodeEditText;

    /**
     * Working copies of the cap-detect settings. They are unpacked from
     * rmu1Status.capParam.capLedDriveLevel when the calibration dialog opens and packed back by
     * its buttons. proximity is the threshold held as a 16-bit pattern and shown through
     * MBP_STRUCTS.unsigned.
     */
    byte proxSensor = 1;
    byte proxSensitivity = 1;
    byte proxAdcGain = 2;
    byte driveLevel = 4;
    short proximity = 0;

    public RMU1ERCommands() {
        Log.d(TAG, "RMU1ER Commands View");
    }

    public static RMU1ERCommands newInstance() {
        return new RMU1ERCommands();
    }

    @Override
    public final String getTAG() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.commands_view, container, false);
        rebootBtn                 = mRootView.findViewById(R.id.rebootBtn);
        testTransmissionBtn       = mRootView.findViewById(R.id.testTransmissionBtn);
        setRmu1ClockBtn           = mRootView.findViewById(R.id.setRmu1ClockBtn);
        capDetectCalibrationBtn   = mRootView.findViewById(R.id.capDetectCalBtn);
        accessCodeEditText        = mRootView.findViewById(R.id.accessCode);
        addClickListeners(mRootView, R.id.commands_view);
        return mRootView;
    }

    @Override
    public void mMbpUpdateReceiver(Context context, Intent intent) {
        String intentAction = intent.getAction();
        if (intentAction == null)
            return;
        switch (intentAction) {
            case MBP_STRUCTS.ACTION_MBP_NEW_VALUES:
                String action = intent.getStringExtra(MBP_STRUCTS.EXTRA_MESSAGE);
                if (action != null) {
                    switch (action) {
                        case MBP_STRUCTS.MBP_REBOOTED:
                            // The retry count is reset here so each reboot gets the full run of
                            // reconnect attempts.
                            pingTries = 0;
                            AsyncTask.execute(getReconnectTask());
                            break;
                        case MBP_STRUCTS.MBP_READ_PARAMS:
                            BusyScreen.stop();
                            break;
                        case MBP_STRUCTS.MBP_WRITE_PARAMS:
                            // A finished parameter write is followed by MBP_REBOOT, the same
                            // command sent for a confirmed reboot.
                            mBTService.mMbp.SendWaitGenericTask(MBP_STRUCTS.MBP_REBOOT);
                            break;
                        // The unit answered the command
                        case MBP_STRUCTS.MBP_COMMAND_PREFIX + MBP_STRUCTS.MBP_TESTTX:
                            okayScreen.start("Success", "Sent test transmission successfully.");
                            break;
                        case MBP_STRUCTS.MBP_COMMAND_PREFIX + MBP_STRUCTS.MBP_GETRTC:
                            okayScreen.start("Success", "Set RMU1ER Clock.");
                            break;
                    }
                }
                break;
        }
    }

    /**
     * Number of failed ping waits in the current reconnect run; it is read and bumped from the
     * background tasks and reset on MBP_REBOOTED.
     */
    int pingTries;

    /**
     * Each task sends one MBP_PING and waits 500 for MBP_PING_RESP. A failed wait queues a fresh
     * task instead of looping, so the pings run one after another. With pingTries starting at 0,
     * the broadcast goes out on the 61st failed wait. A failed send reports an error and starts no
     * retry.
     */
    public Runnable getReconnectTask() {
        return () -> {
            if (mBTService.mMbp.SendGeneric(MBP_STRUCTS.MBP_PING, mBTService.mMbp.RMU1Device) != Mbp.MbpError.Success)
                MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to connect with the RMU1ER");
            else if (mBTService.mMbp.MessageWait(MBP_STRUCTS.MBP_PING_RESP, 500, mBTService.mMbp.RMU1Device) == Mbp.MbpError.Success) {
                // A reply starts the parameter read, whose MBP_READ_PARAMS message then stops the
                // busy screen in mMbpUpdateReceiver.
                mBTService.mMbp.StartReadParamData();
            } else {
                BusyScreen.update("Contacting the RMU1ER", 2);
                // Give up after 60 retries and report that the RMU1ER does not respond
                if (pingTries == 60)
                    MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), MBP_STRUCTS.ACTION_MBP_NO_RMU1);
                else {
                    pingTries++;
                    AsyncTask.execute(getReconnectTask());
                }
            }
        };
    }

    @Override
    public void onClick(View v) {
        if (mBTService == null)
            return;
        // These three buttons only ask for confirmation; the commands are sent from onSelected
        // once the user agrees.
        if (v == rebootBtn)
            yesNoScreen.start(getDialogTitle(0), "Are you sure you want to reboot the RMU1ER?");

        if (v == testTransmissionBtn)
            yesNoScreen.start(getDialogTitle(1), "Are you sure you want to send a test transmission?");

        if (v == setRmu1ClockBtn) {
            String message;
            // The dialog shows the phone's current time formatted in UTC. The shared dateFormat is
            // switched to UTC first so the text is not in the local zone.
            long deviceTime = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis();
            MBP_STRUCTS.dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            message = String.format(Locale.ENGLISH, "Are you sure you want to set the RMU1ER clock to %s?", MBP_STRUCTS.dateFormat.format(deviceTime));
            yesNoScreen.start(getDialogTitle(2), message);
        }

        if (v == capDetectCalibrationBtn && this.getContext() != null) {
            // mDialog is set before any listener runs so that updateUI fills the dialog's reading
            // fields; each closing path below sets it back to null.
            Dialog dialog = new Dialog(this.getContext());
            mDialog = dialog;
            mBTService.mMbp.ReadCapDetect();
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The first content view only supplies capDetectEntryFrame as the parent for inflating
            // a second copy of the layout. That copy replaces it at setContentView(dialogLayout),
            // and the buttons and field are looked up in it.
            dialog.setContentView(R.layout.cap_detect_calibration);
            LinearLayoutCompat layout = dialog.findViewById(R.id.capDetectEntryFrame);
            View dialogLayout = LayoutInflater.from(getContext()).inflate(R.layout.cap_detect_calibration, layout, false);
            AppCompatButton okayButton = dialogLayout.findViewById(R.id.okayButton);
            AppCompatButton closeButton = dialogLayout.findViewById(R.id.closeButton);
            AppCompatButton updateReadingsButton = dialogLayout.findViewById(R.id.updateReadingsBtn);
            AppCompatEditText proximityThreshold = dialogLayout.findViewById(R.id.proximityThreshold);
            AppCompatButton autoSetThreshold = dialogLayout.findViewById(R.id.autoSetThreshold);
            // The bits under PARAM_CAPDETECT_DRIVEMASK hold the drive level plus one, so a field
            // of 5 gives driveLevel 4; fields of 0 and 1 both give 0. The other bits carry the
            // small-sensor flag, the reduced-gain flag and the ADC gain, which is shifted down by
            // PARAM_CAPDETECT_PSGAINSHIFT.
            if ((rmu1Status.capParam.capLedDriveLevel & MBP_STRUCTS.PARAM_CAPDETECT_DRIVEMASK) == 0)
                driveLevel = 0;
            else
                driveLevel = (byte) ((rmu1Status.capParam.capLedDriveLevel & MBP_STRUCTS.PARAM_CAPDETECT_DRIVEMASK) - 1);
            proxSensor = (byte) ((rmu1Status.capParam.capLedDriveLevel & MBP_STRUCTS.PARAM_CAPDETECT_USERSMALLSENSOR) != 0 ? 1 : 0);
            proxSensitivity = (byte) ((rmu1Status.capParam.capLedDriveLevel & MBP_STRUCTS.PARAM_CAPDETECT_REDUCEGAIN) != 0 ? 1 : 0);
            proxAdcGain = (byte) ((rmu1Status.capParam.capLedDriveLevel & MBP_STRUCTS.PARAM_CAPDETECT_PSGAINMASK) >> MBP_STRUCTS.PARAM_CAPDETECT_PSGAINSHIFT);
            proximity = rmu1Status.capParam.capDetectThreshold;

            updateReadingsButton.setOnClickListener(view -> {
                // The current unsaved settings are packed into one byte the same way as at
                // okayButton, so readings are taken with what the dialog shows rather than with
                // the stored parameters.
                if (mBTService.mMbp.GetLightLevels((byte) (
                        (driveLevel + 1) |
                                (proxSensor != 0 ? MBP_STRUCTS.PARAM_CAPDETECT_USERSMALLSENSOR : 0) |
                                (proxSensitivity != 0 ? MBP_STRUCTS.PARAM_CAPDETECT_REDUCEGAIN : 0) |
                                ((proxAdcGain << MBP_STRUCTS.PARAM_CAPDETECT_PSGAINSHIFT) & MBP_STRUCTS.PARAM_CAPDETECT_PSGAINMASK))) != Mbp.MbpError.Success) {
                    MBP_STRUCTS.SendError(getContext(), "Unable to get Light Levels");
                    dialog.dismiss();
                    mDialog = null;
                }
                updateUI();
            });

            autoSetThreshold.setOnClickListener(view -> {
                if (mBTService.mMbp.GetLightLevels((byte) (
                        (driveLevel + 1) |
                        (proxSensor != 0 ? MBP_STRUCTS.PARAM_CAPDETECT_USERSMALLSENSOR : 0) |
                        (proxSensitivity != 0 ? MBP_STRUCTS.PARAM_CAPDETECT_REDUCEGAIN : 0) |
                        ((proxAdcGain << MBP_STRUCTS.PARAM_CAPDETECT_PSGAINSHIFT) & MBP_STRUCTS.PARAM_CAPDETECT_PSGAINMASK))) != Mbp.MbpError.Success) {
                    MBP_STRUCTS.SendError(getContext(), "Unable to get Light Levels");
                    dialog.dismiss();
                    mDialog = null;
                    updateUI();
                }
                // The threshold is set 100 above the measured proximity, so a reading of 1200
                // gives 1300. From 65435 upward the sum would exceed 16 bits, so it is held at
                // 65534.
                proximity = (short) (MBP_STRUCTS.unsigned(rmu1Status.proximityLevel) < 65435 ? rmu1Status.proximityLevel + 100 : 65534);
                updateUI();
            });

            okayButton.setOnClickListener(view -> {
                // Dropping focus fires the threshold field's focus listener, which parses the typed
                // text into proximity before it is packed below.
                proximityThreshold.clearFocus();
                // Reverses the unpacking done when the dialog opened: driveLevel 4 goes back as 5
                // in the drive bits, and the gain is masked after shifting so it cannot spill into
                // the flag bits.
                rmu1Status.capParam.capLedDriveLevel = (byte) (
                        (driveLevel + 1) |
                                (proxSensor != 0 ? MBP_STRUCTS.PARAM_CAPDETECT_USERSMALLSENSOR : 0) |
                                (proxSensitivity != 0 ? MBP_STRUCTS.PARAM_CAPDETECT_REDUCEGAIN : 0) |
                                ((proxAdcGain << MBP_STRUCTS.PARAM_CAPDETECT_PSGAINSHIFT) & MBP_STRUCTS.PARAM_CAPDETECT_PSGAINMASK));
                rmu1Status.capParam.capDetectThreshold = proximity;
                if (mBTService.mMbp.WriteCapDetect() != Mbp.MbpError.Success) {
                    MBP_STRUCTS.SendError(getContext(), "Unable to write Cap Detect Parameters");
                }
                // Reading back after the write refreshes rmu1Status.capParam from the unit before
                // the dialog closes.
                if (mBTService.mMbp.ReadCapDetect() != Mbp.MbpError.Success) {
                    MBP_STRUCTS.SendError(getContext(), "Unable to read Cap Detect Parameters");
                }
                dialog.dismiss();
                mDialog = null;
                updateUI();
            });
            closeButton.setOnClickListener(view -> {
                clearKeyboard();
                dialog.dismiss();
                mDialog = null;
                updateUI();
            });

            // Typed text is clamped to 0..65535 and stored as a short, so 70000 becomes 65535 and
            // is held as the bit pattern of -1. updateUI then writes the normalised value back
            // into the field.
            proximityThreshold.setOnFocusChangeListener((view, hasFocus) -> {
                int temp;
                try {
                    temp = Integer.parseInt(((AppCompatEditText) view).getText().toString());
                } catch (NumberFormatException e) {
                    // An empty or overlong entry keeps the last threshold
                    temp = MBP_STRUCTS.unsigned(proximity);
                }
                if (temp < 0) {
                    temp = 0;
                }
                if (temp > 65535) {
                    temp = 65535;
                }
                proximity = (short) temp;
                if (!hasFocus)
                    clearKeyboard();
                updateUI();
            });

            dialog.setContentView(dialogLayout);
            dialog.setOnShowListener(dialogInterface -> MBP_STRUCTS.hideKeyboardFrom(this.getContext(), dialogLayout));

            if (dialog.getWindow() != null) {
                // The soft-input mode is set and the dialog shown only when a window exists.
                dialog.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                dialog.show();
            }
            updateUI();
        }
    }

    @Override
    public void updateUI() {
        // The title is set even without a service, but controls and dialog fields are refreshed
        // only once mBTService exists.
        setTitle(R.string.title_RMU1_commands);
        if (mBTService == null)
            return;
        enableControls(mBTService.isConnected());
        // Fields are looked up through mDialog each time, so a closed dialog (mDialog null) is
        // skipped. All four values go through MBP_STRUCTS.unsigned so 16-bit readings display as
        // 0..65535.
        if (mDialog != null) {
            ((AppCompatTextView)mDialog.findViewById(R.id.ambientVisibleReading)).setText(String.format(Locale.ENGLISH, "%d", MBP_STRUCTS.unsigned(rmu1Status.ambientLevel)));
            ((AppCompatTextView)mDialog.findViewById(R.id.ambientIrReading)).setText(String.format(Locale.ENGLISH, "%d", MBP_STRUCTS.unsigned(rmu1Status.ambientIrLevel)));
            ((AppCompatTextView)mDialog.findViewById(R.id.proximityReading)).setText(String.format(Locale.ENGLISH, "%d", MBP_STRUCTS.unsigned(rmu1Status.proximityLevel)));
            ((AppCompatEditText)mDialog.findViewById(R.id.proximityThreshold)).setText(String.format(Locale.ENGLISH, "%d", MBP_STRUCTS.unsigned(proximity)));
        }
    }

    @Override
    public void onSelected(boolean whichSelected, String title) {
        // The dialog title is the only link back to the button pressed, so the strings in
        // getDialogTitle(int) must stay distinct. Declining sends nothing but still refreshes the
        // screen.
        if (whichSelected) {
            if (getDialogTitle(0).equals(title))
                mBTService.mMbp.SendWaitGenericTask(MBP_STRUCTS.MBP_REBOOT);
            else if (getDialogTitle(1).equals(title)) {
                mBTService.mMbp.SendWaitGenericTask(MBP_STRUCTS.MBP_TESTTX);
            } else if (getDialogTitle(2).equals(title)) {
                // The RTC value goes out first, then MBP_GETRTC reads it back.
                mBTService.mMbp.SendSetRtc();
                mBTService.mMbp.SendWaitGenericTask(MBP_STRUCTS.MBP_GETRTC);
            }
        }
        updateUI();
    }

    @Override
    public String getDialogTitle(View input) {
        if (!(input instanceof AppCompatEditText)) {
            return "";
        }
        switch (input.getId()){
            case R.id.accessCode:
                return "Access Code";
            default:
                return "";
        }
    }

    @Override
    public void textChangedAction(View input, String string) {
        if (mBTService == null)
            return;
        if (input == accessCodeEditText) {
            string = string.toUpperCase().replace("-","").replace("O","0").replace("I","1");
            byte[] accessCode_temp = string.getBytes();
            // The field is cleared whatever the outcome, so a rejected code must be typed again.
            accessCodeEditText.setText("");

            if (accessCode_temp.length != 22) {
                // An empty entry is dropped without a message.
                if (accessCode_temp.length != 0) {
                    okayScreen.start(
                            "Invalid RMU1ER Activation Code",
                            "RMU1ER activation code incorrect!\r\n\r\n" +
                                    "Format should be VVVV-WW-XXXX-YYYYYYYY-ZZZZ");
                }
                mDialog = null;
                return;
            }
            for (byte number : accessCode_temp) {
                if (!isHexDigit(number)) {
                    okayScreen.start(
                            "Invalid RMU1ER Activation Code",
                            "RMU1ER activation code incorrect!\r\n\r\n" +
                                    "Format should be VVVV-WW-XXXX-YYYYYYYY-ZZZZ" +
                                    " and only contain 0-9 and A-F characters.");
                    mDialog = null;
                    return;
                }
            }
            // Each pair of characters becomes one byte of the 11-byte code: "1A" gives 26, and
            // "FF" gives 255, which the byte cast stores as -1.
            byte[] code = new byte[11];
            for (int i = 0; i < 11 ; i++) {
                code[i] = (byte)Long.parseLong(string.substring(i*2,(i*2)+2), 16);
            }
            Log.d(TAG, "access code = " + MBP_STRUCTS.toHexString(code));
            mBTService.mMbp.SendActivationCode(okayScreen, code);
        }
        mDialog = null;
        updateUI();
    }

    /**
     * Accepts a byte only if it equals one of the sixteen listed values; the caller has already
     * upper-cased the text.
     */
    private boolean isHexDigit(byte number) {
        byte[] hexValues = new byte[]{0x30,0x31,0x32,0x33,0x34,0x35,0x36,0x37,0x38,0x39,0x41,0x42,0x43,0x44,0x45,0x46};
        for (byte value : hexValues) {
            if (value == number)
                return true;
        }
        return false;
    }

    /**
     * Maps the indexes used in onClick to dialog titles. onSelected calls it with the same indexes
     * to recognise which dialog answered, and an unknown index gives an empty title.
     */
    public String getDialogTitle(int whichDialog) {
        switch (whichDialog){
            case 0:
                return "Reboot";
            case 1:
                return "Test Transmission";
            case 2:
                return "Set RMU1ER Clock";
            case 3:
                return "Cap Detect Calibration";
            default:
                return "";
        }
    }
}
