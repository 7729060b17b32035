/*
 * Robolectric tests for planning a trip. They cover choosing origin and destinations in
 * PlacesActivity, picking a point in SeleccioneMapsActivity, saved favourites, and the route and
 * fare drawn on the map screen. Each screen the app starts is built by the test from the intent
 * siguiente returns, and its result goes back through receiveResult. buscar drives the
 * autocomplete screen through its view tree. tocar sends raw touch events to the favourites list,
 * holding the press for a second when a long press is wanted.
 */
package com.lorvaza.turadiotaxi;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.lorvaza.ubicacion.Direccion;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Plan the trip, pick a place on a map, route and fare. */
public class ViajeTest extends Base {

    @Test
    public void planearElViajeBuscandoUnDestinoYGuardarloEnFavoritas() throws Exception {
        abrir("1122334455");
        mapa.get().findViewById(R.id.btnDondeVas).performClick();
        Intent alLugares = siguiente(mapa.get());
        PlacesActivity lugares = Robolectric.buildActivity(PlacesActivity.class, alLugares).setup().get();
        // The origin field starts with the map's current address.
        assertEquals("Avenida 9 de Julio 1000", texto(lugares, R.id.txtBusquedaOrigen));

        buscar(lugares, R.id.txtBusquedaDestino1, "defensa");
        assertEquals("Defensa 1000", texto(lugares, R.id.txtBusquedaDestino1));

        lugares.findViewById(R.id.btnDestinoListo).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(lugares).getResultCode());
        Intent resultado = shadowOf(lugares).getResultIntent();
        Direccion destino = new Direccion();
        destino.parseJSON(resultado.getStringExtra(PlacesActivity.EXTRA_PARAM_DESTINO_1));
        // The destination returned under EXTRA_PARAM_DESTINO_1 holds the coordinates of the picked
        // search result.
        assertEquals(-34.62, destino.getLatitud(), 1e-9);

