/*
 * Places an outgoing call from an Activity by picking one of several routes from the user's stored
 * preferences. startCall is the entry point: it refuses calls while CallHelper.refreshing is set,
 * settles the dialled mask through the "cambiar_mascara" setting, and may first show askChangeMask
 * or showMaskError. dispatchCall cleans the destination, sorts it into one of four number types
 * with routePhone, and reads that type's stored choice. Choice "1" goes to placeCallback or
 * placeTelefacilCall, "2" goes to placeSystemCall, and "3" opens askRoute. The AsyncTasks do the
 * HTTP work off the UI thread and share the context, preferences and requestInProgress flag with
 * the outer instance.
 */
package es.dorsatia.llamada;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.log.NativeLog;

import es.dorsatia.android_ayuda.Salida;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 
 * Controlar y procesar la llamada telefonica saliente.
 * 
 */

class AccionLlamar 
{

	/**
	 * Guards against a second callback request. CallbackTask.onPreExecute sets it, and it is
	 * cleared when a request fails or finishes; placeCallback only shows a toast while it is true.
	 */
	private boolean requestInProgress = false;	
	/**
	 * Shown by placeCallback just before CallbackTask starts, and dismissed in
	 * CallbackTask.onPostExecute.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Reassigned to the default preferences by askRoute's listener, getAccessNumber and
	 * CallbackTask each time they run, so it holds no state of its own between calls.
	 */
	private SharedPreferences prefs;
	/**
	 * Default preferences, read by dispatchCall for the per-type route codes "tel_fijos",
	 * "tel_moviles", "tel_inteligentes" and "tel_internacionales", which askRoute writes.
	 */
	private SharedPreferences appPrefs;
	private Context context;
	/**
	 * Created again on every askRoute call; the list listener reads it when an item is tapped.
	 */
	private CheckBox rememberCheck = null;
	/**
	 * Written by getAccessNumber and read by placeTelefacilCall straight after it, so
	 * getAccessNumber must run first in each call attempt.
	 */
	private boolean quickDial;
	/**
	 * Kept in a field so the two button listeners in askChangeMask can dismiss the dialog that
	 * contains them.
	 */
	private AlertDialog maskDialog;
	/**
	 * Kept in a field so both buttons of showMaskError can dismiss the dialog they belong to.
	 */
	private AlertDialog maskErrorDialog;
	/**
	 * Dialog last built by showWarning; its accept and cancel listeners dismiss it through this
	 * field.
	 */
	AlertDialog errorDialog;
	/**
	 * Put in front of "tel:" numbers when "deteccion_llamada" is on. dispatchCall removes it and
	 * everything before it from an incoming destination, so a number that was already marked is
	 * not marked twice.
	 */
	private static String detectionPrefix = "***";
	/**
	 * The "login" preference file, which holds the "callback" route flag and the "cambiar_mascara"
	 * mask choice.
	 */
	private SharedPreferences loginPrefs;
	/**
	 * Last cleaned destination, set by dispatchCall; placeTelefacilCall queues this field rather
	 * than its own parameter.
	 */
	String destination;
	/**
	 * Set by dispatchCall as versionName + "_" + versionCode and sent by CallbackTask; it stays
	 * null until dispatchCall has run once.
	 */
	String appVersion;

	/**
	 * The context must be an Activity. The cast below and the casts in the dialog and finish()
	 * code throw ClassCastException for any other Context.
	 */
	AccionLlamar(Context context) 
	{
		NativeLog.printLog("\n[AccionLlamar] AccionLlamar constructor");
		this.context = context;
		final Activity activity = (Activity)context;

		// Mask and callback settings come from the private "login" file, and route codes from the
		// default preferences of the Activity's base context.
		loginPrefs = context.getSharedPreferences("login", Context.MODE_PRIVATE);
		appPrefs = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
	}


