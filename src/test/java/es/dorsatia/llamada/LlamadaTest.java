/*
 * Robolectric tests that start the Llamada launcher against a stub server and check its tabs,
 * theme, start-up refresh of the call policy, dialling through the access number, roaming warning,
 * identifier storage and debug settings. Each test seeds shared preferences, usually after
 * registering an account through RegistroActivityTest.login, then starts the activity and idles
 * the main looper so work posted during start-up runs before the assertions. Background server
 * calls are awaited with TestHost.waitFor, and dialled numbers are read back from the ACTION_CALL
 * intents the app starts.
 */
package es.dorsatia.llamada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;

import app.log.NativeLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import server.StubServer;

/** J1-J6, J8, J14, J19: the launcher Llamada, its tabs, what it does at start and the phone tab. */
@RunWith(RobolectricTestRunner.class)
public class LlamadaTest {
    /**
     * Stub returned by TestHost.start; tests read its recorded requests and change its account
     * data or make one call fail.
     */
    private StubServer server;
    private Application app;
    /**
     * The "login" and "accesoLocal" files are written before start so the launcher reads the
     * seeded values.
     */
    private SharedPreferences login;
    private SharedPreferences acceso;

    @Before
    public void setUp() throws Exception {
        server = TestHost.start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        login = app.getSharedPreferences("login", Context.MODE_PRIVATE);
        acceso = app.getSharedPreferences("accesoLocal", Context.MODE_PRIVATE);
        // Static flag, cleared so a refresh state left by an earlier test does not carry into this
        // one.
        CallHelper.refreshing = false;
    }

    private void register(String user, String pin, String phone) throws Exception {
        RegistroActivityTest.login(user, pin, phone);
        // Drops the activities started during registration, so later reads of the started-activity
        // queue only see what the launcher starts.
        shadowOf(app).clearNextStartedActivities();
    }

    private Llamada start(Intent intent) {
        // setup() runs create, start and resume; idling afterwards runs the messages posted during
        // them.
        Llamada llamada = Robolectric.buildActivity(Llamada.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return llamada;
    }

    private Llamada start() {
        return start(new Intent(app, Llamada.class));
    }

    /**
     * Produces the "dd/MM/yyyy HH:mm" text stored under fecha_guardada; for example daysAgo(8) is
     * eight days back at the current time. Tests use 1 for a fresh date, 8 for one old enough to
     * trigger the start-up refresh and 121 for very old data.
     */
    private static String daysAgo(int days) {
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DAY_OF_MONTH, -days);
        return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(date.getTime());
    }

