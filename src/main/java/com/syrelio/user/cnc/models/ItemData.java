package com.syrelio.user.cnc.models;

/**
 * One service of the user's history or favourites, as the server lists it.
 */
public class ItemData {

    private final String calle, fecha, id, locationX, locationY, numero, placas, referencia, estatus, favorito;

    public ItemData(String calle, String fecha, String id, String locationX, String locationY, String numero,
                    String placas, String referencia, String estatus, String favorito) {
        this.calle = calle;
        this.fecha = fecha;
        this.id = id;
        this.locationX = locationX;
        this.locationY = locationY;
        this.numero = numero;
        this.placas = placas;
        this.referencia = referencia;
        this.estatus = estatus;
        this.favorito = favorito;
    }

    public String getNumero() {
        return numero;
    }

    public String getFecha() {
        return fecha;
    }
}
