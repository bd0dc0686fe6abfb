package es.dorsatia.llamada;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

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
