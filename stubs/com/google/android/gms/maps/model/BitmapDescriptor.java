package com.google.android.gms.maps.model;

/** Stand-in (see SupportMapFragment): a default marker's hue. */
public final class BitmapDescriptor {
    final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
