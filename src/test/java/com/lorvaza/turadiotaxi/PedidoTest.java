/*
 * Robolectric tests for choosing a payment method, scheduling the trip, sending the request and
 * paying by card before it goes out. planear readies a planned trip on the map screen for a phone
 * number, and pedir presses the request button with the given remark. consulta gives the query of
 * the request about to be sent, from which detalleEnviado parses the trip detail.
 * FormaPagoActivity is built from the intent the map started, and its result is handed back to the
 * map with receiveResult. Robolectric does not carry results between activities by itself.
 */
package com.lorvaza.turadiotaxi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.lorvaza.ubicacion.ViajeDetalle;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;

import standin.Anfitrion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Payment method, scheduled time, ask for the taxi, pay by card. */
public class PedidoTest extends Base {

    @Test
    public void laCuentaCorrienteConCentroDeCostosYCamposLlegaAlViaje() throws Exception {
        // This account has a current account with a cost-center row and two named extra fields, so
        // the third field's row stays hidden.
        planear("1133445566", new Intent());
        FormaPagoActivity pago = abrirFormaPago();
        assertTrue(pago.findViewById(R.id.rbFormaPagoCtaCte).isEnabled());
        assertEquals(View.VISIBLE, pago.findViewById(R.id.rowCCostos).getVisibility());
        assertEquals("Legajo", texto(pago, R.id.lblCtaCteCampo1));
        assertEquals("Proyecto", texto(pago, R.id.lblCtaCteCampo2));
        assertEquals(View.GONE, pago.findViewById(R.id.rowCtaCteCampo3).getVisibility());

        ((Spinner) pago.findViewById(R.id.spCCostos)).setSelection(1);
        ((EditText) pago.findViewById(R.id.txtCtaCteCampo1)).setText("4411");
        // Saving returns the choice to the map, and the map's bottom sheet shows the method's
        // short label.
        guardar(pago);
        assertEquals("Cta Cte", texto(mapa.get(), R.id.tvBSFormaPago));

        pedir("");
        ViajeDetalle detalle = detalleEnviado();
        // The current-account choice travels as formapago 1. The chosen cost center and field 1's
        // value and label travel with it.
        assertEquals("1", detalle.getFormapago());
        assertEquals("Ventas", detalle.getCcostos());
        assertEquals("4411", detalle.getCtacteCampo1());
        assertEquals("Legajo", detalle.getCtacteCampo1Leyenda());
    }

    @Test
    public void sinCuentaCorrienteSoloSeOfrecenEfectivoYTarjeta() throws Exception {
        planear("1122334455", new Intent());
        FormaPagoActivity pago = abrirFormaPago();
        assertFalse(pago.findViewById(R.id.rbFormaPagoCtaCte).isEnabled());
        assertEquals(View.GONE, pago.findViewById(R.id.tblCtaCte).getVisibility());
        pago.findViewById(R.id.rbFormaPagoTarjeta).performClick();
        guardar(pago);
        assertEquals("Tarj Credito", texto(mapa.get(), R.id.tvBSFormaPago));
    }

