/*
 * Drives the Contactos activity under Robolectric against the server that TestHost.start returns.
 * Each test reads the agenda endpoint's data directly, changes a contact, a photo or a failure
 * switch, and then checks what the list, the cache files, toasts or recorded requests show. The
 * static helpers login, start, open, names, text and next are also used by EditarContactoTest.
 * login writes the credentials into the "login" preferences, which must happen before start builds
 * the activity so that its setup finds them. Server-side changes are undone in finally blocks and
 * in tearDown, so later code sees the seed data again.
 */
package es.dorsatia.llamada;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import org.robolectric.RuntimeEnvironment;

import contactos.dorsatia.es.android_contactos.AesCipher;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import contactos.dorsatia.es.android_contactos.ExportarContactosPadre;
import es.dorsatia.android_ayuda.Depuracion;

import server.Agenda;
import server.StubServer;

/** J25 (and the contacts rules it rests on): the contacts tab as Llamada starts it. */
@RunWith(RobolectricTestRunner.class)
public class ContactosTest {
    /**
     * Returned by TestHost.start in setUp; tests read its accounts and its recorded requests
     * directly.
     */
    private StubServer server;
    /**
     * The "apicontactos2" endpoint's data, cast to Agenda. Tests edit its contacts, photos and
     * failure flags in place and compare the app's result with them.
     */
    private Agenda agenda;
    private Context app;

    @Before
    public void setUp() throws Exception {
        server = TestHost.start();
        agenda = (Agenda) server.endpoint("apicontactos2");
        app = RuntimeEnvironment.getApplication();
        // Registers TelefonoContactos as the provider for the com.android.contacts authority, so
        // the app's queries for the phone's own contacts reach it. The modes that list phone
        // contacts show its rows.
        Robolectric.setupContentProvider(TelefonoContactos.class, "com.android.contacts");
        // Granting READ_CONTACTS up front lets the activity query that provider without a
        // permission request.
        shadowOf((Application) app).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    @After
    public void tearDown() {
        // firstDownloadThenSyncMergesAServerChange changes this account's PIN, and every other
        // test logs in with "8765". Putting it back keeps those logins working if the account data
        // outlives a test.
        server.accounts.byUser.get("915550000").pin = "8765";
    }

    /** Stores the account the way registration does (encrypted user and PIN, origin). */
    static void login(Context context, String user, String pin, int origin) throws Exception {
        // User and PIN are both encrypted with the same key, CallHelper.password, so they decrypt
        // with that key alone.
        AesCipher cipher = new AesCipher();
        // commit, unlike apply, writes synchronously, so an activity built right after this call
        // already sees the values.
        context.getSharedPreferences("login", Context.MODE_PRIVATE).edit()
                .putString("usuario", cipher.encrypt(CallHelper.password, user))
                .putString("pin", cipher.encrypt(CallHelper.password, pin))
                .putInt("origen", origin).commit();
    }

    /** The texts of the list's rows, as its adapter draws them. */
    static List<String> names(Contactos activity) {
        ListView list = activity.findViewById(R.id.contactList);
        List<String> names = new ArrayList<>();
        // Each row is built anew with getView(i, null, list), with no view to recycle, so the text
        // read reflects the adapter's data for that position now. The count is asked again on
        // every pass.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.nombre)).getText().toString());
        }
        return names;
    }

