/*
 * Turns a server XML response listing contacts and groups into Contact and ContactGroup objects,
 * using a pull parser that walks the events once. Boolean flags record which element is open, such
 * as a contact, an extra, a phone, an email or a group list, so that a shared closing tag like
 * nombre or tipo goes to the right object. The text of each element is kept from its TEXT event
 * and used on its END_TAG. Some closing tags also store sync values through ContactsHelper for the
 * given account. Results stay in the instance fields after parseContacts returns.
 */
package contactos.dorsatia.es.android_contactos;

import android.content.Context;

import app.log.NativeLog;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Esta clase es la encargada de parsear la respuesta de los contactos que envía el servidor en formato
 * XML.
 */
class XmlContactParser {

    /**
     * Prefix for NativeLog messages; the leading newline puts each message on its own line.
     */
    static String LOG_PREFIX = "\n[XMLParserContactos] ";

    /** Mensaje o error que nos haya enviado el servidor */
    String message = "";

    // En estos atributos guardamos el último contacto cogido, y la lista de contactos
    // y grupos obtenidos.
    Contact lastContact = null;
    /**
     * Both lists are kept across calls and cleared at the start of each parse, so a caller holding
     * a reference sees its contents replaced by the next parse.
     */
    ArrayList<Contact> contacts = null;
    /**
     * Groups found outside any contacto element, filled from a top-level grupos_id block.
     */
    ArrayList<ContactGroup> groups = null;

    /**
     * When null, the puede_cambiar, ult_modificado and ult_eliminado values are read but not
     * saved.
     */
    private Context context;

    XmlContactParser(Context context){
        this.context = context;
    }

    /**
     * Recorremos el string parseándolo y creando los contactos que extraemos de la respuesta del
     * servidor.
     * @param input Respuesta del servidor.
     * @param addToList Si hay que añadir los contactos obtenidos en la lista <code>contacts</code> (true)
     *                  o sólo guardar el último obtenido en <code>lastContact</code> (false). Esto sirve
     *                  para obtener todos los contactos o sólo uno.
     */
    boolean parseContacts(String input, boolean addToList, int account) throws IOException, XmlPullParserException {
        // Holds the text of the latest TEXT event; it is reset to "" after each END_TAG so an
        // element with no text does not inherit an earlier element's value.
        int event;
        // Stays true unless an error element carries a number greater than zero.
        boolean ok = true;
        String text = "";

        // The objects being filled. The extra, telefono and email tags call methods on contact, so
        // they must appear inside a contacto element.
        Contact contact = null;
        Contact.ContactExtra extra = null;
        Contact.LabeledValue label = null;
        ContactGroup group = null;

        // Estas variables indican en qué punto estamos del parseo del XML
        boolean inContacto = false;  // estamos dentro del tag <contacto>
        boolean inExtra = false;     // estamos dentro del tag <extra>
        boolean inPhone = false;     // estamos dentro del tag <telefono>
        boolean inEmail = false;     // estamos dentro del tag <email>
        boolean inGroup = false;     // estamos dentro del tag <grupos_id> de un contacto
        // Set when grupos_id opens outside a contact; this selects the top-level groups list
        // instead of contact.groups.
        boolean inContactGroup = false; // estamos dentro del tag <grupos_id> fuera de un contacto
        // Lets a nested email element reuse the outer email's label: the inner close stores the
        // address and the outer close adds the label.
        boolean otherEmail = false;  // estamos dentro de un <email> cuando ya estábamos en otro <email>

        //reset mensaje, contacto, contactos y grupos
        message = "";
        lastContact = null;
        // Reuses the existing lists instead of allocating new ones.
        if(contacts !=null){
            contacts.clear();
        }else{
            contacts = new ArrayList<>();
        }

        if(groups!=null){
            groups.clear();
        }else{
            groups = new ArrayList<>();
        }

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        // With namespace awareness, getName returns the local name, so a prefixed tag still
        // matches the plain names below.
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new StringReader(input));

