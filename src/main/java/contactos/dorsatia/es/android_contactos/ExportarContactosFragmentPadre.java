/*
 * Export screen fragment. When its view is created, it logs the current user, creates a progress
 * dialog and checks the saved ya_exportados flag. It then connects the exportar button and builds
 * the title text. The title depends on static values in ComunSubmoduloContactos, namely app,
 * tipo_cuenta and usuario, so these must be set before the view is created. A button click counts
 * the device contacts that have a phone number and passes that count and the user to
 * pedir_confirmacion.
 */
package contactos.dorsatia.es.android_contactos;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import es.dorsatia.android_ayuda.manda_printf;

public class ExportarContactosFragmentPadre extends Fragment
{
    CheckBox quiere_grupo;
    AlertDialog aviso_exportados;
    ProgressDialog progreso;
    final String TAG = "\n[ExportarContactosFragmentPadre] ";
    EditText grupo_destino = null;
    AlertDialog aviso_exportar;
    String fichero = "fichero_vcard.csv";
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View vista_devolver = inflater.inflate(R.layout.exportar_contactos, container, false);
        manda_printf.manda_printf(TAG+"El usuario actual es: "+ComunSubmoduloContactos.usuario);
        // A new dialog is created each time the view is recreated, replacing any earlier one held
        // in progreso.
        progreso = new ProgressDialog(getContext());

        quiere_grupo = vista_devolver.findViewById(R.id.quiere_grupo);

        // getContext is available here because onCreateView runs while the fragment is attached.
        comprobar_si_ha_exportado();

        Button boton_exportar = vista_devolver.findViewById(R.id.exportar);
        if (boton_exportar != null)
        {
            boton_exportar.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The contact count is queried at click time, so it reflects the contacts
                    // present when the button is pressed.
                    pedir_confirmacion(obtener_numero_contactos(), ComunSubmoduloContactos.usuario);
                }
            });
        }
        TextView titulo_export = vista_devolver.findViewById(R.id.titulo);
        //el titulo depende de la app y del tipo de cuenta
        String string_titulo = getResources().getString(R.string.c_texto_exportacion);
        // For app "voip", matched ignoring case, tipo_cuenta values 0, 1 and 2 each add their own
        // suffix. Values 1 and 2 also add the donde_tiene_numero text and the user, and any other
        // value leaves the base title. For other apps, 0 picks one suffix, any positive value a
        // second and a negative value a third. For example, "VOIP" with tipo_cuenta 3 keeps the
        // plain resource text.
        if (ComunSubmoduloContactos.app.equalsIgnoreCase("voip"))
        {
            if (ComunSubmoduloContactos.tipo_cuenta == 0)
            {
                string_titulo = string_titulo + " Acme";
            }
            else if (ComunSubmoduloContactos.tipo_cuenta == 1)
            {
                String seguir = " "+getResources().getString(R.string.donde_tiene_numero)+" "+ComunSubmoduloContactos.usuario;
                string_titulo = string_titulo + " Telefácil" + seguir;
            }
            else if (ComunSubmoduloContactos.tipo_cuenta == 2)
            {
                String seguir = " "+getResources().getString(R.string.donde_tiene_numero)+" "+ComunSubmoduloContactos.usuario;
                string_titulo = string_titulo + " Mi Oficina Web" + seguir;
            }
        }
        else
        {
            if (ComunSubmoduloContactos.tipo_cuenta == 0)
                string_titulo = string_titulo + " Telefácil";
            else if (ComunSubmoduloContactos.tipo_cuenta > 0)
                string_titulo = string_titulo + " Mi Oficina Web";
            else
                string_titulo = string_titulo + " Acme";
        }
        // The title is set only if the layout contains a titulo view.
        if (titulo_export != null)
            titulo_export.setText(string_titulo);
        grupo_destino = vista_devolver.findViewById(R.id.grupo_destino);
        return vista_devolver;
    }

    void comprobar_si_ha_exportado()
    {
        // Reads the "login" preferences file; a missing key counts as not yet exported.
        SharedPreferences settings = getContext().getSharedPreferences("login", Activity.MODE_PRIVATE);
        boolean ya = settings.getBoolean("ya_exportados", false);
        if (ya)
        {
            mostrar_aviso_ya_exportados();
        }
        else
        {
            manda_printf.manda_printf(TAG+"parece que no ha exportado todavia");
        }
    }

    public void mostrar_aviso_ya_exportados()
    {
        manda_printf.manda_printf(TAG+"mostrar_aviso_ya_exportados");
    }

    public void pedir_confirmacion(final int ncontactos, String cuenta)
    {
        manda_printf.manda_printf(TAG+"PENDIENTE pedir_confirmacion(ncontactos:"+ncontactos+">, cuenta:<"+cuenta+">");

    }

    /**
     * Counts contacts whose HAS_PHONE_NUMBER equals 1. The sort order has no effect on the count.
     * The cursor is closed right after counting, and a null cursor yields 0. The query needs the
     * contacts read permission, and without it the content resolver throws a SecurityException.
     */
    int obtener_numero_contactos() //OBTENER EL NUMERO DE CONTACTOS
    {
        Cursor phones = getContext().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                null,
                ContactsContract.Contacts.HAS_PHONE_NUMBER + " = ?",
                new String[]{"1"},
                ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
        int numero = 0;
        if (phones != null)
        {
            numero = phones.getCount();
            phones.close();
        }
        else
        {
            manda_printf.manda_printf(TAG+"el cursor phones era nulo");
        }

        manda_printf.manda_printf(TAG+"Hay "+numero+" contactos");
        return numero;
    }
}
