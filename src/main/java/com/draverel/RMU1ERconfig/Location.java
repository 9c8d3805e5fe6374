package com.draverel.RMU1ERconfig;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Locale;

public class Location extends ViewContainerKeyboard implements OnMapReadyCallback {

    private static final String TAG = Location.class.getSimpleName();

    @Override
    public final String getTAG() {
        return TAG;
    }

    GoogleMap googleMap;
    Marker newMarker;
    Marker oldMarker;

    double gpsLat;
    double gpsLong;

    public static Location newInstance() {
        return new Location();
    }

    public Location() {
        Log.d(TAG, "New Locations View");
    }

    AppCompatEditText latEditView;       // The words "Latitude:" and "Longitude:" are defined in the Java code/Dialog Title
    AppCompatTextView latTextView;
    AppCompatEditText longEditView;
    AppCompatTextView longTextView;

    AppCompatTextView accuracyTextView;
    AppCompatTextView accuracyLabelTextView;
    SwitchCompat lockGpsSwitch;
    AppCompatTextView lockGpsLabel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.location_view, container, false);
        addClickListeners(mRootView, R.id.location_view);

        latEditView = mRootView.findViewById(R.id.latEditView);
        latTextView = mRootView.findViewById(R.id.latTextView);
        longEditView = mRootView.findViewById(R.id.longEditView);
        longTextView = mRootView.findViewById(R.id.longTextView);

        accuracyTextView = mRootView.findViewById(R.id.accuracyValue);
        accuracyLabelTextView = mRootView.findViewById(R.id.accuracyLabel);

        lockGpsSwitch = mRootView.findViewById(R.id.lockSwitch);
        lockGpsLabel = mRootView.findViewById(R.id.lockTextView);

        // Return the mRootView object.
        return mRootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Create a map fragment in the map holder.
        FragmentManager fragmentManager = getChildFragmentManager();
        SupportMapFragment mapFragment = SupportMapFragment.newInstance();
        // A fresh map fragment is created on every resume, so configureMap adds new markers each
        // time rather than reusing old ones.
        fragmentManager.beginTransaction().replace(R.id.map_holder, mapFragment).commit();
        mapFragment.getMapAsync(this);
        // Usually returns early here because googleMap was cleared in onPause; the real setup
        // happens again in onMapReady.
        configureMap();
    }

    @Override
    public void onPause() {

        super.onPause();

        // Dropping the map reference makes configureMap and the camera listener do nothing until a
        // new map is delivered.
        googleMap = null;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Without a map there is no marker, and the location was not moved
        if (newMarker == null) return;

        // We should pull the updated lat/long values from the current marker, and populate them into the rf.paramdata
        float newLat = (float) newMarker.getPosition().latitude;
        float newLong = (float) newMarker.getPosition().longitude;

        // If the marker barely moved, we actually haven't moved it in meaningful ways.
        if (rmu1Status.originalParamData != null) {
            // Snap back to the stored value when the float differs only slightly, so a marker that
            // was not really moved does not register as a changed location.
            if (MBP_STRUCTS.approx(newLat, rmu1Status.originalParamData.latitude))   newLat = rmu1Status.originalParamData.latitude;
            if (MBP_STRUCTS.approx(newLong, rmu1Status.originalParamData.longitude)) newLong = rmu1Status.originalParamData.longitude;
        }

        // Runs on every view teardown, so the location is written back even when the user only
        // looked at the page.
        rmu1Status.UpdateRfWithLocation(newLat, newLong);
    }

    @Override
    public void onBtServiceConnected(BTService service) {
        super.onBtServiceConnected(service);

        // Seed the coordinates from the device parameters so the fields have values before the map
        // is ready.
        gpsLat = rmu1Status.paramData.latitude;
        gpsLong = rmu1Status.paramData.longitude;

        configureMap();
    }


    @Override
    public void onClick(View v) {

        if (mBTService == null) return;

        int vid = v.getId();

        if (vid == R.id.lockSwitch) {
            // newMarker is only set once configureMap has run with a map; until then there is
            // nothing to move.
            if (newMarker == null) return;
            newMarker.showInfoWindow();

            // Locking to the phone's own fix needs a GPS position; otherwise the marker goes back
            // to the last camera or typed coordinates.
            if (lockGpsSwitch.isChecked() && rmu1Status.hasGpsPosition()) {
                MarkerAnimation.animateMarkerToGB(newMarker, new LatLng(rmu1Status.currentLocation.getLatitude(), rmu1Status.currentLocation.getLongitude()), new LatLngInterpolator.Linear());
            } else if (rmu1Status.originalParamData != null) {
                MarkerAnimation.animateMarkerToGB(newMarker, new LatLng(gpsLat, gpsLong), new LatLngInterpolator.Linear());
            }

            // Refresh again just after the marker animation settles, so the info window choice
            // reflects the final position.
            new Handler(Looper.getMainLooper()).postDelayed(this::updateUI, 251);
        }

        updateUI();
    }

    @Override
    public void updateUI()
    {
        setTitle(R.string.title_location);

        if (mBTService == null) return;

        // Figure out which coordinates to use, Gps or Old. Set them to the old now, if we detect use of gps
        // below we override these.
        double useLat = gpsLat;
        double useLong = gpsLong;

        // currentLocation is read without a null check, so the switch must only be checked when a
        // GPS position exists.
        if (lockGpsSwitch.isChecked()) {

            useLat = rmu1Status.currentLocation.getLatitude();
            useLong = rmu1Status.currentLocation.getLongitude();
        }

        {
            latEditView.setEnabled(!lockGpsSwitch.isChecked());
            latTextView.setEnabled(!lockGpsSwitch.isChecked());
            longEditView.setEnabled(!lockGpsSwitch.isChecked());
            longTextView.setEnabled(!lockGpsSwitch.isChecked());
        }


        if (newMarker != null && oldMarker != null) {

            // Show that info window, toggle it in the menus.
            // BUT can only show 1 at a time.
            if (MBP_STRUCTS.approx(newMarker.getPosition().latitude,  oldMarker.getPosition().latitude) &&
                    MBP_STRUCTS.approx(newMarker.getPosition().longitude, oldMarker.getPosition().longitude)) {

                  oldMarker.showInfoWindow();

            } else {
                newMarker.showInfoWindow();
            }
        }


        // If no GPS, make sure we can Force an Update when MBP does have one.

        lockGpsSwitch.setEnabled(rmu1Status.hasGpsPosition());

        if (rmu1Status.currentLocation != null) {
            // Accuracy in metres with one decimal, e.g. 4.25 shows as "4.3m" (or "4.2m" per
            // rounding).
            accuracyTextView.setText(String.format(Locale.ENGLISH, "%.01fm", rmu1Status.currentLocation.getAccuracy()));
        }

        // Six decimals keep roughly 0.1 m of precision; the English locale forces a dot so the
        // text parses back with parseDouble.
        latEditView.setText(String.format(Locale.ENGLISH, "%.6f", useLat));
        longEditView.setText(String.format(Locale.ENGLISH, "%.6f", useLong));
    }

    @Override
    public void onMapReady(GoogleMap googleMapLoc) {

        // If we don't have a map, save the one we got
        if (this.googleMap == null) this.googleMap = googleMapLoc;

        // Always configure the map fully.
        configureMap();
    }

    void configureMap() {

        // Each of these can still be missing, because this runs from resume, service connection
        // and map readiness in any order.
        if (rmu1Status == null) return;

        if (googleMap == null) return;

        if (getContext() == null) return;

        // Set some properties for the googlemap

        googleMap.setBuildingsEnabled(false);
        googleMap.setIndoorEnabled(false);
        googleMap.setTrafficEnabled(false);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.getUiSettings().setZoomControlsEnabled(true);

        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
        }

        // We only use GPS Lock the very first time we ever go into location mode. After that we enter with the mode turned off, unless they re-enable it.
        final boolean useGpsLock = rmu1Status.hasGpsPosition() && !rmu1Status.visitedLocationPage && rmu1Status.autoSetLocation;

        if (useGpsLock) {
            gpsLat = rmu1Status.currentLocation.getLatitude();
            gpsLong = rmu1Status.currentLocation.getLongitude();
        } else {
            gpsLat = rmu1Status.paramData.latitude;
            gpsLong = rmu1Status.paramData.longitude;
        }

        // Add the NEW marker, and the old marker. Old marker is CONSTANT. The new marker moved.

        newMarker = googleMap.addMarker(new MarkerOptions().position(new LatLng(gpsLat, gpsLong)).title("New RMU1ER Location"));
        // While locked, the new marker is hidden so only the GPS dot and the old marker show.
        newMarker.setVisible(!lockGpsSwitch.isChecked());
        newMarker.showInfoWindow();     // Info window of the NEW marker visible, or it's hidden entirely while doing GPS Lock.

        // Only add the old marker if we have old data.
        if (rmu1Status.originalParamData != null) {
            final double oldLat = rmu1Status.originalParamData.latitude;
            final double oldLong = rmu1Status.originalParamData.longitude;

            oldMarker = googleMap.addMarker(new MarkerOptions().position(new LatLng(oldLat, oldLong)).title("Previous RMU1ER Location"));
            oldMarker.setVisible(true);
            oldMarker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE));
        }

        // Set the Locking button to just be locked, if we detect we're doing GPS Lock mode.
        // Because we already used the GPS position for the marker, no need to animate to it.
        lockGpsSwitch.setChecked(useGpsLock);

        // Zoom 12 is used both here and after typed entries, so the view looks the same either
        // way.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(gpsLat, gpsLong), 12.0f));

        // Set up the camera listener so we can keep the position updated.
        googleMap.setOnCameraMoveListener(() -> {

            if (googleMap == null) return;

            // Camera centre becomes the working coordinates even while locked, though the marker
            // only follows when unlocked.
            gpsLat = googleMap.getCameraPosition().target.latitude;
            gpsLong = googleMap.getCameraPosition().target.longitude;

            // When not locked, the new marker follows the map as it moves.
            if (!lockGpsSwitch.isChecked()) {
                newMarker.setPosition(new LatLng(gpsLat, gpsLong));
                updateUI();
            }
        });

        // Don't use GPS Lock after we've entered this view once.
        rmu1Status.visitedLocationPage = true;

        updateUI();
    }

    public String getDialogTitle(View view) {
        // Null for any other view, meaning no titled entry dialog.
        String dialogTitle = null;

        int vid = view.getId();
        switch (vid) {
            case R.id.latEditView: dialogTitle = "Latitude"; break;
            case R.id.longEditView: dialogTitle = "Longitude"; break;
        }

        return dialogTitle;
    }

    public void textChangedAction(View senderView, final String dialogResult) {
        if (mBTService == null) return;

        final int vid = senderView.getId();

        // Parse numeric values, ignoring invalid entries
        try {
            if (vid == R.id.latEditView)
            {
                // Make sure the proposed latitude is in legal range
                double latitude = Double.parseDouble(dialogResult);
                // Bounds are exclusive and limited to ±85, near the Mercator map's edge, so 85 or
                // 90 is rejected and the old value kept.
                if (latitude < 85.0f && latitude > -85.0f)
                {
                    gpsLat = latitude;
                }
            }
            else if (vid == R.id.longEditView)
            {
                // Make sure the proposed longitude is in legal range
                double longitude = Double.parseDouble(dialogResult);
                // ±180 itself is rejected; out-of-range or non-numeric input leaves gpsLong
                // unchanged.
                if (longitude < 180.0f && longitude > -180.0f)
                {
                    gpsLong = longitude;
                }
            }
        } catch (NumberFormatException ignore) {
        }

        // googleMap is null between onPause and the next map callback; the camera is moved only
        // when there is a map.
        if (googleMap != null) googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(gpsLat, gpsLong), 12.0f));

        updateUI();
    }
}
