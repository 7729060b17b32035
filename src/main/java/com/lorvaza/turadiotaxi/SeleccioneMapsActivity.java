/*
 * Lets the user pick a place by panning a map, and returns that place to the caller as JSON in the
 * activity result when the Done button is tapped. getMapAsync leads to onMapReady, which needs a
 * location permission; if none is granted it asks for one, and a granted answer runs onMapReady
 * again. The camera starts at the "latitud"/"longitud" extras, then moves to the user's position
 * when one comes in, from up to three my-location changes or from one fused update. A camera move
 * shows the puntero image and hides the marker; each idle camera moves the marker to the camera
 * target and reverse-geocodes it into LaDireccion.
 */
package com.lorvaza.turadiotaxi;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lorvaza.ubicacion.Direccion;

import java.util.List;

public class SeleccioneMapsActivity extends FragmentActivity implements OnMapReadyCallback, GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnInfoWindowClickListener, LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Request code checked in onRequestPermissionsResult to recognise the answer to the
     * fine-location request.
     */
    private static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 101;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;

    private Marker mMarkerOrigen;
    private Location lastKnownLocation;

    private GoogleMap mMap;
    private boolean mLocationPermissionGranted = false;
    private double userLat, userLong;
    private LatLng userLocation;
    private ImageView puntero;

    private Direccion LaDireccion;
    /**
     * Counts my-location callbacks passed on to onLocationChanged; at 3, later position changes no
     * longer move the camera.
     */
    private int CantidadActualizaciones=0;
    private Double PosicionInicialLat;
    private Double PosicionInicialLng;
    private Button btnSeleccioneHecho;
    private boolean MapReady = false;
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seleccione_maps);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        puntero = (ImageView) findViewById(R.id.imgPuntero);
        LaDireccion = new Direccion();
        // getDoubleExtra returns 0 for a missing extra, so without extras the map starts at
        // latitude 0, longitude 0.
        PosicionInicialLat= getIntent().getDoubleExtra("latitud",0);
        PosicionInicialLng= getIntent().getDoubleExtra("longitud",0);
        btnSeleccioneHecho = (Button) findViewById(R.id.btnSeleccioneHecho);
        btnSeleccioneHecho.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result carries LaDireccion as JSON under "direccion"; if no geocode has
                // filled it yet, it holds empty strings and 0.0 coordinates.
                Intent mintent = new Intent();
                mintent.setAction("com.ventana1.remisjet.INTENT.PLACES");
                mintent.putExtra("direccion",LaDireccion.toJson());
                setResult(RESULT_OK,mintent);
                finish();
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        mMap = googleMap;
        mMap.getUiSettings().setMapToolbarEnabled(true);

        // Both camera listeners are registered before the permission check, so they fire even when
        // the method returns early.
        mMap.setOnCameraIdleListener(this);
        mMap.setOnCameraMoveStartedListener(this);

        if (mMap!=null) {
            // With neither permission granted, the method returns without placing a marker. Later
            // camera callbacks then skip all marker work until a granted request runs it again.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                getLocationPermission();
                return;
            }

            LatLng current_Location = new LatLng(PosicionInicialLat, PosicionInicialLng);
            mMap.moveCamera(CameraUpdateFactory.newLatLng(current_Location));
            // moveCamera centres the map at once; the zoom to level 15 is then animated.
            mMap.animateCamera(CameraUpdateFactory.zoomTo(15));

            mMarkerOrigen = mMap.addMarker(new MarkerOptions()
                    .position(current_Location)
                    .title("...")
                    .snippet("...")
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));

            // Reached only after the permission check above, which enabling the my-location layer
            // needs.
            mMap.setMyLocationEnabled(true);
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // A null here, meaning no cached GPS fix, chooses the fused-location client; otherwise
            // the map's own my-location callbacks supply positions.
            lastKnownLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (lastKnownLocation == null) {
                buildGoogleApiClient();
            } else {
                if (mMap != null) {
                    mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                        @Override
                        public void onMyLocationChange(Location location) {
                            // Example: the first three callbacks raise the counter to 1, 2 and 3
                            // and each re-centres the map; the fourth and later are ignored.
                            if (CantidadActualizaciones<3) {
                                CantidadActualizaciones++;
                                onLocationChanged(location);
                            }
                        }
                    });
                }
                CargarDireccionOrigen();
                MapReady=true;
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    protected synchronized void buildGoogleApiClient() {
        // connect() is asynchronous; onConnected then requests the location updates, and
        // onConnectionFailed gets failures.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        mGoogleApiClient.connect();
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private void CargarDireccionOrigen(){
        // The marker does not exist yet while location permission is missing
        if (mMarkerOrigen == null) {
            return;
        }
        // The marker is moved to the current camera target before geocoding, so the address is
        // that of the map centre.
        mMarkerOrigen.setPosition(mMap.getCameraPosition().target);
        mMarkerOrigen.setTitle("..");
        try {
            Geocoder geo = new Geocoder(SeleccioneMapsActivity.this);
            // Asks for at most one address; an I/O failure from the geocoder lands in the catch
            // below.
            List<Address> addresses = geo.getFromLocation(mMarkerOrigen.getPosition().latitude, mMarkerOrigen.getPosition().longitude, 1);

            Address address = null;
            if (!addresses.isEmpty()) {
                address = addresses.get(0);
            }

            if (address != null){
                // Calle is always overwritten, even with null, while the fields below keep their
                // value from an earlier lookup when the new address lacks them.
                LaDireccion.setCalle(address.getThoroughfare());
                if (address.getSubThoroughfare() != null) {
                    LaDireccion.setAltura(address.getSubThoroughfare());
                }
                if (address.getLocality() != null) {
                    LaDireccion.setLocalidad(address.getLocality());
                }
                if (address.getSubAdminArea() != null) {
                    LaDireccion.setPartido(address.getSubAdminArea());
                }
                LaDireccion.setLatitud(mMarkerOrigen.getPosition().latitude);
                LaDireccion.setLongitud(mMarkerOrigen.getPosition().longitude);
                mMarkerOrigen.setTitle(LaDireccion.getCalle() + " " + LaDireccion.getAltura());
                // Shows the locality under the title, or the sub-admin area when the locality is
                // an empty string.
                if (!LaDireccion.getLocalidad().equals("")){
                    mMarkerOrigen.setSnippet(LaDireccion.getLocalidad());
                }else{
                    mMarkerOrigen.setSnippet(LaDireccion.getPartido());
                }
                // Undoes the hiding done in onCameraMoveStarted.
                mMarkerOrigen.setVisible(true);
                mMarkerOrigen.showInfoWindow();
            }

        } catch (Exception e1) {
            // Any failure is shown as a toast, and LaDireccion keeps the values of the last
            // successful lookup.
            Toast.makeText(this,e1.getMessage(),Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCameraIdle() {
        // Also runs after the camera moves made in code, so each re-centre on the user triggers a
        // new geocode.
        CargarDireccionOrigen();
        puntero.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        puntero.setVisibility(View.VISIBLE);
        if (mMarkerOrigen!=null){
            mMarkerOrigen.hideInfoWindow();
            mMarkerOrigen.setVisible(false);
        }
    }

    private void getLocationPermission() {
        // Only fine location is requested; the answer arrives in onRequestPermissionsResult with
        // PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION.
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mLocationPermissionGranted = true;
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION },
                    PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A granted request runs what onMapReady skipped. Before the map is ready, onMapReady comes
        // later anyway.
        if (requestCode == PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED && mMap != null) {
            onMapReady(mMap);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The client exists only when buildGoogleApiClient ran, that is, when there was no cached
        // GPS fix.
        if (mGoogleApiClient != null) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        lastKnownLocation = location;
        userLat = lastKnownLocation.getLatitude();
        userLong = lastKnownLocation.getLongitude();
        userLocation = new LatLng(userLat, userLong);

        if (mMarkerOrigen != null) {
            // Removing the old marker first keeps a single marker on the map.
            mMarkerOrigen.remove();
        }
        mMarkerOrigen = mMap.addMarker(new MarkerOptions()
                .position(userLocation)
                .title("...")
                .snippet("...")
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));
        mMarkerOrigen.showInfoWindow();
        // Move the camera to the user's location and zoom in!
        mMap.moveCamera(CameraUpdateFactory.newLatLng(userLocation));
        mMap.animateCamera(CameraUpdateFactory.zoomTo(15));
        mMap.setOnInfoWindowClickListener(this);
        MapReady=true;

        CargarDireccionOrigen();
        if (mGoogleApiClient!=null) {
            // One fused fix is enough: updates stop after the first position is handled.
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
    }

    @Override
    public void onConnected(Bundle bundle) {
        mLocationRequest = LocationRequest.create();
        // Asks for updates every 1000 ms at balanced accuracy, but the first one received removes
        // the request.
        mLocationRequest.setInterval(1000);
        mLocationRequest.setFastestInterval(1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        // With only coarse permission no updates are requested, so the map stays at the start
        // position.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }

    }

    @Override
    public void onConnectionSuspended(int i) {

    }
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }
}
