package com.google.android.gms.maps;

/** Stand-in for Google Play services' map: called once the map can be used. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
