package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' map fragment, which needs the Play services app and Google's
 * servers. Its view is a plain panel that holds the info window of the map's markers; the map
 * itself is kept in memory by {@link GoogleMap}.
 */
public class SupportMapFragment extends Fragment {

    private GoogleMap mapa;
    private final List<OnMapReadyCallback> pendientes = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout vista = new FrameLayout(inflater.getContext());
        vista.setBackgroundColor(0xFFE8EDE0);
        mapa = new GoogleMap(vista);
        return vista;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for (OnMapReadyCallback callback : pendientes) {
            avisar(callback);
        }
        pendientes.clear();
    }

    /** Calls back on the main thread once the fragment's view, and so the map, exists. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (mapa == null) {
            pendientes.add(callback);
        } else {
            avisar(callback);
        }
    }

    private void avisar(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(mapa));
    }
}
