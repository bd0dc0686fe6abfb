package contactos.dorsatia.es.android_contactos;

import java.util.ArrayList;

/**
 * Callbacks through which ContactSyncTask reports back to the screen that started it: status
 * text, the new contact list, the result of an operation and toasts (the old AsyncResponse).
 */
interface ContactsView {
    void showProgress(String status, int accountNumber);

    void showContacts(ArrayList<Contact> contacts, ArrayList<ContactGroup> groups, int accountNumber);

    void onTaskResult(String result, String operation);

    void showMessage(String message);
}
