/*
 * Exercises the settings activity after a real login: nested preference screens and their titles,
 * the call options that depend on each other, and the sections that start other screens. It also
 * covers dark mode, the caller id switch sent to the server, and the toggle that enables the
 * outgoing-call receiver. Each click goes through the fragment currently in R.id.content, read
 * again after the main looper idles, because opening a nested screen replaces that fragment.
 */
package es.dorsatia.llamada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import es.dorsatia.android_ayuda.Comentarios;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import server.StubServer;

/** J30-J32: the settings tab, its nested screens, the sections it opens and the caller id. */
@RunWith(RobolectricTestRunner.class)
public class ConfiguracionTest {
    private StubServer server;
    private Application app;
    private SharedPreferences login;
    /**
     * Built in setUp after the login, so every screen reads the logged-in account.
     */
    private ConfiguracionActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestHost.start();
        app = RuntimeEnvironment.getApplication();
        login = app.getSharedPreferences("login", Context.MODE_PRIVATE);
        RegistroActivityTest.login("ana@example.com", "4321", "600111222");
        activity = Robolectric.buildActivity(ConfiguracionActivity.class).setup().get();
    }

    private ConfiguracionFragment shown() {
        // Fragment changes from a click are committed on the main looper, so it must idle before
        // the content fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return (ConfiguracionFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** Clicks a preference of the screen shown, as a tap on its row does. */
    private ConfiguracionFragment click(String key) {
        // The key must be on the screen currently shown; a key from another screen gives null and
        // the click fails.
        Preference preference = shown().findPreference(key);
        preference.performClick();
        return shown();
    }

    @Test
    public void nestedScreensOpenWithTheirTitleAndRoutingShowsItsLabel() {
        assertEquals(app.getString(R.string.configuracion), activity.getTitle().toString());
        click("configuracion_avanzada");
        ConfiguracionFragment routing = click("enrutamiento");
        assertEquals(app.getString(R.string.enrutamiento), activity.getTitle().toString());

        ListPreference fijos = routing.findPreference("tel_fijos");
        // The summary shows the label of the stored value, and setting "2" switches it to the
        // label for the phone at once.
        assertEquals("Por la aplicación", fijos.getSummary().toString());
        fijos.setValue("2");
        assertEquals("Por el teléfono", fijos.getSummary().toString());

        // Navigating up returns to the parent screen, and the title follows it.
        activity.onSupportNavigateUp();
        shown();
        assertEquals(app.getString(R.string.configuracion_avanzada), activity.getTitle().toString());
    }

    @Test
    public void callbackAndAccessNumberStayOppositeAndFavouritesOffClearsThem() {
        app.getSharedPreferences("accesoLocal", Context.MODE_PRIVATE).edit()
                .putString("total_favoritos", "612345678\t918000001").putInt("nfavoritos", 1).apply();
        // metodo_llamada 1 in the login preferences while the default "callback" preference is
        // true.
        login.edit().putInt("metodo_llamada", 1).apply();
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("callback", true).apply();
        click("configuracion_avanzada");
        ConfiguracionFragment options = click("opciones_llamada");
        CheckBoxPreference callback = options.findPreference("callback");
        CheckBoxPreference accessNumber = options.findPreference("numeroacceso");
        // The box shows unchecked even though the default "callback" preference is true, so its
        // state is not taken from that preference.
        assertFalse(callback.isChecked());

        // Checking either box unchecks the other, and the choice is written as "callback" into the
        // login preferences.
        callback.performClick();
        assertFalse(accessNumber.isChecked());
        assertTrue(login.getBoolean("callback", false));
        accessNumber.performClick();
        assertFalse(callback.isChecked());
        assertFalse(login.getBoolean("callback", true));

        // Turning favourites off removes the stored list and empties the in-memory copy.
        options.findPreference("usar_favoritos").performClick();
        assertFalse(app.getSharedPreferences("accesoLocal", Context.MODE_PRIVATE).contains("total_favoritos"));
        assertTrue(CallHelper.favorites.isEmpty());
    }

    @Test
    public void accessNumberChooserOnlyWithPuedeVerAccesos() {
        click("configuracion_avanzada");
        // The chooser is hidden unless the account flag puede_ver_accesos is set.
        assertFalse(click("opciones_llamada").findPreference("n_acceso").isVisible());

        login.edit().putBoolean("puede_ver_accesos", true).apply();
        // Going up and clicking again builds the options screen anew, so it reads the flag just
        // set.
        activity.onSupportNavigateUp();
        ListPreference chooser = click("opciones_llamada").findPreference("n_acceso");
        assertTrue(chooser.isVisible());
        // With nothing chosen the summary reads as random only; the entries come from the
        // activation's access numbers, and 911000222 sits at index 2.
        assertEquals(app.getString(R.string.solo_aleatorio), chooser.getSummary().toString());
        assertEquals("911000222", chooser.getEntryValues()[2].toString());
    }

    @Test
    public void darkModeRecreatesTheScreenInTheDarkTheme() {
        // A separate controller is built so the recreated activity can be reached through
        // controller.get() afterwards.
        ActivityController<ConfiguracionActivity> controller = Robolectric.buildActivity(ConfiguracionActivity.class).setup();
        activity = controller.get();
        click("modo_oscuro");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isDestroyed());
        // After recreation the controller holds the new activity, whose theme is the dark one.
        assertEquals(R.style.Tema_Dark, (int) shadowOf(controller.get()).callGetThemeResId());
    }

    @Test
    public void sectionsOpenTheirScreens() {
        click("seccion_registro");
        Intent registro = shadowOf(activity).getNextStartedActivity();
        assertEquals(RegistroActivity.class.getName(), registro.getComponent().getClassName());
        // The registration and comments screens receive the logged-in user as the "usuario" extra.
        assertEquals("ana@example.com", registro.getStringExtra("usuario"));

        click("menu_ayuda");
        click("comentarios");
        Intent comentarios = shadowOf(activity).getNextStartedActivity();
        assertEquals(Comentarios.class.getName(), comentarios.getComponent().getClassName());
        assertEquals("ana@example.com", comentarios.getStringExtra("usuario"));
        click("wiki");
        assertEquals(app.getString(R.string.url_wiki), shadowOf(activity).getNextStartedActivity().getDataString());

        String[][] targets = {{"contactos", AjustesContactos.class.getName()}, {"soporte", Soporte.class.getName()},
                {"metodos_llamada", MetodosLlamada.class.getName()}, {"n_mascaras", OpcionesMascaras.class.getName()}};
        for (String[] target : targets) {
            activity.openSection(target[0]);
            assertEquals(target[1], shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        for (String web : new String[]{"facebook", "twitter", "linkedin", "googleplus", "otros"}) {
            activity.openSection(web);
            Intent page = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            // Each web section opens ACTION_VIEW on the string resource named "url_" followed by
            // its key.
            assertEquals(app.getString(app.getResources().getIdentifier("url_" + web, "string", app.getPackageName())), page.getDataString());
        }
        activity.openSection("acercade");
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(about);
    }

    @Test
    public void callerIdTurnsOnAndOffAgainstTheServer() throws Exception {
        login.edit().putString("token", "token-de-prueba").apply();
        server.accounts.byUser.get("ana@example.com").callerIdOn = true;
        // Logging in again after switching caller id on makes the app start from the on state, so
        // the first toggle turns it off.
        RegistroActivityTest.login("ana@example.com", "4321", "600111222");
        // The first pass expects the off request and state, the second the on ones; getting
        // requests at the snapshot index reads the first request sent by that pass.
        for (boolean expected : new boolean[]{false, true}) {
            int asked = server.requests.size();
            click("configuracion_avanzada");
            click("identificador");
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestHost.waitFor(() -> server.requests.size() > asked);
            TestHost.waitFor(() -> CallHelper.isIdentified(app) == expected);
            assertEquals(expected ? "identificador" : "desactivar_identificador", server.requests.get(asked).get("accion"));
            // Going back to the top screen lets the next pass open the advanced screen again.
            activity.onSupportNavigateUp();
        }
        // The server account is shared with other tests, so caller id is put back to off.
        server.accounts.byUser.get("ana@example.com").callerIdOn = false;
    }

    @Test
    public void callDetectionSettingTurnsTheReceiverOnAndOff() {
        ComponentName receiver = new ComponentName(app, BroadcastLlamadas.class);
        click("configuracion_avanzada");
        // Each click flips the setting, and the receiver's enabled state follows it: enabled, then
        // disabled.
        click("deteccion_llamada");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(receiver));
        click("deteccion_llamada");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(receiver));
    }
}
