/*
 * Abstract base screen for browsing contacts. It shows either a server-synced account's contacts
 * or the device's own contacts, chosen by ContactsHelper.viewMode and ContactsHelper.account.
 * Synced contacts are read from a local file on a background thread, then refreshed by a
 * ContactSyncTask; the task reports back through the ContactsView callbacks showContacts,
 * showProgress and onTaskResult. State is shared through static ContactsHelper fields: the
 * selected account, the contact and group lists, and the preference keys of the current account.
 * That state is read by the UI thread, the loading thread and the sync task, so list and view
 * changes are posted with runOnUiThread. onCreate wires the views and restores the account;
 * onResume lays out panels for the view mode and calls requestContacts, which routes to
 * requestDorsatiaContacts or populateContactList.
 */
package contactos.dorsatia.es.android_contactos;

import common.ColorIds;
import common.IdRes;
import common.LayoutIds;
import common.MenuIds;
import common.StringRes;

import android.Manifest;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;

import app.log.NativeLog;

import java.io.IOException;
import java.text.Collator;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Subclasses supply dialing, the contact editor and the account settings screen. They feed login
 * data through saveAccountInfo and the module name through setModule.
 */
public abstract class ContactsBaseActivity extends AppCompatActivity implements ContactsView {
    /**
     * Receives digits only. A leading "+" has already become "00" and every other non-digit has
     * been stripped, as in callFromDialog and onContextItemSelected.
     */
    protected abstract void callNumber(String numero);
    /**
     * Gets the XML from Contact.toXml() when editing, or null from the new-contact menu item.
     */
    public abstract void openContactEditor(String xml);
    /**
     * Receives ContactsHelper.accountNumber, the account number last passed to saveAccountInfo.
     */
    public abstract void openAccountSettings(int numero_cuenta);
    /**
     * Prepended to every log line written by this class.
     */
    static String LOG_PREFIX = "\n[ContactosPadre] ";

    /**
     * When accountCount equals this, onCreate hides the panels for accounts two and three.
     */
    static final int SINGLE_ACCOUNT = 1;

