package es.dorsatia.llamada;

import android.content.Intent;
import android.os.Bundle;

import contactos.dorsatia.es.android_contactos.ContactsBaseActivity;

/**
 * Third tab of Llamada: the contacts of the user's account on the server, or the phone's own, whose
 * numbers are called through the app.
 */
public class Contactos extends ContactsBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The account must be known before ContactsBaseActivity.onCreate reads it; one account,
        // so the panels of accounts 2 and 3 stay hidden.
        saveAccountInfo(CallHelper.getUser(this), CallHelper.getPin(this), CallHelper.getPlatform(this),
                CallHelper.getOrigin(this), "contactos.txt", 1, 1);
        super.onCreate(savedInstanceState);
        setModule("llamada");
    }

    @Override
    protected void callNumber(String numero) {
        ((Llamada) getParent()).callNumber(numero);
    }

    @Override
    public void openContactEditor(String xml) {
        Intent intent = new Intent(this, EditarContacto.class);
        intent.putExtra("contacto", xml);
        startActivity(intent);
    }

    @Override
    public void openAccountSettings(int numero_cuenta) {
        startActivity(new Intent(this, AjustesContactos.class));
    }
}
