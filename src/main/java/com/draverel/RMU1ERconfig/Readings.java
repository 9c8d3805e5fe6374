/*
 * Shows the three slot readings and the battery state of the RMU1ER, coloured against the
 * configured limits. updateUI drives everything: it sets the probe heading, calls updateSlot for
 * slots 0 to 2 and grades rmu1Status.batteryVolts against the low and dead thresholds. updateSlot
 * and getLimitDescription both refresh the shared limit fields through updateLimits, so those
 * fields only describe the slot currently being drawn. The update button queues a readings request
 * through mBTService.mMbp, and onResume also calls updateUI.
 */
package com.draverel.RMU1ERconfig;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

public class Readings extends ViewContainer
{
    public static final String TAG = Readings.class.getSimpleName();

    private AppCompatButton updateReadingsBtn;
    /**
     * Enable flags and limits of the slot being drawn; updateLimits overwrites them for each slot
     * in turn.
     */
    private boolean slotEnable;
    private boolean lowLimitEnable;
    private boolean highLimitEnable;
    private float lowLimit;
    private float highLimit;
    private AppCompatTextView        slotHeader , powerInLabel;
    private AppCompatTextView        slot1Val   , slot1Label   , slot1LowLimitLabel  , slot1HighLimitLabel  , slot1DetailLabel;
    private AppCompatTextView        slot2Val   , slot2Label   , slot2LowLimitLabel  , slot2HighLimitLabel  , slot2DetailLabel;
    private AppCompatTextView        slot3Val   , slot3Label   , slot3LowLimitLabel  , slot3HighLimitLabel  , slot3DetailLabel;
    private AppCompatTextView powerInVal;


    public Readings() {
        Log.d(TAG, "New Readings View");
        lowLimit = 0;
        highLimit = 0;
        slotEnable = false;
        lowLimitEnable = false;
        highLimitEnable = false;
    }

    public static Readings newInstance() {
        return new Readings();
    }

