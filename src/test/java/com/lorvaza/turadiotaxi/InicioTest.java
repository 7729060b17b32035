/*
 * Runs Robolectric tests of the first screens: the location permission and first fix, sign-in
 * through LoginActivity, nearby taxi markers, and the origin text following the map camera. Each
 * test starts MapsActivity through the Base helpers, feeds GPS fixes with fijo, and runs queued
 * background requests with Anfitrion.correrServicios. It then checks the screen texts, the markers
 * or the next started activity. Results from child screens are delivered by hand with
 * receiveResult, since no real activity stack runs.
 */
package com.lorvaza.turadiotaxi;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.maps.GoogleMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;


import standin.Anfitrion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, sign in, taxis nearby, origin from the map. */
public class InicioTest extends Base {

    @Test
    public void inicioCentraElMapaYTitulaElOrigen() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        fijo(LAT, LNG);
        mapa = Robolectric.buildActivity(MapsActivity.class).setup();
        assertTrue(textos(mapa.get()).contains("Esperando Ubicacion"));

        // This second fix reaches the map that now exists; the map centres on it and fills in the
        // origin with the address at that point.
        fijo(LAT, LNG);
        GoogleMap googleMap = mapaDe(mapa.get());
        // A tolerance of 1e-9 means the camera must sit exactly on the fix, not merely near it.
        assertEquals(LAT, googleMap.getCameraPosition().target.latitude, 1e-9);
        assertEquals(LNG, googleMap.getCameraPosition().target.longitude, 1e-9);
        String pantalla = textos(mapa.get());
        assertTrue(pantalla, pantalla.contains("Avenida 9 de Julio 1000|San Nicolas"));
        assertFalse(pantalla.contains("Esperando Ubicacion"));
    }

    @Test
    public void conElPermisoConcedidoDespuesElMapaArrancaIgual() throws Exception {
        // Built without the permission, so setup asks for ACCESS_FINE_LOCATION, and the next
        // assertion checks that it was the first permission requested.
        mapa = Robolectric.buildActivity(MapsActivity.class).setup();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(mapa.get()).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The grant is applied to the app first and then reported through the callback, as the
        // system would do after the user accepts.
        mapa.get().onRequestPermissionsResult(101, new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
                new int[] { PackageManager.PERMISSION_GRANTED });
        // Idling the main looper lets work posted by the permission callback run before the fix
        // arrives.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        fijo(LAT, LNG);
        String pantalla = textos(mapa.get());
        assertTrue(pantalla, pantalla.contains("Avenida 9 de Julio 1000|San Nicolas"));
        assertFalse(pantalla, pantalla.contains("Esperando Ubicacion"));
    }

    @Test
    public void conElPermisoConcedidoAntesQueElMapaArrancaIgual() throws Exception {
        // Only create runs here, so the grant and a fix arrive before start and resume; the test
        // checks that this earlier order still ends with the origin shown.
        mapa = Robolectric.buildActivity(MapsActivity.class).create();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        mapa.get().onRequestPermissionsResult(101, new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
                new int[] { PackageManager.PERMISSION_GRANTED });
        fijo(LAT, LNG);
        mapa.start().resume().visible();
        fijo(LAT, LNG);
        String pantalla = textos(mapa.get());
        assertTrue(pantalla, pantalla.contains("Avenida 9 de Julio 1000|San Nicolas"));
    }

    @Test
    public void unUsuarioNuevoIngresaConElCodigoDelSms() throws Exception {
        // Starting without stored credentials makes MapsActivity start LoginActivity next.
        abrir(null);
        Intent login = siguiente(mapa.get());
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        ActivityController<LoginActivity> pantalla = Robolectric.buildActivity(LoginActivity.class, login).setup();
        ((EditText) pantalla.get().findViewById(R.id.txtLoginCelular)).setText("1133445566");
        pantalla.get().findViewById(R.id.btnLoginEnviarSMS).performClick();
        // Runs the queued SMS request; its reply comes back as a broadcast and is shown as a
        // toast.
        Anfitrion.correrServicios();
        assertEquals("Le enviamos un SMS con su codigo", ShadowToast.getTextOfLatestToast());

        // Fetches the code sent to this number from the server's operator path, as the user would
        // read it from the SMS.
        String codigo = new JSONObject(servidor("/operador/codigo?celular=1133445566")).getString("codigo");
        ((EditText) pantalla.get().findViewById(R.id.txtLoginClave)).setText(codigo);
        pantalla.get().findViewById(R.id.btnLoginIngresar).performClick();
        assertTrue(pantalla.get().isFinishing());

        // LoginActivity sets no result, so MapsActivity receives RESULT_CANCELED with no data. It
        // then validates the stored credentials, and no new start shows that the server accepted
        // them.
        shadowOf(mapa.get()).receiveResult(login, android.app.Activity.RESULT_CANCELED, null);
        Anfitrion.correrServicios();
        assertNull(siguiente(mapa.get()));
        // the profile's current account reaches the payment screen
        mapa.get().findViewById(R.id.tvBSFormaPago).performClick();
        // The login reply has become FormaPago JSON: current account (formapago 1), the Legajo
        // label and three cost centres.
        JSONObject formaPago = new JSONObject(siguiente(mapa.get()).getStringExtra(FormaPagoActivity.EXTRA_PARAM_FORMAPAGO));
        assertEquals(1, formaPago.getInt("formapago"));
        assertTrue(formaPago.getBoolean("tienectacte"));
        assertEquals("Legajo", formaPago.getString("campo1_leyenda"));
        assertEquals(3, formaPago.getJSONArray("ccostos").length());
    }

    @Test
    public void unCodigoEquivocadoVuelveAlLogin() throws Exception {
        // A wrong stored code: the server rejects it at start, and MapsActivity reopens
        // LoginActivity.
        app.getSharedPreferences("Preferencias", 0).edit().putString("celular", "1122334455").putString("clave", "x").commit();
        abrir(null);
        assertEquals(LoginActivity.class.getName(), siguiente(mapa.get()).getComponent().getClassName());
    }

    @Test
    public void unCelularQueNoTieneDiezDigitosSeRechaza() throws Exception {
        // Built without an intent or a map, because only the length check runs.
        ActivityController<LoginActivity> pantalla = Robolectric.buildActivity(LoginActivity.class).setup();
        ((EditText) pantalla.get().findViewById(R.id.txtLoginCelular)).setText("112233445");
        ((Button) pantalla.get().findViewById(R.id.btnLoginIngresar)).performClick();
        assertEquals("El celular debe tener 10 digitos", ShadowToast.getTextOfLatestToast());
        assertFalse(pantalla.get().isFinishing());
        // Nothing was stored, since the check stops Ingresar before Profiles is written.
        assertEquals("", app.getSharedPreferences("Preferencias", 0).getString("celular", ""));
    }

    @Test
    public void cadaCamaraQuietaMuestraLosTaxisCercanos() throws Exception {
        abrir("1122334455");
        GoogleMap googleMap = mapaDe(mapa.get());
        // Five taxis are near the central fix at start.
        assertEquals(5, taxis(googleMap));

        // lejos del centro solo queda un taxi cerca, y los anteriores se borran
        googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(
                new com.google.android.gms.maps.model.LatLng(-34.7600, -58.4000)));
        Anfitrion.correrServicios();
        assertEquals(1, taxis(googleMap));
    }

    @Test
    public void moverElMapaLlevaElOrigenAlCentro() throws Exception {
        abrir("1122334455");
        GoogleMap googleMap = mapaDe(mapa.get());
        googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(
                new com.google.android.gms.maps.model.LatLng(-34.6201, -58.3721)));
        // The stopped camera sets off a lookup of the address at the new centre, and that address
        // becomes the origin text.
        Anfitrion.correrServicios();
        assertTrue(textos(mapa.get()).contains("Defensa 1000|San Telmo"));
    }
}
