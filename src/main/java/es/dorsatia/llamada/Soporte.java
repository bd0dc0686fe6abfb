/*
 * Supplies the support screen's configuration text and reacts to its hidden options. The text
 * gathers the app version, the device, and the account values from CallHelper and the "login"
 * preferences. showNoHiddenOptions stores the "puede_ver_accesos" flag that the settings read.
 */
package es.dorsatia.llamada;

import android.content.SharedPreferences;
import android.os.Build;

import app.log.NativeLog;
import app.log.SupportActivity;

/**
 * The app's support screen: what the support dialog shows and registers (no PIN, no token), and
 * the hidden options of code *7790002*, the access-number list of the settings.
 */
public class Soporte extends SupportActivity {
    static final String LOG_PREFIX = "\n[Soporte] ";

    @Override
    protected String getConfigDump() {
        SharedPreferences login = getSharedPreferences("login", MODE_PRIVATE);
        // One line per field; the PIN and the token are left out.
        return getString(R.string.app_name) + " " + CallHelper.getAppVersion(this)
                + "\nAndroid " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"
                + "\n" + Build.MANUFACTURER + " " + Build.MODEL
                + "\nusuario: " + CallHelper.getUser(this)
                + "\ntelefono: " + CallHelper.getPhone(this)
                + "\npais: " + CallHelper.getCountry(this)
                + "\norigen: " + CallHelper.getOrigin(this) + " plataforma: " + CallHelper.getPlatform(this)
                + "\noperador: " + CallHelper.getOperator(this)
                + "\nmetodo_llamada: " + login.getInt("metodo_llamada", 0) + " (" + login.getString("tipo_metodo_llamada", "") + ")";
    }

    @Override
    public void showNoHiddenOptions() {
        NativeLog.printLog(LOG_PREFIX + "puede_ver_accesos");
        // Whatever the method name suggests, the code sets the flag to true, and nothing here
        // clears it.
        getSharedPreferences("login", MODE_PRIVATE).edit().putBoolean("puede_ver_accesos", true).apply();
    }
}
