/*
 * Runs each firmware update the app offers after the initial read. It checks the bytes the device
 * object ends up holding against the app's asset images, along with the versions read back. Each
 * test configures an Rmu1erDevice so that a prompt appears, waits for that prompt by its title and
 * answers it through StatusScreensTest.answer. It then waits on ConnectTest's initialReads counter
 * and busy screen to know that the update and the re-read are done. The last test calls Mbp's
 * image checks directly, with one part of the image broken at a time.
 */
package com.draverel.RMU1ERconfig;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.util.TreeMap;

/** Firmware updates offered after the initial read, each run against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareTest extends DeviceTestBase {

    /**
     * Sizes the buffer from available(), and the assertion then requires a single read to fill it,
     * so a short read fails the test instead of returning a partly filled image.
     */
    static byte[] asset(String name) throws IOException {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
            byte[] all = new byte[in.available()];
            assertEquals(all.length, in.read(all));
            return all;
        }
    }

    /**
     * Copies length bytes starting at base out of an address-to-byte map, reading any address
     * never written as 0xFF. For example, base 0x10 and length 3 with only 0x11 written gives
     * 0xFF, that byte, 0xFF.
     */
    static byte[] stored(TreeMap<Integer, Byte> memory, int base, int length) {
        byte[] out = new byte[length];
        for (int i = 0; i < length; i++) out[i] = memory.getOrDefault(base + i, (byte) 0xFF);
        return out;
    }

    static boolean asked(NavMenu navMenu, String title) {
        return Phone.idleUntil(() -> Phone.screenTexts(navMenu).contains(title), 20000);
    }

    @Test
    public void outdatedUnitIsUpdatedAndReportsTheNewVersion() throws IOException {
        device = new Rmu1erDevice(0);
        device.unitAppVersion = 105;
        device.advertise();
        NavMenu navMenu = ConnectTest.connect(device);
        assertTrue(asked(navMenu, "Update RMU1ER Firmware"));
        StatusScreensTest.answer(true);

        // initialReads has counted since connect, so 2 means the first read plus the read after
        // the update.
        assertTrue(Phone.idleUntil(() -> ConnectTest.initialReads == 2 && ConnectTest.busyGone(navMenu), 120000));
        byte[] image = asset("rmu1er.bin");
        assertArrayEquals(image, stored(device.flash, 0x08008000, image.length));
        assertEquals(106, MBP_STRUCTS.rmu1Status.appVersion);
        assertEquals("1.06", ConnectTest.text(navMenu, R.id.baseFirmwareValue));
        assertFalse(Phone.screenTexts(navMenu).contains("Update RMU1ER Firmware"));
    }

    @Test
    public void radioFirmwareIsWrittenToTheDataFlash() throws IOException {
        device = new Rmu1erDevice(0);
        device.radioType = 2;
        device.advertise();
        NavMenu navMenu = ConnectTest.connect(device);
        assertFalse(MBP_STRUCTS.rmu1Status.le910AppValid);
        assertTrue(asked(navMenu, "Update RMU1ER Radio Firmware"));
        StatusScreensTest.answer(true);

        // not the busy screen: a one-chunk write ends before its restyled screen starts, which then waits out its timeout
        assertTrue(Phone.idleUntil(() -> MBP_STRUCTS.rmu1Status.le910AppValid, 60000));
        byte[] image = asset("LE910NVM.bin");
        // The radio image is compared in dataFlash from LE910_FIRMWARE_APPUPDHEADER_BASE, and the
        // version read back must be 200 with no further radio update needed.
        assertArrayEquals(image, stored(device.dataFlash, MBP_STRUCTS.LE910_FIRMWARE_APPUPDHEADER_BASE, image.length));
        assertEquals(200, MBP_STRUCTS.rmu1Status.le910AppVersion);
        assertFalse(navMenu.mBTService.mMbp.Le910NeedsUpdate());
    }

    @Test
    public void unitStuckInBootModeIsRecoveredByAnUpdate() throws IOException {
        device = new Rmu1erDevice(1);
        device.unitInBoot = true;
        device.unitAppVersion = 0;
        device.advertise();
        // Scans without ConnectTest.connect, because that helper waits for a finished initial
        // read, while this test first waits for the "No RMU1ER Detected" prompt.
        NavMenu navMenu = ConnectTest.countInitialReads(Phone.launch().get());
        ConnectTest.scanForProgrammers(navMenu).getListView().performItemClick(null, 0, 0);
        assertTrue(asked(navMenu, "No RMU1ER Detected"));
        StatusScreensTest.answer(true);

        // Exactly one read is expected: none before the recovery update and one after it.
        assertTrue(Phone.idleUntil(() -> ConnectTest.initialReads == 1 && ConnectTest.busyGone(navMenu), 120000));
        assertFalse(device.unitInBoot);
        assertEquals(106, MBP_STRUCTS.rmu1Status.appVersion);
        assertEquals("1.06", ConnectTest.text(navMenu, R.id.baseFirmwareValue));
        byte[] image = asset("rmu1er.bin");
        assertArrayEquals(image, stored(device.flash, 0x08008000, image.length));
    }

    /**
     * Shared body for the two programmer updates. type picks the Rmu1erDevice variant, title the
     * expected prompt, assetName and base where the image must land in pgmImage, and newVersion
     * the version expected afterwards.
     */
    void programmerUpdate(int type, String title, String assetName, int base, int newVersion) throws IOException {
        device = new Rmu1erDevice(type);
        // Starting two below the target, for example 102 for 104, leaves the programmer out of
        // date so that the prompt appears.
        device.pgmAppVersion = newVersion - 2;
        device.advertise();
        NavMenu navMenu = ConnectTest.connect(device);
        assertTrue(asked(navMenu, title));
        StatusScreensTest.answer(true);

        // the programmer reboots, drops the link, and the app finds it again and reads it afresh
        assertTrue(Phone.idleUntil(() -> ConnectTest.initialReads == 2 && ConnectTest.busyGone(navMenu), 150000));
        assertEquals(newVersion, MBP_STRUCTS.rmu1Status.pgmAppVersion);
        // Builds the expected label: 112 gives 112/100 = 1 and 112%100 = 12, "1.12"; 104 gives
        // "1.04".
        assertEquals(String.format("%d.%02d", newVersion / 100, newVersion % 100), ConnectTest.text(navMenu, R.id.pgmFirmwareValue));
        assertTrue(navMenu.mBTService.isConnected());
        byte[] image = asset(assetName);
        assertArrayEquals(image, stored(device.pgmImage, base, image.length));
    }

    @Test
    public void outdatedRmu1pgmIsUpdatedAndReconnected() throws IOException {
        programmerUpdate(0, "Update RMU1PGM Firmware", "rmu1pgm_104.bin", 134447104, 104);
    }

    @Test
    public void outdatedRmu123pgmIsUpdatedAndReconnected() throws IOException {
        programmerUpdate(1, "Update RMU123PGM Firmware", "rmu3pgm_112.bin", 134742016, 112);
    }

    @Test
    public void refusedPromptsMoveOnAndTheSettingsTurnThemOff() {
        device = new Rmu1erDevice(0);
        // Both versions are below the ones on offer, so two prompts come in turn: the programmer's
        // first, then the unit's.
        device.pgmAppVersion = 102;
        device.unitAppVersion = 104;
        device.advertise();
        NavMenu navMenu = ConnectTest.connect(device);
        assertTrue(asked(navMenu, "Update RMU1PGM Firmware"));
        StatusScreensTest.answer(false);
        assertTrue(asked(navMenu, "Update RMU1ER Firmware"));
        StatusScreensTest.answer(false);
        assertTrue(navMenu.mBTService.isConnected());
        assertEquals(104, device.unitAppVersion);

        // with both prompts switched off in Application Settings, the next connection asks nothing
        navMenu.findViewById(R.id.connectBtn).performClick();
        assertTrue(Phone.idleUntil(() -> !navMenu.mBTService.isConnected(), 10000));
        NavMenuTest.openFromDrawer(navMenu, R.id.menu_application_settings);
        // Both switches start checked, so one tap each turns both prompts off.
        navMenu.findViewById(R.id.promptRmu1PgmFwUpdatesSwitch).performClick();
        navMenu.findViewById(R.id.promptRmu1FwUpdatesSwitch).performClick();
        NavMenuTest.openFromDrawer(navMenu, R.id.menu_bluetooth_connection);
        ConnectTest.scanForProgrammers(navMenu).getListView().performItemClick(null, 0, 0);
        // The counter was reset only in connect and is not reset here, so the second connection
        // brings it to 2.
        assertTrue(Phone.idleUntil(() -> ConnectTest.initialReads == 2 && ConnectTest.busyGone(navMenu), 60000));
        Phone.idle(1000);
        assertFalse(Phone.screenTexts(navMenu).contains("Update RMU1PGM Firmware"));
        assertFalse(Phone.screenTexts(navMenu).contains("Update RMU1ER Firmware"));
    }

    /** Runs Mbp's RMU1ER install on the given image in place of the asset; returns the error it reports. */
    static String install(Mbp mbp, byte[] image) throws Exception {
        java.nio.ByteBuffer buffer = java.nio.ByteBuffer.wrap(image).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // Puts the buffer, and a header parsed from it, into Mbp's private rmu1ERFwBuffer and
        // rmu1ERFwHeader by reflection, so Rmu1UpdateFirmware checks this image instead of the one
        // loaded from assets.
        java.lang.reflect.Field field = Mbp.class.getDeclaredField("rmu1ERFwBuffer");
        field.setAccessible(true);
        field.set(mbp, buffer);
        field = Mbp.class.getDeclaredField("rmu1ERFwHeader");
        field.setAccessible(true);
        field.set(mbp, new MBP_STRUCTS.T_FIRMWARE_HEADER(buffer));
        final String[] error = {null};
        RuntimeEnvironment.getApplication().registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, android.content.Intent intent) {
                error[0] = intent.getStringExtra(MBP_STRUCTS.EXTRA_MESSAGE);
            }
        }, new android.content.IntentFilter(MBP_STRUCTS.ACTION_MBP_ERROR));
        mbp.Rmu1UpdateFirmware();
        // The wait's result is ignored; if no error has come, null is returned and the caller's
        // assertEquals fails on it.
        Phone.idleUntil(() -> error[0] != null, 5000);
        return error[0];
    }

    @Test
    public void headerChecksRefuseABadImage() throws Exception {
        Mbp mbp = org.robolectric.Robolectric.buildService(BTService.class).create().get().mMbp;
        mbp.loadFwHeader(RuntimeEnvironment.getApplication().getAssets());
        byte[] image = asset("rmu1er.bin");

        byte[] badSignature = image.clone();
        // Each copy changes one thing and expects its own message: bit 0 of byte 0 for the
        // signature, byte 20 for the header checksum, four extra bytes for the size, and byte 600
        // for the image checksum.
        badSignature[0] ^= 1;
        assertEquals("Bad signature in firmware image!", install(mbp, badSignature));
        byte[] badHeader = image.clone();
        badHeader[20] ^= 1;
        assertEquals("Bad header checksum in firmware image!", install(mbp, badHeader));
        byte[] badLength = java.util.Arrays.copyOf(image, image.length + 4);
        assertEquals("Incorrect firmware image size!", install(mbp, badLength));
        byte[] badImage = image.clone();
        badImage[600] ^= 1;
        assertEquals("Checksum error in firmware image", install(mbp, badImage));
    }
}
