/*
 * Builds and posts call notifications on the channel that the constructor creates on Android O and
 * later. Each buildNotification call takes the next value of a counter stored in the "login"
 * preferences as its notification id and PendingIntent request code. It attaches a tap action that
 * opens the history tab and a call action that carries the digits from the message's first two
 * lines. showNotification posts with the id from the most recent build, so the two must be called
 * in that order on the same instance.
 */
package es.dorsatia.llamada;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;

import app.log.NativeLog;

public class NotificationHelper extends ContextWrapper {
	String channelId = "es.dorsatia.softphone.notificaciones.identificador"; // The id of the channel.
	/**
	 * This is the id of the last built notification, which showNotification reuses.
	 */
	int notificationId = 0;
	/**
	 * previousCounter holds the stored counter value read by the last build, and -1 before any
	 * build.
	 */
	int previousCounter = -1;
	private NotificationManager notificationManager;
	public String pendingNumber = "";
	static String LOG_PREFIX = "\n[NotificationUtils] ";

	public NotificationHelper(Context context) {
		super(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			createNotificationChannel();
	}

	/**
	 * Get the notification manager.
	 *
	 * Utility method as this helper works with it a lot.
	 *
	 * @return The system service NotificationManager
	 */
	private NotificationManager getNotificationManager() {
		// The manager is looked up once and cached for later channel creation.
		if (notificationManager == null) {
			notificationManager =
					(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		}
		return notificationManager;
	}

	/**
	 * Build a notification.
	 *
	 * @param title   the title of the notification
	 * @param message the body text for the notification
	 * @return the built notification
	 */
	public Notification buildNotification(String title, String message) {
		SharedPreferences loginPrefs = getSharedPreferences("login", MODE_PRIVATE);
		// The counter persists across instances: a stored 4 gives id 5, and 5 is written back.
		previousCounter = loginPrefs.getInt("contador_notificaciones", 0);
		notificationId = previousCounter+1;
		SharedPreferences.Editor prefEditor = loginPrefs.edit();
		prefEditor.putInt("contador_notificaciones", notificationId);
		prefEditor.apply();
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			builder = new Notification.Builder(getApplicationContext(), channelId);
		else
			builder = new Notification.Builder(getApplicationContext());
		builder.setContentTitle(title)
				.setContentText(message)
				.setSmallIcon(R.drawable.icono_notificacion)
				.setAutoCancel(true);
		builder.setStyle(new Notification.BigTextStyle()
				.bigText(message));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			builder.setColor(getColor(R.color.principal));

		Intent intent = new Intent(this, Llamada.class);
		intent.putExtra("abrir_pestana", "historial");
		// Using the notification id as the request code keeps each notification's PendingIntent
		// separate; FLAG_ONE_SHOT allows that intent to be sent once.
		PendingIntent pIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_ONE_SHOT);
		Intent llamar = new Intent(this, Llamada.class);
		// The first two lines of the message hold the caller and the dialled number
		String[] campos = message.split("\n");
		if(campos.length >= 2) {
			// All non-digits are stripped, so "From: 600 11 22" becomes "6001122". With fewer than
			// two lines, the call intent carries no number.
			String telefono = campos[0].replaceAll("\\D+", "");
			String mascara = campos[1].replaceAll("\\D+", "");
			NativeLog.printLog(LOG_PREFIX + "Llamada del " + telefono + " al " + mascara);
			llamar.putExtra("telefono", telefono);
			llamar.putExtra("mascara", mascara);
		}
		PendingIntent pLlamar = PendingIntent.getActivity(this, notificationId, llamar, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.addAction(R.drawable.icono_opciones_llamada, getString(R.string.llamar), pLlamar);

		builder.setContentIntent(pIntent);
		builder.setTicker("Llamada Fonora");

		return builder.build();
	}

	/**
	 * Create the notification channel.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	public void createNotificationChannel() {
		NativeLog.printLog( "Creamos los canales de notificacion");
		NotificationChannel notificationChannel =
				new NotificationChannel(channelId,
						getString(R.string.notificaciones_identificador),
						NotificationManager.IMPORTANCE_HIGH);
		notificationChannel.enableLights(true);
		notificationChannel.enableVibration(true);
		notificationChannel.setLightColor(Color.BLUE);
		notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		getNotificationManager().createNotificationChannel(notificationChannel);
	}

	/**
	 * Send a notification.
	 */
	void showNotification(Notification notification) {
		// The manager is looked up again here instead of using the cached one, and the id comes
		// from the latest buildNotification.
		NotificationManager mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (mNotifyManager != null) {
			mNotifyManager.notify(notificationId, notification);
		}
	}
}
