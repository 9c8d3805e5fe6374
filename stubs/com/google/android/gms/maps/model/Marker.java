package com.google.android.gms.maps.model;

import java.util.List;

/** Stand-in (see SupportMapFragment): a marker's position, visibility, icon and info window. */
public class Marker {
    private final List<Marker> onMap;
    private final String title;
    private LatLng position;
    private boolean visible;
    private boolean infoWindowShown;
    private BitmapDescriptor icon;

    /**
     * Public here and given the map's list so showInfoWindow can close the others; real markers
     * come only from the map.
     */
    public Marker(List<Marker> onMap, MarkerOptions options) {
        this.onMap = onMap;
        this.title = options.getTitle();
        this.position = options.getPosition();
        this.visible = options.isVisible();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    /** One info window at a time, as on a map. */
    public void showInfoWindow() {
        for (Marker marker : onMap) marker.infoWindowShown = marker == this;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
