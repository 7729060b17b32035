package com.google.android.gms.maps;

/** Stand-in for Google Play services' map settings: the stand-in map has no toolbar to show. */
public final class UiSettings {
    public void setMapToolbarEnabled(boolean enabled) {
    }
}
