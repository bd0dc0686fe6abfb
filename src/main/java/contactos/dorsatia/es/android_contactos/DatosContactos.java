/*
 * Holds one contact's data and converts it to and from the text forms the rest of the program
 * uses. serializar builds an XML string in a fixed tag order and passes each text value through
 * ComunSubmoduloContactos.comprobar_caracteres_raros. deserializar reads such a string back
 * through XMLParserContactos. convertir_string builds a URL-encoded key=value string instead. The
 * n* counters are kept apart from the lists and are written out as stored, so code that changes a
 * list must update its counter too.
 */
package contactos.dorsatia.es.android_contactos;

import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

class DatosContactos
{
    /**
     * Used for both phones and emails; for an email, numero holds the address, as serializar
     * writes it inside the inner email tag.
     */
    class Elemento
    {
        public String numero = "";
        public String custom = "";
        public String tipo = "";
    }

    class Extra
    {
        public String nombre = "";
        public String valor = "";
    }

    String nombre = "";
    String apellidos = "";
    String direccion = "";
    String poblacion = "";
    String cp = "";
    String provincia = "";
    String pais = "";
    String organizacion = "";
    String puesto = "";
    String id = "";
    String creado = "";
    String modificado = "";
    String eliminado = "";
    String nota = "";
    String imagen = "";
    String imagen_120 = "";
    String imagen_24 = "";
    String imagen_modificada = "";
    /**
     * The four counters below are never recomputed from the list sizes by this class; serializar
     * and convertir_string write them as they are.
     */
    int ntelefonos = 0;
    int nextras = 0;
    int nemails = 0;
    int ngrupos = 0;
    ArrayList<Grupo> grupos = new ArrayList<>();
    ArrayList<Elemento> telefonos = new ArrayList<>();
    ArrayList<Elemento> emails = new ArrayList<>();
    ArrayList<Extra> extras = new ArrayList<>();
    long photoid;
    String imagen_local = null;

    /**
     * Elemento is an inner (non-static) class, so this factory creates one bound to this instance
     * for callers that hold a DatosContactos.
     */
    Elemento nuevo_elemento()
    {
        return new Elemento();
    }
    Extra nuevo_extra()
    {
        return new Extra();
    }

