/*
 * Static helpers share process-wide state and read or write settings in the "login",
 * "accesoLocal", "pais" and default SharedPreferences. Stored user, pin and phone are decrypted
 * with AesCipher under one shared key, and any failure falls back to an empty string. Favourites,
 * access numbers and masks are kept in static lists. cargar_favoritos, cargar_numeros_acceso and
 * leer_mascara fill those lists, and obtener_acceso_directo, comprobar_si_es_favorito and
 * es_mascara read them, so those lookups answer empty or false until the matching loader has run.
 * Other helpers check connectivity, switch the call method between callback and access number, and
 * delete the stored call logs.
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

import contactos.dorsatia.es.android_contactos.AesCipher;
import es.dorsatia.android_ayuda.manda_printf;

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
import org.w3c.dom.NodeList;

/**
 * Métodos comunes que se pueden utilizar desde cualquier clase de la aplicación, accediendo a las
 * preferencias guardadas a través del contexto que se les indica.
 */

@SuppressWarnings("ALL")
public class Comun {
    /**
     * Prefix for every log line from this class.
     */
    static String TAG = "\n[Comun] ";
    /**
     * Key passed to AesCipher.decrypt for the usuario, pin and telefono entries of the login
     * preferences.
     */
    static String password = "PLACEHOLDER_PASSWORD";

    static String fichero_mascaras = "mascaras";
    /**
     * Name of the file under the app's files directory that borrar_favoritos deletes.
     */
    static String log_llamadas = "log_llamadas";
    /**
     * Name of the second file that borrar_favoritos deletes from the files directory.
     */
    static String log_llamadas_antiguo = "log_llamadas_antiguo";
    /**
     * Set by leer_mascara from the text of <actual>, or to "" when that element has no child.
     */
    static String mascara_actual;
    /**
     * Time of the last successful leer_mascara, formatted as dd-MM-yyyy , HH:mm:ss; it stays ""
     * until then.
     */
    static String mascaras_actualizadas = "";

    static long ultimavez_mascara;
    /**
     * Rebuilt by each cargar_favoritos call. first is the key that obtener_acceso_directo matches,
     * and second is the number that comprobar_si_es_favorito matches. It is null before the first
     * load.
     */
    static ArrayList<StringPair> numeros_favoritos;     //cargamos los numeros de favoritos
    /**
     * Replaced only when the stored list is non-empty; otherwise it keeps its earlier value, which
     * may be null.
     */
    static ArrayList<String> accesos_locales;               //cargamos los numeros de acceso
    /**
     * Cleared and refilled in place by leer_mascara, so references already held see the new
     * contents.
     */
    static ArrayList<MaskEntry> listado_mascaras;            //Mascaras a las que se puede llamar

    static boolean necesita_refrescar;
    static boolean refrescando_informacion;
    static ListadoLlamadas contador_llamadas;
    static ListadoLlamadas log_generado;

    /**
     * True only when an active network exists and reports itself connected; false when the
     * ConnectivityManager service is unavailable.
     */
    static boolean isNetworkAvailable(Context ctx)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = null;
        if (connectivityManager != null)
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * An empty stored value is returned without calling decrypt. A decryption exception also
     * returns "", so callers cannot tell a missing value from an unreadable one.
     */
    static String obtener_usuario(Context context)
    {
        SharedPreferences settings = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        AesCipher sc = new AesCipher();
        try {
            String des_msg="";
            String em_msg = settings.getString("usuario", "");
            if(em_msg.length()>0)
               des_msg = sc.decrypt(password, em_msg);
            else
                des_msg=em_msg;
            return des_msg;
        } catch (Exception e) {
            manda_printf.manda_printf(TAG + "Excepcion al leer el usuario" + e.getMessage());
            e.printStackTrace();
            return "";

        }
    }

    /**
     * Same read, decrypt and fallback pattern as obtener_usuario, applied to the "pin" entry.
     */
    static String obtener_pin(Context context)
    {
        SharedPreferences settings = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        AesCipher sc = new AesCipher();
        try {

            String des_msg="";
            String em_msg = settings.getString("pin", "");
            if(em_msg.length()>0)
                des_msg = sc.decrypt(password, em_msg);
            else
                des_msg=em_msg;
            return des_msg;

        } catch (Exception e) {
            manda_printf.manda_printf(TAG + "Excepcion al leer el pin" + e.getMessage());
            e.printStackTrace();
            return "";

        }

    }

