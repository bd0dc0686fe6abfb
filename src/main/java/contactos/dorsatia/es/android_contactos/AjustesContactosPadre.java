/*
 * Activity version of the contacts settings screen. It also applies a dark or light theme and sets
 * the title. It reads callType, accountType and viewMode from ContactsHelper, labels and checks
 * the radio options the same way the fragment does, and passes choices 1, 2 or 3 to setViewMode.
 * Subclasses supply abrir_exportar, which the export button calls. Pressing back finishes the
 * activity, and sets result TIENE_QUE_REFRESCAR first only when refrescar is true.
 */
package contactos.dorsatia.es.android_contactos;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import es.dorsatia.android_ayuda.Depuracion;
import es.dorsatia.android_ayuda.manda_printf;

import static contactos.dorsatia.es.android_contactos.ContactsHelper.callType;
import static contactos.dorsatia.es.android_contactos.ContactsHelper.accountType;
import static contactos.dorsatia.es.android_contactos.ContactsHelper.setViewMode;
import static contactos.dorsatia.es.android_contactos.ContactsHelper.viewMode;

/**
 * Abstract because the export action is left to each subclass through abrir_exportar.
 */
public abstract class AjustesContactosPadre extends AppCompatActivity {

    static String TAG = "\n[AjustesContactosPadre]";

    /**
     * Result code, 44, returned to the calling activity on back press when refrescar is set.
     */
    static int TIENE_QUE_REFRESCAR = 44;
    /**
     * Read only in onBackPressed, where true makes the caller receive TIENE_QUE_REFRESCAR.
     */
    boolean refrescar = false;
    int contador_depuracion = 0;

    public void onCreate(Bundle savedInstanceState) {
        // The theme flag comes from the default preferences file, separate from the "login" file
        // used for the checkbox below.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        boolean modo_oscuro = prefs.getBoolean("modo_oscuro", false);
        manda_printf.manda_printf(TAG+"modo_oscuro " + modo_oscuro);

        // setTheme runs before super.onCreate and setContentView, so the views inflated from the
        // layout take the chosen theme.
        if (modo_oscuro){
            setTheme(es.dorsatia.android_ayuda.R.style.Tema_Dark_simple);
        }else{
            setTheme(es.dorsatia.android_ayuda.R.style.Tema_Light_simple);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.ajustes_contactos);

        RadioButton radio_dorsatia = findViewById(R.id.radio_dorsatia);
        RadioButton radio_android = findViewById(R.id.radio_android);
        RadioButton radio_ambos = findViewById(R.id.radio_ambos);
        TextView ambos_info = findViewById(R.id.ambos_info);

        String proveedor="Dorsatia";

        manda_printf.manda_printf(TAG+"COMUN TIPO CUENTA " + accountType);
        // Same mapping as in the fragment. For "voip": 0 gives "Dorsatia", 1 telefacil, 2
        // mioficinaweb, other values "Dorsatia". Otherwise 0 gives telefacil, positive values
        // mioficinaweb, negative "Dorsatia".
        if (callType.equalsIgnoreCase("voip")) {
            if (accountType == 0){
                proveedor = "Dorsatia";
            }else if (accountType == 1){
                proveedor = getString(R.string.telefacil);
            }else if (accountType == 2){
                proveedor = getString(R.string.mioficinaweb);
            }
        }else{
            if (accountType == 0) proveedor = getString(R.string.telefacil);
            else if (accountType > 0) proveedor = getString(R.string.mioficinaweb);
            else proveedor ="Dorsatia";
        }

        if (radio_ambos!=null) radio_ambos.setText(getResources().getString(R.string.c_usar_ambos, proveedor));
        if (ambos_info!=null) ambos_info.setText(getResources().getString(R.string.c_info_usar_ambos, proveedor));

        if (radio_dorsatia!=null) radio_dorsatia.setText(getResources().getString(R.string.c_solo, proveedor));

        TextView info_dorsatia = findViewById(R.id.info_dorsatia);

        setTitle(getResources().getString(R.string.c_ajustes_contactos));

        // Clearing all three first means a viewMode value other than 1, 2 or 3 leaves no option
        // checked.
        if (radio_dorsatia!=null) radio_dorsatia.setChecked(false);
        if (radio_android!=null) radio_android.setChecked(false);
        if (radio_ambos!=null) radio_ambos.setChecked(false);
        switch(viewMode) {
            case 1:
                if (radio_dorsatia!=null) radio_dorsatia.setChecked(true);
                break;
            case 2:
                if (radio_android!=null) radio_android.setChecked(true);
                break;
            case 3:
                if (radio_ambos!=null) radio_ambos.setChecked(true);
                break;
        }

        // diez pulsaciones abren la pantalla de depuración
        contador_depuracion = 0;
        if (info_dorsatia!=null) info_dorsatia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the tenth tap opens Depuracion. Later taps push the count past 10 and never
                // match again.
                contador_depuracion++;
                if (contador_depuracion==10){
                    Intent i_depuracion = new Intent(AjustesContactosPadre.this, Depuracion.class);
                    startActivity(i_depuracion);
                }
            }
        });

        Button exportar = findViewById(R.id.exportar);

        // The button works only in subclasses that implement abrir_exportar, and only when the
        // layout contains the exportar view.
        if (exportar!=null) exportar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                abrir_exportar();
            }
        });

        RadioGroup radio_group =  findViewById(R.id.radio);
        // Attached after the saved choice is checked above, so restoring it does not call
        // setViewMode again.
        if (radio_group!=null) radio_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.radio_dorsatia) {
                    manda_printf.manda_printf(TAG+"SELECCIONA dorsatia");
                    setViewMode(AjustesContactosPadre.this,1);
                } else if (checkedId == R.id.radio_android) {
                    manda_printf.manda_printf(TAG+"SELECCIONA android");
                    setViewMode(AjustesContactosPadre.this, 2);
                } else if (checkedId == R.id.radio_ambos) {
                    manda_printf.manda_printf(TAG+"SELECCIONA AMBOS");
                    setViewMode(AjustesContactosPadre.this,3);
                }
            }
        });

        // The checkbox state is kept in the "login" file, checked by
        // default.
        final SharedPreferences pr = getSharedPreferences("login", Context.MODE_PRIVATE);

        CheckBox solo_con_telefono = findViewById(R.id.solo_con_telefono);
        // Same key and default as the fragment, so both screens show and change the same stored
        // value.
        solo_con_telefono.setChecked(pr.getBoolean("solo_con_telefono", true));

        solo_con_telefono.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor ed;

                ed = pr.edit();
                ed.putBoolean("solo_con_telefono", isChecked);
                ed.apply();
            }
        });
    }

    @Override
    public void onBackPressed() {

        // setResult must come before finish() for the caller to receive the code. When refrescar
        // is false, the caller gets the default RESULT_CANCELED.
        if (refrescar) setResult(TIENE_QUE_REFRESCAR);

        finish(); // cerrar la Activity
    }

    public abstract void abrir_exportar();
}
