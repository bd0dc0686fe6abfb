/*
 * Edits two debug settings in the private "login" preferences: the integer level "debuggeando" and
 * the flag "manda_fichero". The form is filled from the stored values, and saving writes both
 * together, shows a toast about the restart and closes.
 */
package es.dorsatia.android_ayuda;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Debug options: the debug level ("debuggeando") and whether the log is also written to a file
 * ("manda_fichero"), stored in the "login" preferences; the app applies them at its next start.
 */
public class Depuracion extends AppCompatActivity {
    static final String TAG = "\n[Depuracion] ";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Theme first, before super.onCreate inflates anything.
        boolean modo_oscuro = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("modo_oscuro", false);
        setTheme(modo_oscuro ? R.style.Tema_Dark_simple : R.style.Tema_Light_simple);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.depuracion);
        setTitle(R.string.opciones_depuracion);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The same "login" file that RegistroActivity and Soporte read and write.
        final SharedPreferences p = getSharedPreferences("login", MODE_PRIVATE);
        final EditText nivel = findViewById(R.id.nivel_depuracion);
        final CheckBox fichero = findViewById(R.id.fichero_depuracion);
        // A level never saved shows as 0.
        nivel.setText(String.valueOf(p.getInt("debuggeando", 0)));
        fichero.setChecked(p.getBoolean("manda_fichero", false));
        manda_printf.manda_printf(TAG + "app " + getIntent().getStringExtra("app"));

        Button guardar = findViewById(R.id.guardar_depuracion);
        guardar.setOnClickListener(v -> {
            // Stays 0 when parsing fails, so text like "abc" or an empty field saves level 0;
            // surrounding spaces are trimmed first, so " 3 " saves 3.
            int limite = 0;
            try {
                limite = Integer.parseInt(nivel.getText().toString().trim());
            } catch (NumberFormatException e) {
                manda_printf.manda_printf(TAG + "nivel no valido " + nivel.getText());
            }
            // apply writes in the background; both keys go in the same edit, so they are stored
            // together.
            p.edit().putInt("debuggeando", limite).putBoolean("manda_fichero", fichero.isChecked()).apply();
            manda_printf.manda_printf(TAG + "debuggeando " + limite + " manda_fichero " + fichero.isChecked());
            // The toast tells the user the change takes effect after a restart.
            Toast.makeText(this, R.string.depuracion_al_reiniciar, Toast.LENGTH_SHORT).show();
            finish();
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
