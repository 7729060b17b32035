/*
 * Only Formapago and Autorizante have getters, so those are the values other code reads back; they
 * stay at 0 and "" until set, while Nombre and Codigo are only stored.
 */
package com.lorvaza.ubicacion;

/**
 * Datos del cliente que devuelve validarusuario_login.php.
 */
public class Perfil {
    private String Nombre = "";
    private String Codigo = "";
    private int Formapago = 0;
    private String Autorizante = "";

    public void setNombre(String nombre) {
        Nombre = nombre;
    }

    public void setCodigo(String codigo) {
        Codigo = codigo;
    }

    public int getFormapago() {
        return Formapago;
    }

    public void setFormapago(int formapago) {
        Formapago = formapago;
    }

    public String getAutorizante() {
        return Autorizante;
    }

    public void setAutorizante(String autorizante) {
        Autorizante = autorizante;
    }
}
