/*
 * Drives the push service directly under Robolectric and reads back what it leaves behind. setUp
 * starts the test host and creates the service, then push builds a RemoteMessage from a data
 * bundle carrying titulo and contenido and hands it to onMessageReceived. Each test then checks
 * the app's shared preferences and the shadow NotificationManager. The first test covers a new
 * token plus a refresh push, which must post nothing. The second covers a missed-call push: what
 * it stores, and what its notification's action and content intent carry.
 */
package es.dorsatia.llamada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J34: what the push service does with a new token and with the messages the server pushes. */
@RunWith(RobolectricTestRunner.class)
public class MiFirebaseMessagingServiceTest {
    private Application app;
    private MiFirebaseMessagingService service;

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(MiFirebaseMessagingService.class).create().get();
    }

    /** A push as the push server delivers it. */
    private void push(String titulo, String contenido) {
        Bundle data = new Bundle();
        // The message id and sender mirror the fields a delivered message carries; the tests vary
        // only titulo and contenido.
        data.putString("google.message_id", "1");
        data.putString("from", "123456789012");
        data.putString("titulo", titulo);
        data.putString("contenido", contenido);
        service.onMessageReceived(new RemoteMessage(data));
    }

    @Test
    public void newTokenAndForcedRefreshAreStored() {
        service.onNewToken("token-nuevo");
        push("DORSATIA", "content-available");
        assertEquals("token-nuevo", app.getSharedPreferences("login", Context.MODE_PRIVATE).getString("token", ""));
        // A DORSATIA push whose content is content-available acts as a silent refresh: it sets
        // obligado_refrescar, and the next check requires that it posts no notification.
        assertTrue(app.getSharedPreferences("login", Context.MODE_PRIVATE).getBoolean("obligado_refrescar", false));
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void missedCallIsKeptForTheHistoryAndItsNotificationCallsBack() {
        // The contenido lines are caller, dialled number, date and time, and a Ref tag. The Ref
        // value becomes the preference key, and the date is stored rewritten from 24/06/2024 to
        // 24-06-2024.
        push("Llamada perdida", "De: 600 11 22 33\nA: 911 000 111\n24/06/2024 10:00\nRef:A1003");

        assertEquals("24-06-2024", app.getSharedPreferences("llamadas_recientes", Context.MODE_PRIVATE).getString("A1003", ""));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // The big text keeps the first three lines and drops the Ref line.
        assertEquals("De: 600 11 22 33\nA: 911 000 111\n24/06/2024 10:00", shadowOf(notification).getBigText().toString());
        Intent call = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals(Llamada.class.getName(), call.getComponent().getClassName());
        // The call-back action targets Llamada with spaces stripped, so 600 11 22 33 becomes
        // telefono 600112233 and the A: line becomes mascara 911000111.
        assertEquals("600112233", call.getStringExtra("telefono"));
        assertEquals("911000111", call.getStringExtra("mascara"));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("historial", open.getStringExtra("abrir_pestana"));

        // A second missed call checks that every notification's call-back action still holds its
        // own caller. It compares the digits of each big text's first line (688 123 456 gives
        // 688123456) with that notification's telefono extra.
        push("Llamada perdida", "De: 688 123 456\nA: 911 000 111\n24/06/2024 11:00\nRef:A1004");
        for (Notification each : shadowOf(manager).getAllNotifications()) {
            String caller = shadowOf(each).getBigText().toString().split("\n")[0].replaceAll("\\D", "");
            assertEquals(caller, shadowOf(each.actions[0].actionIntent).getSavedIntent().getStringExtra("telefono"));
        }
    }
}
