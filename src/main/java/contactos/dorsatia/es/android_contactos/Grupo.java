/*
 * Holds a group's name, id and contact count; name and id start empty.
 */
package contactos.dorsatia.es.android_contactos;

public class Grupo {

    public String nombre = "";
    public String id = "";
    int ncontactos;

}