    /**
     * Maps an upper-case first letter to the list index of the first contact starting with it. It
     * is a LinkedHashMap (created in onCreate), so the letter bar keeps the order in which letters
     * first appear in the list.
     */
    Map<String, Integer> letterPositions;
    ListView contactList;
    ContactsAdapter contactAdapter;
    public ProgressBar progressBar;
    LinearLayout infoLayout;
    public TextView infoText;
    public TextView titleText;
    AlertDialog phoneDialog;
    AlertDialog groupDialog;
    SharedPreferences preferences;
    public Button androidContactsButton;
    public View accountOneView;
    public View accountTwoView;
    public View accountThreeView;
    public View accountZeroView;
    LinearLayout accountTwoPanel;
    LinearLayout accountThreePanel;
    LinearLayout accountOnePanel;
    AesCipher cipher;
    Button settingsButton;
    View listSeparator;
    View groupsSeparator;
    /**
     * Context menu entries for the tapped device contact, each shaped "(label) \tnumber".
     * onCreateContextMenu turns them into menu items, and onContextItemSelected reads the number
     * back after the tab.
     */
    List<String> phoneLabels = new ArrayList<String>();
    /**
     * Set at the end of view setup in onCreate; requestContacts does nothing until it is true.
     */
    boolean initialized = false;
    boolean syncing = false;
    boolean presyncing = false;
    boolean openingEditor = false;
    /**
     * List position used by the edit and delete context actions; -1 marks no position. It is reset
     * to -1 after an edit.
     */
    int contextPosition = -1;
    String searchText = "";
    /**
     * Set while the search box has focus, so populateContactList does not bring the letter bar
     * back over the keyboard. Cleared only when the search view closes.
     */
    boolean searchFocused = false;
    public LinearLayout androidPanel = null;
    LinearLayout accountsPanel = null;
    LinearLayout searchPanel = null;
    TextView groupLabel = null;
    View accountsSeparator = null;
    public boolean multipleAccounts = false;
    SearchView searchView = null;
    MenuItem searchMenuItem = null;
    /**
     * One-shot flag set by onContactClicked. onCreateContextMenu builds entries only when it is
     * set, then clears it, so a plain long-press does not fill the menu.
     */
    boolean contextMenuRequested = false;
    public String moduleName = "";
    /**
     * Read once in onCreate. saveAccountInfo must run before onCreate for a value other than
     * SINGLE_ACCOUNT to change the account panels.
     */
    int accountCount = SINGLE_ACCOUNT;
    /**
     * Header shown in the context menu of device contacts; showPhoneNumbers sets it.
     */
    String selectedContactName = "";
    /**
     * Registered in a field initializer, so the launcher exists before the activity starts, as the
     * Activity Result API requires. The result is only logged.
     */
    ActivityResultLauncher<Intent> insertContactLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> onInsertResult(result));

    /**
     * Rebuilds the alphabet bar from letterPositions, one tappable TextView per letter. Sizes use
     * density-independent units: at density 2.0, 30 dp becomes 60 px.
     */
    private void showLetterBar() {

        LinearLayout letterBar = findViewById(IdRes.letterBar);
        float scale = getResources().getDisplayMetrics().density;
        letterBar.setVisibility(View.VISIBLE);
        ArrayList<String> letters = new ArrayList<String>(
                letterPositions.keySet());
        letterBar.removeAllViews();
        // Each tap looks up its letter in letterPositions through scrollToLetter.
        for (String letter : letters) {
            TextView tv = (TextView) getLayoutInflater().inflate(
                    LayoutIds.letter_item_layout, null);
            tv.setText(letter);
            // With three or more letters every item gets weight 1 and full height, so the letters
            // share the bar evenly. With one or two letters they keep a fixed 30 x 50 dp box
            // instead of stretching.
            if (letters.size() > 2) {
                tv.setLayoutParams(new LinearLayout.LayoutParams(
                        (int) (30 * scale), ViewGroup.LayoutParams.MATCH_PARENT,
                        1));
            } else {
                tv.setLayoutParams(new LinearLayout.LayoutParams(
                        (int) (30 * scale), (int) (50 * scale)));
            }
            tv.setOnClickListener(this::scrollToLetter);
            letterBar.addView(tv);
        }
    }

    /**
     * Handles a tap on a row of the group dialog built by showGroupList. It stores the chosen
     * group for the current account and filters the adapter to it, or restores the full list for
     * the all-groups row.
     */
    private void onGroupSelected(View v) {
        TextView tv = (TextView) v;
        NativeLog.printLog(LOG_PREFIX + "Selecciona el grupo "
                + tv.getText().toString());
        // The label has the form "name (count)"
        String textGroup = tv.getText().toString();
        // Strips the " (count)" suffix. For "Friends (12)" the last "(" is at 8, so substring(0,
        // 7) gives "Friends". A label whose "(" sits at index 0 or 1 leaves the group empty.
        int index = textGroup.lastIndexOf("(");
        String group = "";
        if (index > 1) {
            group = textGroup.substring(0, index - 1);
        }
        String previousGroup = preferences.getString(
                ContactsHelper.selectedGroupKey, "");
        NativeLog.printLog(LOG_PREFIX + "Anteriormente grupo_seleccionado = <" + previousGroup
                + ">");
        SharedPreferences.Editor editor = preferences.edit();
        // The key is removed first and rewritten only for a real group. Choosing all groups
        // therefore leaves no stored group, which updateGroupLabel reads as all groups.
        editor.remove(ContactsHelper.selectedGroupKey);
        if (!group.equalsIgnoreCase(getString(StringRes.allGroups))) {
            editor.putString(ContactsHelper.selectedGroupKey, group);
        }
        editor.apply();
        // An empty group name changes neither the stored key's meaning nor the filter; only the
        // label and the dialog are updated.
        if (group.length() > 0) {
            if (group.equalsIgnoreCase(getResources().getString(
                    StringRes.allGroups))) {
                contactAdapter.restoreAll();
                showInfoMessage(false, "");
            } else {
                contactAdapter.createGroupFilter().filter(group);
            }
        }
        updateGroupLabel();
        groupDialog.dismiss();
    }

    private void updateStatusText(String status) {
        setStatusText(status);
    }

    /**
     * Runs on the UI thread, posted by showContacts. It swaps in the task's lists as the shared
     * ones and redraws.
     */
    private void onContactsLoaded(ArrayList<Contact> contacts, ArrayList<ContactGroup> groups) {
        NativeLog.printLog(LOG_PREFIX + "PASAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA 22222222222222222222222222222222");
        ContactsHelper.contacts = contacts;
        ContactsHelper.groups = groups;
        refreshContactListAsync();
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Jumps the list to the first contact for the tapped letter; letters missing from the map are
     * ignored.
     */
    private void scrollToLetter(View v) {
        NativeLog.printLog(LOG_PREFIX + "Hizo click");
        TextView tv = (TextView) v;
        Integer position = letterPositions.get(tv.getText().toString());
        if (position != null) {
            contactList.setSelection(position);
        }
    }

    /**
     * Dials the number from a phone row of showPhoneDialog, whose text has the form "(type)
     * \tnumber".
     */
    private void callFromDialog(View v) {
        String phoneNumber = ((TextView) v).getText().toString();
        // indexOf(9) searches for the tab character (code 9); the number starts just after it.
        // Without a tab, indexOf returns -1, so the whole text is used and any digits in the label
        // are kept as well.
        String number = phoneNumber.substring(phoneNumber.indexOf(9) + 1);
        if (number.startsWith("+")) {
            // Example: "+34 600 11 22" becomes "0034 600 11 22", then the strip below leaves
            // "00346001122".
            number = number.replaceFirst("\\+", "00");
        }
        // After removing non-digits, a row holding no digits gives an empty string and shows the
        // invalid-number toast instead of dialing.
        number = number.replaceAll("\\D", "");
        if (number.length() > 0) {
            callNumber(number);
        } else {
            Toast.makeText(ContactsBaseActivity.this, StringRes.invalidNumber, Toast.LENGTH_LONG).show();
        }
        phoneDialog.dismiss();
    }

    /**
     * Closes the phone dialog before handing the contact's XML to the subclass editor.
     */
    private void editContact(Contact contact, View view) {
        phoneDialog.dismiss();
        openingEditor = true;
        openContactEditor(contact.toXml());
    }

    private static void onInsertResult(ActivityResult result) {
        NativeLog.printLog(LOG_PREFIX + "vuelve de insertar contacto");
    }

    /**
     * Positive-button handler of the delete confirmation. It reads the contact at contextPosition
     * when the button is pressed, not when the dialog opened.
     */
    private void confirmDelete(DialogInterface dialog, int i) {
        Contact contact = contactAdapter.getItem(contextPosition);
        NativeLog.printLog(LOG_PREFIX + "onContextItemSelected acepta eliminar id:"
                + contact.contactId + " nombreyapellidos:" + contact.name + " " + contact.surnames);
        deleteContactRemote(contactAdapter.getItem(contextPosition));
    }

    /**
     * Switches to device contacts. It empties the shared synced list, loads all device contacts
     * (empty search) into a new adapter, selects account 0 and shows only its marker.
     */
    private void showAndroidContacts(View v) {
        NativeLog.printLog(LOG_PREFIX + "click en contactos android");
        ContactsHelper.contacts.clear();
        refreshContactListAsync();
        populateContactList("", contactList);
        groupLabel.setVisibility(View.GONE);
        ContactsHelper.account = 0;
        accountZeroView.setVisibility(View.VISIBLE);
        accountOneView.setVisibility(View.GONE);
        accountTwoView.setVisibility(View.GONE);
        accountThreeView.setVisibility(View.GONE);
        showLetterBar();
    }

    private void showGroups(View v) {
        showGroupList();
    }

    /**
     * Synced lists open the phone dialog; device lists query the contact's numbers and open the
     * context menu.
     */
    private void onContactClicked(AdapterView parent, View v, int position, long id) {
        NativeLog.printLog(LOG_PREFIX + "Pincha en un contacto de la lista ver_contactos="
                + ContactsHelper.viewMode);
        // Must be set before showPhoneNumbers calls openContextMenu, or onCreateContextMenu
        // returns without adding entries.
        contextMenuRequested = true;
        int mode = ContactsHelper.viewMode;
        // && binds tighter than ||, so this is mode 1, or mode 3 with a synced account (greater
        // than 0) selected. The same test recurs across the class.
        if (mode == 1 || mode == 3 && ContactsHelper.account > 0) {
            showPhoneDialog(contactAdapter.getItem(position));
        } else {
            showPhoneNumbers(position);
        }
    }

    /**
     * Opens the system details page for this app, where the user can grant the contacts
     * permission. It is reached from the settings button that showInfoMessage reveals.
     */
    private void openAppSettings(View v) {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void onSearchOpened(View v) {
        titleText.setVisibility(View.INVISIBLE);
    }

    /**
     * Gaining focus hides the letter bar and sets searchFocused. Losing focus shows the bar again
     * but leaves searchFocused set.
     */
    private void onSearchFocusChanged(View v, boolean b) {
        NativeLog.printLog(LOG_PREFIX + "Query focus change b" + b);
        if (b) {
            hideLetterBar();
            searchFocused = true;
        } else {
            showLetterBar();
        }
    }

    /**
     * Returning false lets SearchView run its default close behaviour after the title is restored
     * and the search state is reset.
     */
    private boolean onSearchClosed() {
        NativeLog.printLog(LOG_PREFIX + "searchView onClose");
        titleText.setVisibility(View.VISIBLE);
        searchText = "";
        searchFocused = false;
        return false;
    }

    /**
     * Orders contacts by "name surnames" with the given collator. Null contacts, or any null name
     * or surname on either side, compare as equal (0).
     */
    private static int compareContacts(Collator collator, Contact c1, Contact c2) {
        if (c1 == null || c2 == null) {
            return 0;
        }

        String primero = null, segundo = null;
        // All four strings must be non-null; otherwise primero stays null and the result is 0.
        if (c1.name != null && c1.surnames != null && c2.name != null
                && c2.surnames != null) {
            primero = c1.name + " " + c1.surnames;
            segundo = c2.name + " " + c2.surnames;
        }
        if (primero != null) {
            return collator.compare(primero, segundo);
        }
        return 0;
    }

    /**
     * Redraws the synced list from ContactsHelper.contacts. It sorts the list, feeds the adapter,
     * rebuilds the letter index and bar, shows or hides the empty message, and reapplies the
     * stored group filter. It touches views, so callers go through refreshContactListAsync.
     */
    private void refreshContactList() {

        NativeLog.printLog(LOG_PREFIX + "refrescar_listado_contactos ncontactos:"
                + ContactsHelper.contacts.size() + "  ngrupos:" + ContactsHelper.groups.size());

        // The Spanish collator at PRIMARY strength ignores case and accents, so "Ángel" and
        // "angel" compare equal. The list is sorted in place.
        if (ContactsHelper.contacts.size() > 0) {
            Locale spanish = new Locale("es");
            final Collator esCollator = Collator.getInstance(spanish);
            esCollator.setStrength(Collator.PRIMARY);
            Collections.sort(ContactsHelper.contacts, (c1, c2) -> compareContacts(esCollator, c1, c2));
        }

        // Must come after the sort so the adapter sees the final order that letterPositions
        // indexes into.
        contactAdapter.addItems(ContactsHelper.contacts);

        // Example: sorted names Alberto, Ana, Bea, 3M give A→0 and B→2. "3" is not a letter, and
        // an empty or null name becomes "@", which is skipped the same way.
        letterPositions.clear();
        for (int i = 0; i < ContactsHelper.contacts.size(); i++) {
            String letter;
            if (ContactsHelper.contacts.get(i).name != null
                    && ContactsHelper.contacts.get(i).name.length() >= 1) {
                letter = ContactsHelper.contacts.get(i).name.substring(0, 1)
                        .toUpperCase();
            } else {
                letter = "@";
            }
            // The null check keeps only the first index for each letter; later contacts with the
            // same letter do not move it.
            if (letterPositions.get(letter) == null
                    && Character.isLetter(letter.charAt(0))) {
                letterPositions.put(letter, i);
            }

        }

        showLetterBar();
        if (ContactsHelper.contacts.size() == 0) {
            NativeLog.printLog(LOG_PREFIX + "Informacion 33333");
            showInfoMessage(true,
                    getResources().getString(StringRes.noContacts));
        } else {
            NativeLog.printLog(LOG_PREFIX + "Informacion 4444444");
            showInfoMessage(false, "");
        }

        // Also refreshes the group label, and returns the stored group for the current account's
        // key.
        String grupo = updateGroupLabel();

        NativeLog.printLog(LOG_PREFIX + "EL GRUPO SELECCIONADO ES " + grupo);
        // With a stored group the filter redraws the list; otherwise a plain data-change notice is
        // enough.
        if (grupo != null && grupo.length() > 0) {
            contactAdapter.createGroupFilter().filter(grupo);
        } else {
            contactAdapter.notifyDataSetChanged();
        }

    }

    private void setTitleText(String texto) {
        titleText.setText(texto);
    }

    private void hideLetterBar() {
        findViewById(IdRes.letterBar).setVisibility(View.INVISIBLE);
    }

    /**
     * Creates a new TextView and installs it as the action bar's custom view with the normal title
     * hidden, so setTitleText writes into the action bar. If there is no action bar, the view is
     * created but never shown.
     */
    private void setupActionBarTitle() {
        titleText = new TextView(this);
        titleText.setText("");
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setCustomView(titleText);
        }
    }

    /**
     * Starts a sync task with the "eliminar" operation and the contact's id; the result comes back
     * through the ContactsView callbacks.
     */
    void deleteContactRemote(Contact contact) {
        NativeLog.printLog(LOG_PREFIX + "eliminar_contacto_servidor contacto:" + contact.name + " "
                + contact.surnames);
        ContactSyncTask task = createSyncTask();
        task.presync = false;
        task.execute(new String[] { "eliminar", contact.contactId });
    }

    /**
     * Stores login data in ContactsHelper and derives per-account preference keys and image
     * folder. Must run before syncing, because createSyncTask copies these values at task
     * creation.
     */
    public void saveAccountInfo(String user, String pass, int mode, int version,
                                String listado_contactos, int numero_cuenta, int total_cuentas) {
        NativeLog.printLog(LOG_PREFIX + "guardar_informacion(...numero_cuenta:" + numero_cuenta
                + ")");
        ContactsHelper.user = user;
        ContactsHelper.password = pass;
        ContactsHelper.accountType = mode;
        ContactsHelper.serverNumber = version;
        ContactsHelper.contactsFile = listado_contactos;

        // Accounts 0 and 1 share the unsuffixed keys. Account 2 gets, for example,
        // "ult_eliminado_2" and "grupo_seleccionado_2", so each account keeps its own sync stamps
        // and group.
        if (numero_cuenta == 1 || numero_cuenta == 0) {
            ContactsHelper.lastDeletedKey = "ult_eliminado";
            ContactsHelper.lastModifiedKey = "ult_modificado";
            ContactsHelper.previousLastDeletedKey = "ult_eliminado_anterior";
            ContactsHelper.previousLastModifiedKey = "ult_modificado_anterior";
            ContactsHelper.selectedGroupKey = "grupo_seleccionado";
        } else {
            ContactsHelper.lastDeletedKey = "ult_eliminado_" + numero_cuenta;
            ContactsHelper.lastModifiedKey = "ult_modificado_" + numero_cuenta;
            ContactsHelper.previousLastDeletedKey = "ult_eliminado_anterior_"
                    + numero_cuenta;
            ContactsHelper.previousLastModifiedKey = "ult_modificado_anterior_"
                    + numero_cuenta;
            ContactsHelper.selectedGroupKey = "grupo_seleccionado_"
                    + numero_cuenta;
        }

        // Only account 0 uses the bare "imagenes" folder. Account 1 gets "cuenta_1/imagenes" even
        // though it shares the unsuffixed preference keys.
        if (numero_cuenta == 0) {
            ContactsHelper.imagesDir = "imagenes";
        } else {
            ContactsHelper.imagesDir = "cuenta_" + numero_cuenta + "/"
                    + "imagenes";
        }
        // accountNumber is the value the settings menu item passes to openAccountSettings.
        ContactsHelper.accountNumber = numero_cuenta;
        // accountCount is read only in onCreate, so only a value set before onCreate runs affects
        // the panels.
        accountCount = total_cuentas;
    }

    /**
     * Shows or hides the info text and controls the settings button. The button is considered only
     * for the no-permission message.
     */
    public void showInfoMessage(boolean visible, String message) {
        if (visible) {
            infoText.setVisibility(View.VISIBLE);
            infoText.setText(message);
            // Any other visible message returns here and leaves the settings button as it was.
            if (!message
                    .equalsIgnoreCase(getString(StringRes.noPermission))) {
                return;
            }
            NativeLog.printLog(LOG_PREFIX + "informacion ver_contactos = "
                    + ContactsHelper.viewMode);
            int mode = ContactsHelper.viewMode;
            // The button appears for mode 2, for mode 3 on device contacts (account 0), or for
            // mode 3 on account 1 when the module is "llamada". All other no-permission cases fall
            // through and hide it.
            if (mode == 2
                    || mode == 3 && (ContactsHelper.account == 0
                            || moduleName.equalsIgnoreCase("llamada") && ContactsHelper.account == 1)) {
                settingsButton.setVisibility(View.VISIBLE);
                return;
            }
        } else {
            infoText.setVisibility(View.GONE);
            infoText.setText("");
        }
        settingsButton.setVisibility(View.GONE);
    }

    /**
     * Called from the loading thread in requestDorsatiaContacts; the list refresh is posted to the
     * UI thread.
     */
    public void loadContactsFromFile() {
        NativeLog.printLog(LOG_PREFIX + "leer_contactos()");

        String value = "";
        XmlContactParser parser = new XmlContactParser(ContactsBaseActivity.this);
        try {

            NativeLog.printLog(LOG_PREFIX + "leer_contactos 11");
            value = ContactsHelper.loadList(ContactsBaseActivity.this, ContactsHelper.contactsFile);

            NativeLog.printLog(LOG_PREFIX + "[EMPIEZA A PARSEAR] valor leido del fichero length " + value.length()
                    + "   listado_contactos:" + ContactsHelper.contacts.size());

            // A false result is only logged; the parser's lists are adopted below either way.
            if (!parser.parseContacts(value, true, 1)) {
                NativeLog.printLog(LOG_PREFIX + "Hubo un error al parsear el documento");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        NativeLog.printLog(LOG_PREFIX + "leer_contactos 22");
        // The old lists are emptied and then replaced by the parser's lists, also after an
        // IOException or parse error. contactCount is kept for the "all groups (N)" row in
        // showGroupList.
        ContactsHelper.groups.clear();
        ContactsHelper.contacts.clear();
        ContactsHelper.contacts = parser.contacts;
        ContactsHelper.groups = parser.groups;
        ContactsHelper.contactCount = ContactsHelper.contacts.size();
        NativeLog.printLog(LOG_PREFIX + "[TERMINA DE PARSEAR] listado_contactos despues de parsear:"
                + ContactsHelper.contacts.size() + " listado grupos:" + ContactsHelper.groups.size());

        refreshContactListAsync();

    }

    /**
     * Starts an incremental sync for the current account. The stored last-modified and
     * last-deleted stamps become query parameters, and the selected group is the third argument.
     * The stamps just sent are copied to the "previous" keys first.
     */
    void syncContacts() {
        NativeLog.printLog(LOG_PREFIX + "mandar_sincronizar()");

        setStatusText(getResources().getString(StringRes.syncingMessage));
        String ultimoModificado = preferences
                .getString(ContactsHelper.lastModifiedKey, "");
        String ultimoEliminado = preferences
                .getString(ContactsHelper.lastDeletedKey, "");
        NativeLog.printLog(LOG_PREFIX + "mandar_sincronizar listado_contactos:"
                + ContactsHelper.contacts.size());
        // Stored values are turned into a parsed date value by ContactsHelper.parseDate; empty
        // strings stay empty.
        if (ultimoModificado.length() > 0) {
            ultimoModificado = String.valueOf(ContactsHelper
                    .parseDate(ultimoModificado));
        }
        // The last-deleted stamp is converted only when the last-modified stamp is non-empty.
        if (ultimoModificado.length() > 0) {
            ultimoEliminado = String.valueOf(ContactsHelper
                    .parseDate(ultimoEliminado));
        }
        NativeLog.printLog(LOG_PREFIX
                + "mandar_sincronizar "
                + ContactsHelper.lastModifiedKey
                + ":"
                + ultimoModificado
                + " "
                + ContactsHelper.lastDeletedKey
                + ":"
                + ultimoEliminado);
        String grupo = updateGroupLabel();
        // Set on the shared helper, not the activity's own syncing field, which is what
        // requestContacts checks.
        ContactsHelper.syncing = true;
        SharedPreferences.Editor editor = preferences.edit();

        // Saved with apply() before the task starts, so the stamps that were sent survive even if
        // the task fails.
        editor.putString(ContactsHelper.previousLastModifiedKey,
                ultimoModificado);
        editor.putString(ContactsHelper.previousLastDeletedKey, ultimoEliminado);
        editor.apply();
        ContactSyncTask task = createSyncTask();
        task.presync = false;
        task.syncStamp = ultimoModificado;
        // With no stored stamps the second argument is "&actualizado=&eliminados=". task.syncStamp
        // keeps the last-modified value sent.
        task.execute(new String[] { "listar",
                "&actualizado=" + ultimoModificado + "&eliminados="+ ultimoEliminado, grupo });
    }

    /**
     * The deprecation warning comes from the two-argument setTextAppearance used for the no-phones
     * line. The dialog lists each phone as "(type) \tnumber"; callFromDialog relies on that tab.
     */
    @SuppressWarnings("deprecation")
    protected void showPhoneDialog(final Contact c) {

        float scale = getResources().getDisplayMetrics().density;

        View dialogLayout = null;
        LayoutInflater layoutInflater = (LayoutInflater) ContactsBaseActivity.this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (layoutInflater != null) {
            dialogLayout = layoutInflater.inflate(LayoutIds.contact_dialog_layout,
                    this.findViewById(IdRes.phoneDialogRoot));
        } else {
            NativeLog.printLog(LOG_PREFIX + "No se pudo abrir el listado inflater == null");
        }

        if (dialogLayout == null) {
            NativeLog.printLog(LOG_PREFIX + "No se pudo abrir el listado layout == null");
            return;
        }

        ImageButton editButton = dialogLayout.findViewById(IdRes.editButton);
        editButton.setOnClickListener(v -> editContact(c, v));
        // Editing is allowed unless "puede_cambiar_contactos_" plus the account number is stored
        // as 0; a missing value defaults to 1.
        int puedeCambiarContactos = preferences.getInt("puede_cambiar_contactos_" + ContactsHelper.account, 1);
        if (puedeCambiarContactos == 0) {
            editButton.setVisibility(View.GONE);
        }

        ScrollView sv = dialogLayout.findViewById(IdRes.phoneScroll);
        sv.setScrollbarFadingEnabled(false);
        boolean modoOscuro = PreferenceManager.getDefaultSharedPreferences(getBaseContext())
                .getBoolean("modo_oscuro", false);
        LinearLayout phLayout = dialogLayout.findViewById(IdRes.phoneList);
        // Iterates up to c.phoneCount, so phoneCount must not exceed c.phones.size(). Text colour
        // follows the "modo_oscuro" flag from the default preferences, not from the "login" file.
        for (int i = 0; i < c.phoneCount; i++) {
            TextView etiqueta = new TextView(ContactsBaseActivity.this);
            etiqueta.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) (50 * scale), 1));
            if (modoOscuro) {
                etiqueta.setTextColor(Color.WHITE);
            } else {
                etiqueta.setTextColor(Color.BLACK);
            }
            etiqueta.setTextSize(16);
            // When ContactsHelper.phoneTypeIndex returns 21, the contact's custom label is shown
            // in the brackets instead of the type name.
            if (ContactsHelper.phoneTypeIndex(c.phones.get(i).type) == 21) {
                etiqueta.setText("(" + c.phones.get(i).customLabel + ")" + " \t" + c.phones.get(i).value);
            } else {
                etiqueta.setText("(" + c.phones.get(i).type + ")" + " \t" + c.phones.get(i).value);
            }

            etiqueta.setOnClickListener(this::callFromDialog);
            phLayout.addView(etiqueta);
        }
        TextView titleText = dialogLayout.findViewById(IdRes.dialogTitle);
        titleText.setText(c.name + " " + c.surnames);
        // A contact without phones gets one non-clickable line saying so, so the dialog is never
        // empty.
        if (c.phoneCount == 0) {
            TextView etiqueta = new TextView(ContactsBaseActivity.this);
            etiqueta.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) (50 * scale), 1));
            etiqueta.setText(getString(StringRes.noPhones));
            etiqueta.setTextSize(14);
            etiqueta.setTextAppearance(ContactsBaseActivity.this,
                    android.R.style.TextAppearance_DeviceDefault_Small);
            phLayout.addView(etiqueta);
        }

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ContactsBaseActivity.this);
        alertBuilder.setView(dialogLayout);
        phoneDialog = alertBuilder.create();
        phoneDialog.show();

    }

    /**
     * For device contacts, opens the system insert screen through the launcher registered at
     * construction.
     */
    public void insertNewContact() {
        Intent intent = new Intent(Intent.ACTION_INSERT,
                ContactsContract.Contacts.CONTENT_URI);
        insertContactLauncher.launch(intent);
    }

    /**
     * Copies credentials, server number, file name and image folder from ContactsHelper at this
     * moment, so a later saveAccountInfo does not affect a running task. Callers set presync
     * before executing.
     */
    ContactSyncTask createSyncTask() {
        ContactSyncTask task = new ContactSyncTask();
        task.user = ContactsHelper.user;
        task.password = ContactsHelper.password;
        task.serverNumber = ContactsHelper.serverNumber;
        task.contactsFile = ContactsHelper.contactsFile;
        task.imagesFolder = ContactsHelper.imagesDir;
        task.view = this;
        task.context = this;
        // The account captured here is the one showContacts compares with ContactsHelper.account
        // when results arrive.
        task.account = ContactsHelper.account;
        return task;
    }

    /**
     * Reads the stored group for the current account's key and writes it into the group label;
     * empty means all groups. Any exception is printed, and the method returns what was read, or
     * "" if the read itself failed.
     */
    String updateGroupLabel() {
        String grupo_seleccionado = "";
        try {
            grupo_seleccionado = preferences.getString(ContactsHelper.selectedGroupKey, "");

            if (grupo_seleccionado.length() == 0) {
                groupLabel.setText(StringRes.allGroups);
            } else {
                groupLabel.setText(getString(StringRes.groupFormat,
                        grupo_seleccionado));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return grupo_seleccionado;
    }

    /**
     * Searches device contact data rows by display name or phone number and returns one ContactRow
     * per contact. Rows are ordered by display name with the device's locale collation.
     */
    ArrayList<ContactRow> queryContactsByText(String text) {
        ContentResolver cr = getContentResolver();

        String[] projection = new String[]{
                ContactsContract.Data.DISPLAY_NAME,
                ContactsContract.Data.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Photo.PHOTO_ID, ContactsContract.Data._ID};
        String selection = "(" + ContactsContract.Data.DISPLAY_NAME
                + " LIKE ? OR "
                + ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE ? ) AND "
                + ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + " = 1";
        // The text is passed as a bound argument, so "an" matches names or numbers containing
        // "an". Only rows whose contact has a phone number are selected.
        String pattern = "%" + text + "%";
        String[] selectionArgs = new String[]{pattern, pattern};
        Cursor cursor = cr.query(ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs,
                ContactsContract.Contacts.DISPLAY_NAME
                        + " COLLATE LOCALIZED ASC");
        ArrayList<ContactRow> contactList = new ArrayList<ContactRow>();
        ArrayList<String> contactIds = new ArrayList<String>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String displayName = null;
                String rowId = null;
                String contactId = null;
                long photoId = 0;
                int clm_index = cursor
                        .getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
                if (clm_index >= 0) {
                    displayName = cursor.getString(clm_index);
                }

                clm_index = cursor.getColumnIndex(ContactsContract.Data._ID);
                if (clm_index >= 0) {
                    rowId = cursor.getString(clm_index);
                }
                clm_index = cursor
                        .getColumnIndex(ContactsContract.CommonDataKinds.Photo.CONTACT_ID);
                if (clm_index >= 0) {
                    contactId = cursor.getString(clm_index);
                }

                clm_index = cursor
                        .getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO_ID);
                if (clm_index >= 0) {
                    photoId = cursor.getLong(clm_index);
                }

                // Several data rows can belong to one contact; only the first row per contact id
                // is kept. The lookup is a linear list scan per row.
                if (!contactIds.contains(contactId)) {
                    contactList.add(new ContactRow(displayName, rowId,
                            contactId, photoId));
                    contactIds.add(contactId);
                }
            }
            NativeLog.printLog(LOG_PREFIX + "El numero total de valores es: "
                    + contactList.size());
        } else {
            NativeLog.printLog(LOG_PREFIX + "El cursor es nulo, no hay coincidencias");
        }
        if (cursor != null)
            cursor.close();

        return contactList;
    }

    /**
     * Called from the sync task. The status is posted to the UI thread; the account number is only
     * logged.
     */
    @Override
    public void showProgress(final String status, int accountNumber) {
        NativeLog.printLog(LOG_PREFIX + "actualizar estado estado:" + status + " de la cuenta "
                + accountNumber);
        runOnUiThread(() -> updateStatusText(status));

    }

    /**
     * Entry point from onResume and the account panel. It loads synced contacts or device contacts
     * depending on view mode and account.
     */
    public void requestContacts() {
        NativeLog.printLog(LOG_PREFIX + "pedir_contactos() inicializado:" + initialized
                + " sincronizando:" + syncing + " presincronizando:" + presyncing);
        // Does nothing before onCreate has finished, or while this activity's syncing or
        // presyncing field is set.
        if (!initialized || syncing || presyncing) {
            return;
        }
        NativeLog.printLog(LOG_PREFIX + "valor_ver_contacto:" + ContactsHelper.viewMode + "  cuenta_seleccionada:"
                + ContactsHelper.account);
        int mode = ContactsHelper.viewMode;
        // Mode 1, and mode 3 with a synced account selected, use the server contact list
        if (mode == 1 || mode == 3 && ContactsHelper.account > 0) {
            NativeLog.printLog(LOG_PREFIX + "PEDIMOS CONTACTOS DORSATIA");
            requestDorsatiaContacts();
            updateGroupLabel();
        } else {
            NativeLog.printLog(LOG_PREFIX + "PEDIMOS CONTACTOS ANDROID");
            populateContactList("", contactList);
        }

    }

    /**
     * Loads the synced account's contacts. It checks the account permission, then on a background
     * thread reads the local file if the shared list is empty. With no stored last-modified stamp
     * it starts a full presync; otherwise it calls syncContacts. Without permission it shows the
     * no-permission message and redraws the current list.
     */
    public void requestDorsatiaContacts() {
        boolean permissionGranted = ContactsHelper.isPermitted(this);

        NativeLog.printLog(LOG_PREFIX + "pedir_contactos_dorsatia cuenta_seleccionada=<"
                + ContactsHelper.account + ">   permiso cuenta=<" + permissionGranted + ">");

        // ContactsHelper.isPermitted decides this for the account, separately from the Android
        // READ_CONTACTS permission.
        if (!permissionGranted) {
            showInfoMessage(true, getString(StringRes.noPermission));
            refreshContactListAsync();
            return;
        }
        showAccountView();

        // The helper methods below touch views, so run() only reaches them through runOnUiThread.
        Thread loadThread = new Thread() {
            private void showLoading() {
                progressBar.setVisibility(View.VISIBLE);
                NativeLog.printLog(LOG_PREFIX + "Informacion 6666666");
                showInfoMessage(false, "");
            }

            private void hideLoading() {
                progressBar.setVisibility(View.GONE);
            }

            private void showPresyncStatus() {
                setStatusText(getResources().getString(StringRes.loadingMessage));
                progressBar.setVisibility(View.VISIBLE);
                NativeLog.printLog(LOG_PREFIX + "Informacion 7777777");
                showInfoMessage(false, "");
            }

            @Override
            public void run() {

                NativeLog.printLog(LOG_PREFIX + "pedir_contactos_dorsatia listado_contactos:"
                        + ContactsHelper.contacts.size());
                runOnUiThread(this::showLoading);

                // The file is read only when nothing is in memory yet, so switching back to a
                // loaded account skips parsing.
                if (ContactsHelper.contacts.size() == 0) {
                    loadContactsFromFile();
                }

                String lastModified = preferences.getString(ContactsHelper.lastModifiedKey,
                        "");
                NativeLog.printLog(LOG_PREFIX + "ult_modificado lenght "
                        + lastModified.length());
                // The cached list is drawn before the network step so the user sees the local data
                // while the sync runs.
                runOnUiThread(this::hideLoading);
                refreshContactListAsync();

                // An empty last-modified stamp means this account was never synced, or was reset.
                // Images are cleared and a full "listar" with no stamps is sent, with presync set
                // on the task.
                if (lastModified.length() == 0) {
                    NativeLog.printLog(LOG_PREFIX + "PRESINCRONIZACION");
                    // A new list: the one the adapter draws is not emptied off the UI thread
                    ContactsHelper.contacts = new ArrayList<Contact>();
                    refreshContactListAsync();
                    ContactsHelper.clearImages();
                    ContactsHelper.syncing = false;
                    ContactsHelper.presyncing = true;
                    ContactSyncTask task = createSyncTask();
                    task.presync = true;
                    runOnUiThread(this::showPresyncStatus);
                    // Null stamps and an empty group ask for the full list rather than changes.
                    task.execute(new String[] { "listar", null, "" });
                } else {
                    // syncContacts runs here on the loading thread; its view changes go through
                    // setStatusText, except the group label written by updateGroupLabel.
                    syncContacts();
                    NativeLog.printLog(LOG_PREFIX + "manda_sincronizar desde 11111");
                }
            }
        };
        loadThread.start();
    }

    @Override
    public void showMessage(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Fills the given list with device contacts. With a search string it uses queryContactsByText;
     * otherwise it lists every contact, or only those with a phone when "solo_con_telefono" is
     * true (the default). A new adapter is built each time and the letter index is rebuilt as in
     * refreshContactList.
     */
    protected void populateContactList(String searchString, ListView listView) {

        ArrayList<Contact> lista = new ArrayList<Contact>();
        NativeLog.printLog(LOG_PREFIX + " populateContactList search:" + searchString
                + "son de android " + ContactsHelper.isAndroidContacts());


        setStatusText(getResources().getString(StringRes.phoneContacts));
        // From Android 6.0 (API 23) READ_CONTACTS must be granted at run time. Without it the
        // method shows the no-permission message and leaves the list untouched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                NativeLog.printLog(LOG_PREFIX + "No tiene permiso para consultar los contactos");
                NativeLog.printLog(LOG_PREFIX + "Informacion 11111");
                showInfoMessage(true, getString(StringRes.noPermission));
                return;
            }
        }

        // Search results carry only name, contact id and photo id; device rows never get surnames.
        if (searchString.length() > 0) {

            ArrayList<ContactRow> rowList = queryContactsByText(searchString);

            for (int i = 0; i < rowList.size(); i++) {
                Contact c = new Contact();
                c.photoId = rowList.get(i).photoId;

                if (rowList.get(i).displayName != null) {
                    c.name = rowList.get(i).displayName;
                } else {
                    c.name = "";
                }
                c.contactId = rowList.get(i).contactId;
                lista.add(c);
            }
        } else
        {
            // Default true, so a missing preference hides contacts without a phone.
            boolean hasPhone = preferences
                    .getBoolean("solo_con_telefono", true);
            String selection = null;
            if (hasPhone) {
                selection = ContactsContract.Contacts.HAS_PHONE_NUMBER
                        + " = 1";
            }

            Cursor contactsCursor = getContentResolver().query(
                    ContactsContract.Contacts.CONTENT_URI, null, selection,
                    null, ContactsContract.Contacts.DISPLAY_NAME
                            + " COLLATE LOCALIZED ASC");
            if (contactsCursor != null) {
                NativeLog.printLog(LOG_PREFIX + " ncontactos:" + contactsCursor.getCount());
                if (contactsCursor.moveToFirst()) {

                    int ncontacts = contactsCursor.getCount();

                    for (int i = 0; i < ncontacts; i++) {

                        Contact c = new Contact();
                        int clm_index = contactsCursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO_ID);
                        if (clm_index >= 0) {
                            c.photoId = contactsCursor
                                    .getLong(clm_index);
                        }
                        clm_index = contactsCursor
                                .getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
                        if (clm_index >= 0) {
                            c.name = contactsCursor.getString(clm_index);
                        }
                        if (c.name == null) {
                            c.name = "";
                        }
                        // On the Contacts table the _ID column is the contact's id, which
                        // showPhoneNumbers later uses as contact_id.
                        clm_index = contactsCursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID);
                        if (clm_index >= 0) {
                            c.contactId = contactsCursor
                                    .getString(clm_index);
                        }
                        lista.add(c);
                        contactsCursor.moveToNext();

                    }
                }
                contactsCursor.close();
            }
        }

        // Replacing contactAdapter here means the group and search filters, and getItem, now work
        // on device contacts.
        contactAdapter = new ContactsAdapter(this, lista);
        listView.setAdapter(contactAdapter);
        letterPositions.clear();
        for (int i = 0; i < lista.size(); i++) {
            String letter;
            if (lista.get(i).name != null && lista.get(i).name.length() >= 1) {
                letter = lista.get(i).name.substring(0, 1)
                        .toUpperCase();
            } else {
                letter = "@";
            }
            if (letterPositions.get(letter) == null
                    && Character.isLetter(letter.charAt(0))) {
                letterPositions.put(letter, i);
            }

        }
        // While the search box has focus the bar stays hidden so it does not cover the results.
        if (searchFocused == false) {
            showLetterBar();
        }

        showInfoMessage(false, "");
    }

    /**
     * Safe to call from any thread, because the refresh is posted to the UI thread. The loading
     * thread and several UI paths use it.
     */
    public void refreshContactListAsync() {
        NativeLog.printLog(LOG_PREFIX + "refrescar_listado_contactos");
        runOnUiThread(this::refreshContactList);
    }

    /**
     * Posted to the UI thread for the same reason. titleText must already be set by setModule.
     */
    public void setStatusText(final String message) {
        runOnUiThread(() -> setTitleText(message));

    }

    /**
     * Collapses the search view before the default back action so the title and query state are
     * reset.
     */
    @Override
    public void onBackPressed() {

        searchView.onActionViewCollapsed();
        super.onBackPressed();

    }

    /**
     * Group 1 holds the Edit and Delete entries added in onCreateContextMenu; they are matched by
     * title against the string resources. Any other item is treated as a phone entry and dialed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        String itemText = (String) item.getTitle();
        // Edit opens the editor and clears contextPosition. Delete asks for confirmation;
        // confirmDelete does the work.
        if (item.getGroupId() == 1) {
            if (itemText
                    .equalsIgnoreCase(getResources().getString(StringRes.editLabel))) {
                NativeLog.printLog(LOG_PREFIX + "onContextItemSelected editar size"
                        + contactAdapter.getItem(contextPosition));
                openingEditor = true;
                openContactEditor(contactAdapter.getItem(contextPosition).toXml());
                contextPosition = -1;
                return true;
            } else if (itemText.equalsIgnoreCase(getResources().getString(
                    StringRes.deleteLabel))) {
                NativeLog.printLog(LOG_PREFIX + "onContextItemSelected eliminar");
                String message = getResources().getString(StringRes.deleteConfirmPrefix) + " \""
                        + contactAdapter.getItem(contextPosition).name + " "
                        + contactAdapter.getItem(contextPosition).surnames + "\"";
                new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(StringRes.deleteTitle)
                        .setMessage(message)
                        .setPositiveButton(StringRes.confirmLabel,
                                this::confirmDelete)
                        .setNegativeButton(StringRes.cancelLabel, null).show();
                // Returning false lets the menu framework continue with the delete item while the
                // confirmation dialog is pending.
                return false;
            }

        }

        // Same cleanup as callFromDialog. "(Mobile) \t+34 600" gives "+34 600", then "0034 600",
        // then "0034600".
        String phone = itemText.substring(itemText.indexOf(9) + 1);
        if (phone.startsWith("+")) {
            phone = phone.replaceFirst("\\+", "00");
        }
        phone = phone.replaceAll("\\D", "");

        if (phone.length() > 0) {
            callNumber(phone);
        } else {
            Toast.makeText(this, StringRes.invalidNumber, Toast.LENGTH_LONG)
                    .show();
        }
        NativeLog.printLog(LOG_PREFIX + "Llama al telefono:" + phone);
        return true;
    }

    /**
     * Builds the screen, creates the shared contact list and an adapter over it, restores the
     * selected account from the "login" preferences and marks the activity initialized. It does
     * not load contacts; onResume does.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_layout);
        NativeLog.printLog(LOG_PREFIX + "onCreate()");
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        cipher = new AesCipher();
        // Must be set before updateGroupLabel and any read of account keys below.
        preferences = getSharedPreferences("login", Context.MODE_PRIVATE);
        contactList = findViewById(IdRes.contactList);
        accountOnePanel = findViewById(IdRes.accountOnePanel);
        accountTwoPanel = findViewById(IdRes.accountTwoPanel);
        accountThreePanel = findViewById(IdRes.accountThreePanel);

        androidPanel = findViewById(IdRes.androidPanel);
        androidContactsButton = findViewById(IdRes.androidContactsButton);
        accountZeroView = findViewById(IdRes.accountZeroView);
        androidContactsButton.setOnClickListener(this::showAndroidContacts);
        // Tapping account one selects it, then reloads; switchAccount has already emptied the
        // shared list, so requestDorsatiaContacts reads the file again.
        accountOnePanel.setOnClickListener(v -> { switchAccount(1); requestContacts(); });

        accountsSeparator = findViewById(IdRes.accountsSeparator);
        accountOneView = findViewById(IdRes.accountOneView);
        accountTwoView = findViewById(IdRes.accountTwoView);
        accountThreeView = findViewById(IdRes.accountThreeView);
        groupLabel = findViewById(IdRes.groupLabel);
        groupLabel.setOnClickListener(this::showGroups);
        accountsPanel = findViewById(IdRes.accountsPanel);
        // Runs before saveAccountInfo may have set the account's key, so it uses whatever
        // ContactsHelper.selectedGroupKey holds now.
        updateGroupLabel();
        contactList.setOnItemClickListener((parent, v, position, id) -> onContactClicked(parent, v, position, id));
        ContactsHelper.contacts = new ArrayList<Contact>();
        progressBar = findViewById(IdRes.progressBar);
        infoLayout = findViewById(IdRes.infoLayout);
        infoText = findViewById(IdRes.infoText);
        NativeLog.printLog(LOG_PREFIX + "COMUNSUBMODULO APP <" + moduleName + ">");
        View footButtonView = findViewById(IdRes.optionalView);
        if (footButtonView != null) {
            footButtonView.setVisibility(View.GONE);
        }
        contactAdapter = new ContactsAdapter(ContactsBaseActivity.this, ContactsHelper.contacts);
        contactList.setAdapter(contactAdapter);

        // Long-press also reaches onCreateContextMenu, which adds entries only when
        // contextMenuRequested is set.
        registerForContextMenu(contactList);

        // Set before the settings button and the view mode are loaded; requestContacts waits for
        // this flag.
        initialized = true;

        settingsButton = findViewById(IdRes.settingsButton);
        settingsButton.setOnClickListener(this::openAppSettings);

        ContactsHelper.loadViewMode(this);


        listSeparator = this.findViewById(IdRes.listSeparator);
        groupsSeparator = this.findViewById(IdRes.groupsSeparator);
        letterPositions = new LinkedHashMap<String, Integer>();

        // Restores the account saved in onDestroy; defaults to account 1.
        ContactsHelper.account = preferences.getInt("cuenta_seleccionada", 1);
        NativeLog.printLog(LOG_PREFIX + "cuenta_seleccionada<" + ContactsHelper.account + ">");
        accountZeroView.setVisibility(View.GONE);
        accountOneView.setVisibility(View.GONE);
        accountTwoView.setVisibility(View.GONE);
        accountThreeView.setVisibility(View.GONE);

        if (ContactsHelper.account == 0) {
            accountZeroView.setVisibility(View.VISIBLE);
        } else if (ContactsHelper.account == 1) {
            accountOneView.setVisibility(View.VISIBLE);
        } else if (ContactsHelper.account == 2) {
            accountTwoView.setVisibility(View.VISIBLE);
        } else if (ContactsHelper.account == 3) {
            accountThreeView.setVisibility(View.VISIBLE);

        }

        // With a single account only account one and the device-contacts choice remain. Both
        // markers are made visible, overriding the single marker chosen above.
        if (accountCount == SINGLE_ACCOUNT) {
            accountTwoPanel.setVisibility(View.GONE);
            accountThreePanel.setVisibility(View.GONE);
            accountOneView.setVisibility(View.VISIBLE);
            accountZeroView.setVisibility(View.VISIBLE);
            accountsSeparator.setBackgroundColor(Color.GRAY);
        }

        // Any stored account other than 250 is re-selected through switchAccount, which also
        // empties the shared list and resets the markers. With 250 the markers set above are kept.
        if (ContactsHelper.account != 250) {
            switchAccount(ContactsHelper.account);
        }

    }

    /**
     * Builds the phone menu for a device contact from phoneLabels, filled by showPhoneNumbers just
     * before openContextMenu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Consumes the one-shot flag, so the next long-press without a tap gets no entries.
        if (contextMenuRequested == false) {
            return;
        } else {
            contextMenuRequested = false;
        }

        NativeLog.printLog(LOG_PREFIX + "onCreateContextMenu list:" + phoneLabels.toString());

        if (phoneLabels.size() >= 1) {
            menu.setHeaderTitle(selectedContactName);
        }

        int mode = ContactsHelper.viewMode;
        if (mode == 1 || mode == 3 && ContactsHelper.account > 0) {
            // In the synced modes, exactly two entries in phoneLabels replace the header with the
            // no-phones text.
            if (phoneLabels.size() == 2) {
                menu.setHeaderTitle(getResources().getString(StringRes.noPhones));
            }
        }

        int actionId = 0;
        int groupId = 0;
        // Edit and Delete labels go into group 1 with ids 0, 1 and so on. Phone entries use group
        // 0 with their index as id, and every item is ordered by its index.
        for (int i = 0; i < phoneLabels.size(); i++) {

            if (phoneLabels.get(i).equalsIgnoreCase(getResources().getString(StringRes.deleteLabel))
                    || phoneLabels.get(i).equalsIgnoreCase(getResources().getString(StringRes.editLabel))) {
                menu.add(1, actionId, i, phoneLabels.get(i));
                actionId++;
            } else {
                menu.add(groupId, i, i, phoneLabels.get(i));
            }
        }

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(MenuIds.context_menu, menu);

    }

    /**
     * Chooses the menu by view mode and wires the search view. In the synced modes typing filters
     * the adapter in memory; in the device modes each change re-queries the provider through
     * populateContactList.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Mode 2 uses the group menu; every other mode uses the contact menu.
        if (ContactsHelper.viewMode == 2) {
            getMenuInflater().inflate(MenuIds.grupomenu, menu);
        } else {
            getMenuInflater().inflate(MenuIds.contacto_menu, menu);
        }
        searchMenuItem = menu.findItem(IdRes.searchMenuItem);
        searchView = (SearchView) searchMenuItem.getActionView();

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        if (null != searchManager) {
            SearchableInfo searchableInfo = searchManager
                    .getSearchableInfo(getComponentName());

            // Without an action view there is no search, and returning false keeps the menu from
            // being shown.
            if (searchView == null) {
                return false;
            }
            searchView.setSearchableInfo(searchableInfo);

            searchView.setQueryHint("");

            searchView.setOnSearchClickListener(this::onSearchOpened);

            NativeLog.printLog(LOG_PREFIX + "onCreate MENU TEXTOBUSQUEDA"
                    + searchText);

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextChange(String query) {

                    NativeLog.printLog(LOG_PREFIX + "onQueryTextChange");
                    int mode = ContactsHelper.viewMode;
                    // searchText keeps the last query for the synced filter; device searches do
                    // not store it.
                    if (mode == 1 || mode == 3 && ContactsHelper.account > 0) {
                        NativeLog.printLog(LOG_PREFIX
                                + "onQueryTextChange textobusqueda:"
                                + searchText);
                        contactAdapter.createGeneralFilter().filter(query);
                        searchText = query;
                    } else {
                        populateContactList(query, contactList);
                    }
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    NativeLog.printLog(LOG_PREFIX + "onQueryTextSubmit");
                    return false;
                }
            });

            searchView.setOnQueryTextFocusChangeListener(this::onSearchFocusChanged);

            searchView.setOnCloseListener(this::onSearchClosed);
        }

        return true;
    }

    /**
     * Persists the selected account so the next onCreate restores it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("cuenta_seleccionada", ContactsHelper.account);
        editor.apply();
    }

    /**
     * Every item returns true, including ids not handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        if (item.getItemId() == IdRes.newContactItem) {
            NativeLog.printLog(LOG_PREFIX + "onOptionsItemSelected nuevo_contacto");
            int mode = ContactsHelper.viewMode;
            // Synced contacts open the subclass editor with null XML for a new contact; device
            // contacts use the system insert screen.
            if (mode == 1 || mode == 3 && ContactsHelper.account > 0) {
                openContactEditor(null);
                openingEditor = true;
            } else {
                insertNewContact();
            }
        } else if (item.getItemId() == IdRes.syncItem) {
            NativeLog.printLog(LOG_PREFIX + "onOptionsItemSelected sincronizar");
            requestDorsatiaContacts();
        } else if (item.getItemId() == IdRes.resetItem) {
            // Clears the stored last-deleted, last-modified and group values, passing account 1
            // explicitly, then reloads. An emptied last-modified stamp for the current key sends
            // requestDorsatiaContacts down the presync path.
            NativeLog.printLog(LOG_PREFIX + "onOptionsItemSelected resetear");
            ContactsHelper.saveLastDeleted(this, 1, "");
            ContactsHelper.saveLastModified(this, 1, "");
            ContactsHelper.saveGroupForAccount(this, 1, "");
            updateGroupLabel();
            requestDorsatiaContacts();
        } else if (item.getItemId() == IdRes.settingsItem) {
            NativeLog.printLog(LOG_PREFIX + "onOptionsItemSelected ajustes_contactos");
            openAccountSettings(ContactsHelper.accountNumber);
        }

        return true;
    }

    /**
     * Clears the search query so a resumed screen starts unfiltered, then stores the cipher's
     * toString() value in searchText.
     */
    @Override
    protected void onPause() {
        super.onPause();
        NativeLog.printLog(LOG_PREFIX + "onPause() textobusqueda = " + searchText);
        searchText = "";

        if (searchView != null) {
            searchView.setQuery("", false);
        }
        searchText = cipher.toString();
    }

    /**
     * Rebuilds the menu and panels for the current view mode, then loads contacts. Runs after
     * onCreate and on every return to the screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The menu layout depends on viewMode, so it is recreated in case the mode changed while
        // the screen was away.
        invalidateOptionsMenu();

        NativeLog.printLog(LOG_PREFIX + "onResume() cuenta_seleccionada "
                + ContactsHelper.account + " lista_contactos " + ContactsHelper.contacts.size()
                + " ver_contactos " + ContactsHelper.viewMode);
        int mode = ContactsHelper.viewMode;
        // Mode 1 shows the group label and shows the accounts panel only when multipleAccounts is
        // set; the device-contacts panel is hidden.
        if (mode == 1) {
            if (searchPanel != null) {
                searchPanel.setVisibility(View.GONE);
            }
            groupLabel.setVisibility(View.VISIBLE);
            if (multipleAccounts) {
                accountsPanel.setVisibility(View.VISIBLE);
            } else
                accountsPanel.setVisibility(View.GONE);
            androidPanel.setVisibility(View.GONE);

        }

        else if (mode == 2) {
            if (searchPanel != null) {
                searchPanel.setVisibility(View.GONE);
            }
            accountsPanel.setVisibility(View.GONE);
            groupLabel.setVisibility(View.GONE);

        } else {
            // Mode 3 shows the accounts panel. Device contacts (account 0 or less) hide the group
            // label and mark account zero; synced accounts show the label.
            accountsPanel.setVisibility(View.VISIBLE);
            accountsSeparator.setVisibility(View.VISIBLE);
            accountZeroView.setVisibility(View.INVISIBLE);
            this.accountOneView.setVisibility(View.INVISIBLE);
            accountTwoView.setVisibility(View.INVISIBLE);
            accountThreeView.setVisibility(View.INVISIBLE);

            if (ContactsHelper.account <= 0) {
                NativeLog.printLog(LOG_PREFIX + "PASA POR AQUIIIIIIIIIIIIIIIIIII 2222222");
                groupLabel.setVisibility(View.GONE);
                accountZeroView.setVisibility(View.VISIBLE);
            } else {
                NativeLog.printLog(LOG_PREFIX + "PASA POR AQUIIIIIIIIIIIIIIIIIII 1111111");
                groupLabel.setVisibility(View.VISIBLE);
            }

        }

        // Done last so the load sees the panel state and any account change made above.
        requestContacts();
    }

    /**
     * Handles the task's final status. No connection and other errors show a toast; "listar"
     * writes the sync time as day-month-year, a comma, then time. The progress bar is hidden only
     * for these three operations.
     */
    @Override
    public void onTaskResult(String response, String operation) {
        NativeLog.printLog(LOG_PREFIX + "processFinish output:"
                + response.length() + " operacion " + operation);
        int msg_id;

        if (operation.equalsIgnoreCase("sin_conexion")) {
            NativeLog.printLog(LOG_PREFIX + "No hay conexion a internet");
            msg_id = StringRes.noConnection;
            Toast.makeText(this, getString(msg_id), Toast.LENGTH_LONG).show();
        } else if (operation.equalsIgnoreCase("otro_error")) {
            NativeLog.printLog(LOG_PREFIX + "Ocurrio algun error");
            msg_id = StringRes.errorMessage;
            Toast.makeText(this, getString(msg_id), Toast.LENGTH_LONG).show();
        } else if (operation.equalsIgnoreCase("listar")) {
            NativeLog.printLog(LOG_PREFIX + "operacion listar");
            Date current_date = new Date();
            DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy , HH:mm:ss", Locale.getDefault());
            String date = dateFormat.format(current_date);
            setStatusText(getResources().getString(StringRes.syncDoneFormat)
                    + " : " + date);
        } else {
            // Any other operation leaves the progress bar as it is.
            return;
        }

        this.progressBar.setVisibility(View.GONE);
    }

    /**
     * Called by a sync task with its fetched lists and the account it was created for.
     */
    @Override
    public void showContacts(ArrayList<Contact> contacts,
                              ArrayList<ContactGroup> groups, int accountNumber) {
        NativeLog.printLog(LOG_PREFIX + "actualizar_listado size:"
                + contacts.size() + " cuenta:" + accountNumber + " actual:"
                + ContactsHelper.account);
        // Drops results for an account that is no longer selected. For example, switching from
        // account 1 to 2 while account 1's task runs discards its late result.
        if (ContactsHelper.account == accountNumber) {
            NativeLog.printLog(LOG_PREFIX + "PASAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA 111111111111111111111111111111111");
            runOnUiThread(() -> onContactsLoaded(contacts, groups));
        }

    }

    /**
     * Reads all numbers of a device contact and opens the context menu listing them. A contact
     * without numbers gets a toast instead, and phoneLabels keeps its old entries.
     */
    void showPhoneNumbers(int position) {
        Contact contact = contactAdapter.getItem(position);
        selectedContactName = contact.name;
        String[] selectionArgs = { contact.contactId };
        Cursor phones = getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                "contact_id = ?", selectionArgs, null);
        if (phones == null) {
            NativeLog.printLog(LOG_PREFIX + "el cursor es nulo");
            return;
        }
        // On the phone data table data1 is the number, data2 the type code and data3 the custom
        // label.
        int numberIndex = phones.getColumnIndex("data1");
        if (phones.getCount() == 0) {
            Toast.makeText(this, getString(StringRes.noPhones), Toast.LENGTH_SHORT).show();
            phones.close();
        } else {
            if (phoneLabels.size() > 0) {
                phoneLabels.clear();
            }
            while (phones.moveToNext()) {
                int typeIndex = phones.getColumnIndex("data2");
                String label;
                // A custom type shows its own label; other types use the system label for the type
                // code. A null label falls back to the default string.
                if (phones.getInt(typeIndex) == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
                    label = phones.getString(phones.getColumnIndex("data3"));
                } else {
                    label = ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResources(),
                            phones.getInt(typeIndex), "").toString();
                }
                if (label == null) {
                    label = getResources().getString(StringRes.defaultPhoneLabel);
                }
                // Labels longer than 15 characters are cut to 12 plus "...". A 16-character label
                // therefore shows as 15 characters.
                if (label.length() > 15) {
                    label = label.subSequence(0, 12).toString() + "...";
                }
                String number = phones.getString(numberIndex);
                // Skip numbers that are already listed
                int duplicate = 0;
                // Compares only digits. "600 11 22" and "600-11-22" both reduce to "6001122", so
                // the second is skipped. Digits in a listed entry's label also take part in the
                // comparison.
                for (int i = 0; i < phoneLabels.size(); i++) {
                    String listed = phoneLabels.get(i).replaceAll("\\D", "");
                    NativeLog.printLog(LOG_PREFIX + "numero_lista " + listed + "  numero "
                            + number.replaceAll("\\D", ""));
                    if (listed.equalsIgnoreCase(number.replaceAll("\\D", ""))) {
                        NativeLog.printLog(LOG_PREFIX + "REPETIDOOO");
                        duplicate = 1;
                    }
                }
                if (duplicate == 0) {
                    phoneLabels.add("(" + label + ") \t" + number);
                }
            }
            phones.close();
            // onCreateContextMenu builds the menu from phoneLabels; it needs contextMenuRequested,
            // which onContactClicked set.
            openContextMenu(contactList);
        }
    }

    /**
     * Shows a dialog listing all groups plus an "all groups" row, each as "name (count)" so
     * onGroupSelected can strip the count. The current group, or the all-groups row when none is
     * stored, is drawn in the highlight colour.
     */
    public void showGroupList() {
        NativeLog.printLog(LOG_PREFIX + "abrir_listado_grupos_todos() <" + ContactsHelper.selectedGroupKey + ">");
        int size = ContactsHelper.groups.size();
        // With no groups only a toast appears; the stored selection is not touched.
        if (size == 0) {
            Toast.makeText(this, getString(StringRes.noGroups), Toast.LENGTH_SHORT).show();
            return;
        }
        String grupo = updateGroupLabel();
        NativeLog.printLog(LOG_PREFIX + "EL GRUPO SELECCIONADO ES " + grupo);
        float scale = getResources().getDisplayMetrics().density;
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, 1).setMargins(0, 100, 0, 0);
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        LinearLayout groupsLayout = new LinearLayout(this);
        groupsLayout.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(groupsLayout);
        scroll.setScrollbarFadingEnabled(false);
        container.addView(scroll);
        View.OnClickListener listener = this::onGroupSelected;
        TextView allGroupsItem = new TextView(this);
        ViewGroup.MarginLayoutParams itemParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (30 * scale), 1);
        itemParams.setMargins(30, 20, 10, 20);
        allGroupsItem.setLayoutParams(itemParams);
        // The count comes from contactCount, set when the file is loaded, not from the size of the
        // current list.
        allGroupsItem.setText(getString(StringRes.allGroups) + " (" + ContactsHelper.contactCount + ")");
        allGroupsItem.setTextSize(20);
        allGroupsItem.setGravity(Gravity.CENTER_VERTICAL);
        if (grupo.length() == 0) {
            allGroupsItem.setTextColor(ContextCompat.getColor(this, ColorIds.highlight));
        }
        allGroupsItem.setOnClickListener(listener);
        groupsLayout.addView(allGroupsItem);
        ViewGroup.MarginLayoutParams separatorParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (scale * 1), 1);
        separatorParams.setMargins(10, 9, 10, 0);
        View separator = new View(this);
        separator.setLayoutParams(separatorParams);
        separator.setBackgroundColor(Color.parseColor("#BDBDBD"));
        groupsLayout.addView(separator);
        NativeLog.printLog(LOG_PREFIX + "ComunSubmoduloContactos listado grupos size " + ContactsHelper.groups.size());
        // Rows share one set of layout params and one set of separator params; each row gets its
        // own separator view.
        for (int i = 0; i < ContactsHelper.groups.size(); i++) {
            TextView groupItem = new TextView(this);
            groupItem.setLayoutParams(itemParams);
            groupItem.setText(ContactsHelper.groups.get(i).name + " (" + ContactsHelper.groups.get(i).contactCount + ")");
            if (grupo.equalsIgnoreCase(ContactsHelper.groups.get(i).name)) {
                groupItem.setTextColor(ContextCompat.getColor(this, ColorIds.highlight));
            }
            groupItem.setTextSize(20);
            groupItem.setGravity(Gravity.CENTER_VERTICAL);
            groupsLayout.addView(groupItem);
            groupItem.setOnClickListener(listener);
            View groupSeparator = new View(this);
            groupSeparator.setLayoutParams(separatorParams);
            groupSeparator.setBackgroundColor(Color.parseColor("#BDBDBD"));
            groupsLayout.addView(groupSeparator);
        }
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setView(container);
        groupDialog = alertBuilder.create();
        groupDialog.show();
    }

    /**
     * Shows only the marker of the selected synced account. Account 0 or any value outside 1 to 3
     * returns with every marker invisible.
     */
    void showAccountView() {
        accountZeroView.setVisibility(View.INVISIBLE);
        accountsSeparator.setVisibility(View.VISIBLE);
        accountZeroView.setVisibility(View.INVISIBLE);
        accountOneView.setVisibility(View.INVISIBLE);
        accountTwoView.setVisibility(View.INVISIBLE);
        accountThreeView.setVisibility(View.INVISIBLE);
        int account = ContactsHelper.account;
        View accountView;
        if (account == 1) {
            accountView = accountOneView;
        } else if (account == 2) {
            accountView = accountTwoView;
        } else {
            // Any value other than 1, 2 or 3 ends here after all markers were hidden.
            if (account != 3) {
                return;
            }
            accountView = accountThreeView;
        }
        accountView.setVisibility(View.VISIBLE);
    }

    /**
     * Records the module in ContactsHelper and picks the status target. "voip" and "llamada" use a
     * custom action bar title; any other module uses the layout's titleText view. titleText is
     * assigned only in this path, so setModule must run before any status text is set.
     */
    public void setModule(String module) {
        ContactsHelper.callType = module;
        moduleName = module;
        if (!module.equalsIgnoreCase("voip") && !moduleName.equalsIgnoreCase("llamada")) {
            titleText = findViewById(IdRes.titleText);
            titleText.setVisibility(View.VISIBLE);
        } else {
            setupActionBarTitle();
        }
    }

    /**
     * Selects an account and empties the shared contact list in place, so the next
     * requestDorsatiaContacts reads the account's file again. It also shows the group label and
     * account panel, hides the letter bar, and marks the chosen account. It does not load
     * contacts; callers follow it with requestContacts.
     */
    public void switchAccount(int account) {
        NativeLog.printLog(LOG_PREFIX + "cambiar_cuenta_seleccionada(cuenta:" + account + ")");
        ContactsHelper.account = account;
        // Cleared in place, so any holder of the same list object, such as an adapter built on it,
        // sees it empty too.
        ContactsHelper.contacts.clear();
        groupLabel.setVisibility(View.VISIBLE);
        accountsPanel.setVisibility(View.VISIBLE);
        accountsSeparator.setVisibility(View.VISIBLE);
        accountZeroView.setVisibility(View.INVISIBLE);
        accountOneView.setVisibility(View.INVISIBLE);
        accountTwoView.setVisibility(View.INVISIBLE);
        accountThreeView.setVisibility(View.INVISIBLE);
        hideLetterBar();
        int selected = ContactsHelper.account;
        View accountView;
        if (selected == 1) {
            accountView = accountOneView;
        } else if (selected == 2) {
            accountView = accountTwoView;
        } else {
            if (selected != 3) {
                return;
            }
            accountView = accountThreeView;
        }
        accountView.setVisibility(View.VISIBLE);
    }

    /**
     * One result row of queryContactsByText: display name, data row id, contact id and photo id.
     * populateContactList turns it into a Contact.
     */
    class ContactRow {
        String displayName;
        String rowId;
        String contactId;
        long photoId;

        ContactRow(String displayName, String rowId, String contactId,
                   long photoId) {
            this.displayName = displayName;
            this.rowId = rowId;
            this.contactId = contactId;
            this.photoId = photoId;
        }

    }
}
