/*
 * Holds the contacts module's shared static state and the helpers around it: the loaded contacts
 * and groups, the login user and call type, the view mode and account, and lookup tables for
 * phone, province and address types. Settings live in the "login" SharedPreferences file, where
 * the view mode, the selected group per account, the sync dates and the permission flags are read
 * and written. The contact list is saved as XML encrypted by AesCipher with a caller-given key,
 * and loadList reads it back and decrypts it with getKey. setViewMode ties these together by
 * clearing the sync dates, the saved file and the images when the mode changes.
 */
package contactos.dorsatia.es.android_contactos;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import app.log.NativeLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ContactsHelper {

    /**
     * File name of the saved list inside the app files dir. deleteContactsFile removes a file of
     * this name.
     */
    static String contactsFile = "contactos.txt";
    /**
     * getKey appends this to build the cipher key, so it has to hold the same value when a file is
     * saved and when it is read.
     */
    static String user = "";
    static String password = "";
    static String callType = "";
    /**
     * Sync-date preference keys. saveLastModified and saveLastDeleted use them without an account
     * suffix.
     */
    static String lastModifiedKey = "ult_modificado";
    static String lastDeletedKey = "ult_eliminado";
    static String previousLastModifiedKey = "ult_modificado_anterior";
    static String previousLastDeletedKey = "ult_eliminado_anterior";
    static String imagesDir = "imagenes";
    static String selectedGroupKey = "grupo_seleccionado";
    /**
     * The account number also picks preference keys: 0 and 1 share the unsuffixed selected-group
     * key, 0 makes isAndroidContacts true, and setViewMode(3) sets it to 0.
     */
    static int accountType = 1;
    static int serverNumber = 12;
    static int accountNumber = 1;
    static int account = 1;
    /**
     * Shared list of loaded contacts; loadList clears it before reading.
     */
    static ArrayList<Contact> contacts = new ArrayList<Contact>();
            static ArrayList<ContactGroup> groups = new ArrayList<ContactGroup>();
    static boolean presyncing = false;
    static boolean syncing = false;
    /**
     * Each label's index here equals the number phoneTypeIndex returns for it, 0 to 21.
     */
    static  String[] phoneTypes = new String[] {"Tfno. Principal", "Tfno. Casa", "Tfno. Oficina", "Tfno. Trabajo",
            "Tfno. Automovil", "Tfno. Asistente", "Tfno. Particular", "Movil Principal", "Movil Casa",
            "Movil Oficina", "Movil Trabajo", "Movil Automovil", "Movil Asistente", "Movil Particular",
            "Fax Principal", "Fax Casa", "Fax Oficina", "Fax Trabajo", "Fax Automovil", "Fax Asistente",
            "Fax Particular", "Personalizado"};

    /**
     * Index 0 is the empty string, so real entries start at index 1.
     */
    static String[] provinces = new String[] {"", "Alava", "Albacete", "Alicante", "Almería", "Asturias", "Avila", "Badajoz",
            "Islas baleares", "Barcelona", "Burgos", "Cáceres", "Cádiz", "Cantabria", "Castellón", "Ceuta", "Ciudad Real",
            "Córdoba", "La Coruña", "Cuenca", "Gerona", "Granada", "Guadalajara", "Guipúzcua", "Huelva", "Huesca", "Jaén",
            "León", "Lérida", "Lugo", "Madrid", "Málaga", "Melilla", "Murcia", "Navarra", "Orense", "Palencia", "Las Palmas", "Pontevedra",
            "La Rioja", "Salamanca", "Santa Cruz de Tenerife", "Segovia", "Sevilla", "Soria", "Tarragona", "Teruel", "Toledo",
            "Valencia", "Valladolid", "Vizcaya", "Zamora", "Zaragoza", "Fuera de España"};

    /**
     * Same order as addressTypeIndex: Trabajo 0, Casa 1, Personalizado 2.
     */
    static String[] addressTypes = new String[] {"Trabajo", "Casa", "Personalizado"};

    static Contact selectedContact = null;
    /**
     * Starts at 2 here, but loadViewMode falls back to 3 when no mode is stored.
     */
    static int viewMode = 2;
    static int contactCount = 0;

    /**
     * True for modes 2 and 3, or for account 0, e.g. mode 1 with account 1 gives false.
     */
    static boolean isAndroidContacts() {
        return (viewMode == 2 || viewMode == 3
                || account == 0);
    }

    /**
     * Stores the new view mode and keeps the stored one under "ver_contactos_anterior". Mode 1
     * sets "solo_contactos_dorsatia" to true, mode 2 sets it to false, and mode 3 sets account to 0.
     * When the mode really changes, the sync dates, the cached contacts file and the images are
     * cleared, so the next load starts from nothing.
     */
    static void setViewMode(Context context, int value) {
        NativeLog.printLog("\n[ComunSubmoduloContactos] cambia ver_contactos a " + value);
        SharedPreferences prefs = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        viewMode = value;
        // Read before the new value is put, so the comparison further down sees the stored mode,
        // or 2 when none was stored.
        int previous = prefs.getInt("ver_contactos", 2);
        editor.putInt("ver_contactos_anterior", previous);
        viewMode = value;
        NativeLog.printLog("\n[ComunSubmoduloContactos] EL NUEVOOOOOOOOOOOOOOOOOOO VALOR ESSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSS " + viewMode);
        editor.putInt("ver_contactos", value);
        if (value == 1) {
            editor.putBoolean("solo_contactos_dorsatia", true);
        }
        if (value == 2) {
            editor.putBoolean("solo_contactos_dorsatia", false);
        }
        // Mode 3 changes only the in-memory account here; it is not written to preferences.
        if (value == 3) {
            account = 0;
        }
        editor.apply();

        if (value == previous) {
            NativeLog.printLog("\n[ComunSubmoduloContactos] No cambia el valor");
        }
        else {
            // Runs after apply, with account already 0 in mode 3, so the clears below use that
            // account.
            saveLastDeleted(context, account, "");
            saveLastModified(context, account, "");
            deleteContactsFile(context);
            clearImages();
        }
    }

    /**
     * Deletes the files directly inside imagesDir and logs each one that fails; subfolders are not
     * descended into.
     */
    static void clearImages() {
        File fotos = new File(imagesDir);
        if (fotos.exists()) {
            for (File f : fotos.listFiles()) {
                if (!f.delete())
                    NativeLog.printLog("\n[ComunSubmoduloContactos] error al borra el fichero " + f.getAbsoluteFile());
            }
        }
    }

    /**
     * Also puts "solo_contactos_dorsatia" to match viewMode, true only for mode 1. setViewMode calls
     * this after applying its own editor, so the value written here is the one that stays.
     */
    private static void deleteContactsFile(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("solo_contactos_dorsatia", viewMode == 1);
        File file = new File(context.getFilesDir(), contactsFile);
        boolean deleted = file.delete();
        if (deleted) {
            NativeLog.printLog("Fichero borrado correctamente");
        } else {
            NativeLog.printLog("Error al borrar el fichero");
        }
        editor.apply();
    }

    /**
     * Wraps the text in a CDATA section only when it holds one of < > & ' ", e.g. "A&B" becomes
     * "<![CDATA[A&B]]>" while "AB" comes back unchanged.
     */
    static String wrapCdata(String s)
    {
        String s1;
        if(s.contains("<") || s.contains(">") || s.contains("&") || s.contains("'") || s.contains("\""))
            s1 = "<![CDATA[" + s + "]]>";
        else
            s1 = s;
        return s1;
    }

    /**
     * Builds the whole XML in one string, contacts through their toXml and then each group under
     * grupos_id, encrypts it with the given key and writes it to fileName in the files dir.
     * loadList decrypts with getKey, so the key passed here must equal it for the file to be read
     * back.
     */
    static void saveFile(Context context, ArrayList<Contact> contacts, ArrayList<ContactGroup> groups, String fileName, String key)
            throws IOException {
        NativeLog.printLog("\n[ComunSubmoduloContactos] guardar_fichero ncontactos:" + contacts.size()
                + " ngrupos:" + groups.size());
        // num_contactos is taken from the static contactCount, not from the size of the list
        // passed in.
        String stringToCipher = "<contactos>" + "<num_contactos>" + contactCount + "</num_contactos>";

        for (int i = 0; i < contacts.size(); i++) {
            stringToCipher = stringToCipher.concat(contacts.get(i).toXml());
        }
        stringToCipher = stringToCipher.concat("<grupos_id>");
        for (int i = 0; i < groups.size(); i++) {
            // Only group names are CDATA-wrapped; id and count are written as they are.
            stringToCipher = stringToCipher.concat("<grupo><gnombre>" + wrapCdata(groups.get(i).name) +
                    "</gnombre><gid>" + groups.get(i).id + "</gid>"
                    + "<num_contactos>" + groups.get(i).contactCount + "</num_contactos>"
                    + "</grupo>");
        }
        stringToCipher = stringToCipher.concat("</grupos_id></contactos>");
        FileOutputStream fos = null;
        AesCipher cipher = new AesCipher();

        try {
            stringToCipher = cipher.encrypt(key, stringToCipher);
        } catch (Exception e) {
            e.printStackTrace();
        }

        File dir = context.getFilesDir();
        try {
            String fileToSave = dir.getAbsolutePath() + File.separator + fileName;
            NativeLog.printLog("\n[ComunSubmoduloContactos] fichero a guardar " + fileToSave);
            // The false flag truncates and replaces an existing file rather than appending to it.
            fos = new FileOutputStream(fileToSave, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // getBytes uses the platform default charset.
        if (fos != null)
            fos.write(stringToCipher.getBytes());

        NativeLog.printLog("\n[ComunSubmoduloContactos] GUARDO " + fileName + " tam:" + stringToCipher.getBytes().length);
    }

    /**
     * Returns "" when the file cannot be opened, and then the contacts list is left as it was.
     * Otherwise it clears the static contacts list first and returns the text decrypted with
     * getKey, so contacts stays empty until the caller refills it.
     */
    static String loadList(Context context, String fileToRead)
            throws IOException {
        String cadena = "";
        NativeLog.printLog("\n[ComunSubmoduloContactos] leer_listado");
        FileInputStream fis = null;
        File dir = context.getFilesDir();
        try {
            String fileToOpen = dir.getAbsolutePath() + File.separator + fileToRead;
            NativeLog.printLog("\n[ComunSubmoduloContactos] fichero a leer " + fileToOpen);
            fis = new FileInputStream(fileToOpen);
        } catch (Exception e) {
            e.printStackTrace();
            return cadena;
        }

        AesCipher cipher = new AesCipher();

        // Read
        NativeLog.printLog("\n[ComunSubmoduloContactos] lee del fichero");
        contacts.clear();

        InputStreamReader isr = new InputStreamReader(fis);
        char[] inputBuffer = new char[fis.available()];
        int charRead = isr.read(inputBuffer);
        NativeLog.printLog("\n[ComunSubmoduloContactos] Se han leido " + charRead + " bytes");
        cadena = new String(inputBuffer);
        isr.close();
        fis.close();
        // End Read

        try {
            cadena = cipher.decrypt(getKey(), cadena);
        } catch (Exception e) {
            e.printStackTrace();
        }
        NativeLog.printLog("\n[ComunSubmoduloContactos] fin de leer listado");

        return cadena;
    }

    /**
     * The key is "contactos" followed by the static user. Both saveFile callers and loadList must
     * use this same string.
     */
    static String getKey() {
        NativeLog.printLog("\n[ComunSubmoduloContactos] LA CLAVE ES: contactos" + user);
        return "contactos" + user;
    }


    // Metodo que devuelve el numero del tipo de direccion dado
    static int addressTypeIndex(String type) {
        if (type.equalsIgnoreCase("Trabajo"))
        {
            return 0;
        }
        else
        {
            if (type.equalsIgnoreCase("Casa"))
            {
                return 1;
            }
            else
            {
                if (type.equalsIgnoreCase("Personalizado"))
                {
                    return 2;
                }
            }
        }
        return -1;
    }

    // Metodo que devuelve un numero segun el tipo de telefono
    static  int phoneTypeIndex(String type) {
       if (type.equalsIgnoreCase("Tfno. Principal"))
        {
            return 0;
        }
        if (type.equalsIgnoreCase("Tfno. Casa"))
        {
            return 1;
        }
        if (type.equalsIgnoreCase("Tfno. Oficina"))
        {
            return 2;
        }
        if (type.equalsIgnoreCase("Tfno. Trabajo"))
        {
            return 3;
        }
        if (type.equalsIgnoreCase("Tfno. Automovil"))
        {
            return 4;
        }
        if (type.equalsIgnoreCase("Tfno. Asistente"))
        {
            return 5;
        }
        if (type.equalsIgnoreCase("Tfno. Particular"))
        {
            return 6;
        }
        if (type.equalsIgnoreCase("Movil Principal"))
        {
            return 7;
        }
        if (type.equalsIgnoreCase("Movil Casa"))
        {
            return 8;
        }
        if (type.equalsIgnoreCase("Movil Oficina"))
        {
            return 9;
        }
        if (type.equalsIgnoreCase("Movil Trabajo"))
        {
            return 10;
        }
        if (type.equalsIgnoreCase("Movil Automovil"))
        {
            return 11;
        }
        if (type.equalsIgnoreCase("Movil Asistente"))
        {
            return 12;
        }
        if (type.equalsIgnoreCase("Movil Particular"))
        {
            return 13;
        }
        if (type.equalsIgnoreCase("Fax Principal"))
        {
            return 14;
        }
        if (type.equalsIgnoreCase("Fax Casa"))
        {
            return 15;
        }
        if (type.equalsIgnoreCase("Fax Oficina"))
        {
            return 16;
        }
        if (type.equalsIgnoreCase("Fax Trabajo"))
        {
            return 17;
        }
        if (type.equalsIgnoreCase("Fax Automovil"))
        {
            return 18;
        }
        if (type.equalsIgnoreCase("Fax Asistente"))
        {
            return 19;
        }
        if (type.equalsIgnoreCase("Fax Particular"))
        {
            return 20;
        }
        if (type.equalsIgnoreCase("Personalizado"))
        {
            return 21;
        }
        return -1;
    }

    // Metodo para guardar el id del grupo seleccionado
    static void saveGroupForAccount(Context context, int account, String groupId) {
        SharedPreferences prefs = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        NativeLog.printLog("\n[ComunSubmoduloContactos] LA CUENTA ES " + account);
        if (groupId.length() == 0) {
            editor.remove((account == 1 ||  account == 0? selectedGroupKey :
                    selectedGroupKey + account));
        }
        else {
            editor.putString((account == 1 || account == 0? selectedGroupKey :
                    selectedGroupKey + account), groupId);
        }
        editor.apply();
    }

    // Metodo para guardar si se permite o no la modificacion de contactos
    static void saveCanChangeContacts(Context context, int account, int value) {
        // The key is suffixed for every account, 0 and 1 included, e.g. account 2 writes
        // puede_cambiar_contactos_2.
        SharedPreferences prefs = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("puede_cambiar_contactos_" + account, value);
        editor.apply();
    }

    // Metodo para guardar la ultima fecha de eliminacion
    static void saveLastDeleted(Context context, int account, String lastDeleted) {
        SharedPreferences prefs = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (lastDeleted.length() == 0) {
            editor.remove(lastDeletedKey);
        }
        else {
            editor.putString(lastDeletedKey, lastDeleted);
        }
        editor.apply();
    }

    // Metodo que guarda en las preferencias la ultima fecha de modificacion
    static void saveLastModified(Context context, int account, String lastModified) {
        SharedPreferences prefs = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (lastModified.length() == 0) {
            editor.remove(lastModifiedKey);
        }
        else {
            editor.putString(lastModifiedKey, lastModified);
        }
        editor.apply();
    }

    // Metodo que convierte un String a la fecha en segundos
    static long parseDate(String dateString) {
        long date = 0;
        if (dateString.length() > 5)
        {
            int dot = dateString.indexOf('.');
            int plus = dateString.indexOf('+');
            // When a '+' offset is present, any fractional part is swapped for a zero six-digit
            // ".000000" so the SSSSSS pattern fits. For example "...:ss.789+01" becomes
            // "...:ss.000000+01". Offsets written with '-' are left as they are.
            if (plus >= 0) {
                if (dot >= 0)
                {
                    dateString = dateString.substring(0, dot) + ".000000" + dateString.substring(plus, dateString.length());
                }
                else
                {
                    dateString = dateString.substring(0, plus) + ".000000" + dateString.substring(plus, dateString.length());
                }
            }
            Date parsedDate = null;
            DateFormat iso8601Format;
            // From API 24 the offset is parsed with the X pattern letter; older releases use Z.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                iso8601Format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSSX", Locale.getDefault());
            else
                iso8601Format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSSZ", Locale.getDefault());
            try {
                if (dateString.length() > 0) {
                    parsedDate = iso8601Format.parse(dateString);
                }
                else {
                    NativeLog.printLog("\n[ComunSubmoduloContactos] La fecha esta vacia");
                }
            }
            catch (ParseException e) {
                e.printStackTrace();
            }
            if (parsedDate != null) {
                Timestamp fr = new Timestamp(parsedDate.getTime());

                date = ((fr.getTime()) / 1000) + 1;
            }
        }
        return date;
    }

    // Metodo para controlar si se permite usar o no los contactos
    static boolean isPermitted(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        return prefs.getBoolean("permitir_contactos_" + account, true);
    }

    /**
     * Loads the stored mode into the static field, defaulting to 3 when none is stored, and unlike
     * setViewMode leaves account and the stored files untouched.
     */
    static void loadViewMode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        viewMode = prefs.getInt("ver_contactos", 3);
    }
}
