package com.google.android.gms.maps.model;

/** Stand-in (see SupportMapFragment). */
public final class BitmapDescriptorFactory {
    public static final float HUE_ORANGE = 30.0f;

    public static BitmapDescriptor defaultMarker(float hue) {
        // Keeps only the hue, and needs no map set up first, unlike the real factory.
        return new BitmapDescriptor(hue);
    }
}
