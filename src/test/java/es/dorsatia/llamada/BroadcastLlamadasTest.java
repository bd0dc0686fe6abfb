/*
 * Sends the phone's ordered outgoing-call broadcast to the app's BroadcastLlamadas receiver and
 * reads the number left for dialling from a final receiver. A number with the app's own prefix
 * passes through without it, and nothing is started. Any other number is cancelled for the phone
 * and opened in Llamada as a tel: URI.
 */
package es.dorsatia.llamada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J33: outgoing calls dialled elsewhere come into the app; the app's own calls pass. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastLlamadasTest {

    /** The phone's outgoing-call broadcast, with detection turned on; returns the number dialled in the end. */
    private String dial(String number) throws Exception {
        TestHost.start();
        Application app = RuntimeEnvironment.getApplication();
        // The receiver is enabled by hand because its enabled state follows the call-detection
        // setting, which is off here.
        app.getPackageManager().setComponentEnabledSetting(new ComponentName(app, BroadcastLlamadas.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        // Holds the final result; "not delivered" stays only if the final receiver never ran.
        String[] result = {"not delivered"};
        // The number is both the extra and the initial result data, so the app's receiver can
        // change or clear what the phone dials.
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number),
                null, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // The final receiver runs after all others, so getResultData returns the
                        // number as the app's receiver left it.
                        result[0] = getResultData();
                    }
                }, null, Activity.RESULT_OK, number, null);
        // Ordered broadcasts are delivered on the main looper, so it must idle before the result
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    @Test
    public void theAppsOwnCallPassesWithoutThePrefix() throws Exception {
        assertEquals("600111222", dial("***600111222"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void anotherDialledNumberIsHandedToLlamada() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A null result means the phone dials nothing; the number is handed to Llamada instead.
        assertNull(dial("612345678"));
        Intent handed = shadowOf(app).getNextStartedActivity();
        assertEquals(Llamada.class.getName(), handed.getComponent().getClassName());
        assertEquals("tel:612345678", handed.getDataString());
    }
}
