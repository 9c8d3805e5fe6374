package com.google.android.gms.maps;

/** Stand-in (see SupportMapFragment): the map's controls, kept as set. */
public class UiSettings {
    private boolean mapToolbarEnabled = true, zoomControlsEnabled;

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
