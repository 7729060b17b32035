package com.google.android.libraries.places.api;

import android.content.Context;

import java.util.Locale;

/**
 * Stand-in for Google's Places SDK, which needs Google's servers: searches go to the device's
 * Geocoder instead, so the key is not checked.
 */
public final class Places {
    private static boolean inicializado;

    public static boolean isInitialized() {
        return inicializado;
    }

    public static void initialize(Context context, String apiKey, Locale locale) {
        inicializado = true;
    }
}
