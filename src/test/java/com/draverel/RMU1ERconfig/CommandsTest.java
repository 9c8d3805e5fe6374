/*
 * Robolectric tests that drive the RMU1ER Commands screen against an Rmu1erDevice reached through
 * ConnectTest.connect. Each test presses a command button, answers its confirmation, and then
 * polls with Phone.idleUntil until the device's counters or the screen texts show the result.
 * connected() runs before each test: it advertises a fresh device, connects, counts
 * MBP_READ_PARAMS messages in paramReads and opens the screen from the drawer. Assertions check
 * both the app's view of the unit in MBP_STRUCTS.rmu1Status and the device's own fields.
 */
package com.draverel.RMU1ERconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;
import java.util.TimeZone;

/** RMU1ER Commands, each from its button, connected to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CommandsTest extends DeviceTestBase {
    NavMenu navMenu;
    int paramReads;

    @Before
    public void connected() {
        device = new Rmu1erDevice(0).advertise();
        navMenu = ConnectTest.connect(device);
        // Registered after connect, so reads done while connecting are not counted and paramReads
        // starts at zero in each test.
        ConnectTest.onMessage(navMenu, "com.draverel.mbp.MBP_READ_PARAMS", () -> paramReads++);
        assertEquals("RMU1ER Commands", NavMenuTest.openFromDrawer(navMenu, R.id.menu_RMU1_commands));
    }

    /**
     * Clicks the button, waits 300 ms for the confirmation dialog, then answers it yes or no.
     */
    void press(int button, boolean yes) {
        navMenu.findViewById(button).performClick();
        Phone.idle(300);
        StatusScreensTest.answer(yes);
    }

    boolean shows(String text) {
        // Polls for up to 20 s, so a slow multi-step command still passes while a text that never
        // appears fails instead of hanging.
        return Phone.idleUntil(() -> Phone.screenTexts(navMenu).contains(text), 20000);
    }

    @Test
    public void rebootThenPingAndReadTheParametersAgain() {
        press(R.id.rebootBtn, true);
        // The 60 s limit covers the reboot plus the ping and re-read that follow; paramReads
        // reaching 1 shows one fresh parameter read after the reboot.
        assertTrue(Phone.idleUntil(() -> paramReads == 1 && ConnectTest.busyGone(navMenu), 60000));
        assertEquals(1, device.unitReboots);
    }

    @Test
    public void testTransmissionReachesTheUnit() {
        // Answering no must send nothing: the device's counter stays at 0 before the yes path is
        // tried.
        press(R.id.testTransmissionBtn, false);
        Phone.idle(500);
        assertEquals(0, device.testTransmissions);
        press(R.id.testTransmissionBtn, true);
        assertTrue(shows("Sent test transmission successfully."));
        assertTrue(Phone.idleUntil(() -> device.testTransmissions == 1, 10000));
    }

    @Test
    public void setClockWritesThePhonesTimeAndReadsItBack() {
        int before = MBP_STRUCTS.rmu1Status.rtcTime;
        long now = System.currentTimeMillis() / 1000;
        // Precondition: the device starts more than 3000 s away from the phone's clock, so the
        // later under-5 s checks can only pass if the clock was really written.
        assertTrue(Math.abs(before - now) > 3000);      // the unit's clock was an hour behind
        press(R.id.setRmu1ClockBtn, true);
        assertTrue(shows("Set RMU1ER Clock."));
        // Both sides are checked: rmu1Status.rtcTime is the app's read-back and rtcOffsetSeconds
        // is the device's own offset, each within 5 s.
        assertTrue(Phone.idleUntil(() -> Math.abs(MBP_STRUCTS.rmu1Status.rtcTime - System.currentTimeMillis() / 1000) < 5, 20000));
        assertTrue(Math.abs(device.rtcOffsetSeconds) < 5);

        NavMenuTest.openFromDrawer(navMenu, R.id.menu_detailed_status);
        assertTrue(Phone.idleUntil(() -> ConnectTest.busyGone(navMenu), 30000));
        // Forced to UTC so the expected string matches the row carrying the (UTC) suffix whatever
        // the machine's zone; rtcTime is in seconds, hence the * 1000L.
        MBP_STRUCTS.dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String utc = MBP_STRUCTS.dateFormat.format(new Date(MBP_STRUCTS.rmu1Status.rtcTime * 1000L)) + " (UTC)";
        assertTrue(StatusScreensTest.rows(navMenu).contains(utc));
    }

    @Test
    public void accessCodeIsRefusedByTheUnitAndMalformedCodesByTheApp() {
        // the code is typed as text
        navMenu.findViewById(R.id.accessCode).requestFocus();
        Phone.idle(300);
        // The keyboard dialog's edit field has id 0; masking keeps only the input class, so extra
        // flags do not break the comparison.
        TextView code = ShadowDialog.getLatestDialog().findViewById(0);
        assertEquals(android.text.InputType.TYPE_CLASS_TEXT, code.getInputType() & android.text.InputType.TYPE_MASK_CLASS);
        // Three groups instead of five: the app refuses this before anything is sent.
        code.setText("1234-56-789A");
        ShadowDialog.getLatestDialog().findViewById(R.id.saveAndCloseButton).performClick();
        Phone.idle(300);
        assertTrue(shows("Invalid RMU1ER Activation Code"));
        assertTrue(Phone.screenTexts(navMenu).contains("RMU1ER activation code incorrect!\r\n\r\nFormat should be VVVV-WW-XXXX-YYYYYYYY-ZZZZ"));
        StatusScreensTest.answer(true);
        // The shape is right but X is not a hex digit, so the app refuses it too and
        // device.activationCodes stays empty.
        ConfigurationTest.type(navMenu, R.id.accessCode, "1234-56-789A-BCDEFGHX-0123");
        assertTrue(shows("RMU1ER activation code incorrect!\r\n\r\nFormat should be VVVV-WW-XXXX-YYYYYYYY-ZZZZ and only contain 0-9 and A-F characters."));
        StatusScreensTest.answer(true);
        assertEquals(0, device.activationCodes.size());

        // Well formed with a lowercase a, so it is sent and the device rejects it. 1234 fills
        // bytes 0-1, 56 byte 2 and 789a bytes 3-4, so byte 4 of the first code that arrived is
        // 0x9A.
        ConfigurationTest.type(navMenu, R.id.accessCode, "1234-56-789a-BCDEF012-3456");
        assertTrue(shows("RMU1ER rejected activation code. Please try again."));
        assertEquals(3, device.activationCodes.size());
        assertEquals((byte) 0x9A, device.activationCodes.get(0)[4]);
    }

    @Test
    public void capDetectCalibrationWritesTheAutoSetThreshold() {
        navMenu.findViewById(R.id.capDetectCalBtn).performClick();
        Phone.idle(500);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog opens showing the current threshold, 300.
        assertEquals("300", ((TextView) dialog.findViewById(R.id.proximityThreshold)).getText().toString());
        // Raising the device's proximity level and pressing update refreshes the readings shown:
        // 650 proximity and 120 ambient.
        device.proximityLevel = 650;
        dialog.findViewById(R.id.updateReadingsBtn).performClick();
        Phone.idle(300);
        assertEquals("650", ((TextView) dialog.findViewById(R.id.proximityReading)).getText().toString());
        assertEquals("120", ((TextView) dialog.findViewById(R.id.ambientVisibleReading)).getText().toString());
        dialog.findViewById(R.id.autoSetThreshold).performClick();
        Phone.idle(300);
        // In this case auto set puts the threshold 100 above the 650 reading.
        assertEquals("750", ((TextView) dialog.findViewById(R.id.proximityThreshold)).getText().toString());
        dialog.findViewById(R.id.okayButton).performClick();
        Phone.idle(300);
        // OK stores the threshold as a little-endian short at EEPROM offset 0xFE0 and also in
        // rmu1Status.capParam.
        short stored = ByteBuffer.wrap(device.eeprom, 0xFE0, 2).order(ByteOrder.LITTLE_ENDIAN).getShort();
        assertEquals(750, stored);
        assertEquals(750, MBP_STRUCTS.rmu1Status.capParam.capDetectThreshold);

        // typed thresholds: an empty field keeps the last one, and OK takes what is in the field
        navMenu.findViewById(R.id.capDetectCalBtn).performClick();
        Phone.idle(500);
        dialog = ShadowDialog.getLatestDialog();
        TextView threshold = dialog.findViewById(R.id.proximityThreshold);
        threshold.requestFocus();
        threshold.setText("");
        threshold.clearFocus();
        // Clearing the field and leaving it restores the last threshold, 750, instead of keeping
        // an empty value.
        assertEquals("750", threshold.getText().toString());
        threshold.requestFocus();
        threshold.setText("820");
        dialog.findViewById(R.id.okayButton).performClick();
        Phone.idle(300);
        // OK takes the typed 820 straight from the field, even though focus never left it.
        assertEquals(820, ByteBuffer.wrap(device.eeprom, 0xFE0, 2).order(ByteOrder.LITTLE_ENDIAN).getShort());
    }

    @Test
    public void aCommandTheUnitLeavesUnansweredIsReportedAsAnError() {
        // With the unit unpowered the command goes unanswered, so the error names command 0x20 and
        // the success text never appears.
        device.unitPowered = false;
        press(R.id.testTransmissionBtn, true);
        assertTrue(Phone.idleUntil(() -> Phone.screenTexts(navMenu).contains("Unable to send command 0x20"), 30000));
        assertFalse(Phone.screenTexts(navMenu).contains("Sent test transmission successfully."));
    }

    @Test
    public void aUnitSilentAfterItsRebootIsReportedOnceTheScreenIsLeft() {
        press(R.id.rebootBtn, true);
        assertTrue(Phone.idleUntil(() -> device.unitReboots == 1, 20000));
        device.unitPowered = false;
        RMU1ERCommands screen = (RMU1ERCommands) navMenu.activeFragment;
        // A ping count above zero shows the screen has started checking on the rebooted unit
        // before it is left.
        assertTrue(Phone.idleUntil(() -> screen.pingTries > 0, 20000));
        NavMenuTest.openFromDrawer(navMenu, R.id.menu_application_settings);
        // Leaving for another screen does not drop the pending check: the power-off report still
        // appears, given up to 90 s.
        assertTrue(Phone.idleUntil(() -> Phone.screenTexts(navMenu).contains("RMU1ER Powered off"), 90000));
    }
}
