package app.log;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import es.dorsatia.android_ayuda.Depuracion;

import java.util.Map;

/**
 *  Clase Activity para la visualización de datos de cara a la depuración.
 * Desde aqui se inician opciones de depuración avanzadas y se muestra el nonce.
 */
public abstract class SupportActivity extends AppCompatActivity {
	/**
	 * Reloaded from the "login" file each time a code is checked and each time the menu is
	 * prepared.
	 */
	SharedPreferences prefs;

	/**
	 * El ONCE entregado al entrar a la actividad.
	 */
	String nonce = "";
	
	/**
	 * El texto introducido por el usuario.
	 */
	String inputCode = "";
	
	/**
	 * Campo que muestra el nonce.
	 */
	EditText nonceView = null;
	
	/**
	 * Campo donde teclea el usuario
	 */
	EditText inputView = null;
	
	/**
	 * Nombre de la aplicación que se está depurando
	 */
	String appName = "";

	
	/**
	 *  Comprueba que el codigo introducido por el usuario es correcto.
	 * Si lo es, inicia la depuración.
	 * 
	 * @param v el botón pulsado
     */
	private void checkInputCode(View v) {
		// This is the same "login" file that onPrepareOptionsMenu reads "opciones_avanzadas" from,
		// so the toggle below changes what the menu shows.
		prefs = getSharedPreferences("login", MODE_PRIVATE);

		// Recupera del textedit la clave introducida
	    inputView = findViewById(ViewIds.codeInput);
	    // If the field is not found, inputCode keeps its previous value, which is "" on the first
	    // check and so leads to the empty-code message.
	    if (inputView != null)
	   	   inputCode = inputView.getText().toString();

   	   // Stays emptyCode only for empty input, since every non-empty path either returns or
   	   // switches to wrongCode.
   	   int msgId = StringRes.emptyCode;
	   // y compara con el cálculo hecho al principio en funcion de ella
		if (inputCode.length() > 0) {
			// "*7790001*" Esta claveno se genera desde el nonce, sino que la generamos nosotros directamente
			if (inputCode.equalsIgnoreCase("*7790001*")) {
				SharedPreferences.Editor editor = prefs.edit();
				NativeLog.printLog("\n[SoporteActivity] era la clave especial");

				// Each use of this code flips the flag: unset or false becomes true, and true
				// becomes false.
				if (prefs.getBoolean("opciones_avanzadas", false)) {
					NativeLog.printLog("\n[SoporteActivity] DESACTIVA OPCIONES AVANZADAS");
					String msg = getResources().getString(StringRes.advancedOptions) + " " + getResources().getString(StringRes.disabled);
					Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
					editor.putBoolean("opciones_avanzadas", false);
				} else {
					NativeLog.printLog("\n[SoporteActivity] ACTIVA OPCIONES AVANZADAS");
					String msg = getResources().getString(StringRes.advancedOptions) + " " + getResources().getString(StringRes.enabled);
					Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
					editor.putBoolean("opciones_avanzadas", true);
				}
				// apply() writes in the background, and the screen closes without waiting for the
				// write.
				editor.apply();
				closeScreen();
				return;
			} else if (inputCode.equalsIgnoreCase("*7790002*")) {
				showNoHiddenOptions();
				String msg = getResources().getString(StringRes.hiddenOptions);
				Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
				closeScreen();
				return;
			} else if (inputCode.equalsIgnoreCase("*7790003*")) {
				NativeLog.printLog("\n[SoporteActivity] Mandamos toda la configuracion de la app");

				//Send configuration and current status automatically
				String config = getConfigDump();
				String model = Build.MODEL;
				String version = Build.VERSION.RELEASE;
				NativeLog.registerMac(config);
				NativeLog.printLog("Version android " + version + "  modelo " + model);
				sendCurrentConfig();

				String msg = getResources().getString(StringRes.configSent);
				Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();

				closeScreen();
				return;
			}

			// Only non-empty input that matched none of the three fixed codes gets here, compared
			// case-insensitively. A result of exactly 1 is accepted, and any other value counts as
			// a wrong code.
			if (NativeLog.checkResponse(nonce, inputCode) == 1) {
				String config = getConfigDump();
				String model = Build.MODEL;
				String version = Build.VERSION.RELEASE;
				NativeLog.registerMac(config);

				// The limit from native code is stored under "debuggeando" unchanged, and this
				// activity never reads it back.
				int limit = NativeLog.getDebugLimit();

				NativeLog.printLog("\n[SoporteActivity] DEBUGGEANDO " + limit);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("debuggeando", limit);
				editor.apply();

				NativeLog.printLog("\n[SoporteActivity] Inicia la depuracion " + this.appName + " Acmesoft modelo " +
						model + " version " + version);
				String msg = getResources().getString(StringRes.debugging) + " " + getResources().getString(StringRes.started);
				Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();

				closeScreen();
				return;
			} else {
				msgId = StringRes.wrongCode;
			}
		}

		// Reached only for empty or rejected input, and the screen stays open so the user can try
		// again.
		Toast.makeText(this, getString(msgId), Toast.LENGTH_SHORT).show();
	}
	
	
	/**
	 * Copia el propio nonce en el contenido del portapapeles, para que el usuario
	 * le pueda enviar el código rápidamente.
	 * 
	 * @param v el botón pulsado
	 */
	private void copyNonceToClipboard(View v) {
		// Copia portapapeles para facilitar envío de id al usuario
		ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);	            	
		// Copies the text shown in the field, which onCreate set to the nonce.
		ClipData clip = ClipData.newPlainText("id", nonceView.getText());
	    clipboard.setPrimaryClip(clip);

