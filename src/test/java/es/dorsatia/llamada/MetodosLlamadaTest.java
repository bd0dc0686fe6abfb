/*
 * Robolectric tests for MetodosLlamada, opened with "origen" and "accion" extras. From settings
 * with "seleccionar" it is a selector that writes the tapped method into the "login" preferences;
 * from "preregistro" it shows information or a suggestion chosen by tipo_metodo_llamada and the
 * stored method, and returns RESULT_OK once continuing is accepted.
 */
package es.dorsatia.llamada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J17: the call-method screen, as a selector and as the information / suggestion screens. */
@RunWith(RobolectricTestRunner.class)
public class MetodosLlamadaTest {
    private SharedPreferences login;

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        login = RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE);
    }

    /**
     * Builds the screen with the given extras and runs it through resume.
     */
    private MetodosLlamada open(String origen, String accion) {
        return Robolectric.buildActivity(MetodosLlamada.class, new Intent(RuntimeEnvironment.getApplication(), MetodosLlamada.class)
                .putExtra("origen", origen).putExtra("accion", accion)).setup().get();
    }

    private String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * In selector mode the footer is hidden; the callback row stores method 2 with callback on,
     * the access-number row method 1 with callback off and n_acceso "0".
     */
    @Test
    public void selectorStoresTheTappedMethod() {
        MetodosLlamada activity = open("ajustes", "seleccionar");
        assertEquals(View.GONE, activity.findViewById(R.id.pie).getVisibility());

        activity.findViewById(R.id.layout_callback).performClick();
        assertEquals(2, login.getInt("metodo_llamada", 0));
        assertTrue(login.getBoolean("callback", false));

        activity.findViewById(R.id.seleccionar_nacceso).performClick();
        assertEquals(1, login.getInt("metodo_llamada", 0));
        assertFalse(login.getBoolean("callback", true));
        assertEquals("0", PreferenceManager.getDefaultSharedPreferences(activity).getString("n_acceso", ""));
    }

    @Test
    public void suggestionScreenAppliesTheSuggestedMethodOnChange() {
        // A "sugerir callback" policy while method 1 is used gives the recommendation title plus "
        // callback" and a change button; pressing it turns callback on and finishes with
        // RESULT_OK.
        login.edit().putString("tipo_metodo_llamada", "sugerir callback").putInt("metodo_llamada", 1).apply();
        MetodosLlamada activity = open("preregistro", "informacion cambio");

        assertEquals(activity.getString(R.string.recomendacion_cambio) + " callback", text(activity, R.id.titulo_metodo));
        assertEquals(activity.getString(R.string.text_informativo_callback3), text(activity, R.id.info_metodo));
        Button change = activity.findViewById(R.id.continuar);
        assertEquals(activity.getString(R.string.cambiar), change.getText().toString());

        change.performClick();
        assertTrue(login.getBoolean("callback", false));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void informationScreenShowsTheFixedNumberAndNeedsAMethodToContinue() {
        // A forced fixed number with no method stored shows the generic access text, and
        // continuing only shows a toast and keeps the screen open.
        login.edit().putString("tipo_metodo_llamada", "forzar 912000111").apply();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("n_acceso", "912000111").apply();
        MetodosLlamada activity = open("preregistro", "informacion");
        assertEquals(activity.getString(R.string.text_informativo_acceso), text(activity, R.id.info_metodo));

        activity.findViewById(R.id.continuar).performClick();
        assertEquals(activity.getString(R.string.sin_metodo_seleccionado), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        login.edit().putInt("metodo_llamada", 1).apply();
        // A new screen is opened so the stored method 1 is read when it is built; the text then
        // includes the fixed number and continuing succeeds.
        activity = open("preregistro", "informacion");
        assertEquals(String.format(activity.getString(R.string.text_informativo_acceso_fijo), "912000111"), text(activity, R.id.info_metodo));
        activity.findViewById(R.id.continuar).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
