/*
 * Robolectric tests for the main map screen's popup menu, the route request service and the
 * offline-methods view tracker. The tests share the Base fixture: abrir opens the map activity
 * held in mapa for a phone number, servidor sends a path straight to the test server, and
 * siguiente returns the intent an activity started next. The test then builds that activity
 * itself, because Robolectric does not launch started activities on its own.
 * Anfitrion.correrServicios runs after actions that start services, and abrirMenu finds the menu
 * button by its text and returns the popup it opened.
 */
package com.lorvaza.turadiotaxi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupMenu;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorvaza.ubicacion.HttpCliente;
import com.mercadopago.android.px.model.OfflinePaymentTypesMetadata;
import com.mercadopago.android.px.tracking.internal.views.OfflineMethodsViewTracker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPopupMenu;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import standin.Anfitrion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The menu, the route server call, the offline-methods tracker. */
public class MenuTest extends Base {

    @Test
    public void elMenuAbreLasReservasDelServidor() throws Exception {
        // A reservation is first created on the server with a scheduled time in its detail JSON,
        // so the reservations page loaded below has an entry to show.
        abrir("1122334455");
        String detalle = new JSONObject().put("fechadiferido", "2027-02-01 09:30:00").put("importe", 900).toString();
        servidor("/v4-google/nuevoviaje.php?" + credenciales() + "&origen=" + URLEncoder.encode(direccion("Florida", -34.601, -58.375), "UTF-8")
                + "&detalle=" + URLEncoder.encode(detalle, "UTF-8"));

        PopupMenu menu = abrirMenu();
        assertEquals("Perfil", menu.getMenu().getItem(0).getTitle());
        // performIdentifierAction runs the item's action as a tap would, without the popup being
        // shown.
        menu.getMenu().performIdentifierAction(R.id.menu_reservas, 0);
        // The map screen opens the next screen with TIPO set to RESERVAS, and that intent is used
        // to build ReservasActivity below.
        Intent alReservas = siguiente(mapa.get());
        assertEquals("RESERVAS", alReservas.getStringExtra("TIPO"));

        ReservasActivity reservas = Robolectric.buildActivity(ReservasActivity.class, alReservas).setup().get();
        // The first child of the content view is the WebView, and its shadow records the URL it
        // was asked to load.
        String url = shadowOf((WebView) ((ViewGroup) reservas.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl();
        // The page is the server base plus the reservations path, with the same credentials query
        // the other requests carry.
        assertEquals(HttpCliente.SERVER_URL + "/perfil/reservas.php?" + credenciales(), url);
        // lo que la WebView trae de esa direccion
        assertTrue(servidor(url.substring("https://servicio.example".length())).contains("2027-02-01 09:30:00"));
    }

    @Test
    public void compartirAbreElSelectorConLaInvitacion() throws Exception {
        abrir("1122334455");
        abrirMenu().getMenu().performIdentifierAction(R.id.menu_compartir, 0);
        // Services are run before the chooser is looked for, so any request started by the share
        // item has finished first.
        Anfitrion.correrServicios();
        Intent selector = siguiente(mapa.get());
        assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT, so subject and text are read
        // from that inner intent.
        Intent enviar = selector.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Tu Radio Taxi", enviar.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(enviar.getStringExtra(Intent.EXTRA_TEXT).contains("MG1001"));
    }

    @Test
    public void elRecorridoDelServidorDeRutasVuelveComoBroadcast() throws Exception {
        List<String> retornos = new ArrayList<>();
        // Collects the retorno extra of each ACTION_RECORRIDO_MOVIL broadcast in arrival order,
        // which the index-based asserts at the end depend on.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                retornos.add(intent.getStringExtra("retorno"));
            }
        }, new IntentFilter(HttpCliente.ACTION_RECORRIDO_MOVIL));

        // un servidor que acepta y no contesta: el pedido vence y no traba los que siguen
        ServerSocket mudo = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Port 0 picks a free loopback port and the backlog of 1 admits one connection. The thread
        // holds that connection open for 30 seconds without writing, then try-with-resources
        // closes both sockets.
        new Thread(() -> {
            try (mudo; Socket conexion = mudo.accept()) {
                Thread.sleep(30000);
            } catch (Exception e) {
            }
        }).start();
        // startRecorridoMovil takes only coordinates, so the silent server's full URL is put into
        // EXTRA_PARAM_QUERY directly.
        app.startService(new Intent(app, HttpCliente.class).setAction(HttpCliente.ACTION_RECORRIDO_MOVIL).putExtra(HttpCliente.EXTRA_PARAM_QUERY,
                "http://" + mudo.getInetAddress().getHostAddress() + ":" + mudo.getLocalPort() + "/route/v1/driving/-58.3816,-34.6037;-58.372,-34.62"));
        // Arguments are latitude then longitude for each point.
        HttpCliente.startRecorridoMovil(app, -34.6037, -58.3816, -34.62, -58.372);
        // un punto que el servidor no entiende: la respuesta que no es 200 llega vacia
        HttpCliente.startRecorridoMovil(app, Double.NaN, -58.3816, -34.62, -58.372);
        long inicio = System.currentTimeMillis();
        Anfitrion.correrServicios();
        // All three requests must finish in under 20 seconds while the silent server holds for 30,
        // so the stalled request has to end on its own without holding up the two after it.
        assertTrue(System.currentTimeMillis() - inicio < 20000);

        assertEquals(3, retornos.size());
        // The first reply is empty. Removing it shifts the other two replies to indices 0 and 1.
        assertEquals("", retornos.remove(0));
        // The route server gives waypoint locations as longitude, latitude, so -58.3816 is at
        // index 0 and -34.6037 at index 1, the reverse of the order passed in.
        JSONArray origen = new JSONObject(retornos.get(0)).getJSONArray("waypoints").getJSONObject(0).getJSONArray("location");
        assertEquals(-58.3816, origen.getDouble(0), 1e-9);
        assertEquals(-34.6037, origen.getDouble(1), 1e-9);
        assertEquals("", retornos.get(1));
    }

    @Test
    public void elSeguimientoDeMediosOfflineGuardaLosDatosDelPrincipio() {
        List<String> medios = new ArrayList<>(Arrays.asList("rapipago", "pagofacil"));
        OfflineMethodsViewTracker tracker = new OfflineMethodsViewTracker(new OfflinePaymentTypesMetadata(medios));
        // The list grows to three after the tracker is built, but the tracker's data must still
        // hold only the two methods it was given.
        medios.add("bapropagos");

        assertEquals("/px_checkoutreview/one_tap/offline_methods", tracker.getViewPath());
        Map<String, Object> datos = tracker.getData();
        assertEquals(Arrays.asList("rapipago", "pagofacil"), datos.get("available_methods"));
        // The quantity is the size at construction, 2, not the 3 the list now has.
        assertEquals(2, datos.get("available_methods_quantity"));
    }

    PopupMenu abrirMenu() {
        View boton = null;
        // Scans every touchable view under the root for a Button whose text is exactly Menu; if
        // several match, the last one found is kept.
        for (View vista : mapa.get().findViewById(R.id.btnDondeVas).getRootView().getTouchables()) {
            if (vista instanceof android.widget.Button && "Menu".contentEquals(((android.widget.Button) vista).getText())) boton = vista;
        }
        boton.performClick();
        // The click shows a PopupMenu, and the shadow keeps it as the latest one.
        return ShadowPopupMenu.getLatestPopupMenu();
    }
}
