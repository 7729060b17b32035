/*
 * Holds one address as four text fields and a latitude/longitude pair, and converts it to and from
 * JSON. toJson writes all six fields under lowercase keys, parseJSON reads back only the keys
 * present and leaves the other fields as they were, and Clear restores the defaults.
 */
package com.lorvaza.ubicacion;

import org.json.JSONObject;

public class Direccion {
    /**
     * Text fields start as "" and coordinates as 0.0, so a new object serialises to empty strings
     * and zeros.
     */
    private String Calle = "";
    private String Altura = "";
    private String Localidad = "";
    private String Partido = "";
    private Double Latitud = 0.0;
    private Double Longitud = 0.0;

    public String getCalle() {
        return Calle;
    }

    public void setCalle(String calle) {
        Calle = calle;
    }

    public String getAltura() {
        return Altura;
    }

    public void setAltura(String altura) {
        Altura = altura;
    }

    public String getLocalidad() {
        return Localidad;
    }

    public void setLocalidad(String localidad) {
        Localidad = localidad;
    }

    public String getPartido() {
        return Partido;
    }

    public void setPartido(String partido) {
        Partido = partido;
    }

    public Double getLatitud() {
        return Latitud;
    }

    public void setLatitud(Double latitud) {
        Latitud = latitud;
    }

    public Double getLongitud() {
        return Longitud;
    }

    public void setLongitud(Double longitud) {
        Longitud = longitud;
    }

    public String toJson() {
        JSONObject jobject = new JSONObject();//|Creamos el JsonObject
        try {
            jobject.put("calle", Calle);
            jobject.put("altura", Altura);
            jobject.put("localidad", Localidad);
            jobject.put("partido", Partido);
            jobject.put("latitud", Latitud);
            jobject.put("longitud", Longitud);
        } catch (Exception e) {}
        return jobject.toString();
    }

    public void parseJSON(String strJson) {

        try {
            // Malformed JSON throws here and leaves every field unchanged; a bad value later on
            // leaves the fields read before it already updated.
            JSONObject myJson= new JSONObject(strJson);
            if (myJson.has("calle")){
                Calle=myJson.getString("calle");
            }
            if (myJson.has("altura")){
                Altura=myJson.getString("altura");
            }
            if (myJson.has("localidad")){
                Localidad=myJson.getString("localidad");
            }
            if (myJson.has("partido")){
                Partido=myJson.getString("partido");
            }
            if (myJson.has("latitud")){
                Latitud=myJson.getDouble("latitud");
            }
            if (myJson.has("longitud")){
                Longitud=myJson.getDouble("longitud");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns every field to its starting value, the same state as a new object.
     */
    public void Clear(){
        Calle = "";
        Altura = "";
        Localidad = "";
        Partido = "";
        Latitud = 0.0;
        Longitud = 0.0;

    }
}
