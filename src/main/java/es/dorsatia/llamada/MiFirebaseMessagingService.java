/*
 * Handles push messages: a refresh signal only sets a flag, and any other message is recorded in a
 * recent-calls store and shown as a notification. onNewToken keeps the latest registration token
 * in the login preferences. The native library is loaded when the class is initialised, before any
 * callback runs.
 */
package es.dorsatia.llamada;

import android.content.SharedPreferences;
import android.util.Log;

import app.log.NativeLog;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MiFirebaseMessagingService extends FirebaseMessagingService
{
	static
	{
    	System.loadLibrary("llamada");
	}

    @Override
    public void onNewToken(String token)
    {
		NativeLog.printLog(logPrefix + "OnNewToken: " + token);
		SharedPreferences.Editor ed = getSharedPreferences("login", MODE_PRIVATE).edit();
		ed.putString("token", token);
		ed.apply();
    }
	
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        super.onMessageReceived(remoteMessage);

		String mensaje = "";
		String titulo = "";
		// Keys are matched case-insensitively, so if two keys differ only in case the one iterated
		// last wins; missing keys leave empty strings.
		for (Map.Entry<String, String> m : remoteMessage.getData().entrySet())
		{
			Log.v("mensaje", "entry " + m.getKey() + " : " + m.getValue());
			if (m.getKey().equalsIgnoreCase("contenido"))
				mensaje = m.getValue();
			if (m.getKey().equalsIgnoreCase("titulo"))
				titulo = m.getValue();
		}
		// Refresh pushes only set obligado_refrescar and show no notification.
		if (titulo.equalsIgnoreCase("DORSATIA") && mensaje.equalsIgnoreCase("content-available"))
		{
			// Activa flag obligado_refrescar
			SharedPreferences s = getSharedPreferences("login", MODE_PRIVATE);
			SharedPreferences.Editor ed = s.edit();
			ed.putBoolean("obligado_refrescar", true);
			ed.apply();
		}
		else
		{
			saveCallHistory(mensaje);
			
			// borramos la ultima linea, que es la referencia
			String[] split = mensaje.split("\n");
			// Only four-line messages lose their last line, the reference, before display; any
			// other message is shown whole.
			if (split.length == 4)
			{
				int pos = mensaje.lastIndexOf("\n");
				if (pos > 0)
					mensaje = mensaje.substring(0, pos);
			}
			NativeLog.printLog(logPrefix + "El mensaje limpio es " + mensaje);
			NotificationHelper mynoti = new NotificationHelper(this);
			mynoti.showNotification(mynoti.buildNotification(titulo, mensaje));
		}
    }
	
    /**
     * For a four-line message, the fourth line minus its first four characters becomes the key.
     * The value is the third line's text before its first space, with slashes turned into dashes;
     * e.g. a third line a/b/c hh:mm stores a-b-c. A repeated reference overwrites the earlier
     * date.
     */
    void saveCallHistory(String mensaje)
    {
    	NativeLog.printLog(logPrefix + "Guardamos como llamada falsa para el historial");
		String[] split = mensaje.split("\n");
		if (split.length == 4)
		{
			String referencia = split[3].substring(4); // saltamos el prefijo de 4 caracteres
			String fecha = split[2];
			int espacio = fecha.indexOf(" ");
			if (espacio > 0)
				fecha = fecha.substring(0, espacio).replace("/", "-");
			NativeLog.printLog(logPrefix + "Guardamos para el historial referencia <" + referencia + ">  y fecha <" + fecha + ">");
			SharedPreferences.Editor ed = getSharedPreferences("llamadas_recientes", MODE_PRIVATE).edit();
			ed.putString(referencia, fecha);
			ed.apply();
		}
    }
	
	static String logPrefix = "\n[MiFirebaseMessagingService] ";
}
