package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Stand-in for Google Play services' map marker. It lives in its map's list until removed; the map
 * shows and hides its info window.
 */
public final class Marker {

    /** The map's side of the info windows. */
    public interface Ventanas {
        void mostrar(Marker marker);

        void ocultar(Marker marker);
    }

    private final List<Marker> mapa;
    private final Ventanas ventanas;
    private final BitmapDescriptor icono;
    private LatLng posicion;
    private String titulo;
    private String snippet;
    private boolean visible = true;

    public Marker(MarkerOptions opciones, List<Marker> mapa, Ventanas ventanas) {
        this.mapa = mapa;
        this.ventanas = ventanas;
        icono = opciones.icono;
        posicion = opciones.posicion;
        titulo = opciones.titulo;
        snippet = opciones.snippet;
        mapa.add(this);
    }

    public LatLng getPosition() {
        return posicion;
    }

    public void setPosition(LatLng latLng) {
        posicion = latLng;
    }

    public String getTitle() {
        return titulo;
    }

    public void setTitle(String title) {
        titulo = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible) ventanas.ocultar(this);
    }

    /** Like the real map, only a marker on the map, visible and with a title shows one. */
    public void showInfoWindow() {
        if (visible && titulo != null && mapa.contains(this)) ventanas.mostrar(this);
    }

    public void hideInfoWindow() {
        ventanas.ocultar(this);
    }

    public void remove() {
        mapa.remove(this);
        ventanas.ocultar(this);
    }
}
