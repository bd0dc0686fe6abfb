/*
 * Sends the user's comment by handing it to a mail app as an email to the address in
 * R.string.direccion_comentarios. The body is the typed text plus the extras "app", "plataforma"
 * and "usuario" the opener passed, and the screen closes as soon as the chooser opens.
 */
package es.dorsatia.android_ayuda;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Comentarios del usuario: no hay servicio de comentarios, asi que el texto se entrega a la app de
 * correo (ACTION_SENDTO) junto con los extras "app", "plataforma" y "usuario".
 */
public class Comentarios extends AppCompatActivity {
    static final String TAG = "\n[Comentarios] ";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so the views are inflated
        // with it.
        boolean modo_oscuro = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("modo_oscuro", false);
        setTheme(modo_oscuro ? R.style.Tema_Dark_simple : R.style.Tema_Light_simple);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comentarios);
        setTitle(R.string.comentarios);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Falls back to an empty Bundle so the lookups below get their defaults instead of failing
        // on null extras.
        final Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        final String app = extras.getString("app", getString(R.string.app_name));
        final EditText texto = findViewById(R.id.texto_comentario);
        Button enviar = findViewById(R.id.enviar_comentario);
        enviar.setOnClickListener(v -> {
            // "plataforma" is read with get because ConfiguracionActivity stores it as an int
            // (getString would miss it); when it is absent the body shows "null".
            String cuerpo = texto.getText().toString()
                    + "\n\napp: " + app
                    + "\nplataforma: " + extras.get("plataforma")
                    + "\nusuario: " + extras.getString("usuario", "");
            manda_printf.manda_printf(TAG + "enviamos el comentario de " + app);
            // ACTION_SENDTO with a mailto URI limits the choice to apps that handle email.
            Intent correo = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.direccion_comentarios)));
            correo.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.comentarios) + " " + app);
            correo.putExtra(Intent.EXTRA_TEXT, cuerpo);
            startActivity(Intent.createChooser(correo, getString(R.string.enviar)));
            // Finishing at once means the screen closes whether or not the mail is actually sent.
            finish();
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
