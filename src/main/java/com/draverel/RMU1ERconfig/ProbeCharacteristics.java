/*
 * Lets the user choose a probe type from six radio buttons and edit the probe thickness, both
 * stored in the inherited rmu1Status.paramData. A click turns the radio button's position in its
 * group into probeType, and updateUI maps probeType back to a child and checks it. Thickness text
 * reaches textChangedAction through the keyboard base class, where it is parsed, capped at 1000
 * and also caps the useful thickness. Every write is followed by updateUI, which redraws values
 * and enabled states from the stored data.
 */
package com.draverel.RMU1ERconfig;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatTextView;

/**
 * The Probe Characteristics view to contain the User interface for the probe characteristics.
 */
public class ProbeCharacteristics extends ViewContainerKeyboard
{
    /** The log cat tag */
    private static final String TAG = "ProbeCharacteristics";

    /**
     * Its children alternate, with a radio button at each even index, which both the click handler
     * and updateUI rely on.
     */
    private RadioGroup probeRadioGroup;
    private AppCompatRadioButton probe0;
    private AppCompatRadioButton probe1;
    private AppCompatRadioButton probe2;
    private AppCompatRadioButton probe3;
    private AppCompatRadioButton probe4;
    private AppCompatRadioButton probe5;
    private AppCompatEditText thickness;
    private AppCompatTextView thicknessLabel;

    /**
     * The new instance of the ProbeCharacteristics object.
     * @return Always returns a valid object.
     */
    public static ProbeCharacteristics newInstance()
    {
        return new ProbeCharacteristics();
    }

    /**
     * ProbeCharacteristics constructor
     */
    public ProbeCharacteristics()
    {
        Log.d(TAG, "New ProbeCharacteristics View");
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
        // attachToRoot is false, so the layout's own root is returned for the caller to attach.
        mRootView = inflater.inflate(R.layout.probe_characteristics_view, container, false);

        probeRadioGroup = mRootView.findViewById(R.id.probeRadioGroup);
        probe0 = mRootView.findViewById(R.id.probe0);
        probe1 = mRootView.findViewById(R.id.probe1);
        probe2 = mRootView.findViewById(R.id.probe2);
        probe3 = mRootView.findViewById(R.id.probe3);
        probe4 = mRootView.findViewById(R.id.probe4);
        probe5 = mRootView.findViewById(R.id.probe5);
        thickness = mRootView.findViewById(R.id.thicknessEditText);
        thicknessLabel = mRootView.findViewById(R.id.thicknessTextView);

        // Register all the click listeners
        addClickListeners(mRootView, R.id.probe_characteristics_view);

        return mRootView;
    }

    /** {@inheritDoc} */
    @Override
    public void onClick(final View view)
    {
        // If there is no service, do nothing
        if (mBTService == null)
            return;

        switch (view.getId())
        {
            case R.id.probe5:
            case R.id.probe4:
            case R.id.probe3:
            case R.id.probe2:
            case R.id.probe1:
            case R.id.probe0:
                // Radio buttons sit at every second child of the group
                rmu1Status.paramData.probeType = (byte)(probeRadioGroup.indexOfChild(view) / 2);
        }

        updateUI();
    }

    /** {@inheritDoc} */
    @Override
    public void updateUI()
    {
        setTitle(R.string.title_probe_characteristics);

        if (mBTService == null)
            return;

        final boolean connected = mBTService.isConnected();

        // probeType must index an existing radio button, since getChildAt returns null past the
        // last child and getId would then throw.
        final int id = probeRadioGroup.getChildAt(rmu1Status.paramData.probeType * 2).getId();
        probeRadioGroup.check(id);
        // The edit text is always overwritten with the formatted stored value, so any unsaved
        // typing is replaced.
        thickness.setText(MBP_STRUCTS.decimalFormat.format(rmu1Status.paramData.erProbeThicknessMil));

        // Set the enable status of the UI controls
        probe0.setEnabled(connected);
        probe1.setEnabled(connected);
        probe2.setEnabled(connected);
        probe3.setEnabled(connected);
        probe4.setEnabled(connected);
        probe5.setEnabled(connected);
        // Clickable is cleared as well as enabled, so no click on a radio button reaches onClick
        // while disconnected.
        probe0.setClickable(connected);
        probe1.setClickable(connected);
        probe2.setClickable(connected);
        probe3.setClickable(connected);
        probe4.setClickable(connected);
        probe5.setClickable(connected);
        thickness.setEnabled(connected);
        thicknessLabel.setEnabled(connected);
    }

    /** {@inheritDoc} */
    @Override
    public String getDialogTitle(final View view)
    {
        // Only edit texts get a dialog title, and any other view receives an empty string.
        if (!(view instanceof AppCompatEditText))
            return "";

        switch (view.getId())
        {
            case R.id.thicknessEditText:
                return getString(R.string.thickness_mil);
        }

        return "";
    }

    /** {@inheritDoc} */
    @Override
    public void textChangedAction(final View view, final String text)
    {
        // If there is no service, do nothing
        if (mBTService == null)
            return;

        // Any other view skips parsing and only resets the dialog and refreshes.
        if (view == thickness)
        {
            try
            {
                // Get and clip the values
                float value = Float.parseFloat(text);
                // For example, entering "1500" is stored as 1000.0.
                if (value > 1000.0f)
                    value = 1000.0f;
                if (value < 0.0f)
                    value = 1.0f;

                // Update the current value.
                rmu1Status.paramData.erProbeThicknessMil = value;
                // The useful thickness may not exceed the probe thickness; for example, with
                // thickness 20 and useful thickness 25, the latter becomes 20.
                if (rmu1Status.paramData.erProbeUsefulThickness > rmu1Status.paramData.erProbeThicknessMil)
                    rmu1Status.paramData.erProbeUsefulThickness = rmu1Status.paramData.erProbeThicknessMil;
            }
            catch (NumberFormatException e)
            {
                // Text that does not parse returns early, leaving the stored value, mDialog and
                // the display unchanged.
                return;
            }
        }

        mDialog = null;
        // Redraws the field with the clamped, formatted value, so "1500" is shown as the
        // decimalFormat form of 1000.
        updateUI();
    }
}
