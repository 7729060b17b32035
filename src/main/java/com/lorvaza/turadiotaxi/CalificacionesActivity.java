/*
 * Shows a finished trip so the passenger can rate it from one to five stars and send the rating.
 * onCreate registers one local broadcast receiver for two actions, binds the views and reads the
 * trip number from the launching intent's JSON extra, then passes a query string to
 * HttpCliente.startCalificacionDatos. The receiver routes the details reply to
 * ProcesarRetornosDatos, which fills the text views and starts a background download of the driver
 * photo. The send button passes the chosen star count, with the same credentials and trip number,
 * to HttpCliente.startCalificacionResultado. Any result reply then shows a thank-you dialog whose
 * button closes the activity.
 */
package com.lorvaza.turadiotaxi;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorvaza.ubicacion.HttpCliente;
import com.lorvaza.ubicacion.Profiles;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class CalificacionesActivity extends AppCompatActivity {

    /**
     * Intent extra key whose value must be a JSON string, of which only the "nroviaje" member is
     * read.
     */
    public static final String EXTRA_PARAM = "com.lorvaza.remisjet.calificaciones";

    private TextView txtCalifAsigMovil, txtCalifAsigMarca, txtCalifAsigPatente, txtCalifAsigChofer;
    private TextView txtCalifFecha, txtCalifDireccion, txtCalifLocalidad;
    private ImageView imgCalifStar1, imgCalifStar2, imgCalifStar3, imgCalifStar4, imgCalifStar5, imgCalifFotoChofer;
    private Button btnCalifEnviar;

    /**
     * Star count set by the star taps, from 1 to 5; it stays 0 if no star is tapped before sending
     * and is sent as it is.
     */
    private int Calificacion = 0;
    /**
     * Trip number taken from the launch extra and reused when the rating is sent; it stays null if
     * the extra had no "nroviaje".
     */
    private String strNroViaje;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calificaciones);

        // Both actions go to the same receiver, which tells them apart by action, so the single
        // unregisterReceiver call in onDestroy removes it for both filters.
        LocalBroadcastManager.getInstance(this).registerReceiver(bReceiver, new IntentFilter("com.lorvaza.ubicacion.ACTION_CALIFICACION_DATOS"));
        LocalBroadcastManager.getInstance(this).registerReceiver(bReceiver, new IntentFilter("com.lorvaza.ubicacion.ACTION_CALIFICACION_RESULTADO"));

        EnlazarComponentes();
        CargarExtras();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bReceiver);
    }

    private void EnlazarComponentes() {
        txtCalifAsigMovil = (TextView) findViewById(R.id.txtCalifAsigMovil);
        txtCalifAsigMarca = (TextView) findViewById(R.id.txtCalifAsigMarca);
        txtCalifAsigPatente = (TextView) findViewById(R.id.txtCalifAsigPatente);
        txtCalifAsigChofer = (TextView) findViewById(R.id.txtCalifAsigChofer);
        imgCalifFotoChofer = (ImageView) findViewById(R.id.imgCalifFotoChofer);
        txtCalifFecha = (TextView) findViewById(R.id.txtCalifFecha);
        txtCalifDireccion = (TextView) findViewById(R.id.txtCalifDireccion);
        txtCalifLocalidad = (TextView) findViewById(R.id.txtCalifLocalidad);

        imgCalifStar1 = (ImageView) findViewById(R.id.imgCalifStar1);
        // This listener reads imgCalifStar2 to imgCalifStar5 only when clicked, and by then this
        // method has assigned them all.
        imgCalifStar1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imgCalifStar1.setImageResource(R.drawable.ic_star_full);
                imgCalifStar2.setImageResource(R.drawable.ic_star_1);
                imgCalifStar3.setImageResource(R.drawable.ic_star_1);
                imgCalifStar4.setImageResource(R.drawable.ic_star_1);
                imgCalifStar5.setImageResource(R.drawable.ic_star_1);
                Calificacion = 1;
            }
        });

        imgCalifStar2 = (ImageView) findViewById(R.id.imgCalifStar2);
        imgCalifStar2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imgCalifStar1.setImageResource(R.drawable.ic_star_full);
                imgCalifStar2.setImageResource(R.drawable.ic_star_full);
                imgCalifStar3.setImageResource(R.drawable.ic_star_1);
                imgCalifStar4.setImageResource(R.drawable.ic_star_1);
                imgCalifStar5.setImageResource(R.drawable.ic_star_1);
                Calificacion = 2;
            }
        });

        imgCalifStar3 = (ImageView) findViewById(R.id.imgCalifStar3);
        imgCalifStar3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imgCalifStar1.setImageResource(R.drawable.ic_star_full);
                imgCalifStar2.setImageResource(R.drawable.ic_star_full);
                imgCalifStar3.setImageResource(R.drawable.ic_star_full);
                imgCalifStar4.setImageResource(R.drawable.ic_star_1);
                imgCalifStar5.setImageResource(R.drawable.ic_star_1);
                Calificacion = 3;
            }
        });

        imgCalifStar4 = (ImageView) findViewById(R.id.imgCalifStar4);
        imgCalifStar4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imgCalifStar1.setImageResource(R.drawable.ic_star_full);
                imgCalifStar2.setImageResource(R.drawable.ic_star_full);
                imgCalifStar3.setImageResource(R.drawable.ic_star_full);
                imgCalifStar4.setImageResource(R.drawable.ic_star_full);
                imgCalifStar5.setImageResource(R.drawable.ic_star_1);
                Calificacion = 4;
            }
        });

        imgCalifStar5 = (ImageView) findViewById(R.id.imgCalifStar5);
        imgCalifStar5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imgCalifStar1.setImageResource(R.drawable.ic_star_full);
                imgCalifStar2.setImageResource(R.drawable.ic_star_full);
                imgCalifStar3.setImageResource(R.drawable.ic_star_full);
                imgCalifStar4.setImageResource(R.drawable.ic_star_full);
                imgCalifStar5.setImageResource(R.drawable.ic_star_full);
                Calificacion = 5;
            }
        });

        // Sending does not check the star count, so a send before any tap posts 0.
        btnCalifEnviar = (Button) findViewById(R.id.btnCalifEnviar);
        btnCalifEnviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CargarCalificacionViaje();
            }
        });

        // All five stars start empty, matching the initial Calificacion of 0.
        imgCalifStar1.setImageResource(R.drawable.ic_star_1);
        imgCalifStar2.setImageResource(R.drawable.ic_star_1);
        imgCalifStar3.setImageResource(R.drawable.ic_star_1);
        imgCalifStar4.setImageResource(R.drawable.ic_star_1);
        imgCalifStar5.setImageResource(R.drawable.ic_star_1);
    }

    /**
     * Parses the launch extra as JSON and, only when it has "nroviaje", builds the details query
     * from the company login, the stored phone and key, and the trip number. Only the trip number
     * goes through codificarParametro. A missing extra or bad JSON throws inside the try, and the
     * catch ignores it, so the screen stays empty.
     */
    private void CargarExtras() {
        Profiles perfil = new Profiles(this);
        String param = getIntent().getStringExtra(CalificacionesActivity.EXTRA_PARAM);
        try {
            JSONObject json = new JSONObject(param);
            if (json.has("nroviaje")) {
                strNroViaje = json.getString("nroviaje");
                HttpCliente.startCalificacionDatos(this, "empresa=" + MapsActivity.LOGIN_EMPRESA + "&celular=" + perfil.getValor("celular") + "&clave=" + perfil.getValor("clave") + "&nroviaje=" + codificarParametro(strNroViaje));
            }
        } catch (Exception e) {}
    }

    /**
     * URL-encodes a value as UTF-8, e.g. "12 34" becomes "12+34". A null value gives null. Every
     * Java platform supports UTF-8, so the fallback to the raw value does not run in practice.
     */
    private static String codificarParametro(String valor) {
        if (valor == null) return null;
        try {
            return URLEncoder.encode(valor, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return valor;
        }
    }

    /**
     * Fills the screen from the "datos" object. Date, address and locality are read with
     * getString, which throws when a key is missing. "movil" and "chofer" are optional. Any JSON
     * error stops the remaining steps and is swallowed, so views set before the error keep their
     * new text.
     */
    private void ProcesarRetornosDatos(String param) {
        try {

            JSONObject json = new JSONObject(param);
            if (json.has("datos")) {
                JSONObject data = json.getJSONObject("datos");

                txtCalifFecha.setText(data.getString("fechahora"));
                txtCalifDireccion.setText(data.getString("direccion"));
                txtCalifLocalidad.setText(data.getString("localidad"));

                if (data.has("movil")) {
                    JSONObject movil = data.getJSONObject("movil");
                    txtCalifAsigMovil.setText("Movil: " + movil.getString("movil"));
                    txtCalifAsigMarca.setText(movil.getString("marca"));
                    txtCalifAsigPatente.setText(movil.getString("patente"));
                }
                if (data.has("chofer")) {
                    JSONObject chofer = data.getJSONObject("chofer");
                    txtCalifAsigChofer.setText(chofer.getString("nombre"));

                    // A new task is started for each details reply and fetches the photo off the
                    // main thread, keyed by the driver's "dni".
                    DescargaFotoChofer tarea = new DescargaFotoChofer();
                    tarea.execute(chofer.getString("dni"));
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Sends the rating with the same credentials and encoded trip number as the details query. The
     * star count is appended as a plain integer, e.g. "&calificacion=4".
     */
    private void CargarCalificacionViaje() {
        Profiles perfil = new Profiles(this);
        HttpCliente.startCalificacionResultado(this, "empresa=" + MapsActivity.LOGIN_EMPRESA + "&celular=" + perfil.getValor("celular") + "&clave=" + perfil.getValor("clave") + "&nroviaje=" + codificarParametro(strNroViaje) + "&calificacion=" + Calificacion);
    }

    /**
     * The reply string is not read. Any result broadcast shows the non-cancelable thank-you
     * dialog, and its Ok button closes the dialog and finishes the activity.
     */
    private void ProcesarRetornosResultado(String param) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Mensaje")
                    .setMessage("Gracias por calificar nuestro servicio.\n\nEsto nos ayuda a mejorar nuestro servicio.")
                    .setCancelable(false)
                    .setPositiveButton("Ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    finish();
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception e) {}
    }

    /**
     * Dispatches by action and passes the "retorno" string extra to the matching handler.
     * LocalBroadcastManager delivers on the main thread, so the handlers may touch views directly.
     */
    private BroadcastReceiver bReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.lorvaza.ubicacion.ACTION_CALIFICACION_DATOS")) {
                String param = intent.getStringExtra("retorno");
                ProcesarRetornosDatos(param);
            } else if (intent.getAction().equals("com.lorvaza.ubicacion.ACTION_CALIFICACION_RESULTADO")) {
                String param = intent.getStringExtra("retorno");
                ProcesarRetornosResultado(param);
            }
        }
    };

    /**
     * Downloads one driver photo in the background and sets it on imgCalifFotoChofer on the main
     * thread. A null bitmap leaves the current image in place.
     */
    class DescargaFotoChofer extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            String dni = params[0];
            // The image address is built from the company login and the driver's dni, with a
            // ".jpg" suffix.
            return descargarImagen("http://pedidos.taxi-service.example/choferesfotos/fotos/" + MapsActivity.LOGIN_EMPRESA + "/" + dni + ".jpg");
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            if (result != null) {
                imgCalifFotoChofer.setImageBitmap(result);
            }
        }

        /**
         * Returns null when connecting or reading throws IOException, and also when
         * BitmapFactory.decodeStream cannot decode the bytes.
         */
        private Bitmap descargarImagen(String imageHttpAddress) {
            URL imageUrl = null;
            Bitmap imagen = null;
            try {
                imageUrl = new URL(imageHttpAddress);
                HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
                conn.connect();
                imagen = BitmapFactory.decodeStream(conn.getInputStream());
                conn.disconnect();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            return imagen;
        }
    }
}
