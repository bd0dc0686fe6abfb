/*
 * Opens the Soporte activity with app set to llamada and drives its code field, copy button and
 * options menu. Results are read from toasts, the clipboard, the login preferences and started
 * intents. enter opens a fresh activity for every code, types the code into numero_clave and
 * clicks ok, so each code is judged on its own screen. The three codes the first test enters set a
 * login flag or send the configuration, and each finishes its screen. Any other non-empty code
 * goes to the native check loaded by TestHost.start and is refused.
 */
package es.dorsatia.llamada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import es.dorsatia.android_ayuda.Depuracion;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J18: the support screen: nonce, fixed codes, the native check refusing, the menu. */
@RunWith(RobolectricTestRunner.class)
public class SoporteTest {
    /**
     * These are the same login preferences the activity writes; the assertions read them back.
     */
    private SharedPreferences login;

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        login = RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE);
    }

    private Soporte open() {
        return Robolectric.buildActivity(Soporte.class, new Intent(RuntimeEnvironment.getApplication(), Soporte.class)
                .putExtra("app", "llamada")).setup().get();
    }

    private Soporte enter(String code) {
        Soporte activity = open();
        ((EditText) activity.findViewById(R.id.numero_clave)).setText(code);
        activity.findViewById(R.id.ok).performClick();
        return activity;
    }

    @Test
    public void nonceIsShownAndCopiedAndTheFixedCodesWork() {
        Soporte activity = open();
        // The nonce shown in numero_id must be non-empty, and the copy button must put exactly
        // that text on the clipboard as its first item.
        String nonce = ((TextView) activity.findViewById(R.id.numero_id)).getText().toString();
        assertFalse(nonce.isEmpty());
        activity.findViewById(R.id.copiar).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(nonce, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Each of the three codes finishes its own screen. The first sets opciones_avanzadas, the
        // second sets puede_ver_accesos, and the third shows the configuracion_enviada toast.
        assertTrue(enter("*7790001*").isFinishing());
        assertTrue(login.getBoolean("opciones_avanzadas", false));
        assertTrue(enter("*7790002*").isFinishing());
        assertTrue(login.getBoolean("puede_ver_accesos", false));
        assertTrue(enter("*7790003*").isFinishing());
        assertEquals(activity.getString(R.string.configuracion_enviada), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anyOtherCodeIsRefusedByTheNativeCheck() {
        // An empty code gets its own codigo_vacio message instead of clave_incorrecta.
        Soporte activity = enter("");
        assertEquals(activity.getString(R.string.codigo_vacio), ShadowToast.getTextOfLatestToast());

        activity = enter("12345678");
        assertEquals(activity.getString(R.string.clave_incorrecta), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // A refused code leaves the screen open and writes no debuggeando flag.
        assertFalse(login.contains("debuggeando"));
    }

    @Test
    public void menuShowsTheInfoWithoutThePinAndTheDebugItemOnlyWhenAdvanced() throws Exception {
        // A real login runs first so the info dialog has stored credentials to show.
        RegistroActivityTest.login("ana@example.com", "4321", "600111222");
        Soporte activity = open();
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        // The menu is created and then prepared on a fake menu, the same way the framework calls
        // them; without opciones_avanzadas the debug item stays hidden.
        assertFalse(menu.findItem(R.id.opciones_avanzadas).isVisible());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.mostrar_mac));
        String info = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(info, info.contains("ana@example.com") && info.contains("Movistar"));
        // The info dialog must show the user and the operator name but never the PIN 4321.
        assertFalse(info, info.contains("4321"));

        login.edit().putBoolean("opciones_avanzadas", true).apply();
        // A new menu is built after the flag is set, because visibility is decided when the menu
        // is prepared.
        menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.opciones_avanzadas).isVisible());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.opciones_avanzadas));
        Intent debug = shadowOf(activity).getNextStartedActivity();
        assertEquals(Depuracion.class.getName(), debug.getComponent().getClassName());
        // The debug screen receives the same app name the support screen was opened with.
        assertEquals("llamada", debug.getStringExtra("app"));
    }
}
