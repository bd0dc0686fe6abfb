/*
 * Exercises the PreRegistro activity under Robolectric, with nombre_app set to llamada by open.
 * press clicks a button of the latest alert dialog, which is the EULA, then drains the main looper
 * so the work the click posted has run before anything is asserted. Two tests accept or decline
 * the EULA. Two others store the acceptance beforehand so no dialog appears, then click the
 * screen's two buttons and feed back the results of RegistroActivity and MetodosLlamada. The eula,
 * login and default preferences carry state between the activity and the assertions.
 */
package es.dorsatia.llamada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

/** J15: the pre-registration screen, its EULA and its two buttons, and the registration it runs. */
@RunWith(RobolectricTestRunner.class)
public class PreRegistroTest {

    @Before
    public void setUp() throws Exception {
        TestHost.start();
    }

    private PreRegistro open() {
        return Robolectric.buildActivity(PreRegistro.class,
                new Intent(RuntimeEnvironment.getApplication(), PreRegistro.class).putExtra("nombre_app", "llamada")).setup().get();
    }

    private void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling the main looper runs what the click posted, so the stored acceptance or the
        // recorded kill is in place when the test checks it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void acceptingTheEulaIsStoredAndNotAskedAgain() {
        PreRegistro activity = open();
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.getSharedPreferences("eula", Context.MODE_PRIVATE).getBoolean("eula.accepted", false));
        // ShadowProcess records kills instead of ending the test process, so accepting is checked
        // by the absence of a recorded kill.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        // Forgetting the first dialog lets the second open prove that no new EULA dialog appears
        // once eula.accepted is stored.
        ShadowDialog.reset();
        open();
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void decliningTheEulaEndsTheApp() {
        open();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        ShadowProcess.clearKilledProcesses();
    }

    @Test
    public void customerRegistersThenSeesTheCallMethodAndSignUpOpensTheBrowser() {
        // With the acceptance stored first, open shows no EULA dialog and the two buttons can be
        // clicked straight away.
        RuntimeEnvironment.getApplication().getSharedPreferences("eula", Context.MODE_PRIVATE).edit().putBoolean("eula.accepted", true).apply();
        PreRegistro activity = open();

        activity.findViewById(R.id.no_cliente).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // no_cliente opens the sign-up page in a browser, and the page address carries the app
        // name taken from nombre_app.
        assertEquals("https://scgi.vendor-site.example/mioficinaweb/alta.php?from=app&app=llamada&source=android", browser.getDataString());

        activity.findViewById(R.id.es_cliente).performClick();
        Intent registro = shadowOf(activity).getNextStartedActivity();
        assertEquals(RegistroActivity.class.getName(), registro.getComponent().getClassName());
        // es_cliente starts RegistroActivity and marks the request with origen preregistro.
        assertEquals("preregistro", registro.getStringExtra("origen"));

        // RegistroActivity answers OK only after an activation; the server's policy was "forzar 912000111"
        activity.getSharedPreferences("login", Context.MODE_PRIVATE).edit().putString("tipo_metodo_llamada", "forzar 912000111").apply();
        shadowOf(activity).receiveResult(registro, Activity.RESULT_OK, null);
        // Under a forzar policy, the number after the space in tipo_metodo_llamada is expected in
        // the default preferences as n_acceso: "forzar 912000111" gives 912000111.
        assertEquals("912000111", PreferenceManager.getDefaultSharedPreferences(activity).getString("n_acceso", ""));
        Intent metodos = shadowOf(activity).getNextStartedActivity();
        assertEquals(MetodosLlamada.class.getName(), metodos.getComponent().getClassName());
        assertEquals("informacion", metodos.getStringExtra("accion"));
        // After registration PreRegistro stays open while MetodosLlamada shows its information. It
        // finishes with RESULT_OK only once that screen returns OK, as the next lines check.
        assertFalse(activity.isFinishing());

        shadowOf(activity).receiveResult(metodos, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void cancelledRegistrationClosesWithoutOk() {
        RuntimeEnvironment.getApplication().getSharedPreferences("eula", Context.MODE_PRIVATE).edit().putBoolean("eula.accepted", true).apply();
        PreRegistro activity = open();
        activity.findViewById(R.id.es_cliente).performClick();
        // A cancelled RegistroActivity result finishes PreRegistro and passes RESULT_CANCELED on
        // to its own caller.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
