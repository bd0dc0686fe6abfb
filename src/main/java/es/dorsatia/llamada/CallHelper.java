/*
 * Keeps the app's calling settings in several SharedPreferences files (login, accesoLocal, pais
 * and the default one) and holds favorites, access numbers and masks in static fields that all
 * callers in the process share. loadFavorites parses the stored favorites text into favorites;
 * isFavorite, getFavoriteName and printFavorites read that list, so they find nothing until it has
 * run. readMasks fills masks, currentMask and lastMaskUpdate from an XML response, and isInMask
 * then searches masks. switchToCallback and setAccessNumber write the call method that
 * canUseFavorites later checks. The remaining getters read single preferences, decrypting the
 * stored user, pin and phone, and two methods report network and Wi-Fi state.
 */
package es.dorsatia.llamada;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import app.log.NativeLog;

import contactos.dorsatia.es.android_contactos.AesCipher;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CallHelper {
    /**
     * Pairs parsed from the stored favorites text; null until loadFavorites runs, and an empty
     * list after clearLocalLogs.
     */
    static ArrayList<StringPair> favorites;
    /**
     * Filled only by loadAccessNumbers when total_numeros is non-empty; otherwise it keeps its
     * earlier value.
     */
    static ArrayList<String> accessNumbers;
    /**
     * Entries from the last readMasks call that got past the error and actual checks; null before
     * that.
     */
    static ArrayList<MaskEntry> masks;
    static boolean masksLoaded = false;
    static boolean refreshing = false;
    static String installationId;
    static CallListing callQueue = null;
    static CallListing favoritesQueue = null;
    static long lastTimeMillis = 0;
    /**
     * Key passed to AesCipher.decrypt by getPhone, getPin and getUser.
     */
    static String password = "Cardcaller";
    /**
     * Log file names under the app's internal files directory; clearLocalLogs deletes both.
     */
    static String logFileName = "log_llamadas";
    static String oldLogFileName = "log_llamadas_antiguo";
    /**
     * Text of the <actual> tag from the last successful readMasks, or "" when that tag was empty.
     */
    static String currentMask = null;
    static String maskFileName = "mascaras";
    /**
     * Time of the last successful readMasks in the pattern dd-MM-yyyy , HH:mm:ss; "" before any.
     */
    static String lastMaskUpdate = "";
    /**
     * Prepended to each log message here; the leading newline starts each entry on its own line.
     */
    static String LOG_PREFIX = "\n[Comun] ";

    static String getAppVersion(Context context) {
        String my_version = "";
        int my_build = 0;
        try {
            // Both values come from the same PackageInfo; a versionName of 1.2 and a versionCode
            // of 7 give "version=1.2.7".
            my_version = context.getApplicationContext().getPackageManager().getPackageInfo(
                    context.getApplicationContext().getPackageName(), 0).versionName;
            my_build = context.getApplicationContext().getPackageManager().getPackageInfo(
                    context.getApplicationContext().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, both defaults stay and the result is "version=.0".
            e.printStackTrace();
        }
        return "version=" + my_version + "." + my_build;
    }

    static boolean canUseFavorites(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String acceso_fijado = mPrefs.getString("n_acceso", "0");
        boolean usar_favoritos = mPrefs.getBoolean("usar_favoritos", true);
        int metodo_llamada = prefs.getInt("metodo_llamada", 0);
        NativeLog.printLog(LOG_PREFIX + "puede_favoritos() acceso_fijado<" + acceso_fijado + "> usar_favoritos<" + usar_favoritos + "> metodo_llamada<" + metodo_llamada + "> Esperamos...(0, true, 1)");
        // True only for call method 1 with favorites enabled and no fixed access number ("0");
        // switchToCallback sets the method to 2, which makes this false.
        return metodo_llamada == 1 && usar_favoritos && acceso_fijado.equalsIgnoreCase("0");
    }

    static void clearLocalLogs(Context context) {
        // Borrado de los ficheros de logs
        String rutaFicheros = context.getFilesDir().getAbsolutePath() + File.separator;
        // A missing file is only logged, and a failed delete does not stop the rest of the
        // cleanup.
        File fichero = new File(rutaFicheros + logFileName);
        if (fichero.exists()) {
            if (!fichero.delete()) {
                NativeLog.printLog(LOG_PREFIX + "No se pudo borrar " + logFileName);
            }
        } else {
            NativeLog.printLog(LOG_PREFIX + "No se borra porque el fichero " + rutaFicheros + logFileName + " no existe");
        }
        fichero = new File(rutaFicheros + oldLogFileName);
        if (fichero.exists()) {
            if (!fichero.delete()) {
                NativeLog.printLog(LOG_PREFIX + "No se pudo borrar " + oldLogFileName);
            }
        } else {
            NativeLog.printLog(LOG_PREFIX + "No se borra porque el fichero " + rutaFicheros + oldLogFileName + " no existe");
        }
        // The in-memory call queue is emptied too, but only if it was ever created.
        if (callQueue != null) {
            callQueue.clear();
        }

        // Borramos numeros favoritos
        SharedPreferences accesoLocal = context.getSharedPreferences("accesoLocal", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = accesoLocal.edit();
        editor.remove("total_favoritos");
        editor.remove("nfavoritos");
        editor.apply();
        // With total_favoritos removed, reloading resets favorites to an empty list rather than
        // leaving stale entries in memory.
        loadFavorites(context);
    }

    static void switchToCallback(Context context) {
        NativeLog.printLog(LOG_PREFIX + "CAMBIAMOS A CALLBACK");
        SharedPreferences prefs = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("callback", true);
        // Method 2 with callback true; setAccessNumber writes the opposite pair (false, 1).
        editor.putInt("metodo_llamada", 2);
        editor.apply();
    }

    static void setIdentifier(boolean identificar, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        try {
            editor.putBoolean("identificador", identificar);
            editor.apply();
        } catch (Exception e) {
            NativeLog.printLog(LOG_PREFIX + "Excepcion al leer el identificador" + e.getMessage());
            e.printStackTrace();
        }
    }

    static void setAccessNumber(Context context, String nmro) {
        NativeLog.printLog(LOG_PREFIX + "CAMBIAMOS A NUMERO DE ACCESO (acceso fijo <" + nmro + ">)");
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = mPrefs.edit();
        // An empty number is stored as "0", the value canUseFavorites treats as no fixed access
        // number.
        editor.putString("n_acceso", nmro.length() == 0 ? "0" : nmro);
        editor.apply();
        SharedPreferences prefs = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        editor = prefs.edit();
        editor.putBoolean("callback", false);
        editor.putInt("metodo_llamada", 1);
        editor.apply();
    }

    static void loadFavorites(Context context) {
        NativeLog.printLog(LOG_PREFIX + "cargar_favoritos()");
        // The list is replaced on every call, so earlier entries never carry over.
        favorites = new ArrayList<>(10);
        SharedPreferences accesoLocal = context.getSharedPreferences("accesoLocal", Context.MODE_PRIVATE);
        String my_favorites = accesoLocal.getString("total_favoritos", "");
        my_favorites = my_favorites.trim();
        if (my_favorites.length() != 0) {
            String total = "";
            // Expects one favorite per line as two tab-separated fields; the first becomes first
            // and the second becomes second. Each non-empty line must contain a tab, or reading
            // fav[1] throws.
            String[] all = my_favorites.split("\n");
            for (int i = 0; i < all.length; i++) {
                String line = all[i];
                // Each raw line, blank ones included, is wrapped in angle brackets for the single
                // log entry written after the loop.
                total = total.concat("<" + line + ">");
                if (line.length() == 0)
                    continue;
                String[] fav = line.split("\t");
                favorites.add(new StringPair(fav[0], fav[1]));
            }
            NativeLog.printLog(LOG_PREFIX + total);
        } else {
            NativeLog.printLog(LOG_PREFIX + "No habia favoritos antiguos");
        }
    }

    static void loadAccessNumbers(Context context) {
        NativeLog.printLog(LOG_PREFIX + "cargar_numeros_acceso()");
        SharedPreferences accesoLocal = context.getSharedPreferences("accesoLocal", Context.MODE_PRIVATE);
        String my_numbers = accesoLocal.getString("total_numeros", "");
        if (my_numbers.length() != 0) {
            // The stored count only sizes the list; the entries come from splitting on commas, so
            // "600,700" yields two numbers whatever elementos says.
            int total = accesoLocal.getInt("elementos", 0);
            String[] all = my_numbers.split(",");
            accessNumbers = new ArrayList<>(total);
            for (String number : all) {
                accessNumbers.add(number);
            }
        }
    }

    static boolean isFavorite(String resDestino) {
        NativeLog.printLog(LOG_PREFIX + "COMPROBAMOS SI ES FAVORITO EL " + resDestino);
        String numero = resDestino;
        if (favorites == null) {
            NativeLog.printLog(LOG_PREFIX + "no hay favoritos");
            return false;
        } else if (numero.startsWith("0034")) { // Para no comparar con el 0034 del numero envampado
            numero = resDestino.substring(4);
        } else if (numero.startsWith("01134")) { // Para no comparar con el 01134 del numero envampado
            numero = resDestino.substring(5);
        }
        for (int i = 0; i < favorites.size(); i++) {
            // Compares against the second field of each pair, ignoring case; the first match
            // returns true.
            if (numero.equalsIgnoreCase(favorites.get(i).second))
                return true;
        }
        return false;
    }

    static boolean isInMask(String destino) {
        if (masks != null) {
            for (int i = 0; i < masks.size(); i++) {
                // Exact, case-insensitive match on the mask phone with no prefix stripping, unlike
                // isFavorite.
                if (masks.get(i).phone.equalsIgnoreCase(destino))
                    return true;
            }
        }
        return false;
    }

    static boolean isFavoriteDestination(String tlf) {
        NativeLog.printLog(LOG_PREFIX + "esta_en_favorito(destino:<" + tlf + ">");
        return false;
    }

    static boolean isWifiConnected(Context context) {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // Only non-loopback addresses without a colon, that is IPv4, lead to the Wi-Fi
                    // check. The SSID check does not depend on which interface matched, so one
                    // connected SSID is enough to return true.
                    if (!inetAddress.isLoopbackAddress() && !inetAddress.getHostAddress().contains(":")) {
                        final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        final WifiInfo connectionInfo = wifiManager != null ? wifiManager.getConnectionInfo() : null;
                        // A real SSID is taken as being connected; with no Wi-Fi it is the placeholder.
                        if (connectionInfo != null && connectionInfo.getSSID() != null && !WifiManager.UNKNOWN_SSID.equals(connectionInfo.getSSID()))
                            return true;
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
            NativeLog.printLog(LOG_PREFIX + "Se produjo una excepcion " + ex);
            return false;
        }
        // Reached when no IPv4 address exists or no check found a known SSID.
        return false;
    }

    static void printFavorites() {
        String resultado = "";
        if(favorites!=null){
            for(int i = 0; i < favorites.size(); i++){
                // Each pair adds "first - second , " to a single log line.
                resultado = resultado.concat(favorites.get(i).first + " - " + favorites.get(i).second + " , ");
            }
        }else{
            NativeLog.printLog(LOG_PREFIX + "numeros_favoritos == NULL");
        }
        // When favorites is null, an empty line is still logged after the warning.
        NativeLog.printLog(LOG_PREFIX + resultado);
    }

    static boolean isNetworkConnected(Context context) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        // False when the service is unavailable or there is no active network, as well as when the
        // active one is not connected.
        return networkInfo != null && networkInfo.isConnected();
    }

    // ================================= mascaras comun
    static boolean readMasks(String contenido) {
        NativeLog.printLog(LOG_PREFIX + "leer_mascaras()");
        int i;
        NodeList nodeList;
        String mascara_actual;

        XMLParser parser = new XMLParser();
        // An unparsable response returns false before masks is touched, so the previous masks stay
        // usable.
        Document doc = parser.getDomElement(contenido);
        if (doc == null) {
            return false;
        }

        // Miramos la etiqueta de error de la respuesta (<error>)
        Element e = (Element) doc.getElementsByTagName("error").item(0);
        if (e == null)
            return false;
        // Any error text containing the character 0 counts as success; anything else logs msgerr,
        // if present, and returns false.
        if (!e.getChildNodes().item(0).getNodeValue().contains("0")) {
            Element er = (Element) doc.getElementsByTagName("msgerr").item(0);
            String errorMsg;
            if (er == null)
                errorMsg = LOG_PREFIX + " e es null cuando vamos a mirar el error";
            else
                errorMsg = LOG_PREFIX + "ERROR EN MASCARAS: " + er.getChildNodes().item(0).getNodeValue();
            NativeLog.printLog(errorMsg);
            return false;
        }

        // A missing <actual> tag also fails the call before the mask list is cleared.
        e = (Element) doc.getElementsByTagName("actual").item(0);
        if (e == null)
            return false;
        // Validamos que ese parse no genera un error
        if (e.getChildNodes().item(0) != null)
            mascara_actual = e.getChildNodes().item(0).getNodeValue();
        else
            mascara_actual = "";

        nodeList = doc.getElementsByTagName("mascara");
        // From here on the previous entries are dropped, and the list holds exactly the <mascara>
        // elements of this response, possibly none.
        if (masks != null)
            masks.clear();
        else
            masks = new ArrayList<>();

        for (i = 0; i < nodeList.getLength(); i++) {
            Element elemento = (Element) nodeList.item(i);
            MaskEntry entrada = new MaskEntry();
            // Each mask takes its phone, type and label from the telefono, tipo and etiqueta child
            // tags.
            entrada.phone = parser.getValue(elemento, "telefono");
            entrada.type = parser.getValue(elemento, "tipo");
            entrada.label = parser.getValue(elemento, "etiqueta");
            masks.add(entrada);
        }
        NativeLog.printLog(LOG_PREFIX + "mascara_actual<" + mascara_actual + ">");
        // currentMask and lastMaskUpdate change only when the whole parse reaches this point.
        currentMask = mascara_actual;
        final Date date = new Date();
        // Locale.UK keeps the digits and separators fixed whatever the device language.
        lastMaskUpdate = new SimpleDateFormat("dd-MM-yyyy , HH:mm:ss", Locale.UK).format(date);
        return true;
    }

    static String getFavoriteName(String numero, Context context) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns "" when favorites are not loaded, are turned off in settings, or no entry
        // matches. The lookup matches on first and returns second.
        if (favorites != null && mPrefs.getBoolean("usar_favoritos", true)) {
            for (int i = 0; i < favorites.size(); i++) {
                StringPair pair = favorites.get(i);
                if (pair.first.equalsIgnoreCase(numero)) {
                    return pair.second;
                }
            }
        }
        return "";
    }

    static String getAccessNumber(Context context) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns "" when nothing was ever stored, unlike setAccessNumber, which stores "0" for an
        // empty number.
        return mPrefs.getString("n_acceso", "");
    }

    static int getOrigin(Context context) {
        // Locate the last used shared preferences
        SharedPreferences prefs = context.getSharedPreferences("login", Context.MODE_PRIVATE);

        try {
            // Defaults to 12 both when the key is missing and when reading it throws, for example
            // when the stored value is not an int.
            return prefs.getInt("origen", 12);
        } catch (Exception e) {
            NativeLog.printLog(LOG_PREFIX + "Excepcion al leer el bd" + e.getMessage());
            e.printStackTrace();
            return 12;
        }
    }

    static boolean isIdentified(Context context) {
        // Locate the last used shared preferences
        SharedPreferences prefs = context.getSharedPreferences("login", Context.MODE_PRIVATE);

        try {
            // Reads the flag written by setIdentifier; false when unset or unreadable.
            return prefs.getBoolean("identificador", false);
        } catch (Exception e) {
            NativeLog.printLog(LOG_PREFIX + "Excepcion al leer el bd" + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    static boolean isRecordingCall(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        try {
            return prefs.getBoolean("grabarllamada", false);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    static String getPhone(Context context) {
        // Locate the last used shared preferences
        SharedPreferences prefs = context.getSharedPreferences("login", Context.MODE_PRIVATE);

        // The phone is stored encrypted; an empty value is returned without decrypting, and any
        // decrypt failure gives "".
        AesCipher cipher = new AesCipher();
        try {
            String movil = prefs.getString("telefono", "");
            if (movil.length() > 0)
                   movil = cipher.decrypt(password, movil);
            return movil;
        } catch (Exception e) {
            NativeLog.printLog(LOG_PREFIX + "Excepcion al leer el movil" + e.getMessage());
            e.printStackTrace();
            return "";
        }
    }

    static String getOperator(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("accesoLocal", Context.MODE_PRIVATE);
        String operador = prefs.getString("operador", "");
        if (operador.length() == 0) {
            // Falls back to a localized resource string when no operator was stored.
            operador = context.getString(R.string.su_operador_minus);
        }
        return operador;
    }

    static String getCountry(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("pais", Context.MODE_PRIVATE);
        String pais = "";
        try {
            // Returns "" both when no country was chosen and when reading fails.
            pais = prefs.getString("paisElegido", "");
            NativeLog.printLog(LOG_PREFIX + "pais elegido = " + pais);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pais;
    }

    static String getPin(Context context) {
        // Locate the last used shared preferences
        SharedPreferences prefs = context.getSharedPreferences("login", Context.MODE_PRIVATE);

        AesCipher cipher = new AesCipher();
        try {
            String pin = prefs.getString("pin", "");
            if (pin.length() > 0)
                pin = cipher.decrypt(password, pin);
            return pin;
        } catch (Exception e) {
            NativeLog.printLog(LOG_PREFIX + "Excepcion al leer el pin" + e.getMessage());
            e.printStackTrace();
            return "";
        }
    }

    static boolean canSeePrices(Context context) {
        SharedPreferences accesoLocal = context.getSharedPreferences("accesoLocal", Context.MODE_PRIVATE);
        try {
            // Missing key means prices are allowed, while a read error yields false.
            return accesoLocal.getBoolean("puede_precios", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    static int getPlatform(Context context) {
        // Locate the last used shared preferences
        SharedPreferences prefs = context.getSharedPreferences("login", Context.MODE_PRIVATE);

        try {
            // Missing key gives -1, but a read error gives 0, so callers see the two cases as
            // different values.
            return prefs.getInt("plataforma", -1);
        } catch (Exception e) {
            NativeLog.printLog(LOG_PREFIX + "Excepcion al leer el tipo de cuenta" + e.getMessage());
            e.printStackTrace();
            return 0;
        }
    }

    static String getToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        // Returned as stored, with no decryption, unlike the user, pin and phone.
        return prefs.getString("token", "");
    }

    static String getUser(Context context) {
        // Locate the last used shared preferences
        SharedPreferences prefs = context.getSharedPreferences("login", Context.MODE_PRIVATE);

        AesCipher cipher = new AesCipher();
        try {
            // Same scheme as getPin and getPhone: an empty value skips decryption, and a failure
            // logs and falls through to "".
            String user = prefs.getString("usuario", "");
            if (user.length() > 0)
                user = cipher.decrypt(password, user);
            return user;
        } catch (Exception e) {
            NativeLog.printLog(LOG_PREFIX + "Excepcion al leer el usuario" + e.getMessage());
            e.printStackTrace();
        }
        return "";
    }
    //============================================================================
}
