package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for what the Google Play services app does for the app's location code, which these
 * machines lack: fused location hands on to Android's LocationManager (GPS provider) and delivers
 * its fixes to the LocationListener; the settings check answers SUCCESS when the GPS provider is on
 * and RESOLUTION_REQUIRED when it is off, with the system's location settings screen as the resolution
 * that startResolutionForResult opens. On the test class path in front of the real classes.
 */
public class LocationServices {
    /** No Api object is needed: the stand-in client takes any. */
    public static final Api<Api.ApiOptions.NoOptions> API = null;

    private static final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        @Override
        @SuppressWarnings("MissingPermission")
        public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            android.location.LocationListener forward = (Location location) -> listener.onLocationChanged(location);
            synchronized (listeners) {
                listeners.put(listener, forward);
            }
            locationManager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0f, forward, Looper.getMainLooper());
            return new Answer<>(Status.RESULT_SUCCESS);
        }

        @Override
        public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener forward;
            synchronized (listeners) {
                forward = listeners.remove(listener);
            }
            if (forward != null) locationManager(client).removeUpdates(forward);
            return new Answer<>(Status.RESULT_SUCCESS);
        }
    };

    public static final SettingsApi SettingsApi = (client, request) -> new Answer<>(new LocationSettingsResult(
            locationManager(client).isProviderEnabled(LocationManager.GPS_PROVIDER)
                    ? new Status(LocationSettingsStatusCodes.SUCCESS)
                    : new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, null, PendingIntent.getActivity(client.getContext(), 0,
                            new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE)), null));

    /** A result that is already there; its callback runs at once. */
    static final class Answer<R extends Result> extends PendingResult<R> {
        private final R result;

        Answer(R result) {
            this.result = result;
        }

        @Override
        public R await() {
            return result;
        }

        @Override
        public R await(long time, TimeUnit unit) {
            return result;
        }

        @Override
        public void cancel() {
        }

        @Override
        public boolean isCanceled() {
            return false;
        }

        @Override
        public void setResultCallback(ResultCallback<? super R> callback) {
            callback.onResult(result);
        }

        @Override
        public void setResultCallback(ResultCallback<? super R> callback, long time, TimeUnit unit) {
            callback.onResult(result);
        }
    }
}
