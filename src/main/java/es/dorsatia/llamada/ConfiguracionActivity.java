/*
 * Hosts ConfiguracionFragment, which calls back into updateToolbar, openSection, applyDarkMode and
 * onFavoritesDisabled. openSection maps a preference key to a screen, a dialog or a web page. The
 * caller-id change runs CambiarIdentificador, whose answer arrives at onResultNotified and is
 * stored through CallHelper.
 */
package es.dorsatia.llamada;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.log.NativeLog;

import common.ResultListener;

import es.dorsatia.android_ayuda.Comentarios;

/**
 * Settings tab: hosts ConfiguracionFragment in R.id.content, keeps the toolbar in step with the
 * screen shown, and opens the sections that the preferences name.
 */
public class ConfiguracionActivity extends AppCompatActivity implements ResultListener {
    static String LOG_PREFIX = "\n[ConfiguracionActivity] ";

    /**
     * Labels and values of the routing choices: "1" through the app, "2" through the phone, "3" ask.
     */
    String[] routingEntries;
    /**
     * Parallel to routingEntries: the label at index i goes with the value at index i.
     */
    String[] routingValues;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        boolean modo_oscuro = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("modo_oscuro", false);
        // Theme before super.onCreate so the content view inflates with it.
        setTheme(modo_oscuro ? R.style.Tema_Dark : R.style.Tema_Light);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.configuracion);
        routingEntries = getResources().getStringArray(R.array.enrutamiento_entradas);
        routingValues = getResources().getStringArray(R.array.enrutamiento_valores);

        // Only on first creation: after a recreate the fragment manager restores the fragment
        // already there, and adding another would duplicate it.
        if (savedInstanceState == null) {
            ConfiguracionFragment fragment = new ConfiguracionFragment();
            fragment.title = getString(R.string.configuracion);
            getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
        }
    }

    /**
     * key is only logged; the title and the Up arrow are what change.
     */
    void updateToolbar(String title, boolean showUp, String key) {
        NativeLog.printLog(LOG_PREFIX + "updateToolbar(" + title + ", " + showUp + ", " + key + ")");
        setTitle(title);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(showUp);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up returns to the previous preference screen; with an empty back stack the pop does
        // nothing and the activity stays.
        getSupportFragmentManager().popBackStack();
        return true;
    }

    void openSection(String key) {
        NativeLog.printLog(LOG_PREFIX + "openSection(" + key + ")");
        String user = CallHelper.getUser(this);
        Intent intent;
        if (key.equalsIgnoreCase("seccion_registro")) {
            intent = new Intent(this, RegistroActivity.class);
            // The user is passed only when non-empty, since with "usuario" RegistroActivity shows
            // the logged-in user instead of the login form.
            if (user.length() > 0) {
                intent.putExtra("usuario", user);
            }
        } else if (key.equalsIgnoreCase("contactos")) {
            intent = new Intent(this, AjustesContactos.class);
        } else if (key.equalsIgnoreCase("soporte")) {
            intent = new Intent(this, Soporte.class);
            intent.putExtra("app", getString(R.string.app_name));
        } else if (key.equalsIgnoreCase("comentarios")) {
            intent = new Intent(this, Comentarios.class);
            intent.putExtra("app", getString(R.string.app_name));
            // Comentarios reads this int with Bundle.get, not getString.
            intent.putExtra("plataforma", 1700);
            intent.putExtra("usuario", user);
        } else if (key.equalsIgnoreCase("metodos_llamada")) {
            intent = new Intent(this, MetodosLlamada.class);
            intent.putExtra("origen", "configuracion");
            intent.putExtra("accion", "seleccionar");
        } else if (key.equalsIgnoreCase("n_mascaras")) {
            intent = new Intent(this, OpcionesMascaras.class);
        } else if (key.equalsIgnoreCase("identificador")) {
            // Shows its own dialog instead of starting a screen, hence the early return.
            changeIdentifier();
            return;
        } else if (key.equalsIgnoreCase("acercade")) {
            // Expects the version string to start with "version=": "version=2.1.15" gives
            // "2.1.15".
            String version = CallHelper.getAppVersion(this).substring("version=".length());
            new AlertDialog.Builder(this)
                    .setTitle(R.string.acercade)
                    .setMessage(getString(R.string.acercade_texto, getString(R.string.app_name), version))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return;
        } else {
            // wiki, facebook, twitter, linkedin, googleplus and otros are web pages
            int url = getResources().getIdentifier("url_" + key, "string", getPackageName());
            if (url == 0) {
                return;
            }
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(url)));
        }
        startActivity(intent);
    }

    /**
     * Asks to turn the caller id the other way; CambiarIdentificador reports to onResultNotified.
     */
    private void changeIdentifier() {
        // The request always asks for the opposite of the state CallHelper holds now: "1" to turn
        // it on, "0" to turn it off.
        final boolean activar = !CallHelper.isIdentified(this);
        new AlertDialog.Builder(this)
                .setTitle(R.string.identificador)
                .setMessage(activar ? R.string.identificador_activar : R.string.identificador_desactivar)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> new CambiarIdentificador(this).execute(
                        activar ? "1" : "0", CallHelper.getUser(this), CallHelper.getPin(this), CallHelper.getPhone(this),
                        String.valueOf(CallHelper.getOrigin(this)), CallHelper.getAppVersion(this), CallHelper.getToken(this)))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public void onResult(boolean status, String response) {
        // Only logged; the identifier answer comes through onResultNotified.
        NativeLog.printLog(LOG_PREFIX + "onResult(" + status + ", " + response + ")");
    }

    @Override
    public void onResultNotified(boolean status, String response) {
        NativeLog.printLog(LOG_PREFIX + "onResultNotified(" + status + ", " + response + ")");
        // On success the server text decides the stored state: "habilitado" in any letter case
        // stores true, any other text false. The toast shows the text whether or not it succeeded.
        if (status) {
            CallHelper.setIdentifier(response.equalsIgnoreCase("habilitado"), this);
        }
        Toast.makeText(this, response, Toast.LENGTH_SHORT).show();
    }

    /**
     * The whole app takes the new theme: the tab host (or this screen alone) is recreated.
     */
    void applyDarkMode() {
        // When this screen runs inside a tab host, the host is recreated so every tab picks up the
        // new theme.
        if (getParent() != null) {
            getParent().recreate();
        } else {
            recreate();
        }
    }

    void onFavoritesDisabled() {
        // Turning favourites off also deletes the local call logs.
        CallHelper.clearLocalLogs(this);
    }
}
