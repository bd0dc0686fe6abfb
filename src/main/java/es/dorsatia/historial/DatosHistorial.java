/*
 * Holds one call-history record as plain strings that HistorialAdapter shows row by row.
 * serializar turns the record into the XML text that ComunHistorial.guardar_historial appends to
 * disk.
 */
package es.dorsatia.historial;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

class DatosHistorial implements Serializable {

    private static final long serialVersionUID = 1L;

    public String Fecha,Tipo;
    String Hora,Duracion,Llamado,Llamante,NombreLlamado,NombreLlamante,Colgo,Consumo,Referencia,Saldo,Pais,NombreAcceso,NombreExtension,Acceso,Extension;

    /**
     * Times of further calls grouped under this record; the adapter shows their count in brackets
     * only when there is more than one.
     */
    ArrayList<String> mas_horas=new ArrayList<>();
    ArrayList<String> mas_duraciones=new ArrayList<>();

    /**
     * One record as a <llamada> element, its values escaped for XML. Null fields appear as the text
     * "null", and mas_horas and mas_duraciones are not written.
     */
    String serializar(){

        return "<llamada><fecha>"+xml(Fecha)+"</fecha><hora>"+xml(Hora)+"</hora>"+"<duracion>"+xml(Duracion)+"</duracion><tipo>"+xml(Tipo)+"</tipo><llamante>"+xml(Llamante)+"</llamante><nombre_llamante>"+xml(NombreLlamante)+"</nombre_llamante><llamado>"+xml(Llamado)+"</llamado><nombre_llamado>"+xml(NombreLlamado)+"</nombre_llamado><pais>"+xml(Pais)+"</pais><consumo>"+xml(Consumo)+"</consumo><saldo>"+xml(Saldo)+"</saldo><colgo>"+xml(Colgo)+"</colgo><referencia>"+xml(Referencia)+"</referencia><nombre_acceso>"+xml(NombreAcceso)+"</nombre_acceso><extension>"+xml(Extension)+"</extension><nombre_extension>"+xml(NombreExtension)+"</nombre_extension><acceso>"+xml(Acceso)+"</acceso></llamada>";
    }

    private static String xml(String valor){
        // htmlEncode escapes characters such as <, > and &, so a value "a<b" is written as
        // "a&lt;b" and cannot break the surrounding tags.
        return TextUtils.htmlEncode(String.valueOf(valor));
    }

    /**
     * Two lines, each number followed by its name in brackets; a null field prints as "null".
     */
    String mostrar_datos_relevantes(){
        return "\nLlamante:"+Llamante+"  ("+NombreLlamante+")\nLlamado:"+Llamado+" ("+NombreLlamado+")";
    }
}
