/*
 * Runs the rider's main map screen. It finds the user's position, turns the map centre into a
 * pickup address, and takes a trip request through route, price quote, payment, creation, waiting
 * for dispatch and tracking the vehicle. Server requests go out through HttpCliente and Recorridos
 * as form strings that carry the company code, phone and password, and the activity receives their
 * answers as local broadcasts that bReceiver routes by action name. The shared address,
 * trip-detail, assignment and payment objects travel to child screens as JSON extras and come back
 * through onActivityResult. Login must succeed before the client-state poll starts. That poll is
 * repeated by a one-second countdown and by push messages, and it decides what the two bottom
 * sheets show.
 */
package com.lorvaza.turadiotaxi;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.mercadopago.android.px.core.MercadoPagoCheckout;
import com.lorvaza.ubicacion.Asignacion;
import com.lorvaza.ubicacion.Direccion;
import com.lorvaza.ubicacion.FormaPago;
import com.lorvaza.ubicacion.GoogleDirections;
import com.lorvaza.ubicacion.HttpCliente;
import com.lorvaza.ubicacion.Perfil;
import com.lorvaza.ubicacion.Profiles;
import com.lorvaza.ubicacion.Recorridos;
import com.lorvaza.ubicacion.Sonidos;
import com.lorvaza.ubicacion.ViajeDetalle;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity itself implements the map, camera, location, Play services connection and
 * popup-menu callbacks, so it passes itself as the listener wherever those APIs need one.
 */
