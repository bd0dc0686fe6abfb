/*
 * Base activity for a pre-registration screen: it reads nombre_app from the intent extras, loads
 * the preregistro layout and wires its two buttons. The existing-client button hands over to the
 * subclass through abrir_registro, and the other button opens a sign-up web page whose query names
 * the app. It then hides the action bar and calls Eula.show, which puts the licence dialog on top
 * when it has not been accepted yet.
 */
package es.dorsatia.android_ayuda;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

public abstract class PreRegistroPadre extends AppCompatActivity {

    Button es_cliente;
    Button no_cliente;
    /**
     * Stays empty without the extra; it is used in the sign-up query and in the licence page name.
     */
    public String nombre_app = "";
    static String TAG="\n[PreRegistroPadre] ";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        manda_printf.manda_printf(TAG+"onCreate()");

        // obtenemos el nombre de la app
        Bundle bparam = getIntent().getExtras();
        if(bparam!=null){
            nombre_app = bparam.getString("nombre_app", "");
            manda_printf.manda_printf(TAG+"El nombre de la app es "+nombre_app);
        }

        setContentView(R.layout.preregistro);

        es_cliente = findViewById(R.id.es_cliente);
        if(es_cliente!=null) {
            // Below API 21 the buttons get flat background colours from resources.
            if (Build.VERSION.SDK_INT < 21) {
                es_cliente.setBackgroundColor(ContextCompat.getColor(this, R.color.verde_preregistro));
            }
        }
        es_cliente.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                abrir_registro();
            }
        });

        no_cliente = findViewById(R.id.no_cliente);
        if(no_cliente!=null){
            if (Build.VERSION.SDK_INT < 21) {
                no_cliente.setBackgroundColor(ContextCompat.getColor(this, R.color.azul_preregistro));
            }
        }
        no_cliente.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent ver_parrafos = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://scgi.vendor.example/mioficinaweb/alta.php" +
                                "?from=app&app="+nombre_app+"&source=android"));
                startActivity(ver_parrafos);
            }
        });

        // no necesitamos la barra de accion
        ActionBar actionBar = getSupportActionBar();
        if(actionBar!=null){
            actionBar.hide();
        }

        // vemos si han aceptado el EULA
        Eula.show(this,nombre_app);
    }


    /**
     * Each subclass decides what opening registration means for an existing client.
     */
    public abstract void abrir_registro();

}