        // la busqueda quedo en favoritas: al volver se lista, se toca y se borra con un toque largo
        PlacesActivity otra = Robolectric.buildActivity(PlacesActivity.class, new Intent()).setup().get();
        // A second PlacesActivity with no extras must list the search saved by the first.
        RecyclerView favoritas = otra.findViewById(R.id.reciclerDirecciones);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, favoritas.getAdapter().getItemCount());
        tocar(favoritas, false);
        assertEquals("Defensa 1000", texto(otra, R.id.txtBusquedaDestino1));
        // cancelar la busqueda de ese destino no vacia la favorita
        otra.findViewById(R.id.txtBusquedaDestino1).performClick();
        // Cancelling a search opened from a field a favourite filled must leave the favourite
        // intact, so tapping it again restores the same text.
        shadowOf(otra).receiveResult(siguiente(otra), Activity.RESULT_CANCELED, null);
        tocar(favoritas, false);
        assertEquals("Defensa 1000", texto(otra, R.id.txtBusquedaDestino1));
        // el dialogo cerrado con atras deja volver a borrar
        tocar(favoritas, true);
        // A long press opens a delete dialog. After cancelling it, a second long press must open
        // it again, and accepting leaves the saved list as [].
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        tocar(favoritas, true);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        aceptar(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("[]", app.getSharedPreferences("Preferencias", 0).getString("direcciones_facvoritas", ""));
    }

    @Test
    public void listoSinOrigenNiDestinoPideCompletarlos() throws Exception {
        PlacesActivity lugares = Robolectric.buildActivity(PlacesActivity.class, new Intent()).setup().get();
        lugares.findViewById(R.id.btnDestinoListo).performClick();
        assertEquals("Datos incompletos", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // With no origin or destination, Listo shows the dialog and the screen stays open.
        assertTrue(!lugares.isFinishing());
    }

    @Test
    public void unaBusquedaCanceladaBorraEseDestino() throws Exception {
        Direccion origen = new Direccion();
        origen.setCalle("Florida");
        origen.setLatitud(-34.601);
        // The origin is given with only a street and a latitude.
        PlacesActivity lugares = Robolectric.buildActivity(PlacesActivity.class,
                new Intent().putExtra(PlacesActivity.EXTRA_PARAM_ORIGEN, origen.toJson())).setup().get();
        lugares.findViewById(R.id.txtBusquedaOrigen).performClick();
        shadowOf(lugares).receiveResult(siguiente(lugares), Activity.RESULT_CANCELED, null);
        // Cancelling the origin's search empties that field, so Listo then reports missing data.
        assertEquals("", texto(lugares, R.id.txtBusquedaOrigen));
        lugares.findViewById(R.id.btnDestinoListo).performClick();
        assertEquals("Datos incompletos", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void elegirUnLugarEnElMapa() throws Exception {
        abrir("1122334455");
        mapa.get().findViewById(R.id.btnDondeVas).performClick();
        PlacesActivity lugares = Robolectric.buildActivity(PlacesActivity.class, siguiente(mapa.get())).setup().get();
        // A second destination is added and its map button opens the picker, which is centred on
        // the fixture's latitude.
        lugares.findViewById(R.id.btnDestino1Add).performClick();
        lugares.findViewById(R.id.btnDestino2Map).performClick();
        Intent alMapa = siguiente(lugares);
        assertEquals(LAT, alMapa.getDoubleExtra("latitud", 0), 1e-9);

        ActivityController<SeleccioneMapsActivity> seleccion = Robolectric.buildActivity(SeleccioneMapsActivity.class, alMapa).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Moving the camera is what dragging the map does, and the picker then resolves the
        // address under the new centre.
        mapaDe(seleccion.get()).moveCamera(CameraUpdateFactory.newLatLng(new LatLng(-34.5961, -58.3959)));
        shadowOf(Looper.getMainLooper()).idle();
        seleccion.get().findViewById(R.id.btnSeleccioneHecho).performClick();

        shadowOf(lugares).receiveResult(alMapa, Activity.RESULT_OK, shadowOf(seleccion.get()).getResultIntent());
        assertEquals("Avenida Santa Fe", texto(lugares, R.id.txtBusquedaDestino2));
    }

    @Test
    public void elPermisoConcedidoEnElMapaDeEleccionTraeLaDireccion() throws Exception {
        fijo(LAT, LNG);
        SeleccioneMapsActivity seleccion = Robolectric.buildActivity(SeleccioneMapsActivity.class,
                new Intent().putExtra("latitud", LAT).putExtra("longitud", LNG)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // With a fixed location and fine location granted, the permission callback lets the picker
        // fill in the address at that point.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        seleccion.onRequestPermissionsResult(101, new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
                new int[] { PackageManager.PERMISSION_GRANTED });
        shadowOf(Looper.getMainLooper()).idle();
        seleccion.findViewById(R.id.btnSeleccioneHecho).performClick();
        Direccion elegida = new Direccion();
        elegida.parseJSON(shadowOf(seleccion).getResultIntent().getStringExtra("direccion"));
        assertEquals("Avenida 9 de Julio", elegida.getCalle());
    }

    @Test
    public void elRecorridoSeDibujaEnRojoYElImporteLlenaLaHoja() throws Exception {
        // Destinations 2 and 3 are added to the planned trip alongside destination 1.
        planear("1144556677", new Intent()
                .putExtra(PlacesActivity.EXTRA_PARAM_DESTINO_2, direccion("Avenida de Mayo", -34.6090, -58.3790))
                .putExtra(PlacesActivity.EXTRA_PARAM_DESTINO_3, direccion("Defensa", -34.6200, -58.3720)));

        List<Polyline> lineas = lista(mapaDe(mapa.get()), "polilineas");
        assertEquals(1, lineas.size());
        assertEquals(Color.RED, (int) campo(lineas.get(0), "color"));
        // los destinos 2 y 3 van como puntos de paso: origen, destino 1, destino 2 y destino 3
        List<LatLng> puntos = lista(lineas.get(0), "puntos");
        // The route has four points: index 1 is destination 1 at -34.6010 and index 3 is
        // destination 3 at -34.6200.
        assertEquals(4, puntos.size());
        assertEquals(-34.6010, puntos.get(1).latitude, 1e-5);
        assertEquals(-34.6200, puntos.get(3).latitude, 1e-5);

        String pantalla = textos(mapa.get());
        assertTrue(pantalla, pantalla.contains("Desc: 20%"));
        // Both amounts are read after a two-character prefix. With a 20% discount the shown fare
        // is 0.8 of the original within a cent, so an original of 1000 shows 800.
        double importe = Double.parseDouble(texto(mapa.get(), R.id.txtBSImporteViaje).substring(2));
        double original = Double.parseDouble(texto(mapa.get(), R.id.txtBSImporteOriginal).substring(2));
        assertEquals(original * 0.8, importe, 0.01);
    }

    /** Taps the search field, types in the search screen and picks its first result. */
    static void buscar(PlacesActivity lugares, int campo, String busqueda) {
        lugares.findViewById(campo).performClick();
        Intent alBuscador = siguiente(lugares);
        // The autocomplete screen's content holds the search EditText first and the results
        // ListView second.
        AutocompleteActivity buscador = Robolectric.buildActivity(AutocompleteActivity.class, alBuscador).setup().get();
        View raiz = ((android.view.ViewGroup) buscador.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) ((android.view.ViewGroup) raiz).getChildAt(0)).setText(busqueda);
        ListView resultados = (ListView) ((android.view.ViewGroup) raiz).getChildAt(1);
        // Clicking row 0 sets the screen's result, which goes back to PlacesActivity with the
        // intent it started.
        resultados.performItemClick(resultados.getAdapter().getView(0, null, resultados), 0, 0);
        shadowOf(lugares).receiveResult(alBuscador, shadowOf(buscador).getResultCode(), shadowOf(buscador).getResultIntent());
    }

    /** A tap, or a long press, on the first row of the list. */
    static void tocar(RecyclerView lista, boolean largo) {
        View fila = lista.getChildAt(0);
        // Events land 5 pixels inside the first row's top-left corner.
        float x = fila.getLeft() + 5, y = fila.getTop() + 5;
        long inicio = SystemClock.uptimeMillis();
        // The up event reuses the down time as its start, so the two events form one gesture.
        lista.dispatchTouchEvent(MotionEvent.obtain(inicio, inicio, MotionEvent.ACTION_DOWN, x, y, 0));
        // For a long press the looper is advanced one second between down and up, past the
        // long-press timeout.
        if (largo) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        lista.dispatchTouchEvent(MotionEvent.obtain(inicio, SystemClock.uptimeMillis() + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The final idle runs the click or long-click handlers the gesture queued.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
