package es.dorsatia.llamada;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;

/**
 * What the phone and the app's process give every test: the backend stand-in reachable under the
 * app's host names, the native library loaded (as Llamada's start does), and Firebase initialized
 * by its provider, which Robolectric does not start by itself.
 */
public final class TestHost {

    private TestHost() {
    }

    public static StubServer start() throws Exception {
        System.loadLibrary("llamada");
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "es.dorsatia.llamada.firebaseinitprovider");
        return StubServer.start();
    }

    /**
     * Hosts a tab's activity in Llamada, as the launcher does for its tabs, with the access data
     * just refreshed. (Robolectric's activity shadow keeps its own parent, so it is set here.)
     */
    public static Llamada hostTab(Activity tab) {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("accesoLocal", Context.MODE_PRIVATE).edit().putString("fecha_guardada",
                new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(new Date())).apply();
        Llamada llamada = Robolectric.buildActivity(Llamada.class).setup().get();
        shadowOf(tab).setParent(llamada);
        return llamada;
    }

    /** Runs the main looper until the condition holds (background tasks post their results there). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
