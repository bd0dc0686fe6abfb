/*
 * Sends one call request over HTTPS on a background thread and logs the response. doInBackground
 * reads the user, PIN, phone, version and origin through CallHelper, builds a GET query from them
 * and the constructor's values, and returns the response body or null. onPostExecute, which runs
 * after it, logs the elapsed time and the leading state digit; startTime, set in doInBackground,
 * is what links the two. Loading the class also loads the native library "llamada".
 */
package es.dorsatia.llamada;

import android.content.Context;
import android.os.AsyncTask;

import app.log.NativeLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;

final class HttpLlamadorTask extends AsyncTask<String, Boolean, String> {

	private String dnis;
	private String telefono;
	private String tonos;
	private String telefonoPrefix;
	private Context context;
	private String mascara;
	private Date startTime;

	static {
		// The native library is loaded once, when the class is first initialized.
		System.loadLibrary("llamada");
	}

	HttpLlamadorTask(Context context, String dnis, String telefono, String tonos, String telefonoPrefix, String mascara) {
		this.context = context;
		this.dnis = dnis;
		this.telefono = telefono;
		this.tonos = tonos;
		this.telefonoPrefix = telefonoPrefix;
		this.mascara = mascara;
	}

	@Override
	protected String doInBackground(String... params) {
		startTime = new Date();
		publishProgress(true);
		String user = CallHelper.getUser(this.context);
		String passwd = CallHelper.getPin(this.context);
		String ani = CallHelper.getPhone(this.context);
		String version = CallHelper.getAppVersion(context);
		String bd = String.valueOf(CallHelper.getOrigin(this.context));
		// The PIN is masked in this log line and again in the logged URL below.
		NativeLog.printLog("\n[HttpLlamadorTask] " + "user = " + user + ", pass = ***" + ", ani = " + ani + ", bd = " + bd + ", dnis = " + dnis + ", telefono = " + telefono + ", tonos = " + tonos);
		try {
			// telefonoPrefix is joined to the number before encoding, while the version text is
			// appended without encoding.
			String getURL = "https://api.example/cgi-bin/telefacil2/apillamador?principal=" + URLEncoder.encode(user, "UTF-8") + "&pin=" + URLEncoder.encode(passwd, "UTF-8")
					+ "&ani=" + URLEncoder.encode(ani, "UTF-8") + "&dnis=" + URLEncoder.encode(dnis, "UTF-8") + "&telefono=" + URLEncoder.encode(telefonoPrefix + telefono, "UTF-8")
					+ "&tonos=" + URLEncoder.encode(tonos, "UTF-8") + "&mascara=" + URLEncoder.encode(mascara, "UTF-8") + "&accion=llamar&source=android&" + version;
			// The PIN is masked by replacing its encoded form between the "&pin=" and "&"
			// delimiters.
			NativeLog.printLog("\n[HttpLlamadorTask] " + "getURL = " + getURL.replace("&pin=" + URLEncoder.encode(passwd, "UTF-8") + "&", "&pin=***&"));
			StringBuilder sb = new StringBuilder();
			URL url = new URL(getURL);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line;

			// readLine drops line breaks, so a multi-line body is joined into one string.
			while ((line = rd.readLine()) != null) {
				sb.append(line);
			}
			rd.close();

			return sb.toString();

		} catch (Exception e) {
			e.printStackTrace();
			// A null result signals failure, and onPostExecute then skips the state parsing.
			return null;
		}
	}

	@Override
	protected void onPostExecute(String s) {
		Date endTime = new Date();
		NativeLog.printLog("\n[HttpLlamadorTask] " + "milisegundos=" + (endTime.getTime() - startTime.getTime()));
		NativeLog.printLog("\n[HttpLlamadorTask] " + "Devuelve " + s);
		if(s != null && s.length() > 0) {
			// The first character is read as a one-digit state, so "1OK" gives 1 and a non-digit -1.
			int state = Character.digit(s.charAt(0), 10);
			NativeLog.printLog("\n[HttpLlamadorTask] " + "state=" + state);
		}
	}

}
