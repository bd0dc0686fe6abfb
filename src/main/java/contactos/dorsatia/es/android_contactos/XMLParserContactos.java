/*
 * Turns an XML string of contacts, groups and sync metadata into DatosContactos and Grupo objects
 * with a single pass of a pull parser. parsea_contactos tracks which enclosing element it is in
 * with integer flags, keeps the most recent text event, and applies that text when the matching
 * end tag arrives. Results are left in the instance fields for the caller to read afterwards:
 * every contact in listado, or only the last one in contacto, plus top-level groups in
 * listado_grupos and any server message in msgerr. When a Context was given, the puede_cambiar,
 * ult_modificado and ult_eliminado values are passed to ComunSubmoduloContactos for the given
 * account number.
 */
package contactos.dorsatia.es.android_contactos;

import android.content.Context;

import es.dorsatia.android_ayuda.manda_printf;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Holds the results of the last parsea_contactos call in package-visible fields, so a caller calls
 * the method and then reads listado, listado_grupos, contacto or msgerr from the same instance.
 */
class XMLParserContactos {

    // parser para los contactos
    private Context contexto = null;
    /**
     * Prefix for log lines; the leading newline starts each message on its own line.
     */
    static String TAG = "\n[XMLParserContactos] ";
    /**
     * Filled from the text of a msgerr element; stays empty when the XML has none.
     */
    String msgerr = "";                                     // mensaje de error aqui
    /**
     * Set only when parsea_contactos is called with uno_o_todos false, and then holds the last
     * contacto element closed.
     */
    DatosContactos contacto = null;
    /**
     * Receives every closed contacto when uno_o_todos is true; it is created on the first call and
     * cleared on later calls.
     */
    ArrayList<DatosContactos> listado = null;
    /**
     * Groups found in a grupos_id block outside any contacto, which are not tied to a single
     * contact.
     */
    ArrayList<Grupo> listado_grupos = null;

    /**
     * A null context is allowed: the parse still fills the lists but skips writing the sync values
     * through ComunSubmoduloContactos.
     */
    XMLParserContactos(Context pcontexto){
        contexto = pcontexto;
    }

