/*
 * Holds one contact's details as plain strings, counters and lists, and converts them to and from
 * two text formats. toQueryString builds a URL-encoded parameter string and toXml builds a
 * contacto document, both from the same fields. parseXml fills the fields from XML through
 * XmlContactParser. The counters are written out as stored and are never set from the list sizes
 * in this class, so callers must keep them in step. Group helpers compare, search and join the
 * groups list.
 */
package contactos.dorsatia.es.android_contactos;

import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

class Contact {

    String name = "";
    String surnames = "";
    String address = "";
    String city = "";
    String postalCode = "";
    String province = "";
    String country = "";
    String organization = "";
    String jobTitle = "";
    String contactId = "";
    String created = "";
    String modified = "";
    String deleted = "";
    String note = "";
    String originalPhotoUri = "";
    String thumbnail120Uri = "";
    String thumbnail24Uri = "";
    String photoModified = "";

    long photoId;

    int phoneCount = 0;
    int extraCount = 0;
    int emailCount = 0;
    int groupCount = 0;

    ArrayList<ContactGroup> groups = new ArrayList<>();
    ArrayList<LabeledValue> phones = new ArrayList<>();
    ArrayList<LabeledValue> emails = new ArrayList<>();
    ArrayList<ContactExtra> extras = new ArrayList<>();
    String localImagePath = null;

    /**
     * Compares groups position by position, so the same groups in another order count as
     * different. Names and ids must match exactly, and a null list is treated as matching.
     */
    boolean hasSameGroups(ArrayList<ContactGroup> otherGroups) {

        if (otherGroups == null)
            return true;

        if (groups.size() != otherGroups.size())
            return false;

        for (int i = 0; i < groups.size(); i++) {

            if (!groups.get(i).name.equals(otherGroups.get(i).name) || !groups.get(i).id.equals(otherGroups.get(i).id))
                return false;
        }
        return true;
    }

    /**
     * Each leading field is trimmed and percent-encoded with Uri.encode, so "Ana María " becomes
     * "Ana%20Mar%C3%ADa". Phones, emails and extras are numbered from 1 in list order; for
     * example, the second phone gives telefono2, tipo_telefono2 and custom_telefono2.
     */
    String toQueryString() {

        String result;
        result = "nombre=" + Uri.encode(name.trim()) + "&apellidos=" + Uri.encode(surnames.trim()) + "&domicilio=" + Uri.encode(address.trim()) + "&poblacion=" + Uri.encode(city.trim()) + "&cp=" +
                Uri.encode(postalCode.trim()) + "&provincia=" + Uri.encode(province.trim()) + "&pais=" + Uri.encode(country.trim()) + "&organizacion=" + Uri.encode(organization.trim()) + "&puesto=" + Uri.encode(jobTitle.trim());

        result = result + "&num_telefonos=" + phoneCount;

        for (int i = 0; i < phones.size(); i++) {
            // The type label is sent as the numeric index ContactsHelper maps it to, not as its
            // text.
            int type = ContactsHelper.phoneTypeIndex(phones.get(i).type);

            result = result.concat("&telefono" + (i + 1) + "=" + Uri.encode(phones.get(i).value) + "&tipo_telefono" + (i + 1) + "=" + type + "&custom_telefono" + (i + 1) + "=" + Uri.encode(phones.get(i).customLabel));
        }

        result = result + "&num_emails=" + emailCount;
        for (int i = 0; i < emails.size(); i++) {
            int type = ContactsHelper.addressTypeIndex(emails.get(i).type);

            result = result.concat("&email" + (i + 1) + "=" + Uri.encode(emails.get(i).value) + "&tipo_email" + (i + 1) + "=" + type + "&custom_email" + (i + 1) + "=" + Uri.encode(emails.get(i).customLabel));
        }

        result = result + "&num_extras=" + extraCount;
        for (int i = 0; i < extras.size(); i++) {
            result = result.concat("&extra" + (i + 1) + "=" + Uri.encode(extras.get(i).value) + "&nombre_extra" + (i + 1) + "=" + Uri.encode(extras.get(i).name));
        }


        // Unlike the fields above, the note is encoded without trimming, and the id is appended as
        // it stands.
        result = result + "&nota=" + Uri.encode(note);
        result = result + "&id=" + contactId;
        return result;
    }

