/*
 * Runs the Historial call-history screen against the server's api_consumos requests. Each test
 * adds its own calls to the server and prepares credentials, a stored timestamp (ultimavez),
 * pushed references or the historial.txt file in advance. historyRequests and awaitFetch find the
 * history requests sent after a given request count. row and header read the list's views, while
 * historyFile and count check the file the screen keeps. Each test records server.requests.size()
 * before starting a step and passes it along, so earlier requests are not mistaken for the ones
 * being checked.
 */
package es.dorsatia.llamada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.calls.AccountSettings;
import app.calls.CallRecord;
import contactos.dorsatia.es.android_contactos.AesCipher;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.Calls;
import server.StubServer;

/** J22-J24: the history tab (Historial on CallHistoryActivity) against the stand-in's api_consumos. */
@RunWith(RobolectricTestRunner.class)
public class HistorialTest {
    /**
     * Day format used for dates on screen and in added calls; requests carry the same dates with
     * dashes instead of slashes, as the replace calls below build them.
     */
    private static final SimpleDateFormat DAY = new SimpleDateFormat("dd/MM/yyyy", Locale.ROOT);

    private StubServer server;
    private final String today = DAY.format(new Date());
    /**
     * Yesterday is now minus 86,400,000 ms, that is 24 hours.
     */
    private final String yesterday = DAY.format(new Date(System.currentTimeMillis() - 86400000L));

    @Before
    public void setUp() throws Exception {
        server = TestHost.start();
    }

    /** The credentials as registration stores them. */
    private void login(String pin) throws Exception {
        // ana's account, with 600111222 as her phone, the number the added outgoing calls use as
        // caller.
        login("ana@example.com", pin, "600111222");
    }

    private void login(String user, String pin, String phone) throws Exception {
        AesCipher cipher = new AesCipher();
        // Same encrypted fields as ContactosTest.login, with the phone number in place of the
        // origin; commit makes them readable right away.
        prefs("login").edit().putString("usuario", cipher.encrypt(CallHelper.password, user))
                .putString("pin", cipher.encrypt(CallHelper.password, pin))
                .putString("telefono", cipher.encrypt(CallHelper.password, phone)).commit();
    }

    private SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** A call of ana's account recorded on the server now. */
    private Calls.Call addCall(String date, String time, String duration, String type, String caller, String called, String calledName, String reference) {
        // The keys are the server's call-record fields; acceso is always the access number that
        // the calling tests also configure.
        Map<String, String> fields = new HashMap<>();
        fields.put("fecha", date);
        fields.put("hora", time);
        fields.put("duracion", duration);
        fields.put("tipo", type);
        fields.put("llamante", caller);
        fields.put("llamado", called);
        fields.put("nombre_llamado", calledName);
        fields.put("acceso", "911000111");
        fields.put("referencia", reference);
        // Returns the server's record so a test can change a field after adding it.
        return server.calls.add("ana@example.com", fields);
    }

    private List<StubServer.Request> historyRequests(int from) {
        // Copies under the server object's monitor, starting at index from, so requests made
        // before the step being checked are skipped.
        synchronized (server) {
            List<StubServer.Request> list = new ArrayList<>();
            for (StubServer.Request request : server.requests.subList(from, server.requests.size())) {
                if (request.path.endsWith("/api_consumos")) list.add(request);
            }
            return list;
        }
    }

    /** Waits for the screen's history request after request number from, and its result on screen. */
    private StubServer.Request awaitFetch(Historial activity, int from) throws Exception {
        SwipeRefreshLayout refresh = activity.findViewById(R.id.activity_main_swipe_refresh_layout);
        // Three conditions are taken together as the sign that the reply was handled: a history
        // request was seen, the refresh spinner has stopped and
        // AccountSettings.requestInProgress[1] is false. The first such request is returned so its
        // parameters can be checked.
        TestHost.waitFor(() -> !historyRequests(from).isEmpty() && !refresh.isRefreshing() && !AccountSettings.requestInProgress[1]);
        return historyRequests(from).get(0);
    }

    private View row(ListView list, int position) {
        // A new view for the position, with no view to recycle.
        return list.getAdapter().getView(position, null, list);
    }

