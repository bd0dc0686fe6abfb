package es.dorsatia.android_ayuda;

import android.app.Activity;
import android.content.Context;
import android.os.Process;

/**
 * Ends the app: closes the activities of its task and kills its process.
 */
public class Salida {
    static final String TAG = "\n[Salida] ";

    public static void exitApplication(Context context) {
        manda_printf.manda_printf(TAG + "exitApplication()");
        if (context instanceof Activity) {
            ((Activity) context).finishAffinity();
        }
        Process.killProcess(Process.myPid());
    }
}
