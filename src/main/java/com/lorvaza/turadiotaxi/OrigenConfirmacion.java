/*
 * Shows the origin address from the ORIGEN JSON extra in three editable fields and returns the
 * edited values. Confirming sets RESULT_OK with calle, altura and localidad as separate plain
 * strings, not as a Direccion JSON, so the caller has to rebuild the address from them. Leaving
 * without confirming returns RESULT_CANCELED, and any coordinates in the incoming address are
 * neither shown nor returned.
 */
package com.lorvaza.turadiotaxi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.lorvaza.ubicacion.Direccion;

/**
 * Muestra el origen para que el cliente corrija calle, altura y localidad antes de pedir.
 */
public class OrigenConfirmacion extends AppCompatActivity {

    private EditText txtOrigenCalle;
    private EditText txtOrigenAltura;
    private EditText txtOrigenLocalidad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_origen_confirmacion);

        txtOrigenCalle = (EditText) findViewById(R.id.txtOrigenCalle);
        txtOrigenAltura = (EditText) findViewById(R.id.txtOrigenAltura);
        txtOrigenLocalidad = (EditText) findViewById(R.id.txtOrigenLocalidad);

        Direccion dirOrigen = new Direccion();
        dirOrigen.parseJSON(getIntent().getStringExtra("com.lorvaza.remisjet.nuevoviaje.ORIGEN"));
        txtOrigenCalle.setText(dirOrigen.getCalle());
        txtOrigenAltura.setText(dirOrigen.getAltura());
        txtOrigenLocalidad.setText(dirOrigen.getLocalidad());

        Button btnOrigenConfirmar = (Button) findViewById(R.id.btnOrigenConfirmar);
        btnOrigenConfirmar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("calle", txtOrigenCalle.getText().toString());
                // The altura goes back exactly as typed; nothing here checks that it is a number.
                intent.putExtra("altura", txtOrigenAltura.getText().toString());
                intent.putExtra("localidad", txtOrigenLocalidad.getText().toString());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
