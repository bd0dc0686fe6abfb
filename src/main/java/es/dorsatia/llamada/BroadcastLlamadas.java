package es.dorsatia.llamada;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.log.NativeLog;

/**
 * Outgoing-call detection, enabled by the "deteccion_llamada" setting. The app's own calls carry
 * the "***" prefix (AccionLlamar) and go on without it; any other dialled number is stopped and
 * handed to Llamada, which calls it through the app.
 */
public class BroadcastLlamadas extends BroadcastReceiver {
    static String LOG_PREFIX = "\n[BroadcastLlamadas] ";
    static String PREFIX = "***";

    @Override
    public void onReceive(Context context, Intent intent) {
        String numero = getResultData();
        if (numero == null)
            numero = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
        NativeLog.printLog(LOG_PREFIX + "llamada saliente <" + numero + ">");
        if (numero == null || numero.length() == 0)
            return;

        if (numero.startsWith(PREFIX)) {
            setResultData(numero.substring(PREFIX.length()));
        } else {
            setResultData(null);
            Intent llamada = new Intent(context, Llamada.class);
            llamada.setData(Uri.fromParts("tel", numero, null));
            llamada.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(llamada);
        }
    }
}
