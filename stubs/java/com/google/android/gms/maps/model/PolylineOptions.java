package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Google Play services' map: the points and look of a new polyline. */
public final class PolylineOptions {
    final List<LatLng> puntos = new ArrayList<>();
    int color;
    float ancho;

    public PolylineOptions add(LatLng point) {
        puntos.add(point);
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions width(float width) {
        ancho = width;
        return this;
    }
}