    @Override
    public final String getTAG() {
        return TAG;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateUI();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.readings_view , container, false);
        updateReadingsBtn           = mRootView.findViewById(R.id.slotReadingUpdateButton);
        slotHeader                  = mRootView.findViewById(R.id.readingsHeading);
        slot1Val                    = mRootView.findViewById(R.id.slot1Value);
        slot1Label                  = mRootView.findViewById(R.id.slot1Description);
        slot1LowLimitLabel          = mRootView.findViewById(R.id.slot1LowLimit);
        slot1HighLimitLabel         = mRootView.findViewById(R.id.slot1HighLimit);
        slot1DetailLabel            = mRootView.findViewById(R.id.slot1DetailedDescription);
        slot2Val                    = mRootView.findViewById(R.id.slot2Value);
        slot2Label                  = mRootView.findViewById(R.id.slot2Description);
        slot2LowLimitLabel          = mRootView.findViewById(R.id.slot2LowLimit);
        slot2HighLimitLabel         = mRootView.findViewById(R.id.slot2HighLimit);
        slot2DetailLabel            = mRootView.findViewById(R.id.slot2DetailedDescription);
        slot3Val                    = mRootView.findViewById(R.id.slot3Value);
        slot3Label                  = mRootView.findViewById(R.id.slot3Description);
        slot3LowLimitLabel          = mRootView.findViewById(R.id.slot3LowLimit);
        slot3HighLimitLabel         = mRootView.findViewById(R.id.slot3HighLimit);
        slot3DetailLabel            = mRootView.findViewById(R.id.slot3DetailedDescription);
        powerInVal                  = mRootView.findViewById(R.id.powerInValue);
        powerInLabel                = mRootView.findViewById(R.id.powerIn);
        addClickListeners(mRootView, R.id.readings_view);
        return mRootView;
    }

    private void updateSlot(int slot, AppCompatTextView lowLimitLabel, AppCompatTextView highLimitLabel, AppCompatTextView slotValue, AppCompatTextView slotLabel, AppCompatTextView slotDetailedLabel)
    {
        // Each limit label shows a blank and is disabled unless both the slot and that limit are
        // enabled.
        updateLimits(slot);
        lowLimitLabel.setText (lowLimitEnable && slotEnable ? MBP_STRUCTS.decimalFormat.format(lowLimit)  : " ");
        highLimitLabel.setText(highLimitEnable && slotEnable? MBP_STRUCTS.decimalFormat.format(highLimit) : " ");
        lowLimitLabel.setEnabled(lowLimitEnable && slotEnable);
        highLimitLabel.setEnabled(highLimitEnable && slotEnable);

        String detailedDescription = getLimitDescription(slot);
        /*Value*/
        if (detailedDescription.isEmpty()){
            slotValue.setText(MBP_STRUCTS.decimalFormat.format(rmu1Status.slotReadings[slot]));

            if (lowLimitEnable && highLimitEnable) {
                // A low limit above the high limit marks a band to avoid: with low 10 and high 5,
                // a reading of 7 is red while 3 and 12 are green. Otherwise the band is the
                // allowed range: with low 5 and high 10, 12 is red and 7 is green. Readings equal
                // to a limit are green in both cases.
                if (lowLimit > highLimit) {
                    if (rmu1Status.slotReadings[slot] > highLimit && rmu1Status.slotReadings[slot] < lowLimit)
                    { slotValue.setTextAppearance(getContext(), R.style.bgRed);}
                    else{slotValue.setTextAppearance(getContext(), R.style.bgGreen);}
                }
                else{
                    if(rmu1Status.slotReadings[slot] > highLimit || rmu1Status.slotReadings[slot] < lowLimit)
                        slotValue.setTextAppearance(getContext(), R.style.bgRed);
                    else
                        slotValue.setTextAppearance(getContext(), R.style.bgGreen);
                }
            }
            else if (lowLimitEnable && !highLimitEnable){
                if(rmu1Status.slotReadings[slot] < lowLimit)
                    slotValue.setTextAppearance(getContext(), R.style.bgRed);
                else
                    slotValue.setTextAppearance(getContext(), R.style.bgGreen);
            }
            else if (highLimitEnable && !lowLimitEnable){
                if(rmu1Status.slotReadings[slot] > highLimit)
                    slotValue.setTextAppearance(getContext(), R.style.bgRed);
                else
                    slotValue.setTextAppearance(getContext(), R.style.bgGreen);
            }
            else{ slotValue.setTextAppearance(getContext(), R.style.bgNone);}
        }
        else {
            // "---" for a disabled slot gets no colour; OVER+ and OVER- are shown in red.
            slotValue.setText(detailedDescription);
            if (!detailedDescription.equals("---"))
                slotValue.setTextAppearance(getContext(), R.style.bgRed);
            else
                slotValue.setTextAppearance(getContext(), R.style.bgNone);
        }
        slotValue.setEnabled(slotEnable);
        slotLabel.setEnabled(slotEnable);
        slotDetailedLabel.setEnabled(slotEnable);
    }

    private void updateLimits(int slot) {
        // Limits come from originalParamData, not paramData. With no original parameters the
        // fields keep whatever the previous slot, or the constructor, left in them.
        if (rmu1Status.originalParamData != null) {
            // A slot marked disabled in status stays off even with SLOTCONFIGFLAGS_SLOT_ENABLED set.
            slotEnable = MBP_STRUCTS.IsFlagSet(rmu1Status.originalParamData.slot[slot].configFlags, MBP_STRUCTS.SLOTCONFIGFLAGS_SLOT_ENABLED) && rmu1Status.slotDisabled[slot] == 0;
            lowLimitEnable = MBP_STRUCTS.IsFlagSet(rmu1Status.originalParamData.slot[slot].configFlags, MBP_STRUCTS.SLOTCONFIGFLAGS_LOWLIMIT_ENABLED);
            highLimitEnable = MBP_STRUCTS.IsFlagSet(rmu1Status.originalParamData.slot[slot].configFlags, MBP_STRUCTS.SLOTCONFIGFLAGS_HIGHLIMIT_ENABLED);
            lowLimit = rmu1Status.originalParamData.slot[slot].lowLimit;
            highLimit = rmu1Status.originalParamData.slot[slot].highLimit;
        }
    }

    /**
     * The disabled check comes first, so a disabled slot shows "---" even when an over flag is
     * set; a positive overflow takes precedence over a negative one.
     */
    private String getLimitDescription(int index){
        updateLimits(index);
        if (!slotEnable) {
            return "---";
        }
        if (rmu1Status.slotOverPos[index] != 0){
            return "OVER+";
        }
        if (rmu1Status.slotOverNeg[index] != 0){
            return "OVER-";
        }
        return "";
    }

    @Override
    public void updateUI() {
        setTitle(R.string.title_readings);
        if (mBTService == null)
            return;
        boolean connected = mBTService.isConnected();
        updateReadingsBtn.setEnabled(connected);
        // The heading text is picked from PROBE_DESCRIPTION by the channel in paramData.
        slotHeader.setText(MBP_STRUCTS.PROBE_DESCRIPTION[rmu1Status.paramData.getChannel()]);
        updateSlot(0, slot1LowLimitLabel, slot1HighLimitLabel, slot1Val, slot1Label, slot1DetailLabel);
        updateSlot(1, slot2LowLimitLabel, slot2HighLimitLabel, slot2Val, slot2Label, slot2DetailLabel);
        updateSlot(2, slot3LowLimitLabel, slot3HighLimitLabel, slot3Val, slot3Label, slot3DetailLabel);
        float volts = rmu1Status.batteryVolts;
        // The thresholds are stored in thousandths of the unit of batteryVolts, so 3600 becomes
        // 3.6.
        float lowThreshold = rmu1Status.paramData.batteryLowThreshold / 1000.0f;
        float deadThreshold = rmu1Status.paramData.batteryDeadThreshold / 1000.0f;
        String string = "GOOD";
        int styleID = R.style.bgGreen;
        if (volts < lowThreshold) {
            string = "LOW";
            styleID = R.style.bgYellow;
        }
        // The dead test runs second so it overrides LOW: with low 3.6 and dead 3.3, a reading of
        // 3.5 gives LOW and 3.2 gives DEAD, while 3.6 or more stays GOOD.
        if (volts < deadThreshold) {
            string = "DEAD";
            styleID = R.style.bgRed;
        }
        // When disconnected, the graded result is replaced by "---" with no colour.
        string = connected ? string : "---";
        styleID = connected ? styleID : R.style.bgNone;
        slotHeader.setEnabled(connected);
        powerInVal.setText(string);
        powerInVal.setTextAppearance(getContext(),styleID);
        powerInVal.setEnabled(connected);
        powerInLabel.setEnabled(connected);
        updateReadingsBtn.setText(R.string.update_readings_btn);
        updateReadingsBtn.setClickable(mBTService.isConnected());
    }

    @Override
    public void onClick(View V) {
        if (mBTService == null)
            return;
        if (V.getId() == R.id.slotReadingUpdateButton) {
            // The request is posted to a Handler on the current thread's looper, so it runs after
            // this click returns. The updateUI call below therefore runs first, still showing the
            // old values.
            new Handler().post(() -> {
                BusyScreen.update("Requesting New Readings",30);
                Log.i(TAG, "Ping");
                mBTService.mMbp.UpdateReadings();
                });
        }
        updateUI();
    }
}