    /**
     * Parses xml as a single contact and, on success, copies parser.lastContact's fields onto this
     * one; the lists are taken by reference. After an IOException or a failed parse, the fields
     * keep their values, while XmlPullParserException reaches the caller. created, modified,
     * deleted, photoId and localImagePath are never copied.
     */
    void parseXml(String xml) throws XmlPullParserException {

        XmlContactParser parser = new XmlContactParser(null);
        boolean isParseSuccess = false;

        try {
            isParseSuccess = parser.parseContacts(xml, false, 1);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (isParseSuccess) {
            Contact c = parser.lastContact;
            name = c.name;
            surnames = c.surnames;
            groups = c.groups;
            phones = c.phones;
            emails = c.emails;
            extras = c.extras;
            address = c.address;
            city = c.city;
            postalCode = c.postalCode;
            country = c.country;
            province = c.province;
            organization = c.organization;
            jobTitle = c.jobTitle;
            groupCount = c.groupCount;
            extraCount = c.extraCount;
            emailCount = c.emailCount;
            phoneCount = c.phoneCount;
            thumbnail120Uri = c.thumbnail120Uri;
            thumbnail24Uri = c.thumbnail24Uri;
            originalPhotoUri = c.originalPhotoUri;
            note = c.note;
            photoModified = c.photoModified;
            contactId = c.contactId;
        }
    }

    /**
     * Returns the position of the first group whose id matches group's id ignoring case, or -1
     * when none does. Names are not compared.
     */
    int indexOfGroup(ContactGroup group) {

        for (int i = 0; i < groups.size(); i++) {
            if (groups.get(i).id.equalsIgnoreCase(group.id))
                return i;
        }

        return -1;
    }

    /**
     * LabeledValue and ContactExtra are inner classes and need an enclosing Contact to be created,
     * which these factory methods supply.
     */
    LabeledValue newLabeledValue() {
        return new LabeledValue();
    }

    ContactExtra newExtra() {
        return new ContactExtra();
    }

    /**
     * Text goes through ContactsHelper.wrapCdata, and the three photo URIs are percent-encoded
     * first; the id and the counters are written bare. Each email entry is an email element
     * holding a nested email element for its address. Groups sit inside one grupos_id element,
     * which is written even when the list is empty.
     */
    String toXml() {

        String result = "<contacto><nombre>" + ContactsHelper.wrapCdata(name) + "</nombre><apellidos>" + ContactsHelper.wrapCdata(surnames) + "</apellidos>";

        for (int i = 0; i < phones.size(); i++) {
            result = result.concat("<telefono>" +
                    "<numero>" + ContactsHelper.wrapCdata(phones.get(i).value) + "</numero>" +
                    "<tipo>" + ContactsHelper.wrapCdata(phones.get(i).type) + "</tipo>" +
                    "<custom>" + ContactsHelper.wrapCdata(phones.get(i).customLabel) + "</custom>" +
                    "</telefono>");
        }

        for (int i = 0; i < emails.size(); i++) {
            result = result.concat("<email>" +
                    "<email>" + ContactsHelper.wrapCdata(emails.get(i).value) + "</email>" +
                    "<tipo>" + ContactsHelper.wrapCdata(emails.get(i).type) + "</tipo>" +
                    "<custom>" + ContactsHelper.wrapCdata(emails.get(i).customLabel) + "</custom>" +
                    "</email>");
        }

        result = result + "<grupos_id>";
        for (int i = 0; i < groups.size(); i++)
            result = result.concat("<grupo>" +
                    "<gnombre>" + ContactsHelper.wrapCdata(groups.get(i).name) + "</gnombre>" +
                    "<gid>" + ContactsHelper.wrapCdata(groups.get(i).id) + "</gid>" +
                    "</grupo>");
        result = result + "</grupos_id>";

        for (int i = 0; i < extras.size(); i++)
            result = result.concat("<extra>" +
                    "<nombre>" + ContactsHelper.wrapCdata(extras.get(i).name) + "</nombre>" +
                    "<valor>" + ContactsHelper.wrapCdata(extras.get(i).value) + "</valor>" +
                    "</extra>");

        result = result + "<nota>" + ContactsHelper.wrapCdata(note) + "</nota>";
        result = result + "<direccion>" + ContactsHelper.wrapCdata(address) + "</direccion>";
        result = result + "<poblacion>" + ContactsHelper.wrapCdata(city) + "</poblacion>";
        result = result + "<cp>" + ContactsHelper.wrapCdata(postalCode) + "</cp>";
        result = result + "<provincia>" + ContactsHelper.wrapCdata(province) + "</provincia>";
        result = result + "<pais>" + ContactsHelper.wrapCdata(country) + "</pais>";
        result = result + "<organizacion>" + ContactsHelper.wrapCdata(organization) + "</organizacion>";
        result = result + "<puesto>" + ContactsHelper.wrapCdata(jobTitle) + "</puesto>";
        result = result + "<original>" + ContactsHelper.wrapCdata(Uri.encode(originalPhotoUri)) + "</original>";
        result = result + "<thumbnail_120>" + ContactsHelper.wrapCdata(Uri.encode(thumbnail120Uri)) + "</thumbnail_120>";
        result = result + "<thumbnail_24>" + ContactsHelper.wrapCdata(Uri.encode(thumbnail24Uri)) + "</thumbnail_24>";
        result = result + "<modificada>" + ContactsHelper.wrapCdata(photoModified) + "</modificada>";

        result = result + "<id>" + contactId + "</id>" + "<num_telefonos>" + phoneCount + "</num_telefonos>" +
                "<num_emails>" + emailCount + "</num_emails>" + "<num_grupos>" + groupCount + "</num_grupos>" + "<num_extras>" + extraCount + "</num_extras>" +
                "</contacto>";

        return result;
    }

    /**
     * Joins group names with commas and drops the trailing one: Work and Family give
     * "Work,Family," and then "Work,Family".
     */
    String joinGroupNames() {

        String result = "";
        for (int i = 0; i < groups.size(); i++) {
            result = result.concat(groups.get(i).name + ",");
        }

        // No groups: nothing to strip
        if (result.isEmpty())
            return result;

        return result.substring(0, result.length() - 1);
    }

    /**
     * A phone or email entry: its value, its type label and the custom label sent alongside it.
     */
    class LabeledValue {
        public String value = "";
        public String customLabel = "";
        public String type = "";
    }

    /**
     * A named free-form field, sent as extraN and nombre_extraN in queries and as nombre and valor
     * in XML.
     */
    class ContactExtra {
        public String name = "";
        public String value = "";
    }

}