    @Test
    public void unViajeProgramadoQuedaComoReservaYElMapaVuelveAEmpezar() throws Exception {
        planear("1155667788", new Intent());
        mapa.get().findViewById(R.id.txtFechaDiferido).performClick();
        DatePickerDialog fecha = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The date dialog leads into the time dialog. DatePicker months start at 0, so month 0
        // appears as 01 in the day/month text.
        fecha.updateDate(2027, 0, 8);
        aceptar(fecha);
        TimePickerDialog hora = (TimePickerDialog) ShadowDialog.getLatestDialog();
        hora.updateTime(7, 5);
        aceptar(hora);
        assertEquals("08/01  07:05", texto(mapa.get(), R.id.txtFechaDiferido));

        pedir("Timbre 3B");
        // The detail carries the full timestamp, with seconds set to 00.
        assertEquals("2027-01-08 07:05:00", detalleEnviado().getFechaDiferido());
        Anfitrion.correrServicios();
        // Once services run, a scheduled trip ends as a reservation. A Nueva Reserva dialog shows,
        // the map returns to its start with the time back at Ahora, and the server's reservation
        // list contains the trip.
        assertEquals("Nueva Reserva", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(View.VISIBLE, mapa.get().findViewById(R.id.btnDondeVas).getVisibility());
        assertEquals("Ahora", texto(mapa.get(), R.id.txtFechaDiferido));
        assertTrue(servidor("/v4-google/perfil/reservas.php?" + credenciales()).contains("2027-01-08 07:05:00"));
    }

    @Test
    public void cancelarLaHoraVuelveAAhora() throws Exception {
        planear("1155667788", new Intent());
        mapa.get().findViewById(R.id.imgFechaDiferido).performClick();
        aceptar((DatePickerDialog) ShadowDialog.getLatestDialog());
        // Accepting the date opens the time dialog. Cancelling that second dialog puts the field
        // back to Ahora, and Ahora is then what the detail carries.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ahora", texto(mapa.get(), R.id.txtFechaDiferido));
        pedir("");
        assertEquals("Ahora", detalleEnviado().getFechaDiferido());
    }

    @Test
    public void pedirAhoraAbreLaEsperaYGuardaElViaje() throws Exception {
        planear("1166778899", new Intent());
        pedir("Timbre 3B");
        // The remark appears unencoded in the obsviaje part of the query.
        assertTrue(consulta().contains("&obsviaje=Timbre 3B"));
        Anfitrion.correrServicios();
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, BottomSheetBehavior.from(mapa.get().findViewById(R.id.bottom_sheet_asignacion)).getState());
        assertEquals(View.VISIBLE, mapa.get().findViewById(R.id.LayoutBSAsignacionAguardando).getVisibility());
        ViajeDetalle guardado = new ViajeDetalle();
        // The trip detail saved in the Preferencias file must have the same number the server
        // reports for the account's trip.
        guardado.parseJSON(app.getSharedPreferences("Preferencias", 0).getString("dir_viaje_detalle", ""));
        JSONObject viaje = estado().getJSONObject("viaje");
        assertEquals("C1", viaje.getString("estado"));
        assertEquals(guardado.getNroViaje(), viaje.getString("nroviaje"));

        // la cuenta regresiva arranca en la demora del despacho
        Thread.sleep(1500);
        // After 1.5 seconds of real time, idling the main looper runs the pending timer ticks, so
        // the remaining time has counted down from its start.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texto(mapa.get(), R.id.txtBSTiempoRestante).startsWith("5 : 5"));
    }

    @Test
    public void unPedidoQueNoSeCreaDejaVolverAPedir() throws Exception {
        planear("1166778899", new Intent());
        // atras en la pantalla del nuevo viaje
        mapa.get().findViewById(R.id.btnPedir).performClick();
        // The request button leads to another screen, and so does that screen. Cancelling both in
        // turn must leave the request button enabled.
        Intent alOrigen = siguiente(mapa.get());
        shadowOf(mapa.get()).receiveResult(alOrigen, Activity.RESULT_CANCELED, null);
        shadowOf(mapa.get()).receiveResult(siguiente(mapa.get()), Activity.RESULT_CANCELED, null);
        assertTrue(mapa.get().findViewById(R.id.btnPedir).isEnabled());

        // el servidor lo rechaza: ya hay otro viaje en curso
        String otro = new JSONObject(servidor("/v4-google/nuevoviaje.php?" + credenciales() + "&origen="
                + URLEncoder.encode(direccion("Florida", -34.6010, -58.3750), "UTF-8"))).getString("nroviaje");
        // A trip created directly on the server for the same account makes the app's own request
        // fail. The finally block cancels that trip even when an assert fails, so the account is
        // left free.
        try {
            pedir("");
            Anfitrion.correrServicios();
            assertEquals("No se pudo crear el viaje", ShadowToast.getTextOfLatestToast());
            assertTrue(mapa.get().findViewById(R.id.btnPedir).isEnabled());
            assertEquals(View.VISIBLE, mapa.get().findViewById(R.id.btnDondeVas).getVisibility());
        } finally {
            servidor("/v4-google/viajeanular.php?" + credenciales() + "&nroviaje=" + otro);
        }
    }

