package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google's Places search screen, which needs Google's servers. What the user types is
 * looked up with the device's Geocoder inside the location bias; a tapped result goes back as the
 * chosen place, back gives RESULT_CANCELED and a failed lookup RESULT_ERROR.
 */
public class AutocompleteActivity extends Activity {
    public static final int RESULT_ERROR = 2;

    private final List<Address> resultados = new ArrayList<>();
    private ArrayAdapter<String> adaptador;
    private double[] limites;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        limites = getIntent().getDoubleArrayExtra(Autocomplete.EXTRA_LIMITES);

        EditText busqueda = new EditText(this);
        busqueda.setHint("Buscar direccion");
        ListView lista = new ListView(this);
        adaptador = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        lista.setAdapter(adaptador);
        lista.setOnItemClickListener((parent, view, position, id) -> elegir(resultados.get(position)));

        LinearLayout pantalla = new LinearLayout(this);
        pantalla.setOrientation(LinearLayout.VERTICAL);
        pantalla.addView(busqueda);
        pantalla.addView(lista);
        setContentView(pantalla);

        busqueda.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                buscar(s.toString());
            }
        });
        busqueda.setText(getIntent().getStringExtra(Autocomplete.EXTRA_CONSULTA));
    }

    private void buscar(String texto) {
        resultados.clear();
        adaptador.clear();
        if (texto.trim().length() < 3) return;
        try {
            Geocoder geocoder = new Geocoder(this);
            // The bias box goes to the Geocoder as a bounding box, and at most five addresses come
            // back; the Places SDK only prefers results inside a bias and can return places
            // outside it.
            resultados.addAll(limites == null ? geocoder.getFromLocationName(texto, 5)
                    : geocoder.getFromLocationName(texto, 5, limites[0], limites[1], limites[2], limites[3]));
        } catch (Exception e) {
            setResult(RESULT_ERROR, new Intent().putExtra(Autocomplete.EXTRA_ESTADO, new Status(CommonStatusCodes.ERROR, e.getMessage())));
            finish();
            return;
        }
        for (Address address : resultados) adaptador.add(address.getAddressLine(0));
    }

    private void elegir(Address address) {
        // The id is the coordinates joined by a comma, not a Google place ID, and the name is the
        // Geocoder's feature name.
        setResult(RESULT_OK, new Intent()
                .putExtra(Autocomplete.EXTRA_ID, address.getLatitude() + "," + address.getLongitude())
                .putExtra(Autocomplete.EXTRA_NOMBRE, address.getFeatureName())
                .putExtra(Autocomplete.EXTRA_DIRECCION, address.getAddressLine(0))
                .putExtra(Autocomplete.EXTRA_LATITUD, address.getLatitude())
                .putExtra(Autocomplete.EXTRA_LONGITUD, address.getLongitude()));
        finish();
    }
}
