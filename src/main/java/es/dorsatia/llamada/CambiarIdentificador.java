/*
 * Activates or deactivates the account's identifier with one HTTP GET off the main thread, then
 * reports the outcome to the listener. doInBackground builds the query from seven positional
 * string arguments and returns the whole response body, or null. onPostExecute runs on the UI
 * thread and turns the body into a flag and a status word by substring matching. The token is
 * stored in a field between the two steps, so the failure report can tell a missing token from a
 * failed request.
 */
package es.dorsatia.llamada;

import android.content.Context;
import android.os.AsyncTask;

import common.ResultListener;

import es.dorsatia.android_ayuda.manda_printf;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends the activate or deactivate request off the main thread. The context must implement
 * ResultListener, or the constructor's cast throws.
 */
final class CambiarIdentificador extends AsyncTask<String, Boolean, String>
{
	static String TAG = "\n[CambiarIdentificador] ";
	private ResultListener delegate;
	/**
	 * Written in doInBackground and read in onPostExecute to pick which failure message to report.
	 */
	String token;

	CambiarIdentificador(Context context)
	{
		delegate = (ResultListener)context;
	}

	@Override
	protected void onPreExecute()
	{
		
	}

	@Override
	protected String doInBackground(String... args)
	{
		String getURL, movil, pin, origen;

		// Argument order: 0 activation flag ("1" activates), 1 mobile, 2 pin, 3 origin, 4 host
		// selector, 5 terminal, 6 token. These parseInt calls sit outside the try, so a
		// non-numeric args[0] or args[4] throws NumberFormatException.
		int quiere_activar = Integer.parseInt(args[0]);
		movil = args[1];
		pin = args[2];
		origen = args[3];
		int identificador_sobre = Integer.parseInt(args[4]);
		String terminal = args[5];
		token = args[6];
		manda_printf.manda_printf(TAG + "Quiere activar " + quiere_activar);

		if ((token != null) && (token.length() > 0))
		{
			try
			{
				// The selector value 10 picks the first host; any other value picks the second.
				if (identificador_sobre == 10)
					getURL = "https://cgi.servicio.example/cgi-bin/app/apiactivar?principal=";
				else
					getURL = "https://scgi.servicio.example/cgi-bin/app/apiactivar?principal=";
				// Mobile, pin and origin are URL-encoded, but terminal is inserted verbatim
				// between two '&' separators.
				getURL += URLEncoder.encode(movil, "UTF-8") + "&pin=" + URLEncoder.encode(pin, "UTF-8") + "&ani=" + URLEncoder.encode(origen, "UTF-8") + "&source=android&" + terminal
						+ "&cloud=gcm";
				// Only activation sends the token, yet a non-empty token is required for either
				// action to reach this point.
				if (quiere_activar == 1)
					getURL += "&accion=identificador&token=" + token;
				else
					getURL += "&accion=desactivar_identificador";

				manda_printf.manda_printf(TAG + "Cambiar identificador, quiere activar " + quiere_activar);
				StringBuilder sb = new StringBuilder();

				URL url = new URL(getURL);
				HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();

				httpURLConnection.setRequestMethod("GET");

				BufferedReader br = new BufferedReader(new InputStreamReader(
						httpURLConnection.getInputStream()));
				String line = null;
				// Lines are joined with no separator, so the result is one string for the
				// substring tests in onPostExecute.
				while ((line = br.readLine()) != null)
					sb.append(line);
				br.close();
				return sb.toString();
			}
			catch (Exception e)
			{
				// Any exception falls through to return null, which onPostExecute reports as
				// failure (2) because the token was present.
				e.printStackTrace();
			}
		}
		else	
		{
			manda_printf.manda_printf(TAG + "ERROR: El token es nulo o vacio");
			return null;
		}
		return null;
	}

	
	@Override
	protected void onPostExecute(String result) 
	{
		manda_printf.manda_printf(TAG + "onPostExecute");
		String mensaje;
		// A non-null body that contains neither marker produces no callback at all.
		if(result!=null)
		{
			manda_printf.manda_printf(TAG + "Resultado != null res=" + result);
			// The "= 0" marker is tested first, so a body that contains both markers reports
			// deshabilitado.
			if(result.contains("tiene_identificador = 0"))
			{
				manda_printf.manda_printf(TAG + "IDENTIFICADOR DESHABILITADO");
				mensaje= "deshabilitado";
				delegate.onResultNotified(true, mensaje);
			}
			else if(result.contains("tiene_identificador = 1"))
			{
				manda_printf.manda_printf(TAG + "IDENTIFICADOR HABILITADO");
				mensaje = "habilitado";
				delegate.onResultNotified(true, mensaje);
			}
		}
		else
		{
			// A missing or empty token gives message (1); a request that failed with a token
			// present gives message (2).
			if((token==null) || (token.length()==0))
			{
				manda_printf.manda_printf(TAG + "resultado == null");
				mensaje = "Imposible activar el identificador (1)";
				delegate.onResultNotified(false, mensaje);
				
			}
			else 
			{
				mensaje = "Imposible activar el identificador (2)";
				delegate.onResultNotified(false, mensaje);
			}
			
		}
		return;
	}

}
