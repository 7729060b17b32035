/*
 * Shows a read-only summary of the trip built from JSON extras, and returns the observations the
 * user types. The trip detail and each address arrive as JSON strings under extras prefixed
 * com.lorvaza.remisjet.nuevoviaje. Confirming returns RESULT_OK with an "observaciones" extra,
 * while leaving with Back returns RESULT_CANCELED.
 */
package com.lorvaza.turadiotaxi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorvaza.ubicacion.Direccion;
import com.lorvaza.ubicacion.ViajeDetalle;

/**
 * Resume el viaje (origen, destinos, importe y cuando) y pide las observaciones para el chofer.
 */
public class NuevoViajeActivity extends AppCompatActivity {

    private EditText txtNuevoViajeObservaciones;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nuevo_viaje);

        ViajeDetalle elViajeDetalle = new ViajeDetalle();
        elViajeDetalle.parseJSON(getIntent().getStringExtra("com.lorvaza.remisjet.nuevoviaje.VIAJEDETALLE"));

        String detalle = "Origen: " + LeerDireccion("ORIGEN");
        // Reads up to three stops. If both street and number are empty, the joined text is a
        // single space, which trim() reduces to nothing, so that stop is left out.
        for (int i = 1; i <= 3; i++) {
            String destino = LeerDireccion("DESTINO_" + i);
            if ( destino.trim().length() > 0 ) detalle += "\nDestino: " + destino;
        }
        // Without an explicit locale, %.2f follows the device default, so 1234.5 appears as
        // "1234.50" or "1234,50".
        detalle += "\nImporte: $ " + String.format("%.2f", elViajeDetalle.getImporte());
        detalle += "\nCuando: " + elViajeDetalle.getFechaDiferido();
        ((TextView) findViewById(R.id.tvNuevoViajeDetalle)).setText(detalle);

        txtNuevoViajeObservaciones = (EditText) findViewById(R.id.txtNuevoViajeObservaciones);

        Button btnNuevoViajeConfirmar = (Button) findViewById(R.id.btnNuevoViajeConfirmar);
        btnNuevoViajeConfirmar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("observaciones", txtNuevoViajeObservaciones.getText().toString());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    private String LeerDireccion(String extra) {
        Direccion dir = new Direccion();
        dir.parseJSON(getIntent().getStringExtra("com.lorvaza.remisjet.nuevoviaje." + extra));
        return dir.getCalle() + " " + dir.getAltura();
    }
}
