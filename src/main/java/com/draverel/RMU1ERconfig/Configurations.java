/*
 * Stores and retrieves configuration byte blobs as .cfg files in the app's external files
 * directory, using AlertDialogs. showSaveConfigDialog asks for a name, checks it against
 * configNames to confirm an overwrite, and then saveConfig writes the bytes. showLoadConfigDialog
 * lists configNames and reads the chosen file through loadFile. Results go to the shared static
 * delegate, so a caller must assign it before opening either dialog. The dialogs work with names
 * without ".cfg", and the extension is added again before the file is touched.
 */
package com.draverel.RMU1ERconfig;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.LinkedList;

public class Configurations {
    private static final String TAG = Configurations.class.getSimpleName();

    private final static int MAGIC_KEY_FOR_FILES_UDL1  = 0x33554D52;
    private final static int MAGIC_KEY_FOR_FILES_RMU3  = 0x33554D52;
    private final static int MAGIC_KEY_FOR_FILES_RMU1  = 0x324C4475;
    private final static int MAGIC_KEY_FOR_FILES_UDL2  = 0x324C4475;
    private final static int MAGIC_KEY_FOR_FILES_UGI1  = 0x324C4475;
    private final static int MAGIC_KEY_FOR_FILES_RMU1ER= 0x324C4475;
    private final static int MAGIC_KEY_FOR_FILES_RMU2  = 0x554D524D;

    static final String CONFIG_FOLDER_NAME = "/Draverel Data/RMU1ER Config/";
    static final String PREFIX = "RMU1ER";
    static final int VERSION_KEY_FOR_FILES = 0;
    static final int MAGIC_KEY_FOR_FILES = 0x324C4475;


    /**
     * Static and shared: whichever caller assigned it last receives the save and load callbacks,
     * and a null value throws at the first callback.
     */
    static ConfigurationCallbackInterface delegate;

