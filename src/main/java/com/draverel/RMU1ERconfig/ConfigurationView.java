/*
 * Lets the user save the current configuration to a file, load one back, or share a saved file by
 * email. Before opening its dialog, each button sets the shared Configurations.delegate to this
 * fragment. Results come back through onFileSaved, onFileLoaded and onSendEmail, which report the
 * outcome on okayScreen. Loading passes the file bytes to rmu1Status.loadConfigData and turns its
 * result into a message. Emailing picks a saved name, turns it into a FileProvider content URI,
 * and hands it to a share chooser.
 */
package com.draverel.RMU1ERconfig;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Locale;

public class ConfigurationView extends ViewContainer implements ConfigurationCallbackInterface {
    private static final String TAG = ConfigurationView.class.getSimpleName();

/*
 * Private (non-static) class variables
 */
    AppCompatButton saveConfig, loadConfig, emailConfig;

/*
 * Constructors / newInstance factories
 */
    public ConfigurationView() { Log.d(TAG,"New Readings Interval View");  }

    public static ConfigurationView newInstance() {
        return new ConfigurationView();
    }

/*
 * Getter methods
 */
    @Override
    public final String getTAG() { return TAG; }

/*
 * Fragment methods
 */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.configuration_view,container,false);
        saveConfig = mRootView.findViewById(R.id.saveConfigurationToFile);
        loadConfig = mRootView.findViewById(R.id.loadConfigurationFromFile);
        emailConfig = mRootView.findViewById(R.id.emailConfiguration);

        this.addClickListeners(mRootView,R.id.configuration_view);

        return mRootView;
    }

    @Override
    public void onClick(View view) {

        String pathName;

        // Without the Bluetooth service none of the three buttons does anything, and the title
        // refresh below is skipped too.
        if( mBTService == null ) return;

        switch (view.getId()) {
            case R.id.saveConfigurationToFile:
                // The delegate is a single static slot, so it is set before each dialog to make
                // the callbacks return to this instance.
                Configurations.delegate = this;
                // Builds a lowercase "rmu1er_" name followed by the serial number padded to six
                // digits; serial 1234 gives "rmu1er_001234". Locale.ENGLISH keeps the digits
                // ASCII.
                pathName = String.format(Locale.ENGLISH, ( "RMU1ER".toLowerCase() + "_%06d"),
                        rmu1Status.serialNumber);
                Configurations.showSaveConfigDialog(this.getActivity(),
                        pathName,
                        rmu1Status.composeConfigData());
                break;

            case R.id.loadConfigurationFromFile:
                Configurations.delegate = this;
                Configurations.showLoadConfigDialog(this.getActivity());
                break;

            case R.id.emailConfiguration:
                Configurations.delegate = this;
                // Email uses this class's own dialog, unlike save and load, which use dialogs from
                // Configurations.
                showEmailConfigDialog(this.getActivity());
                break;

        }
        this.updateUI();
    }

    @Override
    public void updateUI() {
        this.setTitle( R.string.title_configuration_save_load);   // call to super class update title
    }

    @Override
    public void onFileSaved(ConfigurationCallbackErrors errors, String path) {
        if(errors == ConfigurationCallbackErrors.Success) {
            okayScreen.start("File save success","Saved the RMU1ER config file " + path);
        }
        else if (errors == ConfigurationCallbackErrors.Cancelled) {
            // A cancelled save is only logged, and the user sees no dialog.
            Log.e(TAG, "File save cancelled");
        }
        else {
            okayScreen.start("File save error","Unable to save the file, please ensure this app has write permissions.");
        }
    }

    @Override
    public void onFileLoaded(ConfigurationCallbackErrors errors, String path, byte[] data) {
        // A success result with null data falls through to the same read-error message as a
        // failure.
        if(errors == ConfigurationCallbackErrors.Success && data != null) {
            Rmu1Status.LoadConfigDataErrors config_errors = rmu1Status.loadConfigData(data);

            // A result other than these three shows no dialog.
            if(config_errors == Rmu1Status.LoadConfigDataErrors.ParsingError) {
                okayScreen.start("File parsing error","Unable to parse the configuration file, are you sure its for the RMU1ER?");
            }
            else if (config_errors == Rmu1Status.LoadConfigDataErrors.Success) {
                okayScreen.start("File load success","Loaded the RMU1ER config file, do not forget to write it to the device!");
            }
            else if (config_errors == Rmu1Status.LoadConfigDataErrors.NoParamXlData) {
                okayScreen.start("Old configuration file","The file loaded, but the sub RMU information has been set to defaults as it was an old configuration file.");
            }
        }
        else {
            okayScreen.start("File load error","Unable to read the configuration file.");
        }
    }

    @Override
    public void onSendEmail(ConfigurationCallbackErrors errors, String label, Uri uri) {
        if(errors == ConfigurationCallbackErrors.Success && uri != null) {

            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            // The receiving app gets a cfg MIME type, a subject with the label plus ".cfg", and
            // the content URI. It may read that URI only because of the read-permission flag.
            emailIntent.setType("text/cfg");
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "RMU1ER Configuration " + label + ".cfg");
            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
            emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            if(getActivity() != null) {
                // If no app can handle the intent, the "no email account" message is shown. If the
                // chooser launch throws, the "no email application" message is shown instead.
                if (emailIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    try {
                        startActivity(Intent.createChooser(emailIntent, "Share Via"));
                    } catch (ActivityNotFoundException ex) {
                        okayScreen.start("Info", "Unable to send email, no email application found.");
                    }
                }
                else {
                    okayScreen.start("Info", "Unable to send email, no email account found.");
                }
            }
        }
        else {
            // A missing URI is reported with the same wording as a failed load.
            okayScreen.start("File load error","Unable to read the configuration file.");
        }
    }

    /**
     * Builds a path under the app's external files directory, adding ".cfg" when the label lacks
     * it. The authority is the package name plus ".provider" and must match a FileProvider
     * declared for the app. A NullPointerException returns null, which the caller reports as
     * ReadFailure.
     */
    private Uri loadUri(String label) {

        File root = getActivity().getExternalFilesDir(null);
        String fileName = label.endsWith(".cfg") ? label : label + ".cfg";

        try {
            return FileProvider.getUriForFile(
                    getContext(),
                    getContext().getApplicationContext().getPackageName() + ".provider",
                    new File(root, fileName));
        } catch (NullPointerException e) {
            e.printStackTrace();
            return null;
        }
    }

    void showEmailConfigDialog(final FragmentActivity activity) {
        // The names are copied into a list so the index the dialog reports can be mapped back to
        // the chosen name.
        final LinkedList<String>    items = new LinkedList<>(Arrays.asList(Configurations.configNames(activity)));

        // let the user pick one of the saved configuration files
        if(items.size() == 0) {
            Configurations.showNoConfigFound(activity);
        }
        else {
            // Because the dialog is not cancelable, it closes only on a pick or the Cancel button.
            new AlertDialog.Builder(activity)
                    .setTitle("Email configuration")
                    .setCancelable(false)
                    .setItems(items.toArray(new String[0]), (dialog1, item) -> {
                        Log.d(TAG, "Selected " + items.get(item));

                        Uri uri = loadUri(items.get(item));

                        // The result goes back through the shared delegate, which onClick set to
                        // this fragment; a null URI is reported as ReadFailure.
                        Configurations.delegate.onSendEmail((uri != null) ? ConfigurationCallbackErrors.Success : ConfigurationCallbackErrors.ReadFailure, items.get(item), uri);
                    })
                    .setNegativeButton("Cancel", (dialog, id) -> dialog.cancel())
                    .create().show();
        }
    }
}