	/**
	 * Shows a chooser titled with the number. It offers two routes: the account's service, whose
	 * label depends on the platform, and the phone operator. It can also remember the choice for
	 * this number's type.
	 */
	private void askRoute(final String num, final String mask)
	{
		NativeLog.printLog("\n[AccionLlamar] preguntar() " + num);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		Context ctx = context;

		final Activity act = (Activity)ctx;
		// When the platform is -1, it falls back to the "agente" value in "MisPreferencias": "0"
		// gives platform 0, and any other value, including the default "", gives 1.
		int plat = CallHelper.getPlatform(ctx);
		
		if(plat == -1) 
		{
			SharedPreferences sharedPreferences = context.getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
			String agent="";
			try
			{
				agent = sharedPreferences.getString("agente", "");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

			if(agent.equalsIgnoreCase("0")) 
				plat = 0;
			else
				plat = 1;
		}

		String name;

		if(plat == 0) 
			name = context.getResources().getString(R.string.telefacil);
		else
			name = context.getResources().getString(R.string.mioficinaweb);

		// Index 0 is the service route and index 1 is the operator. The listener stores item+1, so
		// 0 becomes "1" and 1 becomes "2", which are the same codes dispatchCall reads ("1" for
		// the service path, "2" for placeSystemCall).
		final CharSequence[] items = {name, CallHelper.getOperator(context)};

		rememberCheck = new CheckBox(context);

		// Tipo de telefono:
		String type = routePhone(num);

		String desc = "";

		if(type.contentEquals("fijos")) 
		{
			desc = context.getResources().getString(R.string.telefonos_fijos);
		}

		if(type.contentEquals("moviles")) 
		{
			desc = context.getResources().getString(R.string.moviles);
		}

		if(type.contentEquals("red_inteligente")) 
		{
			desc = context.getResources().getString(R.string.red_inteligente);
		}

		if(type.contentEquals("internacionales")) 
		{
			desc = context.getResources().getString(R.string.internacionales);
		}

		// The check box label names the number type whose choice will be saved, so the user can
		// see which preference key the tick affects.
		rememberCheck.setText(context.getResources().getString(R.string.recordar_opcion) + "\n" + desc);

		LayoutInflater L = act.getLayoutInflater();

		View layout = L.inflate(R.layout.popup_salida_llamada, act.findViewById(R.id.root));

		((ViewGroup)layout).addView(rememberCheck);

		builder.setView(layout);
		builder.setTitle(context.getResources().getString(R.string.por_donde_llamar)+" "+num+"?");

		builder.setItems(items, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int item)
			{
				NativeLog.printLog("\n[AccionLlamar] Dialogos Opcion elegida: "+items[item]);

				// The choice is saved only when ticked. After that, dispatchCall follows the
				// stored code for this number type without opening this dialog again.
				if(rememberCheck.isChecked()) 
				{ // Guardar la acción en las preferencias...
					NativeLog.printLog("\n[AccionLlamar] tipo telefono :"+type);
					prefs = PreferenceManager.getDefaultSharedPreferences(act.getBaseContext());
					SharedPreferences.Editor editor = prefs.edit();

					try 
					{
						// Entre móvil y app
						if(type.contentEquals("fijos"))
						{
							editor.putString("tel_fijos", String.valueOf(item+1));
						}
	
						if(type.contentEquals("moviles")) 
						{
							editor.putString("tel_moviles", String.valueOf(item+1));
						}
	
						if(type.contentEquals("red_inteligente")) 
						{
							editor.putString("tel_inteligentes", String.valueOf(item+1));
						}
	
						if(type.contentEquals("internacionales")) 
						{
							editor.putString("tel_internacionales", String.valueOf(item+1));
						}
	
						// apply() writes asynchronously, which is enough because the value is only
						// read on a later dispatchCall.
						editor.apply();
					} 
					catch(Exception e) 
					{
						e.printStackTrace();
					}
				}
				
				// The service item splits on the same "callback" flag that dispatchCall uses. Any
				// index other than 0 or 1 does nothing.
				if(item == 0) 
				{
					boolean firstMethod = loginPrefs.getBoolean("callback", false);

					if(firstMethod)
					{
						placeCallback(num, mask);
					}
					else
					{
						placeTelefacilCall(num, mask);
					}
				} 
				else
				{
					if(item == 1) 
						placeSystemCall(num);
				}
			}

		});
	
