/*
 * Drives two help screens under Robolectric: the debug options screen and the comments screen.
 * Each test builds the activity from an Intent carrying its launch extras, fills the form fields
 * and clicks the button. It then checks what the click left behind: the "login" preferences for
 * debugging, or the chooser intent started for comments. Both tests also check that the activity
 * is finishing afterwards.
 */
package es.dorsatia.android_ayuda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;

import es.dorsatia.llamada.R;
import es.dorsatia.llamada.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J19: the debug options screen writes what the app applies at start; J20: comments by mail. */
@RunWith(RobolectricTestRunner.class)
public class DepuracionComentariosTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test so every activity starts against a freshly started test host.
        TestHost.start();
    }

    @Test
    public void debugScreenWritesLevelAndLogFile() {
        Depuracion activity = Robolectric.buildActivity(Depuracion.class, new Intent(RuntimeEnvironment.getApplication(), Depuracion.class)
                .putExtra("app", "llamada")).setup().get();
        ((EditText) activity.findViewById(R.id.nivel_depuracion)).setText("3");
        ((CheckBox) activity.findViewById(R.id.fichero_depuracion)).setChecked(true);
        // The preferences are written only on this click, so reading them before it would return
        // the defaults 0 and false used below.
        activity.findViewById(R.id.guardar_depuracion).performClick();

        SharedPreferences login = activity.getSharedPreferences("login", Context.MODE_PRIVATE);
        // The typed text "3" comes back as the int 3, so the screen parses the field before
        // storing it.
        assertEquals(3, login.getInt("debuggeando", 0));
        assertTrue(login.getBoolean("manda_fichero", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void commentGoesToTheMailAppWithTheExtras() {
        Comentarios activity = Robolectric.buildActivity(Comentarios.class, new Intent(RuntimeEnvironment.getApplication(), Comentarios.class)
                .putExtra("app", "Llamada Ejemplocom").putExtra("plataforma", 1700).putExtra("usuario", "ana@example.com")).setup().get();
        ((EditText) activity.findViewById(R.id.texto_comentario)).setText("Muy buena app");
        activity.findViewById(R.id.enviar_comentario).performClick();

        // The activity starts a chooser, so the mail intent is the chooser's EXTRA_INTENT rather
        // than the started intent itself.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + activity.getString(R.string.direccion_comentarios), mail.getDataString());
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body is passed as the failure message so a mismatch shows the whole text; the typed
        // comment must come first, and each extra follows as "name: value", with the int 1700
        // written as "plataforma: 1700".
        assertTrue(body, body.startsWith("Muy buena app") && body.contains("app: Llamada Ejemplocom")
                && body.contains("plataforma: 1700") && body.contains("usuario: ana@example.com"));
        assertTrue(activity.isFinishing());
    }
}
