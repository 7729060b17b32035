package com.google.android.gms.maps.model;

/** Stand-in for Google Play services' map: how a new marker looks. */
public final class MarkerOptions {
    LatLng posicion;
    String titulo;
    String snippet;
    BitmapDescriptor icono;

    public MarkerOptions position(LatLng latLng) {
        // A null position is stored here; the real MarkerOptions throws IllegalArgumentException.
        posicion = latLng;
        return this;
    }

    public MarkerOptions title(String title) {
        titulo = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        icono = icon;
        return this;
    }
}
