/*
 * Downloads the call history for one account in the background, then keeps only the calls worth
 * showing and hands them to ComunHistorial.guardar_historial. doInBackground reads eight string
 * arguments in a fixed order and uses ComunHistorial.pidiendo_cambios so that only one request per
 * account runs at a time. It builds a GET URL from static ComunHistorial settings and returns the
 * raw reply, or null on any exception. onPostExecute runs on the UI thread, clears the per-account
 * flag and passes any non-empty reply to setResult. setResult stores the server's timestamp in the
 * "login" preferences under the key given as the fifth argument, then filters the calls.
 */
package es.dorsatia.historial;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import es.dorsatia.android_ayuda.manda_printf;
import es.dorsatia.llamada.XMLParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class HttpTaskHistorial extends AsyncTask<String, Boolean, String> {

	static String TAG="\n[HttpTaskHistorial] ";

	/**
	 * Held weakly so the task does not keep the Context alive; setResult stops before saving
	 * anything once the reference has been cleared.
	 */
	private WeakReference<Context> contextRef;


	/**
	 * These fields are filled in doInBackground and read later by onPostExecute and setResult on
	 * the UI thread; bd is parsed but the URL branches below read ComunHistorial.lbd.
	 */
	String getURL = "";
	String usuario,pin,fichero,timestamp="",hth_ultimavez;
	int bd=12,cuenta=1;
	boolean pidiendo = false;   // si esta tarea puso pidiendo_cambios[cuenta]

	public HttpTaskHistorial(Context context) {
		contextRef = new WeakReference<Context>(context);
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected String doInBackground(String... values) {

		publishProgress(true);
		// Argument order: 0 user, 1 pin, 2 bd, 3 fichero, 4 preferences key, 5 account index, 6
		// timestamp (empty for none), 7 version; indexes 2 and 5 must parse as ints, and these
		// lines run before the try block below.
		usuario   = values[0];
		pin	  	  = values[1];
		bd		  = Integer.parseInt(values[2]);
		fichero	  = values[3];
		hth_ultimavez = values[4];
		cuenta 	  = Integer.parseInt(values[5]);
		timestamp = values[6];
		String version   = values[7];


		manda_printf.manda_printf(TAG+"PEDIMOS EL HISTORIAL DE LA CUENTA <"+cuenta+">");

		try {

			// Returning "" leaves pidiendo false, so onPostExecute skips parsing and leaves the
			// flag to the task that set it; an account index outside the array throws here and is
			// caught, giving null.
			if (ComunHistorial.pidiendo_cambios[cuenta]) {
				manda_printf.manda_printf(TAG + "No se vuelve a pedir porque ya se estaba pidiendo cambios en la cuenta " + cuenta);
				return "";
			}

			String fi_fin= "";

			// Set before the request and cleared in onPostExecute of this task whatever the
			// outcome, so only one request per account runs at a time.
			ComunHistorial.pidiendo_cambios[cuenta]=true;
			pidiendo = true;
			// Only these two values are URL-encoded; lmovil, timestamp and version are inserted as
			// given.
			usuario = URLEncoder.encode(usuario, "UTF-8");
			pin = URLEncoder.encode(pin, "UTF-8");

			/**
			 * Si no tenemos timestamp pedimos desde la fecha de inicio de hace un dia
			 */
			if (timestamp.length() == 0) {
				// With no timestamp, finicio is the date of the moment exactly 86,400,000 ms ago,
				// formatted dd-MM-yyyy in the device's time zone; fi_fin ends in '&' so the next
				// parameter follows directly, and stays "" when a timestamp exists.
				long fechaActualMillis = System.currentTimeMillis();
				long unDiaEnMillis = 24L * 60 * 60 * 1000; // 24 horas en milisegundos

				// Restar un día en milisegundos a la fecha actual
				long fechaAnteriorMillis = fechaActualMillis - unDiaEnMillis;


				// Crear un objeto Date para representar la nueva fecha
				Date fecha = new Date(fechaAnteriorMillis);

				// Formatear la fecha en "dd-MM-yyyy"
				SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
				String fechaFormateada = sdf.format(fecha);
				fi_fin="finicio="+fechaFormateada+"&";

			}

			/**
			 * VOIP
			 */
			if (ComunHistorial.lapp.equalsIgnoreCase("voip")) {
				if (ComunHistorial.lbd == 12) {
					if (timestamp.length() == 0) {
						getURL = "https://scgi.consumos.example/cgi-bin/telefacil2/api_consumos?usuario_voip=" + usuario + "&password_voip=" + pin + "&llamante=" + ComunHistorial.lmovil + "&tipo_salida=xml&source=android&app=historial&"+fi_fin+"version=" + version;
					} else {
						getURL = "https://scgi.consumos.example/cgi-bin/telefacil2/api_consumos?usuario_voip=" + usuario + "&password_voip=" + pin + "&llamante=" + ComunHistorial.lmovil + "&tipo_salida=xml&source=android&app=historial&"+fi_fin+"timestamp=" + timestamp + "&version=" + version;
					}
				} else {
					if (timestamp.length() == 0) {
						getURL = "https://cgi.consumos.example/cgi-bin/telefacil2/api_consumos?usuario_voip=" + usuario + "&password_voip=" + pin + "&llamante=" + ComunHistorial.lmovil + "&tipo_salida=xml&source=android&app=historial&"+fi_fin+"version=" + version;
					} else {
						getURL = "https://cgi.consumos.example/cgi-bin/telefacil2/api_consumos?usuario_voip=" + usuario + "&password_voip=" + pin + "&llamante=" + ComunHistorial.lmovil + "&tipo_salida=xml&source=android&app=historial&"+fi_fin+"timestamp=" + timestamp + "&version=" + version;
					}
				}
			} else {

				if (ComunHistorial.lbd == 12) {
					if (timestamp.length() == 0) {
						getURL = "https://scgi.consumos.example/cgi-bin/telefacil2/api_consumos?principal=" + usuario + "&pin=" + pin + "&llamante=" + ComunHistorial.lmovil + "&llamado=" + ComunHistorial.lmovil + "&tipo_salida=xml&source=android&app=historial&"+fi_fin+"version=" + version;
					} else {
						getURL = "https://scgi.consumos.example/cgi-bin/telefacil2/api_consumos?principal=" + usuario + "&pin=" + pin + "&llamante=" + ComunHistorial.lmovil + "&llamado=" + ComunHistorial.lmovil + "&tipo_salida=xml&source=android&app=historial&"+fi_fin+"timestamp=" + timestamp + "&version=" + version;
					}
				} else {
					if (timestamp.length() == 0) {
						getURL = "https://cgi.consumos.example/cgi-bin/telefacil2/api_consumos?principal=" + usuario + "&pin=" + pin + "&llamante=" + ComunHistorial.lmovil + "&llamado=" + ComunHistorial.lmovil + "&tipo_salida=xml&source=android&app=historial&"+fi_fin+"version=" + version;
					} else {
						getURL = "https://cgi.consumos.example/cgi-bin/telefacil2/api_consumos?principal=" + usuario + "&pin=" + pin + "&llamante=" + ComunHistorial.lmovil + "&llamado=" + ComunHistorial.lmovil + "&tipo_salida=xml&source=android&app=historial&"+fi_fin+"timestamp=" + timestamp + "&version=" + version;
					}
				}
			}

			// Se ocultan las credenciales en el log
			manda_printf.manda_printf(TAG+"getURL = "+getURL.replaceAll("([?&](?:pin|password_voip)=)[^&]*", "$1****"));

			StringBuilder sb = new StringBuilder();

			URL url = new URL(getURL);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			// A connect or read taking over 60 s throws, which the catch below turns into a null
			// result.
			urlConnection.setConnectTimeout(60000);
			urlConnection.setReadTimeout(60000);

			// An HTTP error status makes getInputStream throw, so the result is null; lines are
			// joined without separators and decoded with the default charset.
			BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
			String line;

			while ((line = br.readLine()) != null) {
				sb.append(line);
			}

			br.close();

			// An empty body comes back as "", which onPostExecute treats like the in-progress
			// case.
			return sb.toString();

		} catch (Exception e) {
			manda_printf.manda_printf(TAG+"Problemas al descargar el historial");
			e.printStackTrace();
		}

		return null;
	}

	protected void onPostExecute(String result) {

		// The flag is cleared first by the task that set it, so a later request for this account
		// can start whatever the result.
		if (pidiendo) ComunHistorial.pidiendo_cambios[cuenta]=false;

		manda_printf.manda_printf(TAG+"TERMINAMOS DE PEDIR EL HISTORIAL");

		if (result!=null)
			manda_printf.manda_printf(TAG+"onPostExecute "+result.length());
		else
			manda_printf.manda_printf(TAG+"onPostExecute null");

		// Both "" (already requesting, or an empty body) and null (download failed) skip parsing;
		// only a non-empty reply reaches setResult.
		if (result == null || result.length()<=0) {
			if (result==null) {
				long milisegundos;
				if (timestamp != null && timestamp.length() > 0)
					milisegundos = Long.parseLong(timestamp) * 1000;
				else
					milisegundos = 0;

				Date hora_date = new Date(milisegundos);
			}
		} else {
			setResult(result); //DEVUELTO OK
		}


	}

	/**
	 * Runs on the UI thread, so the preference write and guardar_historial happen there; it
	 * returns without saving when the XML does not parse, has no <error> element, or is missing
	 * the <timestamp> it needs.
	 */
	void setResult(String xml) {

		XMLParser parser = new XMLParser();
		Document doc = parser.getDomElement(xml); // getting DOM element
		ArrayList<DatosHistorial> ListaHistorial = new ArrayList<>() ;

		if (xml!=null)
			manda_printf.manda_printf(TAG+"setresult ("+xml.length()+")");
		else
			manda_printf.manda_printf(TAG+"setresult (null)");


		if (doc == null) {
			return;
		}

		//SOLO PROCESAMOS SI NO SE HA PRODUCIDO ERROR
		//Comprobamos el error
		NodeList nl = doc.getElementsByTagName("error");
		Element e = (Element)nl.item(0);
		if (e == null) {
			return;
		}

		String err = e.getTextContent();
		e= (Element) nl.item(0);
		if (e==null)
			return;

		// contains("1") counts any error text holding the digit 1, such as "1" or "10", as a
		// server error and stores nothing; "0" goes on to the timestamp and the calls.
		if (err.contains("1")) {
			NodeList nl2 = doc.getElementsByTagName("msgerr");
			e = (Element) nl2.item(0);
			if (e == null)
				return;
			String msgerr = e.getTextContent();
		} else {

			nl = doc.getElementsByTagName("timestamp");
			e = (Element) nl.item(0);
			if (e == null)
				return;

			// Shadows the timestamp field; its text must be a whole number for Long.parseLong
			// below, and it is written to preferences before any call is examined.
			String timestamp = e.getTextContent();

			Context context = contextRef.get();
			if (context == null)	// la pantalla ya no existe
				return;
			// apply() queues the write and returns at once, without waiting for it to reach disk.
			SharedPreferences sharedPref = context.getSharedPreferences("login", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putLong(hth_ultimavez, Long.parseLong(timestamp));
			editor.apply();
			manda_printf.manda_printf(TAG+"Cambia "+hth_ultimavez+" a "+Long.parseLong(timestamp));

			/*
			 * Procesamos la lista de llamadas
			 */
			NodeList llamadas = doc.getElementsByTagName("llamada");
			String ref_actual="";

			// A call is dropped when acceso is "Origen", tipo is "sms_saliente" or llamado is
			// "Buzon", all compared case-insensitively; the rest are kept unless they repeat the
			// reference of the last kept call.
			for (int j = 0; j < llamadas.getLength(); j++) {
				Element llamada = (Element) llamadas.item(j);
				DatosHistorial datoslog = new DatosHistorial();

				datoslog.Fecha = parser.getValue(llamada, "fecha");
				datoslog.Hora = parser.getValue(llamada, "hora");
				datoslog.Duracion = parser.getValue(llamada, "duracion");
				datoslog.Tipo = parser.getValue(llamada, "tipo");
				datoslog.Llamante = parser.getValue(llamada, "llamante");
				datoslog.NombreLlamante = parser.getValue(llamada, "nombre_llamante");
				datoslog.Llamado = parser.getValue(llamada, "llamado");
				datoslog.NombreLlamado = parser.getValue(llamada, "nombre_llamado");
				datoslog.Acceso = parser.getValue(llamada, "acceso");
				datoslog.Pais = parser.getValue(llamada, "pais");
				datoslog.Consumo= parser.getValue(llamada, "consumo");
				datoslog.Saldo= parser.getValue(llamada, "saldo");
				datoslog.Colgo= parser.getValue(llamada, "colgo");
				datoslog.Referencia = parser.getValue(llamada, "referencia");

				/*
				 * Datos de la extensión y del acceso
				 */
				datoslog.Extension = parser.getValue(llamada, "extension");
				datoslog.NombreExtension = parser.getValue(llamada, "nombre_extension");
				datoslog.NombreAcceso = parser.getValue(llamada, "nombre_acceso");

				/** Si del campo acceso es ORIGEN
				 * 			si DE TIPO es SMS SALIENTE
				 * 			si llamado es BUZON
				 * no la juntamos
				 */
				if (datoslog.Acceso.equalsIgnoreCase("Origen") || datoslog.Tipo.equalsIgnoreCase("sms_saliente") || datoslog.Llamado.equalsIgnoreCase("Buzon")) {
					//No la metemos
				} else {
					/*
					 * Miramos a ver si la REFERENCIA de esta llamada es igual que la anterior
					 * en cuyo caso no la metemos para nada
					 */
					if (ref_actual.length()!=0 && ref_actual.equalsIgnoreCase(datoslog.Referencia)) {
						// Only adjacent repeats collapse, because ref_actual follows the last kept
						// call and dropped calls leave it unchanged: references A, A, B, A keep
						// the first A, then B, then the last A.
						manda_printf.manda_printf(TAG+"No la metemos, son cosas de la misma llamada ref_actual=" + ref_actual + "   Referencia " + datoslog.Referencia);
					} else {
						ListaHistorial.add(datoslog);
						ref_actual=datoslog.Referencia;
					}
				}
				// Every record is logged, whether it was kept or not.
				manda_printf.manda_printf(TAG+"El registro es:" + datoslog.serializar());
			}

			// This count covers every <llamada> element, including the filtered ones, so it can
			// exceed the number saved.
			manda_printf.manda_printf(TAG+"El numero de llamadas nuevas es <" + llamadas.getLength() + ">");
			/*
			 * En  la lista de historial tenemos las nuevas llamadas, las guardamos
			 */
			ComunHistorial.guardar_historial(context, ListaHistorial);
		}
		manda_printf.manda_printf(TAG+"TERMINA EL SET RESULT");
	}
} // AsyncTask
