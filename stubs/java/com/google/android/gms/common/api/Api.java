package com.google.android.gms.common.api;

/** Stand-in for Google Play services: names an API that a GoogleApiClient connects to. */
public final class Api {
}
