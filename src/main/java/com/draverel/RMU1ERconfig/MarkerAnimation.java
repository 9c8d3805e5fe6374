package com.draverel.RMU1ERconfig;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * Moves a map marker from where it is to a new position over a short time, on the main thread.
 */
class MarkerAnimation {
    private static final long DURATION_MS = 2000;

    static void animateMarkerToGB(final Marker marker, final LatLng finalPosition, final LatLngInterpolator latLngInterpolator) {
        final LatLng startPosition = marker.getPosition();
        final Handler handler = new Handler(Looper.getMainLooper());
        final long start = SystemClock.uptimeMillis();
        final Interpolator interpolator = new AccelerateDecelerateInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Fraction of the time gone, eased at both ends
                float t = Math.min(1f, (SystemClock.uptimeMillis() - start) / (float) DURATION_MS);
                marker.setPosition(latLngInterpolator.interpolate(interpolator.getInterpolation(t), startPosition, finalPosition));

                // Repeat till the end is reached
                if (t < 1f) {
                    handler.postDelayed(this, 16);
                }
            }
        });
    }
}
