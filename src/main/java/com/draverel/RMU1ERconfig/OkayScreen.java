package com.draverel.RMU1ERconfig;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * The Okay screen shows a dialog with a title, a message and an OK button.
 *
 */
class OkayScreen {

    private static final String TAG = "OkayScreen";  // for logging and debugging

    /**
     * "kOkayScreenTag" is a unique identifier that this program uses
     * to identify this class/object/fragment in the Fragment Manager.
     */
    private static final String OKAYSCREEN_TAG = "kOkayScreenTag";

    /**
     * We remember the FragmentManager to be able to add and
     * display this class on the application display.
     */
    private final FragmentManager mFragmentManager;

    /**
     * Creates the Okay screen.
     *
     * @param fragmentManager the FragmentManager to use.
     */
    OkayScreen(FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
    }

    /**
     * Add and show the DialogFragment, unless one is already shown.
     *
     * @param title the title to display on the OkayScreen.
     * @param message the text message to display on the OkayScreen.
     */
    synchronized void start(String title, String message) {
        // Check if a OkayScreenDialogFragment is already in use...
        if (mFragmentManager.findFragmentByTag(OKAYSCREEN_TAG) != null) {
            Log.w(TAG, "Busy screen already exists, returning");
            // ...if so, ignore the start request!
            return;
        }

        // Create and show the DialogFragment
        OkayScreenDialogFragment dialogFragment = OkayScreenDialogFragment.newInstance(title, message);
        // commit is asynchronous, so the tag lookup may miss a dialog added just before by a
        // pending transaction.
        mFragmentManager.beginTransaction().add(dialogFragment, OKAYSCREEN_TAG)
                .show(dialogFragment).commit();

        String resultStr = "Start OkayScreen, title = \"" + title +
                "\", message = \"" + message + "\"";
        Log.i(TAG, resultStr);
        if(message == null){
            Log.d(TAG, "ERROR!");
        }
    }

    /**
     * Must stay public and static with a no-argument constructor, so the framework can recreate
     * it. The title and message then come back from the saved state.
     */
    public static class OkayScreenDialogFragment extends DialogFragment {
        // Store instance variables
        private String mMessage;
        private String mTitle;

        public static OkayScreenDialogFragment newInstance(String title, String message) {
            OkayScreenDialogFragment frag = new OkayScreenDialogFragment();
            frag.mMessage = message;
            frag.mTitle = title;

            return frag;
        }

        @Override
        public void onSaveInstanceState(Bundle savedInstanceState) {
            super.onSaveInstanceState(savedInstanceState);

            // Save the user's current message and title
            savedInstanceState.putString("Message", mMessage);
            savedInstanceState.putString("Title", mTitle);
        }


        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (savedInstanceState != null) {
                // After recreation, a missing key gives an empty string, and an empty title or
                // message is left off the dialog.
                mMessage = savedInstanceState.getString("Message", "");
                mTitle = savedInstanceState.getString("Title", "");
            }

            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            if((mMessage != null) && (!mMessage.isEmpty())) {
                builder.setMessage(mMessage);
            }
            if((mTitle != null) && (!mTitle.isEmpty())) {
                builder.setTitle(mTitle);
            }
            // A null listener is passed, so OK just dismisses the dialog.
            builder.setPositiveButton(R.string.ok, null);
            AlertDialog dialog = builder.create();
            // Create the AlertDialog object and return it
            return dialog;
        }
    }
}
