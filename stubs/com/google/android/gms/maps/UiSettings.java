package com.google.android.gms.maps;

/** Stand-in (see SupportMapFragment): nothing is drawn, so the map's controls change nothing. */
public class UiSettings {
    public void setMapToolbarEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