    /**
     * Tags always come in the same order, and each repeated entry becomes its own element. For
     * example, two phones give two telefono elements before any email. Text is escaped by
     * comprobar_caracteres_raros, while the id and the counters are appended unescaped.
     */
    String serializar()
    {
        String salida = "<contacto>";
        //Datos basicos: nombre
        salida += "<nombre>" + ComunSubmoduloContactos.comprobar_caracteres_raros(nombre) + "</nombre>";
        //Datos basicos: apellidos
        salida += "<apellidos>" + ComunSubmoduloContactos.comprobar_caracteres_raros(apellidos) + "</apellidos>";
        //y telefonos
        for (int i=0; i<telefonos.size(); i++)
            salida += "<telefono><numero>" + ComunSubmoduloContactos.comprobar_caracteres_raros(telefonos.get(i).numero) + "</numero><tipo>" +
                    ComunSubmoduloContactos.comprobar_caracteres_raros(telefonos.get(i).tipo) + "</tipo><custom>" +
                    ComunSubmoduloContactos.comprobar_caracteres_raros(telefonos.get(i).custom) + "</custom></telefono>";
        //y emails
        for (int i=0; i<emails.size(); i++)
            salida += "<email><email>" + ComunSubmoduloContactos.comprobar_caracteres_raros(emails.get(i).numero) + "</email><tipo>" +
                    ComunSubmoduloContactos.comprobar_caracteres_raros(emails.get(i).tipo) + "</tipo><custom>" +
                    ComunSubmoduloContactos.comprobar_caracteres_raros(emails.get(i).custom) + "</custom></email>";
        //y grupos
        salida += "<grupos_id>";
        // The grupos_id wrapper is written even with no groups, giving an empty grupos_id element.
        for (int i=0; i<grupos.size(); i++)
            salida += "<grupo><gnombre>" + ComunSubmoduloContactos.comprobar_caracteres_raros(grupos.get(i).nombre) + "</gnombre><gid>" +
                    ComunSubmoduloContactos.comprobar_caracteres_raros(grupos.get(i).id) + "</gid></grupo>";
        salida += "</grupos_id>";
        //y extras
        for (int i=0; i<extras.size(); i++)
            salida += "<extra><nombre>" + ComunSubmoduloContactos.comprobar_caracteres_raros(extras.get(i).nombre) +"</nombre><valor>" +
                    ComunSubmoduloContactos.comprobar_caracteres_raros(extras.get(i).valor) + "</valor></extra>";
        //y nota
        salida += "<nota>" + ComunSubmoduloContactos.comprobar_caracteres_raros(nota) + "</nota>";
        //y direccion
        salida += "<direccion>" + ComunSubmoduloContactos.comprobar_caracteres_raros(direccion) + "</direccion><poblacion>" +
                ComunSubmoduloContactos.comprobar_caracteres_raros(poblacion) + "</poblacion><cp>"+
                ComunSubmoduloContactos.comprobar_caracteres_raros(cp) + "</cp><provincia>" +
                ComunSubmoduloContactos.comprobar_caracteres_raros(provincia) + "</provincia><pais>" + ComunSubmoduloContactos.comprobar_caracteres_raros(pais) +"</pais>";
        //y organizacion y puesto
        salida += "<organizacion>" + ComunSubmoduloContactos.comprobar_caracteres_raros(organizacion) + "</organizacion>" +
                "<puesto>" + ComunSubmoduloContactos.comprobar_caracteres_raros(puesto) + "</puesto>";
        //y los iconos
        salida += "<original>" + ComunSubmoduloContactos.comprobar_caracteres_raros(Uri.encode(imagen)) + "</original>" +
                  "<thumbnail_120>" + ComunSubmoduloContactos.comprobar_caracteres_raros(Uri.encode(imagen_120)) + "</thumbnail_120>" +
                  "<thumbnail_24>" + ComunSubmoduloContactos.comprobar_caracteres_raros(Uri.encode(imagen_24)) + "</thumbnail_24>";
        // Unlike the three image paths above, imagen_modificada is escaped but not URI-encoded
        // first.
        salida += "<modificada>" + ComunSubmoduloContactos.comprobar_caracteres_raros(imagen_modificada) + "</modificada>";
        //finalmente
        salida += "<id>"+id+"</id>";
        // These are the counter fields, not telefonos.size() and the other list sizes, so a stale
        // counter is serialized as is.
        salida += "<num_telefonos>"+ntelefonos+"</num_telefonos>";
        salida += "<num_emails>"+nemails+"</num_emails>";
        salida += "<num_grupos>"+ngrupos+"</num_grupos>";
        salida += "<num_extras>"+nextras+"</num_extras>";
        salida += "</contacto>";
        return salida;
    }

    /**
     * A null argument counts as a match. Otherwise the lists must have the same length, and each
     * position must match on both nombre and id, compared case-sensitively. Order matters, so
     * [A,B] against [B,A] returns false.
     */
    boolean comparar_grupos(ArrayList<Grupo> g)
    {
        if (g == null) return true;
        if (grupos.size() != g.size()) return false;
        for (int i=0; i<grupos.size(); i++)
        {
            if ((!grupos.get(i).nombre.equals(g.get(i).nombre)) || (!grupos.get(i).id.equals(g.get(i).id))) return false;
        }
        return true;
    }

    /**
     * Joins the group names in list order with commas, so groups "Casa" and "Trabajo" give
     * "Casa,Trabajo". An empty list gives an empty string.
     */
    String serializar_grupos()
    {
        String salida = "";
        for (int i=0; i<grupos.size(); i++)
        {
            salida += grupos.get(i).nombre + ",";
        }
        //quita la coma final, si la hay
        if (!salida.isEmpty())
            salida = salida.substring(0, salida.length()-1);
        return salida;
    }

