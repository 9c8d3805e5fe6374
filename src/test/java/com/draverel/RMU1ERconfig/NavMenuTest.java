/*
 * Checks the main activity's navigation: it opens on the Bluetooth Connection screen, each drawer
 * item shows its title and fragment, and an application setting survives a new activity.
 * openFromDrawer is the user-style navigation that the other test classes call too.
 */
package com.draverel.RMU1ERconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NavMenuTest {

    /** Opens the drawer and taps an item, as a user would; returns the toolbar's title. */
    static String openFromDrawer(NavMenu navMenu, int itemId) {
        DrawerLayout drawer = navMenu.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        // The idle after opening lets the drawer settle before the item is triggered, and the
        // longer idle after it lets the new fragment and title come up.
        Phone.idle(400);
        NavigationView nav = navMenu.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(itemId, 0);
        Phone.idle(800);
        return ((Toolbar) navMenu.findViewById(R.id.toolbar)).getTitle().toString();
    }

    @Test
    public void startsOnTheBluetoothConnectionScreen() {
        NavMenu navMenu = Phone.launch().get();
        assertTrue(navMenu.activeFragment instanceof BluetoothConnection);
        assertTrue(Phone.screenTexts(navMenu).contains("Bluetooth Connection"));
        assertTrue(Phone.screenTexts(navMenu).contains("Connect"));
    }

    @Test
    public void eachDrawerItemOpensItsScreen() {
        NavMenu navMenu = Phone.launch().get();
        // items, titles and screens are parallel arrays read at the same index, so they must keep
        // the same length and order.
        int[] items = {R.id.menu_readings, R.id.menu_detailed_status, R.id.menu_faults, R.id.menu_configuration,
                R.id.menu_RMU1_commands, R.id.menu_manual, R.id.menu_application_settings, R.id.menu_bluetooth_connection};
        String[] titles = {"Readings", "Detailed Status", "Faults", "Configuration",
                "RMU1ER Commands", "Manual", "Application Settings", "Bluetooth Connection"};
        Class<?>[] screens = {Readings.class, DetailedStatus.class, Faults.class, ConfigurationTableView.class,
                RMU1ERCommands.class, ManualViewer.class, ApplicationSettings.class, BluetoothConnection.class};
        // Bluetooth Connection is last, so the loop ends back on the starting screen.
        for (int i = 0; i < items.length; i++) {
            assertEquals(titles[i], openFromDrawer(navMenu, items[i]));
            assertEquals(screens[i], navMenu.activeFragment.getClass());
            assertTrue(navMenu.activeFragment.isAdded());
            // not connected: the unit's controls are off
            if (screens[i] == Faults.class) assertFalse(navMenu.findViewById(R.id.clearFaultsBtn).isEnabled());
            if (screens[i] == RMU1ERCommands.class) assertFalse(navMenu.findViewById(R.id.rebootBtn).isEnabled());
        }
    }

    @Test
    public void applicationSettingsAreKeptAcrossANewNavMenu() {
        ActivityController<NavMenu> first = Phone.launch();
        openFromDrawer(first.get(), R.id.menu_application_settings);
        SwitchCompat prompt = first.get().findViewById(R.id.promptRmu1FwUpdatesSwitch);
        // On a fresh status the prompt switch starts checked, so one tap turns it off.
        assertTrue(prompt.isChecked());
        prompt.performClick();
        Phone.idle(200);
        // Destroys the first activity and replaces rmu1Status, so the second launch can only get
        // the setting from where the app stored it.
        first.pause().stop().destroy();

        MBP_STRUCTS.rmu1Status = new Rmu1Status();
        NavMenu second = Phone.launch().get();
        assertFalse(MBP_STRUCTS.rmu1Status.promptRmu1FwUpdates);
        openFromDrawer(second, R.id.menu_application_settings);
        assertFalse(((SwitchCompat) second.findViewById(R.id.promptRmu1FwUpdatesSwitch)).isChecked());
        // Only the switch that was tapped changes; the programmer prompt stays on.
        assertTrue(((SwitchCompat) second.findViewById(R.id.promptRmu1PgmFwUpdatesSwitch)).isChecked());
    }
}
