package es.dorsatia.llamada;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.fragment.app.n_2;
import androidx.fragment.app.w_2;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.TwoStatePreference;

import app.log.NativeLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings fragment; each instance shows either the whole R.xml.preferences tree or one subtree of
 * it, and reacts to changes in the default shared preferences.
 */
public class ConfiguracionFragment extends androidx.preference.h_2 implements SharedPreferences.OnSharedPreferenceChangeListener {

    ConfiguracionActivity activity;
    SharedPreferences defaultPrefs;
    SharedPreferences loginPrefs;
    /**
     * The leading newline starts every log entry from this class on its own line.
     */
    static String LOG_PREFIX = "\n[ConfiguracionFragment] ";

    public String title = "";
    public String preferenceKey = "";

    PreferenceScreen metodosScreen = null;
    ListPreference nAccesoPref = null;
    ListPreference apiLlamadorPref = null;
    CheckBoxPreference favoritosPref = null;

    @Override
    public void z0()
    {
        super.z0();
    }

    @Override
    public void o0(Bundle savedInstanceState) {
        super.o0(savedInstanceState);
    }


    @Override
    public void K0() {
        super.K0();
        // Registered in P0 and removed here, so changes reach this fragment only between those two
        // calls; the calls must stay paired.
        S1().R().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void P0() {
        super.P0();
        NativeLog.printLog(LOG_PREFIX + "onResume()");
        // activity stays null when W1 found no host.
        if(activity != null) {
            // Only the screen whose title equals R.string.configuracion gets false; every nested
            // screen gets true.
            if(title.equalsIgnoreCase(T().getString(R.string.configuracion)))
                activity.updateToolbar(title, false, preferenceKey);
            else
                activity.updateToolbar(title, true, preferenceKey);
        }
        // metodosScreen is set only when the "opciones_llamada" subtree was built, so other
        // screens skip this block.
        if(metodosScreen != null) {
            // Only value 1 takes the access-number branch; any other value, including the default
            // 0 when unset, takes the callback branch.
            int metodo_llamada = loginPrefs.getInt("metodo_llamada", 0);
            if(metodo_llamada == 1) {
                metodosScreen.N0(Z(R.string.numero_acceso));
                if (nAccesoPref != null)
                    nAccesoPref.D0(true);
                if(apiLlamadorPref != null)
                    apiLlamadorPref.D0(true);
                if(favoritosPref != null)
                    favoritosPref.D0(true);
            } else {
                metodosScreen.N0(Z(R.string.callback));
                if (nAccesoPref != null)
                    nAccesoPref.D0(false);
                if(apiLlamadorPref != null)
                    apiLlamadorPref.D0(false);
                if(favoritosPref != null)
                    favoritosPref.D0(false);
            }
        }
        S1().R().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void W1(Bundle savedInstanceState, String s) {
        // The host must be a ConfiguracionActivity, or the cast throws ClassCastException.
        activity = (ConfiguracionActivity)r();
        NativeLog.printLog(LOG_PREFIX + "onCreatePreferences s:" + s );
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(r());
        // With no host, loginPrefs stays null and no preferences are loaded. P0 still works
        // because metodosScreen also stays null.
        if(activity == null) {
            NativeLog.printLog(LOG_PREFIX + "Hay algun problema, el padre == null");
            return;
        }
        // Mode 0 is MODE_PRIVATE.
        loginPrefs = activity.getSharedPreferences("login", 0);

        // s is the key that h() stores under the PREFERENCE_ROOT argument; null means the
        // top-level screen.
        if(s != null) {
            // Help and recommend screens come from their own XML files; any other key is taken as
            // a subtree of R.xml.preferences.
            if (s.equalsIgnoreCase("menu_ayuda")) {
                O1(R.xml.preferencias_ayuda);
            } else if (s.equalsIgnoreCase("seccion_recomendar")) {
                O1(R.xml.preferencias_recomendar);
            } else {
                e2(R.xml.preferences, s);
            }
            // This is a separate if rather than else-if, so it runs after whichever XML was
            // loaded. Any value starting with "forzar" gives false; anything else, including the
            // default "libre", gives true.
            if (s.equalsIgnoreCase("configuracion_avanzada")) {
                String tipoLlamada = loginPrefs.getString("tipo_metodo_llamada", "libre");
                PreferenceScreen opcionesLlamadas = (PreferenceScreen) e("opciones_llamada");
                if(tipoLlamada.startsWith("forzar")) {
                    opcionesLlamadas.D0(false);
                } else {
                    opcionesLlamadas.D0(true);
                }
            }
            // Stored routing values are 1-based positions kept as strings. For example, stored "1"
            // selects routingEntries[0] and the default "3" selects routingEntries[2], so
            // routingEntries must be at least as long as the largest stored value.
            if (s.equalsIgnoreCase("enrutamiento")) {
                NativeLog.printLog(LOG_PREFIX + "visualiza enrutamiento de telefonos fijo");
                ListPreference lp_tel_fijos = (ListPreference)e("tel_fijos");
                lp_tel_fijos.j1(activity.routingEntries);
                lp_tel_fijos.k1(activity.routingValues);
                lp_tel_fijos.N0(activity.routingEntries[Integer.parseInt(defaultPrefs.getString("tel_fijos", "3"))-1]);
                ListPreference lp_tel_moviles = (ListPreference)e("tel_moviles");
                lp_tel_moviles.j1(activity.routingEntries);
                lp_tel_moviles.k1(activity.routingValues);
                lp_tel_moviles.N0(activity.routingEntries[Integer.parseInt(defaultPrefs.getString("tel_moviles", "3"))-1]);
                ListPreference lp_tel_inteligentes = (ListPreference)e("tel_inteligentes");
                lp_tel_inteligentes.j1(activity.routingEntries);
                lp_tel_inteligentes.k1(activity.routingValues);
                lp_tel_inteligentes.N0(activity.routingEntries[Integer.parseInt(defaultPrefs.getString("tel_inteligentes", "3"))-1]);
                ListPreference lp_tel_internacionales = (ListPreference)e("tel_internacionales");
                lp_tel_internacionales.j1(activity.routingEntries);
                lp_tel_internacionales.k1(activity.routingValues);
                lp_tel_internacionales.N0(activity.routingEntries[Integer.parseInt(defaultPrefs.getString("tel_internacionales", "3"))-1]);
            } else if (s.equalsIgnoreCase("opciones_llamada")) {
                // Visualiza los numeros de acceso
                boolean puede_ver_accesos = false;
                // This is the same "login" file as loginPrefs.
                SharedPreferences prefs = activity.getSharedPreferences("login", 0);
                if(prefs != null)
                    puede_ver_accesos = prefs.getBoolean("puede_ver_accesos", false);
                nAccesoPref = (ListPreference)e("n_acceso");
                if(puede_ver_accesos) {
                    NativeLog.printLog(LOG_PREFIX + "Siiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiii puede ver los numeros de acceso");
                    nAccesoPref.R0(true);
                    if(CallHelper.accessNumbers != null) {
                        // Both lists get one extra first item: the entries get the localised
                        // "aleatorio" label and the values get "0". The remaining access numbers
                        // serve as both label and value, so positions line up. For example,
                        // numbers [A, B] give entries [aleatorio, A, B] and values [0, A, B].
                        List<String> accesos = new ArrayList(CallHelper.accessNumbers);
                        accesos.add(0, T().getString(R.string.aleatorio));
                        List<String> accesos2 = new ArrayList(CallHelper.accessNumbers);
                        accesos2.add(0, "0");
                        String[] comboEntries = accesos.toArray(new String[accesos.size()]);
                        String[] comboValues = accesos2.toArray(new String[accesos2.size()]);
                        nAccesoPref.j1(comboEntries);
                        nAccesoPref.k1(comboValues);
                        String info = (String)nAccesoPref.h1();
                        // "0" is the value of the random choice and is shown as
                        // R.string.solo_aleatorio instead of the raw value.
                        if(info.equalsIgnoreCase("0"))
                            nAccesoPref.N0(Z(R.string.solo_aleatorio));
                        else
                            nAccesoPref.N0(info);
                    } else {
                        NativeLog.printLog(LOG_PREFIX + "No hay numeros de acceso");

                    }
                } else {
                    nAccesoPref.R0(false);
                    NativeLog.printLog(LOG_PREFIX + "Noooooooooooooooooooooooooooooooooooooo puede ver los numeros de acceso");
                }
                // Attached whether or not numbers were loaded; it applies the same "0" check as
                // above to the newly chosen value.
                nAccesoPref.K0(new Preference.d_2() {
                    @Override
                    public boolean a(Preference preference, Object newValue) {
                        if(newValue.toString().equalsIgnoreCase("0")) {
                            nAccesoPref.N0(Z(R.string.solo_aleatorio));
                        } else {
                            nAccesoPref.N0(newValue.toString());
                        }
                        return true;
                    }
                });
                metodosScreen = (PreferenceScreen)e("metodos_llamada");
                apiLlamadorPref = (ListPreference)e("usar_api_llamador");
                String apiLlamador = (String)apiLlamadorPref.f1();
                // Only the text before the first ':' is kept, so "ABC:1" gives "ABC".
                int pos = apiLlamador.indexOf(":");
                apiLlamadorPref.N0(apiLlamador.substring(0, pos));
                apiLlamadorPref.K0(new Preference.d_2() {
                    @Override
                    public boolean a(Preference preference, Object newValue) {
                        // The new value must be a decimal index into R.array.llamadorArray, so "2"
                        // picks the third item. An item with no ':' or with ':' first is used
                        // whole.
                        int num = Integer.parseInt(newValue.toString());
                        NativeLog.printLog(LOG_PREFIX + "NUEVO VALOR <" + newValue.toString() + ">");
                        String candidate = T().getStringArray(R.array.llamadorArray)[num];
                        int pos = candidate.indexOf(":");
                        if (pos > 0) {
                            candidate = candidate.substring(0, pos);
                        }
                        apiLlamadorPref.N0(candidate);
                        return true;
                    }
                });
                favoritosPref = (CheckBoxPreference)e("usar_favoritos");
                // When prices cannot be shown, mostrar_coste gets false.
                if(!CallHelper.canSeePrices(activity)) {
                    CheckBoxPreference mostrar_coste = (CheckBoxPreference)e("mostrar_coste");
                    mostrar_coste.R0(false);
                }
            }
        } else {
            O1(R.xml.preferences);
            Preference identificador = (PreferenceScreen)e("identificador");
            if (identificador != null) {
                boolean puede_identificador = loginPrefs.getBoolean("puede_identificador", false);
                // A user name without "@" always gets true; one containing "@" needs the
                // puede_identificador flag.
                if (puede_identificador || !CallHelper.getUser(activity).contains("@")) {
                    identificador.D0(true);
                } else {
                    identificador.D0(false);
                }
            }
        }
    }

    @Override
    public boolean h(Preference preference) {
        NativeLog.printLog(LOG_PREFIX + "hizo click en:" + preference.H() + "·  class " + preference.getClass().toString());
        // This is an exact class comparison, so subclasses of PreferenceScreen and non-screen
        // preferences fall through. The method still returns true for them.
        if(preference.getClass() == PreferenceScreen.class ) {
            // These keys open a section in the host activity instead of a nested fragment.
            if( preference.H().equalsIgnoreCase("seccion_registro") ||
                preference.H().equalsIgnoreCase("contactos") ||
                preference.H().equalsIgnoreCase("soporte") ||
                preference.H().equalsIgnoreCase("acercade") ||
                preference.H().equalsIgnoreCase("wiki") ||
                preference.H().equalsIgnoreCase("comentarios") ||
                preference.H().equalsIgnoreCase("facebook") ||
                preference.H().equalsIgnoreCase("twitter") ||
                preference.H().equalsIgnoreCase("linkedin") ||
                preference.H().equalsIgnoreCase("googleplus") ||
                preference.H().equalsIgnoreCase("otros") ||

                preference.H().equalsIgnoreCase("metodos_llamada") ||
                preference.H().equalsIgnoreCase("identificador") ||
                preference.H().equalsIgnoreCase("n_mascaras") ) {
                if(activity != null)
                    activity.openSection(preference.H());
            } else {
                // Every other screen opens a new instance rooted at the clicked key; P0 reads
                // title and preferenceKey from it.
                ConfiguracionFragment f = new ConfiguracionFragment();
                f.title = preference.U().toString();
                f.preferenceKey = preference.H();
                Bundle args = new Bundle();
                // This is the argument key PreferenceFragmentCompat reads as its root key.
                args.putString("androidx.preference.PreferenceFragmentCompat.PREFERENCE_ROOT", preference.H());
                f.D1(args);
                n_2 fragmentManager = G();
                if(fragmentManager != null) {
                    w_2 transaction = fragmentManager.l();
                    transaction.n(R.id.content, f, preference.H());
                    transaction.f(preference.H());
                    transaction.g();
                }
            }
        }
        return true;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        NativeLog.printLog(LOG_PREFIX + "onSharedPreferenceChanged key : " + key);
        // The four routing keys show the label of their current value.
        if(key.equalsIgnoreCase("tel_fijos") ||
                key.equalsIgnoreCase("tel_moviles") ||
                key.equalsIgnoreCase("tel_inteligentes") ||
                key.equalsIgnoreCase("tel_internacionales") ) {
            ListPreference pref = (ListPreference)e(key);
            String info = sharedPreferences.getString(key, "");
            NativeLog.printLog(LOG_PREFIX + "onSharedPreferenceChanged (" + key + "), info : " + info);
            pref.N0(pref.f1());
        } else if (key.equalsIgnoreCase("callback") || key.equalsIgnoreCase("numeroacceso")) {
            // callback and numeroacceso each set the other box from the state of the box that
            // changed, so the two keys stay coupled in opposite directions.
            TwoStatePreference callbackPref = (CheckBoxPreference) e("callback");
            TwoStatePreference numaccPref = (CheckBoxPreference) e("numeroacceso");
            if(key.equalsIgnoreCase("callback")) {
                if(callbackPref.X0())
                    numaccPref.Y0(false);
                else
                    numaccPref.Y0(true);
            } else {
                if(numaccPref.X0())
                    callbackPref.Y0(false);
                else
                    callbackPref.Y0(true);
            }
        } else if (key.equals("deteccion_llamada")) {
            // This check uses exact equals, unlike the case-insensitive checks around it.
            TwoStatePreference deteccionLlamada = (CheckBoxPreference) e("deteccion_llamada");
            Context context = activity;
            if(context != null) {
                PackageManager pm = context.getPackageManager();
                // Enables or disables BroadcastLlamadas to follow deteccion_llamada. The state
                // persists across restarts, and DONT_KILL_APP keeps the running process alive
                // while it changes.
                ComponentName componentName = new ComponentName(activity.getApplicationContext(), BroadcastLlamadas.class);
                if (deteccionLlamada.X0()) {
                    NativeLog.printLog(LOG_PREFIX + "ACTIVA el broadcast receiver");
                    pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                } else {
                    NativeLog.printLog(LOG_PREFIX + "DESACTIVA el broadcast receiver");
                    pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                }
            }
        } else if(key.equalsIgnoreCase("n_acceso")) {
            String info = sharedPreferences.getString(key, "");
            NativeLog.printLog(LOG_PREFIX + "n acceso seleccionado " + info);
        } else if(key.equalsIgnoreCase("modo_oscuro")) {
            NativeLog.printLog(LOG_PREFIX + "CAMBIA EL VALOR DEL MODO OSCURO");
            if(activity != null) {
                activity.applyDarkMode();
            }
        } else if(key.equalsIgnoreCase("usar_favoritos")) {
            NativeLog.printLog(LOG_PREFIX + "cambia el valor de favoritos ");
            CheckBoxPreference usar_favoritos = (CheckBoxPreference) e("usar_favoritos");
            if (!usar_favoritos.X0()) {
                NativeLog.printLog(LOG_PREFIX + "Favoritos esta inactivo");
                if(activity != null) {
                    // The host is told only when favourites is turned off.
                    activity.onFavoritesDisabled();
                }
            } else {
                NativeLog.printLog(LOG_PREFIX + "Favoritos esta activo");
            }
        }
    }
}