    /**
     * Same pattern for the "telefono" entry; an exception also yields "".
     */
    static String obtener_movil(Context context) {
        SharedPreferences settings = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        AesCipher sc = new AesCipher();
        try {

            String des_msg="";
            String em_msg = settings.getString("telefono", "");
            if(em_msg.length()>0)
                des_msg = sc.decrypt(password, em_msg);
            else
                des_msg=em_msg;
            return des_msg;

        } catch (Exception e) {
            manda_printf.manda_printf(TAG + "Excepcion al leer el movil" + e.getMessage());
            e.printStackTrace();
            return "";

        }


    }
    /**
     * Returns 12 both when "origen" is absent and when reading it throws, for example
     * ClassCastException if it was stored with another type.
     */
    static int obtener_bd(Context context)
    {
        SharedPreferences settings = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        try {
            return settings.getInt("origen", 12);

        } catch (Exception e) {
            manda_printf.manda_printf(TAG + "Excepcion al leer el bd" + e.getMessage());
            e.printStackTrace();
            return 12;

        }
    }

    /**
     * The identifier flag defaults to false when it was never written or cannot be read as a
     * boolean.
     */
    static boolean obtener_estado_identificador(Context contexto)
    {
        SharedPreferences settings = contexto.getSharedPreferences("login", Context.MODE_PRIVATE);
        try {
            return settings.getBoolean("identificador", false);

        } catch (Exception e) {
            manda_printf.manda_printf(TAG + "Excepcion al leer el bd" + e.getMessage());
            e.printStackTrace();
            return false;

        }
    }

    /**
     * apply() writes to disk asynchronously, but the in-memory value is updated at once, so a
     * following obtener_estado_identificador already sees it.
     */
    static void cambiar_estado_identificador(boolean nuevo,Context contexto)
    {
        SharedPreferences settings = contexto.getSharedPreferences("login", Context.MODE_PRIVATE);
        SharedPreferences.Editor editorPrefs = settings.edit();

        try {
            editorPrefs.putBoolean("identificador", nuevo);
            editorPrefs.apply();
        }
        catch (Exception e) {
            manda_printf.manda_printf(TAG + "Excepcion al leer el identificador" + e.getMessage());
            e.printStackTrace();

        }

    }

