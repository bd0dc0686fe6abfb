/*
 * Logs in through ActivarTask with the typed user and password, the phone's own line number when
 * it can be read, and the country from CallHelper. ActivarTask answers through onResult: success
 * closes the screen with RESULT_OK, failure keeps it open with a toast. Logging out removes the
 * stored access keys and recreates the screen without the user.
 */
package es.dorsatia.llamada;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import app.log.NativeLog;
import common.ResultListener;
import es.dorsatia.android_ayuda.RegistroPadre;

/**
 * Login screen: activates the user and password (the account PIN) against the server through
 * ActivarTask, and returns RESULT_OK only once the activation succeeded. With the extra "usuario"
 * it shows the logged-in user, who can log out.
 */
public class RegistroActivity extends RegistroPadre implements ResultListener {
    static final String LOG_PREFIX = "\n[RegistroActivity] ";

    @Override
    protected void onCreate(Bundle saved) {
        // Filled in before super.onCreate, as is the theme passed to guardar_estilo.
        version = CallHelper.getAppVersion(this);
        boolean modo_oscuro = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("modo_oscuro", false);
        guardar_estilo(modo_oscuro ? R.style.Tema_Dark_simple : R.style.Tema_Light_simple);
        super.onCreate(saved);
    }

    @Override
    protected void operaciones_login(String usuario, String contrasena) {
        // Stays empty when the device gives no number or the permission to read it is missing.
        String telefono = "";
        try {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null && tm.getLine1Number() != null) telefono = tm.getLine1Number();
        } catch (SecurityException e) {
            NativeLog.printLog(LOG_PREFIX + "sin permiso para leer el telefono");
        }
        NativeLog.printLog(LOG_PREFIX + "activamos <" + usuario + "> telefono <" + telefono + ">");
        // Argument order: user, password, phone, country.
        new ActivarTask(this, "activar", "").execute(usuario, contrasena, telefono, CallHelper.getCountry(this));
    }

    @Override
    protected void borrar_datos() {
        NativeLog.printLog(LOG_PREFIX + "borramos los datos de acceso");
        // Removes only the four access keys; other "login" settings, such as the debug ones, stay.
        getSharedPreferences("login", MODE_PRIVATE).edit()
                .remove("usuario").remove("pin").remove("telefono").remove("registrado").apply();
        // recreate reuses this intent, so the extra is removed first or the recreated screen would
        // still show the old user.
        getIntent().removeExtra("usuario");
        recreate();
    }

    @Override
    public void onResult(boolean status, String response) {
        NativeLog.printLog(LOG_PREFIX + "onResult " + status + " " + response);
        if (status) {
            setResult(RESULT_OK);
            finish();
        } else {
            // Falls back to the generic activation error when the server gave no text.
            Toast.makeText(this, response.length() > 0 ? response : getString(R.string.error_activacion), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResultNotified(boolean status, String response) {
        // Only logged; the login result comes through onResult.
        NativeLog.printLog(LOG_PREFIX + "onResultNotified " + status + " " + response);
    }
}
