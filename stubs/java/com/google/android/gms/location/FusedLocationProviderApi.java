/*
 * Fixes come only from the GPS provider at the request's interval; unlike the real fused provider,
 * this stub ignores the priority and the fastest interval.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play services' fused location, which needs the Play services app: the fixes
 * come from the platform LocationManager's GPS provider.
 */
public final class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> escuchas = new HashMap<>();

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        removeLocationUpdates(client, listener);
        android.location.LocationListener escucha = listener::onLocationChanged;
        escuchas.put(listener, escucha);
        administrador(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.intervalo, 0, escucha, Looper.getMainLooper());
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener escucha = escuchas.remove(listener);
        if (escucha != null) administrador(client).removeUpdates(escucha);
    }

    private static LocationManager administrador(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
