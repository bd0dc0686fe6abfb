/*
 * Tests AccionLlamar.startCall, which routes a number to the phone dialler through an access
 * number, or to the server as a callback. Each test activates an account through the registration
 * flow and sets preferences. It calls startCall from a bare activity and reads the outcome from
 * several places: the next started ACTION_CALL intent, the requests and calls the test server
 * records, and the dialogs and toasts shown. The static state of CallHelper is reset before each
 * test, and server counts are taken as snapshots before a call so that only later entries are
 * checked.
 */
package es.dorsatia.llamada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import server.Calls;
import server.StubServer;

/**
 * J9-J13: AccionLlamar.startCall from an activity, after a real activation against the stand-in
 * (ana@example.com: access numbers 911000111/222/333, operator Movistar, prices allowed).
 */
@RunWith(RobolectricTestRunner.class)
public class AccionLlamarTest {
    /**
     * Test server returned by TestHost.start; its request list and call log are what the
     * assertions read.
     */
    private StubServer server;
    private Application app;
    /**
     * Default preferences, where the routing, price and access-number options are set per test.
     */
    private SharedPreferences defaults;
    /**
     * The "login" preferences, where the account-bound flags such as recording and the mask policy
     * live.
     */
    private SharedPreferences login;

    @Before
    public void setUp() throws Exception {
        server = TestHost.start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        defaults = PreferenceManager.getDefaultSharedPreferences(app);
        login = app.getSharedPreferences("login", Context.MODE_PRIVATE);
        // What Llamada's start leaves behind.
        CallHelper.accessNumbers = null;
        CallHelper.favorites = null;
        CallHelper.masks = null;
        CallHelper.currentMask = "";
        CallHelper.refreshing = false;
        // A fresh queue with room for 50 entries, so calls queued by a previous test are not
        // announced here.
        CallHelper.callQueue = new CallListing(50);
        ShadowToast.reset();
    }

    private void activate() throws Exception {
        // Logs in through the registration screen's helper, which fills the access numbers and
        // account flags used by the calls.
        RegistroActivityTest.login("ana@example.com", "4321", "600111222");
        // Clears the toasts from activation so later waits on getLatestToast only see toasts from
        // the call.
        ShadowToast.reset();
    }

