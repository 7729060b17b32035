/*
 * Lets the user build a trip of one origin and up to three destinations, then returns them as
 * Direccion JSON in the activity result. Each slot is filled from the launching intent's extras,
 * from a Places autocomplete screen, from a map picker activity, or by tapping a saved address.
 * onActivityResult routes every returned pick to its slot by request code and updates that slot's
 * text view. Each autocomplete pick is also appended to a favorites list, shown in a RecyclerView
 * and saved to Profiles as a JSON array. Views must be bound before extras and favorites are
 * loaded, because both write into them.
 */
package com.lorvaza.turadiotaxi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.libraries.places.widget.AutocompleteSupportFragment;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.lorvaza.ubicacion.Direccion;
import com.lorvaza.ubicacion.Profiles;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class PlacesActivity extends AppCompatActivity {

    /**
     * These keys are used in both directions: CargarExtras reads them from the launching intent,
     * and the Listo button and EnviarBroadcast write Direccion JSON under the same keys.
     */
    public static final String EXTRA_PARAM_ORIGEN    = "com.lorvaza.remisjet.Places.ORIGEN";
    public static final String EXTRA_PARAM_DESTINO_1 = "com.lorvaza.remisjet.Places.DESTINO_1";
    public static final String EXTRA_PARAM_DESTINO_2 = "com.lorvaza.remisjet.Places.DESTINO_2";
    public static final String EXTRA_PARAM_DESTINO_3 = "com.lorvaza.remisjet.Places.DESTINO_3";
    /**
     * Codes 1000 to 1003 route Places autocomplete results and codes 1010 to 1013 route map picker
     * results in onActivityResult. Each block there tests only its own code, so all eight values
     * must stay distinct.
     */
    private static final int AUTOCOMPLETE_REQUEST_ORIGEN    = 1000;
    private static final int AUTOCOMPLETE_REQUEST_DESTINO_1 = 1001;
    private static final int AUTOCOMPLETE_REQUEST_DESTINO_2 = 1002;
    private static final int AUTOCOMPLETE_REQUEST_DESTINO_3 = 1003;
    private static final int AUTOCOMPLETE_SELECCIONE_ORIGEN = 1010;
    private static final int AUTOCOMPLETE_SELECCIONE_DESTINO_1 = 1011;
    private static final int AUTOCOMPLETE_SELECCIONE_DESTINO_2 = 1012;
    private static final int AUTOCOMPLETE_SELECCIONE_DESTINO_3 = 1013;
    private       String                 TAG               = "com.lorvaza.remisjet.PLACES";
    private       AutocompleteSupportFragment autocompleteFragment;
    private boolean alertLanzado = false;

    // Vistas
    private TextView txtBusquedaOrigen;
    private TextView txtBusquedaDestino1;
    private TextView txtBusquedaDestino2;
    private TextView txtBusquedaDestino3;
    private TableRow filaDestino2;
    private TableRow filaDestino3;
    private ImageButton btnDestino1Add;
    private ImageButton btnDestino2Add;

    private ImageButton btnOrigenMap;
    private ImageButton btnDestino1Map;
    private ImageButton btnDestino2Map;
    private ImageButton btnDestino3Map;

    private Button btnDestinoListo;

    // Direcciones
    private Direccion dirOrigen;
    private Direccion dirDestino1;
    private Direccion dirDestino2;
    private Direccion dirDestino3;

    // Direcciones Favoritas

    private List<Direccion> listDirecciones;
    /**
     * Holds the stored array only while CargarDireccionesFavoritas reads it. Adds and deletes
     * change listDirecciones, not this array.
     */
    private JSONArray arDireccionesFav;
    /**
     * Stays null until PoblarDirecciones runs. DireccionFavoritaAgregar uses that null to choose
     * between building the list view and refreshing it.
     */
    private DireccionesAdapter mAdapter;
    private RecyclerView reciclerDirecciones;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_places);

        // Every slot starts as an object, so later getLatitud, getCalle and toJson calls have
        // something to read, even for destinations the user never fills.
        dirOrigen   = new Direccion();
        dirDestino1 = new Direccion();
        dirDestino2 = new Direccion();
        dirDestino3 = new Direccion();
        listDirecciones = new ArrayList<>();

        // Order matters here. CargarExtras writes into the text views and rows, and
        // CargarDireccionesFavoritas looks up the RecyclerView, so the views must be bound first.
        EnlazarComponentes();
        CargarExtras();
        CargarDireccionesFavoritas();
    }

    private void EnlazarComponentes() {

        // Rows 2 and 3 are made visible by the add buttons or by incoming extras. Nothing in this
        // class hides them again.
        filaDestino2 = findViewById(R.id.filaDestino2);
        filaDestino3 = findViewById(R.id.filaDestino3);
        txtBusquedaOrigen = findViewById(R.id.txtBusquedaOrigen);
        txtBusquedaOrigen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The field's current text goes in as the approximate street. LanzarActivityPlaces
                // prefills the search with it only when it is longer than 3 characters.
                LanzarActivityPlaces(txtBusquedaOrigen.getText().toString(), AUTOCOMPLETE_REQUEST_ORIGEN);
            }
        });

        txtBusquedaDestino1 = findViewById(R.id.txtBusquedaDestino1);
        txtBusquedaDestino1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LanzarActivityPlaces(txtBusquedaDestino1.getText().toString(), AUTOCOMPLETE_REQUEST_DESTINO_1);
            }
        });

        txtBusquedaDestino2 = findViewById(R.id.txtBusquedaDestino2);
        txtBusquedaDestino2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LanzarActivityPlaces(txtBusquedaDestino2.getText().toString(), AUTOCOMPLETE_REQUEST_DESTINO_2);
            }
        });

        txtBusquedaDestino3 = findViewById(R.id.txtBusquedaDestino3);
        txtBusquedaDestino3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LanzarActivityPlaces(txtBusquedaDestino3.getText().toString(), AUTOCOMPLETE_REQUEST_DESTINO_3);
            }
        });

        btnDestino1Add = findViewById(R.id.btnDestino1Add);
        btnDestino1Add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Showing the row does not fill dirDestino2. It stays as it was until the user
                // picks an address for it.
                filaDestino2.setVisibility(View.VISIBLE);
            }
        });

        btnDestino2Add = findViewById(R.id.btnDestino2Add);
        btnDestino2Add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filaDestino3.setVisibility(View.VISIBLE);
            }
        });

        btnOrigenMap = findViewById(R.id.btnOrigenMap);
        btnOrigenMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens at the origin's stored coordinates. The three destination
                // buttons below also pass the origin's coordinates, not their own.
                LanzarActivitySeleccionMap(new LatLng(dirOrigen.getLatitud(), dirOrigen.getLongitud()), AUTOCOMPLETE_SELECCIONE_ORIGEN);
            }
        });

        btnDestino1Map = findViewById(R.id.btnDestino1Map);
        btnDestino1Map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses dirOrigen's coordinates as the start point, as the origin button does.
                LanzarActivitySeleccionMap(new LatLng(dirOrigen.getLatitud(), dirOrigen.getLongitud()), AUTOCOMPLETE_SELECCIONE_DESTINO_1);
            }
        });

        btnDestino2Map = findViewById(R.id.btnDestino2Map);
        btnDestino2Map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LanzarActivitySeleccionMap(new LatLng(dirOrigen.getLatitud(), dirOrigen.getLongitud()), AUTOCOMPLETE_SELECCIONE_DESTINO_2);
            }
        });

        btnDestino3Map = findViewById(R.id.btnDestino3Map);
        btnDestino3Map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LanzarActivitySeleccionMap(new LatLng(dirOrigen.getLatitud(), dirOrigen.getLongitud()), AUTOCOMPLETE_SELECCIONE_DESTINO_3);
            }
        });

        btnDestinoListo = findViewById(R.id.btnDestinoListo);
        btnDestinoListo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A latitude of exactly 0 counts as "not set". For example, an origin loaded from
                // extras plus a destination 1 that was never picked (latitude 0) leads to the
                // alert, not the result.
                if (dirOrigen.getLatitud()!=0 && dirDestino1.getLatitud()!=0) {
                    Intent resultIntent = new Intent();
                    // The result intent carries the same action and extras that EnviarBroadcast
                    // sends.
                    resultIntent.setAction("com.ventana1.remisjet.INTENT.PLACES");
                    resultIntent.putExtra(EXTRA_PARAM_ORIGEN, dirOrigen.toJson());
                    resultIntent.putExtra(EXTRA_PARAM_DESTINO_1, dirDestino1.toJson());
                    // Destinations 2 and 3 are always included, even when their rows are hidden,
                    // so the caller may get the JSON of an empty Direccion.
                    resultIntent.putExtra(EXTRA_PARAM_DESTINO_2, dirDestino2.toJson());
                    resultIntent.putExtra(EXTRA_PARAM_DESTINO_3, dirDestino3.toJson());
                    setResult(Activity.RESULT_OK, resultIntent);

                    finish();
                } else {
                    // The Ok handler does nothing. The dialog only closes and the activity stays
                    // open for the user to finish.
                    new AlertDialog.Builder(PlacesActivity.this)
                        .setTitle("Datos incompletos")
                        .setMessage("Debe Completar Origen y Destino")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
                }
            }
        });
    }

    /**
     * Each extra is optional. The origin is shown whenever its extra is present. A destination is
     * shown, and rows 2 and 3 are revealed, only if its parsed street is longer than 3 characters.
     * For example, a Destino 2 extra with an empty calle is still parsed into dirDestino2,
     * coordinates included, but its row stays hidden.
     */
    private void CargarExtras() {
        // Cargar Direcciones si vienen en el extra
        String extra = "";

        // Cargo Origen si existe
        extra = getIntent().getStringExtra(EXTRA_PARAM_ORIGEN);
        if (extra != null) {
            dirOrigen.parseJSON(extra);
            // Street and altura are joined with a space, so an empty altura leaves a trailing
            // space in the field.
            txtBusquedaOrigen.setText(dirOrigen.getCalle()+ " " + dirOrigen.getAltura());
        }

        // Cargo Destino_1 si existe
        extra = getIntent().getStringExtra(EXTRA_PARAM_DESTINO_1);
        if (extra != null) {
            dirDestino1.parseJSON(extra);
            if (dirDestino1.getCalle().length() > 3) {
                txtBusquedaDestino1.setText(dirDestino1.getCalle() + " " + dirDestino1.getAltura());
            }
        }

        // Cargo Destino_2 si existe
        extra = getIntent().getStringExtra(EXTRA_PARAM_DESTINO_2);
        if (extra != null) {
            dirDestino2.parseJSON(extra);
            if (dirDestino2.getCalle().length() > 3) {
                txtBusquedaDestino2.setText(dirDestino2.getCalle() + " " + dirDestino2.getAltura());
                filaDestino2.setVisibility(View.VISIBLE);
            }
        }

        // Cargo Destino_3 si existe
        extra = getIntent().getStringExtra(EXTRA_PARAM_DESTINO_3);
        if (extra != null) {
            dirDestino3.parseJSON(extra);
            if (dirDestino3.getCalle().length() > 3) {
                txtBusquedaDestino3.setText(dirDestino3.getCalle() + " " + dirDestino3.getAltura());
                filaDestino3.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Opens the full-screen Places autocomplete and returns through onActivityResult with the
     * given request code. The search is biased toward the area around the current origin.
     */
    public void LanzarActivityPlaces(String calleAproximada, int requestCode) {

        // Initialize the SDK
        if (!Places.isInitialized()) {
            // Initialization runs only on the first launch in the process. Later launches reuse
            // the same key and Locale.US.
            Places.initialize(getApplicationContext(), getString(R.string.google_maps_key), Locale.US);
        }

        // Create a RectangularBounds object.
        LatLng suroeste = new LatLng(dirOrigen.getLatitud()-1, dirOrigen.getLongitud()-1);
        LatLng noreste = new LatLng(dirOrigen.getLatitud()+1, dirOrigen.getLongitud()+1);
        RectangularBounds bounds = RectangularBounds.newInstance(suroeste, noreste);

        // Set the fields to specify which types of place data to return after the user has made a selection.
        List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS, Place.Field.LAT_LNG);

        // Set partial search
        // Start the autocomplete intent.
        if (calleAproximada.length() > 3) {
            // Text of 4 or more characters prefills the search box. Shorter text, including an
            // empty field, opens an empty search with the same bias and fields.
            Intent intent = new Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, fields)
                    .setInitialQuery(calleAproximada)
                    .setLocationBias(bounds)
                    .build(this);
            startActivityForResult(intent, requestCode);
        }else{
            Intent intent = new Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, fields)
                    .setLocationBias(bounds)
                    .build(this);
            startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Sends the start point as the double extras "latitud" and "longitud". onActivityResult
     * expects the chosen address back as JSON in the "direccion" extra.
     */
    private void LanzarActivitySeleccionMap(LatLng latLng, int requestCode) {
        Intent intent = new Intent(this, SeleccioneMapsActivity.class);
        intent.putExtra("latitud", latLng.latitude);
        intent.putExtra("longitud", latLng.longitude);
        startActivityForResult(intent, requestCode);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The eight request blocks are separate ifs, not an else-if chain. Because the codes are
        // distinct, at most one of them runs for a given result.
        super.onActivityResult(requestCode, resultCode, data);
        // Check that the result was from the autocomplete widget.
        if (requestCode == AUTOCOMPLETE_REQUEST_ORIGEN) {
            if (resultCode == Activity.RESULT_OK) {
                // Get the user's selected place from the Intent.
                Place place = Autocomplete.getPlaceFromIntent(data);
                // The address is split on commas. For example, "Av. Corrientes 1234, Buenos Aires,
                // CABA, Argentina" gives calle "Av. Corrientes 1234", localidad " Buenos Aires"
                // and partido " CABA", keeping the leading spaces. Any fourth piece is dropped. A
                // field whose piece is missing keeps its earlier value.
                String[] partes = place.getAddress().split(",");
                if (partes.length >= 1) { dirOrigen.setCalle(partes[0]); }
                // Altura is cleared because the house number stays inside the first comma piece,
                // which becomes calle.
                dirOrigen.setAltura("");
                if (partes.length >= 2) { dirOrigen.setLocalidad(partes[1]); }
                if (partes.length >= 3) { dirOrigen.setPartido(partes[2]); }
                dirOrigen.setLatitud(place.getLatLng().latitude);
                dirOrigen.setLongitud(place.getLatLng().longitude);
                // Only the street goes into the field. After this pick the address is appended to
                // the favorites with no duplicate check, so picking the same place twice adds two
                // rows.
                txtBusquedaOrigen.setText(dirOrigen.getCalle());

                Log.i(TAG, "Place: " + place.getName() + ", " + place.getId());

                //Agregar Direccion Buscada a Favoritas
                DireccionFavoritaAgregar(dirOrigen.getCalle(), dirOrigen.getAltura(), dirOrigen.getLocalidad(), dirOrigen.getPartido(), dirOrigen.getLatitud(), dirOrigen.getLongitud());

            } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                // Error del autocompletado: solo se registra
                Status status = Autocomplete.getStatusFromIntent(data);
                // An autocomplete error is only logged. The slot and its text keep whatever they
                // held before.
                Log.i(TAG, "" + status.getStatusMessage());
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // The user canceled the operation.
                dirOrigen.Clear();
                // Backing out of the search wipes the slot completely, not just the text, so an
                // origin that was set before must be picked again.
                txtBusquedaOrigen.setText("");
            }
        }
        // Same handling as the origin block: split the address, fill dirDestino1, show the street,
        // and append it to the favorites.
        if (requestCode == AUTOCOMPLETE_REQUEST_DESTINO_1) {
            if (resultCode == Activity.RESULT_OK) {
                // Get the user's selected place from the Intent.
                Place place = Autocomplete.getPlaceFromIntent(data);
                String[] partes = place.getAddress().split(",");
                if (partes.length >= 1) { dirDestino1.setCalle(partes[0]); }
                dirDestino1.setAltura("");
                if (partes.length >= 2) { dirDestino1.setLocalidad(partes[1]); }
                if (partes.length >= 3) { dirDestino1.setPartido(partes[2]); }
                dirDestino1.setLatitud(place.getLatLng().latitude);
                dirDestino1.setLongitud(place.getLatLng().longitude);
                txtBusquedaDestino1.setText(dirDestino1.getCalle());

                Log.i(TAG, "Place: " + place.getName() + ", " + place.getId());

                //Agregar Direccion Buscada a Favoritas
                DireccionFavoritaAgregar(dirDestino1.getCalle(), dirDestino1.getAltura(), dirDestino1.getLocalidad(), dirDestino1.getPartido(), dirDestino1.getLatitud(), dirDestino1.getLongitud());


            } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                // Error del autocompletado: solo se registra
                Status status = Autocomplete.getStatusFromIntent(data);
                Log.i(TAG, "" + status.getStatusMessage());
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // The user canceled the operation.
                dirDestino1.Clear();
                txtBusquedaDestino1.setText("");
            }
        }

        // Same handling for destination 2. The slot is filled even if its row was hidden.
        if (requestCode == AUTOCOMPLETE_REQUEST_DESTINO_2) {
            if (resultCode == Activity.RESULT_OK) {
                // Get the user's selected place from the Intent.
                Place place = Autocomplete.getPlaceFromIntent(data);
                String[] partes = place.getAddress().split(",");
                if (partes.length >= 1) { dirDestino2.setCalle(partes[0]); }
                dirDestino2.setAltura("");
                if (partes.length >= 2) { dirDestino2.setLocalidad(partes[1]); }
                if (partes.length >= 3) { dirDestino2.setPartido(partes[2]); }
                dirDestino2.setLatitud(place.getLatLng().latitude);
                dirDestino2.setLongitud(place.getLatLng().longitude);
                txtBusquedaDestino2.setText(dirDestino2.getCalle());

                Log.i(TAG, "Place: " + place.getName() + ", " + place.getId());

                //Agregar Direccion Buscada a Favoritas
                DireccionFavoritaAgregar(dirDestino2.getCalle(), dirDestino2.getAltura(), dirDestino2.getLocalidad(), dirDestino2.getPartido(), dirDestino2.getLatitud(), dirDestino2.getLongitud());


            } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                // Error del autocompletado: solo se registra
                Status status = Autocomplete.getStatusFromIntent(data);
                Log.i(TAG, "" + status.getStatusMessage());
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // The user canceled the operation.
                dirDestino2.Clear();
                txtBusquedaDestino2.setText("");
            }
        }

        // Same handling for destination 3.
        if (requestCode == AUTOCOMPLETE_REQUEST_DESTINO_3) {
            if (resultCode == Activity.RESULT_OK) {
                // Get the user's selected place from the Intent.
                Place place = Autocomplete.getPlaceFromIntent(data);
                String[] partes = place.getAddress().split(",");
                if (partes.length >= 1) { dirDestino3.setCalle(partes[0]); }
                dirDestino3.setAltura("");
                if (partes.length >= 2) { dirDestino3.setLocalidad(partes[1]); }
                if (partes.length >= 3) { dirDestino3.setPartido(partes[2]); }
                dirDestino3.setLatitud(place.getLatLng().latitude);
                dirDestino3.setLongitud(place.getLatLng().longitude);
                txtBusquedaDestino3.setText(dirDestino3.getCalle());

                Log.i(TAG, "Place: " + place.getName() + ", " + place.getId());

                //Agregar Direccion Buscada a Favoritas
                DireccionFavoritaAgregar(dirDestino3.getCalle(), dirDestino3.getAltura(), dirDestino3.getLocalidad(), dirDestino3.getPartido(), dirDestino3.getLatitud(), dirDestino3.getLongitud());

            } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                // Error del autocompletado: solo se registra
                Status status = Autocomplete.getStatusFromIntent(data);
                Log.i(TAG, "" + status.getStatusMessage());
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // The user canceled the operation.
                dirDestino3.Clear();
                txtBusquedaDestino3.setText("");
            }
        }

        // Map picker results are parsed from JSON into the slot and are not added to the
        // favorites.
        if (requestCode == AUTOCOMPLETE_SELECCIONE_ORIGEN) {
            if (resultCode == Activity.RESULT_OK) {

                String dirJson = "";
                try {
                    // Any exception, such as missing data or bad JSON, is swallowed, and the text
                    // field is then left unchanged.
                    dirJson = data.getStringExtra("direccion");
                    dirOrigen.parseJSON(dirJson);
                    txtBusquedaOrigen.setText(dirOrigen.getCalle() );
                } catch (Exception e) {}

            } else if (resultCode == Activity.RESULT_CANCELED) {
                // The user canceled the operation.
                dirOrigen.Clear();
                // Cancelling the map picker clears the slot the same way cancelling the
                // autocomplete does.
                txtBusquedaOrigen.setText("");
            }
        }

        // Map result for destination 1, handled like the origin's map result.
        if (requestCode == AUTOCOMPLETE_SELECCIONE_DESTINO_1) {
            if (resultCode == Activity.RESULT_OK) {

                String dirJson = "";
                try {
                    dirJson = data.getStringExtra("direccion");
                    dirDestino1.parseJSON(dirJson);
                    txtBusquedaDestino1.setText(dirDestino1.getCalle() );
                } catch (Exception e) {}

            } else if (resultCode == Activity.RESULT_CANCELED) {
                // The user canceled the operation.
                dirDestino1.Clear();
                txtBusquedaDestino1.setText("");
            }
        }

        // Map result for destination 2.
        if (requestCode == AUTOCOMPLETE_SELECCIONE_DESTINO_2) {
            if (resultCode == Activity.RESULT_OK) {

                String dirJson = "";
                try {
                    dirJson = data.getStringExtra("direccion");
                    dirDestino2.parseJSON(dirJson);
                    txtBusquedaDestino2.setText(dirDestino2.getCalle() );
                } catch (Exception e) {}

            } else if (resultCode == Activity.RESULT_CANCELED) {
                // The user canceled the operation.
                dirDestino2.Clear();
                txtBusquedaDestino2.setText("");
            }
        }

        // Map result for destination 3.
        if (requestCode == AUTOCOMPLETE_SELECCIONE_DESTINO_3) {
            if (resultCode == Activity.RESULT_OK) {

                String dirJson = "";
                try {
                    dirJson = data.getStringExtra("direccion");
                    dirDestino3.parseJSON(dirJson);
                    txtBusquedaDestino3.setText(dirDestino3.getCalle() );
                } catch (Exception e) {}

            } else if (resultCode == Activity.RESULT_CANCELED) {
                // The user canceled the operation.
                dirDestino3.Clear();
                txtBusquedaDestino3.setText("");
            }
        }

    }

    /**
     * Broadcasts all four slots as JSON under the same action and keys as the Listo button's
     * result intent. Destinations that were never filled go out as empty Direccion JSON.
     */
    private void EnviarBroadcast() {
        // Enviar Broadcast con las direcciones
        Intent it = new Intent();
        it.setAction("com.ventana1.remisjet.INTENT.PLACES");
        it.putExtra(EXTRA_PARAM_ORIGEN, dirOrigen.toJson());
        it.putExtra(EXTRA_PARAM_DESTINO_1, dirDestino1.toJson());
        it.putExtra(EXTRA_PARAM_DESTINO_2, dirDestino2.toJson());
        it.putExtra(EXTRA_PARAM_DESTINO_3, dirDestino3.toJson());
        sendBroadcast(it);
    }

    /**
     * Rebuilds listDirecciones from the JSON array stored in Profiles. It builds the list view
     * only when the whole array parses.
     */
    private void CargarDireccionesFavoritas() {
        Profiles profiles = new Profiles(this);

        // This key must match the one DireccionFavoritaGuardar writes, spelling included, or saved
        // favorites will not load.
        String ValorDirFav = profiles.getValor("direcciones_facvoritas");

        try {
            // If the stored value is not a parsable JSON array, the catch below skips the rest of
            // the method, and no list view is built until the first autocomplete pick.
            arDireccionesFav =  new JSONArray(ValorDirFav);
            for(int i = 0; i < arDireccionesFav.length(); i++) {
                Direccion dir = new Direccion();
                // Every entry must have all six keys, with numeric latitud and longitud. The first
                // entry that lacks one throws and ends the loop. Entries read before it stay in
                // listDirecciones, but PoblarDirecciones is not called.
                dir.setCalle(arDireccionesFav.getJSONObject(i).getString("calle"));
                dir.setAltura(arDireccionesFav.getJSONObject(i).getString("altura"));
                dir.setLocalidad(arDireccionesFav.getJSONObject(i).getString("localidad"));
                dir.setPartido(arDireccionesFav.getJSONObject(i).getString("partido"));
                dir.setLatitud(arDireccionesFav.getJSONObject(i).getDouble("latitud"));
                dir.setLongitud(arDireccionesFav.getJSONObject(i).getDouble("longitud"));
                listDirecciones.add(dir);
            }
            // This is reached only after every entry has loaded.
            PoblarDirecciones();
        } catch (Exception e) {
            // Nada
        }
    }

    /**
     * Appends a new Direccion built from the six values, refreshes or creates the list view, and
     * then saves the whole list.
     */
    private void DireccionFavoritaAgregar(String Calle, String Altura, String Localidad, String Partido, double Latitud, double Longitud) {
        Direccion dir = new Direccion();
        dir.setCalle(Calle);
        dir.setAltura(Altura);
        dir.setLocalidad(Localidad);
        dir.setPartido(Partido);
        dir.setLatitud(Latitud);
        dir.setLongitud(Longitud);
        listDirecciones.add(dir);
        // The first add after a failed or empty load builds the list view. Later adds only refresh
        // it, because the adapter holds the same list.
        if ( mAdapter == null ) { PoblarDirecciones(); } else { mAdapter.notifyDataSetChanged(); }

        // The whole list is rewritten on every add, not just the new entry.
        DireccionFavoritaGuardar();
    }

    private void DireccionFavoritaBorrar(int posicion) {
        // The flag lets only one delete dialog open at a time, even when long presses repeat. It
        // is cleared by the SI and No buttons, and when back or an outside tap cancels the dialog.
        if (alertLanzado) { return; }
        alertLanzado = true;
        AlertDialog.Builder dialogo = new AlertDialog.Builder(this);

        dialogo.setMessage("Desea Borrar esta direccion?");

        dialogo.setPositiveButton("SI", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                try {
                    // Removes the entry at that index. An index that is out of range throws, the
                    // exception is caught, and the save is skipped. The refresh, dismiss and flag
                    // reset below still run either way.
                    listDirecciones.remove(posicion);
                    DireccionFavoritaGuardar();
                } catch (Exception e) {
                    // Nada
                }
                // The adapter is set here, because a long press can only come from the list that
                // PoblarDirecciones built.
                mAdapter.notifyDataSetChanged();
                dialog.dismiss();
                alertLanzado = false;
            }
        });

        dialogo.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                alertLanzado = false;
            }
        });

        dialogo.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                alertLanzado = false;
            }
        });

        dialogo.show();

    }

    /**
     * Serializes listDirecciones by joining each entry's toJson with commas inside brackets. For
     * example, two entries give "[{...},{...}]" and an empty list gives "[]". The loader reads
     * calle, altura, localidad, partido, latitud and longitud, so toJson output must carry those
     * keys for the saved list to load again.
     */
    private void DireccionFavoritaGuardar() {
        Profiles profiles = new Profiles(this);

        String JsonDirs = "[";
        for (int i = 0; i < listDirecciones.size(); i++){
            JsonDirs += listDirecciones.get(i).toJson() + ",";
        }
        // Quitar la coma final
        if (JsonDirs.endsWith(",")) {
            JsonDirs = JsonDirs.substring(0,  JsonDirs.length() - 1);
        }

        JsonDirs += "]";

        // The whole favorites list is stored as one string under the same key that the loader
        // reads.
        profiles.setValor("direcciones_facvoritas", JsonDirs);
    }

    /**
     * Binds the RecyclerView to an adapter that shares listDirecciones, so notifyDataSetChanged is
     * enough after any add or delete. The shown callers run this at most once per activity. Each
     * extra call would stack another divider and another touch listener.
     */
    private void PoblarDirecciones() {
        reciclerDirecciones = findViewById(R.id.reciclerDirecciones);

        mAdapter = new DireccionesAdapter(listDirecciones);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        reciclerDirecciones.setLayoutManager(mLayoutManager);
        reciclerDirecciones.setItemAnimator(new DefaultItemAnimator());
        reciclerDirecciones.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        reciclerDirecciones.setAdapter(mAdapter);

        // click listener
        reciclerDirecciones.addOnItemTouchListener(new RecyclerTouchListener(getApplicationContext(), reciclerDirecciones, new RecyclerTouchListener.ClickListener() {
            // A tap copies the favorite into the last visible destination row, as
            // CargarDireccionEnMapa describes.
            @Override
            public void onClick(View view, int position) {
                Direccion dir = new Direccion();
                dir.parseJSON(listDirecciones.get(position).toJson());
                CargarDireccionEnMapa(dir);
            }

            @Override
            public void onLongClick(View view, int position) {
                // A long press asks for confirmation before deleting that favorite.
                DireccionFavoritaBorrar(position);
            }
        }));

    }

    /**
     * dir is assigned as it is. The row's click passes a copy of the favorite, so later changes to
     * this destination, such as a new pick, a Clear on cancel or a map selection, leave it as it was.
     */
    private void CargarDireccionEnMapa(Direccion dir)   {
        //Cargar en el ultimo destino visible

        if (filaDestino3.getVisibility() == View.VISIBLE) {
            // Fills the last visible row. If row 3 is shown it gets the address, otherwise row 2
            // if shown, otherwise destination 1. For example, with only row 2 revealed, the tap
            // replaces dirDestino2 and the origin is never touched.
            dirDestino3 = dir;
            txtBusquedaDestino3.setText(dirDestino3.getCalle());
        } else {
            if (filaDestino2.getVisibility() == View.VISIBLE) {
                dirDestino2 = dir;
                txtBusquedaDestino2.setText(dirDestino2.getCalle());
            } else {
                dirDestino1 = dir;
                txtBusquedaDestino1.setText(dirDestino1.getCalle());
            }
        }

    }

    /**
     * Shows each favorite as two lines and reads straight from the list it was given, so changes
     * to listDirecciones appear after notifyDataSetChanged.
     */
    public class DireccionesAdapter extends RecyclerView.Adapter<DireccionesAdapter.MyViewHolder> {

        private List<Direccion> listDireccionesVista;

        public class MyViewHolder extends RecyclerView.ViewHolder {
            public TextView txtAutocompCalle, txtAutocompLocalidad;


            public MyViewHolder(View view) {
                super(view);
                txtAutocompCalle = view.findViewById(R.id.txtAutocompCalle);
                txtAutocompLocalidad = view.findViewById(R.id.txtAutocompLocalidad);

            }
        }


        public DireccionesAdapter(List<Direccion> listDirecciones) {
            // Keeps the caller's list itself, not a copy. This is why adds and deletes made on
            // listDirecciones show up here.
            this.listDireccionesVista = listDirecciones;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.activity_places_autocomplete_row, parent, false);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            Direccion direccion = listDireccionesVista.get(position);
            // For autocomplete picks altura is empty, so the first line is the street followed by
            // a space. The second line reads localidad and partido, which may carry the leading
            // spaces left by the comma split.
            holder.txtAutocompCalle.setText(direccion.getCalle() + " " + direccion.getAltura());
            holder.txtAutocompLocalidad.setText(direccion.getLocalidad() + ", " + direccion.getPartido());
        }

        @Override
        public int getItemCount() {
            return listDireccionesVista.size();
        }
    }

    /**
     * Turns raw touches on the RecyclerView into tap and long-press callbacks with the adapter
     * position of the row under the finger.
     */
    public static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

        private ClickListener clickListener;
        private GestureDetector gestureDetector;

        public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ClickListener clickListener) {
            this.clickListener = clickListener;
            // The GestureDetector decides whether a sequence of touches is a tap or a long press.
            // Long presses are reported from inside the detector. Taps are reported by
            // onInterceptTouchEvent, based on the detector's return value.
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true makes gestureDetector.onTouchEvent return true on the
                    // finger-up of a single tap, which is what triggers onClick below.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // The row is looked up at the press point. A press on empty space between or
                    // below the rows finds no child and is ignored.
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && clickListener != null) {
                        clickListener.onLongClick(child, recyclerView.getChildPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

            View child = rv.findChildViewUnder(e.getX(), e.getY());
            // Every touch event goes through the detector, but onClick fires only when the
            // detector reports a completed single tap over a row.
            if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
                clickListener.onClick(child, rv.getChildPosition(child));
            }
            // Returning false never claims the touch stream, so the rows and the list's own
            // scrolling still receive the events.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }

        /**
         * Callbacks get the touched row view and its position in the adapter. PlacesActivity maps
         * the position straight to an index in listDirecciones.
         */
        public interface ClickListener {
            void onClick(View view, int position);

            void onLongClick(View view, int position);
        }
    }

}
