/*
 * Parses a directions reply into the encoded route line and its length, and decodes such a line
 * into map points. parseJSON uses only the first route and adds up the distances of all its legs.
 * It assigns both fields only after every read has succeeded, so a failed parse keeps whatever
 * values the object already had. decodePoly works on any encoded string, independently of
 * parseJSON.
 */
package com.lorvaza.ubicacion;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Lee una respuesta de Google Directions: la polilinea de la primera ruta y su distancia total en
 * metros. Una respuesta vacia o mal formada deja "" y 0.
 */
public class GoogleDirections {
    private String Polyline = "";
    private int Distancia = 0;

    public String getPolyline() {
        return Polyline;
    }

    public int getDistancia() {
        return Distancia;
    }

    public void parseJSON(String strJson) {
        try {
            JSONObject ruta = new JSONObject(strJson).getJSONArray("routes").getJSONObject(0);
            String polilinea = ruta.getJSONObject("overview_polyline").getString("points");
            JSONArray legs = ruta.getJSONArray("legs");
            int distancia = 0;
            for (int i = 0; i < legs.length(); i++) {
                // Each leg's distance is added in, so a 1200 m leg to a first stop plus an 800 m
                // leg to a second gives 2000.
                distancia += legs.getJSONObject(i).getJSONObject("distance").getInt("value");
            }
            Polyline = polilinea;
            Distancia = distancia;
        } catch (Exception e) {
        }
    }

    /**
     * Decodifica el formato de polilinea codificada de Google (precision 1e5).
     */
    public List<LatLng> decodePoly(String encoded) {
        List<LatLng> poly = new ArrayList<>();
        int index = 0, len = encoded.length();
        int lat = 0, lng = 0;

        while (index < len) {
            int b, shift = 0, result = 0;
            do {
                // Each character minus 63 carries 5 bits, low bits first; when bit 0x20 is set,
                // another chunk follows for the same number.
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            // Bit 0 carries the sign, so 3 becomes ~1 = -2 and 4 becomes 2. Each value is a delta
            // from the previous point, which is why lat accumulates across the loop.
            lat += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));

            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            lng += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));

            poly.add(new LatLng(lat / 1E5, lng / 1E5));
        }
        return poly;
    }
}
