/*
 * Hosts the app's main screen as four tabs (dialer, history, contacts, settings), each running its
 * own child activity, with the light or dark theme and tab icons chosen from the "modo_oscuro"
 * setting. Horizontal swipes seen by a GestureDetector move between tabs with slide animations,
 * and each tab change is saved so the next launch reopens that tab. For a registered user, startup
 * loads access numbers and favourites, refreshes the access data when its saved timestamp is
 * stale, and places calls requested through the intent's data URI or "telefono" extra. A
 * "refrescar" reply in onResult reconciles the server's call method with the one stored on the
 * device, which may open MetodosLlamada or an operator warning. Static telephony fields let
 * listenForCallEnd arm a listener that relaunches this activity once a call hangs up; onResume
 * disarms it.
 */
package es.dorsatia.llamada;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TabHost;
import android.widget.TextView;

import app.log.NativeLog;
import app.log.VersionCheckTask;

import common.ResultListener;

import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.UUID;

public class Llamada extends TabActivity implements GestureDetector.OnGestureListener, ResultListener
{
    /**
     * Assigned in onCreate from getTabHost(); the tab helpers and restoreLastTab dereference it,
     * so they must not run before onCreate.
     */
    TabHost tabHost = null;
    /**
     * Created in onCreate; dispatchTouchEvent checks for null but onTouchEvent does not.
     */
    private GestureDetector gestureListener;
    /**
     * Kept so onRoamingDialogClosed can dismiss the dialog that showRoamingWarning built.
     */
    AlertDialog roamingDialog;
    /**
     * Set when the operator warning is shown and never cleared here, so later calls to
     * showOperatorWarning on the same instance return early.
     */
    AlertDialog operatorDialog;

    /**
     * Static so the static listenForCallEnd can reach them; both are set in onCreate and stay null
     * until then.
     */
    public static TelephonyManager telephonyManager;
    public static PhoneCallListener callListener;
    /**
     * Becomes true when the phone goes off-hook and false again after the relaunch on idle, so
     * only an idle that follows a real call reopens the app.
     */
    public static boolean returningFromCall = false;
    /**
     * When it equals 1, isAccessCacheValid reports the cache as stale, after its 120-day cleanup
     * check has run.
     */
    static int checkLock = 0;

    static
    {
        // Runs once, when the class is first initialised; if the native library cannot be found,
        // class initialisation fails with UnsatisfiedLinkError.
        System.loadLibrary("llamada");
    }

    /**
     * An inner (non-static) class, so it can call the enclosing activity's startActivity.
     */
    private class PhoneCallListener extends PhoneStateListener
    {
        @Override
        public void onCallStateChanged(int state, String incomingNumber)
        {
            switch (state)
            {
                case TelephonyManager.CALL_STATE_IDLE:
                    // An idle state with no earlier off-hook, such as the state reported right
                    // after registering, falls through and does nothing.
                    if (returningFromCall)
                    {
                        // The listener unregisters itself before launching, so later idle reports
                        // cannot start the activity a second time.
                        telephonyManager.listen(callListener, PhoneStateListener.LISTEN_NONE);
                        Intent i = new Intent();
                        // The short "package/.Class" form is resolved against the package name,
                        // giving this activity's full class name.
                        i.setComponent(ComponentName.unflattenFromString("es.dorsatia.llamada/.Llamada"));
                        i.addCategory(Intent.CATEGORY_LAUNCHER);
                        startActivity(i);
                        returningFromCall = false;
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // Ringing is ignored; only going off-hook marks a call in progress.
                    returningFromCall = true;
                    break;
            }
        }
    }

