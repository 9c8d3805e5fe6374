/*
 * Hosts the app's single screen, where a navigation drawer swaps fragments into one content frame
 * and each fragment shown is cast to BluetoothFragmentInterface so it can receive the bound
 * BTService, broadcasts and UI refreshes. The activity starts and binds BTService and registers
 * receivers for GATT and MBP broadcasts. It handles each broadcast itself first (disconnect
 * errors, reboot rescans, firmware-update prompts) and then forwards it to the active fragment.
 * Yes/no dialog answers return through onSelected, which chains firmware-update prompts, and
 * anything it does not recognise goes to the active fragment. A GoogleApiClient drives location
 * settings checks, permission requests and location updates, which are written into
 * MBP_STRUCTS.rmu1Status. Prompt preferences are loaded from and saved to the activity's private
 * preferences.
 */
package com.draverel.RMU1ERconfig;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class NavMenu
        extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
                   FragmentManager.OnBackStackChangedListener,
                   BluetoothConnection.ShowDevicesFragmentDialog.OnDeviceSelectedListener,
                   YesNoScreen.YesNoScreenDialogFragment.YesNoScreenListener,
                   GoogleApiClient.ConnectionCallbacks,
                   GoogleApiClient.OnConnectionFailedListener,
                   LocationListener,
                   ResultCallback<LocationSettingsResult> {
    /**
     * Log tag for every message here; getTAG exposes it to other classes.
     */
    private final static String TAG = NavMenu.class.getSimpleName();

    /**
     * Assigned when the service binds and set to null when it disconnects; most broadcast and
     * dialog handlers dereference it, so they expect the binding to have completed.
     */
    public BTService mBTService;
    /**
     * Fragment last placed in content_frame. Receivers, permission results and unmatched dialog
     * answers are forwarded to it, so it must implement BluetoothFragmentInterface, and
     * YesNoScreenListener if it raises dialogs.
     */
    protected Fragment activeFragment;
    /**
     * Saved in onSaveInstanceState so that onCreate can find the same fragment again after the
     * activity is recreated.
     */
    protected String activeFragmentTag;
    public BusyScreen busyScreen;
    /**
     * Created in onCreate before setDrawerState runs; loadFragment also uses it to defer fragment
     * transactions until the drawer stops moving.
     */
    SmoothActionBarDrawerToggle mDrawerToggle;

    // GPS variables
    protected GoogleApiClient mGoogleApiClient;
    /**
     * Becomes true or false only inside the result callbacks of startLocationUpdates and
     * stopLocationUpdates; onResume reads it to decide whether to restart updates.
     */
    protected Boolean mRequestingLocationUpdates;
    protected LocationRequest mLocationRequest;
    protected LocationSettingsRequest mLocationSettingsRequest;
    /**
     * Static, so it is shared by every instance; onCreate and CheckLocation reset it to true, and
     * onResult clears it after the first direct permission request.
     */
    static boolean askOnce;

    /**
     * Both dialog helpers are rebuilt in each onResume with the current fragment manager, so they
     * are only usable after the first resume.
     */
    public OkayScreen okayScreen;
    public YesNoScreen yesNoScreen;

    public final String getTAG() {
        return TAG;
    }


    /**
     * Runs when the user picks a device in the device list. The device list dialog and the
     * connection fragment must both be present, otherwise the pick is ignored.
     */
    @Override
    public void onDeviceSelected(BluetoothDevice bluetoothDevice) {
        BluetoothConnection bluetoothConnectionFragment = (BluetoothConnection) getSupportFragmentManager().findFragmentByTag("BluetoothConnection");
        BluetoothConnection.ShowDevicesFragmentDialog devicesFragment = (BluetoothConnection.ShowDevicesFragmentDialog) getSupportFragmentManager().findFragmentByTag("ShowDevices");
        if(bluetoothConnectionFragment == null) {
            return;
        }

        if(devicesFragment == null) {
            return;
        }

        // The busy screen stays up until a later GATT or MBP broadcast stops it.
        BusyScreen.update("Connecting to " + bluetoothDevice.getName() + "...", 10);
        // The programmer type is the index of the first name in PROGRAMMERTYPE_NAMES that is a
        // case-sensitive prefix of the device name; for example, a device named "X-01" would match
        // an entry "X". If nothing matches, programmerType keeps its previous value.
        for(int i = 0; i < MBP_STRUCTS.PROGRAMMERTYPE_NAMES.length; i++) {
            if(bluetoothDevice.getName().regionMatches(false, 0, MBP_STRUCTS.PROGRAMMERTYPE_NAMES[i], 0, MBP_STRUCTS.PROGRAMMERTYPE_NAMES[i].length())) {
                BTService.programmerType = i;
                break;
            }
        }
        // Clears the receive buffer before connecting, so the new session starts with an empty
        // buffer.
        mBTService.mMbp.ResetRxBuffer();
        mBTService.connect(bluetoothDevice.getAddress());
        // The device list dialog is removed only after the connect request has been issued.
        getSupportFragmentManager().beginTransaction().remove(devicesFragment).commit();
    }

    /**
     * Runs when the device list closes without a pick. It disconnects, removes the list and
     * refreshes the connection fragment; it does nothing unless both fragments are found.
     */
    @Override
    public void onDismiss() {
        BluetoothConnection bluetoothConnectionFragment = (BluetoothConnection) getSupportFragmentManager().findFragmentByTag("BluetoothConnection");
        BluetoothConnection.ShowDevicesFragmentDialog devicesFragment = (BluetoothConnection.ShowDevicesFragmentDialog) getSupportFragmentManager().findFragmentByTag("ShowDevices");
        if(bluetoothConnectionFragment == null) {
            return;
        }

        if(devicesFragment == null) {
            return;
        }
        mBTService.manualDisconnect(true);
        getSupportFragmentManager().beginTransaction().remove(devicesFragment).commit();
        bluetoothConnectionFragment.updateUI();
    }

    /**
     * Routes a yes/no answer by the dialog title, which must match the strings used when the
     * dialog was started. Firmware titles are handled here, and any other title is passed to
     * activeFragment, which must then implement YesNoScreenListener.
     */
    @Override
    public void onSelected(boolean confirmed, String title) {
        // Both programmer-firmware titles share one path; programmerType chooses which update
        // routine runs.
        if(title.equals(getString(R.string.UpdateRMU1PgmFirmwareTitle)) || title.equals((getString(R.string.UpdateRMU123PgmFirmwareTitle)))) {
            if(confirmed) {
                BusyScreen.update("Reading " + MBP_STRUCTS.PROGRAMMERTYPE_NAMES[BTService.programmerType] + " Firmware...", 30);
                // Only the two listed programmer types start an update; with any other type
                // nothing is sent while the busy screen stays up.
                if(BTService.programmerType == MBP_STRUCTS.PROGRAMMERTYPE_RMU1PGM) {
                    mBTService.mMbp.Rmu1PgmUpdateFirmware();
                } else if(BTService.programmerType == MBP_STRUCTS.PROGRAMMERTYPE_RMU123PGM) {
                    mBTService.mMbp.Rmu123pgmUpdateFirmware();
                }
            } else {
                // Declining a programmer update falls through to the RMU1ER prompt, following the
                // priority used on the initial read. The radio prompt is not offered again here.
                // Versions are stored in hundredths, so an appVersion of 123 shows as v1.23.
                if(MBP_STRUCTS.rmu1Status.promptRmu1FwUpdates && mBTService.mMbp.Rmu1NeedsUpdate()) {
                    // Prompt RMU1ER firmware update
                    yesNoScreen.start(getString(R.string.UpdateRMU1FirmwareTitle), String.format(Locale.ENGLISH, "The firmware in the RMU1ER is outdated. Would you like to update it from v%.02f to v%.02f?", MBP_STRUCTS.rmu1Status.appVersion / 100.0f, mBTService.mMbp.RMU1ER_FIRMWARE_CURRENT() / 100.0f));
                } else {
                    // With no further prompt pending, the busy screen is closed.
                    BusyScreen.stop();
                }
            }
        } else if(title.equals(getString(R.string.UpdateRMU1FirmwareTitle))) {
            if(confirmed) {
                BusyScreen.update("Updating RMU1ER Firmware...", 30);
                mBTService.mMbp.Rmu1UpdateFirmware();
            } else {
                BusyScreen.stop();
            }
        } else if(title.equals("No RMU1ER Detected")) {
            if(confirmed) {
                BusyScreen.update("Updating RMU1ER Firmware...", 30);
                mBTService.mMbp.Rmu1UpdateFirmware();
            } else {
                BusyScreen.stop();
                // Declining in boot mode also drops the connection, because no usable RMU1ER was
                // found.
                mBTService.manualDisconnect(true);
            }
        } else if(title.equals(getString(R.string.UpdateRMU1RadioFirmwareTitle))) {
            // Declining the radio update does nothing here, so the busy screen is left as it was.
            if(confirmed) {
                BusyScreen.update("Reading RMU1ER Radio Firmware...", 30);
                mBTService.mMbp.Le910UpdateFirmware(true);
            }
        } else {
            ((YesNoScreen.YesNoScreenDialogFragment.YesNoScreenListener)activeFragment).onSelected(confirmed, title);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stores the tag so that onCreate can look up the fragment that the fragment manager
        // restores itself.
        savedInstanceState.putString("ActiveFragmentTag", activeFragmentTag);
    }

    /**
     * The order of setup matters: the service is started before the layout, the drawer toggle
     * exists before setDrawerState, and the location request is created before the settings
     * request that wraps it.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "OnCreate()");

        // Starting the service explicitly, and not only binding to it, keeps it alive apart from
        // the bindings made in onResume.
        if(!isMyServiceRunning(BTService.class)) {
            Log.d(TAG, "Started BTService");
            startService(new Intent(this, BTService.class));
        }
        setContentView(R.layout.activity_menu);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        final NavigationView navigationView = findViewById(R.id.nav_view);
        // The toggle links the toolbar's hamburger icon to the drawer and, through
        // SmoothActionBarDrawerToggle, defers fragment loads.
        mDrawerToggle = new SmoothActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        if(drawerLayout != null) {
            drawerLayout.setDrawerListener(mDrawerToggle);
        }
        // The drawer starts unlocked; shouldDisplayHomeUp later locks it whenever the back stack
        // is not empty.
        setDrawerState(true);

        if(navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this);
            // The Bluetooth screen is marked as checked because it is the first fragment shown on
            // a fresh start.
            navigationView.setCheckedItem(R.id.menu_bluetooth_connection);
        }

        getSupportFragmentManager().addOnBackStackChangedListener(this);

        // On a fresh start the connection screen is loaded immediately. After recreation only the
        // fields are restored, and "BluetoothConnection" is used when no tag was saved.
        if(savedInstanceState == null) {
            loadFragment(BluetoothConnection.newInstance(), false, true);
        } else {
            activeFragmentTag = savedInstanceState.getString("ActiveFragmentTag", "BluetoothConnection");
            activeFragment = getSupportFragmentManager().findFragmentByTag(activeFragmentTag);
        }

        // Refreshes the fragment only if a service is already bound; otherwise onServiceConnected
        // posts the same refresh.
        if (mBTService != null) {
            Handler handler = new Handler(getMainLooper());
            handler.post(updateFragment);
        }


        // Location updates are not yet running, and the next permission refusal is the first one.
        mRequestingLocationUpdates = false;
        askOnce = true;

        // build GoogleApiClient
        buildGoogleApiClient();

        // Create location request
        createLocationRequest();

        // Create LocationSettingsRequest used to check if this device's location settings are adequate
        buildLocationSettingsRequest();

        // Registered here and again in onRestart, and unregistered in onStop, so each visible
        // period of the activity holds exactly one registration.
        registerReceiver(mGattUpdateReceiver, BTService.makeGattUpdateIntentFilter());
        registerReceiver(mMbpUpdateReceiver, Mbp.MakeMbpUpdateIntentFilter());

    }

    /**
     * Runs before onStart after a stop, restoring the receivers that onStop removed.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        registerReceiver(mGattUpdateReceiver, BTService.makeGattUpdateIntentFilter());
        registerReceiver(mMbpUpdateReceiver, Mbp.MakeMbpUpdateIntentFilter());
    }



    /**
     * Builds a GoogleApiClient. Uses the {@code #addApi} method to request the
     * LocationServices API.
     */
    protected synchronized void buildGoogleApiClient() {
        Log.i(TAG, "Building GoogleApiClient");
        // The client is connected in onStart and disconnected in onStop; its callbacks arrive in
        // this activity.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Sets up the location request with a 20 second interval, a 1 second fastest
     * interval and high accuracy priority.
     */
    protected void createLocationRequest() {
        Log.i(TAG, "createLocationRequest");
        // Intervals are in milliseconds: updates are requested every 20 s and never delivered
        // faster than once per second.
        mLocationRequest = new LocationRequest();

        // Sets the desired interval for active location updates. This interval is
        // inexact. You may not receive updates at all if no location sources are available, or
        // you may receive them slower than requested. You may also receive updates faster than
        // requested if other applications are requesting location at a faster interval.
        mLocationRequest.setInterval(20000);

        // Sets the fastest rate for active location updates. This interval is exact, and your
        // application will never receive updates faster than this value.
        mLocationRequest.setFastestInterval(1000);

        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Uses a {@link LocationSettingsRequest.Builder} to build
     * a {@link LocationSettingsRequest} that is used for checking
     * if a device has the needed location settings.
     */
    protected void buildLocationSettingsRequest() {
        Log.i(TAG, "buildLocationSettingsRequest");
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        // Must run after createLocationRequest, because the settings request is built around
        // mLocationRequest.
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();
    }

    /**
     * Check if the device's location settings are adequate for the app's needs.
     * The result is delivered to {@link #onResult(LocationSettingsResult)}.
     */
    protected void checkLocationSettings() {
        // Each call starts an asynchronous check, and its outcome arrives in onResult; onResume
        // calls this on every resume.
        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(
                        mGoogleApiClient,
                        mLocationSettingsRequest
                );
        result.setResultCallback(this);
    }

    /**
     * Requests location updates from the FusedLocationApi.
     */
    protected void startLocationUpdates() {
        // Either fine or coarse permission is enough. With neither granted, nothing is requested
        // and mRequestingLocationUpdates stays unchanged.
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient,
                    mLocationRequest,
                    this
            ).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(@NonNull Status status) {
                    // The flag is set whatever the returned status says.
                    mRequestingLocationUpdates = true;
                }
            });
        }
    }

    /**
     * Removes location updates from the FusedLocationApi.
     */
    protected void stopLocationUpdates() {
        // It is a good practice to remove location requests when the activity is in a paused or
        // stopped state. Doing so helps battery performance and is especially
        // recommended in applications that request frequent location updates.
        LocationServices.FusedLocationApi.removeLocationUpdates(
                mGoogleApiClient,
                this
        ).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(@NonNull Status status) {
                // Cleared only once removal has been confirmed asynchronously, so the flag can lag
                // behind onPause.
                mRequestingLocationUpdates = false;
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The active screen decides what a grant or refusal means for it
        if (activeFragment != null) {
            activeFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Connecting does not start updates by itself; updates start from onResult once settings and
     * permission are satisfied.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {

    }

    /**
     * Callback that fires when the location services connection has been suspended.
     * Only logs the event.
     * @param i int
     */
    @Override
    public void onConnectionSuspended(int i) {
        // The numeric cause is only logged; no reconnect is attempted here.
        Log.e(TAG, "onConnectionSuspended " + i);
    }

    /**
     * Callback that fires when the location services has encountered an error when trying to connect.
     * Only logs the error code.
     * @param connectionResult result
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Refer to the reference doc for ConnectionResult to see what error codes might be returned in
        // onConnectionFailed.
        Log.i(TAG, "Connection failed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());
    }



    /**
     * This always returns true. If GPS is off, it starts the system resolution dialog with request
     * code REQUEST_LOCATION before the settings check runs. This settings check also asks for BLE, so the user
     * can be prompted to turn Bluetooth on.
     */
    boolean CheckLocation() {
        // Resetting askOnce lets the next refusal in onResult request the permission directly once
        // more, instead of showing the explanation dialog.
        Log.e(TAG, "CheckLocation");
        askOnce = true;
        final LocationManager lm = (LocationManager) this.getSystemService(LOCATION_SERVICE);
        // A missing LocationManager is handled like GPS being off.
        if(lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // Location already enabled
            if(mLocationRequest == null) {
                // If the request does not exist yet, a high-accuracy one is created so the
                // settings check below has something to add.
                mLocationRequest = LocationRequest.create();
                mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            }
        } else {
            try {
                // Show the dialog by calling startResolutionForResult(),
                // and check the result in onActivityResult().
                Status status = new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED);

                // Any exception from starting the resolution is caught and logged, and the
                // settings check below still runs.
                status.startResolutionForResult(
                        this,
                        MBP_STRUCTS.REQUEST_LOCATION);
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
        }

        // Check the location settings
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest)
                .setAlwaysShow(true) //this will remove the "CANCEL" and always show the "OK" button
                .setNeedBle(true); //this will prompt the user to enable bluetooth if not enabled

        // Its outcome goes to the same onResult as checkLocationSettings, so both checks share one
        // permission flow.
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
        result.setResultCallback(this);

        return true;
    }

    // This callback receives the result of checkLocationSettings()
    @Override
    public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
        // Receives every settings check. On success it either starts updates or asks for fine
        // location permission. For example, the first refusal without a rationale requests the
        // permission and clears askOnce; the next one shows the extended explanation dialog until
        // CheckLocation or onCreate resets the flag.
        Status status = locationSettingsResult.getStatus();
        Log.w(TAG, "LocationSettingsResult Status = " + status.toString());
        switch (status.getStatusCode()) {
            case LocationSettingsStatusCodes.SUCCESS:
                // All location settings are satisfied. The client can initialize location requests here.
                if(ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Permission is not granted

                    // Should we show an explanation?
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        // Show an explanation to the user *asynchronously* -- don't block
                        // this thread waiting for the user's response! After the user
                        // sees the explanation, try again to request the permission.

                        new AlertDialog.Builder(this)
                                .setTitle(getResources().getString(R.string.locationPermissionTitle))
                                .setMessage(getResources().getString(R.string.locationPermissionMsg))
                                .setPositiveButton("Allow Location Permission", (dialog, which) -> {
                                    //Prompt the user once explanation has been shown
                                    ActivityCompat.requestPermissions(this,
                                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                            MBP_STRUCTS.MY_PERMISSIONS_REQUEST_FINE_LOCATION);
                                })
                                .setNegativeButton("Cancel", (dialog, which) -> {
                                    // do nothing
                                })
                                .show();
                    } else {
                        // No explanation needed, we can request the permission.
                        if(askOnce) {
                            // Cleared before the request so that a second refusal, which reaches
                            // this branch again, shows the explanation instead of asking
                            // repeatedly.
                            askOnce = false;
                            ActivityCompat.requestPermissions(this,
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    MBP_STRUCTS.MY_PERMISSIONS_REQUEST_FINE_LOCATION);
                        } else {
                            //Show permission screen
                            new AlertDialog.Builder(this)
                                    .setTitle(getResources().getString(R.string.locationPermissionTitle))
                                    .setMessage(getResources().getString(R.string.locationPermissionExtMsg))
                                    .setPositiveButton("Okay", (dialog, which) -> {
                                        // do nothing
                                    })
                                    .show();
                        }
                    }
                } else {
                    // Permission has already been granted
                    startLocationUpdates();
                }
                break;
            // The system dialog's answer returns with request code REQUEST_LOCATION through the
            // activity result path.
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                // Location settings are not satisfied. But could be fixed by showing the user a dialog.
                try {
                    // Show the dialog by calling startResolutionForResult(),
                    // and check the result in onActivityResult().
                    // This dialog asks the user to turn on location. The outcome comes back
                    // through onActivityResult with request code REQUEST_LOCATION.
                    status.startResolutionForResult(
                            this,
                            MBP_STRUCTS.REQUEST_LOCATION);
                } catch (Exception e) {
                    Log.e(TAG, e.getLocalizedMessage());
                }
                break;
            // Nothing further is tried here; the next resume or CheckLocation call checks again.
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                // Location settings are not satisfied. However, we have no way to fix the
                // settings so we won't show the dialog.
                Log.i(TAG, "Location settings are inadequate, and cannot be fixed here. Dialog not created.");
                break;
            default:
                Log.w(TAG, "Unhandled locationSettingStatusCode " + status.toString());
        }
    }


    @Override
    public void onLocationChanged(@NonNull Location location) {
        // Runs for each fused-location update while updates are active.
        Log.i(TAG, "New location = " + location.toString());

        // Without a status object there is nowhere to store the fix, so it is dropped.
        if(MBP_STRUCTS.rmu1Status == null) {
            return;
        }
        MBP_STRUCTS.rmu1Status.currentLocation = location;
        // bestAccuracy keeps the smallest accuracy radius seen so far. For example, with 15
        // stored, a fix of 8 replaces it and a later fix of 20 leaves it at 8; currentLocation is
        // always overwritten.
        if(MBP_STRUCTS.rmu1Status.currentLocation.getAccuracy() < MBP_STRUCTS.rmu1Status.bestAccuracy) {
            MBP_STRUCTS.rmu1Status.bestAccuracy = MBP_STRUCTS.rmu1Status.currentLocation.getAccuracy();
        }
    }

    @Override
    protected void onStart() {
        // Connecting here pairs with the disconnect in onStop; location calls made before the
        // connection completes are guarded by isConnected.
        super.onStart();
        //GPS code
        mGoogleApiClient.connect();
    }


    /**
     * Rebuilds the per-resume helpers: service binding, busy screen, dialog helpers and
     * busy-screen receiver. Then it attempts the manual copy, restarts location updates if they
     * were running, and rechecks location settings.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Corrects the up arrow and drawer lock for the current back stack.
        shouldDisplayHomeUp();

        // Bound here and unbound in onPause with the same connection object; BIND_AUTO_CREATE
        // creates the service if it is not running.
        bindService(new Intent(this, BTService.class), getConnection(), BIND_AUTO_CREATE);

        busyScreen = BusyScreen.getInstance();
        // The busy screen singleton is pointed at this activity's fragment manager each time,
        // since the manager changes if the activity is recreated.
        busyScreen.configure(getSupportFragmentManager(), getApplicationContext());

        // Must exist before createManualFile below, which may call okayScreen.start.
        okayScreen = new OkayScreen(getSupportFragmentManager());
        yesNoScreen = new YesNoScreen(getSupportFragmentManager());


        // Registered here and unregistered in onPause, so busy-screen updates are received only
        // while the activity is in the foreground.
        registerReceiver(busyScreen.UpdateReceiver, BusyScreen.makeBusyScreenUpdateIntentFilter());

        // At most one copy attempt per activity instance on resume; the manual menu item retries
        // on its own.
        if(!createManualOnce) {
            createManualFile();
            createManualOnce = true;
        }

        // GPS code
        if(mGoogleApiClient.isConnected() && mRequestingLocationUpdates) {
            // Only restarts updates that were running before; the first start comes from onResult.
            startLocationUpdates();
        }

        // A settings check on every resume means permission and GPS prompts can reappear each time
        // the screen returns.
        checkLocationSettings();
    }

    /**
     * Reverses onResume: unbinds the service, drops the busy-screen receiver, pauses the busy
     * screen and stops location updates if the client is connected.
     */
    @Override
    public void onPause() {
        super.onPause();

        unbindService(getConnection());
        unregisterReceiver(busyScreen.UpdateReceiver);
        busyScreen.pause();

        //GPS code
        if(mGoogleApiClient.isConnected()) {
            stopLocationUpdates();
        }
    }
    /**
     * Removes the receivers registered in onCreate or onRestart and disconnects the location
     * client connected in onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        unregisterReceiver(mGattUpdateReceiver);
        unregisterReceiver(mMbpUpdateReceiver);

        //GPS code
        mGoogleApiClient.disconnect();
    }

    /**
     * Only assigns the field; onServiceConnected has already set it before calling this.
     */
    private void setBtService(BTService mBTService) {
        this.mBTService = mBTService;
    }

    /**
     * Handles the binding made in each onResume. The first connection loads the firmware header
     * and saved preferences, then refreshes the active fragment.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
            // Rebinding after every resume would otherwise reload the header and overwrite status
            // flags; the work is skipped once both the service and the status object exist.
            if(mBTService != null && MBP_STRUCTS.rmu1Status != null) {
                // Service already set, don't reset variables/load file
                return;
            }
            mBTService = ((BTService.LocalBinder) iBinder).getService();
            setBtService(mBTService);
            // The firmware header is read from the app assets; the NeedsUpdate and
            // FIRMWARE_CURRENT calls used by the update prompts run on the same mMbp.
            mBTService.mMbp.loadFwHeader(getAssets());
            // Loads the saved prompt and auto-location flags into MBP_STRUCTS.rmu1Status, so that
            // object must already exist.
            load();

            // Check if current fragment is null (Such as if on fault page and orientation changed...)
            if(activeFragment != null) {
                // Posted to the main looper so the fragment refresh runs after the current
                // callback returns.
                Handler handler = new Handler(getMainLooper());
                handler.post(updateFragment);
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            // Called only when the service process goes away unexpectedly; handlers that use
            // mBTService after this would receive null.
            mBTService = null;
        }
    };

    public final ServiceConnection getConnection() {
        return mServiceConnection;
    }

    /**
     * Compares class names against every running service; Integer.MAX_VALUE asks for all of them.
     * It returns false when the ActivityManager is unavailable.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if(manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Enabled means an unlocked drawer with the hamburger icon. Disabled locks the drawer closed
     * and turns the toolbar icon into an up arrow that pops the back stack.
     */
    public void setDrawerState(boolean isEnabled) {
        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if(drawer == null) {
            return;
        }
        if(isEnabled) {
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            mDrawerToggle.setDrawerIndicatorEnabled(true);
            mDrawerToggle.syncState();
        } else {
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            mDrawerToggle.setDrawerIndicatorEnabled(false);
            // With the drawer indicator off, toolbar clicks go to this listener instead of opening
            // the drawer.
            mDrawerToggle.setToolbarNavigationClickListener(v -> onSupportNavigateUp());
            mDrawerToggle.syncState();
        }
    }

    /**
     * Called on resume, on every back stack change and after back presses. The up arrow and locked
     * drawer appear together whenever at least one entry is on the back stack.
     */
    public void shouldDisplayHomeUp() {
        final ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            if(hasBackStack()) {
                setDrawerState(false);
                actionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
            } else {
                actionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
                setDrawerState(true);
            }
        } else {
            Log.e(TAG, "actionBar = null");
        }
    }

    private boolean hasBackStack() {
        // True when at least one transaction was added with addToBackStack.
        return getSupportFragmentManager().getBackStackEntryCount() > 0;
    }

    @Override
    public void onBackStackChanged() {
        shouldDisplayHomeUp();
    }

    /**
     * Back is handled in this order: close an open drawer, pop the back stack, return to the
     * Bluetooth connection screen, and only then let the system leave the activity.
     */
    @Override
    public void onBackPressed() {
        final NavigationView navigationView = findViewById(R.id.nav_view);
        final DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        if(drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if(hasBackStack()){
            popBackStack();
            shouldDisplayHomeUp();
        } else if(activeFragment != getSupportFragmentManager().findFragmentByTag(BluetoothConnection.newInstance().getTAG())){
            loadFragment(BluetoothConnection.newInstance(), false, true);
            // Keeps the drawer's checked item in line with the screen just loaded.
            navigationView.setCheckedItem(R.id.menu_bluetooth_connection);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        // Returning true shows the inflated menu.
        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Returns true even with an empty back stack, so the up action is always treated as
        // handled.
        if(hasBackStack()) popBackStack();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // No menu item is handled here, so each selection returns false and is passed on.
            default:
                return false;
        }
    }

    /**
     * Loads the chosen screen and then closes the drawer. Because the load waits for the drawer to
     * become idle, the fragment swap runs after the close animation finishes.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull final MenuItem item) {
        // Handle item selection
        final DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        final int id = item.getItemId();
        item.setChecked(true);

        // Stores the transaction in the toggle; it runs once the closeDrawer call below brings the
        // drawer to rest.
        loadFragmentWithId(id);

        // Close drawer
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }

        return true;
    }

    /**
     * Pops synchronously, then takes whatever fragment now fills content_frame as the active one.
     * The tag and a UI refresh are updated only when that fragment implements
     * BluetoothFragmentInterface.
     */
    private void popBackStack() {
        if(getSupportFragmentManager().popBackStackImmediate()) {
            activeFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if(activeFragment instanceof BluetoothFragmentInterface) {
                activeFragmentTag = ((BluetoothFragmentInterface) activeFragment).getTAG();
                updateFragment.run();
            }
        }
    }

    /**
     * Maps drawer item ids to fragments, and any unknown id falls back to the Bluetooth connection
     * screen. All of these loads are neither added to the back stack nor run immediately.
     */
    private void loadFragmentWithId(final int id) {
        final NavigationView navigationView = findViewById(R.id.nav_view);

        switch(id) {
            case R.id.menu_application_settings:
                loadFragment(ApplicationSettings.newInstance());
                break;
            case R.id.menu_bluetooth_connection:
                loadFragment(BluetoothConnection.newInstance());
                break;
            case R.id.menu_configuration:
                loadFragment(ConfigurationTableView.newInstance());
                break;
            case R.id.menu_detailed_status:
                loadFragment(DetailedStatus.newInstance());
                break;
            case R.id.menu_faults:
                loadFragment(Faults.newInstance());
                break;
            case R.id.menu_manual:
                // Copies the PDF first so the viewer has a file to open; if storage permission is
                // missing, the viewer loads anyway.
                createManualFile();
                loadFragment(ManualViewer.newInstance());
                break;
            case R.id.menu_readings:
                loadFragment(Readings.newInstance());
                break;
            case R.id.menu_RMU1_commands:
                loadFragment(RMU1ERCommands.newInstance());
                break;
            default:
                loadFragment(BluetoothConnection.newInstance());
                break;
        }
    }

    /**
     * Drawer loads: not on the back stack and deferred until the drawer is idle.
     */
    public void loadFragment(final Fragment newFragment) {
        loadFragment(newFragment, new Bundle(), false, false);
    }

    /**
     * Lets callers choose back-stack and immediate execution, always with empty arguments.
     */
    public void loadFragment(final Fragment newFragment, final boolean addToBackStack, final boolean runNow) {
        loadFragment(newFragment, new Bundle(), addToBackStack, runNow);
    }

    /**
     * Builds the replace transaction inside a runnable, which runs now or when the drawer becomes
     * idle. Only one deferred runnable is held, so a later deferred load replaces an earlier one
     * that has not run yet.
     */
    private void loadFragment(final Fragment newFragment, Bundle args, final boolean addToBackStack, final boolean runNow) {
        // Arguments must be set before the fragment is attached, which is why this happens outside
        // the deferred runnable.
        newFragment.setArguments(args);
        final Runnable runnable = () -> {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // The fragment's own TAG becomes its manager tag, which is how onBackPressed and
            // recreation find it; the cast fails for any fragment not implementing
            // BluetoothFragmentInterface.
            ft.replace(R.id.content_frame, newFragment, ((BluetoothFragmentInterface)newFragment).getTAG());

            // Back-stack loads use the open transition and make Back and up return to the previous
            // screen; other loads fade in and out.
            if(addToBackStack) {
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.addToBackStack(null);
            } else {
                ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            }
            ft.commit();
            // Set right after commit, which is asynchronous, so the fragment may not be added yet;
            // updateFragment checks isAdded for that reason.
            activeFragment = newFragment;
            activeFragmentTag = ((BluetoothFragmentInterface) activeFragment).getTAG();

            // Posting the refresh delays it until the committed transaction has had a chance to
            // attach the fragment.
            if (mBTService != null) {
                Handler handler = new Handler(getMainLooper());
                handler.post(updateFragment);
            }
        };

        if(runNow) {
            runnable.run();
        } else {
            // Relies on a later drawer state change to reach STATE_IDLE; until then the
            // transaction is not run.
            mDrawerToggle.runWhenIdle(runnable);
        }
    }

    /**
     * Hands the bound service to the active fragment, then refreshes its UI. A fragment that is
     * not attached is only logged.
     */
    Runnable updateFragment = new Runnable() {
        @Override
        public void run() {
            if(!activeFragment.isAdded()) {
                Log.w(TAG, "Fragment detached");
            } else {
                // The service is passed before updateUI, so the fragment can read from it while
                // redrawing.
                if (mBTService != null) {
                    ((BluetoothFragmentInterface) activeFragment).onBtServiceConnected(mBTService);
                }
                ((BluetoothFragmentInterface) activeFragment).updateUI();
            }
        }
    };

    /**
     * Drawer toggle that also holds one pending action and runs it the next time the drawer
     * settles, which keeps fragment swaps out of the drawer animation.
     */
    private class SmoothActionBarDrawerToggle extends ActionBarDrawerToggle {
        private Runnable runnable;

        SmoothActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
            super(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            super.onDrawerOpened(drawerView);
            // Rebuilds the options menu whenever the drawer opens or closes.
            invalidateOptionsMenu();
        }

        @Override
        public void onDrawerClosed(View view) {
            super.onDrawerClosed(view);
            invalidateOptionsMenu();
        }

        @Override
        public void onDrawerStateChanged(int newState) {
            super.onDrawerStateChanged(newState);
            // Runs the pending action once and clears it, so it never repeats on later idle
            // states.
            if (runnable != null && newState == DrawerLayout.STATE_IDLE) {
                runnable.run();
                runnable = null;
            }
        }

        void runWhenIdle(Runnable action) {
            runnable = action;
        }
    }



    /**
     * Per-instance flag, checked and set in onResume.
     */
    boolean createManualOnce = false;



    /**
     * Receives BTService GATT broadcasts while the activity is between onStart and onStop. Each
     * broadcast is forwarded to the active fragment first, then disconnects, pairing failures,
     * reboots and scan completion are handled here.
     */
    BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Without an active fragment, the broadcast is dropped before the activity's own
            // handling as well.
            if (activeFragment == null) {
                Log.e(TAG, "NULLL!");
                return;
            }

            ((BluetoothFragmentInterface) activeFragment).mGattUpdateReceiver(context, intent);
            ((BluetoothFragmentInterface) activeFragment).updateUI();


            final String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case BTService.ACTION_GATT_DISCONNECTED:

                        // Disconnects expected during a firmware update or during scanning are
                        // ignored, so no status is cleared and no error is shown.
                        if(Mbp.updatingFw) {
                            Log.i(TAG, "Updating firmware, ignoring disconnect message");
                            break;
                        } else if(mBTService.isScanning()) {
                            Log.i(TAG, "Scanning, ignoring disconnect message");
                            break;
                        }


                        // Clears the shared device status before the error dialog, so screens
                        // redrawn afterwards show no stale values.
                        MBP_STRUCTS.rmu1Status.clearData();

                        BusyScreen.stop();
                        // A non-zero suppressBroadcast extra clears state silently; a missing
                        // extra reads as 0 and the error dialog is shown.
                        if(intent.getIntExtra("suppressBroadcast", 0) == 0) {
                            okayScreen.start("ERROR", "RMU1ER Disconnected");
                        }
                        break;
                    case BTService.ACTION_GATT_DEVICE_UNABLE_TO_CONNECT:
                        BusyScreen.stop();
                        okayScreen.start(getString(R.string.pairingErrorTitle), getString(R.string.pairingErrorMsg));
                        break;
                    // After the reboot broadcast the handler waits 400 ms. Without a firmware
                    // update it waits another 5000 ms and then starts a scan with argument 20.
                    // During an update it clears updatingFw and shows the loading state instead.
                    case BTService.ACTION_GATT_REBOOTING:
                        BusyScreen.start("Rebooting... ");
                        Handler handler = new Handler(Looper.getMainLooper()); // Run on UI thread
                        handler.postDelayed(() -> {
                            Log.d(TAG, "Rebooting, updatingFw = " + Mbp.updatingFw);
                            if(!Mbp.updatingFw) {
                                // Normal operation: rescan after the reboot
                                Handler rescanHandler = new Handler(Looper.getMainLooper()); // Run on UI thread
                                rescanHandler.postDelayed(() -> {
                                    mBTService.startScanning(20);
                                }, 5000);
                            } else {
                                // Clearing the flag here means later disconnects are no longer
                                // ignored.
                                Mbp.updatingFw = false;
                                mBTService.mMbp.PgmShowFirmwareLoading();
                            }
                        }, 400);
                        break;

                    // A scan that ends also stops scanning, and when the service status is 3 with
                    // no connection in progress, it resets the status to 0 and disconnects.
                    case BTService.ACTION_SCAN_COMPLETE:
                        BusyScreen.stop();
                        // Shut off scanning AND DISCONNECT
                        mBTService.stopScanning();
                        if (mBTService.getStatus() == 3 && !mBTService.isConnecting()) {
                            mBTService.setStatus(0);
                            mBTService.manualDisconnect();
                        }
                        break;
                }
            }
        }
    };


    // Displays the error popup screen with the message received from the MBP
    BroadcastReceiver mMbpUpdateReceiver = new BroadcastReceiver() {
        // Receives MBP broadcasts. Only those whose error extra equals Success are handled and
        // forwarded to the active fragment; a missing extra reads as 0. Any other code is logged
        // and nothing else happens.
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (intent.getIntExtra(MBP_STRUCTS.EXTRA_ERROR, 0) == Mbp.MbpError.Success.rawValue) {
                // A success broadcast without an action is dropped entirely.
                if (action == null) {
                    return;
                }

                switch (action) {
                    case MBP_STRUCTS.ACTION_MBP_ERROR:
                        // Errors after a manual disconnect are only logged. Otherwise the busy
                        // screen closes, the error dialog is shown (with the default title when
                        // none is given) and the link is dropped.
                        if(mBTService.isManualDisconnect()) {
                            Log.d(TAG, "Manually disconnected, not displaying okay screen.");
                        } else {
                            BusyScreen.stop();
                            okayScreen.start(intent.hasExtra(MBP_STRUCTS.EXTRA_TITLE) ? intent.getStringExtra(MBP_STRUCTS.EXTRA_TITLE) : getString(R.string.ERROR_MSG), intent.getStringExtra(MBP_STRUCTS.EXTRA_MESSAGE));
                            mBTService.manualDisconnect(true);
                        }
                        break;
                    case MBP_STRUCTS.ACTION_MBP_FW_WRITE:
                        BusyScreen.stop();
                        break;
                    case MBP_STRUCTS.ACTION_MBP_IN_BOOT_MODE:
                        // The title here must equal the literal checked in onSelected, so a yes
                        // answer there starts the RMU1ER update. The version is in hundredths, so
                        // 123 shows as 1.23.
                        yesNoScreen.start("No RMU1ER Detected", "This could be due to the RMU1ER not being plugged in or the firmware failed in programming. Would you like to update the RMU1ER firmware to v" + mBTService.mMbp.RMU1ER_FIRMWARE_CURRENT() / 100.0f + "?");
                        break;
                    case MBP_STRUCTS.ACTION_MBP_SAVE:
                        // Persists the current prompt and auto-location flags when the MBP asks
                        // for a save.
                        save();
                        break;
                    case MBP_STRUCTS.ACTION_MBP_NO_RMU1:
                        // The programmer name comes from programmerType, set when the device was
                        // picked in onDeviceSelected.
                        okayScreen.start("RMU1ER Powered off", "Unable to contact the RMU1ER. Is it powered on with the " + MBP_STRUCTS.PROGRAMMERTYPE_NAMES[BTService.programmerType] + " attached?");
                        mBTService.manualDisconnect(true);
                        BusyScreen.stop();
                        break;
                    case MBP_STRUCTS.ACTION_MBP_NEW_VALUES:
                        String msg = intent.getStringExtra(MBP_STRUCTS.EXTRA_MESSAGE);
                        // Without a message there is nothing to handle, but the broadcast still
                        // reaches the fragment below.
                        if(msg == null)
                            break;
                        switch (msg) {
                            case MBP_STRUCTS.MBP_NEW_READINGS:
                                break;
                            // Checks run in priority order (RMU1PGM, RMU123PGM, RMU1ER, radio),
                            // and at most one prompt opens per initial read. Declining a
                            // programmer prompt in onSelected can then lead to the RMU1ER prompt.
                            // Each prompt, except the radio one, respects its saved prompt flag.
                            case MBP_STRUCTS.MBP_INITIAL_READ:
                                // Prioritize important warnings
                                if (MBP_STRUCTS.rmu1Status.promptRmu1PgmFwUpdates && mBTService.mMbp.Rmu1PgmNeedsUpdate()) {
                                    // Prompt RMU1PGM firmware update
                                    BusyScreen.stop();
                                    yesNoScreen.start(getString(R.string.UpdateRMU1PgmFirmwareTitle), String.format(Locale.ENGLISH, "The firmware in the RMU1PGM is outdated. Would you like to update it from v%.02f to v%.02f?", MBP_STRUCTS.rmu1Status.pgmAppVersion / 100.0f, mBTService.mMbp.RMU1PGM_FIRMWARE_CURRENT() / 100.0f));
                                } else if (MBP_STRUCTS.rmu1Status.promptRmu123PgmFwUpdates && mBTService.mMbp.Rmu123pgmNeedsUpdate()) {
                                    // Prompt RMU123PGM firmware update
                                    BusyScreen.stop();
                                    yesNoScreen.start(getString(R.string.UpdateRMU123PgmFirmwareTitle), String.format(Locale.ENGLISH, "The firmware in the RMU123PGM is outdated. Would you like to update it from v%.02f to v%.02f?", MBP_STRUCTS.rmu1Status.pgmAppVersion / 100.0f, mBTService.mMbp.RMU123PGM_FIRMWARE_CURRENT() / 100.0f));
                                } else if (MBP_STRUCTS.rmu1Status.promptRmu1FwUpdates && mBTService.mMbp.Rmu1NeedsUpdate()) {
                                    // Prompt RMU1ER firmware update
                                    BusyScreen.stop();
                                    yesNoScreen.start(getString(R.string.UpdateRMU1FirmwareTitle), String.format(Locale.ENGLISH, "The firmware in the RMU1ER is outdated. Would you like to update it from v%.02f to v%.02f?", MBP_STRUCTS.rmu1Status.appVersion / 100.0f, mBTService.mMbp.RMU1ER_FIRMWARE_CURRENT() / 100.0f));
                                } else if (mBTService.mMbp.Le910NeedsUpdate()) {
                                    BusyScreen.stop();
                                    // Prompt FW update popup if only the radio needs an update
                                    yesNoScreen.start(getString(R.string.UpdateRMU1RadioFirmwareTitle), String.format(Locale.ENGLISH, "The radio firmware in the RMU1 Radio is outdated. Would you like to update it to v%.02f?", mBTService.mMbp.LE910_FIRMWARE_CURRENT() / 100.0f));
                                } else {
                                    // With nothing outdated, the busy screen from connecting is
                                    // closed.
                                    BusyScreen.stop();
                                }

                                break;
                            default:
                                Log.i(TAG, "Unable to handle " + msg);
                                break;
                        }
                }



            } else {
                // Non-success broadcasts end here, so the active fragment never sees them.
                Log.d(TAG, "Received MbpError " + intent.getIntExtra(MBP_STRUCTS.EXTRA_ERROR, 0));
                return;
            }

            // Reached by every success broadcast, including those handled above, so fragments get
            // these broadcasts too.
            if (activeFragment == null) {
                Log.e(TAG, "activeFragment == null");
                return;
            }

            ((BluetoothFragmentInterface) activeFragment).mMbpUpdateReceiver(context, intent);

            // Forwarding happens even when the fragment is detached; only the UI refresh is
            // skipped.
            if(!activeFragment.isAdded()) {
                Log.w(TAG, "Fragment detached");
            } else {
                ((BluetoothFragmentInterface) activeFragment).updateUI();
            }
        }
    };



    /**
     * Reads the flags from this activity's private preferences into MBP_STRUCTS.rmu1Status. Update
     * prompts default to on and automatic location to off when nothing is saved.
     */
    public void load() {
        final SharedPreferences sharedPref = this.getPreferences(Context.MODE_PRIVATE);

        // Check for updates
        MBP_STRUCTS.rmu1Status.promptRmu1FwUpdates = sharedPref.getBoolean(MBP_STRUCTS.PROMPT_RMU1_FW_UPDATE, true);
        MBP_STRUCTS.rmu1Status.promptRmu1PgmFwUpdates = sharedPref.getBoolean(MBP_STRUCTS.PROMPT_RMU1PGM_FW_UPDATE, true);
        MBP_STRUCTS.rmu1Status.promptRmu123PgmFwUpdates = sharedPref.getBoolean(MBP_STRUCTS.PROMPT_RMU123PGM_FW_UPDATE, true);
        MBP_STRUCTS.rmu1Status.autoSetLocation = sharedPref.getBoolean(MBP_STRUCTS.AUTO_SET_RMU1_LOCATION, false);
    }

    /**
     * Writes the same four flags that load reads, under the same keys.
     */
    public void save() {
        final SharedPreferences sharedPref = this.getPreferences(Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefEdit = sharedPref.edit();

        // Check for updates
        prefEdit.putBoolean(MBP_STRUCTS.PROMPT_RMU1_FW_UPDATE, MBP_STRUCTS.rmu1Status.promptRmu1FwUpdates);
        prefEdit.putBoolean(MBP_STRUCTS.PROMPT_RMU1PGM_FW_UPDATE, MBP_STRUCTS.rmu1Status.promptRmu1PgmFwUpdates);
        prefEdit.putBoolean(MBP_STRUCTS.PROMPT_RMU123PGM_FW_UPDATE, MBP_STRUCTS.rmu1Status.promptRmu123PgmFwUpdates);
        prefEdit.putBoolean(MBP_STRUCTS.AUTO_SET_RMU1_LOCATION, MBP_STRUCTS.rmu1Status.autoSetLocation);
        // apply writes in the background, so the method returns before the values reach storage.
        prefEdit.apply();
    }

    /**
     * Returns true only when the needed permissions are already granted. Otherwise it starts a
     * request, or an explanation dialog that leads to one, and returns false; the answer later
     * reaches the active fragment through onRequestPermissionsResult.
     */
    public boolean hasPermissions() {
        // Android 12 and later need both BLUETOOTH_SCAN and BLUETOOTH_CONNECT; earlier versions
        // need fine location for Bluetooth scanning.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // For Android 12 and up ----------------------------------------------------------------------------------
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "BLUETOOTH_SCAN Permission granted!");
                if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                    Log.i(TAG, "BLUETOOTH_SCAN Permission granted!");
                    return true;
                }
            }


            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH_SCAN) || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH_CONNECT)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                new AlertDialog.Builder(this)
                        .setTitle(getResources().getString(R.string.btPermissionTitle))
                        .setMessage(getResources().getString(R.string.btPermissionMsg))
                        .setPositiveButton("Allow Bluetooth Permission", (dialog, which) -> {
                            ActivityCompat.requestPermissions(this,
                                    new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT},
                                    MBP_STRUCTS.MY_PERMISSIONS_REQUEST_BLUETOOTH);

                        })
                        .setNegativeButton("Cancel", (dialog, which) -> {
                        })
                        .show();
            } else {
                // Both permissions are requested together under one request code, even if one is
                // already granted.
                ActivityCompat.requestPermissions(this,
                        new String[]{
                            Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.BLUETOOTH_CONNECT
                        },
                        MBP_STRUCTS.MY_PERMISSIONS_REQUEST_BLUETOOTH);
            }
        } else {
            // Below Android 12 only fine location is checked.
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "Location Permission granted!");
                return true;
            }

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                new AlertDialog.Builder(this)
                        .setTitle(getResources().getString(R.string.locationPermissionTitle))
                        .setMessage(getResources().getString(R.string.locationPermissionMsg))
                        .setPositiveButton("Allow Location Permission", (dialog, which) -> {
                            //Prompt the user once explanation has been shown
                            ActivityCompat.requestPermissions(this,
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    MBP_STRUCTS.MY_PERMISSIONS_REQUEST_FINE_LOCATION);

                        })
                        .setNegativeButton("Cancel", (dialog, which) -> {
                        })
                        .show();
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MBP_STRUCTS.MY_PERMISSIONS_REQUEST_FINE_LOCATION);


            }
        }
        // Reached on every path that started a request or showed a dialog.
        return false;
    }
    /**
     * This copies the bundled PDF to "Draverel Data" on external storage once. It returns early if
     * the file exists, or if write permission is missing, after asking for it with request code 0.
     */
    private void createManualFile() {
        // The target is a fixed folder and file name under the shared external storage root.
        final String externalPath = Environment.getExternalStorageDirectory().toString();
        final File manDir = new File(externalPath,MBP_STRUCTS.FOLDER_NAME);
        final File manual = new File(manDir,MBP_STRUCTS.MANUAL_NAME);

        // An existing file is never overwritten, so a changed asset is not copied again.
        if (manual.exists()) {
            return;
        }
        InputStream manualInput;
        try {
            // Without write permission, either an explanation is shown or the permission is
            // requested, and the copy is skipped until a later call.
            if(ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    okayScreen.start("Need STORAGE permission", "To save the manual, please allow the app STORAGE permissions to your device.");
                } else {
                    //Request permission
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                }
                return;
            }

            // Opens the bundled copy in the app assets under the same file name.
            manualInput = getAssets().open(MBP_STRUCTS.MANUAL_NAME);
            // Copy the manual from the assets to external storage
            if(manDir.mkdir() || manDir.isDirectory()) {
                // Checked again because the file could have appeared since the first check.
                if(!manual.exists()) {
                    try {
                        // createNewFile returns false if the file already exists, in which case
                        // nothing is written.
                        if(manual.createNewFile()) {
                            OutputStream output;
                            try {
                                output = new FileOutputStream(manual);
                                int read = 0;
                                // Copies in 1024-byte chunks until read returns 0 or -1 at the end
                                // of the asset.
                                byte[] bytes = new byte[1024];
                                try {
                                    while((read = manualInput.read(bytes)) > 0) {
                                        output.write(bytes, 0, read);
                                    }
                                    // The output is closed only on the success path.
                                    output.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    // A partial copy is removed, so the next start copies it again
                                    manual.delete();
                                }
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                        } else {
                            Log.e(TAG, "Unable to create the file");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                Log.e(TAG, "Directory not made, failing!");
                File alarms = new File (externalPath,"Alarms");
                if(alarms.isDirectory()) {
                    Log.e(TAG, "Alarms exists!");
                }
            }
            // The asset stream is closed after every path that opened it without throwing.
            manualInput.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
