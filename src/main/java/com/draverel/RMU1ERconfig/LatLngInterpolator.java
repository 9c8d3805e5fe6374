/*
 * Computes a point part of the way between two coordinates; Linear moves latitude and longitude
 * independently.
 */
package com.draverel.RMU1ERconfig;

import com.google.android.gms.maps.model.LatLng;

public interface LatLngInterpolator {
    LatLng interpolate(float fraction, LatLng a, LatLng b);

    class Linear implements LatLngInterpolator {
        public LatLng interpolate(float fraction, LatLng a, LatLng b) {
            // For fraction 0.5 from latitude 10 to 20: (20-10)*0.5+10 = 15.
            double lat = (b.latitude - a.latitude) * fraction + a.latitude;
            double lng = (b.longitude - a.longitude) * fraction + a.longitude;
            return new LatLng(lat, lng);
        }
    }
}
