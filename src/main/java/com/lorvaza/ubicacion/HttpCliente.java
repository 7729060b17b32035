/*
 * Runs HTTP GET requests on a background worker and hands each reply back to the app as a local
 * broadcast. Each static start method puts an action and a query string (or, for the route call, a
 * whole URL) into an explicit intent under EXTRA_PARAM_QUERY and starts the service.
 * onHandleIntent matches the action and calls one handler, which builds the full URL, fetches it
 * with Obtener_url_get and passes the body to EnviarBroadcast. Requests are handled one at a time
 * on the service's single worker thread, so a slow call delays those queued behind it. Receivers
 * register with LocalBroadcastManager and read the body from the "retorno" extra.
 */
package com.lorvaza.ubicacion;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * As an IntentService it is created by the system, queues incoming intents, runs them in order on
 * one worker thread and stops itself once the queue is empty. It keeps no instance fields, so each
 * request stands on its own.
 */
public class HttpCliente extends IntentService {

    /**
     * Each action string names both the request sent to this service and the reply broadcast, so a
     * screen usually registers its receiver for the same constant it started the request with.
     */
    public static final String ACTION_LOGIN = "com.lorvaza.ubicacion.ACTION_LOGIN";
    public static final String ACTION_TOKEN = "com.lorvaza.ubicacion.ACTION_TOKEN";
    public static final String ACTION_LOGIN_SMS = "com.lorvaza.ubicacion.ACTION_LOGIN_SMS";
    public static final String ACTION_NUEVOVIAJE = "com.lorvaza.ubicacion.ACTION_NUEVOVIAJE";
    public static final String ACTION_VIAJEANULAR = "com.lorvaza.ubicacion.ACTION_VIAJEANULAR";
    public static final String ACTION_VIAJEANULAR_ASIGNADO = "com.lorvaza.ubicacion.ACTION_VIAJEANULAR_ASIGNADO";
    public static final String ACTION_CLIENTE_ESTADO = "com.lorvaza.ubicacion.ACTION_CLIENTE_ESTADO";
    public static final String ACTION_MOVILES_CERCANOS = "com.lorvaza.ubicacion.ACTION_MOVILES_CERCANOS";
    public static final String ACTION_CALIFICACION_DATOS= "com.lorvaza.ubicacion.ACTION_CALIFICACION_DATOS";
    public static final String ACTION_CALIFICACION_RESULTADO = "com.lorvaza.ubicacion.ACTION_CALIFICACION_RESULTADO";
    public static final String ACTION_CHAT_ENVIAR_MENSAJE = "com.lorvaza.ubicacion.ACTION_CHAT_ENVIAR_MENSAJE";
    public static final String ACTION_PAGOTARJETA_PREFERENCES = "com.lorvaza.ubicacion.ACTION_PAGOTARJETA_PREFERENCES";
    public static final String ACTION_COMPARTIR_APP = "com.lorvaza.ubicacion.ACTION_COMPARTIR_APP";

    /**
     * Recorridos defines the same string for its own intent.
     */
    public static final String ACTION_RECORRIDO_MOVIL = "com.lorvaza.ubicacion.ACTION_RECORRIDO_MOVIL";

    /**
     * Every own-server request is SERVER_URL followed by "/script.php?" and the caller's query;
     * only the route request ignores it.
     */
    public static final String SERVER_URL = "https://servicio.example/v4-google";

    /**
     * Holds the query appended after "?" for server calls, or the complete URL for the route call.
     */
    public static final String EXTRA_PARAM_QUERY = "com.lorvaza.ubicacion.extra.QUERY";

    /**
     * The name given to super names the worker thread.
     */
    public HttpCliente() {
        super("HttpCliente");
    }

    /**
     * Query is appended exactly as given after "?", so the caller must pass encoded key=value
     * pairs joined by "&". For example, "a=1&b=2" requests SERVER_URL +
     * "/validarusuario_login.php?a=1&b=2". startService returns at once and the reply arrives
     * later as an ACTION_LOGIN broadcast; the other start methods below follow the same pattern
     * with their own action.
     */
    public static void startLogin(Context context, String Query) {
        Intent intent = new Intent(context, HttpCliente.class);
        intent.setAction(ACTION_LOGIN);
        intent.putExtra(EXTRA_PARAM_QUERY, Query);
        context.startService(intent);
    }

