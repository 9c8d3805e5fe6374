/*
 * Base fragment for the app's screens: subclasses inflate their own layout into mRootView and
 * handle every control event in one onClick. addClickListeners walks a view tree and routes
 * buttons, switches, check boxes and radio groups to that onClick, and enableControls walks the
 * same tree to enable or disable leaf views. On resume it takes the busy, okay and yes/no screens
 * from the host NavMenu activity, then calls updateUI. The Bluetooth service arrives through
 * onBtServiceConnected and is kept in mBTService for subclasses.
 */
package com.draverel.RMU1ERconfig;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public abstract class ViewContainer extends Fragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener,
        BluetoothFragmentInterface {
    private static final String TAG = "ViewContainer";
    protected View mRootView;
    /**
     * Taken from the static MBP_STRUCTS field when the fragment is constructed; a later
     * reassignment of that field is not seen here.
     */
    protected Rmu1Status rmu1Status = MBP_STRUCTS.rmu1Status;
    protected BTService mBTService;
    public BusyScreen busyScreen;
    public OkayScreen okayScreen;
    public YesNoScreen yesNoScreen;

    @Override
    public void onBtServiceConnected(BTService service) {
        // Until this callback runs mBTService is null, so code using it must allow for that.
        mBTService = service;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Toggles of switches and check boxes reach the same onClick as buttons; the handler has
        // to read the new state from the view itself, since isChecked is not passed on.
        onClick(buttonView);
    }

    @Override
    public abstract void onClick(View v);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public abstract View onCreateView(LayoutInflater inflater,
                                      ViewGroup container, Bundle savedInstanceState);

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        //only do this if we are attached to an activity
        if(getActivity() != null){
            // The host activity must be a NavMenu or this cast throws; the shared overlay screens
            // are fetched again on each resume.
            busyScreen = ((NavMenu) getActivity()).busyScreen;
            okayScreen = ((NavMenu) getActivity()).okayScreen;
            yesNoScreen = ((NavMenu) getActivity()).yesNoScreen;
        }
        // Runs even when detached, and after the overlays are refreshed so updateUI can use them.
        updateUI();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void addClickListeners(View parent, int viewId) {
        // Lookup is by id below parent; if the id is not found, nothing is wired.
        ViewGroup vg = parent.findViewById(viewId);
        if (vg == null) return;

        for (int i = 0; i < vg.getChildCount(); i++) {
            View v = vg.getChildAt(i);
            // Branch order matters: RadioGroup is itself a ViewGroup, so it must be tested before
            // the generic ViewGroup case or its group listener would never be set. A radio group
            // reports its checked button, looked up from mRootView, to onClick.
            if (v instanceof AppCompatButton) {
                v.setOnClickListener(this);
            } else if (v instanceof SwitchCompat) {
                ((SwitchCompat) v).setOnCheckedChangeListener(this);
            } else if (v instanceof AppCompatCheckBox) {
                ((AppCompatCheckBox) v).setOnCheckedChangeListener(this);
            } else if (v instanceof RadioGroup) {
                ((RadioGroup) v).setOnCheckedChangeListener((group, checkedId) -> onClick(mRootView.findViewById(group.getCheckedRadioButtonId())));
            } else if (v instanceof ViewGroup) {
                //Go deep if its a viewgroup
                addClickListeners(v, v.getId());
            }
        }
    }

    public void enableControls(boolean enable) {
        // Starts from the fragment's root, so mRootView must already be set by onCreateView.
        enableControls(mRootView, mRootView.getId(), enable);
    }

    private void enableControls(View view, int viewId, boolean enable) {

        // Each nested group is looked up again by its own id; if that lookup fails, the group and
        // its children keep their state.
        ViewGroup vg = view.findViewById(viewId);
        if (vg == null) return; //Return if ID not found in this fragment view

        for (int i = 0; i < vg.getChildCount(); i++) {
            View v = vg.getChildAt(i);
            // Only leaf views change; containers themselves are never disabled, e.g. a row layout
            // stays enabled while its buttons grey out.
            if (v instanceof ViewGroup) {
                //Go deep if its a viewgroup
                enableControls(v, v.getId(), enable);
            } else {
                //Update the Ui
                v.setEnabled(enable);
            }
        }
    }

    //Overrides from Interfaces
    @Override
    public void mGattUpdateReceiver (Context context, Intent intent) {
    }

    @Override
    public void mMbpUpdateReceiver (Context context, Intent intent) {
    }

    public void setTitle(int titleResId){
        // getString needs an attached fragment, so a detached call does nothing at all.
        if(!isAdded()) return;
        setTitle(getString(titleResId));
        // Focus goes to the sub content frame only if it lies inside this fragment's view;
        // otherwise focus is left as it is.
        View view = mRootView.findViewById(R.id.sub_content_frame);
        if(view != null)
            mRootView.findViewById(R.id.sub_content_frame).requestFocus();
    }

    public void setTitle(String title){
        FragmentActivity activity = getActivity();
        if(activity == null){
            Log.e(TAG, "setTitle() activity == null");
            return;
        }
        // The toolbar belongs to the activity, not this fragment, so it is found through the
        // activity and its layout must contain R.id.toolbar.
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.setTitle(title);
    }
}
