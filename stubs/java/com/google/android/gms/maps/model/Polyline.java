package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Google Play services' map polyline: it lives in its map's list until removed. */
public final class Polyline {
    private final List<Polyline> mapa;
    private final List<LatLng> puntos;
    private final int color;

    public Polyline(PolylineOptions opciones, List<Polyline> mapa) {
        this.mapa = mapa;
        puntos = new ArrayList<>(opciones.puntos);
        color = opciones.color;
        mapa.add(this);
    }

    public void remove() {
        mapa.remove(this);
    }
}
