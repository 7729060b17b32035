/*
 * Reads and writes string values by key in the app's private shared-preferences file
 * "Preferencias", reached through the Activity given to the constructor. The PROFILE_* constants
 * are the keys used with getValor and setValor.
 */
package com.lorvaza.ubicacion;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class Profiles {

    public static final String PROFILE_TOKEN = "token";
    public static final String PROFILE_CELULAR = "celular";
    public static final String PROFILE_CLAVE = "clave";
    public static final String PROFILE_DIR_ORIGEN = "dir_origen";
    public static final String PROFILE_DIR_DESTINO1 = "dir_destino1";
    public static final String PROFILE_DIR_DESTINO2 = "dir_destino2";
    public static final String PROFILE_DIR_DESTINO3 = "dir_destino3";
    public static final String PROFILE_VIAJE_DETALLE = "dir_viaje_detalle";

    public static final String PROFILE_DIRECCIONES_FAVORITAS = "direcciones_facvoritas";

    private Activity mActivity;
    public Profiles(Activity activity) {
        mActivity = activity;
    }

    /**
     * Returns "" when the key has never been stored.
     */
    public String getValor(String Campo) {
        return Obtener(Campo);
    }
    public void setValor(String Campo, String Valor) {
        Guardar(Campo, Valor);
    }

    private void Guardar(String Campo, String Valor) {
        SharedPreferences.Editor sharedPref = mActivity.getSharedPreferences(
                "Preferencias", Context.MODE_PRIVATE
        ).edit();
        sharedPref.putString(Campo, Valor);
        // commit writes to disk synchronously on the calling thread before returning; its success
        // result is not checked.
        sharedPref.commit();
    }

    private String Obtener(String Campo) {
        SharedPreferences sharedPref = mActivity.getSharedPreferences(
                "Preferencias", Context.MODE_PRIVATE
        );
        return sharedPref.getString(Campo, "");
    }
}
