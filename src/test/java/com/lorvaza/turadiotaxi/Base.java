package com.lorvaza.turadiotaxi;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.lorvaza.ubicacion.Direccion;
import com.lorvaza.ubicacion.HttpCliente;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import standin.Anfitrion;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the device (permission, GPS fixes), the app's start and sign-in, the
 * stand-in server's operator paths, and a look at the stand-in map's state.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Base {
    static final double LAT = -34.6037, LNG = -58.3816;

    Application app;
    LocationManager lm;
    ActivityController<MapsActivity> mapa;

    @Before
    public void preparar() throws Exception {
        // the screens of earlier tests are left open with their receivers: a new manager keeps them away
        Field instancia = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instancia.setAccessible(true);
        instancia.set(null, null);
        app = RuntimeEnvironment.getApplication();
        lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Stops the countdown, and cancels the test's trip so that its taxi is free for the next test. */
    @After
    public void cerrar() throws Exception {
        if (mapa != null) mapa.get().AsignacionStopTimer();
        if (!app.getSharedPreferences("Preferencias", 0).getString("dir_viaje_detalle", "").isEmpty()) {
            servidor("/v4-google/viajeanular.php?" + credenciales() + "&nroviaje=" + nroviaje());
        }
    }

    /** The number of the trip that the app saved in Profiles. */
    String nroviaje() throws Exception {
        return new JSONObject(app.getSharedPreferences("Preferencias", 0).getString("dir_viaje_detalle", "")).getString("nroviaje");
    }

    /** The client's state as the server gives it. */
    JSONObject estado() throws Exception {
        return new JSONObject(servidor("/v4-google/cliente_estado.php?" + credenciales()));
    }

    /** The dialog's positive button. */
    static void aceptar(AlertDialog dialogo) {
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The taxi markers on the map. */
    static int taxis(GoogleMap googleMap) throws Exception {
        int taxis = 0;
        for (Marker marker : Base.<Marker>lista(googleMap, "marcadores")) {
            Object icono = campo(marker, "icono");
            if ((int) campo(icono, "recurso") == R.mipmap.ic_taxi) taxis++;
        }
        return taxis;
    }

    void fijo(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app started with the location allowed and a GPS fix, signed in when celular is given. */
    MapsActivity abrir(String celular) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        if (celular != null) {
            servidor("/v4-google/enviar_sms.php?empresa=213&celular=" + celular);
            String clave = new JSONObject(servidor("/operador/codigo?celular=" + celular)).getString("codigo");
            app.getSharedPreferences("Preferencias", Context.MODE_PRIVATE).edit()
                    .putString("celular", celular).putString("clave", clave).commit();
        }
        fijo(LAT, LNG);
        mapa = Robolectric.buildActivity(MapsActivity.class).setup();
        fijo(LAT, LNG);
        Anfitrion.correrServicios();
        return mapa.get();
    }

    /** The app started and signed in, with a trip from the centre to Florida 500 (and more stops) priced. */
    MapsActivity planear(String celular, Intent paradas) throws Exception {
        abrir(celular);
        paradas.putExtra(PlacesActivity.EXTRA_PARAM_ORIGEN, direccion("Avenida 9 de Julio", LAT, LNG))
                .putExtra(PlacesActivity.EXTRA_PARAM_DESTINO_1, direccion("Florida", -34.6010, -58.3750));
        mapa.get().findViewById(R.id.btnDondeVas).performClick();
        shadowOf(mapa.get()).receiveResult(siguiente(mapa.get()), Activity.RESULT_OK, paradas);
        Anfitrion.correrServicios();
        return mapa.get();
    }

    /** "Pedir": the origin confirmed and the observations typed; the request is left to run. */
    void pedir(String observaciones) throws Exception {
        mapa.get().findViewById(R.id.btnPedir).performClick();
        Intent alOrigen = siguiente(mapa.get());
        OrigenConfirmacion origen = Robolectric.buildActivity(OrigenConfirmacion.class, alOrigen).setup().get();
        origen.findViewById(R.id.btnOrigenConfirmar).performClick();
        shadowOf(mapa.get()).receiveResult(alOrigen, shadowOf(origen).getResultCode(), shadowOf(origen).getResultIntent());
        Intent alViaje = siguiente(mapa.get());
        NuevoViajeActivity viaje = Robolectric.buildActivity(NuevoViajeActivity.class, alViaje).setup().get();
        ((EditText) viaje.findViewById(R.id.txtNuevoViajeObservaciones)).setText(observaciones);
        viaje.findViewById(R.id.btnNuevoViajeConfirmar).performClick();
        shadowOf(mapa.get()).receiveResult(alViaje, shadowOf(viaje).getResultCode(), shadowOf(viaje).getResultIntent());
    }

    /** The query of the next request that the app has asked for and not yet sent. */
    String consulta() throws Exception {
        return URLDecoder.decode(shadowOf(app).peekNextStartedService().getStringExtra(HttpCliente.EXTRA_PARAM_QUERY), "UTF-8");
    }

    /** The signed-in client's credentials, as the app sends them. */
    String credenciales() {
        return "empresa=213&celular=" + app.getSharedPreferences("Preferencias", 0).getString("celular", "")
                + "&clave=" + app.getSharedPreferences("Preferencias", 0).getString("clave", "");
    }

    static String direccion(String calle, double lat, double lng) {
        Direccion direccion = new Direccion();
        direccion.setCalle(calle);
        direccion.setLatitud(lat);
        direccion.setLongitud(lng);
        return direccion.toJson();
    }

    static String texto(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String servidor(String ruta) throws Exception {
        try (InputStream in = new URL("https://servicio.example" + ruta).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static Intent siguiente(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    static String textos(Activity activity) {
        return String.join("|", Anfitrion.textos(activity));
    }

    static GoogleMap mapaDe(androidx.fragment.app.FragmentActivity activity) {
        GoogleMap[] mapa = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> mapa[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return mapa[0];
    }

    /** A private field of a stand-in, such as the map's markers or a polyline's color. */
    @SuppressWarnings("unchecked")
    static <T> T campo(Object objeto, String nombre) throws Exception {
        Field field = objeto.getClass().getDeclaredField(nombre);
        field.setAccessible(true);
        return (T) field.get(objeto);
    }

    static <T> List<T> lista(Object objeto, String nombre) throws Exception {
        return campo(objeto, nombre);
    }
}
