/*
 * Shows four switches for the firmware update prompts and automatic location, mirrored to and from
 * the shared rmu1Status fields. onCreateView inflates the layout, binds the switches and fills
 * them through updateUI, then hands the root view to addClickListeners. Each onClick copies all
 * four switch states back into rmu1Status and broadcasts ACTION_MBP_SAVE. updateUI dereferences
 * the switches, so it can only run after onCreateView has bound them.
 */
package com.draverel.RMU1ERconfig;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;

/**
 * The Application Settings view: the firmware update prompts and the automatic location setting,
 * kept by NavMenu in the preferences.
 */
public class ApplicationSettings extends ViewContainer
{
    /** The log cat tag */
    private static final String TAG = "ApplicationSettings";

    /**
     * Bound in onCreateView and null before it.
     */
    private SwitchCompat promptRmu1FwUpdatesSwitch;
    private SwitchCompat promptRmu1PgmFwUpdatesSwitch;
    private SwitchCompat promptRmu123PgmFwUpdatesSwitch;
    private SwitchCompat autoSetLocationSwitch;

    public static ApplicationSettings newInstance()
    {
        return new ApplicationSettings();
    }

    public ApplicationSettings()
    {
        Log.d(TAG, "New ApplicationSettings View");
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
        // attachToRoot is false: the container only supplies layout parameters, and the fragment
        // attaches the returned view itself.
        mRootView = inflater.inflate(R.layout.application_settings_view, container, false);

        promptRmu1FwUpdatesSwitch = mRootView.findViewById(R.id.promptRmu1FwUpdatesSwitch);
        promptRmu1PgmFwUpdatesSwitch = mRootView.findViewById(R.id.promptRmu1PgmFwUpdatesSwitch);
        promptRmu123PgmFwUpdatesSwitch = mRootView.findViewById(R.id.promptRmu123PgmFwUpdatesSwitch);
        autoSetLocationSwitch = mRootView.findViewById(R.id.autoSetLocationSwitch);

        // The switches are filled before the listeners are registered, so this first fill cannot
        // start a save.
        updateUI();
        addClickListeners(mRootView, R.id.application_settings_view);

        return mRootView;
    }

    /** {@inheritDoc} */
    @Override
    public void onClick(final View view)
    {
        // A click on any one switch copies all four, so afterwards rmu1Status matches the whole
        // screen.
        rmu1Status.promptRmu1FwUpdates = promptRmu1FwUpdatesSwitch.isChecked();
        rmu1Status.promptRmu1PgmFwUpdates = promptRmu1PgmFwUpdatesSwitch.isChecked();
        rmu1Status.promptRmu123PgmFwUpdates = promptRmu123PgmFwUpdatesSwitch.isChecked();
        rmu1Status.autoSetLocation = autoSetLocationSwitch.isChecked();

        // NavMenu keeps the settings when it hears this
        if (getContext() != null)
            MBP_STRUCTS.SendBroadcast(getContext(), MBP_STRUCTS.ACTION_MBP_SAVE);
    }

    /** {@inheritDoc} */
    @Override
    public void updateUI()
    {
        // The title is refreshed along with the switches, so calling this again after rmu1Status
        // changes elsewhere brings the entire screen up to date.
        setTitle(getString(R.string.title_application_settings));

        promptRmu1FwUpdatesSwitch.setChecked(rmu1Status.promptRmu1FwUpdates);
        promptRmu1PgmFwUpdatesSwitch.setChecked(rmu1Status.promptRmu1PgmFwUpdates);
        promptRmu123PgmFwUpdatesSwitch.setChecked(rmu1Status.promptRmu123PgmFwUpdates);
        autoSetLocationSwitch.setChecked(rmu1Status.autoSetLocation);
    }
}
