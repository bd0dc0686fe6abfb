package es.dorsatia.llamada;

import contactos.dorsatia.es.android_contactos.ContactEditActivity;

/**
 * The contact editor opened from the contacts tab (extra "contacto": the contact as XML, none for
 * a new one).
 */
public class EditarContacto extends ContactEditActivity {

    @Override
    public void closeEditor() {
        finish();
    }
}
