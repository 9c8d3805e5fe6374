package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** Stand-in (see SupportMapFragment): where the camera is asked to go. */
public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
