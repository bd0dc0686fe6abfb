package es.dorsatia.llamada;

import android.content.Intent;

import contactos.dorsatia.es.android_contactos.AjustesContactosPadre;
import contactos.dorsatia.es.android_contactos.ExportarContactosPadre;

/**
 * Contacts settings, opened from the contacts tab's menu; its export button opens the export of
 * the phone's contacts to the server.
 */
public class AjustesContactos extends AjustesContactosPadre {

    @Override
    public void abrir_exportar() {
        startActivity(new Intent(this, ExportarContactosPadre.class));
    }
}
