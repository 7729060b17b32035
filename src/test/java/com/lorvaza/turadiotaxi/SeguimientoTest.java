/*
 * Robolectric tests for following a requested trip: the countdown that polls its state, the
 * assigned taxi on the map, cancelling, chat, push messages and rating after the trip ends. The
 * helpers build on each other. pedirAhora plans and sends a trip and returns its number. asignado
 * then has the test server's operator assign it and delivers an asignacion push. push feeds a
 * message with a comando field straight into FirebaseMsgService. esperar waits for work on other
 * threads, such as photo downloads, by polling and idling the main looper for up to about five
 * seconds.
 */
package com.lorvaza.turadiotaxi;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.firebase.messaging.RemoteMessage;
import com.lorvaza.ubicacion.FirebaseMsgService;
import com.lorvaza.ubicacion.HttpCliente;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.Anfitrion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Follow the trip, cancel it, chat, push messages, rate the trip. */
public class SeguimientoTest extends Base {

    @Test
    public void laCuentaRegresivaConsultaElEstadoYMuestraElMovilAsignado() throws Exception {
        String nroviaje = pedirAhora("1122334455");
        assertTrue(textos(mapa.get()).contains("Buscando su movil..."));
        servidor("/operador/asignar?nroviaje=" + nroviaje);

        // la consulta sale al decimo segundo de la cuenta regresiva
        Thread.sleep(9000);
        // The state query is a started service. Waiting until one is pending makes sure
        // correrServicios has it to run.
        esperar(() -> shadowOf(app).peekNextStartedService() != null);
        Anfitrion.correrServicios();
        assertEquals("Movil: 12", texto(mapa.get(), R.id.txtBSAsigMovil));
        assertEquals("Patente: AB123CD", texto(mapa.get(), R.id.txtBSAsigPatente));
        assertEquals("Juan Perez", texto(mapa.get(), R.id.txtBSAsigChofer));
        GoogleMap googleMap = mapaDe(mapa.get());
        assertEquals(1, taxis(googleMap));
        List<Polyline> lineas = lista(googleMap, "polilineas");
        // The last polyline added is the assigned taxi's route, drawn in black, while the trip
        // route is red.
        assertEquals(Color.BLACK, (int) campo(lineas.get(lineas.size() - 1), "color"));
        ImageView foto = mapa.get().findViewById(R.id.imgBSFotoChofer);
        esperar(() -> foto.getDrawable() != null);

        // otra consulta no vuelve a trazar el recorrido del movil
        push("asignacion");
        Anfitrion.correrServicios();
        // A later state query must not add another polyline.
        assertEquals(lineas.size(), Base.<Polyline>lista(googleMap, "polilineas").size());
    }

    @Test
    public void alReabrirLaAppVuelvenLosMarcadoresYElRecorridoDelViaje() throws Exception {
        pedirAhora("1133445566");
        // The timer is stopped before the activity is destroyed, so it does not tick against a
        // dead screen.
        mapa.get().AsignacionStopTimer();
        mapa.destroy();

        // The map is reopened with a null phone number, and the trip's red route and its
        // destination marker must still appear.
        abrir(null);
        GoogleMap googleMap = mapaDe(mapa.get());
        List<Polyline> lineas = lista(googleMap, "polilineas");
        assertEquals(1, lineas.size());
        assertEquals(Color.RED, (int) campo(lineas.get(0), "color"));
        boolean destino = false;
        // The title must equal Florida followed by a space; |= keeps the flag true once any marker
        // matches.
        for (Marker marker : Base.<Marker>lista(googleMap, "marcadores")) destino |= "Florida ".equals(marker.getTitle());
        assertTrue(destino);
    }

    @Test
    public void cancelarUnViajePendiente() throws Exception {
        pedirAhora("1144556677");
        mapa.get().findViewById(R.id.btnPedidoAnular).performClick();
        aceptar(ShadowAlertDialog.getLatestAlertDialog());
        // The cancel query with nroviaje is read before the service runs. Afterwards the server
        // shows the trip as LIBRE and the map is back at its start.
        assertTrue(consulta().contains("nroviaje="));
        assertEquals(HttpCliente.ACTION_VIAJEANULAR, shadowOf(app).peekNextStartedService().getAction());
        Anfitrion.correrServicios();
        assertEquals("LIBRE", estado().getJSONObject("viaje").getString("estado"));
        assertEquals(android.view.View.VISIBLE, mapa.get().findViewById(R.id.btnDondeVas).getVisibility());
    }

