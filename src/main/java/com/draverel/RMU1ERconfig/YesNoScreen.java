/*
 * Shows a yes/no question as a dialog fragment and sends the answer to the host activity. start
 * builds the fragment with a title and message and commits it to the stored FragmentManager under
 * the tag "YesNoScreen". The fragment rebuilds its text from saved state after recreation, and
 * each button calls the activity's onSelected with the answer and the title, so one listener can
 * tell which question was answered.
 */
package com.draverel.RMU1ERconfig;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

class YesNoScreen{
    private static final String TAG = "YesNoScreen";
    private final FragmentManager mFragmentManager;

    YesNoScreen(FragmentManager fragmentManager) {
        this.mFragmentManager = fragmentManager;
    }

    public static class YesNoScreenDialogFragment extends DialogFragment {
        private String mMessage;
        private String mTitle;

        // Implemented by the host activity to receive the selection
        public interface YesNoScreenListener {
            /**
             * status is true for yes and false for no; title identifies the question.
             */
            void onSelected(boolean status, String title);
        }

        public static YesNoScreenDialogFragment newInstance(String title, String message){
            YesNoScreenDialogFragment yesNoScreenDialogFragment = new YesNoScreenDialogFragment();
            // Set directly on the fields rather than as arguments, so onSaveInstanceState is what
            // keeps them across recreation.
            yesNoScreenDialogFragment.mMessage = message;
            yesNoScreenDialogFragment.mTitle = title;
            return yesNoScreenDialogFragment;
        }

        @Override
        public void onSaveInstanceState(Bundle bundle){
            super.onSaveInstanceState(bundle);
            bundle.putString("Message", mMessage);
            bundle.putString("Title", mTitle);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if(savedInstanceState != null){
                // After recreation the fields come from the bundle, defaulting to empty; a fresh
                // instance relies on newInstance having set them non-null.
                mMessage = savedInstanceState.getString("Message", "");
                mTitle = savedInstanceState.getString("Title", "");
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // An empty message or title is left off the dialog.
            if (!mMessage.isEmpty())
                builder.setMessage(mMessage);

            if (!mTitle.isEmpty())
                builder.setTitle(mTitle);

            // Buttons are added only with an activity present, and that activity must implement
            // YesNoScreenListener or the click throws on the cast.
            if (getActivity() != null) {
                builder.setPositiveButton(R.string.yes, (dialog, id) ->
                        ((YesNoScreenListener) getActivity()).onSelected(true, mTitle)); //Yes

                builder.setNegativeButton(R.string.no, (dialog, id) ->
                        ((YesNoScreenListener) getActivity()).onSelected(false, mTitle)); //No
            }
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    public void start(String title, String message) {
        YesNoScreenDialogFragment yesNoScreenDialogFragment = YesNoScreenDialogFragment.newInstance(title, message);

        // Added without a container and committed asynchronously, so the dialog appears after the
        // current work finishes.
        mFragmentManager.beginTransaction()
                .add(yesNoScreenDialogFragment, "YesNoScreen")
                .show(yesNoScreenDialogFragment)
                .commit();

        Log.i(TAG, "Start YesNoScreen, title = \"" + title + "\"" +
                ", message = \"" + message + "\"");
    }
}
