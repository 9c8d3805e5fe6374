package com.draverel.RMU1ERconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** Readings, Detailed Status and Faults, each opened from the drawer while connected to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StatusScreensTest extends DeviceTestBase {

    static int colour(NavMenu navMenu, int textId) {
        return ((TextView) navMenu.findViewById(textId)).getCurrentTextColor();
    }

    static int colourOf(NavMenu navMenu, int colourId) {
        return ContextCompat.getColor(navMenu, colourId);
    }

    /** Answers the yes/no dialog on screen. */
    static void answer(boolean yes) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        Phone.idle(300);
    }

    @Test
    public void readingsShowTheSensorsThroughTheUnitsLimits() {
        device = new Rmu1erDevice(0);
        MBP_STRUCTS.T_PARAM_PARAMETERS parameters = new MBP_STRUCTS.T_PARAM_PARAMETERS();
        parameters.slot[0].configFlags = 1 | 2 | 4;     // 0 .. 20, sensor 12.5 inside
        parameters.slot[0].lowLimit = 0f;
        parameters.slot[0].highLimit = 20f;
        parameters.slot[1].configFlags = 1 | 4;         // above 100, sensor 250 outside
        parameters.slot[1].highLimit = 100f;
        device.store(parameters);
        device.advertise();
        NavMenu navMenu = ConnectTest.connect(device);
        device.sensors[0] = 15f;

        assertEquals("Readings", NavMenuTest.openFromDrawer(navMenu, R.id.menu_readings));
        navMenu.findViewById(R.id.slotReadingUpdateButton).performClick();
        assertTrue(Phone.idleUntil(() -> ConnectTest.text(navMenu, R.id.slot1Value).equals(MBP_STRUCTS.decimalFormat.format(15f))
                && ConnectTest.busyGone(navMenu), 30000));
        assertEquals(MBP_STRUCTS.decimalFormat.format(250f), ConnectTest.text(navMenu, R.id.slot2Value));
        assertEquals(MBP_STRUCTS.decimalFormat.format(-3f), ConnectTest.text(navMenu, R.id.slot3Value));
        assertEquals(colourOf(navMenu, R.color.textGreen), colour(navMenu, R.id.slot1Value));
        assertEquals(colourOf(navMenu, R.color.textRed), colour(navMenu, R.id.slot2Value));
        assertEquals(colourOf(navMenu, R.color.black), colour(navMenu, R.id.slot3Value));
        assertEquals(MBP_STRUCTS.decimalFormat.format(20f), ConnectTest.text(navMenu, R.id.slot1HighLimit));
        assertEquals("GOOD", ConnectTest.text(navMenu, R.id.powerInValue));
    }

    /** Every text of the list rows, in order. */
    static List<String> rows(NavMenu navMenu) {
        ListView list = ((ListFragment) navMenu.activeFragment).getListView();
        ListAdapter adapter = list.getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            List<View> views = new ArrayList<>();
            views.add(row);
            while (!views.isEmpty()) {
                View v = views.remove(0);
                if (v instanceof TextView) texts.add(((TextView) v).getText().toString());
                if (v instanceof ViewGroup)
                    for (int c = 0; c < ((ViewGroup) v).getChildCount(); c++) views.add(((ViewGroup) v).getChildAt(c));
            }
        }
        return texts;
    }

    @Test
    public void detailedStatusShowsWhatItsReadBrings() {
        device = new Rmu1erDevice(0);
        device.radioType = 0;
        device.advertise();
        NavMenu navMenu = ConnectTest.connect(device);
        device.batteryVolts = 3.25f;      // changed after the initial read: only a new read shows it

        assertEquals("Detailed Status", NavMenuTest.openFromDrawer(navMenu, R.id.menu_detailed_status));
        assertTrue(Phone.idleUntil(() -> rows(navMenu).contains("3.25 V") && ConnectTest.busyGone(navMenu), 30000));
        List<String> rows = rows(navMenu);
        assertTrue(rows.contains("123456"));
        assertTrue(rows.contains("45.50000 "));
        int firmware = rows.indexOf("Firmware");
        assertEquals("3.12", rows.get(firmware + 1));
    }

    @Test
    public void faultsAreListedAndClearedOnTheUnit() {
        device = new Rmu1erDevice(0);
        device.faults = MBP_STRUCTS.FAULT_GPS_INIT | MBP_STRUCTS.FAULT_CONFIG_INVALID;
        device.advertise();
        NavMenu navMenu = ConnectTest.connect(device);

        assertEquals("Faults", NavMenuTest.openFromDrawer(navMenu, R.id.menu_faults));
        String listed = ConnectTest.text(navMenu, R.id.currentFaultsValue);
        assertTrue(listed.contains(MBP_STRUCTS.FAULT_STRINGS[0]));
        assertTrue(listed.contains(MBP_STRUCTS.FAULT_STRINGS[1]));

        navMenu.findViewById(R.id.clearFaultsBtn).performClick();
        Phone.idle(300);
        answer(false);
        assertEquals(MBP_STRUCTS.FAULT_GPS_INIT | MBP_STRUCTS.FAULT_CONFIG_INVALID, device.faults);

        navMenu.findViewById(R.id.clearFaultsBtn).performClick();
        Phone.idle(300);
        answer(true);
        assertTrue(Phone.idleUntil(() -> "No Faults".equals(ConnectTest.text(navMenu, R.id.currentFaultsValue))
                && ConnectTest.busyGone(navMenu), 30000));
        assertEquals(0, device.faults);
    }

    @Test
    public void limitColourRule() {
        NavMenu navMenu = Phone.launch().get();
        NavMenuTest.openFromDrawer(navMenu, R.id.menu_readings);
        Rmu1Status status = MBP_STRUCTS.rmu1Status;
        status.originalParamData = new MBP_STRUCTS.T_PARAM_PARAMETERS();
        float[][] cases = {
                // flags, low, high, reading, expected colour (0 none, 1 green, 2 red)
                {1 | 2 | 4, 5, 2, 3, 2},     // low above high: a band that excludes the middle
                {1 | 2 | 4, 5, 2, 6, 1},
                {1 | 2 | 4, 2, 5, 6, 2},
                {1 | 2, 2, 0, 1, 2},          // low only
                {1 | 4, 0, 5, 4, 1},          // high only
                {1, 0, 0, 100, 0},            // no limit
        };
        int[] colours = {colourOf(navMenu, R.color.black), colourOf(navMenu, R.color.textGreen), colourOf(navMenu, R.color.textRed)};
        for (float[] c : cases) {
            status.originalParamData.slot[0].configFlags = (byte) c[0];
            status.originalParamData.slot[0].lowLimit = c[1];
            status.originalParamData.slot[0].highLimit = c[2];
            status.slotReadings[0] = c[3];
            ((Readings) navMenu.activeFragment).updateUI();
            assertEquals(colours[(int) c[4]], colour(navMenu, R.id.slot1Value));
        }
        status.slotOverPos[0] = 1;
        ((Readings) navMenu.activeFragment).updateUI();
        assertEquals("OVER+", ConnectTest.text(navMenu, R.id.slot1Value));
        assertEquals(colours[2], colour(navMenu, R.id.slot1Value));
        status.originalParamData.slot[0].configFlags = 0;
        ((Readings) navMenu.activeFragment).updateUI();
        assertEquals("---", ConnectTest.text(navMenu, R.id.slot1Value));
        assertFalse(navMenu.findViewById(R.id.slot1Value).isEnabled());
    }
}