    static void showSaveConfigDialog(FragmentActivity fragmentActivity, String additionalPrefix, byte[] contents) {
        final LayoutInflater inflater = LayoutInflater.from(fragmentActivity);
        final View dialogView = inflater.inflate(R.layout.text_input_dialog, null);

        // Initialize the text box with current text & cursor at the end
        EditText editText = dialogView.findViewById(R.id.editText);
        // The text box shows the name without its extension, so "abc.cfg" becomes "abc", while
        // "abc" is shown unchanged; the cursor is then placed after the last character.
        String currentFileName = additionalPrefix.endsWith(".cfg") ? additionalPrefix.substring(0, additionalPrefix.length() - 4) : additionalPrefix;
        editText.setText(currentFileName);
        editText.setSelection(editText.getText().length());

        // Set the label
        TextView textView = dialogView.findViewById(R.id.textView);
        textView.setText(R.string.configuration_name);

        final AlertDialog createDialog = new AlertDialog.Builder(fragmentActivity)
                .setView(dialogView)
                .setCancelable(false)
                .setTitle("Save configuration")
                .setPositiveButton("Okay", null)
                .setNegativeButton("Cancel", (DialogInterface dialog1, int which) -> {
                    // Cancelling reports the name as it was passed in, which may still end in
                    // ".cfg".
                    delegate.onFileSaved(ConfigurationCallbackErrors.Cancelled, additionalPrefix);
                    dialog1.cancel();
                })
                .create();
        // The positive button was created with no listener and gets its handler here, once the
        // dialog is shown. A click handled this way does not dismiss the dialog on its own, so it
        // stays open when the user declines an overwrite.
        createDialog.setOnShowListener((DialogInterface dialog) -> {
            Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);

            button.setOnClickListener((View view) -> {
                String fileNameWithExtension = editText.getText().toString();
                String fileName = fileNameWithExtension.endsWith(".cfg") ? fileNameWithExtension.substring(0, fileNameWithExtension.length() - 4) : fileNameWithExtension;
                // Both sides have ".cfg" removed, so typing "abc" or "abc.cfg" matches an existing
                // abc.cfg. The comparison is case-sensitive.
                if (Arrays.asList(configNames(fragmentActivity)).contains(fileName)) {
                    new AlertDialog.Builder(fragmentActivity)
                            .setTitle("Overwrite configuration?")
                            .setMessage("Configuration " + fileNameWithExtension + " is already saved to this device. Would you like to overwrite it?")
                            .setCancelable(false)
                            .setPositiveButton("Okay", (DialogInterface dialog1, int which) -> {
                                // Only this confirmed path passes overwrite as true; the outer
                                // dialog is closed from inside the inner dialog's handler.
                                saveConfig(fragmentActivity, fileName, contents, true);
                                createDialog.dismiss();
                            })
                            .setNegativeButton("Cancel", null)
                            .create()
                            .show();
                } else {
                    saveConfig(fragmentActivity, fileName, contents, false);
                    createDialog.dismiss();
                }
            });
        });
        createDialog.show();
    }

    static void showNoConfigFound(FragmentActivity fragmentActivity) {
        new AlertDialog.Builder(fragmentActivity)
                .setCancelable(false)
                .setTitle("No configuration files found")
                .setPositiveButton("Okay", null)
                .create()
                .show();
    }

    static void showLoadConfigDialog(FragmentActivity fragmentActivity) {
        // Check the storage permission before accessing any configs
        if (ContextCompat.checkSelfPermission(fragmentActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(fragmentActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why the permission is needed
                Log.e(TAG, "Need read storage permission");
                ((NavMenu) fragmentActivity).okayScreen.start("Need STORAGE permission", "To read any config files, please allow the app STORAGE permissions to your device.");
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(fragmentActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            }
        }

        final String[] names = configNames(fragmentActivity);

        // A missing storage directory, an empty one, or one with no readable .cfg files all give
        // an empty array and lead to the information dialog.
        if (names.length == 0) {
            showNoConfigFound(fragmentActivity);
        } else {
            new AlertDialog.Builder(fragmentActivity)
                    .setTitle("Load configuration")
                    .setCancelable(false)
                    .setItems(names, (DialogInterface dialog, int which) -> {
                        Log.d(TAG, "Selected " + names[which]);
                        // loadFile returns null on any read error, which is reported as
                        // ReadFailure; the delegate receives the contents in both cases.
                        byte[] contents = Configurations.loadFile(fragmentActivity, names[which]);
                        delegate.onFileLoaded(contents != null ? ConfigurationCallbackErrors.Success : ConfigurationCallbackErrors.ReadFailure, names[which], contents);
                    })
                    .setNegativeButton("Cancel", (DialogInterface dialog, int id) -> dialog.cancel())
                    .create()
                    .show();
        }
    }

    private static void saveConfig(FragmentActivity fragmentActivity, String fileName, byte[] contents, boolean overwrite) {
        // array() on a wrapped buffer returns the contents array itself, so exactly the caller's
        // bytes are written; the byte order setting leaves them unchanged.
        ByteBuffer buffer = ByteBuffer.wrap(contents);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        File path = fragmentActivity.getExternalFilesDir(null);
        // The extension is added only when it is missing, so "abc" and "abc.cfg" both end up as
        // abc.cfg.
        if (!fileName.endsWith(".cfg")) fileName += ".cfg";

        File file = new File(path, fileName);
        try {
            // This check runs before any file is created, and rejects names that resolve outside
            // the storage folder, such as "../abc" or "sub/abc".
            if (!isInFolder(path, file)) {
                Log.e(TAG, "File name must not leave the configuration folder");
                delegate.onFileSaved(ConfigurationCallbackErrors.WriteFailure, fileName);
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
            delegate.onFileSaved(ConfigurationCallbackErrors.WriteFailure, fileName);
            return;
        }
        // An existing file is left untouched unless overwrite was confirmed.
        if (file.exists() && !overwrite) {
            Log.e(TAG, "File already exists, and not overwriting!");
            return;
        }
        if (!file.exists()) {
            try {
                boolean files = file.createNewFile();
                if (files) {
                    Log.i(TAG, "Created new file " + fileName);
                } else {
                    Log.e(TAG, "Unable to create the file");
                    delegate.onFileSaved(ConfigurationCallbackErrors.WriteFailure, fileName);
                    return;
                }
            } catch (IOException e) {
                e.printStackTrace();
                delegate.onFileSaved(ConfigurationCallbackErrors.WriteFailure, fileName);
                return;
            }
        }
        // Passing false opens the file in truncate mode, so an overwritten file ends up exactly
        // contents.length bytes long.
        try (OutputStream stream = new FileOutputStream(file, false)) {
            stream.write(buffer.array());
            stream.flush();
        } catch (IOException e) {
            e.printStackTrace();
            delegate.onFileSaved(ConfigurationCallbackErrors.WriteFailure, fileName);
            return;
        }
        Log.i(TAG, "Configuration write success");
        delegate.onFileSaved(ConfigurationCallbackErrors.Success, fileName);
    }

    /**
     * Both paths are made canonical, which resolves ".." and symbolic links. The file passes only
     * when its direct parent is the folder itself, so a subfolder also fails. A null folder falls
     * back to the canonical form of the current directory.
     */
    private static boolean isInFolder(File folder, File file) throws IOException {
        File base = (folder != null ? folder : new File("")).getCanonicalFile();
        File parent = file.getCanonicalFile().getParentFile();
        return base.equals(parent);
    }

    static String[] configNames(FragmentActivity fragmentActivity) {
        // find all readable .cfg files in the directory
        File path = fragmentActivity.getExternalFilesDir(null);

        // getExternalFilesDir returns null when the storage is unavailable
        File[] files = path != null ? path.listFiles((File pathname) -> pathname.canRead() && pathname.getName().endsWith(".cfg")) : null;

        LinkedList<String> list = new LinkedList<>();
        if (files != null) {
            // Because of the filter, every name ends in ".cfg", so dropping the last four
            // characters leaves the bare name; "abc.cfg" gives "abc".
            for (File file : files) {
                // Strip off the .cfg
                list.add(file.getName().substring(0, file.getName().length() - 4));
            }
        }
        String[] names = list.toArray(new String[]{});
        // Sorts while ignoring case, so "beta", "Alpha" becomes "Alpha", "beta".
        Arrays.sort(names, (String lhs, String rhs) -> lhs.toLowerCase().compareTo(rhs.toLowerCase()));
        return names;
    }

    private static byte[] loadFile(FragmentActivity fragmentActivity, String fileName) {
        File path = fragmentActivity.getExternalFilesDir(null);
        // Accepts a name with or without the extension.
        final String fullName = fileName.endsWith(".cfg") ? fileName : fileName + ".cfg";

        FileInputStream inputStream;

        File file = new File(path, fullName);

        // The buffer holds at most 0x19000 (102400) bytes. The loop reads 128-byte chunks while
        // available() reports data, and each chunk is trimmed to the count actually read before it
        // is stored.
        ByteBuffer buffer = ByteBuffer.allocate(0x19000);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        try {
            if (!file.canRead()) {
                Log.e(TAG, "Unable to read file");
                return null;
            }
            inputStream = new FileInputStream(file);
            while (inputStream.available() > 0) {
                byte[] chunk = new byte[128];
                int len = inputStream.read(chunk);
                chunk = Arrays.copyOf(chunk, len);
                buffer.put(chunk);
            }
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "File not found");
            return null;
        }

        // After the loop, position() equals the number of bytes stored, so only the range 0 to
        // position() is passed to MBP_STRUCTS.subByteBufferOf, and its array is returned. An empty
        // file gives position 0.
        return MBP_STRUCTS.subByteBufferOf(buffer, 0, buffer.position()).array();
    }
}
