/*
 * Shows one settings screen, chosen by the root key passed into onCreatePreferences, and opens
 * nested screens by pushing new instances of itself. A fixed set of keys is handed to the host
 * ConfiguracionActivity instead. onCreatePreferences loads the screen and wires its dependent
 * preferences, and onResume refreshes the toolbar and enables the call options from the "login"
 * preferences. Between onResume and onPause the fragment reacts to changed values: it updates
 * summaries, keeps the callback and access-number boxes opposite, toggles the BroadcastLlamadas
 * receiver, and notifies the host about dark mode and favourites.
 */
package es.dorsatia.llamada;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.TwoStatePreference;

import app.log.NativeLog;

import java.util.ArrayList;
import java.util.List;

public class ConfiguracionFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * This is the host cast in onCreatePreferences and is null when no host was found.
     */
    ConfiguracionActivity activity;
    SharedPreferences defaultPrefs;
    /**
     * The app's private "login" file holds the call method and the per-user permission flags read
     * below.
     */
    SharedPreferences loginPrefs;
    static String LOG_PREFIX = "\n[ConfiguracionFragment] ";

    /**
     * title and preferenceKey are set by the parent instance before it pushes this one; both stay
     * empty on the top screen.
     */
    public String title = "";
    public String preferenceKey = "";

    /**
     * These four are set only while building the "opciones_llamada" screen; on every other screen
     * they stay null, which is why onResume checks them.
     */
    PreferenceScreen metodosScreen = null;
    ListPreference nAccesoPref = null;
    ListPreference apiLlamadorPref = null;
    CheckBoxPreference favoritosPref = null;

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onPause() {
        super.onPause();
        // Registered in onResume and removed here, so changes reach this fragment only between those two
        // calls; the calls must stay paired.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        NativeLog.printLog(LOG_PREFIX + "onResume()");
        // activity stays null when onCreatePreferences found no host.
        if(activity != null) {
            // Only the top configuration screen passes false as the second argument; every
            // sub-screen passes true.
            if(title.equalsIgnoreCase(getResources().getString(R.string.configuracion)))
                activity.updateToolbar(title, false, preferenceKey);
            else
                activity.updateToolbar(title, true, preferenceKey);
        }
        if(metodosScreen != null) {
            // metodo_llamada == 1 selects access-number mode, which shows that label and enables
            // the three dependent options. Any other value, including the default 0, shows
            // callback and disables them.
            int metodo_llamada = loginPrefs.getInt("metodo_llamada", 0);
            if(metodo_llamada == 1) {
                metodosScreen.setSummary(getString(R.string.numero_acceso));
                if (nAccesoPref != null)
                    nAccesoPref.setEnabled(true);
                if(apiLlamadorPref != null)
                    apiLlamadorPref.setEnabled(true);
                if(favoritosPref != null)
                    favoritosPref.setEnabled(true);
            } else {
                metodosScreen.setSummary(getString(R.string.callback));
                if (nAccesoPref != null)
                    nAccesoPref.setEnabled(false);
                if(apiLlamadorPref != null)
                    apiLlamadorPref.setEnabled(false);
                if(favoritosPref != null)
                    favoritosPref.setEnabled(false);
            }
        }
        // The listener is registered only after the screen state has been refreshed above.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String s) {
        activity = (ConfiguracionActivity)getActivity();
        NativeLog.printLog(LOG_PREFIX + "onCreatePreferences s:" + s );
        // defaultPrefs holds the values the preference widgets write, such as the tel_* routes and
        // n_acceso.
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // With no host, loginPrefs stays null and no preferences are loaded. onResume still works
        // because metodosScreen also stays null.
        if(activity == null) {
            NativeLog.printLog(LOG_PREFIX + "Hay algun problema, el padre == null");
            return;
        }
        loginPrefs = activity.getSharedPreferences("login", Context.MODE_PRIVATE);

        // s is the key that onPreferenceTreeClick stores under the PREFERENCE_ROOT argument; null means the
        // top-level screen.
        if(s != null) {
            // The help and recommend screens come from their own XML files; any other key roots
            // the main preferences XML at the screen with that key.
            if (s.equalsIgnoreCase("menu_ayuda")) {
                addPreferencesFromResource(R.xml.preferencias_ayuda);
            } else if (s.equalsIgnoreCase("seccion_recomendar")) {
                addPreferencesFromResource(R.xml.preferencias_recomendar);
            } else {
                setPreferencesFromResource(R.xml.preferences, s);
            }
            if (s.equalsIgnoreCase("configuracion_avanzada")) {
                // A call type starting with "forzar" locks the call options screen, while the
                // default "libre" leaves it enabled.
                String tipoLlamada = loginPrefs.getString("tipo_metodo_llamada", "libre");
                PreferenceScreen opcionesLlamadas = findPreference("opciones_llamada");
                if(tipoLlamada.startsWith("forzar")) {
                    opcionesLlamadas.setEnabled(false);
                } else {
                    opcionesLlamadas.setEnabled(true);
                }
            }
            if (s.equalsIgnoreCase("enrutamiento")) {
                NativeLog.printLog(LOG_PREFIX + "visualiza enrutamiento de telefonos fijo");
                ListPreference lp_tel_fijos = findPreference("tel_fijos");
                lp_tel_fijos.setEntries(activity.routingEntries);
                lp_tel_fijos.setEntryValues(activity.routingValues);
                // The stored value is a 1-based index into routingEntries held as a string, so the
                // default "3" shows routingEntries[2]. It must parse as an integer from 1 to
                // routingEntries.length.
                lp_tel_fijos.setSummary(activity.routingEntries[Integer.parseInt(defaultPrefs.getString("tel_fijos", "3"))-1]);
                ListPreference lp_tel_moviles = findPreference("tel_moviles");
                lp_tel_moviles.setEntries(activity.routingEntries);
                lp_tel_moviles.setEntryValues(activity.routingValues);
                lp_tel_moviles.setSummary(activity.routingEntries[Integer.parseInt(defaultPrefs.getString("tel_moviles", "3"))-1]);
                ListPreference lp_tel_inteligentes = findPreference("tel_inteligentes");
                lp_tel_inteligentes.setEntries(activity.routingEntries);
                lp_tel_inteligentes.setEntryValues(activity.routingValues);
                lp_tel_inteligentes.setSummary(activity.routingEntries[Integer.parseInt(defaultPrefs.getString("tel_inteligentes", "3"))-1]);
                ListPreference lp_tel_internacionales = findPreference("tel_internacionales");
                lp_tel_internacionales.setEntries(activity.routingEntries);
                lp_tel_internacionales.setEntryValues(activity.routingValues);
                lp_tel_internacionales.setSummary(activity.routingEntries[Integer.parseInt(defaultPrefs.getString("tel_internacionales", "3"))-1]);
            } else if (s.equalsIgnoreCase("opciones_llamada")) {
                // Visualiza los numeros de acceso
                boolean puede_ver_accesos = false;
                SharedPreferences prefs = activity.getSharedPreferences("login", Context.MODE_PRIVATE);
                if(prefs != null)
                    puede_ver_accesos = prefs.getBoolean("puede_ver_accesos", false);
                ((TwoStatePreference) findPreference("callback")).setChecked(loginPrefs.getBoolean("callback", false));
                ((TwoStatePreference) findPreference("numeroacceso")).setChecked(!loginPrefs.getBoolean("callback", false));
                nAccesoPref = findPreference("n_acceso");
                if(puede_ver_accesos) {
                    NativeLog.printLog(LOG_PREFIX + "Siiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiii puede ver los numeros de acceso");
                    nAccesoPref.setVisible(true);
                    if(CallHelper.accessNumbers != null) {
                        // The two lists are built in step: the labels start with the localized
                        // "random" text and the values start with "0", so "0" stands for a random
                        // number. For example, access numbers [A, B] give labels [random, A, B]
                        // and values [0, A, B].
                        List<String> accesos = new ArrayList(CallHelper.accessNumbers);
                        accesos.add(0, getResources().getString(R.string.aleatorio));
                        List<String> accesos2 = new ArrayList(CallHelper.accessNumbers);
                        accesos2.add(0, "0");
                        String[] comboEntries = accesos.toArray(new String[accesos.size()]);
                        String[] comboValues = accesos2.toArray(new String[accesos2.size()]);
                        nAccesoPref.setEntries(comboEntries);
                        nAccesoPref.setEntryValues(comboValues);
                        String info = nAccesoPref.getValue();
                        if(info.equalsIgnoreCase("0"))
                            nAccesoPref.setSummary(getString(R.string.solo_aleatorio));
                        else
                            nAccesoPref.setSummary(info);
                    } else {
                        NativeLog.printLog(LOG_PREFIX + "No hay numeros de acceso");

                    }
                } else {
                    nAccesoPref.setVisible(false);
                    NativeLog.printLog(LOG_PREFIX + "Noooooooooooooooooooooooooooooooooooooo puede ver los numeros de acceso");
                }
                // The same summary rule is applied to values picked later; returning true lets the
                // new value be stored.
                nAccesoPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        if(newValue.toString().equalsIgnoreCase("0")) {
                            nAccesoPref.setSummary(getString(R.string.solo_aleatorio));
                        } else {
                            nAccesoPref.setSummary(newValue.toString());
                        }
                        return true;
                    }
                });
                metodosScreen = findPreference("metodos_llamada");
                apiLlamadorPref = findPreference("usar_api_llamador");
                // The entry label is expected to contain ":", and the summary shows only the text
                // before it, so "X: detail" shows "X".
                String apiLlamador = (String)apiLlamadorPref.getEntry();
                int pos = apiLlamador.indexOf(":");
                apiLlamadorPref.setSummary(apiLlamador.substring(0, pos));
                apiLlamadorPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // The stored value is a 0-based index into R.array.llamadorArray. The
                        // summary is the text before the first ":", or the whole item when the
                        // colon is missing or comes first.
                        int num = Integer.parseInt(newValue.toString());
                        NativeLog.printLog(LOG_PREFIX + "NUEVO VALOR <" + newValue.toString() + ">");
                        String candidate = getResources().getStringArray(R.array.llamadorArray)[num];
                        int pos = candidate.indexOf(":");
                        if (pos > 0) {
                            candidate = candidate.substring(0, pos);
                        }
                        apiLlamadorPref.setSummary(candidate);
                        return true;
                    }
                });
                favoritosPref = findPreference("usar_favoritos");
                // The cost checkbox is hidden from users that CallHelper does not allow to see
                // prices.
                if(!CallHelper.canSeePrices(activity)) {
                    CheckBoxPreference mostrar_coste = findPreference("mostrar_coste");
                    mostrar_coste.setVisible(false);
                }
            }
        } else {
            addPreferencesFromResource(R.xml.preferences);
            Preference identificador = (PreferenceScreen)findPreference("identificador");
            if (identificador != null) {
                boolean puede_identificador = loginPrefs.getBoolean("puede_identificador", false);
                // Identification is enabled for users with the puede_identificador flag or for
                // user names without "@".
                if (puede_identificador || !CallHelper.getUser(activity).contains("@")) {
                    identificador.setEnabled(true);
                } else {
                    identificador.setEnabled(false);
                }
            }
        }
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        NativeLog.printLog(LOG_PREFIX + "hizo click en:" + preference.getKey() + "·  class " + preference.getClass().toString());
        // The exact class check means only plain PreferenceScreen items are routed. Returning true
        // for every click marks it as handled, so the default navigation never runs.
        if(preference.getClass() == PreferenceScreen.class ) {
            // These keys are opened by the host activity instead of a nested fragment.
            if( preference.getKey().equalsIgnoreCase("seccion_registro") ||
                preference.getKey().equalsIgnoreCase("contactos") ||
                preference.getKey().equalsIgnoreCase("soporte") ||
                preference.getKey().equalsIgnoreCase("acercade") ||
                preference.getKey().equalsIgnoreCase("wiki") ||
                preference.getKey().equalsIgnoreCase("comentarios") ||
                preference.getKey().equalsIgnoreCase("facebook") ||
                preference.getKey().equalsIgnoreCase("twitter") ||
                preference.getKey().equalsIgnoreCase("linkedin") ||
                preference.getKey().equalsIgnoreCase("googleplus") ||
                preference.getKey().equalsIgnoreCase("otros") ||

                preference.getKey().equalsIgnoreCase("metodos_llamada") ||
                preference.getKey().equalsIgnoreCase("identificador") ||
                preference.getKey().equalsIgnoreCase("n_mascaras") ) {
                if(activity != null)
                    activity.openSection(preference.getKey());
            } else {
                // Every other screen opens a new instance rooted at the clicked key; onResume reads
                // title and preferenceKey from it.
                ConfiguracionFragment f = new ConfiguracionFragment();
                f.title = preference.getTitle().toString();
                f.preferenceKey = preference.getKey();
                Bundle args = new Bundle();
                // PreferenceFragmentCompat reads this argument as the root key, and it reaches the
                // new instance's onCreatePreferences as s.
                args.putString("androidx.preference.PreferenceFragmentCompat.PREFERENCE_ROOT", preference.getKey());
                f.setArguments(args);
                FragmentManager fragmentManager = getFragmentManager();
                if(fragmentManager != null) {
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    // Adding to the back stack lets Back return to this screen, whose onResume
                    // then restores its toolbar and listener.
                    transaction.replace(R.id.content, f, preference.getKey());
                    transaction.addToBackStack(preference.getKey());
                    transaction.commit();
                }
            }
        }
        return true;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        NativeLog.printLog(LOG_PREFIX + "onSharedPreferenceChanged key : " + key);
        if(key.equalsIgnoreCase("tel_fijos") ||
                key.equalsIgnoreCase("tel_moviles") ||
                key.equalsIgnoreCase("tel_inteligentes") ||
                key.equalsIgnoreCase("tel_internacionales") ) {
            ListPreference pref = findPreference(key);
            String info = sharedPreferences.getString(key, "");
            NativeLog.printLog(LOG_PREFIX + "onSharedPreferenceChanged (" + key + "), info : " + info);
            // The summary shows the label of the newly stored value; only the routing screen holds
            // these four keys.
            pref.setSummary(pref.getEntry());
        } else if (key.equalsIgnoreCase("callback") || key.equalsIgnoreCase("numeroacceso")) {
            TwoStatePreference callbackPref = (CheckBoxPreference) findPreference("callback");
            TwoStatePreference numaccPref = (CheckBoxPreference) findPreference("numeroacceso");
            // Setting the other box changes its key and runs this method again. That nested run
            // finds the pair already opposite, so the exchange settles after one round.
            if(key.equalsIgnoreCase("callback")) {
                if(callbackPref.isChecked())
                    numaccPref.setChecked(false);
                else
                    numaccPref.setChecked(true);
            } else {
                if(numaccPref.isChecked())
                    callbackPref.setChecked(false);
                else
                    callbackPref.setChecked(true);
            }
            // The chosen mode is applied through CallHelper: callback directly, or the stored
            // access number, where the default "0" means random.
            if (callbackPref.isChecked())
                CallHelper.switchToCallback(activity);
            else
                CallHelper.setAccessNumber(activity, sharedPreferences.getString("n_acceso", "0"));
        } else if (key.equals("deteccion_llamada")) {
            TwoStatePreference deteccionLlamada = (CheckBoxPreference) findPreference("deteccion_llamada");
            Context context = activity;
            if(context != null) {
                PackageManager pm = context.getPackageManager();
                // Toggling the receiver component in PackageManager persists across restarts, and
                // DONT_KILL_APP keeps the running process alive.
                ComponentName componentName = new ComponentName(activity.getApplicationContext(), BroadcastLlamadas.class);
                if (deteccionLlamada.isChecked()) {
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
            CheckBoxPreference usar_favoritos = findPreference("usar_favoritos");
            // Only switching favourites off notifies the host; switching them on is just logged.
            if (!usar_favoritos.isChecked()) {
                NativeLog.printLog(LOG_PREFIX + "Favoritos esta inactivo");
                if(activity != null) {
                    activity.onFavoritesDisabled();
                }
            } else {
                NativeLog.printLog(LOG_PREFIX + "Favoritos esta activo");
            }
        }
    }
}
