package es.dorsatia.historial;

import java.io.Serializable;
import java.util.ArrayList;

class DatosHistorial implements Serializable {

    private static final long serialVersionUID = 1L;

    public String Fecha,Tipo;
    String Hora,Duracion,Llamado,Llamante,NombreLlamado,NombreLlamante,Colgo,Consumo,Referencia,Saldo,Pais,NombreAcceso,NombreExtension,Acceso,Extension;

    /**
     * Times of further calls grouped into this record. The adapter shows their count when there is
     * more than one.
     */
    ArrayList<String> mas_horas=new ArrayList<>();
    ArrayList<String> mas_duraciones=new ArrayList<>();

    /**
     * One record as a <llamada> element. Null fields appear as the text "null", and mas_horas and
     * mas_duraciones are not written.
     */
    String serializar(){

        String resultado = "<llamada><fecha>"+Fecha+"</fecha><hora>"+Hora+"</hora>"+"<duracion>"+Duracion+"</duracion><tipo>"+Tipo+"</tipo><llamante>"+Llamante+"</llamante><nombre_llamante>"+NombreLlamante+"</nombre_llamante><llamado>"+Llamado+"</llamado><nombre_llamado>"+NombreLlamado+"</nombre_llamado><pais>"+Pais+"</pais><consumo>"+Consumo+"</consumo><saldo>"+Saldo+"</saldo><colgo>"+Colgo+"</colgo><referencia>"+Referencia+"</referencia><nombre_acceso>"+NombreAcceso+"</nombre_acceso><extension>"+Extension+"</extension><nombre_extension>"+NombreExtension+"</nombre_extension><acceso>"+Acceso+"</acceso></llamada>";
        return resultado;
    }

    String mostrar_datos_relevantes(){
        return "\nLlamante:"+Llamante+"  ("+NombreLlamante+")\nLlamado:"+Llamado+" ("+NombreLlamado+")";
    }
}