public class MapsActivity extends FragmentActivity
        implements OnMapReadyCallback,
        GoogleMap.OnCameraIdleListener,
        GoogleMap.OnCameraMoveStartedListener,
        LocationListener,
        GoogleMap.OnInfoWindowClickListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        PopupMenu.OnMenuItemClickListener {

    /**
     * Company code placed first in every request string this activity builds and used in the
     * driver photo path; the sub-code is sent only with trip creation requests.
     */
    public static final String LOGIN_EMPRESA="213";
    public static final String LOGIN_EMPRESA_SUB="213";

    public static final String  INTENT_FORMAPAGO = "com.ventana1.remisjet.INTENT.FORMAPAGO";
    public static final String  INTENT_LOGIN = "com.ventana1.remisjet.INTENT.LOGIN";
    public static final String  INTENT_NUEVOVIAJE = "com.ventana1.remisjet.INTENT.NUEVOVIAJE";
    public static final String  INTENT_PLACES = "com.ventana1.remisjet.INTENT.PLACES";

    private static final String KEY_CAMERA_POSITION = "camera_position";
    private static final String KEY_LOCATION = "location";

    private GoogleMap mMap;

    /**
     * Gates the camera callbacks: while false, dragging the map neither shows the centre pointer
     * nor re-geocodes the pickup. It becomes true once the first pickup marker exists and drops to
     * false while a route or a restored trip is drawn, so the pickup stays where it was set.
     */
    private boolean MapReady=false;
    /**
     * Lets RecrearViaje rebuild a trip from saved preferences once per activity instance. onCreate
     * sets it, and it is cleared after that first restore or when this instance creates the trip
     * itself.
     */
    private boolean bRecrearViaje=false;

    private FusedLocationProviderClient mFusedLocationClient;

    private GoogleApiClient mGoogleApiClient;
    private Location lastKnownLocation;
    private LocationRequest mLocationRequest;
    private double userLat;
    private double userLong;
    /**
     * Last accepted user position; ResetMapa puts the pickup marker back here after a trip ends or
     * is cancelled.
     */
    private LatLng userLocation;
    private boolean mLocationPermissionGranted=false;
    private static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 101;
    /**
     * Gate for the my-location listener, which forwards a reading only while this is below 2.
     * onLocationChanged sets it back to 0 after a poor reading and to 5 after a good one, so only
     * a good reading closes the gate.
     */
    private int CantidadActualizaciones=0;

    private static final int REQUEST_INTENT_LOGIN = 2001;
    private static final int REQUEST_INTENT_NUEVOVIAJE = 2002;
    private static final int REQUEST_INTENT_FORMAPAGO = 2003;
    private static final int REQUEST_INTENT_RESERVAS = 2003;
    private static final int REQUEST_INTENT_CALIFICACIONES = 2004;
    private static final int REQUEST_INTENT_PAGOTARJETA = 2005;
    private static final int REQUEST_INTENT_ORIGEN_CONFIRMACION = 2006;

    private static final int REQUEST_INTENT_PLACES = 2000;

    private ImageView puntero;
    private Button btnDondeVas;
    private Button btnPedir;
    private Marker mMarkerOrigen;
    private Marker mMarkerDestino1;
    private Marker mMarkerDestino2;
    private Marker mMarkerDestino3;
    /**
     * Nearby-vehicle markers; ProcesarRetornosMovilesCercanos and MovilesCercanosBorrar remove
     * each marker from the map before emptying the list.
     */
    private ArrayList<Marker> mMarkerMoviles = new ArrayList< Marker >();
    /**
     * Marker of the vehicle assigned to the current trip, removed and re-added on each
     * client-state answer that reports an assigned vehicle.
     */
    private Marker mMovilAsignado=null;
    /**
     * polilinea holds the red trip route. polilineaMovil holds the black vehicle-to-pickup route
     * and also acts as a draw-once flag until ResetMapa sets it to null.
     */
    private Polyline polilinea;
    private Polyline polilineaMovil;

    /**
     * Waiting dialog shown while no usable location exists; onLocationChanged dismisses it after
     * an accurate and current reading, and onMapReady replaces it when it runs again.
     */
    private ProgressDialog pd=null;

    /**
     * The first sheet shows the price quote with payment and date choices before the trip has a
     * number. The second shows the waiting countdown or the assigned vehicle after it has one.
     */
    private LinearLayout bottom_sheet;
    private BottomSheetBehavior sheetBehavior;
    private TextView txtBSImporteViaje;
    private TextView txtBSImporteOriginal;
    private TextView txtBSImporteDescuento;
    private TextView tvBSFormaPago;
    private TextView txtFechaDiferido;
    private ImageView imgFechaDiferido;
    private ImageView imgFormaPago;
    private LinearLayout layoutDescuento;
    private LinearLayout bottom_sheet_asignacion;
    private BottomSheetBehavior sheetBehavior_asignacion;

    /**
     * The date dialog chains into the time dialog, so a scheduled time is complete only after both
     * are confirmed; cancelling either one restores the immediate-trip value.
     */
    private Calendar calendar;
    private TimePickerDialog tpd;
    private DatePickerDialog dpd;

    private LinearLayout LayoutBSAsignacionAguardando;
    private LinearLayout LayoutBSAsignacionMovil;
    private TextView txtBSTiempoRestante;
    private TextView txtBSAsigMovil;
    private TextView txtBSAsigMarca;
    private TextView txtBSAsigPatente;
    private TextView txtBSAsigChofer;
    private ImageView imgBSFotoChofer;

    /**
     * Created on the thread that builds the activity, the main thread, so timer ticks posted
     * through it run where views may be changed.
     */
    final Handler handler = new Handler();
    Timer timer;
    TimerTask timerTask;

    /**
     * Countdown state: minutos starts from TiempoEspera, the dispatch delay in minutes taken from
     * DESPACHO_DEMORA, and segundos counts down within each minute.
     */
    int minutos;
    int segundos;
    int TiempoEspera;
    private TextView tvTiempoEspera;

    /**
     * Trip state shared by all handlers. It is serialised to JSON for child screens and requests,
     * and ResetMapa replaces it with fresh objects.
     */
    private Direccion dirOrigen;
    private Direccion dirDestino1;
    private Direccion dirDestino2;
    private Direccion dirDestino3;
    private Perfil miPerfil;
    private ViajeDetalle elViajeDetalle;
    private Asignacion mAsignacion;
    private FormaPago mFormaPago;

    private Button btnPedidoAnular;
    private Button btnPedidoAnular2;

    private LinearLayout linChat;
    private TextView tvChatTexto1;
    private TextView tvChatTexto2;
    private TextView tvChatTexto3;
    private TextView tvChatTexto4;
    private TextView tvChatTexto5;
    private EditText txtChatMensaje;
    private Button btnChatEnviar;

    /**
     * Keeps the ratings screen from opening a second time while it is showing, since any
     * client-state answer may carry ratings; the ratings screen's result resets it.
     */
    private boolean bActivityCalificacion=false;

    /**
     * Sets up the map, trip objects, permission request, views and one receiver for every server
     * and push action. It then starts the login request, whose answer begins the client-state
     * poll.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        // Fields start out null in a new instance, so these checks always create fresh objects
        // here.
        if ( dirOrigen == null ) {
            dirOrigen=new Direccion();
        }
        if ( dirDestino1 == null ) {
            dirDestino1=new Direccion();
        }
        if ( dirDestino2 == null ) {
            dirDestino2=new Direccion();
        }
        if ( dirDestino3 == null ) {
            dirDestino3=new Direccion();
        }

        if ( miPerfil == null ) {
            miPerfil=new Perfil();
        }
        if ( elViajeDetalle == null ) {
            elViajeDetalle = new ViajeDetalle();
        }
        if ( mAsignacion == null ) {
            mAsignacion = new Asignacion();
        }
        if ( mFormaPago == null ) {
            mFormaPago = new FormaPago();
        }

        // Set before any client-state answer can arrive, so the first pending or assigned trip
        // that the server reports after start-up is redrawn from the copy saved in preferences.
        bRecrearViaje=true;

        getLocationPermission();

        EnlazarComponentes();

        // Every action shares bReceiver, which tells them apart by action name; the single
        // unregister in onDestroy removes all of these registrations at once.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver( bReceiver,new IntentFilter("PROCESO_RECORRIDO") );

        LocalBroadcastManager.getInstance(this)
                .registerReceiver( bReceiver,new IntentFilter("PROCESO_IMPORTE") );

        LocalBroadcastManager.getInstance(this)
                .registerReceiver( bReceiver,new IntentFilter("com.lorvaza.ubicacion.ACTION_LOGIN") );

        LocalBroadcastManager.getInstance(this)
                .registerReceiver( bReceiver,new IntentFilter("com.lorvaza.ubicacion.ACTION_NUEVOVIAJE") );

        LocalBroadcastManager.getInstance(this)
                .registerReceiver( bReceiver,new IntentFilter("com.lorvaza.ubicacion.ACTION_VIAJEANULAR") );

        LocalBroadcastManager.getInstance(this)
                .registerReceiver( bReceiver,new IntentFilter("com.lorvaza.ubicacion.ACTION_VIAJEANULAR_ASIGNADO") );

        LocalBroadcastManager.getInstance(this)
                .registerReceiver( bReceiver,new IntentFilter("com.lorvaza.ubicacion.ACTION_CLIENTE_ESTADO") );

        LocalBroadcastManager.getInstance(this)
                .registerReceiver( bReceiver,new IntentFilter("com.lorvaza.ubicacion.ACTION_MOVILES_CERCANOS") );

        LocalBroadcastManager.getInstance(this)
                .registerReceiver( bReceiver,new IntentFilter("PROCESO_RECORRIDO_MOVIL") );

        LocalBroadcastManager.getInstance(this)
                .registerReceiver( bReceiver,new IntentFilter("com.lorvaza.ubicacion.ACTION_CHAT_ENVIAR_MENSAJE") );

        LocalBroadcastManager.getInstance(this)
                .registerReceiver( bReceiver,new IntentFilter("com.lorvaza.ubicacion.ACTION_PAGOTARJETA_PREFERENCES") );

        LocalBroadcastManager.getInstance(this)
                .registerReceiver( bReceiver,new IntentFilter("com.lorvaza.ubicacion.ACTION_COMPARTIR_APP") );

        LocalBroadcastManager.getInstance(this)
                .registerReceiver( bReceiver,new IntentFilter("lorvaza.remisjet.FMS") );

        LocalBroadcastManager.getInstance(this)
                .registerReceiver( bReceiver,new IntentFilter("lorvaza.remisjet.FMS.TOKEN") );


        // Starts the chain that ends in the client-state poll: with no stored 10-digit phone the
        // login screen opens, otherwise the stored credentials are sent.
        EnviarLogin();

    }

    /**
     * Stopping the timer ends its background thread, which would otherwise keep posting ticks that
     * poll the server for this destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bReceiver);
        AsignacionStopTimer();
    }

    /**
     * Runs when the map is ready and again after location permission is granted. With a cached GPS
     * reading it places the pickup marker at once and listens for my-location changes. Without one
     * it starts the Play services client, whose first update goes to onLocationChanged.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        mMap = googleMap;

        mMap.getUiSettings().setMapToolbarEnabled(true);
        mMap.setOnCameraIdleListener(this);
        mMap.setOnCameraMoveStartedListener(this);

        // Al volver a llamarse tras conceder el permiso, el dialogo anterior no debe quedar abierto.
        if ( pd != null ) pd.dismiss();
        pd=new ProgressDialog(this);
        pd.setTitle("Aguarde");
        pd.setMessage("Esperando Ubicacion");
        pd.show();

        if ( mMap != null ) {

            // If neither fine nor coarse permission is held, permission is asked for again and the
            // method returns with the waiting dialog still showing; onRequestPermissionsResult
            // calls back into this method once permission is granted.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ) {
                getLocationPermission();
                return;
            }
            mMap.setMyLocationEnabled(true);

            // Get LocationManager object from System Service LOCATION_SERVICE
            LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

            // Get the last location
            lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

            if ( lastKnownLocation == null ) {
                buildGoogleApiClient();
            } else {

                if(  mMap != null  ){
                    // Forwards my-location changes to onLocationChanged while the counter is below
                    // 2; a poor reading resets the counter, so forwarding continues until a good
                    // reading sets it to 5.
                    mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {

                        @Override
                        public void onMyLocationChange(Location location) {
                            if ( CantidadActualizaciones < 2 ) {
                                CantidadActualizaciones = CantidadActualizaciones + 1;
                                onLocationChanged(location);
                            }
                        }
                    });
                }

                userLat = lastKnownLocation.getLatitude();
                userLong = lastKnownLocation.getLongitude();

                userLocation = new LatLng(userLat, userLong);
                // The '...' title and snippet remain until CargarDireccionOrigen replaces them
                // with the geocoded address.
                mMarkerOrigen = mMap.addMarker(new MarkerOptions()
                        .position(userLocation)
                        .title("...")
                        .snippet("...")
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));

                mMarkerOrigen.showInfoWindow();
                mMap.moveCamera(CameraUpdateFactory.newLatLng(userLocation));
                mMap.animateCamera(CameraUpdateFactory.zoomTo(15));
                mMap.setOnInfoWindowClickListener(this);

                // Setting the flag before geocoding lets the camera callbacks track the pickup
                // from this point on.
                MapReady = true;
                CargarDireccionOrigen();
            }
        }

    }

    /**
     * Anchors the popup menu to the given view; the chosen entry is handled in onMenuItemClick.
     */
    public void showPopup(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        popup.setOnMenuItemClickListener(this);
        popup.inflate(R.menu.menu);
        popup.show();
    }

    /**
     * Each time the camera stops, nearby vehicles are requested around the new centre unless a
     * vehicle number is already assigned. Only when MapReady is true is the pickup moved to the
     * centre, geocoded, and the centre pointer hidden again.
     */
    @Override
    public void onCameraIdle() {

        if (mAsignacion.getMovil().length() == 0) {
            HttpCliente.startMovilesCercanos(this, "empresa="+LOGIN_EMPRESA+"&latitud=" + mMap.getCameraPosition().target.latitude + "&longitud=" + mMap.getCameraPosition().target.longitude);
        }

        if (!MapReady) {
            return;
        }

        CargarDireccionOrigen();
        puntero.setVisibility(View.INVISIBLE);

    }

    /**
     * While the user drags, the pickup marker and its info window are hidden and the fixed centre
     * pointer is shown instead, so the pickup follows the map centre until onCameraIdle puts the
     * marker back.
     */
    @Override
    public void onCameraMoveStarted(int reason) {

        if (!MapReady) {
            return;
        }
        puntero.setVisibility(View.VISIBLE);
        // MapReady becomes true only after mMarkerOrigen has been created, so the marker is not
        // null here.
        mMarkerOrigen.hideInfoWindow();
        mMarkerOrigen.setVisible(false);

    }

    /**
     * Binds views and wires their listeners. It must run after setContentView and after
     * elViajeDetalle exists, because it writes the default scheduled date into that object and
     * reads it from the dialog listeners.
     */
    private void EnlazarComponentes() {

        puntero=(ImageView)findViewById ( R.id.imgPuntero );

        btnDondeVas =(Button)findViewById(R.id.btnDondeVas);
        btnDondeVas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LanzarPlacesActivity();
            }
        });

        tvTiempoEspera=(TextView)findViewById(R.id.tvTiempoEspera);

        bottom_sheet=(LinearLayout)findViewById(R.id.bottom_sheet);
        sheetBehavior= BottomSheetBehavior.from (bottom_sheet);
        sheetBehavior.setState( BottomSheetBehavior.STATE_HIDDEN );

        txtBSImporteViaje =(TextView)findViewById(R.id.txtBSImporteViaje);

        layoutDescuento=(LinearLayout)findViewById(R.id.layoutDescuento);
        txtBSImporteOriginal =(TextView)findViewById(R.id.txtBSImporteOriginal);
        txtBSImporteDescuento =(TextView)findViewById(R.id.txtBSImporteDescuento);

        imgFormaPago=(ImageView) findViewById(R.id.imgFormaPago);
        imgFormaPago.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CambiarFormaPago();
            }
        });

        tvBSFormaPago =(TextView)findViewById(R.id.tvBSFormaPago);
        tvBSFormaPago.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CambiarFormaPago();
            }
        });

        imgFechaDiferido =(ImageView)findViewById(R.id.imgFechaDiferido);
        imgFechaDiferido.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CambiarFechaDiferido();
            }
        });
        txtFechaDiferido =(TextView)findViewById(R.id.txtFechaDiferido);
        txtFechaDiferido.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CambiarFechaDiferido();
            }
        });

        // The date and time dialogs open on the date and time read here, once, when the views are
        // bound.
        calendar=Calendar.getInstance();
        int mDay=calendar.get(Calendar.DAY_OF_MONTH);
        int mMonth=calendar.get(Calendar.MONTH);
        int mYear=calendar.get(Calendar.YEAR);
        int mHour=calendar.get(Calendar.HOUR_OF_DAY);
        int mMinute=calendar.get(Calendar.MINUTE);

        // 'Ahora' is the immediate-trip value; ProcesarRetornosNuevoViaje treats any other value
        // as a reservation and resets the map instead of waiting for a vehicle.
        elViajeDetalle.setFechaDiferido ("Ahora");
        elViajeDetalle.setFechaDiferidotxt ("Ahora");

        dpd=new DatePickerDialog ( this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT, new DatePickerDialog.OnDateSetListener(){
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // Stores a machine form year-MM-dd and a display form dd/MM; the dialog's month is
                // zero-based, hence month+1. Example: day 5 of the third month stores a value
                // ending '-03-05' and displays '05/03'.
                elViajeDetalle.setFechaDiferido (year + "-" + String.format("%02d",(month+1)) + "-" + String.format("%02d",dayOfMonth));
                elViajeDetalle.setFechaDiferidotxt (String.format("%02d",dayOfMonth) + "/" + String.format("%02d",(month+1)));
                // Opens the time dialog right away, so a chosen date always leads into choosing a
                // time whose listener appends to the strings built here.
                tpd.show();
            }
        },mYear,mMonth,mDay);

        dpd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                elViajeDetalle.setFechaDiferido ("Ahora");
                elViajeDetalle.setFechaDiferidotxt ("Ahora");
                txtFechaDiferido.setText ( elViajeDetalle.getFechaDiferidotxt() );
            }
        });

        tpd=new TimePickerDialog(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Appends to the strings the date listener just built: the stored value gets '
                // HH:mm:00' and the label '  HH:mm'. Example: 9:05 adds ' 09:05:00' and '  09:05'.
                elViajeDetalle.setFechaDiferido ( elViajeDetalle.getFechaDiferido() + " " + String.format("%02d",hourOfDay) + ":" + String.format("%02d",minute) + ":00" );
                elViajeDetalle.setFechaDiferidotxt ( elViajeDetalle.getFechaDiferidotxt() + "  " + String.format("%02d",hourOfDay) + ":" + String.format("%02d",minute) );
                txtFechaDiferido.setText ( elViajeDetalle.getFechaDiferidotxt() );
            }
        },mHour,mMinute,DateFormat.is24HourFormat(this));

        tpd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                elViajeDetalle.setFechaDiferido ("Ahora");
                elViajeDetalle.setFechaDiferidotxt ("Ahora");
                txtFechaDiferido.setText ( elViajeDetalle.getFechaDiferidotxt() );
            }
        });

        btnPedir=(Button)findViewById(R.id.btnPedir);
        btnPedir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled so the request cannot be sent twice while the confirmation and trip
                // screens are open; onActivityResult and the trip-creation answer enable it again
                // when the request does not go through.
                btnPedir.setEnabled ( false );
                LanzarOrigenConfirmacionActivity();
            }
        });

        btnPedidoAnular=(Button)findViewById(R.id.btnPedidoAnular);
        btnPedidoAnular.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirms before cancelling a trip that is still waiting for a vehicle; the
                // cancellation answer leads to ResetMapa.
                new AlertDialog.Builder(MapsActivity.this)
                        .setTitle("Anular Viaje")
                        .setMessage("Desea Cancelar este pedido?")
                        .setPositiveButton("Cancelar Viaje", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                NuevoViajeAnular();
                            }
                        })
                        .setNegativeButton("Cerrar",null)
                        .show();
            }
        });

        btnPedidoAnular2=(Button)findViewById(R.id.btnPedidoAnular2);
        btnPedidoAnular2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirms before cancelling a trip that already has a vehicle; it uses the
                // separate request for assigned trips, and its answer also leads to ResetMapa.
                new AlertDialog.Builder(MapsActivity.this)
                        .setTitle("Anular Viaje")
                        .setMessage("Desea Cancelar este pedido?")
                        .setPositiveButton("Cancelar Viaje", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                NuevoViajeAnularAsignado();
                            }
                        })
                        .setNegativeButton("Cerrar",null)
                        .show();
            }
        });

        // Keeps the quote sheet from being swiped away: hiding it while the detail holds a
        // non-zero price and no trip number snaps it back to expanded.
        sheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {

            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {

                if ( (newState == BottomSheetBehavior.STATE_HIDDEN) && (elViajeDetalle.getImporte() != 0) && (elViajeDetalle.getNroViaje().length() == 0) ) {
                    sheetBehavior.setState( BottomSheetBehavior.STATE_EXPANDED );
                }

            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }

        });

        bottom_sheet_asignacion=(LinearLayout)findViewById(R.id.bottom_sheet_asignacion);
        sheetBehavior_asignacion= BottomSheetBehavior.from (bottom_sheet_asignacion);
        sheetBehavior_asignacion.setState( BottomSheetBehavior.STATE_HIDDEN );

        LayoutBSAsignacionAguardando=(LinearLayout)findViewById(R.id.LayoutBSAsignacionAguardando);
        LayoutBSAsignacionMovil=(LinearLayout)findViewById(R.id.LayoutBSAsignacionMovil);

        txtBSTiempoRestante=(TextView) findViewById(R.id.txtBSTiempoRestante);
        txtBSAsigMovil=(TextView) findViewById(R.id.txtBSAsigMovil);
        txtBSAsigMarca=(TextView) findViewById(R.id.txtBSAsigMarca);
        txtBSAsigPatente=(TextView) findViewById(R.id.txtBSAsigPatente);
        txtBSAsigChofer=(TextView) findViewById(R.id.txtBSAsigChofer);
        imgBSFotoChofer=(ImageView) findViewById( R.id.imgBSFotoChofer);

        // Matching rule for the assignment sheet: once the trip has a number and a price, hiding
        // it collapses it instead, so the countdown or vehicle row stays reachable.
        sheetBehavior_asignacion.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {

            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {

                if ( (newState == BottomSheetBehavior.STATE_HIDDEN)
                        && (elViajeDetalle.getImporte() != 0)
                        && (elViajeDetalle.getNroViaje().length() > 0) ) {
                    sheetBehavior_asignacion.setState( BottomSheetBehavior.STATE_COLLAPSED );
                }

            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }

        });

        linChat = (LinearLayout)findViewById(R.id.linChat);
        tvChatTexto1 = (TextView)findViewById(R.id.tvChatTexto1);
        tvChatTexto2 = (TextView)findViewById(R.id.tvChatTexto2);
        tvChatTexto3 = (TextView)findViewById(R.id.tvChatTexto3);
        tvChatTexto4 = (TextView)findViewById(R.id.tvChatTexto4);
        tvChatTexto5 = (TextView)findViewById(R.id.tvChatTexto5);
        txtChatMensaje =(EditText)findViewById(R.id.txtChatMensaje);
        btnChatEnviar=(Button)findViewById(R.id.btnChatEnviar);
        btnChatEnviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatEnviarMensaje();
            }
        });

    }

    /**
     * Sends the typed text URL-encoded along with the credentials and clears the box without
     * waiting for the answer; a reply that carries a chat array redraws the five chat lines.
     */
    private void ChatEnviarMensaje() {
        Profiles mPerfil = new Profiles(this);
        HttpCliente.startChatEnviarMensaje(this, "empresa=" + LOGIN_EMPRESA + "&celular=" + mPerfil.getValor("celular") + "&clave=" + mPerfil.getValor("clave") + "&mensaje=" + URLEncoder.encode(txtChatMensaje.getText().toString()));
        txtChatMensaje.setText("");
    }

    /**
     * Passes the current payment choices as JSON; the REQUEST_INTENT_FORMAPAGO branch of
     * onActivityResult reads the result back.
     */
    private void CambiarFormaPago() {

        Intent i = new Intent(this, FormaPagoActivity.class);
        i.putExtra("com.lorvaza.remisjet.nuevoviaje.FORMAPAGO", mFormaPago.toJson() );
        startActivityForResult(i,REQUEST_INTENT_FORMAPAGO);

    }

    /**
     * Starts the date-then-time chain set up in EnlazarComponentes.
     */
    private void CambiarFechaDiferido() {
        dpd.show();
    }

    /**
     * Moves the pickup marker to the camera centre and reverse-geocodes that point into dirOrigen,
     * using only the first match. With no match the marker keeps the '..' title and its current
     * visibility. Any exception, such as the geocoder's IOException, is shown as a short toast.
     */
    private void CargarDireccionOrigen() {

        mMarkerOrigen.setPosition(mMap.getCameraPosition().target);
        mMarkerOrigen.setTitle("..");

        try {
            List<Address> listAddresses = new Geocoder(this).getFromLocation( mMarkerOrigen.getPosition().latitude, mMarkerOrigen.getPosition().longitude, 1 );
            Address DirOrigen = (listAddresses.isEmpty()) ? null : listAddresses.get( 0 );

            if ( DirOrigen != null ) {

                // The street is overwritten every time, but number, locality and district are
                // overwritten only when the geocoder supplies them; otherwise the earlier values
                // remain in dirOrigen.
                dirOrigen.setCalle (DirOrigen.getThoroughfare());

                if (DirOrigen.getSubThoroughfare() != null) {
                    dirOrigen.setAltura ( DirOrigen.getSubThoroughfare() );
                }

                if ( DirOrigen.getLocality() != null ) {
                    dirOrigen.setLocalidad( DirOrigen.getLocality() );
                }

                if ( DirOrigen.getSubAdminArea() != null ) {
                    dirOrigen.setPartido( DirOrigen.getSubAdminArea() );
                }

                dirOrigen.setLatitud ( mMarkerOrigen.getPosition().latitude );
                dirOrigen.setLongitud ( mMarkerOrigen.getPosition().longitude );

                mMarkerOrigen.setTitle( dirOrigen.getCalle() + " " + dirOrigen.getAltura() );

                // Example: a point that geocodes with an empty locality but a sub-admin area shows
                // that area under the street instead.
                if ( !(dirOrigen.getLocalidad().equals("")) )
                {
                    mMarkerOrigen.setSnippet(dirOrigen.getLocalidad());
                } else {
                    mMarkerOrigen.setSnippet(dirOrigen.getPartido());
                }
                mMarkerOrigen.setVisible(true);
                mMarkerOrigen.showInfoWindow();

            }
        } catch (Exception ex ) {
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
        }

    }
    /**
     * Pickup confirmation comes before the trip screen; onActivityResult opens
     * LanzarNuevoViajeActivity whatever the confirmation returns.
     */
    private void LanzarOrigenConfirmacionActivity() {
        Intent i = new Intent(this, OrigenConfirmacion.class);
        i.putExtra("com.lorvaza.remisjet.nuevoviaje.ORIGEN", dirOrigen.toJson() );
        startActivityForResult(i,REQUEST_INTENT_ORIGEN_CONFIRMACION);
    }

    /**
     * Continues each multi-screen step: new places recompute the route, any login result retries
     * login, confirmation leads to the trip screen, a confirmed trip is submitted, payment choices
     * are copied into the trip detail, and card checkout either submits the trip or offers cash.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if ( requestCode == REQUEST_INTENT_PLACES ) {
            if ( resultCode == RESULT_OK ) {
                // All four addresses are replaced by the places screen's result, which started
                // from the JSON sent in LanzarPlacesActivity, so a pickup edited there also
                // replaces the map's pickup.
                dirOrigen.parseJSON ( data.getStringExtra("com.lorvaza.remisjet.Places.ORIGEN" ) );
                dirDestino1.parseJSON ( data.getStringExtra("com.lorvaza.remisjet.Places.DESTINO_1" ) );
                dirDestino2.parseJSON ( data.getStringExtra("com.lorvaza.remisjet.Places.DESTINO_2" ) );
                dirDestino3.parseJSON ( data.getStringExtra("com.lorvaza.remisjet.Places.DESTINO_3" ) );
                CalcularRecorrido();
            }
        } else if ( requestCode == REQUEST_INTENT_LOGIN ) {
            // Whatever the login screen returns, EnviarLogin runs again and reopens it while no
            // 10-digit phone is stored, so the map cannot be used without login.
            EnviarLogin();
        } else if ( requestCode == REQUEST_INTENT_ORIGEN_CONFIRMACION ) {
            if ( resultCode == RESULT_OK ) {
                // Only street, number and locality are overwritten and the map's coordinates are
                // kept; a cancelled confirmation still opens the trip screen with the address
                // unchanged.
                dirOrigen.setCalle(data.getStringExtra("calle"));
                dirOrigen.setAltura(data.getStringExtra("altura"));
                dirOrigen.setLocalidad(data.getStringExtra("localidad"));
                LanzarNuevoViajeActivity();
            } else {
                LanzarNuevoViajeActivity();
            }
        } else if ( requestCode == REQUEST_INTENT_NUEVOVIAJE ) {
            if ( resultCode == RESULT_OK ) {
                // The destination button is hidden while the request is sent;
                // ProcesarRetornosNuevoViaje shows it again if creation fails.
                btnDondeVas.setVisibility(View.GONE);
                CargarNuevoViaje(data.getStringExtra("observaciones"));
            } else {
                btnPedir.setEnabled ( true );
            }
        } else if ( requestCode == REQUEST_INTENT_FORMAPAGO ) {
            if ( resultCode == RESULT_OK ) {
                mFormaPago.parseJSON ( data.getStringExtra("formapago") );
                // The type is stored as text because CargarNuevoViaje compares it with '2' to
                // choose the card path; the labels below map 0, 1 and 2 to cash, current account
                // and credit card.
                elViajeDetalle.setFormapago ( "" + mFormaPago.getFormaPago() );
                elViajeDetalle.setCcostos ( mFormaPago.getCentroCostos() );
                elViajeDetalle.setCtacteCampo1 ( mFormaPago.getCtactecampo1() );
                elViajeDetalle.setCtacteCampo2 ( mFormaPago.getCtactecampo2() );
                elViajeDetalle.setCtacteCampo3 ( mFormaPago.getCtactecampo3() );
                elViajeDetalle.setCtacteCampo1Leyenda ( mFormaPago.getCtactecampo1Leyenda() );
                elViajeDetalle.setCtacteCampo2Leyenda ( mFormaPago.getCtactecampo2Leyenda() );
                elViajeDetalle.setCtacteCampo3Leyenda ( mFormaPago.getCtactecampo3Leyenda() );
                // The label changes only for types 0, 1 and 2; any other value keeps the previous
                // label.
                if ( mFormaPago.getFormaPago() == 0 ) {
                    tvBSFormaPago.setText("Efectivo");
                }
                if (mFormaPago.getFormaPago() == 1) {
                    tvBSFormaPago.setText("Cta Cte");
                }
                if (mFormaPago.getFormaPago() == 2) {
                    tvBSFormaPago.setText("Tarj Credito");
                }
            }
        } else if ( requestCode == REQUEST_INTENT_PAGOTARJETA ) {
            // 7: resultado de pago devuelto por el checkout de MercadoPago
            if (resultCode == 7) {
                // The payment summary is appended to the trip notes before creation, so the server
                // receives the operation id, card, type, status, detail and amount together with
                // the trip.
                CargarNuevoViajeTarjeta(
                    "Operacion: " + data.getStringExtra("id") +
                    " - Tarjeta: " + data.getStringExtra("paymentMethodId") +
                    " - Tipo: " + data.getStringExtra("paymentTypeId") +
                    " - Status:" + data.getStringExtra("status") +
                    " - StatusDetalle: " + data.getStringExtra("statusDetail") +
                    " - Importe: " + data.getStringExtra("transactionAmount")
                );
            } else {
                // Any other checkout result offers cash: OK switches both the trip detail and the
                // payment choice to cash and enables the request button, so the user has to
                // request again.
                AlertDialog dialog = new AlertDialog.Builder(this).create();
                dialog.setTitle("Pago Con Tarjeta de Credito");
                dialog.setMessage("No pudimos realizar el pago, Desea realizar el viaje en Efectivo?");
                dialog.setButton (DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        elViajeDetalle.setFormapago ( "0" );
                        mFormaPago.setFormaPago ( 0 );
                        tvBSFormaPago.setText("Efectivo");
                        btnPedir.setEnabled ( true );
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        } else if ( requestCode == REQUEST_INTENT_CALIFICACIONES ) {
            // Clearing the flag allows a later client-state answer to open the ratings screen
            // again.
            bActivityCalificacion=false;
        }

    }

    /**
     * Sends each point as a 'lat,lng' string; a second or third destination whose latitude is 0
     * counts as unset and is sent as an empty string. Example: origin -34.6,-58.4 and first
     * destination -34.7,-58.5 with no others give '-34.6,-58.4', '-34.7,-58.5', '' and ''. The
     * route comes back as a PROCESO_RECORRIDO broadcast.
     */
    private void CalcularRecorrido() {
        Recorridos.start(this,
                dirOrigen.getLatitud()+ "," + dirOrigen.getLongitud(),
                dirDestino1.getLatitud()+ "," + dirDestino1.getLongitud(),
                ( (dirDestino2.getLatitud() != 0 ) ? (dirDestino2.getLatitud()+ "," + dirDestino2.getLongitud()) : ""),
                ( (dirDestino3.getLatitud() != 0 ) ? (dirDestino3.getLatitud()+ "," + dirDestino3.getLongitud()) : "")
                );
    }

    /**
     * Routes each broadcast to its handler by action name. Both cancellation actions share one
     * handler, the token action carries 'token' rather than 'retorno', and an action with no match
     * is ignored.
     */
    private BroadcastReceiver bReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if ( intent.getAction().equals("PROCESO_RECORRIDO") ) {
                String respuesta = intent.getStringExtra("retorno");
                ProcesarRetornoGoogleDirections(respuesta);

            } else if ( intent.getAction().equals("PROCESO_IMPORTE") ) {
                String respuesta = intent.getStringExtra("retorno");
                ProcesarRetornosImporteViaje ( respuesta );

            } else if ( intent.getAction().equals("com.lorvaza.ubicacion.ACTION_LOGIN") ) {
                String respuesta = intent.getStringExtra("retorno");
                ProcesarRetornosLogin(respuesta);

            } else if ( intent.getAction().equals("com.lorvaza.ubicacion.ACTION_CLIENTE_ESTADO")) {
                String respuesta = intent.getStringExtra("retorno");
                ProcesarRetornosClienteEstado(respuesta);

            } else if ( intent.getAction().equals("com.lorvaza.ubicacion.ACTION_NUEVOVIAJE")) {
                String respuesta = intent.getStringExtra("retorno");
                ProcesarRetornosNuevoViaje(respuesta);

            } else if ( intent.getAction().equals("com.lorvaza.ubicacion.ACTION_VIAJEANULAR")) {
                String respuesta = intent.getStringExtra("retorno");
                ProcesarRetornosViajeAnular(respuesta);

            } else if ( intent.getAction().equals("com.lorvaza.ubicacion.ACTION_VIAJEANULAR_ASIGNADO")) {
                String respuesta = intent.getStringExtra("retorno");
                ProcesarRetornosViajeAnular(respuesta);

            } else if ( intent.getAction().equals("com.lorvaza.ubicacion.ACTION_MOVILES_CERCANOS")) {
                String respuesta = intent.getStringExtra("retorno");
                ProcesarRetornosMovilesCercanos(respuesta);

            } else if ( intent.getAction().equals("PROCESO_RECORRIDO_MOVIL") ) {
                String respuesta = intent.getStringExtra("retorno");
                trazarRutaMovilRetorno(respuesta);

            } else if ( intent.getAction().equals("com.lorvaza.ubicacion.ACTION_CHAT_ENVIAR_MENSAJE") ) {
                String respuesta = intent.getStringExtra("retorno");
                Procesar_Chat_Retorno(respuesta);

            } else if ( intent.getAction().equals("com.lorvaza.ubicacion.ACTION_PAGOTARJETA_PREFERENCES") ) {
                String respuesta = intent.getStringExtra("retorno");
                Procesar_PagoTarjeta_Preferences(respuesta);

            } else if ( intent.getAction().equals("com.lorvaza.ubicacion.ACTION_COMPARTIR_APP") ) {
                String respuesta = intent.getStringExtra("retorno");
                Procesar_Compartir_App(respuesta);

            } else if ( intent.getAction().equals("lorvaza.remisjet.FMS") ) {
                String respuesta = intent.getStringExtra("retorno");
                ProcesarPush(respuesta);

            } else if ( intent.getAction().equals("lorvaza.remisjet.FMS.TOKEN") ) {
                String token = intent.getStringExtra("token");
                ProcesarToken(token);

            }


        }
    };

    /**
     * Handles a computed route: it asks the server for a price based on the route distance, stores
     * the encoded line in the trip detail, draws it in red, redraws the stop markers and fits the
     * camera around them. MapReady is dropped first so these camera moves do not drag the pickup
     * to a new centre.
     */
    private void ProcesarRetornoGoogleDirections(String respuesta) {

        MapReady=false;
        // Clearing the map removes every marker and line, including nearby vehicles, so each stop
        // is re-added below through MostrarMarker.
        mMap.clear();

        if (polilinea != null) polilinea.remove();

        GoogleDirections unaGoogleDirection = new GoogleDirections();
        unaGoogleDirection.parseJSON ( respuesta );

        Profiles mPerfil = new Profiles(this);
        // The price request is only started here; its PROCESO_IMPORTE answer opens the quote sheet
        // after drawing has finished.
        Recorridos.startImporte(this, "empresa="+LOGIN_EMPRESA+"&celular=" + mPerfil.getValor("celular") + "&clave=" + mPerfil.getValor("clave") + "&distancia=" + unaGoogleDirection.getDistancia() );

        elViajeDetalle.setLinea ( unaGoogleDirection.getPolyline() );

        List<LatLng> decodePath = unaGoogleDirection.decodePoly ( unaGoogleDirection.getPolyline() );
        PolylineOptions options = new PolylineOptions();

        for ( int z = 0; z<decodePath.size();z++){
            options.add( new LatLng(decodePath.get(z).latitude, decodePath.get(z).longitude ) );
        }
        options
                .color(Color.RED)
                .width(10);

        polilinea = mMap.addPolyline(options);

        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        // A latitude of 0 marks an unset address; only set stops are added to the camera bounds
        // and drawn.
        if ( dirOrigen.getLatitud() != 0 )
        {
            builder.include( new LatLng(dirOrigen.getLatitud(), dirOrigen.getLongitud()) );
            mMarkerOrigen = MostrarMarker( mMarkerOrigen, dirOrigen.getLatitud(), dirOrigen.getLongitud(), dirOrigen.getCalle() + " " + dirOrigen.getAltura(), dirOrigen.getLocalidad(), true );
        }

        if (mMarkerDestino1 != null) mMarkerDestino1.remove();
        if ( dirDestino1.getLatitud() != 0 ) {
            builder.include( new LatLng(dirDestino1.getLatitud(), dirDestino1.getLongitud()) );
            // A destination shows its info window only when it is the last set stop, which is
            // judged by the next destination's latitude being 0; the origin and the third
            // destination always show theirs.
            mMarkerDestino1 = MostrarMarker( mMarkerDestino1, dirDestino1.getLatitud(), dirDestino1.getLongitud(), dirDestino1.getCalle() + " " + dirDestino1.getAltura(), dirDestino1.getLocalidad(), (dirDestino2.getLatitud() == 0) );
        }

        if (mMarkerDestino2 != null) mMarkerDestino2.remove();
        if ( dirDestino2.getLatitud() != 0 ) {
            builder.include( new LatLng(dirDestino2.getLatitud(), dirDestino2.getLongitud()) );
            mMarkerDestino2 = MostrarMarker( mMarkerDestino2, dirDestino2.getLatitud(), dirDestino2.getLongitud(), dirDestino2.getCalle() + " " + dirDestino2.getAltura(), dirDestino2.getLocalidad(), (dirDestino3.getLatitud() == 0) );
        }

        if (mMarkerDestino3 != null) mMarkerDestino3.remove();
        if ( dirDestino3.getLatitud() != 0 ) {
            builder.include( new LatLng(dirDestino3.getLatitud(), dirDestino3.getLongitud()) );
            mMarkerDestino3 = MostrarMarker( mMarkerDestino3, dirDestino3.getLatitud(), dirDestino3.getLongitud(), dirDestino3.getCalle() + " " + dirDestino3.getAltura(), dirDestino3.getLocalidad(), true );
        }

        LatLngBounds bounds = builder.build();
        CameraUpdate cu;

        // If moving the camera with a 250-pixel padding throws, the same bounds are applied again
        // with no padding.
        try {
            cu = CameraUpdateFactory.newLatLngBounds(bounds, 250);
            mMap.moveCamera(cu);
        } catch (Exception e) {
            cu = CameraUpdateFactory.newLatLngBounds(bounds, 0);
            mMap.moveCamera(cu);
        }

    }

    /**
     * Records the fine-location permission if it is already held, otherwise asks for it; the
     * answer arrives in onRequestPermissionsResult.
     */
    private void getLocationPermission() {
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mLocationPermissionGranted = true;
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Reset first so a denial, an empty result or another request code leaves the flag false.
        mLocationPermissionGranted = false;
        switch (requestCode) {
            case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mLocationPermissionGranted = true;
                    // Si el mapa todavia no esta listo, onMapReady llega despues con el permiso ya dado
                    if ( mMap != null ) onMapReady(mMap);
                }
            }
        }
    }

    /**
     * Tapping an info window opens the places screen only while the trip has no number, so
     * addresses cannot be edited on a live trip.
     */
    @Override
    public void onInfoWindowClick(Marker marker) {
        if ( elViajeDetalle.getNroViaje().length() == 0 ) {
            LanzarPlacesActivity();
        }
    }

    private void LanzarPlacesActivity() {

        Intent unIntent=new Intent (this,PlacesActivity.class );

        unIntent.putExtra ("com.lorvaza.remisjet.Places.ORIGEN", dirOrigen.toJson() );
        unIntent.putExtra ("com.lorvaza.remisjet.Places.DESTINO_1", dirDestino1.toJson() );
        unIntent.putExtra ("com.lorvaza.remisjet.Places.DESTINO_2", dirDestino2.toJson() );
        unIntent.putExtra ("com.lorvaza.remisjet.Places.DESTINO_3", dirDestino3.toJson() );

        startActivityForResult( unIntent, REQUEST_INTENT_PLACES);
    }

    /**
     * Replaces a marker: the old one is removed if present and the new one is returned, which the
     * caller must store back into its field. The boxed latitude and longitude are unboxed, so a
     * null would throw.
     */
    private Marker MostrarMarker (Marker marker, Double Latitud, Double Longitud, String Direccion, String Barrio, boolean bInfoWindow) {

        if ( marker != null ) marker.remove();

        Marker miMarker=mMap.addMarker(new MarkerOptions()
                .position(new LatLng(Latitud, Longitud))
                .title( Direccion )
                .snippet( Barrio )
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));

        if ( bInfoWindow ) miMarker.showInfoWindow();
        return miMarker;
    }

    /**
     * Used only when there is no cached GPS reading; once the client connects, onConnected
     * requests the updates that arrive in onLocationChanged.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    /**
     * Takes a location reading and decides whether it is good enough to stop waiting. It
     * re-centres the map and pickup marker on it, geocodes the pickup, stops fused updates and
     * installs the info-window layout.
     */
    @Override
    public void onLocationChanged(Location location) {

        if ( mMarkerOrigen != null) {
            mMarkerOrigen.hideInfoWindow();
            mMarkerOrigen.setVisible(false);
        }

        lastKnownLocation = location;

        userLat = lastKnownLocation.getLatitude();
        userLong = lastKnownLocation.getLongitude();

        // Reading time and current time are compared in 100-second buckets: both are cut to whole
        // seconds and divided by 100. Example: a reading at 12,345 s with now at 12,399 s gives
        // 123 for both and counts as current; now at 12,401 s gives 124 and the reading counts as
        // stale.
        long epochTime=location.getTime()/1000;
        epochTime=epochTime/100;
        long epochTime2= (System.currentTimeMillis()/1000);
        epochTime2=epochTime2/100;

        // A reading coarser than 20 metres, or from another bucket, zeroes the counter so the
        // my-location listener keeps forwarding readings. A good one sets it to 5, closing that
        // gate, and dismisses the waiting dialog.
        if ( ( lastKnownLocation.getAccuracy() > 20 ) || (epochTime != epochTime2) ) {
            CantidadActualizaciones=0;
        } else {
            CantidadActualizaciones = 5;
            if ( this.pd != null ) pd.dismiss();
        }

        userLocation = new LatLng(userLat, userLong);
        // The marker is created here only when onMapReady had no cached reading to create it from.
        if( mMarkerOrigen == null ) {
            mMarkerOrigen = mMap.addMarker(new MarkerOptions()
                    .position(userLocation)
                    .title("...")
                    .snippet("...")
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));
        }
        mMarkerOrigen.showInfoWindow();
        mMap.moveCamera(CameraUpdateFactory.newLatLng(userLocation));
        mMap.animateCamera(CameraUpdateFactory.zoomTo(15));
        mMap.setOnInfoWindowClickListener(this);

        MapReady=true;

        CargarDireccionOrigen();

        // Fused updates are removed after the first reading whatever its quality; the client is
        // null when the cached-reading path was taken.
        if( mGoogleApiClient != null ) LocationServices.FusedLocationApi.removeLocationUpdates( mGoogleApiClient, this );

        // Custom info contents for the markers on this map: the street from the marker title, the
        // locality from its snippet and the current dispatch delay in minutes. Returning null from
        // getInfoWindow keeps the default frame around these contents.
        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {

                View v = getLayoutInflater().inflate(R.layout.info_window_map, null);

                LatLng latLng = marker.getPosition();

                TextView infoCalle = ((TextView) v.findViewById(R.id.tvInfoCalle));
                TextView infoLocalidad = ((TextView) v.findViewById(R.id.tvInfoLocalidad));
                TextView infoMinutos = ((TextView) v.findViewById(R.id.tvInfoMinutos));

                String calle = marker.getTitle();
                String localidad = marker.getSnippet();

                infoCalle.setText(calle);
                infoLocalidad.setText(localidad);
                infoMinutos.setText ( "" + TiempoEspera );

                return v;
            }
        });

    }

    /**
     * Asks for updates every second at balanced accuracy, and only when fine location permission
     * is held; without it no updates are requested.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {

        mLocationRequest = LocationRequest.create();
        mLocationRequest.setInterval(1000);
        mLocationRequest.setFastestInterval(1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        if (ContextCompat.checkSelfPermission( this, Manifest.permission.ACCESS_FINE_LOCATION )
                == PackageManager.PERMISSION_GRANTED ) {
            LocationServices.FusedLocationApi.requestLocationUpdates( mGoogleApiClient, mLocationRequest, this);
       }
    }

    /**
     * Shows the quote: the quote sheet expands and the assignment sheet hides, the discount row
     * appears only when the answer carries 'bono', and the price goes into the trip detail only
     * after parsing succeeds. A malformed answer disables the request button and keeps the
     * previous price.
     */
    private void ProcesarRetornosImporteViaje(String respuesta)
    {
        sheetBehavior.setState( BottomSheetBehavior.STATE_EXPANDED );
        sheetBehavior_asignacion.setState( BottomSheetBehavior.STATE_HIDDEN );

        layoutDescuento.setVisibility(View.GONE);

        btnPedir.setEnabled ( true );

        // Defaults to 0 when the answer has no 'importe'; the price is then shown as zero with two
        // decimals.
        double importe = 0;
        try
        {
            JSONObject oJSONObject = new JSONObject( respuesta );

            if ( oJSONObject.has("importe") )
            {
                importe = oJSONObject.getDouble("importe");
            }
            if ( oJSONObject.has("distancia") )
            {
                elViajeDetalle.setDistancia ( oJSONObject.getDouble("distancia") );
            }
            if ( oJSONObject.has("comision") )
            {
                elViajeDetalle.setComision ( oJSONObject.getDouble("comision") );
            }
            if ( oJSONObject.has("bono") )
            {
                layoutDescuento.setVisibility(View.VISIBLE);
                // When 'bono' is present, 'importe_original' and 'bono_tipo' must be present too,
                // or the getters throw and the whole answer is handled as failed.
                elViajeDetalle.setImporteOriginal ( oJSONObject.getDouble("importe_original") );
                elViajeDetalle.setBono ( oJSONObject.getString("bono") );
                elViajeDetalle.setBonoTipo ( oJSONObject.getString("bono_tipo") );
            }
        }
        catch (Exception ex) {
            btnPedir.setEnabled ( false );
            Toast.makeText(this, "No se pudo calcular el importe del viaje", Toast.LENGTH_LONG).show();
            return;
        }

        txtBSImporteViaje.setText("$ " + String.format ( "%.2f",  importe ) );
        // The original price and discount label are written even without a discount, but their row
        // stays hidden in that case.
        txtBSImporteOriginal.setText("$ " + String.format ( "%.2f",  elViajeDetalle.getImporteOriginal() ) );
        // The current price view's paint flags plus strike-through are applied to the original
        // price.
        txtBSImporteOriginal.setPaintFlags(txtBSImporteViaje.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        txtBSImporteDescuento.setText("Desc: " + elViajeDetalle.getBonoTipo() + "  ");

        // The price is set last because the quote sheet's hide guard checks it; on a failed parse
        // it is never reached.
        elViajeDetalle.setImporte( importe );

    }

    /**
     * The stored phone must be exactly 10 characters, or the login screen opens; with a valid
     * phone the stored credentials are sent and the answer arrives as the login broadcast.
     */
    private void EnviarLogin() {

        Profiles mPerfil = new Profiles(this);
        if ( mPerfil.getValor("celular").length() != 10 )
        {
            LanzarLoginActivity();
            return;
        }

        HttpCliente.startLogin(this, "empresa="+LOGIN_EMPRESA+"&celular=" + mPerfil.getValor("celular") + "&clave=" + mPerfil.getValor("clave"));

    }

    /**
     * On status '200' copies the profile and payment settings, then sends the stored push token
     * and asks for the client state, which decides what the map shows. A missing or other status,
     * or a parse error, reopens the login screen; errors are also toasted.
     */
    private void ProcesarRetornosLogin(String respuesta) {

        Profiles mPerfil  = new Profiles(this);
        boolean enviado=false;

        try {
            JSONObject oJSONObject = new JSONObject( respuesta );

            if ( oJSONObject.has("status") ) {
                if ( oJSONObject.getString("status").equals("200") ) {

                    // Set before the fields are copied, so an exception after a 200 status shows a
                    // toast but does not reopen the login screen.
                    enviado = true;

                    if ( oJSONObject.has("nombre" ) ) miPerfil.setNombre(oJSONObject.getString("nombre"));
                    if ( oJSONObject.has("codigo" ) ) miPerfil.setCodigo(oJSONObject.getString("codigo"));
                    if ( oJSONObject.has("formapago" ) ) miPerfil.setFormapago(oJSONObject.getInt("formapago"));
                    if ( oJSONObject.has("autorizante" ) ) miPerfil.setAutorizante(oJSONObject.getString("autorizante"));

                    // Payment defaults follow the profile: the type comes from 'formapago', and
                    // the current account is offered only when that type is 1.
                    mFormaPago.setFormaPago(miPerfil.getFormapago());
                    mFormaPago.setAutorizante(miPerfil.getAutorizante());
                    mFormaPago.setTieneCtaCte ( miPerfil.getFormapago() == 1 );

                    if ( oJSONObject.has("ccostos_requiere" ) ) mFormaPago.setCentrocostosRequiere(oJSONObject.getBoolean("ccostos_requiere"));
                    if ( oJSONObject.has("campo1_requiere" ) ) mFormaPago.setCtactecampo1Requiere(oJSONObject.getBoolean("campo1_requiere"));
                    if ( oJSONObject.has("campo2_requiere" ) ) mFormaPago.setCtactecampo2Requiere(oJSONObject.getBoolean("campo2_requiere"));
                    if ( oJSONObject.has("campo3_requiere" ) ) mFormaPago.setCtactecampo3Requiere(oJSONObject.getBoolean("campo3_requiere"));

                    if ( oJSONObject.has("campo1_leyenda" ) ) mFormaPago.setCtactecampo1Leyenda(oJSONObject.getString("campo1_leyenda"));
                    if ( oJSONObject.has("campo2_leyenda" ) ) mFormaPago.setCtactecampo2Leyenda(oJSONObject.getString("campo2_leyenda"));
                    if ( oJSONObject.has("campo3_leyenda" ) ) mFormaPago.setCtactecampo3Leyenda(oJSONObject.getString("campo3_leyenda"));

                    if ( oJSONObject.has("ccostos" ) ) mFormaPago.parseJSON_ccostos( oJSONObject );

                    // The token is read from preferences, where ProcesarToken stores it when the
                    // push service reports one, and is URL-encoded into the token request.
                    String token = mPerfil.getValor("token");

                    HttpCliente.startToken(this, "empresa="+LOGIN_EMPRESA+"&celular=" + mPerfil.getValor("celular") + "&clave=" + mPerfil.getValor("clave") + "&token=" + URLEncoder.encode(token));
                    HttpCliente.startClienteEstado(this, "empresa="+LOGIN_EMPRESA+"&celular=" + mPerfil.getValor("celular") + "&clave=" + mPerfil.getValor("clave") );
                }
            }
        }
        catch (Exception ex) {
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
        }

        if ( !enviado )
        {
            LanzarLoginActivity();
        }

    }

    private void LanzarLoginActivity() {
        Intent mainIntent = new Intent( this, LoginActivity.class);
        startActivityForResult( mainIntent, REQUEST_INTENT_LOGIN);
    }

    /**
     * Returns to the no-trip state: fresh addresses, trip detail and assignment, both sheets
     * hidden, the map cleared and the pickup marker re-created at the last user position and
     * geocoded again. The payment choice and the countdown timer are not touched; callers stop the
     * timer where needed.
     */
    private void ResetMapa() {

        dirOrigen=null;
        dirOrigen=new Direccion();
        dirDestino1=null;
        dirDestino1=new Direccion();
        dirDestino2=null;
        dirDestino2=new Direccion();
        dirDestino3=null;
        dirDestino3=new Direccion();
        elViajeDetalle=null;
        elViajeDetalle=new ViajeDetalle();
        txtFechaDiferido.setText ( elViajeDetalle.getFechaDiferidotxt() );
        mAsignacion=new Asignacion();
        // Only the reference is dropped; mMap.clear() below removes the line itself, and the null
        // lets trazarRutaMovilRetorno draw a new one on the next trip.
        polilineaMovil=null;
        sheetBehavior.setState( BottomSheetBehavior.STATE_HIDDEN );
        sheetBehavior_asignacion.setState( BottomSheetBehavior.STATE_HIDDEN );
        layoutDescuento.setVisibility(View.GONE);
        mMap.clear();
        btnDondeVas.setVisibility(View.VISIBLE);

        // Any exception while re-creating the marker is ignored, leaving MapReady as it was
        // before.
        try {
            mMarkerOrigen = mMap.addMarker(new MarkerOptions()
                    .position(userLocation)
                    .title("...")
                    .snippet("...")
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));

            mMarkerOrigen.showInfoWindow();
            mMap.moveCamera(CameraUpdateFactory.newLatLng(userLocation));
            mMap.animateCamera(CameraUpdateFactory.zoomTo(15));

            MapReady = true;
            CargarDireccionOrigen();
       } catch (Exception e ) {

       }

    }

    /**
     * Reads the client-state answer. With status 200 and a trip state, it updates the dispatch
     * delay; 'LIBRE' leaves the map alone, 'C1' shows the waiting layout and starts the countdown,
     * and any other state shows the assigned vehicle. Pending ratings open the ratings screen.
     * Parse errors are ignored, so the next poll tries again.
     */
    private void ProcesarRetornosClienteEstado(String respuesta) {
        try {

            JSONObject oJSONObject = new JSONObject(respuesta);

            if ( oJSONObject.has("status") ) {
                // Status is read as a number here; only 200 counts as a valid state.
                if ( oJSONObject.getDouble("status") == 200 ) {

                    if (oJSONObject.has("viaje")) {
                        if (oJSONObject.getJSONObject("viaje").has("estado")) {
                            String estado = oJSONObject.getJSONObject("viaje").getString("estado");

                            if (oJSONObject.has("parametros") ) {
                                if ( oJSONObject.getJSONObject("parametros").has("DESPACHO_DEMORA") ) {
                                    TiempoEspera = oJSONObject.getJSONObject("parametros").getInt("DESPACHO_DEMORA");
                                    tvTiempoEspera.setText( "" + TiempoEspera );
                                }
                            }

                            if ( !estado.equals("LIBRE") ) {
                                if ( estado.equals("C1") ) {

                                    // PENDIENTE DE ASIGNACION
                                    btnDondeVas.setVisibility(View.GONE);
                                    // C1 is the pending state: the waiting layout replaces the
                                    // vehicle layout, and the assignment sheet is expanded in
                                    // place of the quote sheet.
                                    LayoutBSAsignacionAguardando.setVisibility(View.VISIBLE);
                                    LayoutBSAsignacionMovil.setVisibility(View.GONE);

                                    sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                                    sheetBehavior_asignacion.setState(BottomSheetBehavior.STATE_EXPANDED);

                                    CargarViajePendiente(oJSONObject.getJSONObject("viaje"));
                                    AsignacionStartTimer();

                                } else {
                                    // VIAJE ASIGNADO
                                    btnDondeVas.setVisibility(View.GONE);
                                    LayoutBSAsignacionAguardando.setVisibility(View.GONE);
                                    LayoutBSAsignacionMovil.setVisibility(View.VISIBLE);

                                    // The assignment sheet is forced open only when both sheets
                                    // are hidden, so a user who collapsed it is not interrupted on
                                    // every poll.
                                    if (sheetBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN && sheetBehavior_asignacion.getState() == BottomSheetBehavior.STATE_HIDDEN)
                                        sheetBehavior_asignacion.setState(BottomSheetBehavior.STATE_EXPANDED);
                                    sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

                                    CargarViajeAsignado(oJSONObject.getJSONObject("viaje"));

                                }
                            }
                        }
                    }

                    if ( oJSONObject.has("calificaciones") ) {
                        LanzarCalificacionesActivity( oJSONObject.getJSONObject("calificaciones") );
                    }

                }
            }

        }
        catch (Exception e) {
        }

    }

    /**
     * Restores the saved trip drawing once, then records the server's trip number and price; the
     * number is what the sheet guards and info-window taps use to treat the trip as live. A
     * missing field ends the method without notice.
     */
    private void CargarViajePendiente(JSONObject oViaje) {

        try {

            RecrearViaje( oViaje.getString("nroviaje") );

            // The order matters: RecrearViaje overwrites elViajeDetalle from preferences, so the
            // server's number and price are applied afterwards and take precedence.
            elViajeDetalle.setNroViaje ( oViaje.getString("nroviaje") );
            elViajeDetalle.setImporte ( oViaje.getDouble("importe") );

        } catch ( Exception e ) {

        }

    }

    /**
     * Adds the assigned vehicle on top of the pending-trip data. It shows vehicle and driver,
     * starts the driver photo download, swaps the nearby-vehicle markers for the assigned
     * vehicle's marker, requests the vehicle-to-pickup route, and switches between countdown with
     * chat and trip in progress.
     */
    private void CargarViajeAsignado(JSONObject oViaje) {

        CargarViajePendiente( oViaje );

        try {

            JSONObject oMovil;
            oMovil = oViaje.getJSONObject( "movil" );

            mAsignacion.setMovil ( oMovil.getString("movil") );
            mAsignacion.setMarca ( oMovil.getString("marca") );
            mAsignacion.setPatente ( oMovil.getString("patente") );
            mAsignacion.setChofer ( oMovil.getString("chofer") );
            mAsignacion.setChofer_nombre ( oMovil.getString("chofer_nombre") );

            txtBSAsigMovil.setText ( "Movil: " + oMovil.getString("movil") );
            txtBSAsigMarca.setText ( oMovil.getString("marca") );
            txtBSAsigPatente.setText ( "Patente: " + oMovil.getString("patente") );
            txtBSAsigChofer.setText ( oMovil.getString("chofer_nombre") );

            // Driver id '0' means there is no photo to download.
            if ( !oMovil.getString("chofer").equals("0"))
            {
                new DescargaFotoChofer().execute(
                        oMovil.getString("chofer")
                );
            }

            if ( mMarkerMoviles.size() > 0 ) MovilesCercanosBorrar();

            if ( mMovilAsignado != null ) {
                mMovilAsignado.remove();
                mMovilAsignado = null;
            }

            if ( oMovil.has("posicion") )
            {
                // A latitude of 0 means no vehicle position has been reported, so neither the
                // marker nor the route is drawn.
                if ( oMovil.getJSONObject("posicion").getDouble("latitud") != 0 ) {

                    mMovilAsignado = mMap.addMarker(new MarkerOptions()
                            .position(new LatLng( oMovil.getJSONObject("posicion").getDouble("latitud"), oMovil.getJSONObject("posicion").getDouble("longitud")))
                            .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_taxi)));

                    // The route runs from the vehicle's position to the trip origin;
                    // trazarRutaMovilRetorno draws only the first answer for the trip.
                    trazarRutaMovil( oMovil.getJSONObject("posicion").getDouble("latitud"), oMovil.getJSONObject("posicion").getDouble("longitud"), oViaje.getJSONObject("origen").getDouble("latitud"), oViaje.getJSONObject("origen").getDouble("longitud") );

                }
            }

            // Without an 'iniciado' key, neither the timer nor the chat is changed.
            if ( oViaje.has("iniciado") )
            {
                // A started trip stops the countdown and hides the chat; a trip not yet started
                // keeps the countdown running (a running timer is left as is) and shows the latest
                // messages.
                if ( oViaje.getBoolean("iniciado") ) {
                    AsignacionStopTimer();
                    linChat.setVisibility(View.GONE);
                }
                else
                {
                    AsignacionStartTimer();
                    linChat.setVisibility(View.VISIBLE);
                    Procesar_Chat( oViaje );
                }
            }

        } catch ( Exception e ) {
        }

    }

    /**
     * Sends both points as 'lat,lng' strings; the answer arrives as the PROCESO_RECORRIDO_MOVIL
     * broadcast.
     */
    private void trazarRutaMovil(double OrigenLatitud, double OrigenLongitud, double DestinoLatitud, double DestinoLongitud)
    {

        Recorridos.recorridoMovil(this, OrigenLatitud + "," + OrigenLongitud, DestinoLatitud + "," + DestinoLongitud );

    }

    private void trazarRutaMovilRetorno(String respuesta)
    {

        // The vehicle route is drawn once per trip: later polls request it again, but while a line
        // exists their answers are dropped here even if the vehicle has moved.
        if (polilineaMovil != null) return;

        GoogleDirections unaGoogleDirection = new GoogleDirections();
        unaGoogleDirection.parseJSON ( respuesta );

        // The encoded line is kept in the trip detail; the decoded points are drawn thinner and in
        // black to tell them from the red trip route.
        elViajeDetalle.setLineaMovil ( unaGoogleDirection.getPolyline() );

        List<LatLng> decodePath = unaGoogleDirection.decodePoly ( unaGoogleDirection.getPolyline() );
        PolylineOptions options = new PolylineOptions();

        for ( int z = 0; z<decodePath.size();z++){
            options.add( new LatLng(decodePath.get(z).latitude, decodePath.get(z).longitude ) );
        }
        options
                .color(Color.BLACK)
                .width(5);

        polilineaMovil = mMap.addPolyline(options);

    }

    /**
     * A reply to a sent message redraws the chat only when it carries a 'chat' array; parse errors
     * are ignored.
     */
    private void Procesar_Chat_Retorno(String respuesta) {
        try {

            JSONObject oJSONObject = new JSONObject(respuesta);

            if ( oJSONObject.has("chat") ) {
                Procesar_Chat(oJSONObject);
            }

        } catch (Exception e) {

        }
    }

    // El primer mensaje del arreglo va en la ultima linea del chat
    private void Procesar_Chat(JSONObject oJSONObject) {

        // All five lines are cleared first, so a shorter list leaves the upper lines empty;
        // entries past the fifth are ignored.
        tvChatTexto1.setText ("");
        tvChatTexto2.setText ("");
        tvChatTexto3.setText ("");
        tvChatTexto4.setText ("");
        tvChatTexto5.setText ("");

        if ( oJSONObject.has("chat") ) {
            try {

                JSONArray aChat=oJSONObject.getJSONArray("chat");

                // Example: three messages fill tvChatTexto5, tvChatTexto4 and tvChatTexto3 in that
                // order and leave the first two lines blank. An origin starting with 'M' is drawn
                // on the left on white, any other on the right on light green; an empty origin
                // makes substring throw, which ends the loop and keeps the lines already filled.
                for( int i = 0; i < aChat.length(); i++){

                    switch (i)
                    {
                        case 0:
                            if ( aChat.getJSONObject(i).getString("origen").substring(0, 1).equals("M") )
                            {
                                tvChatTexto5.setGravity(Gravity.LEFT);
                                tvChatTexto5.setBackgroundColor(Color.rgb(255, 255, 255));
                            } else {
                                tvChatTexto5.setGravity(Gravity.RIGHT);
                                tvChatTexto5.setBackgroundColor(Color.rgb(204, 250, 204));
                            }
                            tvChatTexto5.setText( aChat.getJSONObject(i).getString("mensaje") );
                            break;
                        case 1:
                            if ( aChat.getJSONObject(i).getString("origen").substring(0, 1).equals("M") )
                            {
                                tvChatTexto4.setGravity(Gravity.LEFT);
                                tvChatTexto4.setBackgroundColor(Color.rgb(255, 255, 255));
                            } else {
                                tvChatTexto4.setGravity(Gravity.RIGHT);
                                tvChatTexto4.setBackgroundColor(Color.rgb(204, 250, 204));
                            }
                            tvChatTexto4.setText( aChat.getJSONObject(i).getString("mensaje") );
                            break;
                        case 2:
                            if ( aChat.getJSONObject(i).getString("origen").substring(0, 1).equals("M") )
                            {
                                tvChatTexto3.setGravity(Gravity.LEFT);
                                tvChatTexto3.setBackgroundColor(Color.rgb(255, 255, 255));
                            } else {
                                tvChatTexto3.setGravity(Gravity.RIGHT);
                                tvChatTexto3.setBackgroundColor(Color.rgb(204, 250, 204));
                            }
                            tvChatTexto3.setText( aChat.getJSONObject(i).getString("mensaje") );
                            break;
                        case 3:
                            if ( aChat.getJSONObject(i).getString("origen").substring(0, 1).equals("M") )
                            {
                                tvChatTexto2.setGravity(Gravity.LEFT);
                                tvChatTexto2.setBackgroundColor(Color.rgb(255, 255, 255));
                            } else {
                                tvChatTexto2.setGravity(Gravity.RIGHT);
                                tvChatTexto2.setBackgroundColor(Color.rgb(204, 250, 204));
                            }
                            tvChatTexto2.setText( aChat.getJSONObject(i).getString("mensaje") );
                            break;
                        case 4:
                            if ( aChat.getJSONObject(i).getString("origen").substring(0, 1).equals("M") )
                            {
                                tvChatTexto1.setGravity(Gravity.LEFT);
                                tvChatTexto1.setBackgroundColor(Color.rgb(255, 255, 255));
                            } else {
                                tvChatTexto1.setGravity(Gravity.RIGHT);
                                tvChatTexto1.setBackgroundColor(Color.rgb(204, 250, 204));
                            }
                            tvChatTexto1.setText( aChat.getJSONObject(i).getString("mensaje") );
                            break;
                    }
                }

            } catch (Exception e) {

            }
        }

    }

    /**
     * Sends the ratings object as a JSON string; the flag blocks further launches from later polls
     * until the screen's result comes back.
     */
    private void LanzarCalificacionesActivity(JSONObject oJSONObject) {

        if ( bActivityCalificacion ) return;
        bActivityCalificacion=true;

        Intent i = new Intent(this, CalificacionesActivity.class);
        i.putExtra("com.lorvaza.remisjet.calificaciones", oJSONObject.toString() );
        startActivityForResult(i,REQUEST_INTENT_CALIFICACIONES);

    }

    /**
     * Passes all four addresses and the trip detail as JSON; a confirmed result returns
     * 'observaciones' for CargarNuevoViaje.
     */
    private void LanzarNuevoViajeActivity() {
        Intent i = new Intent(this, NuevoViajeActivity.class);
        i.putExtra("com.lorvaza.remisjet.nuevoviaje.ORIGEN", dirOrigen.toJson() );
        i.putExtra("com.lorvaza.remisjet.nuevoviaje.DESTINO_1", dirDestino1.toJson() );
        i.putExtra("com.lorvaza.remisjet.nuevoviaje.DESTINO_2", dirDestino2.toJson() );
        i.putExtra("com.lorvaza.remisjet.nuevoviaje.DESTINO_3", dirDestino3.toJson() );
        i.putExtra("com.lorvaza.remisjet.nuevoviaje.VIAJEDETALLE", elViajeDetalle.toJson() );
        startActivityForResult(i,REQUEST_INTENT_NUEVOVIAJE);
    }

    /**
     * Submits the trip. A dispatch delay over 10 minutes first shows a notice. Card payment, type
     * '2', only asks the server for payment preferences and returns, leaving
     * CargarNuevoViajeTarjeta to submit the trip after checkout. Any other type submits the trip
     * now with the addresses, detail and notes URL-encoded.
     */
    private void CargarNuevoViaje(String observaciones) {

        // The notice only informs; the request below goes ahead whatever the user taps.
        if ( TiempoEspera > 10 ) {
            new AlertDialog.Builder(this)
                    .setTitle("Tiempo de Espera")
                    .setMessage("El tiempo de espera estimado es de " + TiempoEspera + " minutos.\n\nUsted puede cancelar este viaje en cualquier momento.")
                    .setPositiveButton("Si, lo espero", null)
                    .show();
        }

        elViajeDetalle.setObsViaje(observaciones);

        if ( elViajeDetalle.getFormapago().equals("2") ) {

            Profiles mPerfil = new Profiles(this);

            String url  = "empresa="+LOGIN_EMPRESA;
            url+="&celular=" + mPerfil.getValor("celular");
            url+="&clave=" + mPerfil.getValor("clave");
            url+="&importe=" + elViajeDetalle.getImporte();

            HttpCliente.startPagoTarjetaPreferences(this, url);

            return;
        } else {

            Profiles mPerfil = new Profiles(this);

            String url  = "empresa="+LOGIN_EMPRESA+"&empresa_sub="+LOGIN_EMPRESA_SUB;
            url+="&celular=" + mPerfil.getValor("celular");
            url+="&clave=" + mPerfil.getValor("clave");
            url+="&origen=" + URLEncoder.encode( dirOrigen.toJson() );
            url+="&destino1=" + URLEncoder.encode( dirDestino1.toJson() );
            url+="&destino2=" + URLEncoder.encode( dirDestino2.toJson() );
            url+="&destino3=" + URLEncoder.encode( dirDestino3.toJson() );
            url+="&detalle=" + URLEncoder.encode( elViajeDetalle.toJson() );
            url+="&obsviaje=" + URLEncoder.encode( elViajeDetalle.getObsViaje() );
            HttpCliente.startNuevoViaje(this, url );

        }

    }

    /**
     * Sends the same creation request as the non-card path of CargarNuevoViaje, with the payment
     * summary added to the notes after a line break.
     */
    private void CargarNuevoViajeTarjeta(String paymentInfo) {


        elViajeDetalle.setObsViaje(elViajeDetalle.getObsViaje() + "\r\n" + paymentInfo);
        Profiles mPerfil = new Profiles(this);

        String url  = "empresa="+LOGIN_EMPRESA+"&empresa_sub="+LOGIN_EMPRESA_SUB;
        url+="&celular=" + mPerfil.getValor("celular");
        url+="&clave=" + mPerfil.getValor("clave");
        url+="&origen=" + URLEncoder.encode( dirOrigen.toJson() );
        url+="&destino1=" + URLEncoder.encode( dirDestino1.toJson() );
        url+="&destino2=" + URLEncoder.encode( dirDestino2.toJson() );
        url+="&destino3=" + URLEncoder.encode( dirDestino3.toJson() );
        url+="&detalle=" + URLEncoder.encode( elViajeDetalle.toJson() );
        url+="&obsviaje=" + URLEncoder.encode( elViajeDetalle.getObsViaje() );
        HttpCliente.startNuevoViaje(this, url );

    }

    /**
     * Status 200 means the trip was created. A scheduled trip, whose date is not 'Ahora', resets
     * the map and reports the reservation. An immediate trip stores the server's trip number,
     * collapses the waiting sheet, saves addresses and detail to preferences and starts the
     * countdown. Anything else restores the request controls and shows a failure toast.
     */
    private void ProcesarRetornosNuevoViaje(String respuesta) {
        boolean creado=false;
        try {

            JSONObject oJSONObject = new JSONObject(respuesta);

            if ( oJSONObject.has("status") ) {
                if ( oJSONObject.getDouble("status") == 200 ) {

                    creado = true;

                    if ( !elViajeDetalle.getFechaDiferido().equals("Ahora") ) {

                        ResetMapa();
                        new AlertDialog.Builder(this)
                                .setTitle("Nueva Reserva")
                                .setMessage("Se creo la reserva, Pude ver el estado en el menu en la opcion Reservas")
                                .setPositiveButton("OK", null)
                                .show();

                    } else {

                        LayoutBSAsignacionAguardando.setVisibility(View.VISIBLE);
                        LayoutBSAsignacionMovil.setVisibility(View.GONE);

                        // The number is stored before the detail is saved, so the saved copy
                        // carries the number that RecrearViaje later compares with the server's.
                        elViajeDetalle.setNroViaje( oJSONObject.getString("nroviaje") );

                        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                        sheetBehavior_asignacion.setState(BottomSheetBehavior.STATE_COLLAPSED);

                        Profiles mPerfil = new Profiles(this);

                        // These saved copies let RecrearViaje redraw the markers and route when a
                        // later activity instance receives this trip from the client-state poll.
                        mPerfil.setValor( "dir_origen", dirOrigen.toJson() );
                        mPerfil.setValor( "dir_destino1", dirDestino1.toJson() );
                        mPerfil.setValor( "dir_destino2", dirDestino2.toJson() );
                        mPerfil.setValor( "dir_destino3", dirDestino3.toJson() );
                        mPerfil.setValor( "dir_viaje_detalle", elViajeDetalle.toJson() );

                        // This instance already has the trip drawn, so the restore in RecrearViaje
                        // is turned off.
                        bRecrearViaje=false;

                        AsignacionStartTimer();

                    }


                }
            }

        } catch (Exception e) {

        }

        if ( !creado ) {
            btnDondeVas.setVisibility(View.VISIBLE);
            btnPedir.setEnabled ( true );
            Toast.makeText(this, "No se pudo crear el viaje", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts the card checkout with the public key and preference id taken from 'response'; its
     * result returns to onActivityResult under REQUEST_INTENT_PAGOTARJETA. Errors are shown as a
     * toast.
     */
    private void Procesar_PagoTarjeta_Preferences(String respuesta) {
        try
        {

            JSONObject oJSONObject = new JSONObject(respuesta);

            if ( oJSONObject.has("response") )
            {

                new MercadoPagoCheckout
                        .Builder( oJSONObject.getJSONObject("response").getString("public_key"), oJSONObject.getJSONObject("response").getString("id") )
                        .build()
                        .startPayment(this, REQUEST_INTENT_PAGOTARJETA );

            }

        }
        catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * On status 200 opens the system share chooser, with the server's title as subject and title
     * plus message as body; any other answer is ignored.
     */
    private void Procesar_Compartir_App(String respuesta) {
        try
        {

            JSONObject oJSONObject = new JSONObject(respuesta);

            if ( oJSONObject.has("status") )
            {
                if ( oJSONObject.getInt("status") == 200 ) {

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, oJSONObject.getString("titulo") );
                    sendIntent.putExtra(Intent.EXTRA_TEXT, oJSONObject.getString("titulo") + "\n" + oJSONObject.getString("mensaje"));
                    startActivity(Intent.createChooser(sendIntent, "Comparti con tus Amigos"));

                }
            }

        }
        catch (Exception e) {
        }
    }


    /**
     * Redraws a trip saved in preferences, at most once per activity instance. Addresses and
     * detail are always loaded from preferences, but markers and the red route are drawn only when
     * the saved trip number equals the server's. MapReady is dropped so panning does not move the
     * restored pickup.
     */
    private void RecrearViaje(String nroviaje) {

        if ( !bRecrearViaje ) return;
        bRecrearViaje=false;

        Profiles mPerfil = new Profiles(this);
        dirOrigen.parseJSON( mPerfil.getValor("dir_origen") );
        dirDestino1.parseJSON( mPerfil.getValor("dir_destino1") );
        dirDestino2.parseJSON( mPerfil.getValor("dir_destino2") );
        dirDestino3.parseJSON( mPerfil.getValor("dir_destino3") );
        elViajeDetalle.parseJSON( mPerfil.getValor("dir_viaje_detalle") );

        if ( elViajeDetalle.getNroViaje().equals(nroviaje) )
        {

            MapReady=false;

            mMarkerOrigen = mMap.addMarker(new MarkerOptions()
                .position( new LatLng(dirOrigen.getLatitud(), dirOrigen.getLongitud() ) )
                .title( dirOrigen.getCalle() + " " + dirOrigen.getAltura() )
                .snippet( dirOrigen.getLocalidad() )
                .icon( BitmapDescriptorFactory.defaultMarker( BitmapDescriptorFactory.HUE_AZURE ) )
            );
            mMarkerOrigen.showInfoWindow();

            if ( dirDestino1.getLatitud() != 0 ) {
                mMarkerDestino1 = mMap.addMarker(new MarkerOptions()
                    .position(new LatLng(dirDestino1.getLatitud(), dirDestino1.getLongitud()))
                    .title( dirDestino1.getCalle() + " " + dirDestino1.getAltura() )
                    .snippet( dirDestino1.getLocalidad() )
                    .icon( BitmapDescriptorFactory.defaultMarker( BitmapDescriptorFactory.HUE_AZURE ) )
                 );
                 mMarkerDestino1.showInfoWindow();
            }

            if ( dirDestino2.getLatitud() != 0 ) {
                mMarkerDestino2 = mMap.addMarker(new MarkerOptions()
                        .position(new LatLng(dirDestino2.getLatitud(), dirDestino2.getLongitud()))
                        .title( dirDestino2.getCalle() + " " + dirDestino2.getAltura() )
                        .snippet( dirDestino2.getLocalidad() )
                        .icon( BitmapDescriptorFactory.defaultMarker( BitmapDescriptorFactory.HUE_AZURE ) )
                );
                mMarkerDestino2.showInfoWindow();
            }

            if ( dirDestino3.getLatitud() != 0 ) {
                mMarkerDestino3 = mMap.addMarker(new MarkerOptions()
                        .position(new LatLng(dirDestino3.getLatitud(), dirDestino3.getLongitud()))
                        .title( dirDestino3.getCalle() + " " + dirDestino3.getAltura() )
                        .snippet( dirDestino3.getLocalidad() )
                        .icon( BitmapDescriptorFactory.defaultMarker( BitmapDescriptorFactory.HUE_AZURE ) )
                );
                mMarkerDestino3.showInfoWindow();
            }

            // The route is decoded from the saved encoded line, so no new directions request is
            // needed.
            if ( elViajeDetalle.getLinea().length() > 0 ) {

                GoogleDirections unaGoogleDirection = new GoogleDirections();

                List<LatLng> decodePath = unaGoogleDirection.decodePoly ( elViajeDetalle.getLinea() );
                PolylineOptions options = new PolylineOptions();

                for ( int z = 0; z<decodePath.size();z++){
                    options.add( new LatLng(decodePath.get(z).latitude, decodePath.get(z).longitude ) );
                }
                options
                        .color(Color.RED)
                        .width(10);

                polilinea = mMap.addPolyline(options);

            }
        }

    }

    /**
     * Stops the countdown before asking the server to cancel a trip that is still waiting; the
     * answer leads to ResetMapa.
     */
    private void NuevoViajeAnular() {

        AsignacionStopTimer();

        Profiles mPerfil=new Profiles(this);
        HttpCliente.startViajeAnular(this, "empresa="+LOGIN_EMPRESA+"&celular=" + mPerfil.getValor("celular") + "&clave=" + mPerfil.getValor("clave") + "&nroviaje=" + elViajeDetalle.getNroViaje() );

    }

    /**
     * Same as NuevoViajeAnular, but uses the cancellation request for a trip that already has a
     * vehicle.
     */
    private void NuevoViajeAnularAsignado() {

        AsignacionStopTimer();

        Profiles mPerfil=new Profiles(this);
        HttpCliente.startViajeAnularAsignado(this, "empresa="+LOGIN_EMPRESA+"&celular=" + mPerfil.getValor("celular") + "&clave=" + mPerfil.getValor("clave") + "&nroviaje=" + elViajeDetalle.getNroViaje() );

    }

    /**
     * The answer's content is not examined; every cancellation reply resets the map.
     */
    private void ProcesarRetornosViajeAnular(String respuesta) {

        ResetMapa();

    }

    /**
     * Starts a one-second tick that counts down from TiempoEspera minutes and polls client state.
     * A running timer is left alone, so the repeated calls made on each poll do not restart the
     * countdown. Example: with TiempoEspera 3 the first tick shows '3 : 59'.
     */
    public void AsignacionStartTimer() {

        if ( timer != null ) return;

        minutos = TiempoEspera;
        segundos = 60;

        timer = new Timer();
        initializeTimerTask();
        timer.schedule(timerTask, 1000, 1000);
    }

    /**
     * Cancelling and nulling the timer lets AsignacionStartTimer create a fresh one later.
     */
    public void AsignacionStopTimer() {
        if ( timer != null )
        {
            timer.cancel();
            timer=null;
        }
    }

    /**
     * Runs on the UI thread once a second: it decrements the seconds, shows 'minutes : seconds',
     * polls client state whenever the seconds are a multiple of ten, and rolls over to the next
     * lower minute at zero.
     */
    private void AsignacionProcesarTimer() {

        Profiles mPerfil=new Profiles(this);

        segundos--;

        txtBSTiempoRestante.setText(  minutos + " : " + String.format("%02d", segundos) );

        // Consulta el estado cada 10 segundos
        float resto = segundos/10;
        // The test holds only when segundos is a multiple of 10: for 50 the integer division gives
        // 5 and the float division 5.0, a match; for 55 they give 5 and 5.5, no match. Counting 59
        // down to 0 that makes six polls a minute.
        if ( Math.round(resto) == segundos/10.0f ) {
            HttpCliente.startClienteEstado(this, "empresa=" + LOGIN_EMPRESA + "&celular=" + mPerfil.getValor("celular") + "&clave=" + mPerfil.getValor("clave"));
        }
        // At zero the minute drops, and once it falls below 0 the timer stops. Example:
        // TiempoEspera 3 runs 3 : 59 down to 0 : 00, four minutes in all, then stops.
        if ( segundos == 0 ) {
            minutos-=1;
            if ( minutos < 0 ) {
                AsignacionStopTimer();
            } else {
                segundos=60;
            }
        }

    }

    /**
     * TimerTask.run executes on the timer's own thread, so the work is posted to handler to update
     * views and start requests from the UI thread.
     */
    public void initializeTimerTask() {
        timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        AsignacionProcesarTimer();
                    }
                });
            }
        };
    }

    /**
     * Acts on push commands: 'asignacion' asks for client state, 'en_puerta' alerts that the
     * vehicle is at the door, and 'viaje_finalizado' ends the trip. 'viaje_posicion', 'mensaje',
     * 'chat' and unknown commands do nothing here.
     */
    private void ProcesarPush(String respuesta) {
        try {

            JSONObject oViaje = new JSONObject(respuesta);

            if ( oViaje.has("comando") ) {

                String sComando = oViaje.getString("comando");

                switch ( sComando ) {
                    case "asignacion":
                        Procesar_Push_Asignacion();
                        break;
                    case "en_puerta":
                        Procesar_Push_EnPuerta();
                        break;
                    case "viaje_posicion":

                        break;
                    case "viaje_finalizado":
                        Procesar_Push_Finalizado();
                        break;
                    case "mensaje":

                        break;
                    case "chat":

                        break;
                }

            }

        } catch (Exception ex ) {

        }
    }

    /**
     * Stops the countdown, clears the trip, then asks for client state, whose answer may open the
     * ratings screen for the finished trip.
     */
    private void Procesar_Push_Finalizado() {

        AsignacionStopTimer();
        ResetMapa();
        Procesar_Push_Asignacion();

    }

    private void Procesar_Push_Asignacion() {

        Profiles mPerfil=new Profiles(this);
        HttpCliente.startClienteEstado(this, "empresa="+LOGIN_EMPRESA+"&celular=" + mPerfil.getValor("celular") + "&clave=" + mPerfil.getValor("clave")  );

    }

    /**
     * Plays the arrival sound and shows an alert that cannot be dismissed with back or an outside
     * tap, only with its button.
     */
    private void Procesar_Push_EnPuerta() {

        Sonidos.EnPuerta(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Mensaje")
                .setMessage("Su Remis se encuentra en la puerta")
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();

    }


    /**
     * Only stores the token; it reaches the server with the next successful login.
     */
    private void ProcesarToken( String token ) {

        Profiles mPerfil = new Profiles(this);
        mPerfil.setValor("token", token );

    }

    /**
     * Replaces all nearby-vehicle markers with those in the answer. Old markers are removed before
     * parsing, so a failed or non-200 answer leaves none on the map.
     */
    private void ProcesarRetornosMovilesCercanos(String respuesta) {

        for ( int i=0; i<mMarkerMoviles.size(); i++ ) {
            mMarkerMoviles.get(i).remove();
        }
        mMarkerMoviles.clear();

        try {


            JSONObject oJSONObject=new JSONObject( respuesta );

            if ( oJSONObject.has("status") ) {
                if ( oJSONObject.getDouble("status") == 200 ) {

                    if ( oJSONObject.has("moviles") ) {

                        JSONArray moviles=oJSONObject.getJSONArray( "moviles" );

                        for( int i = 0; i < moviles.length(); i++){
                            mMarkerMoviles.add(
                                    mMap.addMarker(new MarkerOptions()
                                            .position(new LatLng(moviles.getJSONObject(i).getDouble("latitud"), moviles.getJSONObject(i).getDouble("longitud")))
                                            .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_taxi)))
                            );

                        }
                    }
                }
            }
        }
        catch (Exception e) { }

    }

    /**
     * Called when a vehicle is assigned, so that only the assigned vehicle's marker stays on the
     * map.
     */
    private void MovilesCercanosBorrar() {

        for ( int i=0; i< mMarkerMoviles.size(); i++ ) {
            mMarkerMoviles.get(i).remove();
        }
        mMarkerMoviles.clear();

    }

    /**
     * Downloads the driver photo off the UI thread and shows it in the assignment sheet; a failed
     * download yields null and leaves the previous image in place.
     */
    class DescargaFotoChofer extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... params) {

            // The photo address is built from the company code and the driver id passed to
            // execute.
            return descargarImagen("http://cdn.radiotaxi.example/choferesfotos/fotos/" + LOGIN_EMPRESA + "/" + params[0] + ".jpg");
        }

        @Override
        protected void onPostExecute(Bitmap result) {

            super.onPostExecute(result);

            if ( result != null ) {
                imgBSFotoChofer.setImageBitmap(result); //Mostramos la imagen en el ImageView
            }

        }

        /**
         * Returns null when opening or reading the connection throws IOException; a response that
         * is not an image also gives null from decodeStream.
         */
        private Bitmap descargarImagen (String imageHttpAddress){

            URL imageUrl = null;
            Bitmap imagen = null;
            try{
                imageUrl = new URL(imageHttpAddress);
                HttpURLConnection conn = (HttpURLConnection)imageUrl.openConnection();
                conn.connect();
                imagen = BitmapFactory.decodeStream(conn.getInputStream());
                conn.disconnect();
            } catch(IOException ex){
                ex.printStackTrace();
            }
            return imagen;

        }

    }

    /**
     * Profile, bonuses and reservations all open ReservasActivity, told apart by the 'TIPO' extra;
     * sharing first asks the server for the share text. Returning false reports the click as not
     * consumed.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {

        Intent i = new Intent(this, ReservasActivity.class);

        switch ( item.getItemId() ) {
            case R.id.menu_perfil:
                i.putExtra( "TIPO", "PERFIL" );
                startActivityForResult(i,REQUEST_INTENT_RESERVAS);
                break;
            case R.id.menu_bonos:
                i.putExtra( "TIPO", "BONOS" );
                startActivityForResult(i,REQUEST_INTENT_RESERVAS);
                break;
            case R.id.menu_reservas:
                i.putExtra( "TIPO", "RESERVAS" );
                startActivityForResult(i,REQUEST_INTENT_RESERVAS);
                break;
            case R.id.menu_compartir:
                CompartirApp();
                break;

        }
        return false;

    }

    /**
     * The share text arrives as the ACTION_COMPARTIR_APP broadcast, which Procesar_Compartir_App
     * turns into the system share chooser.
     */
    private void CompartirApp() {

        Profiles mPerfil=new Profiles(this);

        String url  = "empresa="+LOGIN_EMPRESA;
        url+="&celular=" + mPerfil.getValor("celular");
        url+="&clave=" + mPerfil.getValor("clave");
        HttpCliente.startCompartirApp(this, url );

    }

}
