/*
 * Drives preregistration: startRegistration opens RegistroActivity, and on success the call method
 * is preset from tipo_metodo_llamada before MetodosLlamada opens with origen preregistro and
 * accion informacion. A cancel at either step finishes this screen with no result, and success at
 * the end finishes it with RESULT_OK.
 */
package es.dorsatia.llamada;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;

import app.log.NativeLog;
import app.log.RegistrationActivity;

public class PreRegistro extends RegistrationActivity
{
	/**
	 * Both launchers are registered as field initialisers, before the activity starts, as the
	 * result API requires; this callback uses metodosLauncher, which is set by the time any result
	 * arrives.
	 */
	ActivityResultLauncher<Intent> registroLauncher = registerForActivityResult(
		new ActivityResultContracts.StartActivityForResult(),
		new ActivityResultCallback<ActivityResult>() {
			@Override
			public void onActivityResult(ActivityResult result)
			{
				if (result.getResultCode() == RESULT_CANCELED)
				{
					// Cancelado
					finish();
				}
				else if (result.getResultCode() == RESULT_OK)
				{
					SharedPreferences s = getSharedPreferences("login", MODE_PRIVATE);
					String tipo_metodo = s.getString("tipo_metodo_llamada", "libre");
					switch (tipo_metodo)
					{
						// Unlisted types are scanned for a number: the text after the first space
						// with every non-digit removed. For example, forzar acceso 91 23 gives
						// 9123; with no digits nothing is set, and without a space the whole
						// string is scanned.
						default:
						{
							String n_acceso = tipo_metodo.substring(tipo_metodo.indexOf(" ") + 1).replaceAll("\\D+","");
							if (n_acceso.length() > 0)
							{
								CallHelper.setAccessNumber(PreRegistro.this, n_acceso);
							}
						}
						break;

						case "libre":
						{
							SharedPreferences.Editor ed = s.edit();
							// libre stores callback directly instead of going through CallHelper.
							ed.putInt("metodo_llamada", 2); // Callback
							ed.apply();
						}
						break;

						case "sugerir callback":
						case "forzar callback":
						{
							CallHelper.switchToCallback(PreRegistro.this);
						}
						break;

						case "sugerir accesos aleatorios":
						case "forzar accesos aleatorios":
						{
							CallHelper.setAccessNumber(PreRegistro.this, "");
						}
						break;
					}
					Intent i = new Intent(PreRegistro.this, MetodosLlamada.class).putExtra("origen", "preregistro");
					NativeLog.printLog(logPrefix + "Abre los metodos de llamada desde preregistro tipo_metodo_llamada=" + tipo_metodo);
					// accion informacion sends MetodosLlamada to its information layout rather
					// than the selection one.
					i.putExtra("accion", "informacion");
					metodosLauncher.launch(i);
				}
			}
		}
	);

	ActivityResultLauncher<Intent> metodosLauncher = registerForActivityResult(
		new ActivityResultContracts.StartActivityForResult(),
		result -> onMetodosResult(result)
	);

	/**
	 * A cancelled return ends here without a result; OK is passed up to whoever started this
	 * screen.
	 */
	private void onMetodosResult(ActivityResult result)
	{
		if (result.getResultCode() == RESULT_CANCELED)
		{
			finish();
		}
		else if (result.getResultCode() == RESULT_OK)
		{
			NativeLog.printLog(logPrefix+"VUELVE DE LOS METODOS, TERMINOOOOOOO");
			setResult(RESULT_OK);
			finish();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		ActionBar ab = getSupportActionBar();
		if (ab != null)
			ab.setDisplayHomeAsUpEnabled(true);
	}	

	@Override
	public void startRegistration(String origen, String accion)
	{
		// RegistroActivity always receives origen preregistro, whatever arguments are passed in.
		Intent i = new Intent(this, RegistroActivity.class)
			.putExtra("origen", "preregistro");
		registroLauncher.launch(i);
	}		

	public void closeScreen()
	{
		finish();
	}
	
	@Override
	public Intent getSupportParentActivityIntent()
	{
		closeScreen();
		return null;
	}

	static
	{
		// Loads the native library when the class is initialised.
		System.loadLibrary("llamada");
	}
	static String logPrefix = "\n[PreRegistro] ";
}
