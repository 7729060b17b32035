/*
 * Holds the assigned vehicle and driver as strings, all starting empty. Only Movil has a getter,
 * so it is the one value other code can read back; the other four fields are only set.
 */
package com.lorvaza.ubicacion;

/**
 * El movil asignado al viaje. Movil queda vacio mientras no hay movil asignado.
 */
public class Asignacion {
    private String Movil = "";
    private String Marca = "";
    private String Patente = "";
    private String Chofer = "";
    private String Chofer_nombre = "";

    public String getMovil() {
        return Movil;
    }

    public void setMovil(String movil) {
        Movil = movil;
    }

    public void setMarca(String marca) {
        Marca = marca;
    }

    public void setPatente(String patente) {
        Patente = patente;
    }

    public void setChofer(String chofer) {
        Chofer = chofer;
    }

    public void setChofer_nombre(String chofer_nombre) {
        Chofer_nombre = chofer_nombre;
    }
}