    /** The row showing this name, as the list draws it. */
    private View row(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = row(list, i);
            // Throws AssertionError when no row has the name, so a bare call works as an
            // assertion.
            if (name.equals(text(row, R.id.nombre))) return row;
        }
        throw new AssertionError("no row " + name);
    }

    /** The header drawn above the first row of a day. */
    private String header(ListView list, String date) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are CallRecord. The first item of a day is the one whose view carries the
            // section header, read from the section's first child.
            if (((CallRecord) list.getAdapter().getItem(i)).date.equals(date)) {
                ViewGroup section = row(list, i).findViewById(R.id.section);
                return ((TextView) section.getChildAt(0)).getText().toString();
            }
        }
        throw new AssertionError("no day " + date);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private String historyFile(Historial activity) throws Exception {
        return new String(Files.readAllBytes(new File(activity.getFilesDir(), "historial.txt").toPath()));
    }

    private static int count(String text, String part) {
        // Splitting with limit -1 keeps trailing empty pieces, so a match at the very end counts:
        // "a<r>b<r>" split on "<r>" gives "a", "b" and "", that is 2 matches. part is a regular
        // expression, and the parts passed here contain no special characters.
        return text.split(part, -1).length - 1;
    }

    /** A finger pulling the list down from its top. */
    private void pull(View view) throws Exception {
        // A down event at y 10, then moves every 30 pixels from 40 to 610 (twenty in all), and an
        // up event at 610, each stamped y milliseconds after t.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 40; y <= 610; y += 30) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 610, 0));
        // the spinner's animation ends when the screen draws it, which the host doesn't
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            if (((ViewGroup) view).getChildAt(i) instanceof ImageView) {
                // onAnimationEnd is protected on View, so it is reached by reflection; it is
                // invoked on each ImageView child, the spinner among them.
                Method end = View.class.getDeclaredMethod("onAnimationEnd");
                end.setAccessible(true);
                end.invoke(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @Test
    public void tabListsServerCallsByDayRefreshesAndResets() throws Exception {
        login("4321");
        // Two calls today to the same number and name, and one yesterday whose name contains "&".
        addCall(today, "09:00:00", "00:01:00", "llamada_saliente", "600111222", "919000001", "Panaderia Hoy", "J22-1");
        addCall(today, "12:30:00", "00:02:00", "llamada_saliente", "600111222", "919000001", "Panaderia Hoy", "J22-2");
        addCall(yesterday, "18:00:00", "00:03:00", "llamada_saliente", "600111222", "919000002", "Taller & Hijos", "J22-3");
        int asked = server.requests.size();
        Historial activity = Robolectric.buildActivity(Historial.class).setup().get();

        StubServer.Request first = awaitFetch(activity, asked);
        assertEquals("ana@example.com", first.get("principal"));
        assertEquals(yesterday.replace('/', '-'), first.get("finicio"));
        // A first fetch asks from yesterday's date and sends no timestamp.
        assertFalse(first.params.containsKey("timestamp"));
        ListView list = activity.findViewById(R.id.registro);
        // both calls of the day in one row, headed by the later one (12:30 sorts after 09:00)
        assertEquals(" (2) 12:30:00", text(row(list, "Panaderia Hoy"), R.id.mas_informacion));
        assertEquals("Hoy", header(list, today));
        assertEquals("Ayer", header(list, yesterday));

        // pull to refresh asks for what is new since the stored timestamp
        long stored = prefs("login").getLong("ultimavez", 0);
        // A successful fetch stores ultimavez; the pull below must send that same value as
        // timestamp.
        assertTrue(stored > 0);
        Thread.sleep(1100);
        addCall(today, "13:00:00", "00:00:40", "llamada_saliente", "600111222", "919000003", "Fontanero", "J22-4");
        asked = server.requests.size();
        pull(activity.findViewById(R.id.activity_main_swipe_refresh_layout));
        assertEquals(String.valueOf(stored), awaitFetch(activity, asked).get("timestamp"));
        row(list, "Fontanero");
        // The refresh adds only what is new: J22-1 is still in the file once.
        assertEquals(1, count(historyFile(activity), "<referencia>J22-1</referencia>"));

        // reset: the file is emptied and everything since yesterday fetched again, once
        Thread.sleep(1100);
        asked = server.requests.size();
        // iresetear empties historial.txt and asks again from yesterday with no timestamp;
        // afterwards each reference appears once.
        shadowOf(activity).clickMenuItem(R.id.iresetear);
        StubServer.Request reset = awaitFetch(activity, asked);
        assertEquals(yesterday.replace('/', '-'), reset.get("finicio"));
        assertFalse(reset.params.containsKey("timestamp"));
        String file = historyFile(activity);
        assertEquals(1, count(file, "<referencia>J22-1</referencia>"));
        assertEquals(1, count(file, "<referencia>J22-4</referencia>"));
        row(list, "Fontanero");

        // the next start reads the file back, the name with "&" too
        asked = server.requests.size();
        Historial next = Robolectric.buildActivity(Historial.class).setup().get();
        // The new activity shows this row from the file, so "Taller & Hijos" must survive being
        // written and read back.
        row(next.findViewById(R.id.registro), "Taller & Hijos");
        awaitFetch(next, asked);
    }

    @Test
    public void serverErrorShowsItsMessage() throws Exception {
        login("0000");
        int asked = server.requests.size();
        Historial activity = Robolectric.buildActivity(Historial.class).setup().get();
        awaitFetch(activity, asked);
        // A wrong PIN shows the server's message and leaves ultimavez unset at 0.
        assertEquals("Usuario o clave incorrectos", ShadowToast.getTextOfLatestToast());
        assertEquals(0, prefs("login").getLong("ultimavez", 0));
    }

    @Test
    public void missedCallsFromPushesAreFetchedAndMerged() throws Exception {
        login("4321");
        // Two missed calls on the same day, made to ana's phone.
        addCall("10/06/2024", "08:00:00", "00:00:00", "llamada_perdida", "655000111", "600111222", "", "J23-1");
        addCall("10/06/2024", "08:05:00", "00:00:00", "llamada_perdida", "655000222", "600111222", "", "J23-2");
        // as MiFirebaseMessagingService stores a missed-call push: reference -> dd-MM-yyyy
        prefs("llamadas_recientes").edit().putString("A1003", "05-06-2024")
                .putString("J23-1", "10-06-2024").putString("J23-2", "10-06-2024").commit();
        // Counted after the three push entries are stored, so the requests they cause are
        // included.
        int asked = server.requests.size();
        Historial activity = Robolectric.buildActivity(Historial.class).setup().get();
        ListView list = activity.findViewById(R.id.registro);
        // The screen has consumed the push entries once llamadas_recientes is empty; three or more
        // rows and no request in progress complete the wait.
        TestHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 3
                && prefs("llamadas_recientes").getAll().isEmpty() && !AccountSettings.requestInProgress[1]);

        HashSet<String> single = new HashSet<>(), pair = new HashSet<>();
        for (StubServer.Request request : historyRequests(asked)) {
            // A lone reference goes out in its own request, with finicio set to its date.
            // References sharing a date go out together as ref_id0 and ref_id1, with that date as
            // ffinal.
            if (request.params.containsKey("ref_id")) single.add(request.get("finicio") + " " + request.get("ref_id"));
            if (request.params.containsKey("ref_id0")) {
                pair.add(request.get("ref_id0"));
                pair.add(request.get("ref_id1"));
                assertEquals("10-06-2024", request.get("ffinal"));
            }
        }
        assertEquals(new HashSet<>(List.of("05-06-2024 A1003")), single);
        assertEquals(new HashSet<>(List.of("J23-1", "J23-2")), pair);
        // the seed's missed call from Luis, drawn as missed
        View luis = row(list, "Luis");
        // getCreatedFromResId tells which drawable the type icon came from; perdida marks the call
        // as missed.
        assertEquals(R.drawable.perdida, shadowOf(((ImageView) luis.findViewById(R.id.tipo_llamada)).getDrawable()).getCreatedFromResId());
        String file = historyFile(activity);
        // Both the lone and the paired pushed references end up in the history file.
        assertTrue(file.contains("<referencia>A1003</referencia>") && file.contains("<referencia>J23-2</referencia>"));
    }

    @Test
    public void callDetailCallsBackAddsContactCopiesAndRowButtonDials() throws Exception {
        login("4321");
        // The caller carries an "@VoIP" suffix, which the detail dialog shows without.
        addCall(today, "11:00:00", "00:00:00", "llamada_perdida", "655000333@VoIP", "600111222", "", "J24-1");
        // calls go out through the fixed access number, destination by tones
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("n_acceso", "911000111").putString("usar_api_llamador", "3").commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        int asked = server.requests.size();
        Historial activity = Robolectric.buildActivity(Historial.class).setup().get();
        TestHost.hostTab(activity);
        awaitFetch(activity, asked);
        ListView list = activity.findViewById(R.id.registro);
        View row = row(list, "655000333");
        // performItemClick needs the item's position, found by reference among the CallRecord
        // items.
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("J24-1".equals(((CallRecord) list.getAdapter().getItem(i)).reference)) position = i;
        }
        list.performItemClick(row, position, 0);

        Dialog detail = ShadowDialog.getLatestDialog();
        // The number appears without the suffix and, having no name, as desconocido.
        assertEquals("655000333", text(detail.getWindow().getDecorView(), R.id.mas_info));
        assertEquals(activity.getString(R.string.desconocido), text(detail.getWindow().getDecorView(), R.id.nombre));

        detail.findViewById(R.id.button_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("655000333", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        detail.findViewById(R.id.llamar).performClick();
        // Calling back dials the access number, a comma, then the caller.
        assertEquals("tel:911000111,655000333", shadowOf(activity).getNextStartedActivity().getDataString());

        detail.findViewById(R.id.bloque_numero).performClick();
        Intent insert = shadowOf(activity).getNextStartedActivity();
        // bloque_numero opens the system's new-contact screen with the number as the PHONE extra.
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("655000333", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));

        // The row's own call button places the same call without going through the dialog.
        row.findViewById(R.id.fondollamar).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:911000111,655000333", call.getDataString());
    }

    @Test
    public void cachedFileIsShownThenOnlyNewerCallsAsked() throws Exception {
        login("4321");
        // A stored timestamp plus a cached file: the file is shown at once, and the fetch sends
        // only that timestamp, with no finicio.
        prefs("login").edit().putLong("ultimavez", 1717600000L).commit();
        String cached = "<llamada><fecha>03/06/2024</fecha><hora>10:00:00</hora><duracion>00:01:00</duracion><tipo>llamada_saliente</tipo><llamante>600111222</llamante><nombre_llamante></nombre_llamante><llamado>919000009</llamado><nombre_llamado>Peña Ñandú</nombre_llamado><pais>España</pais><consumo>0.01</consumo><saldo>1</saldo><colgo></colgo><referencia>C1</referencia><nombre_acceso></nombre_acceso><extension></extension><nombre_extension></nombre_extension><acceso>911000111</acceso></llamada>";
        // Written as UTF-8, so "Peña Ñandú" and "España" check how the file's non-ASCII text is
        // read.
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "historial.txt").toPath(), cached.getBytes("UTF-8"));
        int asked = server.requests.size();
        Historial activity = Robolectric.buildActivity(Historial.class).setup().get();
        ListView list = activity.findViewById(R.id.registro);
        row(list, "Peña Ñandú");

        StubServer.Request request = awaitFetch(activity, asked);
        assertEquals("1717600000", request.get("timestamp"));
        assertFalse(request.params.containsKey("finicio"));
        row(list, "Luis"); // the seed call stored after that timestamp
        // New calls are appended after the cached text, which stays unchanged at the start.
        assertTrue(historyFile(activity).startsWith(cached));
    }

    @Test
    public void recordsThatAreNotCallsAndRepeatedLegsAreLeftOut() throws Exception {
        login("4321");
        // R1's returned record gets acceso "Origen", R2 is an SMS, R3 is an incoming call to
        // "Buzon", and R4 is added twice with identical fields. The file must hold one R4 and none
        // of the first three.
        addCall(today, "08:00:00", "00:01:00", "llamada_saliente", "600111222", "919000021", "Origen", "R1").fields.put("acceso", "Origen");
        addCall(today, "08:01:00", "00:00:00", "sms_saliente", "600111222", "919000022", "Sms", "R2");
        addCall(today, "08:02:00", "00:00:30", "llamada_entrante", "655000444", "Buzon", "Buzon", "R3");
        addCall(today, "08:03:00", "00:02:00", "llamada_saliente", "600111222", "919000024", "Dos tramos", "R4");
        addCall(today, "08:03:00", "00:02:00", "llamada_saliente", "600111222", "919000024", "Dos tramos", "R4");
        int asked = server.requests.size();
        Historial activity = Robolectric.buildActivity(Historial.class).setup().get();
        awaitFetch(activity, asked);
        String file = historyFile(activity);
        assertEquals(1, count(file, "<referencia>R4</referencia>"));
        assertFalse(file.contains("<referencia>R1<") || file.contains("<referencia>R2<") || file.contains("<referencia>R3<"));
        // With the repeated leg dropped, the row shows the time with no "(2)" count.
        assertEquals(" 08:03:00", text(row(activity.findViewById(R.id.registro), "Dos tramos"), R.id.mas_informacion));
    }

    @Test
    public void anEmptyReplyLeavesLaterRequestsFree() throws Exception {
        login("4321");
        addCall(today, "07:00:00", "00:01:00", "llamada_saliente", "600111222", "919000031", "Tras el vacio", "E1");
        // answerOnce makes the first api_consumos reply an empty body.
        server.answerOnce.put("api_consumos", "");
        int asked = server.requests.size();
        Historial activity = Robolectric.buildActivity(Historial.class).setup().get();
        SwipeRefreshLayout refresh = activity.findViewById(R.id.activity_main_swipe_refresh_layout);
        // requestInProgress is left out of this wait; after the empty reply ultimavez stays 0.
        TestHost.waitFor(() -> !historyRequests(asked).isEmpty() && !refresh.isRefreshing());
        assertEquals(0, prefs("login").getLong("ultimavez", 0));

        // the next refresh asks the server again and shows what it answers
        Thread.sleep(1100);
        int again = server.requests.size();
        // A later refresh must still reach the server and show the call. awaitFetch also requires
        // requestInProgress[1] to be false, so the empty reply must not have left it set.
        shadowOf(activity).clickMenuItem(R.id.irefrescar);
        awaitFetch(activity, again);
        row(activity.findViewById(R.id.registro), "Tras el vacio");
    }

    @Test
    public void rowButtonOfAnIncomingCallDialsTheCallersAccount() throws Exception {
        login("915550000", "8765", "600333444");
        Map<String, String> fields = new HashMap<>();
        fields.put("fecha", today);
        fields.put("hora", "10:00:00");
        fields.put("duracion", "00:01:00");
        fields.put("tipo", "llamada_entrante");
        fields.put("llamante", "501.12");
        fields.put("llamado", "600333444");
        fields.put("acceso", "933000111");
        fields.put("referencia", "J24-2");
        server.calls.add("915550000", fields);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("n_acceso", "933000111").putString("usar_api_llamador", "3").commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        int asked = server.requests.size();
        Historial activity = Robolectric.buildActivity(Historial.class).setup().get();
        TestHost.hostTab(activity);
        awaitFetch(activity, asked);

        // extension 12 of account 501, not of the user's own: the dot is dropped
        row(activity.findViewById(R.id.registro), "501.12").findViewById(R.id.fondollamar).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals("tel:933000111,50112", call.getDataString());
    }

    @Test
    public void historyPastItsLimitKeepsTheNewestCalls() throws Exception {
        login("4321");
        // 1001 calls, one a day, oldest first as they were appended
        StringBuilder cached = new StringBuilder();
        // Calendar months count from zero, so (2021, 0, 1) is 1 January 2021. The loop runs i from
        // 0 to 1000, giving 1001 calls a day apart with references L0 to L1000.
        Calendar day = Calendar.getInstance();
        day.set(2021, 0, 1);
        for (int i = 0; i <= 1000; i++, day.add(Calendar.DAY_OF_MONTH, 1)) {
            cached.append("<llamada><fecha>").append(DAY.format(day.getTime())).append("</fecha><hora>10:00:00</hora><duracion>00:01:00</duracion><tipo>llamada_saliente</tipo><llamante>600111222</llamante><nombre_llamante></nombre_llamante><llamado>91900").append(1000 + i)
                    .append("</llamado><nombre_llamado></nombre_llamado><pais></pais><consumo></consumo><saldo></saldo><colgo></colgo><referencia>L").append(i)
                    .append("</referencia><nombre_acceso></nombre_acceso><extension></extension><nombre_extension></nombre_extension><acceso>911000111</acceso></llamada>");
        }
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "historial.txt").toPath(), cached.toString().getBytes("UTF-8"));
        int asked = server.requests.size();
        Historial activity = Robolectric.buildActivity(Historial.class).setup().get();
        String file = historyFile(activity);
        // Right after setup the file keeps 901 calls, L100 through L1000; the 100 oldest, L0 to
        // L99, are gone.
        assertEquals(901, count(file, "<referencia>L"));
        assertTrue(file.contains("<referencia>L1000</referencia>") && file.contains("<referencia>L100</referencia>"));
        assertFalse(file.contains("<referencia>L99</referencia>"));
        // The fetch still runs after the trim.
        awaitFetch(activity, asked);
    }
}