    /**
     * uno_o_todos chooses between collecting all contacts in listado (true) and keeping only the
     * last one in contacto (false); cuenta is passed unchanged to the ComunSubmoduloContactos
     * updates. Malformed XML raises XmlPullParserException, and a non-numeric count element raises
     * NumberFormatException from Integer.parseInt; both propagate to the caller.
     */
    boolean parsea_contactos(String leido_xml, boolean uno_o_todos, int cuenta) throws XmlPullParserException, IOException
    {
        XmlPullParser  parser;
        XmlPullParserFactory factory = null;
        int event;
        String text="";
        String tag;
        // The dentro_tag_* ints act as booleans, 0 or 1, recording whether the parser is currently
        // inside that element.
        int dentro_tag_email = 0;
        int dentro_tag_contacto = 0;
        int dentro_tag_email_numero = 0;
        int dentro_tag_grupos = 0;
        int dentro_tag_grupos_general = 0;
        int dentro_tag_extra = 0;
        int dentro_tag_telefono = 0;
        DatosContactos.Extra extra = null;
        DatosContactos ncontacto = null;
        DatosContactos.Elemento elemento = null;
        Grupo grupo = null;
        // Starts true and is only ever set to false, so a single error element with a positive
        // count makes the whole call return false.
        boolean no_hay_err = true; // parte de la base que es correcto
        // The lists are reused and cleared rather than replaced, so a repeated call does not pile
        // up results, and any reference taken earlier sees them emptied. msgerr and contacto are
        // reset too, so a repeated call does not return the previous call's values.
        msgerr = "";
        contacto = null;
        if(listado!=null) {
            listado.clear(); // por si acaso estaba relleno
        }else {
            listado = new ArrayList<>();
        }
        if(listado_grupos!=null) {
            listado_grupos.clear();
        }else {
            listado_grupos = new ArrayList<>();
        }

        factory = XmlPullParserFactory.newInstance();
        // With namespace awareness on, getName returns the local name without any prefix, so the
        // tag comparisons below still match prefixed elements.
        factory.setNamespaceAware(true);
        parser = factory.newPullParser();

        parser.setInput(new StringReader(leido_xml));

        event=parser.getEventType();

        // The loop stops at the closing contactos tag or at END_DOCUMENT, whichever comes first,
        // so anything after the closing contactos element is never read.
        while(true){
            if(event==XmlPullParser.START_TAG)
            {
                // nombre del tag
                tag = parser.getName();
                // Each opening contacto starts a fresh object and clears every flag, so state left
                // over from the previous contact or from a global group block cannot leak into
                // this one.
                if(tag.equalsIgnoreCase("contacto"))
                {
                    ncontacto = new DatosContactos();
                    dentro_tag_contacto = 1;
                    dentro_tag_email = 0;
                    dentro_tag_email_numero = 0;
                    dentro_tag_grupos = 0;
                    dentro_tag_grupos_general = 0;
                    dentro_tag_extra = 0;
                    dentro_tag_telefono = 0; // inicializa

                }else if(tag.equalsIgnoreCase("extra"))
                {
                    dentro_tag_extra = 1;
                    // extra, telefono and email attach to ncontacto, the contact from the most
                    // recent opening contacto tag.
                    extra = ncontacto.nuevo_extra();

                }else if(tag.equalsIgnoreCase("telefono"))
                {
                    dentro_tag_telefono = 1;
                    elemento = ncontacto.nuevo_elemento();

                }else if(tag.equalsIgnoreCase("email"))
                {
                    // An email element nested inside another email element holds the address. The
                    // outer one creates the element, and the inner one only sets
                    // dentro_tag_email_numero, so its closing tag stores the text as the address
                    // instead of closing the outer element. For example, in
                    // <email><email>a@b</email><tipo>x</tipo></email> the address is a@b and the
                    // type is x.
                    if(dentro_tag_email!=0){
                        dentro_tag_email_numero = 1;
                    }else {
                        elemento = ncontacto.nuevo_elemento();
                        dentro_tag_email = 1;
                    }

                }else if(tag.equalsIgnoreCase("grupos_id")){
                    // The same grupos_id tag means a contact's own groups when it appears inside a
                    // contacto and the global group list otherwise.
                    if(dentro_tag_contacto!=0){
                        dentro_tag_grupos = 1;
                    }else {
                        dentro_tag_grupos_general = 1;
                    }

                } else if(tag.equalsIgnoreCase("grupo")){
                    // A new Grupo is only created inside a grupos_id block; elsewhere grupo keeps
                    // whatever object it last held.
                    if(dentro_tag_grupos!=0 || dentro_tag_grupos_general!=0){
                        grupo = new Grupo();
                    }
                }

            }else if(event==XmlPullParser.END_TAG){

                tag = parser.getName();
                // This check sits outside the else-if chain below, so it runs on every end tag
                // before the chain; the value must parse as an integer.
                if(tag.equalsIgnoreCase("puede_cambiar")){
                    if(contexto!=null) {
                        ComunSubmoduloContactos.actualizar_puede_cambiar_contactos(contexto, cuenta, Integer.parseInt(text));
                    }

                }

                if(tag.equalsIgnoreCase("contacto"))
                {
                    if(uno_o_todos) {
                        listado.add(ncontacto);
                    }else{
                        contacto = ncontacto;
                    }
                    // Clearing this flag makes any later grupos_id outside a contact count as the
                    // global group list.
                    dentro_tag_contacto = 0;

                }else if(tag.equalsIgnoreCase("extra"))
                {
                    ncontacto.extras.add(extra);
                    dentro_tag_extra = 0;

                }else if(tag.equalsIgnoreCase("telefono"))
                {
                    ncontacto.telefonos.add(elemento);
                    dentro_tag_telefono = 0;

                }else if(tag.equalsIgnoreCase("email"))
                {
                    // The inner email closes first and only stores the address; the outer email's
                    // close adds the finished element to the contact's emails.
                    if(dentro_tag_email_numero!=0){
                        elemento.numero=text;
                        dentro_tag_email_numero = 0;
                    }else {
                        ncontacto.emails.add(elemento);
                        dentro_tag_email = 0;
                    }
                }else if(tag.equalsIgnoreCase("nombre"))
                {
                    if(ncontacto!=null) {
                        // nombre is shared by the contact and its extras: inside an extra it names
                        // the extra untrimmed, otherwise it is the contact's trimmed name. A
                        // nombre before any contacto is ignored.
                        if (dentro_tag_extra == 0) {
                            ncontacto.nombre = text.trim();
                        } else {
                            extra.nombre = text;
                        }
                    }
                }else if(tag.equalsIgnoreCase("valor")) {
                    if (dentro_tag_extra != 0) {
                      extra.valor = text;
                    }
                }else if(tag.equalsIgnoreCase("numero"))
                {
                    if(dentro_tag_telefono!=0) {
                        elemento.numero = text;
                    }

                }else if(tag.equalsIgnoreCase("tipo"))
                {
                    // tipo and custom are written to the current element whether it is a phone or
                    // an email; outside both they are dropped.
                    if (dentro_tag_telefono != 0 || dentro_tag_email != 0) {
                        elemento.tipo = text;
                    }
                }else if(tag.equalsIgnoreCase("custom"))
                {
                    if(dentro_tag_telefono!=0 || dentro_tag_email!=0) {
                        elemento.custom = text.trim();
                    }
                }else if(tag.equalsIgnoreCase("apellidos"))
                {
                    ncontacto.apellidos = text.trim();
                }else if(tag.equalsIgnoreCase("direccion"))
                {
                    ncontacto.direccion = text.trim();
                }else if(tag.equalsIgnoreCase("poblacion"))
                {
                    ncontacto.poblacion = text.trim();
                }else if(tag.equalsIgnoreCase("cp"))
                {
                    ncontacto.cp = text.trim();
                }else if(tag.equalsIgnoreCase("provincia"))
                {
                    ncontacto.provincia = text.trim();
                }else if(tag.equalsIgnoreCase("pais"))
                {
                    ncontacto.pais = text.trim();
                }else if(tag.equalsIgnoreCase("organizacion"))
                {
                    ncontacto.organizacion = text.trim();
                }else if(tag.equalsIgnoreCase("puesto"))
                {
                    ncontacto.puesto = text.trim();
                }else if(tag.equalsIgnoreCase("id")){
                    ncontacto.id = text.trim();
                }else if(tag.equalsIgnoreCase("original")){
                    ncontacto.imagen = text.trim();
                }else if(tag.equalsIgnoreCase("thumbnail_120")){
                    ncontacto.imagen_120 = text.trim();
                }else if(tag.equalsIgnoreCase("thumbnail_24")){
                    ncontacto.imagen_24 = text.trim();
                }else if(tag.equalsIgnoreCase("modificada")){
                    ncontacto.imagen_modificada = text.trim();
                }else if(tag.equalsIgnoreCase("num_telefonos")){
                    ncontacto.ntelefonos = Integer.parseInt(text);
                }else if(tag.equalsIgnoreCase("num_emails")){
                    ncontacto.nemails = Integer.parseInt(text);
                }else if(tag.equalsIgnoreCase("num_extras")){
                    ncontacto.nextras = Integer.parseInt(text);
                }else if(tag.equalsIgnoreCase("num_grupos")){
                    // num_grupos is only stored for a contact; outside a contacto it is ignored.
                    if(dentro_tag_contacto!=0){
                        ncontacto.ngrupos = Integer.parseInt(text);
                    }
                }else if(tag.equalsIgnoreCase("gnombre")){
                    grupo.nombre = text;
                }else if(tag.equalsIgnoreCase("gid")){
                    grupo.id = text;
                }else if(tag.equalsIgnoreCase("grupos_id")){
                    if(dentro_tag_contacto!=0){
                        dentro_tag_grupos = 0;
                    }else {
                        dentro_tag_grupos_general = 0;
                    }
                }else if(tag.equalsIgnoreCase("grupo")){
                    // A closed grupo goes to the contact's list inside a contact's grupos_id
                    // block, otherwise to listado_grupos when inside the global block; in any
                    // other position it is dropped.
                    if(dentro_tag_contacto!=0 && dentro_tag_grupos!=0){
                        ncontacto.grupos.add(grupo);
                    }else if(dentro_tag_grupos_general!=0 && grupo!=null){
                        listado_grupos.add(grupo);
                    }
                }else if(tag.equalsIgnoreCase("nota")){
                    ncontacto.nota = text;
                }else if(tag.equalsIgnoreCase("ult_modificado")) {
                    if(contexto!=null){
                        ComunSubmoduloContactos.actualizar_ult_modificado(contexto,cuenta,text.trim());
                    }
                }else if(tag.equalsIgnoreCase("ult_eliminado")) {
                    if(contexto!=null){
                        ComunSubmoduloContactos.actualizar_ult_eliminado(contexto,cuenta,text.trim());
                    }
                }else if(tag.equalsIgnoreCase("creado")){
                    ncontacto.creado = text;
                }else if(tag.equalsIgnoreCase("modificado")){
                    ncontacto.modificado = text;
                }else if(tag.equalsIgnoreCase("eliminado")){
                    ncontacto.eliminado = text;
                }else if(tag.equalsIgnoreCase("contactos")) {
                    // Leaves the loop before END_DOCUMENT, on the closing root element.
                    break;

                }else if(tag.equalsIgnoreCase("msgerr")) {
                    msgerr=text;

                }else if(tag.equalsIgnoreCase("num_contactos")){
                    // Member counts are only stored for groups in the global list.
                    if(dentro_tag_grupos_general!=0){
                        if(grupo!=null) {
                            grupo.ncontactos = Integer.parseInt(text);
                        }else {
                            manda_printf.manda_printf(TAG+"El grupo es nulo");
                        }
                    }
                }

                // Also outside the chain, so it runs after whichever branch matched. For example,
                // <error>2</error> makes the call return false, while <error>0</error> leaves the
                // result true.
                if(parser.getName().equalsIgnoreCase("error")) {
                    int errores = Integer.parseInt(text);
                    if(errores>0){
                        no_hay_err = false;
                    }
                }

                // Clearing after each end tag means an element with no text of its own gets at
                // most the text seen since the previous end tag, not the content of an earlier
                // element.
                text="";

            }else if(event==XmlPullParser.TEXT){
                // Only the latest text event is kept; whitespace between tags also arrives here,
                // which is why most fields are trimmed.
                text=parser.getText();
            }

            // Checked after handling the event and before next(), because next() should not be
            // called past the end of the document.
            if(event== XmlPullParser.END_DOCUMENT) break;
            event=parser.next();

        }

        return no_hay_err;
    }
}
