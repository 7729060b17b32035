/*
 * Opens a full-screen WebView on a server page chosen by the TIPO extra, lowercased into the path,
 * so TIPO "BONOS" loads /perfil/bonos.php. The celular and clave read from Profiles are added to
 * the query, so the page sees the same credentials the app uses.
 */
package com.lorvaza.turadiotaxi;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorvaza.ubicacion.HttpCliente;
import com.lorvaza.ubicacion.Profiles;

/**
 * Muestra la pagina del servidor que pide el extra TIPO: PERFIL, BONOS o RESERVAS.
 */
public class ReservasActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView web = new WebView(this);
        setContentView(web);

        Profiles mPerfil = new Profiles(this);
        web.loadUrl(HttpCliente.SERVER_URL + "/perfil/" + getIntent().getStringExtra("TIPO").toLowerCase() + ".php?empresa=" + MapsActivity.LOGIN_EMPRESA + "&celular=" + mPerfil.getValor("celular") + "&clave=" + mPerfil.getValor("clave"));
    }
}
