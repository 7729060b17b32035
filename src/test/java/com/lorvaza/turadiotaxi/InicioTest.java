package com.lorvaza.turadiotaxi;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.Anfitrion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: start. */
public class InicioTest extends Base {

    @Test
    public void inicioCentraElMapaYTitulaElOrigen() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        fijo(LAT, LNG);
        mapa = Robolectric.buildActivity(MapsActivity.class).setup();
        assertTrue(textos(mapa.get()).contains("Esperando Ubicacion"));

        fijo(LAT, LNG);
        GoogleMap googleMap = mapaDe(mapa.get());
        assertEquals(LAT, googleMap.getCameraPosition().target.latitude, 1e-9);
        assertEquals(LNG, googleMap.getCameraPosition().target.longitude, 1e-9);
        String pantalla = textos(mapa.get());
        assertTrue(pantalla, pantalla.contains("Avenida 9 de Julio 1000|San Nicolas"));
        assertFalse(pantalla.contains("Esperando Ubicacion"));
    }
}