    /** The first TextView under root whose text starts with prefix. */
    static TextView text(View root, String prefix) {
        // Depth-first, parent before children: a matching root is returned before its descendants
        // are searched. null means no TextView under root starts with prefix, and an empty prefix
        // matches the first TextView met.
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(prefix)) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = text(((ViewGroup) root).getChildAt(i), prefix);
                if (found != null) return found;
            }
        }
        return null;
    }

    static Contactos open(String user, String pin, int origin) throws Exception {
        // Returns the activity after setup has resumed it. Tests that must pause, stop or restart
        // it use start instead to keep the controller.
        return start(user, pin, origin).get();
    }

    static ActivityController<Contactos> start(String user, String pin, int origin) throws Exception {
        // The credentials are stored first, so they are already there when setup drives the
        // activity through create, start and resume.
        login(RuntimeEnvironment.getApplication(), user, pin, origin);
        return Robolectric.buildActivity(Contactos.class).setup();
    }

    /** Opens the activity the given one started, with the intent it was given. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity takes the intent off the shadow's queue, so successive calls see
        // successive starts. The class check fails the test if something else was started, and the
        // new activity is built with that same intent, extras included.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void firstDownloadThenSyncMergesAServerChange() throws Exception {
        // A PIN holding &, = and + has to reach the server intact for this login to succeed and
        // the three contacts to load.
        server.accounts.byUser.get("915550000").pin = "Luna & Sol=2+2";
        Contactos activity = open("915550000", "Luna & Sol=2+2", 10);
        // Contact 4 is Diana, found by id below; her photo is stored in the account's images
        // folder under her id.
        File photo = new File(app.getFilesDir(), "cuenta_1/imagenes/4.png");
        // Rows and photo are awaited together, since the list can be complete before the photo
        // file has any bytes.
        TestHost.waitFor(() -> names(activity).size() == 3 && photo.length() > 0);
        assertEquals(List.of("Diana Lopez", "Eva Ortega", "Fernando Ruiz"), names(activity));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/foto.png")), Files.readAllBytes(photo.toPath()));
        // The cache is encrypted with a key made of "contactos" followed by the user. Finding
        // Eva's name after decrypting shows the download was written there.
        String cache = new String(Files.readAllBytes(new File(app.getFilesDir(), "contactos.txt").toPath()));
        assertTrue(new AesCipher().decrypt("contactos915550000", cache).contains("<nombre>Eva</nombre>"));

        Agenda.Contact eva = null;
        // Eva, id 5, is edited on the server; the finally block restores her surname whatever the
        // assertions do.
        for (Agenda.Contact c : agenda.contacts) if (c.id == 5) eva = c;
        try {
            eva.fields.put("apellidos", "Ortega Vidal");
            eva.modified = eva.created + 60; // a minute after the last change (the seed's)
            // A sync after the server change must bring the new surname into both the list and the
            // cache without adding a row.
            shadowOf(activity).clickMenuItem(R.id.sincronizar);
            TestHost.waitFor(() -> names(activity).contains("Eva Ortega Vidal"));
            assertEquals(3, names(activity).size());
            cache = new String(Files.readAllBytes(new File(app.getFilesDir(), "contactos.txt").toPath()));
            assertTrue(new AesCipher().decrypt("contactos915550000", cache).contains("Ortega Vidal"));
        } finally {
            eva.fields.put("apellidos", "Ortega");
        }

        // a reset downloads every photo again, over the one already there
        Agenda.Contact diana = null;
        for (Agenda.Contact c : agenda.contacts) if (c.id == 4) diana = c;
        // The seeded bytes are kept to put back afterwards; sin_imagen.png serves as a different
        // image with its own length.
        byte[] seeded = diana.photo;
        byte[] changed = Files.readAllBytes(Paths.get("src/main/res/drawable/sin_imagen.png"));
        try {
            diana.photo = changed;
            shadowOf(activity).clickMenuItem(R.id.resetear);
            // A file length equal to the replacement's signals that the old bytes were
            // overwritten; the byte comparison then confirms the content.
            TestHost.waitFor(() -> photo.length() == changed.length);
            assertArrayEquals(changed, Files.readAllBytes(photo.toPath()));
        } finally {
            diana.photo = seeded;
        }
    }

    @Test
    public void aFailingServerShowsTheErrorToast() throws Exception {
        Contactos activity = open("915550000", "8765", 10);
        TestHost.waitFor(() -> names(activity).size() == 3);
        // outOfService makes the endpoint fail, and the app answers with its generic error toast.
        // Each flag is cleared in finally so the requests that follow reach a working endpoint.
        agenda.outOfService = true;
        try {
            shadowOf(activity).clickMenuItem(R.id.sincronizar);
            TestHost.waitFor(() -> "No se pudo completar la operación".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            agenda.outOfService = false;
        }
        // a listing the server declines shows its message
        agenda.refusal = "Servicio en mantenimiento";
        try {
            shadowOf(activity).clickMenuItem(R.id.sincronizar);
            TestHost.waitFor(() -> "Servicio en mantenimiento".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            agenda.refusal = null;
        }
        // Neither failure empties the list: the three rows loaded first remain.
        assertEquals(3, names(activity).size());
        // A fresh activity with the wrong PIN gets the server's credentials message as a toast.
        open("915550000", "0000", 10);
        TestHost.waitFor(() -> "Usuario o clave incorrectos".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void searchAndGroupFilter() throws Exception {
        Contactos activity = open("915550000", "8765", 10);
        TestHost.waitFor(() -> names(activity).size() == 3);

        TextView groups = activity.findViewById(R.id.panel_grupos);
        // Tapping the group panel opens a dialog that lists groups with member counts. Picking one
        // filters the list, relabels the panel and stores the group's name under
        // grupo_seleccionado.
        groups.performClick();
        TextView clientes = text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Clientes");
        assertEquals("Clientes VIP (2)", clientes.getText().toString());
        clientes.performClick();
        TestHost.waitFor(() -> names(activity).size() == 2);
        assertEquals(List.of("Diana Lopez", "Fernando Ruiz"), names(activity));
        assertEquals("Grupo: Clientes VIP", groups.getText().toString());
        assertEquals("Clientes VIP", app.getSharedPreferences("login", 0).getString("grupo_seleccionado", ""));

        // The options menu is built by hand on a MenuBuilder so its search item's action view can
        // be reached and given queries.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        SearchView search = (SearchView) menu.findItem(R.id.buscar_contacto).getActionView();
        // Eva is not in Clientes VIP, yet the query finds her, so search covers contacts beyond
        // the selected group. The next query, digits only, finds Fernando Ruiz, so phone numbers
        // are matched too.
        search.setQuery("Eva", false);
        TestHost.waitFor(() -> names(activity).size() == 1);
        assertEquals(List.of("Eva Ortega"), names(activity));
        search.setQuery("933", false);
        TestHost.waitFor(() -> names(activity).equals(List.of("Fernando Ruiz")));
        // a sync asks only for the selected group's changes
        shadowOf(activity).clickMenuItem(R.id.sincronizar);
        // The sync request is the one carrying "actualizado"; its "grupo" parameter must be the
        // group chosen above.
        TestHost.waitFor(() -> server.requests.get(server.requests.size() - 1).params.containsKey("actualizado"));
        assertEquals("Clientes VIP", server.requests.get(server.requests.size() - 1).get("grupo"));
    }

    @Test
    public void phoneContactsMode() throws Exception {
        // ver_contactos 2 is the value the settings' phone-only radio button stores, as the
        // settings test checks. It is set before opening, so the list shows only the provider's
        // two contacts.
        app.getSharedPreferences("login", 0).edit().putInt("ver_contactos", 2).commit();
        Contactos activity = open("915550000", "8765", 10);
        TestHost.waitFor(() -> names(activity).size() == 2);
        assertEquals(List.of("Lucia Martin", "Mario Vidal"), names(activity));
    }

    @Test
    public void callingAContactPlacesTheAppsCall() throws Exception {
        // A fixed access number, tones only
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("n_acceso", "911000111")
                .putString("usar_api_llamador", "3").commit();
        shadowOf((Application) app).grantPermissions(Manifest.permission.CALL_PHONE);
        // Origin 12 with ana's account opens the contact list that holds Beatriz Gomez Ruiz.
        Contactos activity = open("ana@example.com", "4321", 12);
        TestHost.waitFor(() -> names(activity).contains("Beatriz Gomez Ruiz"));
        TestHost.hostTab(activity);

        ListView list = activity.findViewById(R.id.contactList);
        int row = names(activity).indexOf("Beatriz Gomez Ruiz");
        // A row tap opens a dialog with the contact's numbers, each label followed by a tab and
        // the number; tapping one places the call.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
        TextView number = text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "(Movil Principal)");
        assertEquals("(Movil Principal) \t600200300", number.getText().toString());
        number.performClick();

        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // With usar_api_llamador "3" the call dials the access number, a comma, then the contact's
        // number: 911000111 and 600200300 give "tel:911000111,600200300".
        assertEquals("tel:911000111,600200300", call.getDataString());
    }

    @Test
    public void settingsChangeTheViewModeAndOpenTheDebugScreen() throws Exception {
        ActivityController<Contactos> tab = start("ana@example.com", "4321", 12);
        TestHost.waitFor(() -> names(tab.get()).contains("Beatriz Gomez Ruiz"));
        // both: the phone's contacts, then the server's again
        tab.get().findViewById(R.id.android).performClick();
        TestHost.waitFor(() -> names(tab.get()).equals(List.of("Lucia Martin", "Mario Vidal")));
        tab.get().findViewById(R.id.contenedor_cuenta1).performClick();
        TestHost.waitFor(() -> names(tab.get()).contains("Beatriz Gomez Ruiz"));
        shadowOf(tab.get()).clickMenuItem(R.id.ajustes_contactos);
        // The tab is paused and stopped as when settings cover it, so the later restart drives its
        // return path.
        AjustesContactos settings = next(tab.get(), AjustesContactos.class);
        tab.pause().stop();

        // radio_ambos starts checked, matching the both-sources view used above. A tap on
        // radio_android stores 2 under ver_contactos at once, before the screen closes.
        assertTrue(((RadioButton) settings.findViewById(R.id.radio_ambos)).isChecked());
        ((RadioButton) settings.findViewById(R.id.radio_android)).performClick();
        assertEquals(2, app.getSharedPreferences("login", 0).getInt("ver_contactos", 0));
        settings.finish();
        // Bringing the tab back after the change must reload it in phone-only mode.
        tab.restart().start().resume();
        TestHost.waitFor(() -> names(tab.get()).size() == 2);
        assertEquals(List.of("Lucia Martin", "Mario Vidal"), names(tab.get()));

        // A second settings screen is built directly, with no intent, for the flag checks.
        settings = Robolectric.buildActivity(AjustesContactos.class).setup().get();
        ((CheckBox) settings.findViewById(R.id.solo_con_telefono)).performClick();
        // One click must leave solo_con_telefono false; the default true passed to getBoolean
        // makes a missing key fail the check.
        assertTrue(!app.getSharedPreferences("login", 0).getBoolean("solo_con_telefono", true));
        TextView info = settings.findViewById(R.id.info_dorsatia);
        // Nine taps on the info text start nothing; the tenth opens the Depuracion screen.
        for (int i = 0; i < 9; i++) info.performClick();
        assertEquals(null, shadowOf(settings).getNextStartedActivity());
        info.performClick();
        next(settings, Depuracion.class);
        tab.pause().resume();
        // After a pause and resume the tab shows three rows instead of the two phone contacts seen
        // before, a change that follows from clearing solo_con_telefono.
        TestHost.waitFor(() -> names(tab.get()).size() == 3);
        // server contacts only: the change keeps that mode's flag
        ((RadioButton) settings.findViewById(R.id.radio_dorsatia)).performClick();
        assertTrue(app.getSharedPreferences("login", 0).getBoolean("solo_contactos_dorsatia", false));
    }

    @Test
    public void exportUploadsThePhonesContacts() throws Exception {
        Contactos tab = open("ana@example.com", "4321", 12);
        shadowOf(tab).clickMenuItem(R.id.ajustes_contactos);
        AjustesContactos settings = next(tab, AjustesContactos.class);
        // The settings' export button opens ExportarContactosPadre.
        settings.findViewById(R.id.exportar).performClick();
        ExportarContactosPadre export = next(settings, ExportarContactosPadre.class);

        ((CheckBox) export.findViewById(R.id.quiere_grupo)).setChecked(true);
        ((TextView) export.findViewById(R.id.grupo_destino)).setText("Importados");
        // Exporting asks for confirmation first; the dialog states how many phone contacts would
        // be copied.
        export.findViewById(R.id.exportar).performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(((TextView) dialog.findViewById(R.id.texto_aviso)).getText().toString().startsWith("Se copiarán 2 contactos"));
        dialog.findViewById(R.id.copiar).performClick();

        TestHost.waitFor(() -> "Copiados 2 contactos".equals(ShadowToast.getTextOfLatestToast()));
        Agenda.Group group = null;
        // The target group is found by name and owner. The imported contacts are those in that
        // group, each read as first name plus its first phone number.
        for (Agenda.Group g : agenda.groups) if (g.name.equals("Importados") && g.user.equals("ana@example.com")) group = g;
        List<String> imported = new ArrayList<>();
        for (Agenda.Contact c : agenda.contacts) if (c.groups.contains(group.id)) imported.add(c.fields.get("nombre") + " " + c.phones.get(0)[0]);
        assertEquals(List.of("Lucia Martin 600111000", "Mario Vidal 910000111"), imported);
        // ya_exportados records that an export has finished.
        assertTrue(app.getSharedPreferences("login", 0).getBoolean("ya_exportados", false));

        ((TextView) export.findViewById(R.id.grupo_destino)).setText("Familia");
        // A second export, into Familia, is refused and the server's message appears as a toast.
        // showedToast looks through every toast shown, not only the latest.
        export.findViewById(R.id.exportar).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.copiar).performClick();
        TestHost.waitFor(() -> ShadowToast.showedToast("Peticion no valida"));
    }
}
