/*
 * Robolectric tests for saving, loading, emailing and importing configuration files. Each test
 * runs against a freshly connected device, with row 9 of the Configuration list already opened.
 * pick() clicks a button and chooses a file by name from the list dialog it shows. write() puts
 * raw bytes into the app's external files folder as name.cfg, the folder that save writes to and
 * load reads from. Corrupt files are built from composeConfigData with one byte flipped. The
 * import test serves its file through MailAttachments, a ContentProvider under a mail-like
 * authority, and also through a pipe that delivers its bytes late.
 */
package com.draverel.RMU1ERconfig;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.file.Files;

/** Save/Load Configuration: save, load, a corrupt file, email, and an import from another app. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationFilesTest extends DeviceTestBase {
    NavMenu navMenu;

    @Before
    public void connected() {
        device = new Rmu1erDevice(0).advertise();
        navMenu = ConnectTest.connect(device);
        NavMenuTest.openFromDrawer(navMenu, R.id.menu_configuration);
        // Row 9 opens the screen holding the save, load and email buttons the tests press.
        ConfigurationTest.tapRow(navMenu, 9);
    }

    void pick(int button, String name) {
        navMenu.findViewById(button).performClick();
        Phone.idle(300);
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        // Walks the adapter for the entry equal to name and clicks it; if no entry matches,
        // nothing is clicked and the test's later checks fail.
        for (int i = 0; i < list.getListView().getAdapter().getCount(); i++)
            if (name.equals(list.getListView().getAdapter().getItem(i)))
                list.getListView().performItemClick(null, i, i);
        Phone.idle(300);
    }

    @Test
    public void savedConfigurationLoadsBack() {
        Rmu1Status status = MBP_STRUCTS.rmu1Status;
        // A value the device does not hold, so a successful load must bring 55 back after the
        // reset below.
        status.paramData.erProbeThicknessMil = 55f;
        navMenu.findViewById(R.id.saveConfigurationToFile).performClick();
        Phone.idle(300);
        // The suggested name, rmu1er_123456, is shown for confirmation before saving.
        assertTrue(Phone.screenTexts(navMenu).contains("rmu1er_123456"));
        StatusScreensTest.answer(true);
        assertTrue(Phone.screenTexts(navMenu).contains("File save success"));
        // The file lands in getExternalFilesDir(null) with a .cfg extension, the same folder that
        // write() fills for the load tests.
        assertTrue(new File(navMenu.getExternalFilesDir(null), "rmu1er_123456.cfg").exists());
        StatusScreensTest.answer(true);

        // a second save under the same name asks first
        navMenu.findViewById(R.id.saveConfigurationToFile).performClick();
        Phone.idle(300);
        StatusScreensTest.answer(true);
        // Saving under an existing name prompts first; answering no declines the overwrite.
        assertTrue(Phone.screenTexts(navMenu).contains("Overwrite configuration?"));
        StatusScreensTest.answer(false);

        // paramData becomes a copy of originalParamData, dropping the 55, so only the load can
        // restore it.
        status.paramData = new MBP_STRUCTS.T_PARAM_PARAMETERS(status.originalParamData);
        pick(R.id.loadConfigurationFromFile, "rmu1er_123456");
        assertTrue(Phone.screenTexts(navMenu).contains("File load success"));
        assertEquals(55f, MBP_STRUCTS.rmu1Status.paramData.erProbeThicknessMil, 0f);
        navMenu.onBackPressed();
        Phone.idle(500);
        // The loaded values differ from what was read from the unit, so after going back the label
        // reports a mismatch.
        assertEquals("Configuration does not match the RMU1ER", ConfigurationTest.label(navMenu));
    }

    void write(String name, byte[] contents) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(navMenu.getExternalFilesDir(null), name + ".cfg"))) {
            out.write(contents);
        }
    }

    @Test
    public void corruptFilesAreRefused() throws IOException {
        // One flip at byte 0 targets the file's leading bytes and one at byte 100 its body, named
        // for the magic and checksum checks each is meant to trip.
        byte[] wrongMagic = MBP_STRUCTS.rmu1Status.composeConfigData();
        wrongMagic[0] ^= 0x55;
        write("magic", wrongMagic);
        byte[] badChecksum = MBP_STRUCTS.rmu1Status.composeConfigData();
        badChecksum[100] ^= 0x01;
        write("checksum", badChecksum);
        MBP_STRUCTS.rmu1Status.paramData.erProbeThicknessMil = 66f;

        pick(R.id.loadConfigurationFromFile, "magic");
        assertTrue(Phone.screenTexts(navMenu).contains("File parsing error"));
        // A bad-magic file leaves paramData untouched: the 66 set before the load survives.
        assertEquals(66f, MBP_STRUCTS.rmu1Status.paramData.erProbeThicknessMil, 0f);
        StatusScreensTest.answer(true);

        pick(R.id.loadConfigurationFromFile, "checksum");
        assertTrue(Phone.screenTexts(navMenu).contains("File parsing error"));
        // A bad-checksum file instead leaves paramData equal to a fresh T_PARAM_PARAMETERS, so the
        // 66 is gone.
        assertEquals(0, MBP_STRUCTS.rmu1Status.paramData.compareTo(new MBP_STRUCTS.T_PARAM_PARAMETERS()));
    }

    @Test
    public void emailSharesTheFileThroughTheProvider() {
        navMenu.findViewById(R.id.saveConfigurationToFile).performClick();
        Phone.idle(300);
        StatusScreensTest.answer(true);
        StatusScreensTest.answer(true);

        pick(R.id.emailConfiguration, "rmu1er_123456");
        // With no activity resolving ACTION_SEND for text/cfg, the app reports that no email
        // account was found instead of starting anything.
        assertTrue(Phone.screenTexts(navMenu).contains("Unable to send email, no email account found."));
        StatusScreensTest.answer(true);

        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "Compose";
        // Registering a resolver entry for that exact intent is enough for the app to start a
        // chooser.
        shadowOf(navMenu.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/cfg"), mail);
        pick(R.id.emailConfiguration, "rmu1er_123456");
        Intent chooser = shadowOf(navMenu).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/cfg", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is shared as a content URI under the app's provider authority, not as a file
        // path.
        assertEquals("content", stream.getScheme());
        assertEquals("com.draverel.RMU1ERconfig.provider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("/rmu1er_123456.cfg"));
        assertEquals("RMU1ER Configuration rmu1er_123456.cfg", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void importStoresTheFileForLoading() throws IOException {
        // A non-default schedule, 6, is baked into the imported file so the later load can be told
        // apart from the 1 set before it.
        MBP_STRUCTS.rmu1Status.paramData.reportSchedule = 6;
        byte[] contents = MBP_STRUCTS.rmu1Status.composeConfigData();
        try (FileOutputStream out = new FileOutputStream(new File(navMenu.getCacheDir(), "from_mail.cfg"))) {
            out.write(contents);
        }
        // The attachment sits in the cache dir and is served under another authority.
        Robolectric.setupContentProvider(MailAttachments.class, "com.example.mail.attachments");
        ImportDataActivity importer = Robolectric.buildActivity(ImportDataActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.example.mail.attachments/from_mail.cfg"))).setup().get();
        Phone.idle(300);
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(name.findViewById(R.id.editText));
        // The name dialog proposes the display name without its .cfg extension.
        assertEquals("from_mail", ((android.widget.EditText) name.findViewById(R.id.editText)).getText().toString());
        StatusScreensTest.answer(true);
        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("File import success!", shadowOf(result).getTitle().toString());
        StatusScreensTest.answer(true);
        // After the success dialog, the importer finishes and starts NavMenu.
        assertTrue(importer.isFinishing());
        assertEquals(NavMenu.class.getName(), shadowOf(importer).getNextStartedActivity().getComponent().getClassName());

        File stored = new File(navMenu.getExternalFilesDir(null), "from_mail.cfg");
        assertArrayEquals(contents, Files.readAllBytes(stored.toPath()));
        // the stored copy opened again is already imported
        Robolectric.buildActivity(ImportDataActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(stored))).setup();
        Phone.idle(300);
        assertEquals("File already imported", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        StatusScreensTest.answer(true);

        MBP_STRUCTS.rmu1Status.paramData.reportSchedule = 1;
        pick(R.id.loadConfigurationFromFile, "from_mail");
        assertEquals(6, MBP_STRUCTS.rmu1Status.paramData.reportSchedule);
        assertFalse(Phone.screenTexts(navMenu).contains("File parsing error"));

        // an attachment still downloading: none of it is available when the import starts reading
        Uri downloading = Uri.parse("content://com.example.mail.attachments/downloading.cfg");
        PipedInputStream download = new PipedInputStream();
        PipedOutputStream network = new PipedOutputStream(download);
        // The writer waits 200 ms before sending, so the import's first read blocks on the pipe;
        // closing the stream in try-with-resources gives the reader its end of file.
        new Thread(() -> {
            try (PipedOutputStream out = network) {
                Thread.sleep(200);
                out.write(contents);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
        // The shadow resolver hands this stream to whoever opens the URI.
        shadowOf(navMenu.getContentResolver()).registerInputStream(downloading, download);
        Robolectric.buildActivity(ImportDataActivity.class, new Intent(Intent.ACTION_VIEW, downloading)).setup();
        Phone.idle(300);
        StatusScreensTest.answer(true);
        assertEquals("File import success!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        StatusScreensTest.answer(true);
        // The stored copy matches the delayed data byte for byte, so the import read the whole
        // stream.
        assertArrayEquals(contents, Files.readAllBytes(new File(navMenu.getExternalFilesDir(null), "downloading.cfg").toPath()));
    }

    /** A mail app's attachment provider: serves a file from its own folder (the app's cache here) under its name. */
    public static class MailAttachments extends ContentProvider {
        @Override public boolean onCreate() { return true; }

        /**
         * Answers only a DISPLAY_NAME column holding the URI's last segment, which the import test
         * expects as the proposed file name.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{uri.getLastPathSegment()});
            return cursor;
        }

        /**
         * Maps the URI's last segment to a file in the cache dir, read only; a missing file throws
         * FileNotFoundException.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }
}
