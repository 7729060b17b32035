/*
 * Keeps only the context and the connection callbacks; connect() always posts onConnected(null) on
 * the main thread and drops the failure listener, so unlike the real client no failure is ever
 * reported.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' client, which needs the Play services app. Nothing to connect
 * to here: connect() reports the connection on the main thread.
 */
public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context contexto;
    private final List<ConnectionCallbacks> conectados;

    private GoogleApiClient(Context contexto, List<ConnectionCallbacks> conectados) {
        this.contexto = contexto;
        this.conectados = conectados;
    }

    public Context getContext() {
        return contexto;
    }

    public void connect() {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (ConnectionCallbacks callbacks : conectados) callbacks.onConnected(null);
        });
    }

    public static final class Builder {
        private final Context contexto;
        private final List<ConnectionCallbacks> conectados = new ArrayList<>();

        public Builder(Context context) {
            contexto = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            conectados.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(contexto, conectados);
        }
    }
}