		AlertDialog alert = builder.create();
		alert.show();
	}

	
	/**
	 * Gets the number to dial first. A stored "n_acceso" wins; if none, a favourite name's digits
	 * are used for quick dial; otherwise one of the loaded access numbers is picked. It returns ""
	 * only when no access numbers can be loaded, and it does so before any prefix is added. For
	 * example, a stored "0034912345678" with country "Estados Unidos" becomes "912345678" and then
	 * "01134912345678".
	 */
	private String getAccessNumber(final String destination, String grabar, String mascara)
	{
		String acceso = "";

		// Reset on every call so a quick dial from an earlier attempt cannot carry over into this
		// one.
		quickDial = false;
		NativeLog.printLog("\n[AccionLlamar] obtener_numero_acceso(destino:<" + destination + ">");
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		acceso = prefs.getString("n_acceso", "0");

		// "0" is the default meaning no number was stored, so the loaded list is used instead.
		if(acceso.contentEquals("0") || acceso.length() == 0)
		{
			if(CallHelper.accessNumbers == null) 
				CallHelper.loadAccessNumbers(context);

			if(CallHelper.accessNumbers == null || CallHelper.accessNumbers.size() == 0) 
			{ 
				// If there's no access number, don't let them dial the number.
				NativeLog.printLog("\n[AccionLlamar] ERROR: No se han podido cargar los numero de acceso");
				return "";
			}

			// The favourite name for the destination is reduced to its digits; "" means there is
			// no favourite.
			acceso = CallHelper.getFavoriteName(destination, context);

			if(acceso.length() > 0) 
			{
				acceso = acceso.replaceAll("\\D+","");
				NativeLog.printLog("\n[AccionLlamar] El numero rapido es:" + acceso);
			}

			// Si estamos marcando un número y tenemos realmente 
			// un nombre asociado...
			if(acceso.length() == 9 && grabar.length() == 0 && mascara.length() == 0)
			{
				// MARCACION RAPIDA
				NativeLog.printLog("\n[AccionLlamar] Acceso rapido " + acceso);
				// Reached only when the favourite gives exactly nine digits and neither a
				// recording marker nor a mask is present. The favourite's digits then become the
				// whole access number, and placeTelefacilCall leaves the destination out of the
				// dialled string.
				quickDial = true;
			} 
			else
			{
				NativeLog.printLog("\n[AccionLlamar] Acceso normal ");
				// With one access number there is nothing to draw; with more, pickRandomAccess
				// picks one that is not a favourite.
				if(CallHelper.accessNumbers.size() == 1)
					acceso = CallHelper.accessNumbers.get(0);
				else
					acceso = this.pickRandomAccess(CallHelper.accessNumbers, CallHelper.accessNumbers.size());
			}
		}

		NativeLog.printLog("\n[AccionLlamar] numero de acceso: " + acceso);

		// Removes either stored prefix before adding the one for the current country. Because only
		// one of the two is removed, a number never ends up with two prefixes.
		if(acceso.startsWith("01134"))
		{
			acceso = acceso.substring(5);
		}
		else
		{
			if(acceso.startsWith("0034"))
			{
				acceso = acceso.substring(4);
			}
		}

		NativeLog.printLog("\n[AccionLlamar] quito prefijo (por codigo viejo): " + acceso);

		// Adds "" for España, "01134" or "0034" as countryPrefix decides.
		String cp = countryPrefix();

		acceso = cp + acceso;

		NativeLog.printLog("\n[AccionLlamar] con prefijo correcto: " + acceso);

		return acceso;
	}


	/**
	 * Dials the number directly through the phone. Numbers shorter than nine characters return
	 * without dialling and without closing the Activity. Otherwise the Activity is finished
	 * whether or not the call permission was granted.
	 */
	private void placeSystemCall(String phone)
	{
		NativeLog.printLog("\n[AccionLlamar] Saca la llamada por Android");

		if(phone.length() < 9) 
			return;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean interceptarLlamada = prefs.getBoolean("deteccion_llamada", false);
		String prefijoDeteccion = interceptarLlamada ? detectionPrefix : "";

		// CALL INTENT
		Intent intent = new Intent(Intent.ACTION_CALL);
		intent.setData(Uri.parse("tel:"+prefijoDeteccion+phone));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		final PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,0);

		// Pins the intent to the first activity that resolves it. If none resolves, no package is
		// set and the intent is left to normal resolution.
		for(int i=0;i<list.size();i++)
		{
			ResolveInfo resolveInfo = list.get(i);
			String packageName = resolveInfo.activityInfo.packageName;

			if(i == 0)
				intent.setPackage(packageName);
		}

		// Without CALL_PHONE, it only shows a toast and logs the problem; no call is started.
		if(ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) 
		{
			Toast.makeText(context,
							context.getString(R.string.sin_permiso_llamar, "Llamada Ejemplo"),
							Toast.LENGTH_SHORT)
							.show();
			NativeLog.printLog("\n[AccionLlamar] No tiene permisos para llamar 2");
		} 
		else
		{
			// The end-of-call listener is registered before the dialler starts, so the end of this
			// call can be detected.
			Llamada.listenForCallEnd();
			context.startActivity(intent);
		}

		((Activity)context).finish();
	}

	
	/**
	 * Draws a random index below size, which the caller passes as items.size(), and draws again
	 * while the picked number is a favourite. Favourite numbers are kept for quick dial, so they
	 * are never handed out as a random access number.
	 */
	private String pickRandomAccess(ArrayList<String> items, int size) 
	{
		final Random r = new Random();
		r.setSeed(new Date().getTime());
		String result = items.get(r.nextInt(size));
		NativeLog.printLog("\n[AccionLlamar] Numero elegido <" + result + ">" );
		CallHelper.printFavorites();
	
		while(CallHelper.isFavorite(result))
		{
			NativeLog.printLog("\n[AccionLlamar] el numero " + result + " es de los favoritos");
			result = items.get(r.nextInt(size));
			NativeLog.printLog("\n[AccionLlamar] acceso aleatorio => " + result);
		}
	
		return result;
	}

	
	// RELACIONADO CON PAISES
	
	private String countryPrefix()
	{
		// Reads "paisElegido" from the "pais" file, with "España" as the default. The result is ""
		// for España, "01134" for the countries listed below and "0034" for every other country;
		// these are the same two strings getAccessNumber removes.
		SharedPreferences sp = context.getSharedPreferences("pais", Context.MODE_PRIVATE);    		

		String pais = sp.getString("paisElegido", "España");
		String pref = "";

		NativeLog.printLog("\n[AccionLlamar] calcular_pais " + pais);

		// Los países que usan prefijo 011 no usan el 0034
		if(pais.contentEquals("España"))
		{
			pref = ""; // Nada de prefijo

		} 
		else if(pais.contentEquals("Anguila") ||
				pais.contentEquals("Antigua y Barbuda") ||
				pais.contentEquals("Bahamas") ||
				pais.contentEquals("Barbados") ||
				pais.contentEquals("Bermudas") ||
				pais.contentEquals("Canadá") ||
				pais.contentEquals("Dominica") ||
				pais.contentEquals("Estados Unidos") ||
				pais.contentEquals("Granada") ||
				pais.contentEquals("Islas Caimán") ||
				pais.contentEquals("Islas Vírgenes Británicas") ||
				pais.contentEquals("Islas Vírgenes Estadounidenses") ||
				pais.contentEquals("Islas Turcas y Caicos") ||
				pais.contentEquals("Jamaica") ||
				pais.contentEquals("Puerto Rico") ||
				pais.contentEquals("República Dominicana") ||
				pais.contentEquals("San Vicente y las Granadinas") ||
				pais.contentEquals("Trinidad y Tobago"))
		{
			pref = "01134"; // Prefijo 011
		} 
		else 
		{
			pref = "0034"; // Prefijo 0034
		}

		return pref;
	}

	
	/**
	 * Asks whether to switch from CallHelper.currentMask to the requested mask. Accept calls
	 * dispatchCall with the mask and Reject calls it with "". With "remember" ticked, 2 (accept)
	 * or 3 (reject) is stored in "cambiar_mascara", which startCall reads on later calls.
	 */
	private void askChangeMask(final String destination, final String mask)
	{
		NativeLog.printLog("\n[AccionLlamar] preguntamos para cambiar a " + mask);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		Context ctx = context;
		final Activity act = (Activity)ctx;
		LayoutInflater L = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// If the inflater service is missing, no dialog is shown and no call is placed.
		if(L != null)
		{
			View layout = L.inflate(R.layout.popup_mascaras, act.findViewById(R.id.root));

			// The current mask is read when the dialog is built, so the text shows the value as it
			// was at that moment.
			final String antigua = CallHelper.currentMask;
			TextView label = layout.findViewById(R.id.texto);

			label.setText(String.format(context.getString(R.string.cambiar_de_a), antigua, mask));

			final CheckBox recordar = layout.findViewById(R.id.recordar);
			Button aceptar = layout.findViewById(R.id.acepta);
			aceptar.setOnClickListener(new View.OnClickListener()
			{

				@Override 
				public void onClick(View v) 
				{
					if(recordar.isChecked())
					{
						SharedPreferences sp = context.getSharedPreferences("login", Context.MODE_PRIVATE);
						SharedPreferences.Editor edit = sp.edit();
						edit.putInt("cambiar_mascara", 2);
						edit.apply();
					}
					NativeLog.printLog("\n[AccionLlamar] Dijo que si");
					// The call goes ahead before the dialog is dismissed; both are done on the
					// same click.
					dispatchCall(destination, mask);
					maskDialog.dismiss();
				}

			});

			Button rechazar = layout.findViewById(R.id.rechaza);
			rechazar.setOnClickListener(new View.OnClickListener()
			{

				@Override 
				public void onClick(View v) 
				{
					if(recordar.isChecked())
					{
						SharedPreferences sp = context.getSharedPreferences("login", Context.MODE_PRIVATE);
						SharedPreferences.Editor edit = sp.edit();

						edit.putInt("cambiar_mascara", 3);
						edit.apply();
					}
					NativeLog.printLog("\n[AccionLlamar] Dijo que no");
					// Rejecting still places the call, only without a mask.
					dispatchCall(destination, "");
					maskDialog.dismiss();
				}

			});

			builder.setView(layout);
			builder.setTitle(context.getResources().getString(R.string.atencion));
			maskDialog = builder.create();

			maskDialog.show();
		}
	}

	
	/**
	 * Explains why the mask cannot be used, showing the destination, the mask, the reason and the
	 * current mask. "Yes" calls startCall again with an empty mask, which skips every mask check
	 * and goes to dispatchCall with "". "No" just closes the dialog, so no call is made.
	 */
	private void showMaskError(final String destination, final String mask, String motivo)
	{
		NativeLog.printLog("\n[AccionLlamar] preguntamos para cambiar a " + mask);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.imposible_cambiar_mascara));
		builder.setMessage(String.format(context.getString(R.string.mensaje_no_cambio_mascara), destination, mask, motivo, CallHelper.currentMask));

		builder.setNegativeButton(context.getString(R.string.no), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				maskErrorDialog.dismiss();
			}

		});

		builder.setPositiveButton(context.getString(R.string.si), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{						
				startCall(destination, "");
				maskErrorDialog.dismiss();
			}

		});

		maskErrorDialog = builder.create();				
		maskErrorDialog.show();
	}

	
	/**
	 * Keeps only the digits, drops a leading "34", and sorts nine-digit numbers by their first
	 * digits; any other length counts as international. For example, "+34 612 345 678" gives
	 * "34612345678", then "612345678", which is mobile.
	 */
	private static String routePhone(String phone) 
	{
		NativeLog.printLog("\n[AccionLlamar] enrutamiento_del_telefono(telefono:<" + phone + ">)");

		final StringBuilder sb = new StringBuilder("");

		for(int i = 0; i < phone.length(); i++) 
		{
			if(Character.isDigit(phone.charAt(i)))
				sb.append(phone.charAt(i));
		}

		phone = sb.toString();

		if(phone.startsWith("+"))
			phone =  "00"+phone.substring(1);
		if(phone.startsWith("34"))
			phone =  phone.substring(2);
        if(phone.startsWith("0034"))
			phone =  phone.substring(4);

        if(phone.length() == 9) 
        {
        	// This test must come before the fixed-line test because 900, 901, 902 and 80 also
        	// start with 9 or 8. So "901234567" is smart-network, while "912345678" and
        	// "903000000" are fixed lines.
        	if(phone.startsWith("902") || phone.startsWith("901") || phone.startsWith("900") || phone.startsWith("80")) 
        	{
        		NativeLog.printLog("\n[AccionLlamar] Es red inteligente");
        		return "red_inteligente";
        	}		

        	else if(phone.startsWith("9") || phone.startsWith("8")) 
        	{
        		NativeLog.printLog("\n[AccionLlamar] Es fijo");
        		return "fijos";
        	}

        	else if(phone.startsWith("6") || phone.startsWith("7")) 
        	{
        		NativeLog.printLog("\n[AccionLlamar] Es movil");
        		return "moviles";
        	}
        }

        return "internacionales";
    }


	/**
	 * Used by CallbackTask when the network is gone by the time the task starts.
	 */
	private void showNoConnection()
	{
		Toast.makeText(context,context.getResources().getString(R.string.sin_conexion),Toast.LENGTH_LONG).show();
	}

	// LLAMADA POR TELEFACIL-WEB

	
	private void placeTelefacilCall(String destination, String mascara)
	{
		// Dials through an access number. The dialled string is the access number alone, or the
		// access number plus pauses, the recording marker and the destination. Depending on
		// "usar_api_llamador", the destination may also be sent over HTTP. Favourite destinations
		// are dialled at once without any HTTP. An empty access number only shows a warning.
		NativeLog.printLog("\n[AccionLlamar] nuevo_Telefacil(destino:<" + destination + ">, mascara:<" + mascara + ">)");
		CallHelper.callQueue.addCall(this.destination, 1);
		String acceso;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);

		// The price request runs on its own and only shows a toast; the call does not wait for it.
		if(CallHelper.canSeePrices(context) && prefs.getBoolean("mostrar_coste", false))
			new PriceFetchTask().execute(destination);

		String grabar = "";
		// A non-empty recording marker is put into the dialled string and also turns quick dial
		// off inside getAccessNumber.
		if(CallHelper.isRecordingCall(context))
			grabar = "*1*";

		acceso = getAccessNumber(destination, grabar, mascara);
		String numero;

		if(acceso.length() != 0)
		{
			NativeLog.printLog("\n[AccionLlamar] interceptacion llamar <" + prefs.getBoolean("deteccion_llamada", false) + ">");
			String prefijoDeteccion = prefs.getBoolean("deteccion_llamada", false) ? detectionPrefix : "";
			// Default "1" sends the destination by HTTP and also dials it as tones; 2 dials only
			// the access number and sends the destination by HTTP; any other number dials by tones
			// only. A value that is not a number makes parseInt throw.
			int alternativa = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this.context).getString("usar_api_llamador", "1"));
			String pausas = PreferenceManager.getDefaultSharedPreferences(this.context).getString("pausas", ",");

			// Si es marcacion rapida entonces mandamos solo el numero de acceso
			if(quickDial || alternativa == 2)
			{
				// For example, with access "912345678", pauses ",", marker "*1*", destination
				// "612345678" and detection off, the other branch dials
				// "tel:912345678,*1*612345678", while this branch dials "tel:912345678".
				numero = "tel:" + prefijoDeteccion + acceso;
			}
			else
			{
				numero = "tel:" + prefijoDeteccion + acceso + pausas + grabar + destination;
			}

			NativeLog.printLog("\n[AccionLlamar] numero a marcar <" + numero + ">");

			// Favourite destinations are dialled straight away with the slot extra, and the method
			// returns before any HTTP request in either mode.
			if(CallHelper.isFavoriteDestination(destination))
			{
				Intent intent = new Intent(Intent.ACTION_CALL);
				intent.setData(Uri.parse(numero));
				intent.putExtra("com.android.phone.extra.slot", 1);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				final PackageManager packageManager = context.getPackageManager();
				List<ResolveInfo> list = packageManager.queryIntentActivities(intent,0);

				for(int i=0;i<list.size();i++)
				{
					ResolveInfo resolveInfo = list.get(i);
					String packageName = resolveInfo.activityInfo.packageName;

					if(i == 0)
						intent.setPackage(packageName);
				}

				if(ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) 
				{
					Toast.makeText(context,
									context.getString(R.string.sin_permiso_llamar, "Llamada Ejemplo"),
									Toast.LENGTH_SHORT)
									.show();
					NativeLog.printLog("\n[AccionLlamar] No tiene permisos para llamar 1");
				} 
				else
				{
					// Unlike placeSystemCall, the Activity is finished only when the call was
					// actually started.
					Llamada.listenForCallEnd();
					context.startActivity(intent);
					((Activity)context).finish();
				}

				return;
			}

			if(alternativa == 1)
			{
				// Mode 1 sends the request in the background and dials the full tone string
				// whether or not there is a network.
				NativeLog.printLog("\n[AccionLlamar] Internet + tonos " + acceso + "," +  destination);

				if(CallHelper.isNetworkConnected(context))
				{
					new HttpLlamadorTask(context, acceso, destination, "1", grabar, "").execute();
				}
				else
				{
					NativeLog.printLog("\n[AccionLlamar] No hay internet solo se mandara por tonos");
				}
			} 
			else if(alternativa == 2)
			{
				NativeLog.printLog("\n[AccionLlamar] Solo Internet " + acceso + "," +  destination);
				// Same access-only number as above, set again here because this branch depends on
				// the HTTP request to deliver the destination.
				numero = "tel:"+prefijoDeteccion+ acceso;
				// Without a network, mode 2 cannot deliver the destination at all, so it shows a
				// warning and does not dial.
				if(!CallHelper.isNetworkConnected(context))                    
				{
					NativeLog.printLog("\n[AccionLlamar] ERROR: No se puede enviar el numero destino");
					showWarning(context.getString(R.string.sin_internet_no_envia_destino));
					return;
				}
				
				// The fourth argument is "0" here and "1" in mode 1; only mode 2 sends the mask.
				AsyncTask<String, Boolean, String> task = new HttpLlamadorTask(context, acceso, destination, "0", grabar, mascara);

				try
				{
					// Blocks the calling thread for up to six seconds. A timeout cancels the dial,
					// but an interruption or execution failure is only logged and the dial still
					// goes ahead.
					task.execute().get(6, TimeUnit.SECONDS);
				} 
				catch(InterruptedException ex)
				{
					ex.printStackTrace();
				} 
				catch(ExecutionException ex)
				{
					ex.printStackTrace();
				} 
				catch(TimeoutException ex)
				{
					// Si pasa de 6 segundos sin respuesta del callback se aborta la llamada
					NativeLog.printLog("\n[AccionLlamar] Se agoto el tiempo de espera por el resultado del callback");
					showWarning(context.getString(R.string.no_se_envio_peticion_callback));
					return;
				}
			}
			// Shared dial step for modes 1, 2 and tone-only mode, using whichever numero was built
			// above.
			Intent intent = new Intent(Intent.ACTION_CALL);
			intent.setData(Uri.parse(numero));
			intent.putExtra("com.android.phone.extra.slot", 1);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			final PackageManager packageManager = context.getPackageManager();
			List<ResolveInfo> list = packageManager.queryIntentActivities(intent,0);

			for(int i=0;i<list.size();i++)
			{
				ResolveInfo resolveInfo = list.get(i);
				String packageName = resolveInfo.activityInfo.packageName;

				if(i == 0)
					intent.setPackage(packageName);
			}

			if(ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) 
			{
				Toast.makeText(context,
								context.getString(R.string.sin_permiso_llamar, "Llamada Ejemplo"),
								Toast.LENGTH_SHORT)
								.show();
				NativeLog.printLog("\n[AccionLlamar] No tiene permisos para llamar 1");
			} 
			else
			{
				Llamada.listenForCallEnd();
				context.startActivity(intent);
				((Activity)context).finish();
			}
		} 
		else
		{
			// getAccessNumber returns "" only when no access numbers could be loaded.
			NativeLog.printLog("\n[AccionLlamar] ERROR: No hemos obtenido un numero de acceso");
			showWarning(context.getString(R.string.sin_numeros_acceso));
		}
	}

	// LLAMADA POR CALLBACK

	
	private void placeCallback(String numeroDestino, String mascara)
	{
		// Asks the server to call back. It needs a network and shows a progress dialog before
		// starting CallbackTask. While another request is running, it only shows a toast.
		NativeLog.printLog("\n[AccionLlamar] nuevo_callback(destino:<"+numeroDestino+">, mascara:<"+mascara+">)");
		final Activity activity = (Activity) context;

		if(CallHelper.isNetworkConnected(context))
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

			if(CallHelper.canSeePrices(context) && prefs.getBoolean("mostrar_coste", false))
				new PriceFetchTask().execute(numeroDestino);

			// onPreExecute runs on the thread that calls execute(), before execute() returns, so a
			// second tap right after this one already sees the flag set.
			if(!this.requestInProgress)
			{
				this.progressDialog = ProgressDialog.show(
					activity,
					context.getResources().getString(R.string.espere),
					context.getResources().getString(R.string.estableciendo_llamada)
				);
				
				new CallbackTask().execute(numeroDestino, mascara);
			} 
			else
			{
				Toast.makeText(context,context.getResources().getString(R.string.peticion_encurso),Toast.LENGTH_LONG).show();
				NativeLog.printLog("\n[AccionLlamar] ERROR: Habia una peticion en curso");
			}
		} 
		else
		{
			NativeLog.printLog("\n[AccionLlamar] ERROR: No hay conexion a internet");
			Toast.makeText(context,context.getResources().getString(R.string.sin_conexion),Toast.LENGTH_LONG).show();
		}
	}	

	// AQUÍ EFECTIVAMENTE SE LLAMA!!!
	
	private void dispatchCall(String destination, String mascara) 
	{
		// Cleans the destination, stores it and the app version in fields, then follows the stored
		// route code for its number type. Each of the three blocks is a separate if, so a code
		// other than "1", "2" or "3" places no call. For example, a mobile number with
		// "tel_moviles" = "2" goes to placeSystemCall.
		NativeLog.printLog("\n[AccionLlamar] nuevo_efectuar_llamada(destino: <"+destination+">, mascara: <"+mascara+">)");

		// Keeps only the text after the first comma, so "912345678,612345678" becomes "612345678".
		if(destination.indexOf(',') >= 0)
		{
			NativeLog.printLog("\n[AccionLlamar] encuentra coma");
			destination = destination.substring(destination.indexOf(',') + 1);
			NativeLog.printLog("\n[AccionLlamar] cambia destino porque encontro una coma" + destination);
		}

		// Removes the detection marker and everything before it, so "***612345678" becomes
		// "612345678".
		if(destination.contains(detectionPrefix))
		{
			NativeLog.printLog("\n[AccionLlamar] encuentra asteriscos");
			destination = destination.substring(destination.indexOf(detectionPrefix) + detectionPrefix.length());
			NativeLog.printLog("\n[AccionLlamar] cambia destino porque encontro *** " + destination);
		}

		// Tipo de telefono:
		String type = routePhone(destination);
		// With nothing stored, each type uses "1", the service path.
		String fijos = appPrefs.getString("tel_fijos", "1");
		String moviles = appPrefs.getString("tel_moviles", "1");
		String inteligentes = appPrefs.getString("tel_inteligentes", "1");
		String internacionales = appPrefs.getString("tel_internacionales", "1");
		this.destination = destination;

		try
		{
			// If the package lookup fails, appVersion keeps its earlier value, which is null on
			// the first call.
			appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName + "_" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		}
		catch(PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		boolean callback = this.loginPrefs.getBoolean("callback", false);

		if((type.contentEquals("fijos") && fijos.contentEquals("1")) || (type.contentEquals("moviles") && moviles.contentEquals("1")) ||
		   (type.contentEquals("red_inteligente") && inteligentes.contentEquals("1")) || (type.contentEquals("internacionales") && internacionales.contentEquals("1")))
		{
			if(callback)
				this.placeCallback(destination, mascara);
			else
				this.placeTelefacilCall(destination, mascara);
		}

		if((type.contentEquals("fijos") && fijos.contentEquals("2")) || (type.contentEquals("moviles") && moviles.contentEquals("2")) ||
		   (type.contentEquals("red_inteligente") && inteligentes.contentEquals("2")) || (type.contentEquals("internacionales") && internacionales.contentEquals("2")))
		{
			this.placeSystemCall(destination);
		}

		if((type.contentEquals("fijos") && fijos.contentEquals("3")) || (type.contentEquals("moviles") && moviles.contentEquals("3")) ||
		   (type.contentEquals("red_inteligente") && inteligentes.contentEquals("3")) || (type.contentEquals("internacionales") && internacionales.contentEquals("3")))
		{
			this.askRoute(destination, mascara);
		}
	}

	/**
	 * Shows an error dialog with a title, the given text and only an accept button. If the
	 * inflater service is missing, nothing is shown. It is inflated with no parent, so the
	 * builder's view is its only container.
	 */
	void showWarning(String cadena)
	{
		NativeLog.printLog("\n[AccionLlamar] mostrar_advertencia() ");
		LayoutInflater L = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if(L != null)
		{
			View layout = L.inflate(R.layout.dialogo_error,null);
			Button cancelar = layout.findViewById(R.id.cancelar);
			Button aceptar = layout.findViewById(R.id.aceptar);
			TextView mensaje_error = layout.findViewById(R.id.mensaje_error);
			TextView titulo_error = layout.findViewById(R.id.titulo_error);

			if(titulo_error != null)
				titulo_error.setText(this.context.getString(R.string.atencion));

			if(mensaje_error != null)
				mensaje_error.setText(cadena);

			cancelar.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					errorDialog.dismiss();
				}

			});

			// The cancel button is wired up but hidden, so accept is the only way to close the
			// dialog from its own buttons.
			cancelar.setVisibility(View.GONE);	
			aceptar.setOnClickListener(new View.OnClickListener()
			{

				public void onClick(View v) 
				{
					errorDialog.dismiss();
				}

			});

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setView(layout);
			errorDialog = builder.create();
			errorDialog.show();
		}
	}

	/**
	 * Entry point for a call. Every path ends in either a dialog, a refusal, or dispatchCall with
	 * the mask or with "".
	 */
	void startCall(final String destination_number, String mascara) 
	{		
		NativeLog.printLog("\n[AccionLlamar] nuevo_llamar(destino:<" + destination_number + ">, mascara:<" + mascara + ">)");
		
		// While refreshing is true, every call is refused.
		if(CallHelper.refreshing){
			NativeLog.printLog("\n[AccionLlamar] No puede llamar porque esta refrescando los accesos o haciendo un TOP 10");						
			Toast.makeText(context, this.context.getString(R.string.no_puede_llamar), Toast.LENGTH_LONG).show();
			return;
		}
		
		int alternativa = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("usar_api_llamador", "1"));
		SharedPreferences sp = context.getSharedPreferences("login", Context.MODE_PRIVATE);
		// 1 is the default and means ask. 2 is written when a remembered switch is accepted, and 3
		// when it is rejected; askChangeMask writes both.
		int cambiarMascara = sp.getInt("cambiar_mascara", 1);
        boolean callback = sp.getBoolean("callback", false);

        // When the route is neither HTTP-only nor callback, code 2 shows an error and other codes
        // continue without the mask. A listed mask equal to the current one continues without it.
        // A listed mask that differs asks on 1, is sent on 2, and is dropped on 3. An unlisted
        // mask shows an error on 2 and is dropped otherwise.
        if(mascara != null && mascara.length() > 0)
        {
        	// El sistema no esta configurado para que solo mande por Internet y no por callback.
        	if(alternativa != 2 && !callback)
        	{
        		if(cambiarMascara == 2)                				
        		{
        			showMaskError(destination_number, mascara, this.context.getString(R.string.metodo_incorrecto));
					return;
        		}
        		else 
        			NativeLog.printLog("\n[AccionLlamar] No tiene el envio solo por internet");

        	}
        	else if(CallHelper.isInMask(mascara))
        	{
        		// The match ignores case, so "ABC" and "abc" count as the current mask and nothing
        		// is changed.
        		if(CallHelper.currentMask.equalsIgnoreCase(mascara))
        		{
        			NativeLog.printLog("\n[AccionLlamar] Coincide con la mascara acual no la mando");
        		}
        		else
        		{
        			if(cambiarMascara == 1)
        			{
        				askChangeMask(destination_number, mascara);
    					return;
        			}
        			
        			else if (cambiarMascara == 2)
        			{
        				dispatchCall(destination_number, mascara);
        				return;
        			}
        		}
        	}
        	else if(cambiarMascara == 2)
    		{
    			showMaskError(destination_number, mascara, this.context.getString(R.string.mascara_no_esta_listado));
				return;
    		}
        	else
    			NativeLog.printLog("\n[AccionLlamar] La mascara no esta en el listado");        		
        } 
        else
			NativeLog.printLog("\n[AccionLlamar] No especifica mascara, continuamos el camino");

		// Every path that reaches this line sends no mask.
		dispatchCall(destination_number, "");
	}

	
	/**
	 * Takes {destination, mask}, sends one GET request with URL-encoded credentials, and returns
	 * the body with each line ended by "\n". Any exception clears requestInProgress and returns
	 * "0".
	 */
	private class CallbackTask extends AsyncTask<String, Void, String> 
	{

		@Override 
		protected String doInBackground(String... pn) 
		{
			try
			{
				boolean grabar = CallHelper.isRecordingCall(context);

				String r = "";
				String principal = URLEncoder.encode(CallHelper.getUser(context), "UTF-8");
				String pin = URLEncoder.encode(CallHelper.getPin(context), "UTF-8");
				String ani = URLEncoder.encode(CallHelper.getPhone(context), "UTF-8");
				String destino = "";
				String origen = "";
				String url = "";
				String mask = "";

				destino = URLEncoder.encode(pn[0], "UTF-8");
				mask = URLEncoder.encode(pn[1], "UTF-8");

				// An empty mask is sent as "buscar" so the parameter is never blank.
				if(mask.length() == 0)
					mask = "buscar";

				prefs = PreferenceManager.getDefaultSharedPreferences(context);

				// An origin value of 10 selects the first host; any other value selects the
				// second.
				if(CallHelper.getOrigin(context) == 10)
					origen =  "https://cgi.callservice.example/cgi-bin/telefacil2/telefacil_m_webcall?";
				else
					origen = "https://scgi.callservice.example/cgi-bin/telefacil2/telefacil_m_webcall?";

				// The two URLs differ only in the trailing recording parameter.
				if(grabar)
					url = origen+"source=android&version="+appVersion+"&principal="+principal+"&pin="+pin+"&llamante="+ani+"&llamado="+destino+"&mascara="+mask+"&app=llamada&grabar=1";
				else
					url = origen+"source=android&version="+appVersion+"&principal="+principal+"&pin="+pin+"&llamante="+ani+"&llamado="+destino+"&mascara="+mask+"&app=llamada";

	            // The logged URL has the encoded pin replaced with asterisks.
	            NativeLog.printLog("\n[AccionLlamar] URL:" + url.replace("&pin=" + pin, "&pin=****"));	            
	            final URL u = new URL(url);	            
	            final HttpURLConnection conn = (HttpURLConnection) u.openConnection();

	            // The read timeout is 10 s and the connect timeout 15 s. Hitting either raises an
	            // IOException, which goes to the "0" result below.
	            conn.setReadTimeout(10000 /*milliseconds*/);
	            conn.setConnectTimeout(15000 /* milliseconds */);
	            conn.setRequestMethod("GET");
	            conn.setDoInput(true);
	            conn.connect();
	            r = "";

                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String inputLine;
                                
                // A body "1\nOK" comes back as "1\nOK\n".
                while((inputLine = in.readLine()) != null)                            	                            	
                {
					NativeLog.printLog("\n[AccionLlamar] linea " + inputLine);						
					r = r.concat(inputLine + "\n");

				}
				
				in.close();					
                return r;
			}catch(ProtocolException ex)
			{
				NativeLog.printLog("\n[AccionLlamar] ProtocolException Error 1");						
				// A failed request returns "0"; onPostExecute splits it into ["0"], finds status 0
				// with no second line, and shows "Error".
				requestInProgress = false;
				ex.printStackTrace();
			}catch(IOException ex)
			{
				NativeLog.printLog("\n[AccionLlamar] IOException Error 2");						
				requestInProgress = false;
				ex.printStackTrace();
				
			}catch(Exception ex)
			{
				requestInProgress = false;
				ex.printStackTrace();
			}

			return "0";
		}

		@Override
		protected void onPreExecute() 
		{			
			// A cancelled task never reaches onPostExecute, and requestInProgress stays false so a
			// later request can start.
			if(!CallHelper.isNetworkConnected(context))
			{
				showNoConnection();
				this.cancel(true);
			} 
			else
				requestInProgress = true;
		}

		@Override
		protected void onPostExecute(String result) 
		{
			NativeLog.printLog("\n[AccionLlamar] RESULTADO "+ result + " length:" + result.length());
			// The flag is cleared before the result is read, so a new request can start even when
			// this one failed.
			requestInProgress = false;
			progressDialog.dismiss();

			// Only an empty body from the server leads here; exceptions already produce "0".
			if(result.length() == 0) 
			{
				Toast.makeText(context, context.getString(R.string.error_pedir_callback), Toast.LENGTH_SHORT).show();
				return;
			}

			// The first line is the numeric status: 1 success, -1 too short, 0 error with the
			// message on the second line. Any other status shows nothing. A first line that is not
			// a number counts as 0.
			String[] key_val = result.split("\n");
			// For example, "-1\n" gives -1 and the "too short" toast, and "1\nOK\n" gives 1 and
			// the success path.
			int status = key_val[0].matches("-?\\d+") ? Integer.parseInt(key_val[0]) : 0;
	
			String msg;

			if(status == 1) 
			{
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
				// On success the user can either have the app exit or get a notice that the
				// callback is coming.
				Boolean cerrarAplicacion = sp.getBoolean("cerrar_app", false);

				if(cerrarAplicacion)
				{
					NativeLog.printLog("\n[AccionLlamar] Cierra la app nombreactividad:" + ((Activity)context).getLocalClassName());

					Salida.exitApplication(context);
				}
				else
				{
					NativeLog.printLog("\n[AccionLlamar] No quiere que la app se cierre");
					NativeLog.printLog("\n[AccionLlamar] El resultado es:" + result);
					new AlertaUsuario(context, context.getString(R.string.mensaje_callback), 5).mostrar_alerta();
				}
			}
			else
			{
				// For status 0 the server's second line becomes the toast text.
				if(status == -1) 
					msg = context.getResources().getString(R.string.demasiado_corto);
				else if(status == 0)
				{
					if(key_val.length > 1)
						msg = key_val[1];
					else
						msg = "Error";
				}
				else 
					return;
				
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}
		}

	}
	
	/**
	 * Fetches a cost string for the destination and shows it as a long toast. It returns null on
	 * any exception; an empty body is only logged.
	 */
	private final class PriceFetchTask extends AsyncTask<String, Boolean, String>
	{
		String url = "";

		@Override
		protected String doInBackground(String... params) 
		{
        	publishProgress(true);			        	
        	
			try
			{
				String destino = params[0];
				NativeLog.printLog("\n[AccionLlamar] pedimos precios al destino " + destino);						

				String principal = URLEncoder.encode(CallHelper.getUser(context), "UTF-8");
				String pin = URLEncoder.encode(CallHelper.getPin(context), "UTF-8");				
				String ani = URLEncoder.encode(CallHelper.getPhone(context), "UTF-8");
				String version = CallHelper.getAppVersion(context);							
							
				// The same origin value of 10 that CallbackTask checks chooses the host here.
				url = (CallHelper.getOrigin(context) == 10) ? "https://cgi.callservice.example/cgi-bin/telefacil2/apiactivar?principal=" : "https://scgi.callservice.example/cgi-bin/telefacil2/apiactivar?principal=";	
				// The version string is added as raw query text, unlike the encoded credentials
				// and destination.
				url += principal + "&pin=" + pin + "&ani=" + ani + "&accion=precios&source=android&" + version + "&telefono=" + URLEncoder.encode(destino, "UTF-8");
				NativeLog.printLog("\n[AccionLlamar] getURL = " + url.replace("&pin=" + pin, "&pin=****"));

	            StringBuilder sb = new StringBuilder();
	            URL urL = new URL(url);
	            HttpURLConnection urlConnection = (HttpURLConnection)urL.openConnection();
	            urlConnection.setRequestMethod("GET");	            
	            BufferedReader rd = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
	            String line;	            
	            
	            // Lines are joined with no separator, so a multi-line reply becomes a single toast
	            // line.
	            while((line = rd.readLine()) != null)
	                sb.append(line);	            
	            
	            rd.close();	            
				return sb.toString();
			} 
			catch(Exception ex) 
			{
				ex.printStackTrace();
			}

			return null;
		}

		protected void onPostExecute(String result) 
		{
			// null means the request failed with an exception, while "" means the server replied
			// with an empty body; both are only logged.
			if(result != null) 
			{
				if(result.length() != 0)
				{
					NativeLog.printLog("\n[AccionLlamar] coste " + result);						
					Toast.makeText(context, result, Toast.LENGTH_LONG).show();
				} 
				else
					NativeLog.printLog("\n[AccionLlamar] No tiene permiso para precios o hubo un error");						

			} 
			else
				NativeLog.printLog("\n[AccionLlamar] algun problema al pedir el coste result == null");						
		}

	}
}
