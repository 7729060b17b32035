/*
 * Holds the payment choice and the current-account options, and round-trips them as one flat JSON
 * object. toJson writes every field under fixed keys, and parseJSON reads the same keys back. The
 * "ccostos" array is passed to parseJSON_ccostos, which can also be called directly on the login
 * reply. Parsing is tolerant: a key holding the wrong type stops parsing at that key, so earlier
 * keys are applied and later ones keep their previous values.
 */
package com.lorvaza.ubicacion;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Forma de pago del viaje: 0 efectivo, 1 cuenta corriente, 2 tarjeta. Para la cuenta corriente
 * guarda el centro de costos con su lista y los tres campos con sus leyendas; una leyenda vacia
 * indica que el campo no se pide. toJson y parseJSON la llevan entre MapsActivity y
 * FormaPagoActivity.
 */
public class FormaPago {
    private int FormaPago = 0;
    private boolean TieneCtaCte = false;
    private String Autorizante = "";
    private String CentroCostos = "0";
    private boolean CentrocostosRequiere = false;
    private List<String> ListaCentrosCostos = new ArrayList<>();

    private String Ctactecampo1 = "";
    private String Ctactecampo2 = "";
    private String Ctactecampo3 = "";
    private String Ctactecampo1Leyenda = "";
    private String Ctactecampo2Leyenda = "";
    private String Ctactecampo3Leyenda = "";
    private boolean Ctactecampo1Requiere = false;
    private boolean Ctactecampo2Requiere = false;
    private boolean Ctactecampo3Requiere = false;

    public int getFormaPago() {
        return FormaPago;
    }

    public void setFormaPago(int formaPago) {
        FormaPago = formaPago;
    }

    public boolean isTieneCtaCte() {
        return TieneCtaCte;
    }

    public void setTieneCtaCte(boolean tieneCtaCte) {
        TieneCtaCte = tieneCtaCte;
    }

    public void setAutorizante(String autorizante) {
        Autorizante = autorizante;
    }

    public String getCentroCostos() {
        return CentroCostos;
    }

    public void setCentroCostos(String centroCostos) {
        CentroCostos = centroCostos;
    }

    public boolean isCentrocostosRequiere() {
        return CentrocostosRequiere;
    }

    public void setCentrocostosRequiere(boolean centrocostosRequiere) {
        CentrocostosRequiere = centrocostosRequiere;
    }

    /**
     * Returns the live list, not a copy: adding to it changes what toJson writes next. A later
     * parseJSON_ccostos swaps in a new list, so references taken earlier no longer track this
     * object.
     */
    public List<String> getListaCentrosCostos() {
        return ListaCentrosCostos;
    }

    public String getCtactecampo1() {
        return Ctactecampo1;
    }

    public void setCtactecampo1(String ctactecampo1) {
        Ctactecampo1 = ctactecampo1;
    }

    public String getCtactecampo2() {
        return Ctactecampo2;
    }

    public void setCtactecampo2(String ctactecampo2) {
        Ctactecampo2 = ctactecampo2;
    }

    public String getCtactecampo3() {
        return Ctactecampo3;
    }

    public void setCtactecampo3(String ctactecampo3) {
        Ctactecampo3 = ctactecampo3;
    }

    public String getCtactecampo1Leyenda() {
        return Ctactecampo1Leyenda;
    }

    public void setCtactecampo1Leyenda(String ctactecampo1Leyenda) {
        Ctactecampo1Leyenda = ctactecampo1Leyenda;
    }

    public String getCtactecampo2Leyenda() {
        return Ctactecampo2Leyenda;
    }

    public void setCtactecampo2Leyenda(String ctactecampo2Leyenda) {
        Ctactecampo2Leyenda = ctactecampo2Leyenda;
    }

    public String getCtactecampo3Leyenda() {
        return Ctactecampo3Leyenda;
    }

    public void setCtactecampo3Leyenda(String ctactecampo3Leyenda) {
        Ctactecampo3Leyenda = ctactecampo3Leyenda;
    }

    public void setCtactecampo1Requiere(boolean ctactecampo1Requiere) {
        Ctactecampo1Requiere = ctactecampo1Requiere;
    }

    public void setCtactecampo2Requiere(boolean ctactecampo2Requiere) {
        Ctactecampo2Requiere = ctactecampo2Requiere;
    }