    /**
     * Gives -1 when "plataforma" is absent but 0 when reading it throws, so the two cases return
     * different values.
     */
    static int obtener_tipo_cuenta(Context context)
    {
        SharedPreferences settings = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        try {
            return settings.getInt("plataforma", -1);

        } catch (Exception e) {
            manda_printf.manda_printf(TAG + "Excepcion al leer el tipo de cuenta" + e.getMessage());
            e.printStackTrace();
            return 0;

        }

    }
    /**
     * Example: versionName "2.3" and versionCode 41 give "version=2.3.41". If the package lookup
     * fails, both keep their defaults and the result is "version=.0".
     */
    static String obtener_version_app(Context c)
    {
        String vn="";int vc=0;
        try {
            vn = c.getApplicationContext().getPackageManager().getPackageInfo(c.getApplicationContext().getPackageName(), 0).versionName;
            vc = c.getApplicationContext().getPackageManager().getPackageInfo(c.getApplicationContext().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "version="+vn+"."+vc;
    }
    /**
     * Returns "" when no country was stored or the read throws.
     */
    static String obtener_pais(Context context)
    {
        String pais="";
        SharedPreferences settings = context.getSharedPreferences("pais", Context.MODE_PRIVATE);
        try {
            pais = settings.getString("paisElegido", "");
            manda_printf.manda_printf(TAG+"pais elegido = "+pais);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return pais;
    }

    /**
     * Stored format is newline-separated records, each "first<TAB>second"; extra tab fields are
     * ignored. Example: "a\t91\nb\t93" loads (a,91) and (b,93). Each non-empty record needs a tab,
     * because otherwise socios[1] throws ArrayIndexOutOfBoundsException.
     */
    static void cargar_favoritos(Context contexto)
    {
        manda_printf.manda_printf(TAG + "cargar_favoritos()");
        // The list is recreated before the preference is read, so an empty preference leaves an
        // empty but non-null list.
        numeros_favoritos = new ArrayList<>(10);
        SharedPreferences settings = contexto.getSharedPreferences("accesoLocal", Context.MODE_PRIVATE);
        String s = settings.getString("total_favoritos", "");
        // A value made only of whitespace counts as having no favourites.
        s = s.trim();
        if(s.length()==0)
        {
            manda_printf.manda_printf(TAG + "No habia favoritos antiguos");
            return;
        }
        String[] bloques = s.split("\n");

        String log="";
        for (String b : bloques) {
            log = log.concat("<" + b + ">");
            if (b.length() == 0) continue;
            String[] socios = b.split("\t");
            numeros_favoritos.add(new StringPair(socios[0], socios[1]));
        }
        manda_printf.manda_printf(TAG+log);
    }
    /**
     * Returns second of the first entry whose first matches numero, ignoring case. Returns "" when
     * favourites are not loaded, when usar_favoritos (default true) is off, or when nothing
     * matches.
     */
    static String obtener_acceso_directo(String numero,Context contexto)
    {
        SharedPreferences default_preferencias = PreferenceManager.getDefaultSharedPreferences(contexto);
        boolean favoritos_activos = default_preferencias.getBoolean("usar_favoritos", true);

        if(numeros_favoritos==null || !favoritos_activos) return "";

        for(int c=0;c<numeros_favoritos.size();c++) {
            StringPair binfo = numeros_favoritos.get(c);
            if (binfo.first.equalsIgnoreCase(numero)) {
                return binfo.second;
            }
        }
        return "";
    }
    /**
     * Defaults to true when the key is absent, but gives false when reading it throws.
     */
    static boolean obtener_puede_precios(Context contexto)
    {
        SharedPreferences settings = contexto.getSharedPreferences("accesoLocal", Context.MODE_PRIVATE);
        try {
            return settings.getBoolean("puede_precios", true);

        } catch (Exception e) {
            e.printStackTrace();
            return false;

        }
    }


    /**
     * Splits a comma-separated list. "elementos" only sets the initial capacity, not the number of
     * entries. Example: "900,901" gives [900, 901]; an empty middle field such as ",," adds "".
     */
    static void cargar_numeros_acceso(Context contexto)
    {
        manda_printf.manda_printf(TAG + "cargar_numeros_acceso()");
        SharedPreferences settings = contexto.getSharedPreferences("accesoLocal", Context.MODE_PRIVATE);
        String s = settings.getString("total_numeros", "");
        // An empty stored list returns early and leaves accesos_locales as it was.
        if(s.length()==0)
        {
            return;
        }
        int elementos =settings.getInt("elementos",0);
        String[] numeros = s.split(",");
        accesos_locales = new ArrayList<>(elementos);
        for(String n:numeros) {
            accesos_locales.add(n);
        }
        return;
    }
    /**
     * Defaults to false when never set or unreadable.
     */
    static boolean obtener_grabar_llamada(Context contexto)
    {
        SharedPreferences settings = contexto.getSharedPreferences("login", Context.MODE_PRIVATE);
        try {
            return settings.getBoolean("grabarllamada", false);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Deletes both log files if present and removes the two favourites keys from "accesoLocal". It
     * then reloads, which leaves numeros_favoritos as an empty list.
     */
    static void borrar_favoritos(Context contexto)
    {
        String path = contexto.getFilesDir().getAbsolutePath() + File.separator;
        File fichero = new File(path+log_llamadas);
        if(fichero.exists())
        {
            boolean borrado = fichero.delete();
            if(!borrado) manda_printf.manda_printf(TAG+"No se pudo borrar "+log_llamadas);
        }
        else
            manda_printf.manda_printf(TAG+"No se borra porque el fichero "+path+log_llamadas+" no existe");

        fichero = new File(path+log_llamadas_antiguo);
        if(fichero.exists())
        {
            boolean borrado = fichero.delete();
            if(!borrado) manda_printf.manda_printf(TAG+"No se pudo borrar "+log_llamadas_antiguo);
        }
        else
            manda_printf.manda_printf(TAG+"No se borra porque el fichero "+path+log_llamadas_antiguo+" no existe");


        SharedPreferences settings = contexto.getSharedPreferences("accesoLocal", Context.MODE_PRIVATE);
        SharedPreferences.Editor editorPrefs = settings.edit();
        editorPrefs.remove("total_favoritos");
        editorPrefs.remove("nfavoritos");
        editorPrefs.apply();
        // The reload sees the removed key at once, because apply() updates the in-memory
        // preferences before it writes to disk.
        Comun.cargar_favoritos(contexto);
    }


    /**
     * True when any non-loopback IPv4 address exists and WifiManager reports a real SSID.
     * Addresses containing ':' are taken as IPv6 and skipped.
     */
    static boolean hay_wifi(Context contexto)
    {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // The SSID check uses WifiManager's current connection, not the interface the
                    // address came from. It runs for each qualifying address, and the method
                    // returns at the first success.
                    if (!inetAddress.isLoopbackAddress() && !inetAddress.getHostAddress().contains(":")) {
                        // hay una direccion IPv4 no local: se comprueba si la conexion es wifi
                        WifiManager wifiManager = (WifiManager) contexto.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        WifiInfo wifiInfo = null;
                        if (wifiManager != null) {
                            wifiInfo = wifiManager.getConnectionInfo();
                        }

                        if (wifiInfo != null) {
                            // getSSID reports the UNKNOWN_SSID constant when no SSID is available,
                            // so that value counts as no wifi.
                            if (wifiInfo.getSSID() != null && !WifiManager.UNKNOWN_SSID.equals(wifiInfo.getSSID())) {
                                return true;
                            }
                        }
                    }
                }
            }

        } catch (SocketException e) {
            // If the interfaces cannot be listed, the method ends up returning false.
            e.printStackTrace();
            manda_printf.manda_printf(TAG+"Se produjo una excepcion "+e);
        }
        return false;
    }

    /**
     * Returns false when favourites are not loaded. Otherwise it strips a leading "0034" (4
     * characters), or else "01134" (5 characters), before comparing. Example: "0034600111222"
     * becomes "600111222".
     */
    static boolean comprobar_si_es_favorito(String numero)
    {

        manda_printf.manda_printf(TAG+"COMPROBAMOS SI ES FAVORITO EL "+numero);

        if(numeros_favoritos==null)
        {
            manda_printf.manda_printf(TAG+"no hay favoritos");
            return false;
        }
        if(numero.startsWith("0034"))
            numero = numero.substring(4);
        else
            if(numero.startsWith("01134"))
                numero = numero.substring(5);

        for(int c=0;c<numeros_favoritos.size();c++) {
            // Matches against second, the stored number, not against the key in first.
            if (numero.equalsIgnoreCase(numeros_favoritos.get(c).second))
                return true;
        }
        return false;
    }

    /**
     * An empty stored operator falls back to the su_operador_minus string resource.
     */
    static String obtener_operador_movil(Context contexto)
    {
        SharedPreferences settings = contexto.getSharedPreferences("accesoLocal", Context.MODE_PRIVATE);
        String op = settings.getString("operador", "");
        if(op.length()==0) return contexto.getString(R.string.su_operador_minus);
        else return op;
    }

    /**
     * Logs each favourite as "first - second , " on one line, or a note when the list is null.
     */
    static void imprimir_favoritos()
    {
        String r="";
        if(Comun.numeros_favoritos!=null)
        {
            for (int cont = 0; cont < Comun.numeros_favoritos.size(); cont++) {
                StringPair binfo = Comun.numeros_favoritos.get(cont);
                r = r.concat(binfo.first + " - " + binfo.second + " , ");
            }
        }
        else
            manda_printf.manda_printf(TAG + "numeros_favoritos == NULL");

        manda_printf.manda_printf(TAG + r);
    }

    /**
     * Returns true only when <error> holds a "0". On success it refills listado_mascaras from
     * every <mascara> element, sets mascara_actual and stamps mascaras_actualizadas. Each false
     * return leaves those three values unchanged.
     */
    static boolean leer_mascara(String response)
    {
        manda_printf.manda_printf(TAG+"leer_mascaras()");

        XMLParser parser = new XMLParser();
        Document doc = parser.getDomElement(response); // getting DOM element

        if(doc==null)
            return false;

        // A document with no <error> element returns false.
        Element e = (Element)doc.getElementsByTagName("error").item(0);
        if(e==null)
            return false;

        // The success test is a substring check for "0" on the first child's value.
        if(e.getChildNodes().item(0).getNodeValue().contains("0"))
        {
            e = (Element)doc.getElementsByTagName("actual").item(0);
            if(e==null)
                return false;

            String actual="";

            if(e.getChildNodes().item(0)!=null)
                actual = e.getChildNodes().item(0).getNodeValue();

            NodeList nl = doc.getElementsByTagName("mascara");
            if(listado_mascaras!=null)
                listado_mascaras.clear();
            else
                listado_mascaras = new ArrayList<>();

            // Each entry takes its telefono, tipo and etiqueta from child elements through
            // parser.getValue.
            for(int cont=0;cont<nl.getLength();cont++)
            {
                e = (Element)nl.item(cont);
                MaskEntry nuevo = new MaskEntry();
                nuevo.phone = parser.getValue(e,"telefono");
                nuevo.type = parser.getValue(e,"tipo");
                nuevo.label = parser.getValue(e,"etiqueta");
                listado_mascaras.add(nuevo);
            }
            manda_printf.manda_printf(TAG+"mascara_actual<"+actual+">");
            mascara_actual=actual;
            Date d = new Date();
            // Locale.UK pins how the digits are formatted, whatever the device locale.
            mascaras_actualizadas = new SimpleDateFormat("dd-MM-yyyy , HH:mm:ss", Locale.UK).format(d);
        }
        else
        {
            // On failure the <msgerr> text is only logged; the result is false whether or not that
            // element exists.
            e = (Element)doc.getElementsByTagName("msgerr").item(0);
            if(e==null)
            {
                manda_printf.manda_printf(TAG+" e es null cuando vamos a mirar el error");
                return false;
            }
            String error = e.getChildNodes().item(0).getNodeValue();
            manda_printf.manda_printf(TAG+"ERROR EN MASCARAS: "+error);
            return false;
        }
        return true;
    }

    /**
     * Exact phone match, ignoring case; false before the first successful leer_mascara.
     */
    static boolean es_mascara(String numero)
    {
        if(listado_mascaras==null)
            return false;
        for(int c=0;c<listado_mascaras.size();c++)
        {
            if(listado_mascaras.get(c).phone.equalsIgnoreCase(numero))
                return true;
        }
        return false;
    }

    /**
     * True only when metodo_llamada is 1, usar_favoritos is on (default true) and n_acceso equals
     * "0" (default "0"). Example: 1, true, "0" gives true; any other fixed access number gives
     * false.
     */
    static boolean puede_favoritos(Context c)
    {
        SharedPreferences login = c.getSharedPreferences("login",Context.MODE_PRIVATE);
        SharedPreferences default_preference = PreferenceManager.getDefaultSharedPreferences(c);
        String acceso_fija = default_preference.getString("n_acceso", "0");
        boolean usar_favoritos = default_preference.getBoolean("usar_favoritos", true);
        int metodo_llamada = login.getInt("metodo_llamada",0);

        manda_printf.manda_printf(TAG+"puede_favoritos() acceso_fijado<"+acceso_fija+"> usar_favoritos<"+usar_favoritos+"> metodo_llamada<"+metodo_llamada+"> Esperamos...(0, true, 1)");
        if(metodo_llamada!=1) return false;
        if(!usar_favoritos) return false;
        if(acceso_fija.equalsIgnoreCase("0")) return true;
        return false;
    }

    /**
     * Setting metodo_llamada to 2 makes puede_favoritos return false from then on.
     */
    static void cambiar_callback(Context c)
    {
        manda_printf.manda_printf(TAG+"CAMBIAMOS A CALLBACK");
        SharedPreferences settings = c.getSharedPreferences("login", Context.MODE_PRIVATE);
        SharedPreferences.Editor editorPrefs = settings.edit();
        editorPrefs.putBoolean("callback", true);
        editorPrefs.putInt("metodo_llamada",2);
        editorPrefs.apply();
    }

    /**
     * An empty access number is stored as "0", which puede_favoritos treats as no fixed access.
     * The default and "login" preferences are edited and applied separately.
     */
    static void cambiar_nacceso(Context c,String acceso_fijo)
    {
        manda_printf.manda_printf(TAG+"CAMBIAMOS A NUMERO DE ACCESO (acceso fijo <"+acceso_fijo+">)");
        SharedPreferences default_preference = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = default_preference.edit();
        if(acceso_fijo.length()==0)
            editor.putString("n_acceso", "0");
        else
            editor.putString("n_acceso", acceso_fijo);
        editor.apply();
        SharedPreferences settings = c.getSharedPreferences("login", Context.MODE_PRIVATE);
        SharedPreferences.Editor editorPrefs = settings.edit();
        editorPrefs.putBoolean("callback", false);
        editorPrefs.putInt("metodo_llamada",1);
        editorPrefs.apply();
    }

    /**
     * Returns "" when never set, while puede_favoritos reads the same key with "0" as its default.
     */
    static String obtener_acceso_fijo(Context context)
    {
        SharedPreferences default_preference = PreferenceManager.getDefaultSharedPreferences(context);
        return default_preference.getString("n_acceso","");
    }

    static boolean esta_en_favorito(String destino) {
        manda_printf.manda_printf(TAG + "esta_en_favorito(destino:<" + destino + ">");
        return false;
    }

    /**
     * Returns "" when no token is stored; an empty token is what CambiarIdentificador refuses to
     * send.
     */
    static String obtener_token(Context context)
    {
        SharedPreferences settings = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        return settings.getString("token","");
    }

}
