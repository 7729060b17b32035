/*
 * Runs plain JUnit checks on three model classes. GoogleDirections turns a Directions JSON reply
 * into a summed distance and an encoded overview polyline, which decodePoly expands into points.
 * ViajeDetalle and FormaPago are written with toJson and read back with parseJSON into a fresh
 * object. The FormaPago test also pins that parseJSON copes with partial JSON and with text that
 * isn't JSON.
 */
package com.lorvaza.ubicacion;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules that the screens rest on: reading routes, carrying the trip's detail and the payment method. */
public class ReglasTest {

    @Test
    public void googleDirectionsSumaLosTramosYDecodificaLaPolilinea() {
        GoogleDirections ruta = new GoogleDirections();
        ruta.parseJSON("{\"routes\":[{\"overview_polyline\":{\"points\":\"_p~iF~ps|U_ulLnnqC_mqNvxq`@\"},"
                + "\"legs\":[{\"distance\":{\"value\":1200}},{\"distance\":{\"value\":345}}]}]}");
        // 1545 is the two legs' distance values added: 1200 + 345.
        assertEquals(1545, ruta.getDistancia());
        // Each encoded point is a delta from the previous one, so the third point's expected
        // coordinates check that the deltas accumulate.
        List<LatLng> puntos = ruta.decodePoly(ruta.getPolyline());
        assertEquals(3, puntos.size());
        assertEquals(38.5, puntos.get(0).latitude, 1e-9);
        assertEquals(-120.95, puntos.get(1).longitude, 1e-9);
        assertEquals(43.252, puntos.get(2).latitude, 1e-9);
        assertEquals(-126.453, puntos.get(2).longitude, 1e-9);
    }

    @Test
    public void unaRespuestaVaciaOMalFormadaNoDejaRecorrido() {
        // Covers an empty body, a reply with no routes, and a leg without a distance value. Each
        // must leave the polyline empty and the distance zero, even the third, whose route does
        // carry points.
        for (String respuesta : Arrays.asList("", "{\"status\":\"ZERO_RESULTS\",\"routes\":[]}",
                "{\"routes\":[{\"overview_polyline\":{\"points\":\"abc\"},\"legs\":[{\"distance\":{}}]}]}")) {
            GoogleDirections ruta = new GoogleDirections();
            ruta.parseJSON(respuesta);
            assertEquals("", ruta.getPolyline());
            assertEquals(0, ruta.getDistancia());
            // decodePoly on an empty string must give an empty list rather than throw.
            assertTrue(ruta.decodePoly(ruta.getPolyline()).isEmpty());
        }
    }

    @Test
    public void unViajeNuevoPasaEnteroPorSuJson() {
        ViajeDetalle nuevo = new ViajeDetalle();
        nuevo.setImporte(1520.5);
        nuevo.setObsViaje("Timbre 3B");
        ViajeDetalle leido = new ViajeDetalle();
        // The copy is built only from nuevo's JSON, so the asserts prove that toJson writes both
        // fields and parseJSON reads them.
        leido.parseJSON(nuevo.toJson());
        assertEquals(1520.5, leido.getImporte(), 1e-9);
        assertEquals("Timbre 3B", leido.getObsViaje());
    }

    @Test
    public void laFormaDePagoPasaEnteraEntreLasPantallas() throws Exception {
        FormaPago origen = new FormaPago();
        origen.setFormaPago(1);
        origen.setTieneCtaCte(true);
        origen.setCentrocostosRequiere(true);
        // parseJSON_ccostos takes the cost-centre list from the object's ccostos array, and the
        // list assert below shows the order is kept.
        origen.parseJSON_ccostos(new JSONObject("{\"ccostos\":[\"Administracion\",\"Ventas\"]}"));
        origen.setCentroCostos("Ventas");
        origen.setCtactecampo2("77");
        origen.setCtactecampo2Leyenda("Proyecto");

        FormaPago destino = new FormaPago();
        destino.parseJSON(origen.toJson());
        assertEquals(1, destino.getFormaPago());
        assertTrue(destino.isTieneCtaCte());
        assertTrue(destino.isCentrocostosRequiere());
        assertEquals(Arrays.asList("Administracion", "Ventas"), destino.getListaCentrosCostos());
        assertEquals("Ventas", destino.getCentroCostos());
        assertEquals("77", destino.getCtactecampo2());
        assertEquals("Proyecto", destino.getCtactecampo2Leyenda());
        // A legend that was never set comes back as an empty string, not null.
        assertEquals("", destino.getCtactecampo1Leyenda());

        // las claves que faltan conservan lo que habia
        destino.parseJSON("{\"formapago\":2}");
        assertEquals(2, destino.getFormaPago());
        assertEquals("Ventas", destino.getCentroCostos());
        // Text that isn't JSON must neither throw nor wipe the cost-centre list.
        destino.parseJSON("no es json");
        assertFalse(destino.getListaCentrosCostos().isEmpty());
    }
}
