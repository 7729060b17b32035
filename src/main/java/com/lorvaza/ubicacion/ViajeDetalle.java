/*
 * Holds the details of one trip as plain fields and converts them to and from a JSON string.
 * toJson writes every field under a fixed lowercase key, and parseJSON reads those same keys back,
 * so a string made by toJson can be parsed into another instance. The getters and setters only
 * read or replace single fields, with no checks. Both conversion methods catch every exception
 * themselves rather than passing it to the caller.
 */
package com.lorvaza.ubicacion;

import android.util.Log;

import org.json.JSONObject;

public class ViajeDetalle {
    /**
     * Fields start as empty strings or zero rather than null, so a fresh instance already
     * serializes with every key present.
     */
    private String NroViaje = "";
    private String FechaDiferido = "Ahora";
    /**
     * The text shown for FechaDiferido, so it starts as "Ahora" too.
     */
    private String FechaDiferidotxt = "Ahora";
    private String linea = "";
    private String lineaMovil = "";
    /**
     * Boxed Double, so a setter may store null; org.json's put with a null value removes the key,
     * and parsing that output would then fail at this key.
     */
    private  Double Distancia = 0.0;
    private Double Importe = 0.0;
    private Double ImporteOriginal = 0.0;
    private String Bono = "";
    private  String BonoTipo = "";
    private Double Comision = 0.0;
    /**
     * Kept as text, not numbers, and written and read with getString, so "0" round-trips as the
     * string "0".
     */
    private String formapago = "0";
    private String ccostos = "0";

    /**
     * Each ctacteCampoN pairs by number with ctacteCampoNLeyenda below.
     */
    private  String ctacteCampo1 = "";
    private  String ctacteCampo2 = "";
    private  String ctacteCampo3 = "";

    private String ctacteCampo1Leyenda = "";
    private String ctacteCampo2Leyenda = "";
    private String ctacteCampo3Leyenda = "";

    private String ObsViaje = "";

    public String getNroViaje() {
        return NroViaje;
    }

    public void setNroViaje(String nroViaje) {
        NroViaje = nroViaje;
    }

    public String getFechaDiferido() {
        return FechaDiferido;
    }

    public void setFechaDiferido(String fechaDiferido) {
        FechaDiferido = fechaDiferido;
    }

    public String getFechaDiferidotxt() {
        return FechaDiferidotxt;
    }

    public void setFechaDiferidotxt(String fechaDiferidotxt) {
        FechaDiferidotxt = fechaDiferidotxt;
    }

    public String getLinea() {
        return linea;
    }

    public void setLinea(String linea) {
        this.linea = linea;
    }

    public String getLineaMovil() {
        return lineaMovil;
    }

    public void setLineaMovil(String lineaMovil) {
        this.lineaMovil = lineaMovil;
    }

    public Double getDistancia() {
        return Distancia;
    }

    public void setDistancia(Double distancia) {
        Distancia = distancia;
    }

    public Double getImporte() {
        return Importe;
    }

    public void setImporte(Double importe) {
        Importe = importe;
    }

    public Double getImporteOriginal() {
        return ImporteOriginal;
    }

    public void setImporteOriginal(Double importeOriginal) {
        ImporteOriginal = importeOriginal;
    }

    public String getBono() {
        return Bono;
    }

    public void setBono(String bono) {
        Bono = bono;
    }

    public String getBonoTipo() {
        return BonoTipo;
    }

    public void setBonoTipo(String bonoTipo) {
        BonoTipo = bonoTipo;
    }

    public Double getComision() {
        return Comision;
    }

    public void setComision(Double comision) {
        Comision = comision;
    }

    public String getFormapago() {
        return formapago;
    }

    public void setFormapago(String formapago) {
        this.formapago = formapago;
    }

    public String getCcostos() {
        return ccostos;
    }

    public void setCcostos(String ccostos) {
        this.ccostos = ccostos;
    }

    public String getCtacteCampo1() {
        return ctacteCampo1;
    }

    public void setCtacteCampo1(String ctacteCampo1) {
        this.ctacteCampo1 = ctacteCampo1;
    }

    public String getCtacteCampo2() {
        return ctacteCampo2;
    }

    public void setCtacteCampo2(String ctacteCampo2) {
        this.ctacteCampo2 = ctacteCampo2;
    }

    public String getCtacteCampo3() {
        return ctacteCampo3;
    }

    public void setCtacteCampo3(String ctacteCampo3) {
        this.ctacteCampo3 = ctacteCampo3;
    }

    public String getCtacteCampo1Leyenda() {
        return ctacteCampo1Leyenda;
    }

    public void setCtacteCampo1Leyenda(String ctacteCampo1Leyenda) {
        this.ctacteCampo1Leyenda = ctacteCampo1Leyenda;
    }