    /**
     * Called when a call is handed to the phone: PhoneCallListener brings the app back when it ends.
     */
    static void listenForCallEnd()
    {
        // Null until onCreate has run, in which case nothing is registered and no relaunch will
        // happen.
        if (telephonyManager != null)
        {
            telephonyManager.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    /**
     * Starts ActivarTask with the "activar" action, then stamps "fecha_guardada" in the
     * "accesoLocal" store with the current time; isAccessCacheValid measures the cache's age from
     * that stamp.
     */
    void refreshFavoriteAccesses()
    {
        Calendar now = Calendar.getInstance();

        NativeLog.printLog("\n[Llamada] refrescar_accesos_favoritos()");
        SharedPreferences accesoLocal = getSharedPreferences("accesoLocal", MODE_PRIVATE);
        new ActivarTask(Llamada.this, "activar", "").execute();

        // Must use the same pattern as the parser in isAccessCacheValid; otherwise parsing yields
        // null. The resolution is one minute.
        DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());

        SharedPreferences.Editor editor = accesoLocal.edit();
        try
        {
            editor.putString("fecha_guardada", dateFormat.format(now.getTime()));
            editor.apply();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Starts a refresh only when isAccessCacheValid says the saved data is missing, forced, too
     * old or locked.
     */
    void refreshIfNeeded()
    {
        if (isAccessCacheValid())
        {
            NativeLog.printLog("\n[Llamada] No es necesario refrescar");
        }
        else
        {
            refreshFavoriteAccesses();
        }
    }

    /**
     * Chooses the slide direction by comparing the new tab index with the last one, and saves the
     * selected tab's tag so restoreLastTab can reopen it.
     */
    private class TabChangeListener implements TabHost.OnTabChangeListener
    {
        /**
         * Starts at 0 because the first tab added is selected when the listener is built in
         * onCreate.
         */
        private int lastTabIndex = 0;
        private View currentView;
        private View previousView;

        TabChangeListener()
        {
            // Captures the view that is current when the listener is built; onCreate builds it
            // after all four tabs exist.
            previousView = getTabHost().getCurrentView();
        }

        @Override
        public void onTabChanged(String tabName)
        {
            this.currentView = getTabHost().getCurrentView();

            // Moving to a higher index, say from 1 to 3, slides the old view out to the left and
            // the new one in from the right; a lower or equal index mirrors this.
            if (getTabHost().getCurrentTab() > lastTabIndex)
            {
                previousView.setAnimation(slideOutToLeft());
                this.currentView.setAnimation(slideInFromRight());
            }
            else
            {
                previousView.setAnimation(slideOutToRight());
                this.currentView.setAnimation(slideInFromLeft());
            }

            // Updated after the animations are set, so the next change is compared with this tab
            // and animates this view out.
            lastTabIndex = getTabHost().getCurrentTab();
            previousView = this.currentView;
            SharedPreferences ventana = getSharedPreferences("ventana", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = ventana.edit();
            try
            {
                NativeLog.printLog("\n[Llamada] Guardo ventana actual<" + tabName + ">");
                // Stores the tab tag ("telefono", "historial", "contactos" or "registro"), the
                // value restoreLastTab switches on.
                editor.putString("tabId", tabName);
                editor.apply();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // Every touch in the window, including touches on child tab content, reaches the detector
        // first; when a recognised fling returns true, the event is consumed and never reaches the
        // views.
        if (gestureListener != null)
        {
            if (gestureListener.onTouchEvent(ev))
            {
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Maps the saved tag back to the index order used in onCreate: historial 1, contactos 2,
     * registro 3. "telefono", a missing value or any unknown value opens tab 0.
     */
    void restoreLastTab()
    {
        NativeLog.printLog("\n[Llamada] ir_ultima_ventana_inicio()");

        SharedPreferences ventana = getSharedPreferences("ventana", Context.MODE_PRIVATE);
        // The "" default keeps the string switch from receiving null on the first launch.
        String pestana = ventana.getString("tabId", "");
        NativeLog.printLog("\n[Llamada] pestana<" + pestana + ">");

        switch (pestana)
        {
            case "historial":
                tabHost.setCurrentTab(1);
                break;

            case "contactos":
                tabHost.setCurrentTab(2);
                break;

            case "registro":
                tabHost.setCurrentTab(3);
                break;

            default:
                tabHost.setCurrentTab(0);
                break;
        }
    }

    /**
     * Only the response text "refrescar" triggers the call-method check; a false status is just
     * logged. response must be non-null, since equalsIgnoreCase is called on it.
     */
    @Override
    public void onResult(boolean status, String response)
    {
        NativeLog.printLog("\n[Llamada] mandar_resultado(estado:<" + status + "> respuesta:<" + response + ">)");
        if (response.equalsIgnoreCase("refrescar"))
        {
            SharedPreferences preferences_login = getSharedPreferences("login", MODE_PRIVATE);
            // The server-side method string can start with "forzar" and end with "callback" or
            // "accesos aleatorios"; the device's current method is the int "metodo_llamada" (1 or
            // 2 in the tests below).
            String metodo = preferences_login.getString("tipo_metodo_llamada", "libre");
            NativeLog.printLog("\n[Llamada] metodo<" + metodo + "> metodo_llamada<" + preferences_login.getInt("metodo_llamada", 0) + ">  acceso_fijo<" + CallHelper.getAccessNumber(this) + ">");

            // Callback requested while the device uses method 1: when forced, switch to callback
            // first; in both cases, open MetodosLlamada to report the change.
            if (metodo.endsWith("callback") && (preferences_login.getInt("metodo_llamada", 0) == 1))
            {
                if (metodo.startsWith("forzar"))
                {
                    CallHelper.switchToCallback(this);
                }

                Intent informar_cambio_metodo = new Intent(Llamada.this, MetodosLlamada.class);
                informar_cambio_metodo.putExtra("origen", "preregistro");
                informar_cambio_metodo.putExtra("accion", "informacion cambio");

                startActivity(informar_cambio_metodo);
            }
            else if (metodo.endsWith("accesos aleatorios") && ((preferences_login.getInt("metodo_llamada", 0) == 2) || !CallHelper.getAccessNumber(this).matches("0?")))
            {
                if (metodo.startsWith("forzar"))
                {
                    CallHelper.setAccessNumber(this, "");
                }

                Intent informar_cambio_metodo = new Intent(Llamada.this, MetodosLlamada.class);
                informar_cambio_metodo.putExtra("origen", "preregistro");
                informar_cambio_metodo.putExtra("accion", "informacion cambio");

                startActivity(informar_cambio_metodo);
            }
            else if (metodo.startsWith("forzar"))
            {
                String fixed_access = metodo.substring(metodo.indexOf(" ") + 1);
                fixed_access = fixed_access.replaceAll("\\D+", "");
                NativeLog.printLog("\n[Llamada] QUIERE FIJAR EL numero <" + fixed_access + ">");

                // Acts only when digits remain and differ from the stored number, so repeated
                // identical replies do not reopen MetodosLlamada.
                if (fixed_access.length() > 0 && !CallHelper.getAccessNumber(this).equalsIgnoreCase(fixed_access))
                {
                    CallHelper.setAccessNumber(this, fixed_access);
                    Intent informar_cambio_metodo = new Intent(Llamada.this, MetodosLlamada.class);
                    informar_cambio_metodo.putExtra("origen", "preregistro");
                    informar_cambio_metodo.putExtra("accion", "informacion cambio");

                    startActivity(informar_cambio_metodo);
                }
            }
            else
            {
                // Unforced and not a method mismatch: warn about operator charges only when the
                // operator charges for the access call, the device uses method 1 and the user has
                // not opted out through the dialog checkbox.
                if (preferences_login.getBoolean("operador_cobra_acceso", false))
                {
                    if ((preferences_login.getInt("metodo_llamada", 0) == 1) && (!metodo.startsWith("forzar")) && (!preferences_login.getBoolean("no_quiere_aviso_operador_cobra", false)))
                    {
                        showOperatorWarning();
                    }
                }
            }
        }

        if (status == false)
        {
            NativeLog.printLog("\n[Llamada] ERROR: Hubo algun problema al pedir lo que sea");
        }
    }

    /**
     * Saves the push token in the "login" store when none is saved yet or when it differs from the
     * saved one, ignoring case; the token itself is never written to the log.
     */
    void checkFirebaseToken(String token)
    {
        NativeLog.printLog("\n[Llamada] comprobaciones_token(token:<oculto>)");

        SharedPreferences preferences_login = getSharedPreferences("login", MODE_PRIVATE);
        String token_guardado = preferences_login.getString("token", "");
        if (!token_guardado.equalsIgnoreCase(token))
        {
            NativeLog.printLog("\n[Llamada] ATENCION: Ha cambiado el token o era la primera vez token_guardado.length() = " + token_guardado.length());
            SharedPreferences.Editor editor_login = preferences_login.edit();
            editor_login.putString("token", token);
            editor_login.apply();
        }
    }

    /**
     * Checks run in order: a missing stamp, then a one-shot forced refresh, then the 120-day
     * cleanup, then the lock, then the 7-day window. Example: a stamp 3 days old is valid, one 10
     * days old is stale, and one 130 days old also clears the local logs.
     */
    boolean isAccessCacheValid()
    {
        boolean valida = false;

        SharedPreferences accesoLocal = getSharedPreferences("accesoLocal", MODE_PRIVATE);
        String fecha_guardada = accesoLocal.getString("fecha_guardada", "");

        if (fecha_guardada.length() == 0)
        {
            return false;
        }

        SharedPreferences preferences_login = getSharedPreferences("login", MODE_PRIVATE);
        // The flag is removed as it is honoured, so a forced refresh happens once per setting.
        if (preferences_login.getBoolean("obligado_refrescar", false))
        {
            SharedPreferences.Editor editor_login = preferences_login.edit();
            editor_login.remove("obligado_refrescar");
            editor_login.apply();
            return false;
        }

        NativeLog.printLog("\n[Llamada] comprobar_vigencia() fecha_guardada<" + fecha_guardada + ">");

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
        // If parsing fails this is null; both calendars then start from now, and the stamp counts
        // as fresh unless checkLock is 1.
        java.util.Date fecha_caducidad = simpleDateFormat.parse(fecha_guardada, new ParsePosition(0));

        // fecha_verdad es igual que fecha_caducidad y le suma una semana
        Calendar fecha_verdad = new GregorianCalendar();
        if (fecha_caducidad != null)
        {
            fecha_verdad.setTime(fecha_caducidad);
        }
        fecha_verdad.add(Calendar.DAY_OF_MONTH, 7);

        // fecha_borrar es igual que fecha_caducidad y le suma 120 dias
        Calendar fecha_borrar = new GregorianCalendar();
        if (fecha_caducidad != null)
        {
            fecha_borrar.setTime(fecha_caducidad);
        }
        fecha_borrar.add(Calendar.DAY_OF_MONTH, 120);

        Calendar fecha_hoy = Calendar.getInstance();
        fecha_hoy.getTime();

        // Si han pasado ya 120 dias desde que se guardo la caducidad empezamos desde cero
        if (fecha_borrar.compareTo(fecha_hoy) < 0)
        {
            CallHelper.clearLocalLogs(this);
            return false;
        }

        if (checkLock == 1)
        {
            return false;
        }

        // Valid up to and including exactly seven days after the stamp.
        if (fecha_verdad.compareTo(fecha_hoy) >= 0)
        {
            valida = true;
        }

        return valida;
    }

    /**
     * Notifications from ResultListener are ignored here; onResult handles the replies.
     */
    @Override
    public void onResultNotified(boolean status, String response)
    {

    }

    /**
     * Returning false does not stop fling detection, because dispatchTouchEvent feeds every event
     * to the detector whatever the child views do.
     */
    @Override
    public boolean onDown(MotionEvent arg0)
    {
        return false;
    }

    /**
     * Thresholds are in pixels and pixels per second. Example: a drag from x 400 to x 200 (200 px
     * left, above 120) with vX -900 and less than 250 px of vertical drift selects the next tab;
     * the same drag rightwards selects the previous one. A start or end event can be null, and
     * then no fling is recognised.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY)
    {
        if ((e1 != null) && (e2 != null))
        {
            NativeLog.printLog("\n[Llamada] onFling e1.X = " + e1.getX() + " e1.Y = " + e1.getY() + " e2.X = " + e2.getX() + " e2.Y = " + e2.getY() + " vX = " + vX + " vY = " + vY);

            boolean resultado = false;
            int MIN_DISTANCE = 120;
            int MIN_VELOCITY = 200;
            int MAX_DELTA_Y = 250;

            // Mostly vertical motion is rejected first, so scrolling lists in the tabs does not
            // switch tabs.
            if (Math.abs(e1.getY() - e2.getY()) > MAX_DELTA_Y)
            {
                return resultado;
            }

            if ((e1.getX() - e2.getX() > MIN_DISTANCE) && (Math.abs(vX) > MIN_VELOCITY))
            {
                NativeLog.printLog("\n[Llamada] Fling hacia la izquierda");
                selectNextTab();
                resultado = true;
            }
            else if ((e2.getX() - e1.getX() > MIN_DISTANCE) && (Math.abs(vX) > MIN_VELOCITY))
            {
                NativeLog.printLog("\n[Llamada] Fling hacia la derecha");
                selectPreviousTab();
                resultado = true;
            }
            return resultado;
        }
        else
        {
            NativeLog.printLog("\n[Llamada] No se puede determinar el fling porque el inicio o el fin son nulos");
        }
        return false;
    }

    /**
     * RELATIVE_TO_PARENT 1.0 is one full parent width: the view enters from one width to the right
     * and ends at its own place over 240 ms, speeding up as it goes. All four slides share this
     * duration and interpolator.
     */
    public Animation slideInFromRight()
    {
        Animation inFromRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        inFromRight.setDuration(240);
        inFromRight.setInterpolator(new AccelerateInterpolator());
        return inFromRight;
    }

    /**
     * Mirror of slideInFromRight: it starts one parent width to the left.
     */
    private Animation slideInFromLeft()
    {
        Animation inFromLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        inFromLeft.setDuration(240);
        inFromLeft.setInterpolator(new AccelerateInterpolator());
        return inFromLeft;
    }

    /**
     * Moves the outgoing view from its place to one parent width to the left.
     */
    private Animation slideOutToLeft()
    {
        Animation outToLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        outToLeft.setDuration(240);
        outToLeft.setInterpolator(new AccelerateInterpolator());
        return outToLeft;
    }

    /**
     * Moves the outgoing view from its place to one parent width to the right.
     */
    public Animation slideOutToRight()
    {
        Animation outtoRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        outtoRight.setDuration(240);
        outtoRight.setInterpolator(new AccelerateInterpolator());
        return outtoRight;
    }

    /**
     * Stops at the first tab, and moves only when the indicator to the left exists and is
     * clickable.
     */
    private void selectPreviousTab()
    {
        int current = tabHost.getCurrentTab();
        if (current == 0)
        {
            return;
        }
        if (tabHost.getTabWidget() == null)
        {
            return;
        }
        if (tabHost.getTabWidget().getChildAt(current - 1) == null)
        {
            return;
        }
        if (tabHost.getTabWidget().getChildAt(current - 1).isClickable())
        {
            tabHost.setCurrentTab(current - 1);
        }
    }

    /**
     * With the four tabs added in onCreate the highest index is 3; from there getChildAt(4)
     * returns null and the method returns, so the check for 4 is never what stops it.
     */
    private void selectNextTab()
    {
        int current = tabHost.getCurrentTab();

        if (current == 4)
        {
            return;
        }
        if (tabHost.getTabWidget() == null)
        {
            return;
        }
        if (tabHost.getTabWidget().getChildAt(current + 1) == null)
        {
            return;
        }
        if (tabHost.getTabWidget().getChildAt(current + 1).isClickable())
        {
            tabHost.setCurrentTab(current + 1);
        }
    }

    /**
     * super is not called, so the back key leaves this activity open instead of finishing it.
     */
    @Override
    public void onBackPressed() {
        NativeLog.printLog("\n[Llamada] onBackPressed()");
        return;
    }

    /**
     * The theme must be set before super.onCreate, while no views exist yet, or it would not apply
     * to this activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        SharedPreferences preferences_login = getSharedPreferences("login", MODE_PRIVATE);
        SharedPreferences preferences_ajustes = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        boolean modo_oscuro = preferences_ajustes.getBoolean("modo_oscuro", false);
        int res = R.style.Tema_Light;
        if (modo_oscuro)
        {
            res = R.style.Tema_Dark;
        }
        setTheme(res);

        super.onCreate(savedInstanceState);
        NativeLog.printLog("\n[Llamada] onCreate()");

        // Both statics are created before any call is placed, so listenForCallEnd has something to
        // register.
        callListener = new PhoneCallListener();
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        File fileDir = getFilesDir();
        String fullPath = fileDir.getAbsolutePath() + File.separator + CallHelper.logFileName;
        // The call list is loaded from the app's private files directory and written back to the
        // same path in onPause.
        CallHelper.callQueue = new CallListing(fullPath);
        NativeLog.printLog("\n[Llamada] Numeros distintos a los que ha llamado <" + CallHelper.callQueue.counts.size() + ">");

        // These tags are what TabChangeListener saves and restoreLastTab matches, so they must
        // stay in step with its cases.
        final String telefonoNivelUno = "telefono";
        final String historialNivelUno = "historial";
        final String contactoNivelUno = "contactos";
        final String registroNivelUno = "registro";

        // Read from the default settings store and only logged here.
        String eleccion_acceso = preferences_ajustes.getString("n_acceso", "0");

        NativeLog.printLog("\n[Llamada] eleccion = " + eleccion_acceso + ", hay wifi = " + CallHelper.isWifiConnected(this) );

        SharedPreferences.Editor editor_login = preferences_login.edit();

        tabHost = getTabHost();

        // The two branches differ only in icon resources; both add the tabs in the same order (0
        // phone, 1 history, 2 contacts, 3 settings), which the index-based code relies on.
        if (!modo_oscuro)
        {
            TabHost.TabSpec spec;
            Intent intent;

            intent = new Intent().setClass(this, TelefonoActivity.class);
            spec = tabHost.newTabSpec(telefonoNivelUno).setIndicator("",
                    androidx.core.content.ContextCompat.getDrawable(this, R.drawable.tab_telefono)).setContent(intent);
            tabHost.addTab(spec);

            intent = new Intent().setClass(this, Historial.class);
            spec = tabHost.newTabSpec(historialNivelUno).setIndicator("",
                    androidx.core.content.ContextCompat.getDrawable(this, R.drawable.tab_registro)).setContent(intent);
            tabHost.addTab(spec);

            intent = new Intent().setClass(this, Contactos.class);
            spec = tabHost.newTabSpec(contactoNivelUno).setIndicator("",
                    androidx.core.content.ContextCompat.getDrawable(this, R.drawable.tab_contactos)).setContent(intent);
            tabHost.addTab(spec);

            intent = new Intent().setClass(this, ConfiguracionActivity.class);
            spec = tabHost.newTabSpec(registroNivelUno).setIndicator("",
                    androidx.core.content.ContextCompat.getDrawable(this, R.drawable.tab_configuracion)).setContent(intent);
            tabHost.addTab(spec);
        }
        else
        {
            TabHost.TabSpec spec;
            Intent intent;

            intent = new Intent().setClass(this, TelefonoActivity.class);
            spec = tabHost.newTabSpec(telefonoNivelUno).setIndicator("",
                    androidx.core.content.ContextCompat.getDrawable(this, R.drawable.tab_telefono_oscuro)).setContent(intent);
            tabHost.addTab(spec);

            intent = new Intent().setClass(this, Historial.class);
            spec = tabHost.newTabSpec(historialNivelUno).setIndicator("",
                    androidx.core.content.ContextCompat.getDrawable(this, R.drawable.tab_registro_oscuro)).setContent(intent);
            tabHost.addTab(spec);

            intent = new Intent().setClass(this, Contactos.class);
            spec = tabHost.newTabSpec(contactoNivelUno).setIndicator("",
                    androidx.core.content.ContextCompat.getDrawable(this, R.drawable.tab_contactos_oscuro)).setContent(intent);
            tabHost.addTab(spec);

            intent = new Intent().setClass(this, ConfiguracionActivity.class);
            spec = tabHost.newTabSpec(registroNivelUno).setIndicator("",
                    androidx.core.content.ContextCompat.getDrawable(this, R.drawable.tab_configuracion_oscuro)).setContent(intent);
            tabHost.addTab(spec);
        }

        // Registered only after the tabs exist, so its constructor captures the first tab's view;
        // the restoreLastTab call below then fires it with a slide.
        tabHost.setOnTabChangedListener(new TabChangeListener());

        gestureListener = new GestureDetector(this, this);

        // Clears the mask state kept in CallHelper on each creation of this activity.
        CallHelper.currentMask = "";
        CallHelper.lastMaskUpdate = "";
        CallHelper.masks = null;

        // A non-empty user from CallHelper counts as registered; only then are the last tab
        // restored, the data loaded and calls from the intent placed.
        if (CallHelper.getUser(this).length() > 0)
        {
            NativeLog.printLog("\n[Llamada] SI esta registrado");
            // Runs before the intent is read, so an "abrir_pestana" extra of "historial" overrides
            // the restored tab.
            restoreLastTab();
            CallHelper.loadAccessNumbers(this);
            CallHelper.loadFavorites(this);
            refreshIfNeeded();

            Intent i = this.getIntent();
            String action = i.getAction();
            Uri callUri = i.getData();
            String numero = i.getStringExtra("telefono");

            // A "telefono" extra, with an optional "mascara" extra, starts a call at once.
            if ((numero != null) && (numero.length() > 0))
            {
                NativeLog.printLog("\n[Llamada] telefono_notif " + numero);
                String mascara = i.getStringExtra("mascara");
                new AccionLlamar(this).startCall(numero, mascara);
            }

            String tabName = i.getStringExtra("abrir_pestana");
            if ((tabName != null) && (tabName.equalsIgnoreCase("historial")))
            {
                NativeLog.printLog("\n[Llamada] Abrimos Historial");
                tabHost.setCurrentTab(1);
            }
            NativeLog.printLog("\n[Llamada] action = " + action);

            if (callUri != null)
            {
                String uriString = i.getDataString();
                String decoded = Uri.decode(uriString);

                NativeLog.printLog("\n[Llamada] action = " + action + " data = " + callUri);
                // Keeps only digits and '+', then turns a leading '+' into "00". Example: data
                // decoding to "tel:+34 600" becomes "+34600" and then "0034600".
                decoded = decoded.replaceAll("[^0-9+]", "").replaceFirst("^\\+", "00");

                if (decoded.length() > 0)
                {
                    callNumber(decoded);
                }
            }
        }
        else
        {
            NativeLog.printLog("\n[Llamada] NOOOOO esta registrado");
            tabHost.setCurrentTab(0);
            // Unregistered users always start on tab 0, and "n_acceso" is reset in the "login"
            // store.
            editor_login.putString("n_acceso", "0");
            editor_login.apply();
        }

        int debuggeando = preferences_login.getInt("debuggeando", 0);

        // Only a positive stored value changes the log limit.
        if (debuggeando > 0)
        {
            NativeLog.setDebugLimit(debuggeando);
            NativeLog.printLog("\n[Llamada] escribe debuggeando " + debuggeando);
        }

        if (preferences_login.getBoolean("manda_fichero", false))
        {
            String logFile = Environment.getExternalStorageDirectory() + "/llamada_";
            NativeLog.setDebugLogFile(logFile);
        }
        else
        {
            NativeLog.setDebugLogFile("");
        }

        // Skipped once the user ticked "don't show again" in the roaming dialog.
        if (!preferences_login.getBoolean("no_quiere_aviso_localizacion", false))
        {
            checkRoaming();
        }

        final SharedPreferences preferences_ajustes_local = preferences_ajustes;
        FirebaseInstallations firebaseInstallations = FirebaseInstallations.getInstance();
        Task<String> id = firebaseInstallations.getId();

        // Runs asynchronously; installationId is set and saved under "identificador" only when the
        // lookup succeeds, and otherwise keeps its earlier value.
        id.addOnCompleteListener(task -> {
            if (!task.isSuccessful())
            {
                return;
            }
            CallHelper.installationId = task.getResult();
            NativeLog.printLog("\n[Llamada]  identificador del dispositivo:" + CallHelper.installationId);
            SharedPreferences.Editor editor = preferences_ajustes_local.edit();
            editor.putString("identificador", CallHelper.installationId);
            editor.apply();
        });

        // The token is checked and saved later, in onFirebaseTokenReady.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(this::onFirebaseTokenReady);
        // The random UUID is only logged, never stored.
        NativeLog.printLog("\n[Llamada] Firebase GUID " + UUID.randomUUID().toString());
        // Started last; it gets the app version from CallHelper and always uses the light theme,
        // whichever mode is active.
        new VersionCheckTask(this, this.getApplicationContext(), "https://api.example/cgi-bin/telefacil2/apiversion?producto=llamada_android", "https://play.google.com/store/apps/details?id=es.dorsatia.llamada", CallHelper.getAppVersion(this), R.style.Tema_Light).execute();
    }

    /**
     * On failure it logs the exception message when there is one and returns without touching the
     * saved token.
     */
    private void onFirebaseTokenReady(Task<String> task)
    {
        if (!task.isSuccessful())
        {
            if (task.getException() != null)
            {
                NativeLog.printLog("\n[Llamada] getinstanceid failed" + task.getException().getMessage());
            }
            return;
        }

        // Get the token string
        String token = task.getResult();

        checkFirebaseToken(token);
        NativeLog.printLog("\n[Llamada] CompleteListener Firebase token="
                + "<oculto>" + "  identificador "
                + "<" + CallHelper.installationId + ">");

    }

    /**
     * Every view registered for a context menu gets the same items from op_historial.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.op_historial, menu);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        NativeLog.printLog("\n[Llamada] onDestroy()");
    }

    @Override
    public void onLongPress(MotionEvent arg0)
    {
    }

    /**
     * Refreshes first if needed. Priority after that: a number in the data URI, then a "telefono"
     * extra, then tab selection; the two call paths return early, so they leave the current tab
     * unchanged. "registrado" is only logged.
     */
    @Override
    protected void onNewIntent(Intent i)
    {
        super.onNewIntent(i);
        NativeLog.printLog("\n[Llamada] onNewIntent()");
        refreshIfNeeded();

        SharedPreferences preferences_login = getSharedPreferences("login", MODE_PRIVATE);
        boolean registrado = preferences_login.getBoolean("registrado", false);

        NativeLog.printLog("\n[Llamada] registrado=" + registrado);

        String uriString = i.getDataString();
        String telefono_ext = Uri.decode(uriString);

        // The null check covers intents that carry no data URI.
        if ((telefono_ext != null) && (telefono_ext.length() > 0))
        {
            telefono_ext = telefono_ext.replaceAll("[^0-9+]", "");
            NativeLog.printLog("\n[Llamada] telefono_ext = " + telefono_ext);
            if (telefono_ext.startsWith("+"))
            {
                // Unlike onCreate, every '+' is replaced, not only a leading one. Example:
                // "+34600" becomes "0034600".
                telefono_ext = telefono_ext.replace("+", "00");
            }

            if (telefono_ext.length() > 0)
            {
                callNumber(telefono_ext);
                return;
            }
        }

        String telefono_notif = i.getStringExtra("telefono");
        if ((telefono_notif != null) && (telefono_notif.length() > 0))
        {
            String mascara = i.getStringExtra("mascara");
            NativeLog.printLog("\n[Llamada] telefono_ext = " + telefono_ext + "  telefono_notif = " + telefono_notif);
            new AccionLlamar(this).startCall(telefono_notif, mascara);
            return;
        }

        String tabName = i.getStringExtra("abrir_pestana");
        if ((tabName != null) && (tabName.equalsIgnoreCase("historial")))
        {
            NativeLog.printLog("\n[Llamada] Abrimos la pestana historial");
            tabHost.setCurrentTab(1);
        }
        else
        {
            tabHost.setCurrentTab(0);
        }
    }

    /**
     * Marks the app inactive and saves the call list to the path onCreate loaded it from, both
     * before super.onPause.
     */
    @Override
    protected void onPause()
    {
        NativeLog.printLog("\n[Llamada] onPause()");

        SharedPreferences preferences_login = getSharedPreferences("login", MODE_PRIVATE);
        SharedPreferences.Editor editor_login = preferences_login.edit();
        editor_login.putBoolean("activa", false);
        editor_login.apply();

        String fullPath = getFilesDir().getAbsolutePath() + File.separator + CallHelper.logFileName;
        CallHelper.callQueue.saveToFile(fullPath);

        super.onPause();
    }

    @Override
    protected void onResume()
    {
        NativeLog.printLog("\n[Llamada] onResume()");
        super.onResume();
        // Coming back to the foreground disarms the call-end listener, so a later hang-up does not
        // relaunch the activity.
        telephonyManager.listen(callListener, PhoneStateListener.LISTEN_NONE);

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null)
        {
            // Clears every notification this app is showing.
            nm.cancelAll();
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent arg0)
    {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent arg0)
    {
        return false;
    }

    /**
     * Reached only by touches that no child view consumed; gestureListener is non-null once
     * onCreate has run.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        return gestureListener.onTouchEvent(ev);
    }

    /**
     * Places a call with an empty mask, unlike the notification path, which passes "mascara".
     */
    public void callNumber(final String destino)
    {
        NativeLog.printLog("\n[Llamada] Llamar  destino" + destino);
        new AccionLlamar(this).startCall(destino, "");
    }

    /**
     * Builds the roaming dialog from the advertencia_roaming layout, fills in the operator name
     * twice, and lets its cancel button close it and optionally save the opt-out.
     */
    void showRoamingWarning()
    {
        NativeLog.printLog("\n[Llamada] mostrar_advertencia() ");

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);

        if (inflater != null)
        {
            View dialogView = inflater.inflate(R.layout.advertencia_roaming, this.findViewById(R.id.root));

            final Button cancelar = dialogView.findViewById(R.id.cancelar);
            final CheckBox no_mostrar_mas = dialogView.findViewById(R.id.no_mostrar);
            TextView texto_aviso;

            texto_aviso = dialogView.findViewById(R.id.texto);
            String operador = CallHelper.getOperator(this);
            if (texto_aviso != null)
            {
                texto_aviso.setText(String.format(getString(R.string.advertencia_roaming), operador, operador));
            }

            cancelar.setOnClickListener(arg0 -> onRoamingDialogClosed(no_mostrar_mas, arg0));

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(dialogView);

            // Stored in a field because the button handler dismisses it through this reference.
            roamingDialog = builder.create();
            roamingDialog.show();
        }
    }

    /**
     * Dismisses first; a ticked checkbox stores "no_quiere_aviso_localizacion", which makes
     * onCreate skip checkRoaming on later launches.
     */
    private void onRoamingDialogClosed(CheckBox no_mostrar_mas, View arg0)
    {
        roamingDialog.dismiss();

        if (no_mostrar_mas.isChecked())
        {
            NativeLog.printLog("\n[Llamada] No quiere volver a mostrar");

            SharedPreferences preferences_login = getSharedPreferences("login", MODE_PRIVATE);
            SharedPreferences.Editor editor_login = preferences_login.edit();
            editor_login.putBoolean("no_quiere_aviso_localizacion", true);
            editor_login.apply();
        }
        else
        {
            NativeLog.printLog("\n[Llamada] No dice nada");
        }
    }

    /**
     * Shows the operator-charge warning at most once per activity instance; it offers a switch to
     * callback or a cancel with an opt-out.
     */
    void showOperatorWarning()
    {
        NativeLog.printLog("\n[Llamada] mostrar_advertencia() ");

        if (operatorDialog != null)
        {
            NativeLog.printLog("\n[Llamada] ATENCION: No mostramos porque ya estaba abierta");
            return;
        }

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);

        if (inflater != null)
        {
            View dialogView = inflater.inflate(R.layout.advertencia_operador, this.findViewById(R.id.root));

            final Button cambiar = dialogView.findViewById(R.id.cambiar);
            final Button cancelar = dialogView.findViewById(R.id.cancelar);
            final CheckBox no_mostrar_mas = dialogView.findViewById(R.id.no_mostrar);
            TextView texto_aviso;

            texto_aviso = dialogView.findViewById(R.id.texto);
            String operador = CallHelper.getOperator(this);
            if (texto_aviso != null)
            {
                texto_aviso.setText(String.format(getString(R.string.advertencia_cobra_operador), operador));
            }

            cancelar.setOnClickListener(arg0 -> onOperatorDialogCancel(no_mostrar_mas, arg0));

            cambiar.setOnClickListener(this::onOperatorChangeClicked);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(dialogView);

            operatorDialog = builder.create();
            operatorDialog.show();
        }
    }

    /**
     * Switches to callback and closes the dialog without saving any opt-out.
     */
    private void onOperatorChangeClicked(View arg0)
    {
        NativeLog.printLog("\n[Llamada] Cambiamos a callback");
        CallHelper.switchToCallback(Llamada.this);
        operatorDialog.dismiss();
    }

    /**
     * A ticked checkbox stores "no_quiere_aviso_operador_cobra", which stops onResult from showing
     * this warning again.
     */
    private void onOperatorDialogCancel(CheckBox no_mostrar_mas, View arg0)
    {
        if (no_mostrar_mas.isChecked())
        {
            NativeLog.printLog("\n[Llamada] ATENCION: No quiere volver a mostrar");

            SharedPreferences preferences_login = getSharedPreferences("login", MODE_PRIVATE);
            SharedPreferences.Editor editor_login = preferences_login.edit();
            editor_login.putBoolean("no_quiere_aviso_operador_cobra", true);
            editor_login.apply();
        }
        else
        {
            NativeLog.printLog("\n[Llamada] Le dio a cancelar");
        }

        operatorDialog.dismiss();
    }

    /**
     * A missing telephony service counts as not roaming, so no warning is shown.
     */
    public void checkRoaming()
    {
        TelephonyManager tpm;

        tpm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        boolean enRoaming = tpm != null && tpm.isNetworkRoaming();

        if (enRoaming)
        {
            NativeLog.printLog("\n[Llamada] si esta en roaming");
            showRoamingWarning();
        }
        else
        {
            NativeLog.printLog("\n[Llamada] no esta en roaming");
        }
    }

}
