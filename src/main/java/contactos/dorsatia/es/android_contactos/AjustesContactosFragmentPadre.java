/*
 * Builds the contacts settings screen as a fragment. It labels the three radio options with a
 * provider name chosen from the static app and tipo_cuenta values, and checks the option that
 * matches ver_contactos. A change in the radio group is passed to fijar_ver_contactos as 1, 2 or
 * 3, and the "solo_con_telefono" checkbox is written to the "login" preferences on every toggle.
 * Tapping the info text ten times opens the Depuracion activity. The static values are read once,
 * when the view is created, so the screen shows them as they were at that moment.
 */
package contactos.dorsatia.es.android_contactos;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import es.dorsatia.android_ayuda.Depuracion;
import es.dorsatia.android_ayuda.manda_printf;

import static contactos.dorsatia.es.android_contactos.ComunSubmoduloContactos.app;
import static contactos.dorsatia.es.android_contactos.ComunSubmoduloContactos.fijar_ver_contactos;
import static contactos.dorsatia.es.android_contactos.ComunSubmoduloContactos.tipo_cuenta;
import static contactos.dorsatia.es.android_contactos.ComunSubmoduloContactos.ver_contactos;

public class AjustesContactosFragmentPadre extends Fragment {
    static String TAG = "\n[AjustesContactosFragmentPadre]";
    static int TIENE_QUE_REFRESCAR = 44;
    boolean refrescar = false;
    /**
     * Counts taps on the info text. It is reset each time the view is created, so the ten taps
     * must all fall within one view's lifetime.
     */
    int contador_depuracion = 0;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.ajustes_contactos, container, false);
        RadioButton radio_dorsatia = v.findViewById(R.id.radio_dorsatia);
        RadioButton radio_android = v.findViewById(R.id.radio_android);
        RadioButton radio_ambos = v.findViewById(R.id.radio_ambos);
        TextView ambos_info = v.findViewById(R.id.ambos_info);

        String proveedor="Dorsatia";

        manda_printf.manda_printf(TAG+"COMUN TIPO CUENTA " + tipo_cuenta);
        // Picks the provider name shown in the option texts. For "voip": 0 gives "Dorsatia", 1
        // telefacil, 2 mioficinaweb, and any other value keeps "Dorsatia". Otherwise 0 gives
        // telefacil, any positive value mioficinaweb, and a negative value "Dorsatia".
        if (app.equalsIgnoreCase("voip")) {
            if (tipo_cuenta == 0){
                proveedor = "Dorsatia";
            }else if (tipo_cuenta == 1){
                proveedor = getString(R.string.telefacil);
            }else if (tipo_cuenta == 2){
                proveedor = getString(R.string.mioficinaweb);
            }
        }else{
            if (tipo_cuenta == 0) proveedor = getString(R.string.telefacil);
            else if (tipo_cuenta > 0) proveedor = getString(R.string.mioficinaweb);
            else proveedor ="Dorsatia";
        }

        // The provider name fills the format argument of each string resource, so all three labels
        // name the same provider.
        if (radio_ambos!=null) radio_ambos.setText(getResources().getString(R.string.c_usar_ambos, proveedor));
        if (ambos_info!=null) ambos_info.setText(getResources().getString(R.string.c_info_usar_ambos, proveedor));

        if (radio_dorsatia!=null) radio_dorsatia.setText(getResources().getString(R.string.c_solo, proveedor));

        TextView info_dorsatia = v.findViewById(R.id.info_dorsatia);

        // All three are cleared before one is checked, so a ver_contactos value outside 1 to 3
        // leaves no option selected.
        if (radio_dorsatia!=null) radio_dorsatia.setChecked(false);
        if (radio_android!=null) radio_android.setChecked(false);
        if (radio_ambos!=null) radio_ambos.setChecked(false);
        switch(ver_contactos) {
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
                // The activity opens only when the count equals exactly 10. Further taps keep
                // counting past 10 and do not open it again.
                contador_depuracion++;
                if (contador_depuracion==10){
                    Intent i_depuracion = new Intent(getContext(), Depuracion.class);
                    startActivity(i_depuracion);
                }
            }
        });

        Button exportar = v.findViewById(R.id.exportar);

        RadioGroup radio_group =  v.findViewById(R.id.radio);
        // The listener is attached after the saved choice has been checked above, so restoring
        // that choice does not call fijar_ver_contactos.
        if (radio_group!=null) radio_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.radio_dorsatia) {
                    manda_printf.manda_printf(TAG+"SELECCIONA dorsatia");
                    fijar_ver_contactos(getContext(),1);
                } else if (checkedId == R.id.radio_android) {
                    manda_printf.manda_printf(TAG+"SELECCIONA android");
                    fijar_ver_contactos(getContext(), 2);
                } else if (checkedId == R.id.radio_ambos) {
                    manda_printf.manda_printf(TAG+"SELECCIONA AMBOS");
                    fijar_ver_contactos(getContext(),3);
                }
            }
        });

        // The checkbox state is kept in the "login" file.
        final SharedPreferences pr = getContext().getSharedPreferences("login", Context.MODE_PRIVATE);

        CheckBox solo_con_telefono = v.findViewById(R.id.solo_con_telefono);
        // A missing key reads as true, so the box starts checked until the user first clears it.
        solo_con_telefono.setChecked(pr.getBoolean("solo_con_telefono", true));

        solo_con_telefono.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor ed;

                ed = pr.edit();
                ed.putBoolean("solo_con_telefono", isChecked);
                // Each toggle is stored at once, with no separate save step. apply() writes to
                // disk asynchronously.
                ed.apply();
            }
        });

        return v;


    }
}
