/*
 * Plain holder for a group's name and id plus a contactCount value.
 */
package contactos.dorsatia.es.android_contactos;

public class ContactGroup {
    public String name = "";
    public String id = "";
    int contactCount;
}
