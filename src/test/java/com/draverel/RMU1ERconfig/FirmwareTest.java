package com.draverel.RMU1ERconfig;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.util.TreeMap;

/** Firmware updates offered after the initial read, each run against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {
    Rmu1erDevice device;

    @Before
    public void fresh() {
        MBP_STRUCTS.rmu1Status = new Rmu1Status();
        Mbp.updatingFw = false;
        Phone.grantPermissions();
    }

    @After
    public void off() {
        Phone.shutDown();
        if (device != null) device.powerOff();
    }

    static byte[] asset(String name) throws IOException {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
            byte[] all = new byte[in.available()];
            assertEquals(all.length, in.read(all));
            return all;
        }
    }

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
        StatusJobsTest.answer(true);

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
        StatusJobsTest.answer(true);

        assertTrue(Phone.idleUntil(() -> MBP_STRUCTS.rmu1Status.le910AppValid && ConnectTest.busyGone(navMenu), 60000));
        byte[] image = asset("LE910NVM.bin");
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
        NavMenu navMenu = Phone.launch().get();
        navMenu.findViewById(R.id.connectBtn).performClick();
        assertTrue(Phone.idleUntil(() -> navMenu.getSupportFragmentManager().findFragmentByTag("ShowDevices") != null, 30000));
        ((android.app.AlertDialog) ((androidx.fragment.app.DialogFragment) navMenu.getSupportFragmentManager()
                .findFragmentByTag("ShowDevices")).getDialog()).getListView().performItemClick(null, 0, 0);
        assertTrue(asked(navMenu, "No RMU1ER Detected"));
        StatusJobsTest.answer(true);

        assertTrue(Phone.idleUntil(() -> MBP_STRUCTS.rmu1Status.appVersion == 106 && ConnectTest.busyGone(navMenu)
                && "1.06".equals(ConnectTest.text(navMenu, R.id.baseFirmwareValue)), 120000));
        assertFalse(device.unitInBoot);
        byte[] image = asset("rmu1er.bin");
        assertArrayEquals(image, stored(device.flash, 0x08008000, image.length));
    }
}