    private Activity call(String destination, String mask) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Runs in a throwaway plain activity; the returned activity lets tests check whether
        // startCall finished it.
        new AccionLlamar(activity).startCall(destination, mask);
        return activity;
    }

    private String dialled() {
        // Consumes the next started intent, so each call's intent must be read before the next
        // call or the reads fall out of step.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, intent.getAction());
        return intent.getDataString();
    }

    private Calls.Call waitForCall(int before) throws Exception {
        // The size taken before the call is the baseline; waiting for growth and returning the
        // last entry gives the call just announced.
        TestHost.waitFor(() -> server.calls.all.size() > before);
        return server.calls.all.get(server.calls.all.size() - 1);
    }

    @Test
    public void accessNumberCallDialsAccessPauseRecordingAndDestinationAndAnnouncesIt() throws Exception {
        activate();
        defaults.edit().putString("n_acceso", "911000222").apply();
        app.getSharedPreferences("pais", Context.MODE_PRIVATE).edit().putString("paisElegido", "Estados Unidos").apply();
        login.edit().putBoolean("grabarllamada", true).apply();
        // Snapshots taken before the call, so only the announce and requests caused by this call
        // are checked.
        int before = server.calls.all.size();
        int asked = server.requests.size();

        Activity activity = call("612 345 678", "");

        // The whole string is compared, so prefix digits after the country choice, the comma and
        // the "*1*" segment with recording on must all appear in this order, with the typed spaces
        // kept.
        assertEquals("tel:01134911000222,*1*612 345 678", dialled());
        assertTrue(activity.isFinishing());
        Calls.Call announced = waitForCall(before);
        assertEquals("llamada_saliente", announced.fields.get("tipo"));
        // The announced access field carries the same prefixed number that was dialled, without
        // the destination.
        assertEquals("01134911000222", announced.fields.get("acceso"));
        assertEquals("600111222", announced.fields.get("llamante"));
        assertEquals("612 345 678", announced.fields.get("llamado"));
        // mostrar_coste is off: no price request
        for (StubServer.Request r : server.requests.subList(asked, server.requests.size())) {
            assertFalse("precios".equals(r.get("accion")));
        }

        // an empty answer to an announce does no harm: the next call is announced as usual
        server.answerOnce.put("apillamador", "");
        call("612345678", "");
        dialled();
        call("698765432", "");
        dialled();
        TestHost.waitFor(() -> "698765432".equals(server.calls.all.get(server.calls.all.size() - 1).fields.get("llamado")));
    }

    @Test
    public void randomAccessNumberOrTheFavouritesDedicatedNumberFromTopTen() throws Exception {
        activate();
        // the top-10 request of a refresh: one dedicated access number per valid destination
        SharedPreferences acc = app.getSharedPreferences("accesoLocal", Context.MODE_PRIVATE);
        // A queue of 50 for the favourites request, which the top-10 task below fills.
        CallHelper.favoritesQueue = new CallListing(50);
        new ActivarTask(Robolectric.buildActivity(RegistroActivity.class).setup().get(), "top10", "612345678_6x").execute();
        // The task runs in the background, so the test waits for the stored favourites before
        // reading them.
        TestHost.waitFor(() -> !acc.getString("total_favoritos", "").isEmpty());
        String favourite = acc.getString("total_favoritos", "");
        // One line per destination: the number, a tab, then the dedicated access number, checked
        // only by pattern because the exact digits vary.
        assertTrue(favourite, favourite.matches("612345678\t9180\\d{5}"));
        String dedicated = favourite.substring(favourite.indexOf('\t') + 1);

        // Five calls to a number that is not a favourite each dial one of the three activated
        // access numbers, picked at random, followed by a comma and the destination.
        for (int i = 0; i < 5; i++) {
            call("699999999", "");
            String dialled = dialled();
            assertTrue(dialled, dialled.matches("tel:911000(111|222|333),699999999"));
        }
        call("612345678", "");
        // The favourite destination skips the random pick and dials its dedicated number alone,
        // with no destination appended.
        assertEquals("tel:" + dedicated, dialled());
    }

    @Test
    public void noAccessNumberShowsTheErrorDialog() {
        // No activation was done, so there are no access numbers; a dialog is shown and nothing is
        // dialled.
        call("612345678", "");

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.sin_numeros_acceso), ((TextView) dialog.findViewById(R.id.mensaje_error)).getText().toString());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void callbackRepliesShowTheirMessagesAndCloseTheAppWhenAsked() throws Exception {
        activate();
        // In callback mode the number goes to the server instead of the dialler, so results arrive
        // as dialogs and toasts.
        CallHelper.switchToCallback(app);
        int before = server.calls.all.size();

        call("612345678", "");
        Calls.Call placed = waitForCall(before);
        assertEquals("llamada_web", placed.fields.get("tipo"));
        assertEquals("612345678", placed.fields.get("llamado"));
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.texto) != null);
        assertEquals(app.getString(R.string.mensaje_callback),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.texto)).getText().toString());

        // Five digits are rejected as too short.
        call("12345", "");
        TestHost.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.demasiado_corto), ShadowToast.getTextOfLatestToast());

        // A wrong PIN makes the server refuse the callback; the finally block puts back "4321"
        // because later steps and tests use the same account.
        server.accounts.byUser.get("ana@example.com").pin = "0000";
        try {
            ShadowToast.reset();
            call("612345678", "");
            TestHost.waitFor(() -> ShadowToast.getLatestToast() != null);
            assertEquals("Usuario o contraseña incorrectos", ShadowToast.getTextOfLatestToast());
        } finally {
            server.accounts.byUser.get("ana@example.com").pin = "4321";
        }

        // a reply whose first line is not a status is shown as an error
        server.answerOnce.put("telefacil_m_webcall", "Servicio en mantenimiento");
        ShadowToast.reset();
        call("612345678", "");
        TestHost.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Error", ShadowToast.getTextOfLatestToast());

        // With cerrar_app on, a successful callback finishes the activity and kills the process;
        // the kill record is cleared so it cannot satisfy the wait of a later check.
        defaults.edit().putBoolean("cerrar_app", true).apply();
        Activity activity = call("612345678", "");
        TestHost.waitFor(() -> ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(activity.isFinishing());
        ShadowProcess.clearKilledProcesses();
    }

    @Test
    public void aNumberTypedWithSpacesReachesTheCallbackAndThePriceWhole() throws Exception {
        activate();
        CallHelper.switchToCallback(app);
        defaults.edit().putBoolean("mostrar_coste", true).apply();
        int before = server.calls.all.size();

        // The typed spaces are removed before the number is sent in callback mode and in the price
        // notice, unlike the dialled string in the first test.
        call("612 345 678", "");
        assertEquals("612345678", waitForCall(before).fields.get("llamado"));
        TestHost.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Precio a 612345678: 0,05 €/min", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void numberClassRoutesToTheDialerOrAsksAndRemembers() throws Exception {
        activate();
        // "2" on tel_moviles sends mobile numbers straight to the dialler, and "3" on tel_fijos
        // asks each time; the settings test shows "2" labelled "by the phone".
        defaults.edit().putString("tel_moviles", "2").putString("tel_fijos", "3").putBoolean("deteccion_llamada", true).apply();

        call("612345678", "");
        // The "***" prefix marks the app's own call, which the outgoing-call receiver lets through
        // with the prefix removed.
        assertEquals("tel:***612345678", dialled());

        call("912345678", "");
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Telefácil", shadowOf(ask).getItems()[0].toString());
        assertEquals("Movistar", shadowOf(ask).getItems()[1].toString());
        ((CheckBox) ((ViewGroup) ask.findViewById(R.id.root)).getChildAt(0)).setChecked(true);
        shadowOf(ask).clickOnItem(1);
        assertEquals("tel:***912345678", dialled());
        assertEquals("2", defaults.getString("tel_fijos", ""));
    }

    @Test
    public void maskAskDialogRemembersAlwaysAndSendsTheMask() throws Exception {
        activate();
        CallHelper.switchToCallback(app);
        // Loads a mask list whose current mask is 911000999, with one labelled alternative,
        // 911000888.
        CallHelper.readMasks("<mascaras><error>0</error><actual>911000999</actual>"
                + "<mascara><telefono>911000888</telefono><tipo>fijo</tipo><etiqueta>Oficina</etiqueta></mascara></mascaras>");
        int asked = server.requests.size();

        // Asking for 911000888 while the current mask is 911000999 brings up the ask dialog, which
        // names both numbers.
        call("612345678", "911000888");
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        String text = ((TextView) dialog.findViewById(R.id.texto)).getText().toString();
        assertTrue(text, text.contains("911000999") && text.contains("911000888"));
        ((CheckBox) dialog.findViewById(R.id.recordar)).setChecked(true);
        dialog.findViewById(R.id.acepta).performClick();

        // Remember plus accept stores 2, the same value the "change" radio button writes in the
        // last test; the default 1 makes sure a value was actually stored.
        assertEquals(2, login.getInt("cambiar_mascara", 1));
        TestHost.waitFor(() -> server.requests.size() > asked && server.requests.get(server.requests.size() - 1).path.endsWith("telefacil_m_webcall"));
        assertEquals("911000888", server.requests.get(server.requests.size() - 1).get("mascara"));
    }

    @Test
    public void maskErrorDialogRetriesWithoutTheMask() throws Exception {
        activate();
        defaults.edit().putString("n_acceso", "911000333").apply();
        // Policy 2 with the access-number method and a requested mask leads to an error dialog
        // instead of a call.
        login.edit().putInt("cambiar_mascara", 2).apply();

        call("612345678", "911000888");
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(error).getMessage().toString().contains(app.getString(R.string.metodo_incorrecto)));
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        // The positive button retries without the mask, dialling the chosen access number and the
        // destination.
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.waitFor(() -> true);
        assertEquals("tel:911000333,612345678", dialled());
    }

    @Test
    public void priceNoticeBeforeTheCallWhenTheAccountAllowsIt() throws Exception {
        activate();
        // The price notice only appears with mostrar_coste on, and it does not hold back dialling.
        defaults.edit().putBoolean("mostrar_coste", true).putString("n_acceso", "911000111").apply();

        call("612345678", "");

        assertEquals("tel:911000111,612345678", dialled());
        TestHost.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Precio a 612345678: 0,05 €/min", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void maskPolicyScreenStoresAskAlwaysNever() {
        OpcionesMascaras screen = Robolectric.buildActivity(OpcionesMascaras.class).setup().get();
        // With no stored policy the "ask" option starts checked; clicking the other two stores 3
        // and 2 at once.
        assertTrue(((android.widget.RadioButton) screen.findViewById(R.id.preguntar)).isChecked());
        screen.findViewById(R.id.no_cambiar).performClick();
        assertEquals(3, login.getInt("cambiar_mascara", 0));
        screen.findViewById(R.id.cambiar).performClick();
        assertEquals(2, login.getInt("cambiar_mascara", 0));
    }
}
