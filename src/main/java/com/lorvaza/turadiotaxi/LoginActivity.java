/*
 * Collects the phone number and the SMS code, then stores them in Profiles for the calling screen.
 * The send button checks for ten digits and asks HttpCliente to start the SMS request. The reply
 * arrives later as a local broadcast on ACTION_LOGIN_SMS, and bReceiver hands it to
 * ProcesarRetornosSMS, which shows it as a toast. The receiver is registered in onCreate and
 * unregistered in onDestroy, so replies are only heard while this screen exists.
 */
package com.lorvaza.turadiotaxi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorvaza.ubicacion.HttpCliente;
import com.lorvaza.ubicacion.Profiles;

import org.json.JSONObject;

/**
 * Pide el codigo por SMS y guarda celular y codigo en Profiles. MapsActivity valida el usuario con
 * ellos al volver, y abre esta pantalla otra vez si el servidor los rechaza.
 */
public class LoginActivity extends AppCompatActivity {

    private EditText txtLoginCelular;
    private EditText txtLoginClave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Paired with the unregister in onDestroy; without that, LocalBroadcastManager would keep
        // a reference to the destroyed activity and keep delivering to it.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver( bReceiver, new IntentFilter(HttpCliente.ACTION_LOGIN_SMS) );

        txtLoginCelular = (EditText) findViewById(R.id.txtLoginCelular);
        txtLoginClave = (EditText) findViewById(R.id.txtLoginClave);

        Button btnLoginEnviarSMS = (Button) findViewById(R.id.btnLoginEnviarSMS);
        btnLoginEnviarSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( CelularValido() ) {
                    HttpCliente.startLoginSMS(LoginActivity.this, "empresa=" + MapsActivity.LOGIN_EMPRESA + "&celular=" + txtLoginCelular.getText().toString());
                }
            }
        });

        Button btnLoginIngresar = (Button) findViewById(R.id.btnLoginIngresar);
        btnLoginIngresar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( CelularValido() ) {
                    Profiles mPerfil = new Profiles(LoginActivity.this);
                    mPerfil.setValor(Profiles.PROFILE_CELULAR, txtLoginCelular.getText().toString());
                    // Only the code is trimmed; the number needs no trim, since CelularValido
                    // already rejected anything that is not exactly ten digits, spaces included.
                    mPerfil.setValor(Profiles.PROFILE_CLAVE, txtLoginClave.getText().toString().trim());
                    // Finishes without setResult, so the caller always receives RESULT_CANCELED
                    // and has to read the stored values back from Profiles.
                    finish();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bReceiver);
        super.onDestroy();
    }

    private boolean CelularValido() {
        // matches() must cover the whole string, so "112233445" (nine digits) or "1133-445566"
        // fails, shows the toast and returns false, and both buttons then do nothing.
        if ( !txtLoginCelular.getText().toString().matches("[0-9]{10}") ) {
            Toast.makeText(this, "El celular debe tener 10 digitos", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    private void ProcesarRetornosSMS(String respuesta) {
        // This default stays when the reply is not valid JSON or lacks "mensaje"; the exception is
        // swallowed, so every reply ends in exactly one toast.
        String mensaje = "No se pudo enviar el SMS";
        try {
            JSONObject oJSONObject = new JSONObject(respuesta);
            if ( oJSONObject.has("mensaje") ) mensaje = oJSONObject.getString("mensaje");
        } catch (Exception e) {
        }
        Toast.makeText(this, mensaje, Toast.LENGTH_LONG).show();
    }

    private BroadcastReceiver bReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ProcesarRetornosSMS(intent.getStringExtra("retorno"));
        }
    };
}