    public static void startToken(Context context, String Query) {
        Intent intent = new Intent(context, HttpCliente.class);
        intent.setAction(ACTION_TOKEN);
        intent.putExtra(EXTRA_PARAM_QUERY, Query);
        context.startService(intent);
    }

    public static void startLoginSMS(Context context, String Query) {
        Intent intent = new Intent(context, HttpCliente.class);
        intent.setAction(ACTION_LOGIN_SMS);
        intent.putExtra(EXTRA_PARAM_QUERY, Query);
        context.startService(intent);
    }


    public static void startNuevoViaje(Context context, String Query) {
        Intent intent = new Intent(context, HttpCliente.class);
        intent.setAction(ACTION_NUEVOVIAJE);
        intent.putExtra(EXTRA_PARAM_QUERY, Query);
        context.startService(intent);
    }

    public static void startViajeAnular(Context context, String Query) {
        Intent intent = new Intent(context, HttpCliente.class);
        intent.setAction(ACTION_VIAJEANULAR);
        intent.putExtra(EXTRA_PARAM_QUERY, Query);
        context.startService(intent);
    }

    public static void startViajeAnularAsignado(Context context, String Query) {
        Intent intent = new Intent(context, HttpCliente.class);
        intent.setAction(ACTION_VIAJEANULAR_ASIGNADO);
        intent.putExtra(EXTRA_PARAM_QUERY, Query);
        context.startService(intent);
    }

    public static void startClienteEstado(Context context, String Query) {
        Intent intent = new Intent(context, HttpCliente.class);
        intent.setAction(ACTION_CLIENTE_ESTADO);
        intent.putExtra(EXTRA_PARAM_QUERY, Query);
        context.startService(intent);
    }

    public static void startMovilesCercanos(Context context, String Query) {
        Intent intent = new Intent(context, HttpCliente.class);
        intent.setAction(ACTION_MOVILES_CERCANOS);
        intent.putExtra(EXTRA_PARAM_QUERY, Query);
        context.startService(intent);
    }

    public static void startCalificacionDatos(Context context, String Query) {
        Intent intent = new Intent(context, HttpCliente.class);
        intent.setAction(ACTION_CALIFICACION_DATOS);
        intent.putExtra(EXTRA_PARAM_QUERY, Query);
        context.startService(intent);
    }

    public static void startCalificacionResultado(Context context, String Query) {
        Intent intent = new Intent(context, HttpCliente.class);
        intent.setAction(ACTION_CALIFICACION_RESULTADO);
        intent.putExtra(EXTRA_PARAM_QUERY, Query);
        context.startService(intent);
    }

    public static void startChatEnviarMensaje(Context context, String Query) {
        Intent intent = new Intent(context, HttpCliente.class);
        intent.setAction(ACTION_CHAT_ENVIAR_MENSAJE);
        intent.putExtra(EXTRA_PARAM_QUERY, Query);
        context.startService(intent);
    }

    public static void startPagoTarjetaPreferences(Context context, String Query) {
        Intent intent = new Intent(context, HttpCliente.class);
        intent.setAction(ACTION_PAGOTARJETA_PREFERENCES);
        intent.putExtra(EXTRA_PARAM_QUERY, Query);
        context.startService(intent);
    }

    public static void startCompartirApp(Context context, String Query) {
        Intent intent = new Intent(context, HttpCliente.class);
        intent.setAction(ACTION_COMPARTIR_APP);
        intent.putExtra(EXTRA_PARAM_QUERY, Query);
        context.startService(intent);
    }



    /**
     * Builds the complete route URL here rather than a server query. For example, origin lat
     * -34.6, lng -58.4 and destination lat -34.7, lng -58.5 give
     * ".../driving/-58.4,-34.6;-58.5,-34.7?overview=full&alternatives=true". The doubles are
     * turned into text by string concatenation, so a value with magnitude below 0.001 is written
     * in E notation, such as "1.0E-4".
     */
    public static void startRecorridoMovil(Context context,
                                         double origen_lat,
                                         double origen_lng,
                                         double destino_lat,
                                         double destino_lng) {

        //origin Longitude,Latitude
        //destination Longitude,Latitude
        String url = "https://router.project-osrm.org/route/v1/driving/" +
                origen_lng + "," + origen_lat + ";" +
                destino_lng + "," + destino_lat + "?overview=full&alternatives=true";

        // handleActionRecorridoMovil passes this extra to Obtener_url_get unchanged, so it must be
        // an absolute URL.
        Intent intent = new Intent(context, HttpCliente.class);
        intent.setAction(ACTION_RECORRIDO_MOVIL);
        intent.putExtra(EXTRA_PARAM_QUERY, url);

        context.startService(intent);

    }


