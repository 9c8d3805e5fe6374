/*
 * Robolectric tests and shared helpers for the Configuration screen and its sub-screens;
 * CommandsTest and ConfigurationFilesTest reuse tapRow, type and label. Each test connects a fresh
 * device and edits MBP_STRUCTS.rmu1Status.paramData through the screens. It then checks
 * rmu1Status, or the device's EEPROM as decoded by stored(). The list's top items are the read,
 * write and reset buttons, and item 3 carries the match label.
 */
package com.draverel.RMU1ERconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.ListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Configuration: read, edit on each kind of sub-screen, reset to defaults, write and read back. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest extends DeviceTestBase {

    static ListView list(NavMenu navMenu) {
        // Assumes the active fragment is a ListFragment; on any other screen the cast throws
        // ClassCastException.
        return ((ListFragment) navMenu.activeFragment).getListView();
    }

    /** Taps the list row whose item carries the given number (MeasurementsTableView) or at the position. */
    static void tapRow(NavMenu navMenu, int position) {
        // Passes the position as both position and id; the 500 ms idle lets the next screen open.
        list(navMenu).performItemClick(null, position, position);
        Phone.idle(500);
    }

    static void tapNumbered(NavMenu navMenu, int number) {
        ListView list = list(navMenu);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((Bundle) list.getAdapter().getItem(i)).getInt(CustomListAdapter.BUNDLE_KEY_NUMBER, -1) == number) {
                tapRow(navMenu, i);
                return;
            }
    }

    /** Taps one of the three buttons at the top of the Configuration list (0 read, 1 write, 2 reset). */
    static void tapButton(NavMenu navMenu, int position) {
        Phone.idle(200);
        // Each button is found by a view id equal to its position.
        list(navMenu).findViewById(position).performClick();
        Phone.idle(300);
    }

    static String label(NavMenu navMenu) {
        // Item 3's text is the label saying whether the edited configuration matches the unit.
        return (String) ((Bundle) list(navMenu).getAdapter().getItem(3)).getString(CustomListAdapter.BUNDLE_KEY_TEXT);
    }

    /** Focuses an edit field, types into the keyboard dialog it opens and saves it. */
    static void type(NavMenu navMenu, int fieldId, String text) {
        navMenu.findViewById(fieldId).requestFocus();
        Phone.idle(300);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(0)).setText(text);
        dialog.findViewById(R.id.saveAndCloseButton).performClick();
        Phone.idle(300);
    }

    static void back(NavMenu navMenu) {
        navMenu.onBackPressed();
        Phone.idle(500);
    }

    static MBP_STRUCTS.T_PARAM_PARAMETERS stored(Rmu1erDevice device) {
        // Reads the first T_PARAM_PARAMETERS.size bytes of the device's EEPROM as little-endian
        // parameters, the configuration the unit has stored.
        return new MBP_STRUCTS.T_PARAM_PARAMETERS(ByteBuffer.wrap(device.eeprom, 0, MBP_STRUCTS.T_PARAM_PARAMETERS.size).order(ByteOrder.LITTLE_ENDIAN));
    }

    @Test
    public void editsAreWrittenToTheUnitAndReadBack() {
        device = new Rmu1erDevice(0).advertise();
        NavMenu navMenu = ConnectTest.connect(device);
        Rmu1Status status = MBP_STRUCTS.rmu1Status;

        assertEquals("Configuration", NavMenuTest.openFromDrawer(navMenu, R.id.menu_configuration));
        // Button 0 reads the configuration; busyGone marks the read's end.
        tapButton(navMenu, 0);
        assertTrue(Phone.idleUntil(() -> ConnectTest.busyGone(navMenu), 30000));
        assertEquals("Configuration matches the RMU1ER", label(navMenu));

        // Measurements -> slot 1: high limit through the keyboard dialog, enable its switch
        tapRow(navMenu, 4);
        tapNumbered(navMenu, 1);
        ((SwitchCompat) navMenu.findViewById(R.id.slotHighDisableSwitch)).performClick();
        Phone.idle(200);
        type(navMenu, R.id.slotHighLimit, "42.5");
        assertEquals(42.5f, status.paramData.slot[0].highLimit, 0f);
        back(navMenu);
        // Probe Characteristics: a probe type and the thickness, clamped at 1000 mil
        tapNumbered(navMenu, 0);
        navMenu.findViewById(R.id.probe2).performClick();
        // 5000 mil is over the limit and is kept as 1000; probe2 gives probeType 2.
        type(navMenu, R.id.thicknessEditText, "5000");
        assertEquals(1000f, status.paramData.erProbeThicknessMil, 0f);
        assertEquals(2, status.paramData.probeType);
        back(navMenu);
        back(navMenu);
        // The edits only changed rmu1Status, so after going back the label reports a mismatch.
        assertEquals("Configuration does not match the RMU1ER", label(navMenu));

        // Readings Interval: a radio button
        tapRow(navMenu, 5);
        navMenu.findViewById(R.id.every7DaysRadioButton).performClick();
        Phone.idle(200);
        // The 7-day radio button maps to reportSchedule 4.
        assertEquals(4, status.paramData.reportSchedule);
        back(navMenu);
        // Options: a switch
        tapRow(navMenu, 6);
        ((SwitchCompat) navMenu.findViewById(R.id.disableCommsSwitch)).performClick();
        Phone.idle(200);
        // The disable-comms switch sets the 512 bit in systemFlags.
        assertTrue(MBP_STRUCTS.IsFlagSet(status.paramData.systemFlags, 512));
        back(navMenu);
        // Cellular Parameters: the APN name, cut to 40 characters
        tapRow(navMenu, 8);
        type(navMenu, R.id.apnNameEditText, "internet.example.com.and.a.name.much.longer.than.forty");
        // The 54-character name is cut to its first 40 characters.
        assertEquals("internet.example.com.and.a.name.much.lon", MBP_STRUCTS.toString(status.paramData.apnName));
        back(navMenu);

        tapButton(navMenu, 1);
        // Button 1 writes; the test waits for initialReads to reach 2 and the busy indicator to
        // clear before decoding the EEPROM.
        assertTrue(Phone.idleUntil(() -> ConnectTest.initialReads == 2 && ConnectTest.busyGone(navMenu), 60000));
        MBP_STRUCTS.T_PARAM_PARAMETERS written = stored(device);
        assertEquals(42.5f, written.slot[0].highLimit, 0f);
        assertEquals(1 | 4, written.slot[0].configFlags);
        assertEquals(1000f, written.erProbeThicknessMil, 0f);
        assertEquals(4, written.reportSchedule);
        assertEquals("internet.example.com.and.a.name.much.lon", MBP_STRUCTS.toString(written.apnName));

        tapButton(navMenu, 0);
        assertTrue(Phone.idleUntil(() -> ConnectTest.busyGone(navMenu), 30000));
        // A fresh read makes originalParamData equal to the EEPROM contents, and the label returns
        // to a match.
        assertEquals(0, status.originalParamData.compareTo(written));
        assertEquals(42.5f, status.paramData.slot[0].highLimit, 0f);
        assertEquals("Configuration matches the RMU1ER", label(navMenu));
    }

    @Test
    public void resetToDefaultsKeepsTheFactoryScheduleWhenTheOptionSaysSo() {
        device = new Rmu1erDevice(0).advertise();
        NavMenu navMenu = ConnectTest.connect(device);
        Rmu1Status status = MBP_STRUCTS.rmu1Status;
        NavMenuTest.openFromDrawer(navMenu, R.id.menu_configuration);
        status.paramData.erProbeThicknessMil = 77f;
        status.paramData.reportSchedule = 6;

        tapButton(navMenu, 2);
        // Without option bit 4, reset gives plain defaults, equal to a fresh T_PARAM_PARAMETERS.
        assertEquals(0, status.paramData.compareTo(new MBP_STRUCTS.T_PARAM_PARAMETERS()));

        // With bit 4 set in mfgData.optionFlags, reset takes reportSchedule from mfgData (5),
        // while other fields such as the thickness still get their default of 40.
        status.mfgData.optionFlags |= 4;
        status.mfgData.reportSchedule = 5;
        tapButton(navMenu, 2);
        assertEquals(5, status.paramData.reportSchedule);
        assertEquals(40f, status.paramData.erProbeThicknessMil, 0f);
    }

    @Test
    public void writeAsksFirstWhenTheLocationWasNeverSet() {
        device = new Rmu1erDevice(0).advertise();
        NavMenu navMenu = ConnectTest.connect(device);
        // With autoSetLocation on and no location set, a write stops at a prompt.
        MBP_STRUCTS.rmu1Status.autoSetLocation = true;
        NavMenuTest.openFromDrawer(navMenu, R.id.menu_configuration);
        MBP_STRUCTS.rmu1Status.paramData.reportSchedule = 5;

        tapButton(navMenu, 1);
        assertTrue(Phone.screenTexts(navMenu).contains("Location not updated"));
        // Nothing is written while the prompt is up: the EEPROM still holds schedule 1.
        assertEquals(1, stored(device).reportSchedule);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button lets the write go ahead, and schedule 5 reaches the device.
        assertTrue(Phone.idleUntil(() -> ConnectTest.initialReads == 2 && ConnectTest.busyGone(navMenu), 60000));
        assertEquals(5, stored(device).reportSchedule);
    }
}
