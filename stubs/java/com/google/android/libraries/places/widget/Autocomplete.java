package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.List;

/**
 * Stand-in for Google's Places SDK: opens the stand-in search screen, {@link AutocompleteActivity},
 * and reads the place that it hands back.
 */
public final class Autocomplete {

    static final String EXTRA_CONSULTA = "consulta";
    static final String EXTRA_LIMITES = "limites";
    static final String EXTRA_ID = "id";
    static final String EXTRA_NOMBRE = "nombre";
    static final String EXTRA_DIRECCION = "direccion";
    static final String EXTRA_LATITUD = "latitud";
    static final String EXTRA_LONGITUD = "longitud";
    static final String EXTRA_ESTADO = "estado";

    public static Place getPlaceFromIntent(Intent intent) {
        // A missing latitude or longitude extra becomes 0 here.
        return new Place(intent.getStringExtra(EXTRA_ID), intent.getStringExtra(EXTRA_NOMBRE), intent.getStringExtra(EXTRA_DIRECCION),
                new LatLng(intent.getDoubleExtra(EXTRA_LATITUD, 0), intent.getDoubleExtra(EXTRA_LONGITUD, 0)));
    }

    public static Status getStatusFromIntent(Intent intent) {
        return intent.getParcelableExtra(EXTRA_ESTADO);
    }

    public static class IntentBuilder {
        private String consulta = "";
        private double[] limites;

        /**
         * Mode and fields are ignored here, unlike the real SDK, which returns only the requested
         * place fields.
         */
        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
        }

        public IntentBuilder setInitialQuery(String query) {
            consulta = query;
            return this;
        }

        public IntentBuilder setLocationBias(RectangularBounds bounds) {
            limites = new double[] { bounds.getSouthwest().latitude, bounds.getSouthwest().longitude,
                    bounds.getNortheast().latitude, bounds.getNortheast().longitude };
            return this;
        }

        public Intent build(Context context) {
            return new Intent(context, AutocompleteActivity.class)
                    .putExtra(EXTRA_CONSULTA, consulta)
                    .putExtra(EXTRA_LIMITES, limites);
        }
    }
}
