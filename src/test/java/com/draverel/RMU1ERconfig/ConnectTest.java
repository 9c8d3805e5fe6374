/*
 * Drives the app's Bluetooth connection flow from the Connect button against a configured
 * Rmu1erDevice. It then checks the values the screens show, an empty scan, a powered-off unit,
 * pairing that finishes late, and a tap made before the service is bound. The firmware and
 * location tests also call its static helpers, so their waits and assertions are shared. The
 * static initialReads counter is the only state they share. countInitialReads must run before the
 * scan so its receiver is in place when the first read finishes, and the device must be
 * advertising before connect scans.
 */
package com.draverel.RMU1ERconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest extends DeviceTestBase {

    static String text(NavMenu navMenu, int id) {
        return ((TextView) navMenu.findViewById(id)).getText().toString();
    }

    /**
     * Static, so it outlives a single NavMenu. countInitialReads resets it to zero and each
     * MBP_INITIAL_READ message adds one, which lets later waits tell a first read (1) from a read
     * after a reconnect (2).
     */
    static int initialReads;

    /**
     * True once no fragment tagged kBusyScreenTag is attached, which is how the tests tell that
     * the busy screen has closed.
     */
    static boolean busyGone(NavMenu navMenu) {
        return navMenu.getSupportFragmentManager().findFragmentByTag("kBusyScreenTag") == null;
    }

    /** Runs the action each time the MBP broadcasts the given message. */
    static void onMessage(NavMenu navMenu, String message, Runnable action) {
        navMenu.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The comparison is called on the given message, so a broadcast without the extra
                // yields null and is ignored rather than throwing.
                if (message.equals(intent.getStringExtra(MBP_STRUCTS.EXTRA_MESSAGE)))
                    action.run();
            }
        }, Mbp.MakeMbpUpdateIntentFilter());
    }

    /** Counts the initial reads that finish from now on in initialReads. */
    static NavMenu countInitialReads(NavMenu navMenu) {
        initialReads = 0;
        onMessage(navMenu, "com.draverel.mbp.MBP_INITIAL_READ", () -> initialReads++);
        return navMenu;
    }

    /** Connect -> scan: the list of programmers found. */
    static AlertDialog scanForProgrammers(NavMenu navMenu) {
        navMenu.findViewById(R.id.connectBtn).performClick();
        // The assertion fails if the ShowDevices dialog fragment has not appeared within the wait;
        // its dialog is then fetched by the same tag.
        assertTrue(Phone.idleUntil(() -> navMenu.getSupportFragmentManager().findFragmentByTag("ShowDevices") != null, 30000));
        return (AlertDialog) ((DialogFragment) navMenu.getSupportFragmentManager().findFragmentByTag("ShowDevices")).getDialog();
    }

    /** Connect -> scan -> pick the programmer from the list -> link up and initial read done. */
    static NavMenu connect(Rmu1erDevice device) {
        NavMenu navMenu = countInitialReads(Phone.launch().get());
        AlertDialog list = scanForProgrammers(navMenu);
        // The advertised programmer must be the first entry in the list; it is then clicked by
        // position, with a null view.
        assertEquals(device.name, list.getListView().getAdapter().getItem(0).toString());
        list.getListView().performItemClick(null, 0, 0);
        // Waits both for a finished read and for the busy screen to be gone, so callers can read
        // the screens as soon as this returns.
        assertTrue(Phone.idleUntil(() -> initialReads > 0 && busyGone(navMenu), 60000));
        return navMenu;
    }

    @Test
    public void connectShowsTheUnitAndProgrammerRead() {
        device = new Rmu1erDevice(0);
        device.unitSerial = 77;
        device.unitAppVersion = 106;
        device.pgmSerial = 31337;
        device.advertise();
        NavMenu navMenu = connect(device);
        assertTrue(navMenu.mBTService.isConnected());
        assertEquals("Connected to " + device.name, text(navMenu, R.id.connectText));
        // Versions show as hundreds, a dot and a two-digit remainder: 106 gives 1 and 06, "1.06".
        // Serials are padded to six digits: 77 becomes "000077" and 31337 becomes "031337".
        assertEquals("1.06", text(navMenu, R.id.baseFirmwareValue));
        assertEquals("000077", text(navMenu, R.id.baseSerialValue));
        // No programmer version is set in this test, so "1.04" is what Rmu1erDevice(0) reports as
        // built.
        assertEquals("1.04", text(navMenu, R.id.pgmFirmwareValue));
        assertEquals("031337", text(navMenu, R.id.pgmSerialValue));

        // A second tap on the same button disconnects; the wait ends when the button's label is
        // back to "Connect".
        navMenu.findViewById(R.id.connectBtn).performClick();
        assertTrue(Phone.idleUntil(() -> "Connect".equals(text(navMenu, R.id.connectBtn)), 10000));
        assertFalse(navMenu.mBTService.isConnected());
        assertEquals("Disconnected", text(navMenu, R.id.connectText));
    }

    @Test
    public void noProgrammerInRangeSaysNoDevicesFound() {
        NavMenu navMenu = Phone.launch().get();
        navMenu.findViewById(R.id.connectBtn).performClick();
        assertTrue(Phone.idleUntil(() -> Phone.screenTexts(navMenu).contains("No devices found"), 15000));
        assertEquals(0, navMenu.mBTService.getStatus());
    }

    @Test
    public void unitPoweredOffIsReportedAndTheLinkDropped() {
        device = new Rmu1erDevice(1);
        device.unitPowered = false;
        device.advertise();
        NavMenu navMenu = Phone.launch().get();
        scanForProgrammers(navMenu).getListView().performItemClick(null, 0, 0);
        assertTrue(Phone.idleUntil(() -> Phone.screenTexts(navMenu).contains("RMU1ER Powered off"), 120000));
        assertTrue(Phone.screenTexts(navMenu).contains("Unable to contact the RMU1ER. Is it powered on with the RMU123PGM attached?"));
        assertTrue(Phone.idleUntil(() -> !navMenu.mBTService.isConnected(), 10000));
    }

    @Test
    public void aProgrammerNotYetBondedConnectsOnceTheUserPairsAndTheLinkEndsWithTheService() {
        device = new Rmu1erDevice(0).advertise();
        BluetoothDevice programmer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.address);
        // The programmer is marked unbonded before the scan, so it is picked while no bond exists.
        shadowOf(programmer).setBondState(BluetoothDevice.BOND_NONE);
        NavMenu navMenu = countInitialReads(Phone.launch().get());
        scanForProgrammers(navMenu).getListView().performItemClick(null, 0, 0);
        // the user takes a few seconds to confirm the pairing
        Phone.idle(8000);
        shadowOf(programmer).setBondState(BluetoothDevice.BOND_BONDED);
        // Sends the bond-change broadcast by hand, with BOND_BONDED as the new state and
        // BOND_BONDING as the previous one, to tell the app that pairing has finished.
        navMenu.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, programmer)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING));
        assertTrue(Phone.idleUntil(() -> initialReads > 0 && busyGone(navMenu), 60000));
        assertTrue(navMenu.mBTService.isConnected());

        // Calls onDestroy directly on the service, then expects the newest GATT in the
        // programmer's list to be closed.
        navMenu.mBTService.onDestroy();
        java.util.List<android.bluetooth.BluetoothGatt> gatts = shadowOf(programmer).getBluetoothGatts();
        assertTrue(shadowOf(gatts.get(gatts.size() - 1)).isClosed());
    }

    @Test
    public void connectTappedBeforeTheServiceIsBoundDoesNothing() {
        // the system has not bound the service yet
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName(RuntimeEnvironment.getApplication(), BTService.class));
        // With BTService unbindable, mBTService must still be null after setup and a short idle,
        // and the later tap must leave the label unchanged.
        NavMenu navMenu = Robolectric.buildActivity(NavMenu.class).setup().get();
        Phone.idle(500);
        assertNull(navMenu.mBTService);
        navMenu.findViewById(R.id.connectBtn).performClick();
        Phone.idle(200);
        assertEquals("Connect", text(navMenu, R.id.connectBtn));
    }
}