    @Test
    public void unImporteQueNoLlegaNoSeMuestraNiSePide() throws Exception {
        planear("1122334455", new Intent());
        String importe = texto(mapa.get(), R.id.txtBSImporteViaje);
        // An empty retorno is a fare the app cannot use. It shows a toast, keeps the amount
        // already shown and leaves requesting disabled.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("PROCESO_IMPORTE").putExtra("retorno", ""));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No se pudo calcular el importe del viaje", ShadowToast.getTextOfLatestToast());
        assertEquals(importe, texto(mapa.get(), R.id.txtBSImporteViaje));
        assertFalse(mapa.get().findViewById(R.id.btnPedir).isEnabled());
    }

    @Test
    public void elPagoConTarjetaNoRealizadoVuelveAEfectivo() throws Exception {
        planear("1177889900", new Intent());
        pagarConTarjeta();
        pedir("");
        Anfitrion.correrServicios();
        Intent alCheckout = siguiente(mapa.get());
        // The checkout class is loaded by name from the started intent and run without input.
        // Whatever result it sets is passed back to the map as the card payment's outcome.
        Activity checkout = Robolectric.buildActivity(Class.forName(alCheckout.getComponent().getClassName()).asSubclass(Activity.class), alCheckout).setup().get();
        shadowOf(mapa.get()).receiveResult(alCheckout, shadowOf(checkout).getResultCode(), shadowOf(checkout).getResultIntent());

        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No pudimos realizar el pago, Desea realizar el viaje en Efectivo?", shadowOf(dialogo).getMessage());
        // The neutral button chooses cash: the method shows Efectivo, no service is started for
        // the request, and the request button is enabled again.
        dialogo.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Efectivo", texto(mapa.get(), R.id.tvBSFormaPago));
        assertNull(shadowOf(app).peekNextStartedService());
        assertTrue(mapa.get().findViewById(R.id.btnPedir).isEnabled());
    }

    @Test
    public void unPagoConTarjetaRealizadoMandaElViajeConLosDatosDelPago() throws Exception {
        planear("1188990011", new Intent());
        pagarConTarjeta();
        pedir("Porton verde");
        Anfitrion.correrServicios();
        shadowOf(mapa.get()).receiveResult(siguiente(mapa.get()), 7, new Intent().putExtra("id", "98765")
                .putExtra("paymentMethodId", "visa").putExtra("status", "approved"));
        // With result code 7 and an approved payment, the remark gains a line with the operation
        // id and card, joined to the typed remark by CRLF.
        assertTrue(consulta().contains("&obsviaje=Porton verde\r\nOperacion: 98765 - Tarjeta: visa"));
        Anfitrion.correrServicios();
        assertEquals(View.VISIBLE, mapa.get().findViewById(R.id.LayoutBSAsignacionAguardando).getVisibility());
    }

    FormaPagoActivity abrirFormaPago() {
        mapa.get().findViewById(R.id.imgFormaPago).performClick();
        FormaPagoActivity pago = Robolectric.buildActivity(FormaPagoActivity.class, siguiente(mapa.get())).setup().get();
        // Idling after setup lets work the activity posted fill the form before the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return pago;
    }

    void guardar(FormaPagoActivity pago) {
        // Idling first lets the form take in the preceding clicks before saving.
        shadowOf(Looper.getMainLooper()).idle();
        pago.findViewById(R.id.btnFormaPagoGuardar).performClick();
        // Passing the activity's own intent, the one the map started, lets the map match the
        // result to its request.
        shadowOf(mapa.get()).receiveResult(pago.getIntent(), Activity.RESULT_OK, shadowOf(pago).getResultIntent());
    }

    void pagarConTarjeta() {
        FormaPagoActivity pago = abrirFormaPago();
        pago.findViewById(R.id.rbFormaPagoTarjeta).performClick();
        guardar(pago);
    }

    /** The trip detail of the nuevoviaje.php request that the app is about to send. */
    ViajeDetalle detalleEnviado() throws Exception {
        String consulta = consulta();
        ViajeDetalle detalle = new ViajeDetalle();
        // The detail JSON sits between &detalle= and &obsviaje=, and 9 is the length of &detalle=.
        // The slice is parsed as is, so both markers must be present and the JSON must be
        // unencoded.
        detalle.parseJSON(consulta.substring(consulta.indexOf("&detalle=") + 9, consulta.indexOf("&obsviaje=")));
        return detalle;
    }
}