        event = parser.getEventType();
        // The label lets the closing contactos tag leave the loop at once, ignoring anything after
        // it.
        parsing:
        while (event != XmlPullParser.END_DOCUMENT) {
            // tagName is only read in the START_TAG and END_TAG cases, where the parser gives the
            // element name.
            String tagName = parser.getName();

            switch (event) {
                case XmlPullParser.START_TAG:
                    // All names are matched case-insensitively. Opening a contact resets every
                    // flag, so a flag left set by an earlier contact's malformed structure does
                    // not carry over.
                    if (tagName.equalsIgnoreCase("contacto")) {
                        contact = new Contact();
                        inContacto = true;
                        inEmail = false;
                        otherEmail = false;
                        inGroup = false;
                        inContactGroup = false;
                        inExtra = false;
                        inPhone = false;
                    }
                    else if (tagName.equalsIgnoreCase("extra")) {
                        extra = contact.newExtra();
                        inExtra = true;
                    }
                    else if (tagName.equalsIgnoreCase("telefono")) {
                        label = contact.newLabeledValue();
                        inPhone = true;
                    }
                    else if (tagName.equalsIgnoreCase("email")) {
                        // A second email opening inside an open one only sets otherEmail; the
                        // label from the first is kept.
                        if (inEmail)
                            otherEmail = true;
                        else {
                            label = contact.newLabeledValue();
                            inEmail = true;
                        }
                    }
                    else if (tagName.equalsIgnoreCase("grupos_id")) {
                        // The same tag means a contact's groups inside contacto and the global
                        // group list outside it.
                        if (inContacto)
                            inGroup = true;
                        else
                            inContactGroup = true;
                    }
                    else if (tagName.equalsIgnoreCase("grupo") && (inGroup || inContactGroup)) {
                        group = new ContactGroup();
                    }
                    break;

                case XmlPullParser.TEXT:
                    // Whitespace between elements also arrives as TEXT and overwrites text, which
                    // is why most fields below are trimmed.
                    text = parser.getText();
                    break;

                case XmlPullParser.END_TAG:
                    // This check is separate from the chain below. A non-numeric or empty value
                    // makes Integer.parseInt throw NumberFormatException, which leaves the method.
                    if (parser.getName().equalsIgnoreCase("puede_cambiar") && context!=null)
                        ContactsHelper.saveCanChangeContacts(context,account,Integer.parseInt(text));

                    if (tagName.equalsIgnoreCase("contacto")) {
                        // With addToList false, each contact overwrites lastContact, so only the
                        // last one in the response is kept.
                        if (addToList)
                            contacts.add(contact);
                        else
                            lastContact = contact;
                        inContacto = false;
                    }
                    else if (tagName.equalsIgnoreCase("extra")) {
                        contact.extras.add(extra);
                        inExtra = false;
                    }
                    else if (tagName.equalsIgnoreCase("telefono")) {
                        contact.phones.add(label);
                        inPhone = false;
                    }
                    else if (tagName.equalsIgnoreCase("email")) {
                        // For nested emails such as email, email "a@b", close, tipo, close, the
                        // inner close sets label.value and the outer close adds the label to
                        // contact.emails.
                        if (otherEmail) {
                            label.value = text; // guardamos la dirección de correo
                            otherEmail = false;
                        }
                        else {
                            contact.emails.add(label);
                            inEmail = false;
                        }
                    }
                    else if (tagName.equalsIgnoreCase("nombre")) {
                        // The null check lets a nombre element appear before any contact without
                        // failing. Inside an extra, the name is stored untrimmed.
                        if (contact != null) {
                            if (!inExtra)
                                contact.name = text.trim(); // quitamos espacios extra
                            else
                                extra.name = text;
                        }
                    }
                    else if (tagName.equalsIgnoreCase("valor") && inExtra) {
                        extra.value = text;
                    }
                    else if (tagName.equalsIgnoreCase("numero") && inPhone) {
                        label.value = text;
                    }
                    else if (tagName.equalsIgnoreCase("tipo") && (inPhone || inEmail)) {
                        label.type = text;
                    }
                    else if (tagName.equalsIgnoreCase("custom") && (inPhone || inEmail)) {
                        label.customLabel = text.trim();
                    }
                    else if (tagName.equalsIgnoreCase("apellidos")) {
                        contact.surnames = text.trim();
                    }
                    else if (tagName.equalsIgnoreCase("direccion")) {
                        contact.address = text.trim();
                    }
                    else if (tagName.equalsIgnoreCase("poblacion")) {
                        contact.city = text.trim();
                    }
                    else if (tagName.equalsIgnoreCase("cp")) {
                        contact.postalCode = text.trim();
                    }
                    else if (tagName.equalsIgnoreCase("provincia")) {
                        contact.province = text.trim();
                    }
                    else if (tagName.equalsIgnoreCase("pais")) {
                        contact.country = text.trim();
                    }
                    else if (tagName.equalsIgnoreCase("organizacion")) {
                        contact.organization = text.trim();
                    }
                    else if (tagName.equalsIgnoreCase("puesto")) {
                        contact.jobTitle = text.trim();
                    }
                    else if (tagName.equalsIgnoreCase("id")) {
                        contact.contactId = text.trim();
                    }
                    else if (tagName.equalsIgnoreCase("original")) {
                        contact.originalPhotoUri = text.trim();
                    }
                    else if (tagName.equalsIgnoreCase("thumbnail_120")) {
                        contact.thumbnail120Uri = text.trim();
                    }
                    else if (tagName.equalsIgnoreCase("thumbnail_24")) {
                        contact.thumbnail24Uri = text.trim();
                    }
                    else if (tagName.equalsIgnoreCase("modificada")) {
                        contact.photoModified = text.trim();
                    }
                    else if (tagName.equalsIgnoreCase("num_telefonos")) {
                        // The count fields must hold integers; other text throws
                        // NumberFormatException.
                        contact.phoneCount = Integer.parseInt(text);
                    }
                    else if (tagName.equalsIgnoreCase("num_emails")) {
                        contact.emailCount = Integer.parseInt(text);
                    }
                    else if (tagName.equalsIgnoreCase("num_extras")) {
                        contact.extraCount = Integer.parseInt(text);
                    }
                    else if (tagName.equalsIgnoreCase("num_grupos")) {
                        // A num_grupos outside a contact is ignored.
                        if (inContacto)
                            contact.groupCount = Integer.parseInt(text);
                    }
                    else if (tagName.equalsIgnoreCase("gnombre")) { // nombre del grupo
                        // gnombre and gid fill the group made by the last grupo opening, so they
                        // must follow one.
                        group.name = text;
                    }
                    else if (tagName.equalsIgnoreCase("gid")) { // id del grupo
                        group.id = text;
                    }
                    else if (tagName.equalsIgnoreCase("grupos_id")) {
                        if (inContacto)
                            inGroup = false;
                        else
                            inContactGroup = false;
                    }
                    else if (tagName.equalsIgnoreCase("grupo")) {
                        // A contact's group is added without a null check. A top-level group is
                        // added only if one was created.
                        if (inContacto && inGroup)
                            contact.groups.add(group);
                        else if (inContactGroup && group != null)
                            groups.add(group);
                    }
                    else if (tagName.equalsIgnoreCase("nota")) {
                        contact.note = text;
                    }
                    else if (tagName.equalsIgnoreCase("ult_modificado") && context!=null) {
                        ContactsHelper.saveLastModified(context,account,text.trim());
                    }
                    else if (tagName.equalsIgnoreCase("ult_eliminado") && context!=null) {
                        ContactsHelper.saveLastDeleted(context,account,text.trim());
                    }
                    else if (tagName.equalsIgnoreCase("creado")) {
                        contact.created = text;
                    }
                    else if (tagName.equalsIgnoreCase("modificado")) {
                        contact.modified = text;
                    }
                    else if (tagName.equalsIgnoreCase("eliminado")) {
                        contact.deleted = text;
                    }
                    else if (tagName.equalsIgnoreCase("contactos")) { // fin del xml
                        break parsing;
                    }
                    else if (tagName.equalsIgnoreCase("msgerr")) { // mensaje en caso de error
                        message = text;
                    }
                    else if (tagName.equalsIgnoreCase("num_contactos") && inContactGroup) { // num contacto en el grupo
                        if(group != null){
                            group.contactCount = Integer.parseInt(text);
                        }else{
                            NativeLog.printLog(LOG_PREFIX + "El grupo es nulo");
                        }
                    }
                    // Checked for every closing tag, apart from the chain. For example, an error
                    // element holding 1 sets ok to false, while 0 leaves it true.
                    if (tagName.equalsIgnoreCase("error") && Integer.parseInt(text) > 0) {
                        ok = false;
                    }
                    text = "";
                    break;

                default:
                    break;

            }

            // next() throws XmlPullParserException on malformed XML, and the exception passes to
            // the caller.
            event = parser.next();
        }

        // Only the error flag is returned. Contacts, groups, lastContact and message are read from
        // the fields.
        return ok;
    }

}