    public void setCtactecampo3Requiere(boolean ctactecampo3Requiere) {
        Ctactecampo3Requiere = ctactecampo3Requiere;
    }

    /**
     * Lee el arreglo "ccostos" de la respuesta del login como la lista de centros de costos.
     */
    public void parseJSON_ccostos(JSONObject oJSONObject) {
        try {
            // getJSONArray throws when "ccostos" is missing or not an array, so the old list is
            // kept; a new list is only created after this read succeeds.
            JSONArray ccostos = oJSONObject.getJSONArray("ccostos");
            ListaCentrosCostos = new ArrayList<>();
            // If an element fails to read partway through, the list keeps the elements read before
            // it, and the rest are lost.
            for (int i = 0; i < ccostos.length(); i++) {
                ListaCentrosCostos.add(ccostos.getString(i));
            }
        } catch (Exception e) {
        }
    }

    public String toJson() {
        JSONObject jobject = new JSONObject();
        try {
            // The fifteen keys written here are exactly the ones parseJSON checks, so toJson
            // followed by parseJSON on a fresh FormaPago restores every field, Autorizante
            // included.
            jobject.put("formapago", FormaPago);
            jobject.put("tienectacte", TieneCtaCte);
            jobject.put("autorizante", Autorizante);
            jobject.put("centrocostos", CentroCostos);
            jobject.put("ccostos_requiere", CentrocostosRequiere);
            // The list is wrapped in a new JSONArray, so the output is a snapshot of the list at
            // this moment.
            jobject.put("ccostos", new JSONArray(ListaCentrosCostos));
            jobject.put("campo1", Ctactecampo1);
            jobject.put("campo2", Ctactecampo2);
            jobject.put("campo3", Ctactecampo3);
            jobject.put("campo1_leyenda", Ctactecampo1Leyenda);
            jobject.put("campo2_leyenda", Ctactecampo2Leyenda);
            jobject.put("campo3_leyenda", Ctactecampo3Leyenda);
            jobject.put("campo1_requiere", Ctactecampo1Requiere);
            jobject.put("campo2_requiere", Ctactecampo2Requiere);
            jobject.put("campo3_requiere", Ctactecampo3Requiere);
        } catch (Exception e) {}
        return jobject.toString();
    }

    /**
     * Las claves ausentes conservan el valor actual, como en Direccion.
     */
    public void parseJSON(String strJson) {
        try {
            JSONObject myJson = new JSONObject(strJson);
            // Each key is applied only if present, so {"formapago":2} changes FormaPago alone. A
            // present key of the wrong type, such as "formapago":"abc", throws and ends parsing
            // there, and text that is not JSON changes nothing.
            if (myJson.has("formapago")) FormaPago = myJson.getInt("formapago");
            if (myJson.has("tienectacte")) TieneCtaCte = myJson.getBoolean("tienectacte");
            if (myJson.has("autorizante")) Autorizante = myJson.getString("autorizante");
            if (myJson.has("centrocostos")) CentroCostos = myJson.getString("centrocostos");
            if (myJson.has("ccostos_requiere")) CentrocostosRequiere = myJson.getBoolean("ccostos_requiere");
            // parseJSON_ccostos catches its own errors, so a bad "ccostos" value leaves the list
            // unchanged and the campo keys after it are still read.
            if (myJson.has("ccostos")) parseJSON_ccostos(myJson);
            if (myJson.has("campo1")) Ctactecampo1 = myJson.getString("campo1");
            if (myJson.has("campo2")) Ctactecampo2 = myJson.getString("campo2");
            if (myJson.has("campo3")) Ctactecampo3 = myJson.getString("campo3");
            if (myJson.has("campo1_leyenda")) Ctactecampo1Leyenda = myJson.getString("campo1_leyenda");
            if (myJson.has("campo2_leyenda")) Ctactecampo2Leyenda = myJson.getString("campo2_leyenda");
            if (myJson.has("campo3_leyenda")) Ctactecampo3Leyenda = myJson.getString("campo3_leyenda");
            if (myJson.has("campo1_requiere")) Ctactecampo1Requiere = myJson.getBoolean("campo1_requiere");
            if (myJson.has("campo2_requiere")) Ctactecampo2Requiere = myJson.getBoolean("campo2_requiere");
            if (myJson.has("campo3_requiere")) Ctactecampo3Requiere = myJson.getBoolean("campo3_requiere");
        } catch (Exception e) {
        }
    }
}
