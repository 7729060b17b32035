/*
 * Asks the server's google_directions_api.php for route data and viaje_importe.php for fare data
 * on a background worker, then broadcasts each body locally. The action constants are private, so
 * requests go through start, recorridoMovil and startImporte. onHandleIntent dispatches each
 * intent to a handler that builds the URL, fetches it with Obtener_url_get and calls
 * EnviarBroadcast. Replies come back under the public PROCESO_* names with the body in the
 * "retorno" extra, which is "" after any failure.
 */
package com.lorvaza.ubicacion;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorvaza.turadiotaxi.MapsActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Recorridos extends IntentService {

    private static final String ACTION_RECORRIDO = "com.lorvaza.ubicacion.ACTION_RECORRIDO";
    /**
     * Equal to HttpCliente.ACTION_RECORRIDO_MOVIL, but the intents are explicit, so each one
     * reaches only the service class named in it.
     */
    private static final String ACTION_RECORRIDO_MOVIL = "com.lorvaza.ubicacion.ACTION_RECORRIDO_MOVIL";

    private static final String ACTION_IMPORTE = "com.lorvaza.ubicacion.ACTION_IMPORTE";

    /**
     * Reply broadcast actions; they differ from the request actions above, so receivers must
     * listen for these.
     */
    public static final String PROCESO_RECORRIDO = "PROCESO_RECORRIDO";
    public static final String PROCESO_IMPORTE = "PROCESO_IMPORTE";

    public static final String PROCESO_RECORRIDO_MOVIL = "PROCESO_RECORRIDO_MOVIL";


    public static final String EXTRA_PARAM_ORIGEN = "com.lorvaza.ubicacion.recorridos.ORIGEN";
    public static final String EXTRA_PARAM_DESTINO_1 = "com.lorvaza.ubicacion.recorridos.DESTINO_1";
    public static final String EXTRA_PARAM_DESTINO_2 = "com.lorvaza.ubicacion.recorridos.DESTINO_2";
    public static final String EXTRA_PARAM_DESTINO_3 = "com.lorvaza.ubicacion.recorridos.DESTINO_3";

    public static final String EXTRA_PARAM_DISTANCIA = "com.lorvaza.ubicacion.recorridos.DISTANCIA";



    /**
     * Prefix for every request this service makes.
     */
    private static final String SERVER_URL = "https://servicio.example/v4-google";

    public Recorridos() {
        super("Recorridos");
    }

    /**
     * destino_2 and destino_3 are tested by calling equals on them, so pass "" rather than null
     * for unused stops. Each value is URL-encoded into the query.
     */
    public static void start(Context context,
                             String origen,
                             String destino_1,
                             String destino_2,
                             String destino_3) {
        Intent intent = new Intent(context, Recorridos.class);
        intent.setAction(ACTION_RECORRIDO);
        intent.putExtra(EXTRA_PARAM_ORIGEN, origen);
        intent.putExtra(EXTRA_PARAM_DESTINO_1, destino_1);
        intent.putExtra(EXTRA_PARAM_DESTINO_2, destino_2);
        intent.putExtra(EXTRA_PARAM_DESTINO_3, destino_3);
        context.startService(intent);
    }

    /**
     * The stops are sent as given and URL-encoded later in handleActionRecorridoMovil.
     */
    public static void recorridoMovil(Context context,
                                      String origen,
                                      String destino_1) {
        Intent intent = new Intent(context, Recorridos.class);
        intent.setAction(ACTION_RECORRIDO_MOVIL);
        intent.putExtra(EXTRA_PARAM_ORIGEN, origen);
        intent.putExtra(EXTRA_PARAM_DESTINO_1, destino_1);
        context.startService(intent);
    }


    /**
     * distancia is appended after "?" without encoding, so it must already be a finished query
     * string such as "km=5".
     */
    public static void startImporte(Context context,
                                    String distancia) {
        Intent intent = new Intent(context, Recorridos.class);
        intent.setAction(ACTION_IMPORTE);
        intent.putExtra(EXTRA_PARAM_DISTANCIA, distancia);
        context.startService(intent);
    }


    /**
     * Intents with an unknown or null action fall through and produce no broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_RECORRIDO.equals(action)) {
                final String origen = intent.getStringExtra(EXTRA_PARAM_ORIGEN);
                final String destino_1 = intent.getStringExtra(EXTRA_PARAM_DESTINO_1);
                final String destino_2 = intent.getStringExtra(EXTRA_PARAM_DESTINO_2);
                final String destino_3 = intent.getStringExtra(EXTRA_PARAM_DESTINO_3);
                handleActionRecorrido(origen, destino_1, destino_2, destino_3);

            } else if (ACTION_RECORRIDO_MOVIL.equals(action)) {
                final String origen = intent.getStringExtra(EXTRA_PARAM_ORIGEN);
                final String destino_1 = intent.getStringExtra(EXTRA_PARAM_DESTINO_1);
                handleActionRecorridoMovil(origen, destino_1);
            } else if (ACTION_IMPORTE.equals(action)) {
                final String distancia = intent.getStringExtra(EXTRA_PARAM_DISTANCIA);
                handleActionImporte(distancia);
            }
        }
    }

    /**
     * The last non-empty stop is the destination and the earlier stops become waypoints. With
     * destino_1 "B", destino_2 "C" and destino_3 "", the branch at 513 applies: destination=C and
     * waypoints=B. With all three set, the destination is destino_3 and the waypoints are B|C.
     * With destino_2 and destino_3 both "", only origin and destination are sent.
     */
    private void handleActionRecorrido(String origen, String destino_1, String destino_2, String destino_3) {

        String response = "";

        // destino_3 is checked first so that three stops win over two; reversing the checks would
        // send the two-stop request even when a third stop is set.
        if (destino_3.equals("")==false) {
            // Each stop is encoded on its own, while the "|" between waypoints is appended raw.
            // The one-argument URLEncoder.encode uses the platform default charset and turns
            // spaces into "+".
            response = Obtener_url_get(SERVER_URL + "/google_directions_api.php?empresa=" + MapsActivity.LOGIN_EMPRESA + "&origin=" + URLEncoder.encode(origen) + "&destination=" + URLEncoder.encode(destino_3) + "&waypoints=" + URLEncoder.encode(destino_1) + "|" + URLEncoder.encode(destino_2));
        } else if (destino_2.equals("")==false) {
            response = Obtener_url_get(SERVER_URL + "/google_directions_api.php?empresa=" + MapsActivity.LOGIN_EMPRESA + "&origin=" + URLEncoder.encode(origen) + "&destination=" + URLEncoder.encode(destino_2) + "&waypoints=" + URLEncoder.encode(destino_1));
        } else {
            response = Obtener_url_get(SERVER_URL + "/google_directions_api.php?empresa=" + MapsActivity.LOGIN_EMPRESA + "&origin=" + URLEncoder.encode(origen) + "&destination=" + URLEncoder.encode(destino_1));
        }
        EnviarBroadcast(PROCESO_RECORRIDO, response);
    }


    /**
     * Always a two-point route with no waypoints. The reply goes out as PROCESO_RECORRIDO_MOVIL,
     * so it does not reach receivers of PROCESO_RECORRIDO.
     */
    private void handleActionRecorridoMovil(String origen, String destino_1) {

        String response = Obtener_url_get(SERVER_URL + "/google_directions_api.php?empresa=" + MapsActivity.LOGIN_EMPRESA + "&origin=" + URLEncoder.encode(origen) + "&destination=" + URLEncoder.encode(destino_1));

        EnviarBroadcast(PROCESO_RECORRIDO_MOVIL, response);
    }


    /**
     * The fare request is only sent after a distance has been computed elsewhere and passed in;
     * this service does not chain it after the route reply.
     */
    private void handleActionImporte(String distancia) {
        String url = SERVER_URL + "/viaje_importe.php?" + distancia;
        EnviarBroadcast(PROCESO_IMPORTE, Obtener_url_get(url));
    }


    /**
     * Returns the body for HTTP 200. Otherwise it returns "" and the error is only printed. The
     * connect and read timeouts are 10 s each.
     */
    private String Obtener_url_get(String url) {

        String result = "";
        HttpURLConnection miConexion = null;

        try {
            URL url_get = new URL(url);
            miConexion = (HttpURLConnection) url_get.openConnection();
            miConexion.setConnectTimeout(10000);
            miConexion.setReadTimeout(10000);

            if (miConexion.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // obtenemos el stream con los datos que nos devuelve el servidor
                InputStream responseBody = miConexion.getInputStream();
                // leemos la respuesta
                result = readStream(responseBody);
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (miConexion != null) miConexion.disconnect();
        }

        return result;
    }
    /**
     * Same line handling as in HttpCliente: each line gets a trailing "\n", and the default
     * charset is used.
     */
    private String readStream(InputStream is) throws IOException {
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = rd.readLine()) != null) {
            sb.append(line + "\n");
        }
        rd.close();
        is.close();
        return sb.toString();
    }




    /**
     * Delivery stays inside this process, and receivers run on the main thread.
     */
    private void EnviarBroadcast(String action, String response) {

        Intent intent = new Intent(action);
        intent.putExtra("retorno", response);
        LocalBroadcastManager mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        mLocalBroadcastManager.sendBroadcast(intent);
    }
}
