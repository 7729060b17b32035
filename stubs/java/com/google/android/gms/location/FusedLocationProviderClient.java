package com.google.android.gms.location;

/** Stand-in for Google Play services' fused location client; the app only declares a field of it. */
public class FusedLocationProviderClient {
}
