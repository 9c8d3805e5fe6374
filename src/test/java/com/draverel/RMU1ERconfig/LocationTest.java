/*
 * Exercises the phone's location fixes and the Location screen, which opens from Configuration row
 * 7. The tests cover asking the user to turn location on, moving a marker from typed values, GPS
 * fixes and the lock switch, saving the new position, and a screen used before its map exists.
 * connected() seeds the device's stored parameters at 45.5, -73.5 before connecting, so the screen
 * opens with a known old position. fix() feeds one GPS location through the LocationManager
 * shadow. Results are read from the shared MBP_STRUCTS.rmu1Status and from the screen's markers.
 */
package com.draverel.RMU1ERconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

/** Phone fixes and the Location screen, on the stand-in for the Google Play services app. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest extends DeviceTestBase {
    NavMenu navMenu;

    /**
     * The parameters are stored on the device before it advertises, so the initial read brings
     * 45.5, -73.5, which the marker checks expect.
     */
    void connected() {
        device = new Rmu1erDevice(0);
        MBP_STRUCTS.T_PARAM_PARAMETERS stored = new MBP_STRUCTS.T_PARAM_PARAMETERS();
        stored.latitude = 45.5f;
        stored.longitude = -73.5f;
        device.store(stored);
        device.advertise();
        navMenu = ConnectTest.connect(device);
        NavMenuTest.openFromDrawer(navMenu, R.id.menu_configuration);
        ConfigurationTest.tapRow(navMenu, 7);
    }

    /** The phone's GPS reports a fix. */
    void fix(double latitude, double longitude, float accuracy) {
        // the app asks for a fix every 20 s at most
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(21));
        // Both the wall-clock time and the elapsed realtime are set to now, so the fix is current
        // by either clock.
        android.location.Location location = new android.location.Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        // Fed through the shadow of the activity's LocationManager; the 200 ms idle lets the app
        // handle the fix before the caller checks.
        shadowOf((LocationManager) navMenu.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        Phone.idle(200);
    }

    @Test
    public void locationOffAsksTheUserToTurnItOnThenFixesArrive() {
        ShadowLocationManager gps = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        // GPS is disabled before launch, so the app's location check at startup finds it off.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ActivityController<NavMenu> controller = Phone.launch();
        navMenu = controller.get();
        ShadowActivity.IntentSenderRequest request = shadowOf(navMenu).getLastIntentSenderRequest();
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("Resolution request " + request.requestCode + ": " + settings);
        // Launch must raise a resolution request with code 199 and open the location source
        // settings screen.
        assertEquals(199, request.requestCode);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());

        // the user turns location on and comes back
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // pause().resume() brings the activity back as when the user returns from settings, and
        // the next fix must then reach currentLocation.
        controller.pause().resume();
        fix(45.4, -73.6, 30f);
        assertEquals(45.4, MBP_STRUCTS.rmu1Status.currentLocation.getLatitude(), 1e-9);
    }

    @Test
    public void markersFollowTheDialogsAndTheGpsLockAndTheNewPositionIsKept() {
        connected();
        Location screen = (Location) navMenu.activeFragment;
        Marker newMarker = screen.newMarker;
        assertEquals(45.5, newMarker.getPosition().latitude, 1e-4);
        assertEquals(-73.5, screen.oldMarker.getPosition().longitude, 1e-4);
        assertTrue(screen.oldMarker.isVisible());

        // Accuracies 30, 12 and 20: currentLocation follows the latest fix (45.42), bestAccuracy
        // keeps the smallest (12), and the label shows the latest ("20.0m").
        fix(45.4, -73.6, 30f);
        fix(45.41, -73.61, 12f);
        fix(45.42, -73.62, 20f);
        assertEquals(45.42, MBP_STRUCTS.rmu1Status.currentLocation.getLatitude(), 1e-9);
        assertEquals(12f, MBP_STRUCTS.rmu1Status.bestAccuracy, 0f);
        screen.updateUI();
        assertEquals("20.0m", ConnectTest.text(navMenu, R.id.accuracyValue));

        ConfigurationTest.type(navMenu, R.id.latEditView, "46.25");
        assertEquals(46.25, newMarker.getPosition().latitude, 1e-4);
        // 85 and -180 are not taken: the marker keeps 46.25 and the stored -73.5.
        ConfigurationTest.type(navMenu, R.id.latEditView, "85");
        ConfigurationTest.type(navMenu, R.id.longEditView, "-180");
        assertEquals(46.25, newMarker.getPosition().latitude, 1e-4);
        assertEquals(-73.5, newMarker.getPosition().longitude, 1e-4);

        ((SwitchCompat) navMenu.findViewById(R.id.lockSwitch)).performClick();
        Phone.idle(3000);
        assertEquals(45.42, newMarker.getPosition().latitude, 1e-4);
        assertEquals(-73.62, newMarker.getPosition().longitude, 1e-4);

        // Leaving the screen copies the position into paramData; it now differs from the unit, and
        // rfChannel is 0 for this position.
        navMenu.onBackPressed();
        Phone.idle(500);
        assertEquals(45.42f, MBP_STRUCTS.rmu1Status.paramData.latitude, 1e-4f);
        assertEquals(-73.62f, MBP_STRUCTS.rmu1Status.paramData.longitude, 1e-4f);
        assertEquals("Configuration does not match the RMU1ER", ConfigurationTest.label(navMenu));
        assertEquals(0, MBP_STRUCTS.rmu1Status.stxRadioInfo.configInfo.rfChannel);

        // about 100 km west of the Mauna Kea antenna: inside its exclusion area
        ConfigurationTest.tapRow(navMenu, 7);
        ConfigurationTest.type(navMenu, R.id.latEditView, "19.8");
        ConfigurationTest.type(navMenu, R.id.longEditView, "-156.4");
        navMenu.onBackPressed();
        Phone.idle(500);
        assertEquals(2, MBP_STRUCTS.rmu1Status.stxRadioInfo.configInfo.rfChannel);
    }

    @Test
    public void theScreenTakesTapsAndIsLeftBeforeItsMapArrives() {
        device = new Rmu1erDevice(0).advertise();
        navMenu = ConnectTest.connect(device);
        fix(45.4, -73.6, 30f);
        NavMenuTest.openFromDrawer(navMenu, R.id.menu_configuration);
        ConfigurationTest.list(navMenu).performItemClick(null, 7, 7);
        // the screen is up and has its service; the map is still on its way
        for (int i = 0; i < 500 && !(navMenu.activeFragment instanceof Location && ((Location) navMenu.activeFragment).mBTService != null); i++)
            shadowOf(android.os.Looper.getMainLooper()).runOneTask();
        Location screen = (Location) navMenu.activeFragment;
        assertNull(screen.googleMap);

        SwitchCompat lock = navMenu.findViewById(R.id.lockSwitch);
        assertTrue(lock.isEnabled());
        lock.performClick();
        lock.performClick();
        navMenu.findViewById(R.id.latEditView).requestFocus();
        // Focusing the latitude field opens a dialog whose editor has id 0; 46.25 is typed there
        // and saved.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) dialog.findViewById(0)).setText("46.25");
        dialog.findViewById(R.id.saveAndCloseButton).performClick();
        assertNull(screen.googleMap);
        navMenu.onBackPressed();
        Phone.idle(500);
        // After leaving, paramData's latitude must equal originalParamData's and the label must
        // report a match, so the 46.25 typed while the map was absent is not kept.
        assertEquals(MBP_STRUCTS.rmu1Status.originalParamData.latitude, MBP_STRUCTS.rmu1Status.paramData.latitude, 0f);
        assertEquals("Configuration matches the RMU1ER", ConfigurationTest.label(navMenu));
    }
}