    @Test
    public void cancelarUnViajeAsignadoDevuelveLosTaxisCercanos() throws Exception {
        asignado("1155667788");
        mapa.get().findViewById(R.id.btnPedidoAnular2).performClick();
        aceptar(ShadowAlertDialog.getLatestAlertDialog());
        // An assigned trip is cancelled through its own service action, and afterwards the map
        // shows five nearby taxis again.
        assertEquals(HttpCliente.ACTION_VIAJEANULAR_ASIGNADO, shadowOf(app).peekNextStartedService().getAction());
        Anfitrion.correrServicios();
        assertEquals("LIBRE", estado().getJSONObject("viaje").getString("estado"));
        assertEquals(5, taxis(mapaDe(mapa.get())));
    }

    @Test
    public void elChatMuestraElPrimerMensajeAbajoYCadaUnoDeSuLado() throws Exception {
        String nroviaje = asignado("1166778899");
        // The driver's message reaches the server first, then the passenger sends one.
        servidor("/operador/chat?nroviaje=" + nroviaje + "&mensaje=Estoy+llegando");
        ((EditText) mapa.get().findViewById(R.id.txtChatMensaje)).setText("Lo espero en la puerta");
        mapa.get().findViewById(R.id.btnChatEnviar).performClick();
        Anfitrion.correrServicios();

        TextView abajo = mapa.get().findViewById(R.id.tvChatTexto5), arriba = mapa.get().findViewById(R.id.tvChatTexto4);
        // The newest message sits in the bottom row 5 and the older one in row 4, while row 3
        // stays empty. The passenger's line is right-aligned on light green, the driver's
        // left-aligned on white.
        assertEquals("Lo espero en la puerta", abajo.getText().toString());
        assertEquals(Gravity.RIGHT, abajo.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals(Color.rgb(204, 250, 204), ((ColorDrawable) abajo.getBackground()).getColor());
        assertEquals("Estoy llegando", arriba.getText().toString());
        assertEquals(Gravity.LEFT, arriba.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals(Color.WHITE, ((ColorDrawable) arriba.getBackground()).getColor());
        assertEquals("", texto(mapa.get(), R.id.tvChatTexto3));
        // The input field is cleared after sending.
        assertEquals("", texto(mapa.get(), R.id.txtChatMensaje));
    }

    @Test
    public void losMensajesPushLleganALaPantalla() throws Exception {
        abrir("1177889900");
        push("asignacion");
        assertEquals(HttpCliente.ACTION_CLIENTE_ESTADO, shadowOf(app).peekNextStartedService().getAction());
        Anfitrion.correrServicios();

        // The raw sound is given 100 ms of media info so the shadow player can prepare and play
        // it. The 200 ms idle further down runs past its end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.enpuerta),
                new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer[] sonido = new ShadowMediaPlayer[1];
        // The listener captures the shadow of the player the app creates for the sound.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sonido[0] = shadow);
        push("en_puerta");
        assertEquals("Su Remis se encuentra en la puerta", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // el sonido termina y su reproductor se libera
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(ShadowMediaPlayer.State.END, sonido[0].getState());

        // A new Firebase token must be stored under token in the Preferencias file.
        Robolectric.buildService(FirebaseMsgService.class).create().get().onNewToken("token-nuevo");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("token-nuevo", app.getSharedPreferences("Preferencias", 0).getString("token", ""));
    }

    @Test
    public void alFinalizarElViajeSeCalificaConEstrellas() throws Exception {
        String nroviaje = asignado("1188990011");
        // Taxi and driver texts are read while the trip is still assigned, to be compared on the
        // rating screen afterwards.
        String movil = texto(mapa.get(), R.id.txtBSAsigMovil), chofer = texto(mapa.get(), R.id.txtBSAsigChofer);
        servidor("/operador/finalizar?nroviaje=" + nroviaje);
        push("viaje_finalizado");
        Anfitrion.correrServicios();
        assertEquals(android.view.View.VISIBLE, mapa.get().findViewById(R.id.btnDondeVas).getVisibility());
        Intent alCalificar = siguiente(mapa.get());
        assertEquals(nroviaje, new JSONObject(alCalificar.getStringExtra(CalificacionesActivity.EXTRA_PARAM)).getString("nroviaje"));

        CalificacionesActivity calificar = Robolectric.buildActivity(CalificacionesActivity.class, alCalificar).setup().get();
        Anfitrion.correrServicios();
        String pantalla = textos(calificar);
        // The rating screen shows the address joined to the taxi text by a pipe.
        assertTrue(pantalla, pantalla.contains("Avenida 9 de Julio|" + movil));
        assertEquals(chofer, texto(calificar, R.id.txtCalifAsigChofer));
        ImageView foto = calificar.findViewById(R.id.imgCalifFotoChofer);
        esperar(() -> foto.getDrawable() != null);

        calificar.findViewById(R.id.imgCalifStar4).performClick();
        // Tapping the fourth star fills it with ic_star_full, while the fifth star shows
        // ic_star_1.
        assertEquals(R.drawable.ic_star_full, shadowOf(((ImageView) calificar.findViewById(R.id.imgCalifStar4)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_star_1, shadowOf(((ImageView) calificar.findViewById(R.id.imgCalifStar5)).getDrawable()).getCreatedFromResId());
        calificar.findViewById(R.id.btnCalifEnviar).performClick();
        // The rating sent is the star count, 4, at the end of the query.
        assertTrue(consulta().endsWith("&calificacion=4"));
        Anfitrion.correrServicios();
        aceptar(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(calificar.isFinishing());
        assertFalse(estado().has("calificaciones"));
    }

    @Test
    public void lasPantallasCerradasDejanDeEscucharYDeContar() throws Exception {
        pedirAhora("1122334455");
        // Both screens go through pause, stop and destroy. After that, a push, a rating result and
        // 1.5 seconds of timer ticks must leave the latest dialog and the countdown text
        // unchanged.
        mapa.pause().stop().destroy();
        Robolectric.buildActivity(CalificacionesActivity.class, new Intent()).setup().pause().stop().destroy();
        String cuenta = texto(mapa.get(), R.id.txtBSTiempoRestante);
        AlertDialog antes = ShadowAlertDialog.getLatestAlertDialog();

        push("en_puerta");
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(HttpCliente.ACTION_CALIFICACION_RESULTADO).putExtra("retorno", ""));
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(antes, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(cuenta, texto(mapa.get(), R.id.txtBSTiempoRestante));
    }

    /** A trip asked for now, still pending; its number. */
    String pedirAhora(String celular) throws Exception {
        // Plans the trip with no extra destinations, requests it with an empty remark and runs the
        // services, so the trip is pending on the server.
        planear(celular, new Intent());
        pedir("");
        Anfitrion.correrServicios();
        return nroviaje();
    }

    /** A trip that the dispatcher gave a taxi, and the app was told by a push message; its number. */
    String asignado(String celular) throws Exception {
        String nroviaje = pedirAhora(celular);
        // The operator path assigns the trip on the server, and the push then makes the app fetch
        // it.
        servidor("/operador/asignar?nroviaje=" + nroviaje);
        push("asignacion");
        Anfitrion.correrServicios();
        return nroviaje;
    }

    /** A message from Firebase with that command, handed to the app's service as Firebase would. */
    void push(String comando) throws Exception {
        Bundle datos = new Bundle();
        // The message data holds one datos entry, a JSON object with the comando. Each call
        // creates a new service instance, and the idle afterwards lets posted UI work run.
        datos.putString("datos", new JSONObject().put("comando", comando).toString());
        Robolectric.buildService(FirebaseMsgService.class).create().get().onMessageReceived(new RemoteMessage(datos));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for work on another thread, such as a photo's download, to reach the screen. */
    static void esperar(BooleanSupplier condicion) throws Exception {
        // Polls up to 100 times at 50 ms each, about five seconds. The final assert fails the test
        // if the condition never held.
        for (int i = 0; i < 100 && !condicion.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condicion.getAsBoolean());
    }
}