    /**
     * Runs on the worker thread, never the main thread, which is why blocking network calls are
     * allowed here. An action matching none of the branches is dropped with no broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // The framework may pass a null intent, and such a call does nothing.
        if (intent != null) {
            final String action = intent.getAction();

            if (action.equals(ACTION_LOGIN)) {

                final String Query = intent.getStringExtra(EXTRA_PARAM_QUERY);
                handleActionLogin(Query);

            } else if (action.equals(ACTION_TOKEN)) {

                final String Query = intent.getStringExtra(EXTRA_PARAM_QUERY);
                handleActionToken(Query);

            } else if (action.equals(ACTION_LOGIN_SMS)) {

                final String Query = intent.getStringExtra(EXTRA_PARAM_QUERY);
                handleActionLoginSMS(Query);

            } else if (action.equals(ACTION_NUEVOVIAJE)) {

                final String Query = intent.getStringExtra(EXTRA_PARAM_QUERY);
                handleActionNuevoViaje(Query);

            } else if (action.equals(ACTION_VIAJEANULAR)) {

                final String Query = intent.getStringExtra(EXTRA_PARAM_QUERY);
                handleActionViajeAnular(Query);

            } else if (action.equals(ACTION_VIAJEANULAR_ASIGNADO)) {

                final String Query = intent.getStringExtra(EXTRA_PARAM_QUERY);
                handleActionViajeAnularAsignado(Query);

            } else if (action.equals(ACTION_CLIENTE_ESTADO)) {

                final String Query = intent.getStringExtra(EXTRA_PARAM_QUERY);
                handleActionClienteEstado(Query);

            } else if (action.equals(ACTION_MOVILES_CERCANOS)) {

                final String Query = intent.getStringExtra(EXTRA_PARAM_QUERY);
                handleActionMovilesCercanos(Query);

            } else if (action.equals(ACTION_CALIFICACION_DATOS)) {

                final String Query = intent.getStringExtra(EXTRA_PARAM_QUERY);
                handleActionCalificacionDatos(Query);

            } else if (action.equals(ACTION_CALIFICACION_RESULTADO)) {

                final String Query = intent.getStringExtra(EXTRA_PARAM_QUERY);
                handleActionCalificacionResultado(Query);

            } else if (action.equals(ACTION_CHAT_ENVIAR_MENSAJE)) {

                final String Query = intent.getStringExtra(EXTRA_PARAM_QUERY);
                handleActionChatEnviarMensaje(Query);

            } else if (action.equals(ACTION_PAGOTARJETA_PREFERENCES)) {

                final String Query = intent.getStringExtra(EXTRA_PARAM_QUERY);
                handleActionPagoTarjetaPreferences(Query);

            } else if (action.equals(ACTION_COMPARTIR_APP)) {

                final String Query = intent.getStringExtra(EXTRA_PARAM_QUERY);
                handleActionCompartirApp(Query);

            } else if (action.equals(ACTION_RECORRIDO_MOVIL)) {

                final String url = intent.getStringExtra(EXTRA_PARAM_QUERY);
                handleActionRecorridoMovil(url);
            }
        }
    }

    /**
     * Each handler blocks until the fetch finishes, then broadcasts whatever came back, so a
     * failed request still produces a broadcast whose "retorno" is "".
     */
    private void handleActionLogin(String Query) {
        EnviarBroadcast(ACTION_LOGIN, Obtener_url_get(SERVER_URL + "/validarusuario_login.php?" + Query));
    }


    private void handleActionToken(String Query) {
        EnviarBroadcast(ACTION_LOGIN_SMS, Obtener_url_get(SERVER_URL + "/token.php?" + Query));
    }

