/*
 * Fetches the full details of missed calls from a map of call reference to date and returns them
 * as DatosHistorial records. obtener_llamadas_perdidas regroups the references by date and sends
 * one blocking GET per date, so it has to be called off the main thread. Credentials, host choice
 * and version come from static ComunHistorial fields. Each reply goes to setResult, which appends
 * every <llamada> to the shared llamadas_perdidas list that the method then returns.
 */
package es.dorsatia.historial;

import android.net.Uri;

import es.dorsatia.android_ayuda.manda_printf;
import es.dorsatia.llamada.XMLParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class LlamadasPerdidas {

	/**
	 * Never cleared: each call to obtener_llamadas_perdidas appends to it, so a reused instance
	 * also returns the records of earlier calls.
	 */
	ArrayList<DatosHistorial> llamadas_perdidas = new ArrayList<>();

	private static final String TAG = "\n[LlamadasPerdidas] ";


	ArrayList<DatosHistorial> obtener_llamadas_perdidas(Map<String, String> items) {

		manda_printf.manda_printf("\n[LlamadasPerdidas] obtener_llamadas_perdidas");


		/**
		 * Llega un mapa cuyo indice es la REFERENCIA y cuyo valor es la FECHA.
		 * Hay que agrupar las referencias en un HASH de fechas
		 */

		/**
		 * El hash con REFERENCIAS y FECHAS
		 */
		Map<String, ArrayList<String>> miMapa = new LinkedHashMap<>();

		// Inverts the map so one request covers each date, e.g. {r1→d1, r2→d2, r3→d1} becomes
		// {d1→[r1, r3], d2→[r2]}; LinkedHashMap keeps the dates in first-seen order.
		for (Map.Entry<String, String> entrada : items.entrySet())
		{
			// Cada entrada la separa en clave(key) y su valor(value)
			String clave = entrada.getKey();
			String valor = entrada.getValue();

			manda_printf.manda_printf("\n[LlamadasPerdidas]  KEY "+clave+"   VALUE "+valor);

			// si la fecha ya esta en el hash, añadimos la referencia a su lista
			if (miMapa.containsKey(valor)) {
				manda_printf.manda_printf("\n[LlamadasPerdidas] SI TIENE EL VALOR lo metemos en la lista");
				ArrayList<String> myList = miMapa.get(valor);
				myList.add(clave);
				miMapa.put(valor, myList);
			} else {
				manda_printf.manda_printf("\n[LlamadasPerdidas] NO TIENE EL VALOR <"+valor+"> metemos un elementos nuevo");
				ArrayList<String> myList = new ArrayList<>();
				myList.add(clave);
				miMapa.put(valor, myList);
			}
		}


		String getURL,usuario_par="";

		// lbd 12 picks one host and any other value the other; user and pin go through Uri.encode,
		// and the trailing '&' lets the date and reference parameters be appended directly.
		if (ComunHistorial.lbd == 12)
			usuario_par = "https://scgi.consumos.example/cgi-bin/telefacil2/api_consumos?principal=" + Uri.encode(ComunHistorial.lusuario) + "&pin=" + Uri.encode(ComunHistorial.lpin) + "&tipo_salida=xml&source=android&app=historial&version=" + ComunHistorial.lversion + "&";
		else
			usuario_par = "https://cgi.consumos.example/cgi-bin/telefacil2/api_consumos?principal=" + Uri.encode(ComunHistorial.lusuario) + "&pin=" + Uri.encode(ComunHistorial.lpin) + "&tipo_salida=xml&source=android&app=historial&version=" + ComunHistorial.lversion + "&";


		Iterator it = miMapa.entrySet().iterator();
		while (it.hasNext()) {

			Map.Entry pair = (Map.Entry) it.next();
			String fecha = (String)pair.getKey();
			ArrayList<String> myList = (ArrayList<String>)pair.getValue();

			manda_printf.manda_printf("\n[LlamadasPerdidas]  KEY "+fecha+"   VALUE "+myList.size());

			// The same date is used as both start and end, so each request covers one day; every
			// list holds at least one reference because it is created with one.
			getURL = "finicio="+ fecha+"&ffinal="+fecha;
			int i = 0;
			// Several references are numbered from zero, e.g. [r1, r3] gives
			// "&ref_id0=r1&ref_id1=r3", while a single one uses the plain "&ref_id=r1".
			if (myList.size() >1) {

				for (String nodoData : myList) {
					manda_printf.manda_printf("\n[LlamadasPerdidas] EL VALOR ES " + nodoData);
					getURL = getURL+ "&ref_id" + i + "=" + nodoData;
					i++;
				}

			} else {
				getURL = getURL + "&ref_id=" + myList.get(0);
			}

			manda_printf.manda_printf("\n[LlamadasPerdidas] Hacemos la peticion para " + getURL);

			// The prefix with the credentials is added only after the log line above, so that line
			// shows just the dates and references.
			getURL = usuario_par + getURL;
			// Se oculta el pin en el log
			manda_printf.manda_printf("\n[LlamadasPerdidas] getURL = "+ getURL.replaceAll("([?&]pin=)[^&]*", "$1****"));

			HttpURLConnection urlConnection = null;
			// An IOException for one date, from the download or from setResult, is printed and the
			// loop moves on to the next date.
			try {

				StringBuilder sb = new StringBuilder();

				URL url = new URL(getURL);
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestMethod("GET");
				urlConnection.setConnectTimeout(60000);
				urlConnection.setReadTimeout(60000);

				BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
				String line;

				while ((line = br.readLine()) != null) {
					sb.append(line);
				}

				br.close();
				setResult(sb.toString());

			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// cierra tambien la respuesta cuando falla su lectura
				if (urlConnection != null) urlConnection.disconnect();
			}

		}

		manda_printf.manda_printf("\n[LlamadasPerdidas] numero TOTAL de perdidas "+llamadas_perdidas.size());

		return llamadas_perdidas;

	}

	/**
	 * Checks the same <error>, <msgerr> and <timestamp> elements as HttpTaskHistorial.setResult,
	 * but saves nothing and applies no filtering or duplicate merging to the calls.
	 */
	void setResult(String xml) throws IOException {

		XMLParser parser = new XMLParser();
		Document doc = parser.getDomElement(xml); // getting DOM element

		// The whole reply is logged here, not only its length.
		if (xml!=null)
			manda_printf.manda_printf("\n[LlamadasPerdidas] setresult ("+xml+")");
		else
			manda_printf.manda_printf("\n[LlamadasPerdidas] setresult (null)");


		if (doc == null) {
			return;
		}

		//SOLO PROCESAMOS SI NO SE HA PRODUCIDO ERROR
		//Comprobamos el error
		NodeList nl = doc.getElementsByTagName("error");
		Element e = (Element) nl.item(0);
		if (e == null) {
			return;
		}

		String err = e.getTextContent();

		doc.getElementsByTagName("permite_identificador");
		e = (Element) nl.item(0);
		if (e==null)
			return;

		manda_printf.manda_printf("\n[LlamadasPerdidas] permite identififcador "+e.getTextContent());

		// Any error text containing the digit 1 counts as a server error and adds no calls for
		// this date.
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

			// The timestamp is read only to require its presence; a reply without it adds no
			// calls.
			String timestamp = e.getTextContent();

			/*
			 * Procesamos la lista de llamadas
			 */
			NodeList llamadas = doc.getElementsByTagName("llamada");

			// Records are appended in the order of the reply, after those from earlier dates in
			// the same run.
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
				datoslog.Consumo = parser.getValue(llamada, "consumo");
				datoslog.Saldo = parser.getValue(llamada, "saldo");
				datoslog.Colgo = parser.getValue(llamada, "colgo");
				datoslog.Referencia = parser.getValue(llamada, "referencia");

				/*
				 * Datos de la extensión y del acceso
				 */
				datoslog.Extension = parser.getValue(llamada, "extension");
				datoslog.NombreExtension = parser.getValue(llamada, "nombre_extension");
				datoslog.NombreAcceso = parser.getValue(llamada, "nombre_acceso");

				llamadas_perdidas.add(datoslog);
			}

			manda_printf.manda_printf("\n[LlamadasPerdidas] numero de perdidas " + llamadas_perdidas.size());

		}
	}
}
