package standin;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the device's geocoder (Robolectric's own answers only what a test set on that very
 * instance): answers from the small address list in stubs/datos/direcciones.json, which also holds
 * the device's location for the start. Registered with shadows= in robolectric.properties.
 */
@Implements(Geocoder.class)
public class ShadowGeocoderSustituto {
    /** Farther than this from every listed address, a point has no address. */
    private static final float MAXIMO_METROS = 1000;
    private static JSONObject datos;

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    /** The nearest listed address to the point. */
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws Exception {
        // At most one address comes back whatever maxResults is, and none when every listed
        // address is more than 1000 m away; the device Geocoder can return up to maxResults
        // addresses.
        List<Address> resultado = new ArrayList<>();
        float mejor = MAXIMO_METROS;
        JSONArray lista = datos().getJSONArray("direcciones");
        for (int i = 0; i < lista.length(); i++) {
            float[] metros = new float[1];
            Location.distanceBetween(latitude, longitude, lista.getJSONObject(i).getDouble("latitud"), lista.getJSONObject(i).getDouble("longitud"), metros);
            if (metros[0] <= mejor) {
                mejor = metros[0];
                resultado.clear();
                resultado.add(direccion(lista.getJSONObject(i)));
            }
        }
        return resultado;
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) throws Exception {
        return getFromLocationName(locationName, maxResults, -90, -180, 90, 180);
    }

    /** The listed addresses inside the box whose text holds every word of the name. */
    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults, double lowerLeftLatitude,
            double lowerLeftLongitude, double upperRightLatitude, double upperRightLongitude) throws Exception {
        List<Address> resultado = new ArrayList<>();
        JSONArray lista = datos().getJSONArray("direcciones");
        for (int i = 0; i < lista.length() && resultado.size() < maxResults; i++) {
            Address address = direccion(lista.getJSONObject(i));
            boolean coincide = address.getLatitude() >= lowerLeftLatitude && address.getLatitude() <= upperRightLatitude
                    && address.getLongitude() >= lowerLeftLongitude && address.getLongitude() <= upperRightLongitude;
            // A name matches only when each of its words, split on spaces and commas, is a
            // substring of the address line, with case ignored; the real Geocoder resolves names
            // through a geocoding service rather than by matching words.
            for (String palabra : locationName.toLowerCase(Locale.ROOT).split("[\\s,]+")) {
                coincide = coincide && address.getAddressLine(0).toLowerCase(Locale.ROOT).contains(palabra);
            }
            if (coincide) resultado.add(address);
        }
        return resultado;
    }

    /** The device's location in the list, for the start. */
    public static Location ubicacion() throws Exception {
        Location location = new Location("gps");
        location.setLatitude(datos().getJSONObject("ubicacion").getDouble("latitud"));
        location.setLongitude(datos().getJSONObject("ubicacion").getDouble("longitud"));
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private static Address direccion(JSONObject dato) throws Exception {
        Address address = new Address(Locale.getDefault());
        address.setThoroughfare(dato.getString("calle"));
        address.setSubThoroughfare(dato.getString("altura"));
        address.setLocality(dato.getString("localidad"));
        address.setSubAdminArea(dato.getString("partido"));
        address.setFeatureName(dato.getString("calle") + " " + dato.getString("altura"));
        address.setAddressLine(0, address.getFeatureName() + ", " + dato.getString("localidad") + ", " + dato.getString("partido"));
        address.setLatitude(dato.getDouble("latitud"));
        address.setLongitude(dato.getDouble("longitud"));
        return address;
    }

    private static synchronized JSONObject datos() throws Exception {
        if (datos == null) {
            try (InputStream in = ShadowGeocoderSustituto.class.getResourceAsStream("/direcciones.json")) {
                datos = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return datos;
    }
}
