package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** Stand-in for Google Play services' camera update: a new target, a new zoom, or both. */
public final class CameraUpdate {
    final LatLng objetivo;
    final Float zoom;

    CameraUpdate(LatLng objetivo, Float zoom) {
        this.objetivo = objetivo;
        this.zoom = zoom;
    }
}