    /**
     * Parses with a new XMLParserContactos and copies its contacto's fields here only when parsing
     * reports success. An IOException is logged and leaves this object unchanged, while an
     * XmlPullParserException propagates to the caller. The list fields are assigned by reference,
     * so afterwards they are the parser contacto's own list objects. creado, modificado,
     * eliminado, photoid and imagen_local are not touched.
     */
    void deserializar(String serializado) throws XmlPullParserException {
        XMLParserContactos parseaEstosContactos = new XMLParserContactos(null);
        boolean reslt=false;
        try{
            reslt=parseaEstosContactos.parsea_contactos(serializado, false, 1);
        }catch (IOException e){
            e.printStackTrace();
        }
        // When the parser returns false, every field keeps its previous value.
        if (reslt) {
            nombre = parseaEstosContactos.contacto.nombre;
            apellidos = parseaEstosContactos.contacto.apellidos;
            grupos = parseaEstosContactos.contacto.grupos;
            telefonos = parseaEstosContactos.contacto.telefonos;
            emails = parseaEstosContactos.contacto.emails;
            extras = parseaEstosContactos.contacto.extras;
            direccion = parseaEstosContactos.contacto.direccion;
            poblacion = parseaEstosContactos.contacto.poblacion;
            cp = parseaEstosContactos.contacto.cp;
            pais = parseaEstosContactos.contacto.pais;
            provincia = parseaEstosContactos.contacto.provincia;
            organizacion = parseaEstosContactos.contacto.organizacion;
            puesto = parseaEstosContactos.contacto.puesto;
            ngrupos = parseaEstosContactos.contacto.ngrupos;
            nextras = parseaEstosContactos.contacto.nextras;
            nemails = parseaEstosContactos.contacto.nemails;
            ntelefonos = parseaEstosContactos.contacto.ntelefonos;
            imagen_120 = parseaEstosContactos.contacto.imagen_120;
            imagen_24 = parseaEstosContactos.contacto.imagen_24;
            imagen = parseaEstosContactos.contacto.imagen;
            nota = parseaEstosContactos.contacto.nota;
            imagen_modificada = parseaEstosContactos.contacto.imagen_modificada;
            id = parseaEstosContactos.contacto.id;
        }
    }

    /**
     * Returns the index of the first group whose id equals g.id ignoring case, or -1 if there is
     * none. g must not be null, because g.id is read on each comparison.
     */
    int esta_en_grupos(Grupo g)
    {
        for (int i=0; i<grupos.size(); i++)
            if (grupos.get(i).id.equalsIgnoreCase(g.id)) return i;
        return -1;
    }

    /**
     * Every text value is URL-encoded; only the basic fields are trimmed. The id goes in as stored.
     * Entries are numbered from 1, so two phones give telefono1 and telefono2 with matching
     * tipo_telefonoN and custom_telefonoN keys.
     */
    String convertir_string()
    {
        int num_ntelefono = 1;
        String salida = "nombre="+Uri.encode(nombre.trim())+"&apellidos="+Uri.encode(apellidos.trim())+"&domicilio="+Uri.encode(direccion.trim())+"&poblacion="+Uri.encode(poblacion.trim())+
                "&cp="+Uri.encode(cp.trim())+"&provincia="+Uri.encode(provincia.trim())+"&pais="+Uri.encode(pais.trim())+"&organizacion="+Uri.encode(organizacion.trim())+"&puesto="+Uri.encode(puesto.trim());
        //los telefonos
        salida = salida + "&num_telefonos="+ntelefonos;
        // num_ntelefono always equals i+1 here, so phones are numbered the same way as the emails
        // and extras below.
        for (int i=0; i<telefonos.size(); i++)
        {
            // The phone type text is sent as a numeric code from ComunSubmoduloContactos, and the
            // custom label is sent alongside it, URL-encoded.
            int num_tipo = ComunSubmoduloContactos.obtener_codigo_tipo_telefono(telefonos.get(i).tipo);
            salida = salida.concat("&telefono"+(num_ntelefono)+"="+Uri.encode(telefonos.get(i).numero)+"&tipo_telefono" + (num_ntelefono) +"="+num_tipo+"&custom_telefono"+(num_ntelefono)+"="+Uri.encode(telefonos.get(i).custom));
            num_ntelefono++;
        }

        //los emails
        salida = salida + "&num_emails="+nemails;
        // Email types are converted the same way, with obtener_codigo_tipo_email.
        for (int i=0; i<emails.size(); i++) {
            int num_tipo = ComunSubmoduloContactos.obtener_codigo_tipo_email(emails.get(i).tipo);
            salida = salida.concat("&email"+(i+1)+"="+Uri.encode(emails.get(i).numero)+"&tipo_email"+(i+1)+"="+num_tipo+"&custom_email"+(i+1)+"="+Uri.encode(emails.get(i).custom));
        }
        //Los extra
        salida = salida + "&num_extras="+nextras;
        // Each extra's value goes under extraN and its name under nombre_extraN.
        for (int i=0; i<extras.size(); i++)
            salida = salida.concat("&extra"+(i+1)+"="+Uri.encode(extras.get(i).valor)+"&nombre_extra"+(i+1)+"="+Uri.encode(extras.get(i).nombre));
        //la nota
        salida =  salida.concat("&nota="+Uri.encode(nota));

        //identificado del contacto
        salida = salida.concat("&id="+id);
        return salida;
    }

}
