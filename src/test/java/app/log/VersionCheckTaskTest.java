/*
 * Runs VersionCheckTask against the server's "apiversion" endpoint with a chosen published
 * version. It checks which versions bring up the update dialog, that its positive button opens the
 * store page, and that a second check on the same day does not ask the server again.
 */
package app.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import es.dorsatia.llamada.R;
import es.dorsatia.llamada.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.StubServer;
import server.Versions;

/** J7: the version check against the stand-in's apiversion, as Llamada starts it. */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckTaskTest {
    private static final String CHECK_URL = "https://api.example/cgi-bin/telefacil2/apiversion?producto=llamada_android";
    private static final String STORE_URL = "https://play.google.com/store/apps/details?id=es.dorsatia.llamada";

    /**
     * Shared server from TestHost; its published version is changed per test and reset in
     * tearDown.
     */
    private StubServer server;
    private AppCompatActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestHost.start();
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // the seed's published version, which the app's other tests start with
        ((Versions) server.endpoint("apiversion")).published = "2.1.15";
    }

    private void check(String published) throws Exception {
        // The installed version is given with the "version=" prefix, as CallHelper.getAppVersion
        // returns it.
        check("version=2.1.15", published);
    }

    private void check(String installed, String published) throws Exception {
        ((Versions) server.endpoint("apiversion")).published = published;
        VersionCheckTask task = new VersionCheckTask(activity, activity.getApplicationContext(), CHECK_URL, STORE_URL, installed, R.style.Tema_Light);
        task.execute();
        // Blocks until the task has run its background work and its result step.
        TestHost.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
    }

    @Test
    public void newerPublishedVersionOffersTheStore() throws Exception {
        // 2.2.3 is newer than the installed 2.1.15, so the dialog must name it.
        check("2.2.3");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("2.2.3"));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.waitFor(() -> true);
        // The positive button must have started a VIEW intent for the store page.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE_URL, store.getDataString());
    }

    @Test
    public void sameVersionShowsNoDialog() throws Exception {
        // An equal version brings up no dialog at all.
        check("2.1.15");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNull(dialog);
    }

    @Test
    public void aNewerMajorVersionIsOfferedOverATwoDigitMinor() throws Exception {
        // The major number decides first: 2 beats 1 even though the installed minor, 10, is larger
        // than the published 0.
        check("version=1.10.4", "2.0.1");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("2.0.1"));
    }

    @Test
    public void theServerIsAskedOnceADay() throws Exception {
        // The first check asks the server; the second, on the same day, must add no request.
        check("2.1.15");
        int asked = server.requests.size();
        check("2.1.15");
        assertEquals(asked, server.requests.size());
    }
}
