package com.google.android.gms.maps.model;

/** Stand-in for Google Play services' map: a marker's icon, a resource or a default pin's hue. */
public final class BitmapDescriptor {
    final int recurso;
    final float tono;

    BitmapDescriptor(int recurso, float tono) {
        this.recurso = recurso;
        this.tono = tono;
    }
}