		Toast.makeText(this, getString(StringRes.copied), Toast.LENGTH_SHORT).show();
	}


	/**
	 * Opciones ocultas de la app; por defecto no hay ninguna definida
	 */
	public void showNoHiddenOptions() {
		NativeLog.printLog("\n[SoporteActivity] Esta app no ha definido opciones ocultas");
	}


	/**
	 * Cierra la pantalla de configuracion
	 */
	public void closeScreen() {
		finish();
	}


	/**
	 * Manda al log toda la configuración guardada de la app
	 */
	public void sendCurrentConfig() {
		NativeLog.printLog("[CONFIGURACION_ACTUAL] mandar_configuracion_actual()");

		// The "login" file is dumped first and then the default preferences, each value through
		// toString().
		Map<String, ?> keys = getSharedPreferences("login", MODE_PRIVATE).getAll();

		for(Map.Entry<String, ?> entry : keys.entrySet()) {
			NativeLog.printLog("[CONFIGURACION_ACTUAL]" + entry.getKey() + ": " + entry.getValue().toString());
		}

		keys = PreferenceManager.getDefaultSharedPreferences(this).getAll();

		for(Map.Entry<String, ?> entry : keys.entrySet()) {
			NativeLog.printLog("[CONFIGURACION_ACTUAL]" + entry.getKey() + ": " + entry.getValue().toString());
		}

	}


	// Botón Home/Up de la barra: cierra la pantalla
	@Override
	public Intent getSupportParentActivityIntent() {
		finish();

        return null;
    }


	
	// El método de abajo se llama cuando se pulsa el botón atrás
	@Override
    public void onBackPressed() {
		// Back finishes the activity, so a later visit starts with no saved state and gets a new
		// nonce.
		finish();
    }

	/**
	 *
	 *  Información de la app; se muestra en el diálogo de información
	 *  y se registra al iniciar la depuración.
	 *
	 * @return el texto con la información
	 */
	protected abstract String getConfigDump();


	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    	//  Check if it's night mode (settings setup by user at that time)
		SharedPreferences savedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		boolean modoOscuro = savedPrefs.getBoolean("modo_oscuro", false);

		NativeLog.printLog("\n[SoporteActivity] modo_oscuro " + modoOscuro);

		// Set before setContentView so the layout is inflated with the chosen theme.
		setTheme(modoOscuro ? TextRes.darkTheme : TextRes.lightTheme);
        
        // Comprueba si hay un nonce en la variable persistente que guarda el estado 
        // y si no manda generar uno nuevo y mostrarlo en el activity
        if (savedInstanceState == null) {
    		// Se genera uno nuevo si no hay estado guardado
        	nonce = NativeLog.generateNonce();
    		NativeLog.printLog("\n[SoporteActivity] No hay nonce guardado");
        }
        else {
    		NativeLog.printLog("\n[SoporteActivity] recuperamos el nonce anterior ");
        	// Restoring keeps the nonce the same when the activity is recreated, for example on
        	// rotation, so a response already computed for it still passes checkResponse.
        	nonce = savedInstanceState.getString("nonce");
        }
                
        // Muestra el layout con el nonce normal
        setContentView(LayoutRes.supportLayout);
        setTitle(StringRes.supportTitle);
        
        // Puts arrow to go back
	    ActionBar supportActionBar = this.getSupportActionBar();
	    if (supportActionBar != null) {
	    	 supportActionBar.setDisplayHomeAsUpEnabled(true);
	    }
       
        // Inicializa el código a mostrar poniendo el once generado
	    EditText txtView = findViewById(ViewIds.nonceText);
	    nonceView = txtView;
	    if (txtView != null) {
			// TYPE_NULL keeps the soft keyboard from editing the nonce while the text stays
			// visible for copying.
			txtView.setInputType(InputType.TYPE_NULL);
	        // Y copia el texto en el campo
	        txtView.setText(nonce);
	    }
	        
	    // Recupera la app asociada a esta actividad si la hubiese
		Bundle extras = getIntent().getExtras();
		// Without extras appName stays "", and if the extras lack "app" it becomes null.
		if (extras != null)
			appName = extras.getString("app");
        
	    // Configura el botón que comprueba el código introducido
		Button btnDecrypt = findViewById(ViewIds.checkButton);
	    if (btnDecrypt != null) {
			btnDecrypt.setOnClickListener(v -> checkInputCode(v));
	    }
	    
	    // Configura el botón para copiar al clipboard el nonce actual
	    ImageButton imgNonceBtn = findViewById(ViewIds.copyButton);
	    if (imgNonceBtn != null) {
			imgNonceBtn.setOnClickListener(v -> copyNonceToClipboard(v));
	    }
    }

    
    // Sobreescribimos el menu tal como lo muestra
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		NativeLog.printLog("\n[SoporteActivity] LA APP ES " + appName);
		
         // Inflate the menu; this adds items to the action bar if it is present.
         getMenuInflater().inflate(DialogRes.supportMenu, menu);
         
         return true;
    }


	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Handle item selection
		if (item.getItemId() == ViewIds.appInfoItem) { // Mostramos la info de la app actual
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			String deviceInfo = getConfigDump();
			builder.setMessage(deviceInfo).setTitle("");
			AlertDialog alert = builder.create();
			alert.show();
		}
		else if (item.getItemId() == ViewIds.debugItem) { 			// Inicia depuración
			Intent appActivity = new Intent(this, Depuracion.class);
			appActivity.putExtra("app", appName);

			startActivity(appActivity);
		}
		else if (item.getItemId() == ViewIds.sendConfigItem) { 			// Send configuration
			sendCurrentConfig();
		}

		// Handled items still fall through to super, and its result is returned.
		return super.onOptionsItemSelected(item);
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Oculta la primera opción del menú si no están activas las opciones avanzadas
		prefs = getSharedPreferences("login", MODE_PRIVATE);
		if (!prefs.getBoolean("opciones_avanzadas", false)) {
			// This relies on the advanced item being at index 0 of supportMenu. It is hidden
			// whenever the flag is false or unset.
			menu.getItem(0).setVisible(false);
		}

		return true;
	}


	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Paired with the restore in onCreate, which reads the same "nonce" key.
		savedInstanceState.putString("nonce", nonce);

		super.onSaveInstanceState(savedInstanceState);
	}
}