    /**
     * Drains the started-activity queue until an ACTION_CALL intent, returning its tel: data;
     * other intents are consumed and lost, and null means no call was made.
     */
    private String dialled() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (Intent.ACTION_CALL.equals(intent.getAction())) {
                return intent.getDataString();
            }
        }
        return null;
    }

    /**
     * A one-day-old refresh date avoids the start-up refresh; the saved tab "contactos" is
     * restored and the light theme is the default.
     */
    @Test
    public void registeredStartShowsFourTabsAndTheLastOne() throws Exception {
        register("ana@example.com", "4321", "600111222");
        acceso.edit().putString("fecha_guardada", daysAgo(1)).apply();
        app.getSharedPreferences("ventana", Context.MODE_PRIVATE).edit().putString("tabId", "contactos").apply();

        Llamada llamada = start();
        assertEquals(4, llamada.getTabHost().getTabWidget().getTabCount());
        assertEquals("contactos", llamada.getTabHost().getCurrentTabTag());
        assertTrue(llamada.getLocalActivityManager().getActivity("contactos") instanceof Contactos);
        assertEquals(R.style.Tema_Light, (int) shadowOf((Activity) llamada).callGetThemeResId());
    }

    /**
     * No registration here, so the saved "registro" tab is ignored, the phone tab is shown and
     * PreRegistro is started; the dark-mode preference selects the dark theme.
     */
    @Test
    public void unregisteredStartShowsThePhoneTabThatLeadsToPreRegistroInTheDarkTheme() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("modo_oscuro", true).apply();
        app.getSharedPreferences("ventana", Context.MODE_PRIVATE).edit().putString("tabId", "registro").apply();

        Llamada llamada = start();
        assertEquals("telefono", llamada.getTabHost().getCurrentTabTag());
        assertEquals(R.style.Tema_Dark, (int) shadowOf((Activity) llamada).callGetThemeResId());
        Intent preRegistro = shadowOf(app).getNextStartedActivity();
        assertEquals(PreRegistro.class.getName(), preRegistro.getComponent().getClassName());
        assertEquals("llamada", preRegistro.getStringExtra("nombre_app"));
    }

    @Test
    public void aFlingMovesToTheNextTabAndItIsRemembered() throws Exception {
        register("ana@example.com", "4321", "600111222");
        acceso.edit().putString("fecha_guardada", daysAgo(1)).apply();
        Llamada llamada = start();

        // Down at x=400 and up at x=100 is a 300 px leftward swipe; with velocityX -2000 it moves
        // from the phone tab to the next one, and swapping the events with +2000 moves back.
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 400, 300, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 100, 310, 0);
        assertTrue(llamada.onFling(down, up, -2000, 0));
        assertEquals("historial", llamada.getTabHost().getCurrentTabTag());
        assertEquals("historial", app.getSharedPreferences("ventana", Context.MODE_PRIVATE).getString("tabId", ""));
        assertTrue(llamada.onFling(up, down, 2000, 0));
        assertEquals("telefono", llamada.getTabHost().getCurrentTabTag());
    }

    @Test
    public void callsHandedToTheAppAtStartAndAsNewIntents() throws Exception {
        register("ana@example.com", "4321", "600111222");
        acceso.edit().putString("fecha_guardada", daysAgo(1)).apply();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("n_acceso", "911000111").apply();

        // Spaces are stripped and the number is appended to the access number after a comma; "+44
        // 20 7946 0001" becomes "00442079460001", so + turns into 00.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:612 345 678")));
        assertEquals("tel:911000111,612345678", dialled());
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:+44 20 7946 0001")));
        assertEquals("tel:911000111,00442079460001", dialled());

        // abrir_pestana picks the starting tab, and newIntent on the running activity still dials
        // the tel: URI it carries.
        ActivityController<Llamada> controller = Robolectric.buildActivity(Llamada.class,
                new Intent(app, Llamada.class).putExtra("abrir_pestana", "historial")).setup();
        assertEquals("historial", controller.get().getTabHost().getCurrentTabTag());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:+44 20 7946 0000")));
        assertEquals("tel:911000111,00442079460000", dialled());

        controller = Robolectric.buildActivity(Llamada.class, new Intent(app, Llamada.class)).setup();
        // The telefono extra, with an empty mascara, is dialled as given.
        controller.newIntent(new Intent(app, Llamada.class).putExtra("telefono", "655000333").putExtra("mascara", ""));
        assertEquals("tel:911000111,655000333", dialled());
    }

    @Test
    public void anOldRefreshDateActivatesAndAppliesTheForcedCallbackPolicy() throws Exception {
        // The user is a phone number and the stored method is 1; the eight-day-old date makes
        // start send "activar", whose answer switches to method 2 with callback on and opens
        // MetodosLlamada with "informacion cambio".
        register("915550000", "8765", "600333444");
        login.edit().putInt("metodo_llamada", 1).apply();
        acceso.edit().putString("fecha_guardada", daysAgo(8)).apply();
        // Index the first request made by the launcher will get.
        int asked = server.requests.size();

        Llamada llamada = start();
        TestHost.waitFor(() -> login.getInt("metodo_llamada", 0) == 2);
        assertEquals("activar", server.requests.get(asked).get("accion"));
        assertTrue(login.getBoolean("callback", false));
        Intent info = shadowOf((Activity) llamada).getNextStartedActivity();
        assertEquals(MetodosLlamada.class.getName(), info.getComponent().getClassName());
        assertEquals("informacion cambio", info.getStringExtra("accion"));
    }

    @Test
    public void randomAccessPolicyInformsOnlyWhileAFixedNumberIsUsed() throws Exception {
        register("ana@example.com", "4321", "600111222");
        // With no fixed access number, a forced random-access policy must not open the information
        // screen.
        CallHelper.setAccessNumber(app, "");
        acceso.edit().putString("fecha_guardada", daysAgo(8)).apply();
        server.accounts.byUser.get("ana@example.com").callMethod = "forzar accesos aleatorios";
        try {
            start();
            TestHost.waitFor(() -> login.getString("tipo_metodo_llamada", "").startsWith("forzar"));
        } finally {
            // Restored in finally so later tests see the free method even if the wait times out.
            server.accounts.byUser.get("ana@example.com").callMethod = "libre";
        }
        Intent intent;
        // Every remaining started activity is checked, not only the first.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            assertFalse(MetodosLlamada.class.getName().equals(intent.getComponent().getClassName()));
        }
    }

    @Test
    public void aFailedRefreshLeavesCallsFree() throws Exception {
        register("ana@example.com", "4321", "600111222");
        acceso.edit().putString("fecha_guardada", daysAgo(8)).apply();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("n_acceso", "911000111").apply();
        int asked = server.requests.size();
        // The activation endpoint is set to fail for this start-up refresh.
        server.failOnce = "apiactivar";

        Llamada llamada = start();
        // Waits until the failed request is recorded and the refresh has finished, so the call
        // below runs afterwards and still goes through the stored access number.
        TestHost.waitFor(() -> server.requests.size() > asked && !CallHelper.refreshing);
        llamada.callNumber("612345678");
        assertEquals("tel:911000111,612345678", dialled());
    }

    @Test
    public void forcedRefreshIsFollowedByTopTenAndVeryOldDataIsCleared() throws Exception {
        register("ana@example.com", "4321", "600111222");
        // obligado_refrescar forces a refresh despite the one-day-old date; the launcher removes
        // the key and then sends "top10" with the numbers from the saved call log.
        login.edit().putInt("metodo_llamada", 1).putBoolean("obligado_refrescar", true).apply();
        acceso.edit().putString("fecha_guardada", daysAgo(1)).apply();
        // A call log with one number, written to the file the app reads.
        CallListing calls = new CallListing(50);
        calls.addCall("612345678", 8);
        calls.saveToFile(new File(app.getFilesDir(), CallHelper.logFileName).getPath());

        start();
        assertFalse(login.contains("obligado_refrescar"));
        TestHost.waitFor(() -> acceso.getString("total_favoritos", "").startsWith("612345678\t"));
        assertEquals("top10", server.requests.get(server.requests.size() - 1).get("accion"));
        assertEquals("612345678", server.requests.get(server.requests.size() - 1).get("telefonos"));

        // A 121-day-old date makes the next top10 request carry no numbers, as the old call data
        // is cleared.
        acceso.edit().putString("fecha_guardada", daysAgo(121)).apply();
        int asked = server.requests.size();
        start();
        TestHost.waitFor(() -> "top10".equals(server.requests.get(server.requests.size() - 1).get("accion"))
                && server.requests.size() > asked);
        assertEquals("", server.requests.get(server.requests.size() - 1).get("telefonos"));
    }

    @Test
    public void roamingWarningCanBeSilenced() throws Exception {
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setIsNetworkRoaming(true);
        Llamada llamada = start();
        // Network roaming makes start-up show this warning.
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(warning);
        ((CheckBox) warning.findViewById(R.id.no_mostrar)).setChecked(true);
        // Cancelling with "no_mostrar" checked stores no_quiere_aviso_localizacion, so the second
        // start below shows no dialog.
        warning.findViewById(R.id.cancelar).performClick();
        assertFalse(warning.isShowing());
        assertTrue(login.getBoolean("no_quiere_aviso_localizacion", false));

        // Clears the recorded dialogs so getLatestDialog only reports one from the second start.
        ShadowDialog.reset();
        start();
        assertNull(ShadowDialog.getLatestDialog());
        assertNotNull(llamada);
    }

    @Test
    public void firebaseInstallationIdIsStoredAndTheTokenFailureDoesNoHarm() throws Exception {
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(app);
        Llamada llamada = start();
        // The identifier is written to the default preferences from background work.
        TestHost.waitFor(() -> defaults.getString("identificador", "").length() > 0);
        // Gives the token request time to end before idling runs any callback it posted; the token
        // stays empty and the activity is not finished.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", login.getString("token", ""));
        assertFalse(llamada.isFinishing());
    }

    @Test
    public void phoneTabCallsTheTypedNumberAndTheCallEndBringsTheAppBack() throws Exception {
        register("ana@example.com", "4321", "600111222");
        acceso.edit().putString("fecha_guardada", daysAgo(1)).apply();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("n_acceso", "911000111").apply();
        Llamada llamada = start();
        // The phone tab is an activity hosted by the launcher's LocalActivityManager.
        TelefonoActivity telefono = (TelefonoActivity) llamada.getLocalActivityManager().getActivity("telefono");
        // The tab's parent, which Robolectric's activity shadow keeps apart from the framework's
        shadowOf(telefono).setParent(llamada);

        ((EditText) telefono.findViewById(R.id.numero_marcado)).setText("+34 612 34 56 78");
        // "+34 612 34 56 78" is dialled as "0034612345678" after the access number.
        telefono.findViewById(R.id.boton_llamar).performClick();
        assertEquals("tel:911000111,0034612345678", dialled());

        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Going off-hook then idle is a call that ended; the app then starts Llamada again.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(Llamada.class.getName(), back.getComponent().getClassName());
    }

    @Test
    public void debugValuesWrittenByDepuracionAreAppliedAtStart() throws Exception {
        // Values as the debugging screen stores them: limit 4 and log to a file, here "llamada_"
        // in external storage.
        login.edit().putInt("debuggeando", 4).putBoolean("manda_fichero", true).apply();
        start();
        assertEquals(4, NativeLog.getDebugLimit());
        NativeLog.printLog("\n[LlamadaTest] al fichero");
        File file = new File(Environment.getExternalStorageDirectory() + "/llamada_");
        // Clears the log file setting before the file is read back.
        NativeLog.setDebugLogFile("");
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("[LlamadaTest] al fichero"));
    }
}