    private void handleActionLoginSMS(String Query) {
        EnviarBroadcast(ACTION_LOGIN_SMS, Obtener_url_get(SERVER_URL + "/enviar_sms.php?" + Query));
    }


    private void handleActionNuevoViaje(String Query) {
        EnviarBroadcast(ACTION_NUEVOVIAJE, Obtener_url_get(SERVER_URL + "/nuevoviaje.php?" + Query));
    }

    private void handleActionViajeAnular(String Query) {
        EnviarBroadcast(ACTION_VIAJEANULAR, Obtener_url_get(SERVER_URL + "/viajeanular.php?" + Query));
    }

    private void handleActionViajeAnularAsignado(String Query) {
        EnviarBroadcast(ACTION_VIAJEANULAR_ASIGNADO, Obtener_url_get(SERVER_URL + "/viajeanularasignado.php?" + Query));
    }

    private void handleActionClienteEstado(String Query) {
        EnviarBroadcast(ACTION_CLIENTE_ESTADO, Obtener_url_get(SERVER_URL + "/cliente_estado.php?" + Query));
    }

    private void handleActionMovilesCercanos(String Query) {
        EnviarBroadcast(ACTION_MOVILES_CERCANOS, Obtener_url_get(SERVER_URL + "/moviles_cercanos.php?" + Query));
    }

    private void handleActionCalificacionDatos(String Query) {
        EnviarBroadcast(ACTION_CALIFICACION_DATOS, Obtener_url_get(SERVER_URL + "/viaje_calificar_datos.php?" + Query));
    }

    private void handleActionCalificacionResultado(String Query) {
        EnviarBroadcast(ACTION_CALIFICACION_RESULTADO, Obtener_url_get(SERVER_URL + "/viaje_calificar_resultado.php?" + Query));
    }

    private void handleActionChatEnviarMensaje(String Query) {
        EnviarBroadcast(ACTION_CHAT_ENVIAR_MENSAJE, Obtener_url_get(SERVER_URL + "/viaje_chat_enviar_mensaje.php?" + Query));
    }

    private void handleActionPagoTarjetaPreferences(String Query) {
        EnviarBroadcast(ACTION_PAGOTARJETA_PREFERENCES, Obtener_url_get(SERVER_URL + "/pagotarjeta.php?" + Query));
    }

    private void handleActionCompartirApp(String Query) {
        EnviarBroadcast(ACTION_COMPARTIR_APP, Obtener_url_get(SERVER_URL + "/perfil/compartir.php?" + Query));
    }

    /**
     * The extra is already a full URL, so nothing is prefixed.
     */
    private void handleActionRecorridoMovil(String Query) {
        EnviarBroadcast(ACTION_RECORRIDO_MOVIL, Obtener_url_get(Query));
    }


    /**
     * The intent carries only the action and the "retorno" extra. LocalBroadcastManager delivers
     * it only to receivers registered through it inside this process, and runs their onReceive on
     * the main thread rather than on this worker.
     */
    private void EnviarBroadcast(String action, String response) {

        Intent intent = new Intent(action);
        intent.putExtra("retorno", response);
        LocalBroadcastManager mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        mLocalBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Returns the body only for HTTP 200. For any other status, such as 404 or 500, for a
     * malformed URL or for an I/O error or timeout, it returns "" after printing the stack trace,
     * so receivers cannot tell a failure from an empty body.
     */
    private String Obtener_url_get(String url) {

        String result = "";
        HttpURLConnection miConexion = null;

        try {
            URL url_get = new URL(url);
            miConexion = (HttpURLConnection) url_get.openConnection();
            // Bounds the connection phase, and each wait for data while reading, to 10 s.
            miConexion.setConnectTimeout(10000);
            miConexion.setReadTimeout(10000);

            // getResponseCode sends the GET request (the default method) and waits for the status
            // line, so connect and read timeouts surface here as IOException.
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
            // Runs on success and on every caught exception, releasing the connection either way.
            if (miConexion != null) miConexion.disconnect();
        }

        return result;
    }
    /**
     * readLine drops each line terminator and the loop adds "\n" back, so a body "ok" comes out as
     * "ok\n" and CRLF endings become LF. The reader decodes with the platform default charset, and
     * closing rd also closes is.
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
}
