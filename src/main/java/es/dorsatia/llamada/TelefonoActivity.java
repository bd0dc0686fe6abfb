/*
 * Reads the typed number, normalises it to digits, and hands it to the parent Llamada's
 * callNumber. It requires a logged-in user, checked both when the screen opens and on each tap;
 * without one it opens PreRegistro instead.
 */
package es.dorsatia.llamada;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import app.log.NativeLog;

/**
 * Phone tab: a number field and a call button that hand the number to the app's call
 * (Llamada.callNumber). While nobody is registered it leads to the pre-registration screen.
 */
public class TelefonoActivity extends AppCompatActivity {
    static String LOG_PREFIX = "\n[TelefonoActivity] ";
    EditText numberField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        boolean modo_oscuro = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("modo_oscuro", false);
        setTheme(modo_oscuro ? R.style.Tema_Dark : R.style.Tema_Light);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.telefono);
        // Kept as a field so the click handler reads its current text.
        numberField = findViewById(R.id.numero_marcado);
        findViewById(R.id.boton_llamar).setOnClickListener(v -> callTypedNumber());

        // A user of length 0 means nobody is registered.
        if (CallHelper.getUser(this).length() == 0) {
            openPreRegistration();
        }
    }

    private void callTypedNumber() {
        // Checked again on each tap, because the user may come back from pre-registration without
        // registering.
        if (CallHelper.getUser(this).length() == 0) {
            openPreRegistration();
            return;
        }
        String numero = numberField.getText().toString().trim();
        // A leading "+" becomes the international prefix "00", so "+34 600" becomes "0034 600"
        // before the filter below.
        if (numero.startsWith("+")) {
            numero = "00" + numero.substring(1);
        }
        // Drops every non-digit, including spaces, dashes, "*" and "#": "0034 600" becomes
        // "0034600".
        numero = numero.replaceAll("\\D+", "");
        NativeLog.printLog(LOG_PREFIX + "llamar <" + numero + ">");
        // Nothing is dialled when no digits remain.
        if (numero.length() > 0) {
            ((Llamada) getParent()).callNumber(numero);
        }
    }

    private void openPreRegistration() {
        NativeLog.printLog(LOG_PREFIX + "No esta registrado: abrimos el preregistro");
        Intent intent = new Intent(this, PreRegistro.class);
        // Tells PreRegistro which app opened it.
        intent.putExtra("nombre_app", "llamada");
        startActivity(intent);
    }
}
