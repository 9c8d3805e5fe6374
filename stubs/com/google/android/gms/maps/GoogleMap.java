package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/** Stand-in (see SupportMapFragment): markers and camera kept in memory, nothing drawn. */
public class GoogleMap {
    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f, 0f, 0f);
    private OnCameraMoveListener onCameraMoveListener;

    GoogleMap() {
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options);
        markers.add(marker);
        return marker;
    }

    public final CameraPosition getCameraPosition() {
        return camera;
    }

    public final void moveCamera(CameraUpdate update) {
        camera = new CameraPosition(update.target, update.zoom, 0f, 0f);
        if (onCameraMoveListener != null) onCameraMoveListener.onCameraMove();
    }

    public final void animateCamera(CameraUpdate update) {
        // Jumps at once with one onCameraMove, where the real map animates over time.
        moveCamera(update);
    }

    public final void setOnCameraMoveListener(OnCameraMoveListener listener) {
        onCameraMoveListener = listener;
    }

    public final void setBuildingsEnabled(boolean enabled) {
    }

    /**
     * Always true, and nothing changes.
     */
    public final boolean setIndoorEnabled(boolean enabled) {
        return true;
    }

    public final void setTrafficEnabled(boolean enabled) {
    }

    /**
     * Ignores the flag and checks no location permission, unlike the real map.
     */
    public final void setMyLocationEnabled(boolean enabled) {
    }
}