    public String getCtacteCampo2Leyenda() {
        return ctacteCampo2Leyenda;
    }

    public void setCtacteCampo2Leyenda(String ctacteCampo2Leyenda) {
        this.ctacteCampo2Leyenda = ctacteCampo2Leyenda;
    }

    public String getCtacteCampo3Leyenda() {
        return ctacteCampo3Leyenda;
    }

    public void setCtacteCampo3Leyenda(String ctacteCampo3Leyenda) {
        this.ctacteCampo3Leyenda = ctacteCampo3Leyenda;
    }

    public String getObsViaje() {
        return ObsViaje;
    }

    public void setObsViaje(String obsViaje) {
        ObsViaje = obsViaje;
    }

    public String toJson(){
        // Stays empty unless every put and the final toString succeed.
        String json = "";
        try{
            JSONObject viajeJson = new JSONObject();

            // These key names are the contract with parseJSON; renaming one here without the
            // matching getString there breaks the round trip.
            viajeJson.put("nroviaje", this.NroViaje);
            viajeJson.put("fechadiferido", this.FechaDiferido);
            viajeJson.put("fechadiferidotxt", this.FechaDiferidotxt);
            viajeJson.put("linea", this.linea);
            viajeJson.put("lineamovil", this.lineaMovil);
            // Double values go in as JSON numbers, e.g. a Distancia of 12.5 is written as 12.5.
            viajeJson.put("distancia", this.Distancia);
            viajeJson.put("importe", this.Importe);
            viajeJson.put("importeoriginal", this.ImporteOriginal);

            viajeJson.put("bono", this.Bono);
            viajeJson.put("bonotipo", this.BonoTipo);
            viajeJson.put("comision", this.Comision);
            viajeJson.put("formapago", this.formapago);
            viajeJson.put("ccostos", this.ccostos);

            // The keys drop the "ctacte" prefix of the field names, and the Leyenda keys keep a
            // capital L, unlike the rest.
            viajeJson.put("campo1", this.ctacteCampo1);
            viajeJson.put("campo2", this.ctacteCampo2);
            viajeJson.put("campo3", this.ctacteCampo3);
            viajeJson.put("campo1Leyenda", this.ctacteCampo1Leyenda);
            viajeJson.put("campo2Leyenda", this.ctacteCampo2Leyenda);
            viajeJson.put("campo3Leyenda", this.ctacteCampo3Leyenda);

            viajeJson.put("obsviaje", this.ObsViaje);

            json = viajeJson.toString();
        }catch (Exception e){
            // Any failure yields an empty string rather than partly built JSON, so callers can
            // test for "" to detect it.
            json = "";
        }

        return json;
    }

    public void parseJSON(String viajeJson){

        try{
            // Throws if the text is not a JSON object; in that case no field has changed yet.
            JSONObject jObject  = new JSONObject(viajeJson);

            // Each getter throws on a missing key, and the assignments run in order, so a failure
            // part way leaves earlier fields updated and later ones at their old values. For
            // example, input lacking "bono" updates every field from NroViaje through
            // ImporteOriginal but leaves Bono and everything after unchanged.
            this.NroViaje = jObject.getString("nroviaje");
            this.FechaDiferido = jObject.getString("fechadiferido");
            this.FechaDiferidotxt = jObject.getString("fechadiferidotxt");
            this.linea = jObject.getString("linea");
            this.lineaMovil = jObject.getString("lineamovil");
            // org.json's getDouble also accepts a numeric string, so "distancia":"3" reads as 3.0;
            // a non-numeric string throws.
            this.Distancia = jObject.getDouble("distancia");
            this.Importe = jObject.getDouble("importe");
            this.ImporteOriginal = jObject.getDouble("importeoriginal");

            this.Bono     = jObject.getString("bono");
            this.BonoTipo = jObject.getString("bonotipo");
            this.Comision = jObject.getDouble("comision");

            this.formapago = jObject.getString("formapago");
            this.ccostos = jObject.getString("ccostos");

            this.ctacteCampo1 = jObject.getString("campo1");
            this.ctacteCampo2 = jObject.getString("campo2");
            this.ctacteCampo3 = jObject.getString("campo3");
            this.ctacteCampo1Leyenda = jObject.getString("campo1Leyenda");
            this.ctacteCampo2Leyenda = jObject.getString("campo2Leyenda");
            this.ctacteCampo3Leyenda = jObject.getString("campo3Leyenda");

            this.ObsViaje = jObject.getString("obsviaje");

        }catch (Exception e){
            // The error is only logged under the tag "REMIS"; the caller gets no signal that
            // parsing stopped.
            Log.d("REMIS", e.getMessage());
        }

    }
}
