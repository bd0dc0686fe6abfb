/*
 * Base login activity that either shows the signed-in user with a logout button or a username and
 * password form. The actual login and data wiping are left to subclasses through operaciones_login
 * and borrar_datos. onCreate takes the theme from the "modo_oscuro" preference and picks the
 * layout from the "usuario" intent extra. Back and Up finish with RESULT_OK only when a saved user
 * is present. descargar_imagen_usuario starts a background task that fetches the user's data,
 * extracts a contacto_id element, then saves that contact's photo as foto_usuario.png in the app's
 * files directory. version goes into both request URLs as it stands, so the caller sets it before
 * starting the download.
 */
package es.dorsatia.android_ayuda;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public abstract class RegistroPadre extends AppCompatActivity
{
    /**
     * Begins with a newline, so every log line built as TAG plus text starts on a fresh line.
     */
    static final String TAG = "\n[RegistroPadre] ";

    public EditText usuario;
    public EditText contrasena;
    Button login;
    /**
     * Whether the password field currently shows plain text; the eye button flips it and it starts
     * false to match the masked field.
     */
    boolean apreto_mostrar = false;
    /**
     * Username from the "usuario" extra; it stays null without that extra and decides both the
     * layout and the result sent back.
     */
    String usuario_guardado;
    AlertDialog seguro_salir;
    public String version; // La version de la app tiene que mandarla quien la usa
    /**
     * Theme resource id for the logout dialog; it stays 0 until guardar_estilo is called.
     */
    int estilo; // el estilo seleccionado

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        manda_printf.manda_printf(TAG + "oncreate()");
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); // que no se abra el teclado automaticamente

        boolean modo_oscuro = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("modo_oscuro", false);
        manda_printf.manda_printf(TAG + "modo_oscuro "+modo_oscuro);
        // The theme is applied before setContentView so the inflated layout uses it.
        if (modo_oscuro) {
            setTheme(R.style.Tema_Dark_simple);
        }
        else {
            setTheme(R.style.Tema_Light_simple);
        }
        setContentView(R.layout.registro_generico);
        setTitle(R.string.acceso);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            usuario_guardado = extras.getString("usuario");
            manda_printf.manda_printf(TAG + "usuario_guardado "+usuario_guardado);
            // With a saved username the signed-in layout replaces the form and onCreate returns
            // early, so usuario, contrasena and login stay null in this mode.
            if (null != usuario_guardado) {
                setContentView(R.layout.ya_registrado_generico);
                TextView usuario_reg = findViewById(R.id.usuario_reg);
                if (null != usuario_reg) {
                    usuario_reg.setText(usuario_guardado);
                }
                Button cerrar_sesion = findViewById(R.id.cerrar_sesion);
                // Below API 21 the logout button gets its red background set directly.
                if (Build.VERSION.SDK_INT < 21) { // para poner el color
                    cerrar_sesion.setBackgroundColor(ContextCompat.getColor(
                            RegistroPadre.this, R.color.rojo_logout));
                }
                cerrar_sesion.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        manda_printf.manda_printf(TAG + "Quiere cerrar sesion");
                        advertencia_salir();
                    }
                });
                ActionBar actionBar = getSupportActionBar();
                if (null != actionBar) {
                    // Up is enabled only here, which is why getSupportParentActivityIntent can
                    // assume usuario_guardado is non-null.
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
                return; // ya esta registrado
            }
        }

        usuario = findViewById(R.id.usuario);
        contrasena = findViewById(R.id.contrasena);

        // para ver si es tablet
        int screenSize =
                getResources().getConfiguration().screenLayout &
                        Configuration.SCREENLAYOUT_SIZE_MASK;

        // The masked size is compared numerically: small, normal and large (and undefined, 0) are
        // below xlarge and get locked to portrait, while xlarge tablets may rotate.
        if (screenSize < Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // quiere ver la clave
        final ImageButton ver_contrasena = findViewById(R.id.ver_contrasena);
        ver_contrasena.setOnClickListener(new View.OnClickListener() { // ver o no ver la clave
            public void onClick(View v) {
                // A null transformation shows the text in clear; the selected state lets the
                // button's drawable show which mode is active.
                if (!apreto_mostrar) {
                    apreto_mostrar = true;
                    contrasena.setTransformationMethod(null);
                    ver_contrasena.setSelected(true);
                } else {
                    apreto_mostrar = false;
                    ver_contrasena.setSelected(false);
                    contrasena.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });
        login = findViewById(R.id.registrarse); // loguearse o registrarse
        login.setOnClickListener (new View.OnClickListener() {
            public void onClick(View en_lugar) {
                // The raw field texts go to the subclass first; the keyboard is then hidden
                // through the focused view's window token, and stays up if nothing has focus.
                operaciones_login(usuario.getText().toString(), contrasena.getText().toString());
                View view = getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (null != imm) {
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }
            }
        });
        usuario = findViewById(R.id.usuario);
        contrasena = findViewById(R.id.contrasena);
        // A fresh masking transformation makes the field start hidden, consistent with
        // apreto_mostrar being false.
        contrasena.setTransformationMethod(new PasswordTransformationMethod());
        ActionBar actionBar = getSupportActionBar(); // boton de atras
        if (null != actionBar) {
            // No Up arrow on the form, so leaving it goes through onBackPressed.
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
        manda_printf.manda_printf(TAG + getApplicationName(this));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) { // el usuario ha seleccionado una accion concreta
        if (item.getItemId() == R.id.msoporte) {
            startActivity(new Intent(this, es.dorsatia.llamada.Soporte.class));
            return true;
        }
        else if (item.getItemId() == R.id.mcomentarios) { // quiere enviar un comentario
            String app = getApplicationName(this);
            // indexOf returns -1 when absent and 0 at the start, so the suffix is added unless one
            // of the two words appears after the first character; a label containing neither, for
            // example, gets a space and the suffix appended.
            if (app.indexOf("Ejemplocom") <= 0 && app.indexOf("Reloj") <= 0) {
                app += " Ejemplocom";
            }
            Intent intent = new Intent(this, Comentarios.class);
            intent.putExtra("app", app);
            intent.putExtra("plataforma",1700);
            // The username is only forwarded when the signed-in layout is showing.
            if (usuario_guardado != null) {
                intent.putExtra("usuario", usuario_guardado);
            }
            startActivity(intent);
            return true;
        }
        // Returning false for other items, including the home arrow, lets AppCompat handle them,
        // and Up then reaches getSupportParentActivityIntent.
        return false; // no hay un menu
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) { // a crear el menu de la actionbar
        getMenuInflater().inflate(R.menu.menu_registro, menu);
        return true;
    }

    @Override
    public Intent getSupportParentActivityIntent() { // la activity padre a la que debe regresar
        manda_printf.manda_printf(TAG + "getSupportParentActivityIntent");
        // The result tells the caller whether a user is still signed in; returning null after
        // finish means no parent activity is launched.
        if (usuario_guardado.length() > 0) { // estaba registrado
            manda_printf.manda_printf(TAG + "getSupportParentActivityIntent() registrado");
            setResult(RESULT_OK, null);
        }
        else {
            manda_printf.manda_printf(TAG + "getSupportParentActivityIntent() No registrado");
            setResult(RESULT_CANCELED, null);
        }
        finish();
        return null;
    }

    void advertencia_salir() { // para advertir antes de borrar los datos
        ContextThemeWrapper cw = new ContextThemeWrapper( this, estilo );
        seguro_salir = new AlertDialog.Builder(cw)
                .setTitle(getString(R.string.atencion))
                .setMessage(getString(R.string.advertencia_salir))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                { // si quiere salir, borramos los datos
                    public void onClick(DialogInterface dialog, int whichButton) {
                        manda_printf.manda_printf(TAG+"Si quiere salir, borramos los datos");
                        // The subclass wipes the stored data, then Up is disabled so
                        // getSupportParentActivityIntent is no longer reached from this screen.
                        borrar_datos();
                        ActionBar actionbar = getSupportActionBar();
                        if (null != actionbar) {
                            actionbar.setDisplayHomeAsUpEnabled(false);
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                { // no quiere salir
                    public void onClick(DialogInterface dialog, int whichButton) {
                        manda_printf.manda_printf(TAG+"No quiere salir");
                    }
                })
                .show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() { // el boton de atras
        manda_printf.manda_printf(TAG+"onBackPressed");
        // Unlike the Up path, this checks for null because Back is also possible from the login
        // form, where no username was passed.
        if (usuario_guardado != null && usuario_guardado.length() > 0) {
            setResult(RESULT_OK, null);
        }
        else {
            setResult(RESULT_CANCELED, null);
        }
        finish();
    }

    protected abstract void borrar_datos();
    protected abstract void operaciones_login(String usuario, String contrasena);

    public static  String getApplicationName(Context context) { // el nombre de la aplicacion
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // A labelRes of 0 means the label was given as literal text, so nonLocalizedLabel is used;
        // otherwise the string resource is resolved.
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    public void guardar_estilo(int estilo) {
        this.estilo = estilo;
    }
    // para descargar la imagen
    public void descargar_imagen_usuario(String usuario, String contrasena) {
        manda_printf.manda_printf(TAG+"PEDIMOS LOS DATOS DEL USUARIO");
        // The download only starts when an "@" appears after the first character: "ana@x" has
        // index 3 and is fetched, while "@x" (index 0) or a name without "@" (-1) is skipped.
        if (usuario.indexOf("@") > 0) {
            // The argument order matches the indices read in doInBackground: user, password,
            // version.
            new PedirDatosUsuario().execute(usuario, contrasena, version); // pide los datos en un hilo secundario
        }
        else {
            manda_printf.manda_printf(TAG+"No pedimos la imagen porque no se registro como usuario");
        }
    }

    // codifica un valor para ponerlo en la url
    static String codificar(String valor) {
        try {
            // UTF-8 is always supported, so the fallback that returns the raw value is not
            // expected to run.
            return URLEncoder.encode(valor, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return valor;
        }
    }

    private class PedirDatosUsuario extends AsyncTask<String, Boolean, String> {
        String usuario;
        String contrasena;
        String version;

        protected String doInBackground(String... login) { // pide los datos del usuario en un hilo secundario
            usuario = login[0];
            contrasena = login[1];
            version = login[2];
            try {
                // With an empty user or password no request is made and the task returns null.
                if (usuario.length() > 0 && contrasena.length() > 0) {
                    String protocolo = "https";
                    String direccion = "cgi.ejemplocom.example";
                    String url = protocolo + "://" + direccion; // la url
                    url += "/cgi-bin/telefacil2/apiusuarios?source=android&version="+version+"&principal="+codificar(usuario)+"&pass="+codificar(contrasena);
                    // The logged URL replaces the encoded password segment so the password does
                    // not appear in the log.
                    manda_printf.manda_printf(TAG+"url:"+url.replace("&pass="+codificar(contrasena), "&pass=***"));
                    StringBuilder result = new StringBuilder();
                    try {
                        HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
                        urlConnection.setRequestMethod("GET");
                        // The whole body is read line by line, with a newline re-added after each
                        // line.
                        BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            result.append(line);
                            result.append("\n");
                        }
                        reader.close();
                        String id_contacto = "";
                        String tag = "contacto_id";
                        int pos = result.indexOf("<"+tag+">");             // lee el <tag>
                        if (pos >= 0) {                                                    // lo ha encontrado
                            int hasta = result.indexOf("</"+tag+">");     // y su valor
                            if (hasta > 0) {                                               // lo ha encontrado
                                // The value starts after the opening tag, whose length is the tag
                                // name plus 2 for the angle brackets; for
                                // "<contacto_id>42</contacto_id>", pos is 0, the start is 13 and
                                // hasta is 15, giving "42".
                                id_contacto = result.substring(pos+tag.length()+2, hasta); // cogemos su valor
                            }
                        }
                        manda_printf.manda_printf(TAG+"El contacto id es <"+id_contacto+">");
                        // If the tag was missing, the id is still empty here; the photo request
                        // runs synchronously on this same background thread before the body is
                        // returned.
                        descargar_imagen(id_contacto); // descargamos la imagen en un hilo secundario
                        return result.toString(); // todo ha ido bien
                    } catch (IOException e) { // no hay conexion
                        // A connection or read failure falls through to the final return of null.
                        e.printStackTrace();
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return null; // ha fallado algo
        }
        private void descargar_imagen(String id_contacto) {
            manda_printf.manda_printf(TAG+"descargar_imagen hilo:"+Thread.currentThread().getName());
            String protocolo = "https";
            String direccion = "scgi.ejemplocom.example";
            String url = protocolo + "://" + direccion; // la url
            url += "/cgi-bin/telefacil2/apicontactos2?source=android&version="+version+"&principal="+codificar(usuario)+"&pass="+codificar(contrasena)+"&accion=bajar_foto&id="+id_contacto;
            try {
                HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
                urlConnection.setRequestMethod("GET");
                String fichero_actualizar = "";
                manda_printf.manda_printf(TAG+"URL descarga imagen "+url.replace("&pass="+codificar(contrasena), "&pass=***"));
                InputStream is = urlConnection.getInputStream();
                manda_printf.manda_printf(TAG+"tamano de la imagen "+urlConnection.getContentLength());
                // getContentLength gives -1 when the length is unknown, so both unknown-length and
                // empty replies are treated as having no photo and their text is only logged.
                if (urlConnection.getContentLength() <= 0) { // no tiene contenido
                    manda_printf.manda_printf(TAG+"No tiene imagen");
                    String line;
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    while ((line = reader.readLine()) != null) { // lee una linea
                        manda_printf.manda_printf(TAG+line); // la muestra
                    }
                    reader.close();
                }
                else {
                    FileOutputStream fos = null;
                    try {
                        // Each download overwrites the same file; if opening it fails, fos stays
                        // null and the image bytes are never read.
                        fichero_actualizar = getFilesDir() + File.separator + "foto_usuario.png";
                        manda_printf.manda_printf(TAG+"fichero a actualizar "+fichero_actualizar);
                        fos = new FileOutputStream(fichero_actualizar);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    byte[] buffer = new byte[1024];
                    int len;
                    if (fos != null) {
                        // The copy loop uses 1 KB chunks until read returns -1 at end of stream.
                        while ((len = is.read(buffer)) != -1) {
                            fos.write(buffer, 0, len);
                        }
                    }
                }
                urlConnection.disconnect();
            } catch (Exception e) { // no hay conexion
                e.printStackTrace();
            }
        }
    }
}
