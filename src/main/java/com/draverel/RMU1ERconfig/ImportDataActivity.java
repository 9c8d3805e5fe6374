/*
 * Activity opened with a file or content URI; it copies the bytes it receives into the
 * configuration folder. onCreate rejects a missing URI, or one that already lies inside the
 * external files folder. Otherwise importData reads the display name and bytes and passes them to
 * Configurations.showSaveConfigDialog, with this activity as the delegate. The final message comes
 * either from onCreate or from onFileSaved, and startMainActivity shows it before returning to
 * NavMenu.
 */
package com.draverel.RMU1ERconfig;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ImportDataActivity extends FragmentActivity implements ConfigurationCallbackInterface {

    private static final String TAG = ImportDataActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        String message;
        // Stays true unless importData hands reporting over to the save dialog; an exception from
        // importData also leaves it true.
        boolean doAlert = true;

        Uri importFileUri;
        Intent intent = getIntent();
        importFileUri = intent.getData();
        // do/while(false) serves as a block that break can leave early; message is set before each
        // exit.
        do {
            if (importFileUri == null) {
                message = "Unable to import configuration";
                break;
            }
            // Configurations keeps the saved files in the app's external files folder
            File rootDir = getExternalFilesDir(null);

            String pathName = importFileUri.getPath();
            // The trailing "/" stops a sibling folder, whose name merely starts with the same
            // text, from matching.
            if (rootDir != null && pathName != null && pathName.startsWith(rootDir.getPath() + "/")) {
                Log.i(TAG, "File already imported");
                message = "File already imported";
                break;
            }

            try {
                Log.i(TAG, "IMPORT DATA");
                doAlert = importData(importFileUri);
            } catch (Exception ex) {
                Log.e(TAG, ex.getLocalizedMessage());
            }
            // This message is shown only when doAlert is still true, that is, after a failure.
            message = "Unable to import configuration";
        } while (false);

        if (doAlert) {
            startMainActivity(message);
        }
    }

    // Returns true when the caller has to report the failure itself
    private boolean importData(Uri importFileUri) {
        String displayName = "";
        String uriScheme = importFileUri.getScheme();
        if (uriScheme.equals("file")) {
            displayName = importFileUri.getLastPathSegment();
            Log.i(TAG, "File Display Name: " + displayName);
        } else if (uriScheme.equals("content")) {
            Cursor cursor = getContentResolver().query(importFileUri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    // getColumnIndexOrThrow throws IllegalArgumentException when the provider has
                    // no display-name column; the name then stays empty.
                    displayName = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
                    Log.i(TAG, "Content Display Name: " + displayName);
                }
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "File name not found");
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        if (displayName == null) {
            displayName = "";
        }
        // Keeps only the last path element, so "a/b/abc.cfg" becomes "abc.cfg".
        displayName = new File(displayName).getName();

        if (displayName.isEmpty() || displayName.equals("..") || displayName.equals(".")) {
            // Fallback for a name with no usable text: "rmu1er_000000".
            displayName = Configurations.PREFIX.toLowerCase() + "_000000";
        }

        // Other schemes are refused only here, after the name lookup, and returning true leaves
        // the failure message to onCreate.
        if (!ContentResolver.SCHEME_CONTENT.equals(uriScheme) && !("file".equals(uriScheme))) {
            Log.e(TAG, "Unrecognized scheme " + uriScheme);
            return true;
        }

        try {
            InputStream inputStream = getContentResolver().openInputStream(importFileUri);
            if (inputStream != null) {
                BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);

                // available() need not be the file's size, so the stream is read to its end
                ByteArrayOutputStream read = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int count;
                while ((count = bufferedInputStream.read(chunk)) > 0) read.write(chunk, 0, count);
                byte[] contents = read.toByteArray();

                Log.d(TAG, "Read " + contents.length + " bytes");
                inputStream.close();

                // Sends the dialog's save result to onFileSaved below.
                Configurations.delegate = this;
                Configurations.showSaveConfigDialog(this, displayName, contents);
            } else {
                Log.e(TAG, "input stream is null");
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return true;
        }

        return false;   // the save dialog reports the result
    }

    void startMainActivity(String message) {
        final Intent mainActivity = new Intent(this, NavMenu.class);
        // CLEAR_TOP closes any activities above an existing NavMenu in the task.
        mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        new AlertDialog.Builder(this)
                .setTitle(message)
                .setPositiveButton("Okay", (DialogInterface dialog, int which) -> {
                    // Let the main activity resume
                    startActivity(mainActivity);
                    // Finishing here keeps this activity out of the back stack.
                    finish();
                })
                .setCancelable(false)
                .create()
                .show();
    }

    @Override
    public void onFileSaved(ConfigurationCallbackErrors error, String filename) {
        String message;
        // ReadFailure and any other value fall through to the generic failure text.
        switch (error) {
            case Success:
                message = "File import success!";
                break;
            case Cancelled:
                message = "File import cancelled";
                break;
            case WriteFailure:
            default:
                message = "Unable to import configuration, try saving the file to your device first and opening it from there.";
                break;
        }
        startMainActivity(message);
    }

    @Override
    public void onFileLoaded(ConfigurationCallbackErrors error, String fileName, byte[] dataBuffer) {
        // NOOP
    }

    @Override
    public void onSendEmail(ConfigurationCallbackErrors error, String fileName, Uri requestUri) {
        // NOOP
    }
}
