/*
 * Edits one measurement slot's settings: the enable flag, the low and high limits with their
 * enable switches, and the scale and offset. It also shows the latest reading, coloured against
 * those limits. updateUI binds the slot field to rmu1Status.paramData.slot[slotNumber] on its
 * first call with a service present. After that, onClick and textChangedAction write straight into
 * that shared object and call updateUI to redraw every view. The edit handlers therefore expect
 * updateUI to have run first. slotNumber comes from newInstance and is carried across fragment
 * recreation through the saved instance state.
 */
package com.draverel.RMU1ERconfig;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;

/**
 * Use the {@link MeasurementSlot#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MeasurementSlot extends ViewContainerKeyboard {
    /**
     * Returned by getTAG and used as the log tag.
     */
    private static final String TAG = "MeasurementSlot";
    // the fragment initialization parameters
    private int slotNumber = 0;
    /**
     * Holds the same object as the array element in rmu1Status.paramData, so edits made here
     * change the shared parameter data directly; it stays null until updateUI binds it.
     */
    private MBP_STRUCTS.T_PARAM_SLOT_PARAMETERS slot = null;

    /**
     * Views looked up in onCreateView; updateUI and the edit handlers compare against and write to
     * these references, so they must be set before either runs.
     */
    private SwitchCompat enableMeasurement;
    private AppCompatTextView limitsLabel;
    private AppCompatEditText lowLimits;
    private AppCompatTextView lowLimitUnit;
    private AppCompatTextView lowLimitLabel;
    private SwitchCompat lowLimitDisable;
    private AppCompatTextView readingValue;
    private AppCompatTextView readingUnit;
    private AppCompatTextView readingLabel;
    private ImageButton updateBtn;
    private AppCompatEditText highLimits;
    private AppCompatTextView highLimitUnit;
    private AppCompatTextView highLimitLabel;
    private SwitchCompat highLimitDisable;
    private AppCompatTextView scalingAndOffsetLabel;
    private AppCompatEditText scaling;
    private AppCompatTextView scalingLabel;
    private AppCompatEditText offset;
    private AppCompatTextView offsetLabel;
    private AppCompatTextView heading;
    private AppCompatTextView cortalkRepLabel;

    /**
     * The empty constructor leaves slotNumber at 0; on recreation the real value is read back from
     * the saved bundle in onCreate.
     */
    public MeasurementSlot() {
        // Required empty public constructor
        Log.d(TAG, "New Measurement Slot View");
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment MeasurementSlot.
     */
    public static MeasurementSlot newInstance(int slotNumber) {
        // slotNumber is set on the field rather than through fragment arguments, so after
        // recreation it survives only through the "slotNumber" entry written in
        // onSaveInstanceState.
        MeasurementSlot fragment = new MeasurementSlot();
        fragment.slotNumber = slotNumber;
        return fragment;
    }

    @Override
    public final String getTAG() {
        return TAG;
    }

    @Override
    public String getDialogTitle(View view) {
        // Only the editable number fields get a dialog title; switches, the button and labels get
        // an empty string.
        if (!(view instanceof AppCompatEditText))
            return "";

        // Maps each of the four editable fields to the title used for its entry dialog; an unknown
        // edit text also falls back to an empty string.
        switch (view.getId()){
            case R.id.slotHighLimit:
                return "High Limit";
            case R.id.slotLowLimit:
                return "Low Limit";
            case R.id.scalingEditView:
                return "Scaling";
            case R.id.offsetEditView:
                return "Offset";

            default:
                return "";
        }
    }

    @Override
    public void textChangedAction(View view, String currentNumber) {
        // Without a service nothing is stored.
        if (mBTService == null)
            return;

        // Views are matched by reference to pick which slot field receives the number. For
        // example, "12.5" typed into highLimits stores 12.5f in slot.highLimit. Text that is not a
        // float, such as "-" or "1.2.3", returns early with no change and no redraw.
        if(view == highLimits) { // user changed a value
            float currentValue;
            try {
                currentValue = Float.parseFloat(currentNumber);
            } catch (NumberFormatException ex) {
                return;
            }
            slot.highLimit = currentValue;

        } else if (view == lowLimits){
            float currentValue;
            try {
                currentValue = Float.parseFloat(currentNumber);
            } catch (NumberFormatException ex) {
                return;
            }
            slot.lowLimit = currentValue;

        } else if (view == scaling){
            float currentValue;
            try {
                currentValue = Float.parseFloat(currentNumber);
            } catch (NumberFormatException ex) {
                return;
            }
            slot.slotScaleFactor = currentValue;

        } else if (view == offset){
            float currentValue;
            try {
                currentValue = Float.parseFloat(currentNumber);
            } catch (NumberFormatException ex) {
                return;
            }
            slot.slotOffsetFactor = currentValue;
        }


        // Redraws so the reading and limit colours reflect the new value; this also runs when the
        // view matched none of the four fields.
        updateUI();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read back in onCreate and onCreateView.
        outState.putInt("slotNumber", slotNumber);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null bundle means a fresh fragment, so the value set by newInstance is kept.
        if (savedInstanceState!=null)
            slotNumber = savedInstanceState.getInt("slotNumber");
        Log.d(TAG, "onCreate slotNumber = " + slotNumber);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The same bundle reaches onCreateView, so the slot number is restored here as well.
        if (savedInstanceState!=null)
            slotNumber = savedInstanceState.getInt("slotNumber");
        // attachToRoot is false because the fragment system attaches the returned view to the
        // container itself.
        mRootView = inflater.inflate(R.layout.measurement_slot_view, container, false);
        Log.d(TAG, "onCreate slotNumber = " + slotNumber);

        heading = mRootView.findViewById(R.id.measurement_slot_heading);
        enableMeasurement = mRootView.findViewById(R.id.enableMeasurementSwitch);
        limitsLabel = mRootView.findViewById(R.id.limitsHeading);
        lowLimits = mRootView.findViewById(R.id.slotLowLimit);
        // Each edit field starts without focus.
        lowLimits.clearFocus();
        lowLimitUnit = mRootView.findViewById(R.id.slotLowLimitUnit);
        lowLimitLabel = mRootView.findViewById(R.id.slotLowLabel);
        lowLimitDisable = mRootView.findViewById(R.id.slotLowDisableSwitch);
        readingValue = mRootView.findViewById(R.id.slotReading);
        readingUnit = mRootView.findViewById(R.id.slotReadingUnit);
        readingLabel = mRootView.findViewById(R.id.slotReadingLabel);
        updateBtn = mRootView.findViewById(R.id.slotReadingUpdateButton);
        highLimits = mRootView.findViewById(R.id.slotHighLimit);
        highLimits.clearFocus();
        highLimitUnit = mRootView.findViewById(R.id.slotHighLimitUnit);
        highLimitLabel = mRootView.findViewById(R.id.slotHighLabel);
        highLimitDisable = mRootView.findViewById(R.id.slotHighDisableSwitch);
        scalingAndOffsetLabel = mRootView.findViewById(R.id.scalingAndOffsetHeading);
        scaling = mRootView.findViewById(R.id.scalingEditView);
        scaling.clearFocus();
        scalingLabel = mRootView.findViewById(R.id.scalingTextView);
        offset = mRootView.findViewById(R.id.offsetEditView);
        offset.clearFocus();
        offsetLabel = mRootView.findViewById(R.id.offsetTextView);
        cortalkRepLabel = mRootView.findViewById(R.id.contact_representative);

        addClickListeners(mRootView, R.id.measurement_slot_view);

        return mRootView;
    }

    /**
     * Picks the text shown in place of a numeric reading. It returns a formatted zero when the
     * slot is not active, "OVER+" or "OVER-" when the device reports an overrange, and an empty
     * string when the real reading should be shown.
     */
    String getLimitDescription(int slot) {
        boolean measurementActive = false;
        boolean alarmIsEnabledInTheProbe = false;

        // Activity is judged from originalParamData rather than the edited paramData, so toggling
        // the enable switch here does not change this result. With no original data the slot
        // counts as inactive.
        if (rmu1Status.originalParamData != null) {
            alarmIsEnabledInTheProbe = MBP_STRUCTS.IsFlagSet(rmu1Status.originalParamData.slot[slot].configFlags, MBP_STRUCTS.SLOTCONFIGFLAGS_SLOT_ENABLED);
            // Both conditions must hold. For example, if the flag is set but slotDisabled[slot] is
            // 1, the slot is inactive and the formatted zero is returned.
            measurementActive = alarmIsEnabledInTheProbe && rmu1Status.slotDisabled[slot] == 0;
        }

        // if no alarm was enabled, then the measurement is turned off.
        if(!measurementActive){
            // Formatted with the same decimalFormat that updateUI compares against when choosing
            // the background for this text.
            return MBP_STRUCTS.decimalFormat.format(0.0);
        }
        else if (rmu1Status.slotOverPos[slot] != 0)
            return "OVER+";
        else if (rmu1Status.slotOverNeg[slot] != 0)
            return "OVER-";
        else
            return "";
    }

    @Override
    public void onClick(View v) {
        // Switch clicks are only applied while a service is present.
        if (mBTService == null)
            return;

        switch (v.getId()) {
            // MngFlag sets or clears the bit according to the switch state. The result is cast
            // back to byte because configFlags is stored as a byte.
            case R.id.enableMeasurementSwitch:      // user changed the enable measurement switch
                // updateUI reads the same flags, so the names must match in both places.
                slot.configFlags = (byte) MBP_STRUCTS.MngFlag(slot.configFlags, MBP_STRUCTS.SLOTCONFIGFLAGS_SLOT_ENABLED,
                        ((SwitchCompat)v).isChecked());
                break;

            case R.id.slotHighDisableSwitch: // user changed the high limit switch
                slot.configFlags = (byte) MBP_STRUCTS.MngFlag(slot.configFlags, MBP_STRUCTS.SLOTCONFIGFLAGS_HIGHLIMIT_ENABLED,
                        ((SwitchCompat)v).isChecked());
                break;

            case R.id.slotLowDisableSwitch: // user changed the lower limit switch
                slot.configFlags = (byte) MBP_STRUCTS.MngFlag(slot.configFlags, MBP_STRUCTS.SLOTCONFIGFLAGS_LOWLIMIT_ENABLED,
                        ((SwitchCompat)v).isChecked());
                break;

            case R.id.slotReadingUpdateButton: // user pressed the update button
                // Asks the device for fresh readings; the redraw below shows whatever rmu1Status
                // holds at that moment.
                mBTService.mMbp.UpdateReadings();
                break;

            default:
                Log.w(TAG, "Unknown item selected!");
                break;
        }
        // Every handled click, including an unknown one, ends with a full redraw from slot and
        // rmu1Status.
        updateUI();
    }

    @Override
    public void updateUI() {
        // The title is set before the service check, so it appears even when no service is bound.
        setTitle("Measurement Options");

        if (mBTService == null) {
            return;
        }

        // Binds to the shared parameter entry once; later calls keep using that reference.
        if(slot == null)
            slot = rmu1Status.paramData.slot[slotNumber];

        boolean lowLimitEnabled = MBP_STRUCTS.IsFlagSet(slot.configFlags, MBP_STRUCTS.SLOTCONFIGFLAGS_LOWLIMIT_ENABLED);
        boolean highLimitEnabled = MBP_STRUCTS.IsFlagSet(slot.configFlags, MBP_STRUCTS.SLOTCONFIGFLAGS_HIGHLIMIT_ENABLED);
        boolean measurementEnabled = MBP_STRUCTS.IsFlagSet(slot.configFlags, MBP_STRUCTS.SLOTCONFIGFLAGS_SLOT_ENABLED);
        boolean isConnected = mBTService.isConnected();

        // start with all limits and scaling & offset unfocusable
        highLimits.setFocusable(false);
        lowLimits.setFocusable(false);
        scaling.setFocusable(false);
        offset.setFocusable(false);

        // slotNumber indexes all the description, unit and reading arrays.
        heading.setText(MBP_STRUCTS.MEASUREMENT_DESCRIPTIONS[slotNumber]);
        enableMeasurement.setChecked(measurementEnabled);
        String limitDescription = getLimitDescription(slotNumber);
        // An empty description means the slot is active and in range, so the numeric reading is
        // shown and coloured.
        if (limitDescription.isEmpty()) {
            // Change background colour based on reading limit
            readingValue.setText(MBP_STRUCTS.decimalFormat.format(rmu1Status.slotReadings[slotNumber]));
            // With both limits on and low below high, a reading outside the band is red. For
            // example, with low=10 and high=50, a reading of 60 is red and 30 is green.
            if (lowLimitEnabled && highLimitEnabled) {
                // When low exceeds high, the alarm band is inverted: red only strictly between
                // high and low. For example, with low=50 and high=10, a reading of 30 is red and
                // 60 is green.
                if(slot.lowLimit > slot.highLimit) {
                    if ((rmu1Status.slotReadings[slotNumber] > slot.highLimit) &&
                            (rmu1Status.slotReadings[slotNumber] < slot.lowLimit)) {
                        // potential alarm
                        readingValue.setTextAppearance(getContext(), R.style.bgRed);
                    } else {
                        // safely between limits
                        readingValue.setTextAppearance(getContext(), R.style.bgGreen);
                    }
                }
                else {
                    if((rmu1Status.slotReadings[slotNumber] > slot.highLimit) ||
                            (rmu1Status.slotReadings[slotNumber] < slot.lowLimit)) {
                        // potential alarm
                        readingValue.setTextAppearance(getContext(), R.style.bgRed);
                    } else {
                        // safely between limits
                        readingValue.setTextAppearance(getContext(), R.style.bgGreen);
                    }
                }
            } else if (lowLimitEnabled && !highLimitEnabled) {
                // Only the low limit is active, so only readings below it turn red.
                if (rmu1Status.slotReadings[slotNumber] < slot.lowLimit) {
                    // potential alarm
                    readingValue.setTextAppearance(getContext(), R.style.bgRed);
                } else {
                    // safely between limits
                    readingValue.setTextAppearance(getContext(), R.style.bgGreen);
                }
            } else if (highLimitEnabled && !lowLimitEnabled) {
                // Only the high limit is active, so only readings above it turn red.
                if (rmu1Status.slotReadings[slotNumber] > slot.highLimit) {
                    // potential alarm
                    readingValue.setTextAppearance(getContext(), R.style.bgRed);
                } else {
                    // safely between limits
                    readingValue.setTextAppearance(getContext(), R.style.bgGreen);
                }
            } else
                readingValue.setTextAppearance(getContext(), R.style.bgNone);
        } else {
            // The description replaces the number entirely.
            readingValue.setText(limitDescription);
            // Out-of-range texts such as "OVER+" or "OVER-" are shown in red. The formatted zero
            // for an inactive slot also takes this branch and is not coloured.
            if (!limitDescription.equals(MBP_STRUCTS.decimalFormat.format(0.0)))
                readingValue.setTextAppearance(getContext(), R.style.bgRed);
            else
                readingValue.setTextAppearance(getContext(), R.style.bgNone);
        }

        // setting all data for screen
        lowLimits.setText(MBP_STRUCTS.IsFlagSet(slot.configFlags, MBP_STRUCTS.SLOTCONFIGFLAGS_LOWLIMIT_ENABLED) ?
                    MBP_STRUCTS.decimalFormat.format(slot.lowLimit) : "-\u221e");
        lowLimitUnit.setText(MBP_STRUCTS.MEASUREMENT_DESCRIPTION_UNITS[slotNumber]);
        lowLimitDisable.setChecked(MBP_STRUCTS.IsFlagSet(slot.configFlags, MBP_STRUCTS.SLOTCONFIGFLAGS_LOWLIMIT_ENABLED));
        readingUnit.setText(MBP_STRUCTS.MEASUREMENT_DESCRIPTION_UNITS[slotNumber]);
        // As with the low limit just above, a disabled limit displays an infinity sign instead of
        // its stored value; the value itself stays in slot.
        highLimits.setText(MBP_STRUCTS.IsFlagSet(slot.configFlags, MBP_STRUCTS.SLOTCONFIGFLAGS_HIGHLIMIT_ENABLED) ?
                MBP_STRUCTS.decimalFormat.format(slot.highLimit) : "\u221e");
        highLimitUnit.setText(MBP_STRUCTS.MEASUREMENT_DESCRIPTION_UNITS[slotNumber]);
        highLimitDisable.setChecked(MBP_STRUCTS.IsFlagSet(slot.configFlags, MBP_STRUCTS.SLOTCONFIGFLAGS_HIGHLIMIT_ENABLED));
        offset.setText(MBP_STRUCTS.decimalFormat.format(slot.slotOffsetFactor));
        scaling.setText(MBP_STRUCTS.decimalFormat.format(slot.slotScaleFactor));


        // Enable aspects of the display based on the measurement being enabled and the connection
        limitsLabel.setEnabled(measurementEnabled);
        lowLimits.setEnabled(measurementEnabled);
        lowLimitLabel.setEnabled(measurementEnabled);
        lowLimitUnit.setEnabled(measurementEnabled);
        lowLimitDisable.setEnabled(measurementEnabled);

        // Reading views also require a live connection, unlike the limit and scaling views.
        readingValue.setEnabled(isConnected && measurementEnabled); // disable reading if not connected
        readingUnit.setEnabled(isConnected && measurementEnabled);
        readingLabel.setEnabled(isConnected && measurementEnabled);
        updateBtn.setEnabled(isConnected && measurementEnabled);        // disable button if not connected
        // The icon turns gray whenever the button is disabled, so its look matches its state.
        updateBtn.setImageDrawable( ((isConnected && measurementEnabled) ?
                getResources().getDrawable(R.drawable.refresh_24dp_black) :
                getResources().getDrawable(R.drawable.refresh_24dp_gray)));
        highLimits.setEnabled(measurementEnabled);
        highLimitLabel.setEnabled(measurementEnabled);
        highLimitUnit.setEnabled(measurementEnabled);
        highLimitDisable.setEnabled(measurementEnabled);

        scalingAndOffsetLabel.setEnabled(measurementEnabled);
        scaling.setEnabled(measurementEnabled);
        scalingLabel.setEnabled(measurementEnabled);
        offset.setEnabled(measurementEnabled);
        offsetLabel.setEnabled(measurementEnabled);

        // make the high and low limits and scaling & offset focusable again
        highLimits.setFocusable(true);
        // Focus is restored only after every setText and enable call above has run.
        highLimits.setFocusableInTouchMode(true);
        lowLimits.setFocusable(true);
        lowLimits.setFocusableInTouchMode(true);
        scaling.setFocusable(true);
        scaling.setFocusableInTouchMode(true);
        offset.setFocusable(true);
        offset.setFocusableInTouchMode(true);


        // the representative label is kept hidden
        cortalkRepLabel.setEnabled(isConnected);
        int visibility = View.GONE;
        cortalkRepLabel.setVisibility(visibility);

        // clear all limit backgrounds (color)
        lowLimits.setTextAppearance(getContext(), R.style.bgNone);
        // Reset first so red or yellow marks from an earlier redraw do not persist.
        highLimits.setTextAppearance(getContext(), R.style.bgNone);

        // nothing more to mark when the measurement is disabled
        if (!measurementEnabled) {
            return;
        }

        // A disabled limit greys its own field even while the measurement is on. An enabled limit
        // the reading has already crossed is marked red; for example, with low=10 and a reading of
        // 5, the low field turns red.
        if(!lowLimitEnabled) {
            lowLimits.setEnabled(false);
            lowLimitLabel.setEnabled(false);
            lowLimitUnit.setEnabled(false);
        }
        else if(slot.lowLimit > rmu1Status.slotReadings[slotNumber])
            lowLimits.setTextAppearance(getContext(), R.style.bgRed);

        // Same rule for the high limit; for example, with high=50 and a reading of 60, the high
        // field turns red.
        if(!highLimitEnabled){
            highLimits.setEnabled(false);
            highLimitLabel.setEnabled(false);
            highLimitUnit.setEnabled(false);
        }
        else if(slot.highLimit < rmu1Status.slotReadings[slotNumber])
            highLimits.setTextAppearance(getContext(), R.style.bgRed);

        // Check if high limit less than lower limit
        if(isConnected && highLimitEnabled && lowLimitEnabled &&
                (slot.highLimit < slot.lowLimit)){
            // Applied last, so yellow for inverted limits replaces any red set above; it is only
            // shown while connected.
            lowLimits.setTextAppearance(getContext(), R.style.bgYellow);
            highLimits.setTextAppearance(getContext(), R.style.bgYellow);
        }
    }

}
