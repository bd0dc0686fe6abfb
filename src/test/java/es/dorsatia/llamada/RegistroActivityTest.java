package es.dorsatia.llamada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import es.dorsatia.android_ayuda.Comentarios;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/** J16: login against apiactivar through ActivarTask, the stored credentials, logout; the menu. */
@RunWith(RobolectricTestRunner.class)
public class RegistroActivityTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestHost.start();
    }

    /** Types user and PIN on the login screen, the way PreRegistro opens it, and waits for the reply. */
    static RegistroActivity login(String user, String pin, String phone) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // This line number is what the activity reads as the phone. The right-PIN test passes
        // +34600111222 and expects 600111222 to be stored.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(phone);
        RegistroActivity activity = Robolectric.buildActivity(RegistroActivity.class,
                new Intent(app, RegistroActivity.class).putExtra("origen", "preregistro")).setup().get();
        ((EditText) activity.findViewById(R.id.usuario)).setText(user);
        ((EditText) activity.findViewById(R.id.contrasena)).setText(pin);
        // Clearing toasts first means getLatestToast is non-null only for a toast this login
        // shows.
        ShadowToast.reset();
        activity.findViewById(R.id.registrarse).performClick();
        // Finishing marks success and a toast marks failure; either ends the wait. waitFor throws
        // an AssertionError if neither happens within 15 seconds.
        TestHost.waitFor(() -> activity.isFinishing() || ShadowToast.getLatestToast() != null);
        return activity;
    }

    @Test
    public void rightPinStoresEncryptedCredentialsAndReturnsOk() throws Exception {
        RegistroActivity activity = login("ana@example.com", "4321", "+34600111222");

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        SharedPreferences login = activity.getSharedPreferences("login", Context.MODE_PRIVATE);
        // The raw preference differs from the typed PIN while CallHelper.getPin returns 4321, so
        // the PIN is kept encoded and decoded on read.
        assertNotEquals("4321", login.getString("pin", ""));
        assertEquals("ana@example.com", CallHelper.getUser(activity));
        assertEquals("4321", CallHelper.getPin(activity));
        assertEquals("600111222", CallHelper.getPhone(activity));
        assertEquals("libre", login.getString("tipo_metodo_llamada", ""));
        assertEquals("911000111,911000222,911000333,",
                activity.getSharedPreferences("accesoLocal", Context.MODE_PRIVATE).getString("total_numeros", ""));
    }

    @Test
    public void wrongPinShowsTheServersReasonAndStoresNothing() throws Exception {
        RegistroActivity activity = login("ana@example.com", "1111", "600111222");

        // On a wrong PIN the activity stays open, the toast shows the server's message text, and
        // no registrado flag is written.
        assertFalse(activity.isFinishing());
        assertEquals("Usuario o contraseña incorrectos", ShadowToast.getTextOfLatestToast());
        assertEquals("", CallHelper.getUser(activity));
        assertFalse(activity.getSharedPreferences("login", Context.MODE_PRIVATE).contains("registrado"));
    }

    @Test
    public void loggedInViewLogsOut() throws Exception {
        login("ana@example.com", "4321", "600111222");
        // A second instance started with a usuario extra shows the logged-in view instead of the
        // form.
        ActivityController<RegistroActivity> controller = Robolectric.buildActivity(RegistroActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RegistroActivity.class).putExtra("usuario", "ana@example.com")).setup();
        RegistroActivity activity = controller.get();
        assertEquals("ana@example.com", ((TextView) activity.findViewById(R.id.usuario_reg)).getText().toString());

        activity.findViewById(R.id.cerrar_sesion).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With a condition that is already true, waitFor still idles the main looper once, which
        // runs the work the logout confirmation posted.
        TestHost.waitFor(() -> true);

        assertEquals("", CallHelper.getUser(activity));
        assertEquals("", CallHelper.getPin(activity));
    }

    @Test
    public void menuOpensSupportAndComments() throws Exception {
        RegistroActivity activity = Robolectric.buildActivity(RegistroActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RegistroActivity.class).putExtra("usuario", "ana@example.com")).setup().get();

        // Menu handling is driven by calling onOptionsItemSelected with fake items, without
        // inflating a menu.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.msoporte));
        assertEquals(Soporte.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.mcomentarios));
        Intent comments = shadowOf(activity).getNextStartedActivity();
        assertEquals(Comentarios.class.getName(), comments.getComponent().getClassName());
        assertEquals("ana@example.com", comments.getStringExtra("usuario"));
        // The comments screen receives the user, a fixed plataforma value and a non-null app name.
        assertEquals(1700, comments.getIntExtra("plataforma", 0));
        assertNotNull(comments.getStringExtra("app"));
    }
}
