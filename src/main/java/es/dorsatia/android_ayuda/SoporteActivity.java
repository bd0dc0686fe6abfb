/*
 * Support screen that shows a one-time number from manda_printf.dame_nonce and checks a code the
 * user types. Two fixed codes change flags in the "login" preferences: one toggles
 * opciones_avanzadas and closes the screen, the other sets puede_ver_accesos. Any other code is
 * checked by manda_printf.comprueba_respuesta against the shown number; when it returns 1, debug
 * logging is enabled by storing the limit from lee_limite_debug. The menu shows the text from the
 * subclass's obtener_mac and, depending on opciones_avanzadas, opens Depuracion with the "app"
 * extra.
 */
package es.dorsatia.android_ayuda;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public abstract class SoporteActivity extends AppCompatActivity
{
    static final String TAG = "\n[SoporteActivity] ";

    /**
     * Taken once per onCreate; the typed answer is checked against this value, so it must be the
     * same one shown in numero_id.
     */
    String nonce = ""; // para comprobar la clave entrada
    String clave = "";
    EditText id_2 = null;
    EditText n_clave = null;
    SharedPreferences p;
    String app = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the whole activity is created with it.
        boolean modo_oscuro = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("modo_oscuro", false);
        manda_printf.manda_printf(TAG + "modo_oscuro "+modo_oscuro);
        if (modo_oscuro) {
            setTheme(R.style.Tema_Dark_simple);
        }
        else {
            setTheme(R.style.Tema_Light_simple);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.soporte_tecnico);
        setTitle(R.string.soporte_tecnico);
        ActionBar actionBar = getSupportActionBar(); // boton de atras
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        nonce = manda_printf.dame_nonce(); // usado para mostrar el numero
        id_2 = (EditText)findViewById(R.id.numero_id); // muestra el numero
        if (null != id_2) {
            // Input type 0 keeps the keyboard from opening, so the number can be read but not
            // typed over.
            id_2.setInputType(0);
            id_2.setText(nonce);
        }
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // app keeps "" when there are no extras, but becomes null if extras exist without an
            // "app" entry.
            app = extras.getString("app");
        }
        Button ok = (Button) findViewById(R.id.ok);
        if (null != ok) {
            ok.setOnClickListener(new View.OnClickListener() {
                public void onClick(View en_lugar) {
                    // The preferences are fetched again on every tap, so a toggle from an earlier
                    // tap is already visible.
                    p = getSharedPreferences("login", MODE_PRIVATE);
                    n_clave = (EditText) findViewById(R.id.numero_clave);
                    if (n_clave != null) {
                        clave = n_clave.getText().toString();
                    }
                    // An empty code gives the incorrect-code toast; if numero_clave is missing,
                    // the code from the previous tap is reused.
                    if (clave.length() > 0) {
                        // The comparison ignores case, and each use flips the stored value, so
                        // entering it twice restores the original state.
                        if (clave.equalsIgnoreCase("*7790001*")) { // es la clave especial que activa o desactiva las opciones avanzadas
                            SharedPreferences.Editor editor = p.edit();
                            manda_printf.manda_printf(TAG + "era la clave especial");
                            if (p.getBoolean("opciones_avanzadas", false)) {
                                manda_printf.manda_printf(TAG + "DESACTIVA OPCIONES AVANZADAS");
                                Toast.makeText(SoporteActivity.this, getResources().getString(R.string.opciones_avanzadas) + " " + getResources().getString(R.string.desactivadas), Toast.LENGTH_SHORT).show();
                                editor.putBoolean("opciones_avanzadas", false);
                            } else {
                                manda_printf.manda_printf(TAG + "ACTIVA OPCIONES AVANZADAS");
                                Toast.makeText(SoporteActivity.this, getResources().getString(R.string.opciones_avanzadas) + " " + getResources().getString(R.string.activadas), Toast.LENGTH_SHORT).show();
                                editor.putBoolean("opciones_avanzadas", true);
                            }
                            editor.apply();
                            finish();
                        } else if (clave.equalsIgnoreCase("*7790002*")) { // activa la visualizacion de los numeros de acceso
                            manda_printf.manda_printf(TAG + "ACTIVA LA VISUALIZACION DE LOS NUMEROS DE ACCESO");
                            SharedPreferences.Editor editor = p.edit();
                            editor.putBoolean("puede_ver_accesos", true);
                            editor.apply();
                            Toast.makeText(SoporteActivity.this, getResources().getString(R.string.opciones_avanzadas) + " " + getResources().getString(R.string.activadas), Toast.LENGTH_SHORT).show();
                        } else if (manda_printf.comprueba_respuesta(nonce, clave) == 1) { // activa los logs para depurar
                            String mac = obtener_mac();
                            String modelo = android.os.Build.MODEL;
                            String version = android.os.Build.VERSION.RELEASE;
                            manda_printf.registra_mac(mac);
                            int debuggeando = manda_printf.lee_limite_debug();
                            manda_printf.manda_printf(TAG + "DEBUGGEANDO " + debuggeando);
                            SharedPreferences.Editor editor = p.edit();
                            editor.putInt("debuggeando", debuggeando);
                            editor.apply();
                            manda_printf.manda_printf(TAG + "Inicia la depuracion " + app + " Ejemplocom modelo " + modelo + " version " + version);
                            Toast.makeText(SoporteActivity.this, getResources().getString(R.string.depuracion) + " " + getResources().getString(R.string.activada), Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            Toast.makeText(SoporteActivity.this, getString(R.string.clave_incorrecta), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(SoporteActivity.this, getString(R.string.clave_incorrecta), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) { // ver la mac o acceder a las opciones avanzadas
        if (item.getItemId() == R.id.mostrar_mac) { // mostrar la mac
            AlertDialog.Builder builder1 = new AlertDialog.Builder(SoporteActivity.this);
            builder1.setMessage(obtener_mac()).setTitle("");
            AlertDialog alert11 = builder1.create();
            alert11.show();
        }
        else if (item.getItemId() == R.id.opciones_avanzadas) { // entra en las opciones avanzadas
            Intent intent = new Intent(this, Depuracion.class);
            intent.putExtra("app", app );
            startActivity(intent);
        }
        // Both handled items still fall through to the superclass, which returns whether it
        // consumed the item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) { // para seleccionar si mostramos una de las opciones del menu
        p = getSharedPreferences("login", MODE_PRIVATE);
        if (!p.getBoolean("opciones_avanzadas", false)) { // si no tiene opciones avanzadas
            // Only the first item of menu_soporte is hidden; because this runs before each
            // display, a change to opciones_avanzadas shows up the next time the menu opens.
            menu.getItem(0).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) { // create the menu
        manda_printf.manda_printf(TAG+"LA APP ES "+app);
        getMenuInflater().inflate(R.menu.menu_soporte, menu);
        return true;
    }

    @Override
    public Intent getSupportParentActivityIntent() { // para la actionbar volver atras
        // Finishing and returning null makes Up behave like Back without launching a parent
        // activity.
        finish();
        return null;
    }

    @Override
    public void onBackPressed() { // el boton de atras
        finish();
    }

    /**
     * Subclasses supply the text shown in the MAC dialog and registered when debugging is enabled.
     */
    protected abstract String obtener_mac();
}
