/*
 * No user can pan this map, so onCameraMoveStarted never receives REASON_GESTURE as it can on the
 * real map.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' map, which needs the Play services app and Google's servers.
 * It draws no tiles: it keeps the camera, markers, polylines and listeners in memory and calls the
 * listeners as a map does (each camera change is followed on the main thread by a move start and
 * an idle). The info window of a marker is shown in the fragment's view, and a click on it reaches
 * the info-window listener. My-location fixes come from the platform LocationManager.
 */
public class GoogleMap {

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final FrameLayout vista;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> marcadores = new ArrayList<>();
    private final List<Polyline> polilineas = new ArrayList<>();
    private LatLng objetivo = new LatLng(0, 0);
    private float zoom = 2;
    private boolean moviendo;

    private OnCameraIdleListener alQuedarQuieta;
    private OnCameraMoveStartedListener alMoverse;
    private OnInfoWindowClickListener alTocarVentana;
    private OnMyLocationChangeListener alCambiarUbicacion;
    private InfoWindowAdapter adaptadorVentana;
    private android.location.LocationListener miUbicacion;

    private Marker conVentana;
    private View ventana;

    private final Marker.Ventanas ventanas = new Marker.Ventanas() {
        @Override
        public void mostrar(Marker marker) {
            mostrarVentana(marker);
        }

        @Override
        public void ocultar(Marker marker) {
            if (marker == conVentana) ocultarVentana();
        }
    };

    GoogleMap(FrameLayout vista) {
        this.vista = vista;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        alQuedarQuieta = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        alMoverse = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        alTocarVentana = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        adaptadorVentana = adapter;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        alCambiarUbicacion = listener;
    }

    /** While enabled, every fix of the device's GPS provider reaches the my-location listener. */
    public void setMyLocationEnabled(boolean enabled) {
        LocationManager lm = (LocationManager) vista.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (miUbicacion != null) {
            lm.removeUpdates(miUbicacion);
            miUbicacion = null;
        }
        if (enabled) {
            miUbicacion = location -> {
                if (alCambiarUbicacion != null) alCambiarUbicacion.onMyLocationChange(location);
            };
            // GPS fixes, at most one per second, only feed the listener; no my-location dot or
            // button is drawn as on the real map.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, miUbicacion, Looper.getMainLooper());
        }
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options, marcadores, ventanas);
    }

    public Polyline addPolyline(PolylineOptions options) {
        return new Polyline(options, polilineas);
    }

    public void clear() {
        marcadores.clear();
        polilineas.clear();
        ocultarVentana();
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(objetivo, zoom);
    }

    public void moveCamera(CameraUpdate update) {
        mover(update);
    }

    public void animateCamera(CameraUpdate update) {
        mover(update);
    }

    private void mover(CameraUpdate update) {
        if (update.objetivo != null) objetivo = update.objetivo;
        if (update.zoom != null) zoom = update.zoom;
        // animateCamera jumps at once like moveCamera, unlike the real map's timed animation.
        // Updates made before the posted callback runs share a single move-start and idle.
        if (moviendo) return;
        moviendo = true;
        handler.post(() -> {
            moviendo = false;
            if (alMoverse != null) alMoverse.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
            if (alQuedarQuieta != null) alQuedarQuieta.onCameraIdle();
        });
    }

    private void mostrarVentana(Marker marker) {
        ocultarVentana();
        View contenido = null;
        if (adaptadorVentana != null) {
            contenido = adaptadorVentana.getInfoWindow(marker);
            if (contenido == null) contenido = adaptadorVentana.getInfoContents(marker);
        }
        if (contenido == null) {
            TextView texto = new TextView(vista.getContext());
            texto.setTextColor(Color.BLACK);
            texto.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
            contenido = texto;
        }
        contenido.setBackgroundColor(Color.WHITE);
        contenido.setOnClickListener(v -> {
            if (alTocarVentana != null) alTocarVentana.onInfoWindowClick(marker);
        });
        // The window sits centred in the panel rather than above its marker as on the real map.
        vista.addView(contenido, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        conVentana = marker;
        ventana = contenido;
    }

    private void ocultarVentana() {
        if (ventana != null) vista.removeView(ventana);
        ventana = null;
        conVentana = null;
    }
}
