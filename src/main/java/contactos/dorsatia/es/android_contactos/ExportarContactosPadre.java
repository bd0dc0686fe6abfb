/*
 * Lets the user send every device contact that has a phone number to a remote contacts service,
 * optionally into a named group. onCreate applies a theme from a preference and builds a heading
 * from the ContactsHelper account fields. It also shows a notice if an earlier export set the
 * "ya_exportados" flag. The export button counts contacts and opens a confirmation dialog.
 * Confirming starts a thread that writes all vCards into one file with getVCF and then runs
 * HttpVcardUpload, which may create the group, posts the file and reports the server's reply in a
 * toast.
 */
package contactos.dorsatia.es.android_contactos;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import es.dorsatia.android_ayuda.manda_printf;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class ExportarContactosPadre extends AppCompatActivity {
    /**
     * Prefixed to every log line; the leading newline starts each message on its own line.
     */
    final String TAG = "\n[ExportarContactosPadre] ";
    /**
     * File in the app's internal files directory: getVCF overwrites it and HttpVcardUpload reads
     * it and sends this name as the upload part's filename.
     */
    String fichero = "fichero_vcard.csv";
    /**
     * One dialog, created in onCreate and reused by every export: shown on confirmation, retitled
     * by onProgressUpdate, dismissed when the task finishes or fails.
     */
    ProgressDialog progreso;
    /**
     * Kept as a field so the button listeners, which run after show(), can dismiss the dialog they
     * belong to.
     */
    AlertDialog aviso_exportar;
    /**
     * Group name typed by the user; its text is read only when the copy button is pressed and is
     * passed as the task's single parameter.
     */
    EditText grupo_destino = null;
    /**
     * When checked, an empty group name is rejected before anything is exported.
     */
    CheckBox quiere_grupo;

        //Diálogos
    AlertDialog aviso_exportados;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme choice lives in the default preferences, while the export flag lives in the
        // separate "login" file.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        boolean b = prefs.getBoolean("modo_oscuro", false);
        manda_printf.manda_printf(TAG+"modo_oscuro "+b);

        // setTheme has to run before setContentView so the layout is inflated with the chosen
        // theme.
        if (b) setTheme(es.dorsatia.android_ayuda.R.style.Tema_Dark_simple);
        else setTheme(es.dorsatia.android_ayuda.R.style.Tema_Light_simple);
        setContentView(R.layout.exportar_contactos);

        manda_printf.manda_printf(TAG+"El usuario actual es: "+ContactsHelper.user);
        // Created once here so that the confirm listener and the upload task share the same
        // dialog.
        progreso = new ProgressDialog(ExportarContactosPadre.this);

        ActionBar actionBar = getSupportActionBar();
        // The up arrow leads to getSupportParentActivityIntent, which closes this screen.
        if(actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        quiere_grupo = findViewById(R.id.quiere_grupo);

        this.setTitle(getResources().getString(R.string.c_exportar_contactos));

        // Shows the "already exported" notice on opening whenever the flag saved by onPostExecute
        // is true.
        comprobar_si_ha_exportado();

        Button exportar = findViewById(R.id.exportar);
        if(exportar != null) {
            exportar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The count is taken at click time, so the dialog reflects the contacts
                    // present when the user presses export.
                    pedir_confirmacion(obtener_numero_contactos(), ContactsHelper.user);
                }
            });
        }

        // Base text to which the account label below is appended before it is shown in the
        // heading.
        String aux_app = getResources().getString(R.string.c_texto_exportacion);

        // Appends an account label. For "voip", accountType values other than 0, 1 and 2 add
        // nothing; for other apps, a negative value picks the third label.
        if(ContactsHelper.callType.equalsIgnoreCase("voip")) {
            if (ContactsHelper.accountType == 0) {
                aux_app += " Nexovoz";
            }
            else if (ContactsHelper.accountType == 1) {
                aux_app = aux_app + " Telefácil" + " " + getResources().getString(R.string.donde_tiene_numero) + " " + ContactsHelper.user;
            }
            else if(ContactsHelper.accountType==2){
                aux_app = aux_app+" Mi Oficina Web"+" "+getResources().getString(R.string.donde_tiene_numero)+" "+ContactsHelper.user;
            }
        }
        else{
            if(ContactsHelper.accountType==0){
               aux_app+=" Telefácil";
            }
            else if(ContactsHelper.accountType>0){
                aux_app=aux_app+" Mi Oficina Web";
            }
            else{
                aux_app+=" Nexovoz";
            }

        }


        TextView texto = findViewById(R.id.titulo);
        if(texto != null) {
            texto.setText(aux_app);
        }

        // Only read inside the copy-button listener, so this lookup finishes before any click can
        // need it.
        grupo_destino = findViewById(R.id.grupo_destino);

    }

    /**
     * Builds the file that the upload sends: for each contact with a phone number, sorted by
     * display name, it reads that contact's vCard and appends it to the file. Runs on the worker
     * thread from the confirm click, before HttpVcardUpload reads the same file. If the file
     * cannot be opened, the vCards are still read but nothing is written. A failure on one contact
     * is logged and the loop moves on.
     */
    public void getVCF(){

        // Same selection as obtener_numero_contactos, so the number shown in the confirmation
        // matches the contacts read here.
        String selection= ContactsContract.Contacts.HAS_PHONE_NUMBER+" = ?";
        String[] selectionArgs=new String[]{"1"};
        Cursor c = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                null, selection, selectionArgs, ContactsContract.Contacts.DISPLAY_NAME+" COLLATE LOCALIZED ASC");


        if(c!=null) {

            boolean hay_contactos = c.moveToFirst();
            String path_fichero=getFilesDir().getAbsolutePath() + File.separator + fichero;
            FileOutputStream salida = null;
            try {
                // append=false truncates the file, so each export starts from an empty file.
                salida = new FileOutputStream(path_fichero, false);
            } catch (Exception e) {
                e.printStackTrace();
                manda_printf.manda_printf(TAG+getString(R.string.error_generar_vcard));
            }
            // Sin contactos el cursor queda vacío y no hay nada que leer
            if (hay_contactos) {
                do {
                    String lookupKey = c.getString(c.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                    // Appending the lookup key to CONTENT_VCARD_URI addresses a single contact's
                    // vCard.
                    Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);
                    AssetFileDescriptor fd;
                    try {
                        fd = getContentResolver().openAssetFileDescriptor(uri, "r");
                        if (fd != null) {
                            FileInputStream fis = fd.createInputStream();
                            // The declared length may be unknown (-1) and a read may return less,
                            // so the vCard is read to the end of the stream.
                            ByteArrayOutputStream leido = new ByteArrayOutputStream();
                            byte[] buf = new byte[1024];
                            int leidos;
                            while((leidos=fis.read(buf))>0) leido.write(buf,0,leidos);
                            manda_printf.manda_printf(TAG+"leidos "+leido.size());
                            // toString decodes with the platform default charset and getBytes
                            // encodes with the same, so the bytes written match those read.
                            String vcard = leido.toString();
                            if(salida!=null){
                                salida.write(vcard.getBytes());
                            }
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                } while (c.moveToNext());
            }
            c.close();



        }
        else{
            manda_printf.manda_printf(TAG+"el cursor phones era nulo");
        }

    }

    /**
     * Up navigation finishes the activity; returning null means no parent activity is started.
     */
    @Override
    public Intent getSupportParentActivityIntent() {
        finish();
        return null;
    }

    /**
     * Builds and shows the confirmation dialog from the alerta_exportar layout, with num and
     * username placed in the warning text. The copy button checks the group name, shows progress
     * and starts the export; the cancel button only closes the dialog.
     */
    public void pedir_confirmacion(int num, final String username){

        LayoutInflater inflaterr = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout=null;

        if(inflaterr!=null){
            layout=inflaterr.inflate(R.layout.alerta_exportar,findViewById(R.id.root));
        }

        // If the layout cannot be inflated, no dialog is shown and nothing is exported.
        if(layout==null)return;

        Button bcopiar = layout.findViewById(R.id.copiar);
        bcopiar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                manda_printf.manda_printf(TAG+"SI QUIERE COPIAR");

                // Dismissed before the group check, so after an empty-name toast the user has to
                // press export again.
                aviso_exportar.dismiss();

                // Read even when the checkbox is unchecked; the task decides whether to create a
                // group from this text alone.
                final String grupo = grupo_destino.getText().toString();

                if(quiere_grupo!=null&&quiere_grupo.isChecked()){
                    if(grupo.length()==0){
                        Toast.makeText(ExportarContactosPadre.this, R.string.c_sin_nombre_grupo, Toast.LENGTH_LONG).show();
                        return;
                    }

                    progreso.setMessage(getResources().getString(R.string.c_creando_grupo));
                }
                else{
                    progreso.setMessage(getResources().getString(R.string.c_exportando_contactos));
                }

                progreso.show();

                // getVCF does blocking provider and file I/O, so it runs off the UI thread. The
                // upload task starts only after getVCF returns, so it reads a finished file.
                Thread t = new Thread(){
                    public void run(){
                        getVCF();
                        new HttpVcardUpload().execute(grupo);
                    }
                };
                t.start();

            }
        });




        Button bcancelar=layout.findViewById(R.id.cancelar);
        bcancelar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                manda_printf.manda_printf(TAG+"NOO QUIERE COPIAR");
                aviso_exportar.dismiss();
            }
        });

        TextView texto_aviso = layout.findViewById(R.id.texto_aviso);
        // The second format argument changes with the account kind: "voip" accounts get the
        // number-account wording, all others the generic account wording.
        if(ContactsHelper.callType.equalsIgnoreCase("voip"))
            texto_aviso.setText(ExportarContactosPadre.this.getString(R.string.aviso_exportar,num,ExportarContactosPadre.this.getString(R.string.cuenta_del_numero),username));
        else
            texto_aviso.setText(ExportarContactosPadre.this.getString(R.string.aviso_exportar,num,ExportarContactosPadre.this.getString(R.string.su_cuenta),username));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout);
        // Stored in the field before show(), so the listeners set above can dismiss it.
        aviso_exportar = builder.create();

        aviso_exportar.show();

    }

    /**
     * Returns how many contacts have at least one phone number, or 0 when the provider returns no
     * cursor.
     */
    int obtener_numero_contactos(){
        String selection= ContactsContract.Contacts.HAS_PHONE_NUMBER+" = ?";
        String[] selectionArgs=new String[]{"1"};
        Cursor c = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                null, selection, selectionArgs, ContactsContract.Contacts.DISPLAY_NAME+" COLLATE LOCALIZED ASC");

        int aux=0;
        if(c!=null) {
            aux = c.getCount();
            c.close();
        }
        else{
            manda_printf.manda_printf(TAG+"el cursor phones era nulo");
        }

        manda_printf.manda_printf(TAG+"Hay "+aux+" contactos");

        return aux;
    }

    /**
     * Reads the flag that onPostExecute saves in the "login" preferences after a reply with error
     * 0.
     */
    void comprobar_si_ha_exportado(){

        SharedPreferences prefs = getSharedPreferences("login", Context.MODE_PRIVATE);
        boolean ya_exportados = prefs.getBoolean("ya_exportados", false);

        if(ya_exportados)
            mostrar_aviso_ya_exportados();
        else
            manda_printf.manda_printf(TAG+"parece que no ha exportado todavia");

    }

    /**
     * Reuses the confirmation layout as an information dialog: the cancel button is hidden and the
     * copy button only dismisses it.
     */
    public void mostrar_aviso_ya_exportados(){

        manda_printf.manda_printf(TAG+"mostrar_aviso_ya_exportados");

        LayoutInflater inflaterr = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout=null;

        if(inflaterr!=null){
            layout=inflaterr.inflate(R.layout.alerta_exportar,findViewById(R.id.root));
        }

        if(layout==null)return;

        Button bcopiar = layout.findViewById(R.id.copiar);
        bcopiar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                manda_printf.manda_printf(TAG+"ACEPTA EL AVISO");
                aviso_exportados.dismiss();
            }
        });

        Button bcancelar=layout.findViewById(R.id.cancelar);
        bcancelar.setVisibility(View.GONE);

        TextView texto_aviso = layout.findViewById(R.id.texto_aviso);
        texto_aviso.setText(ExportarContactosPadre.this.getString(R.string.aviso_ya_exportado));


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout);
        aviso_exportados = builder.create();
        aviso_exportados.show();

    }

    /**
     * Runs the network part of the export, with params[0] as the group name. doInBackground
     * optionally creates the group with a GET to get its id, then POSTs credentials, action,
     * source, the optional group id and the vCard file as a multipart body. It returns the reply
     * body, or null on any failure. onPostExecute parses that reply on the UI thread.
     */
    final public class HttpVcardUpload extends AsyncTask<String, String, String> {

        URL connectURL;
        int total_datos;
        /**
         * Stays empty unless the group-creation reply has error 0 and a gid tag; only a non-empty
         * id adds the "grupo" part to the upload.
         */
        String grupo_id = "";
        @Override
        protected String doInBackground(String... params) {

            // pedir_confirmacion always passes exactly one string, possibly empty; an empty name
            // skips group creation.
            final String grupo = params[0];
            String path_fichero=getFilesDir().getAbsolutePath() + File.separator + fichero;


            try {

                if(grupo.length()>0){



                    // The host depends on whether serverNumber is 10, and the credential names on
                    // whether callType is "voip" (usuario_voip/password_voip) or not
                    // (principal/pin). For example, a "voip" account with serverNumber 3 gets the
                    // second host with the voip parameter names.
                    String HttpURL=ContactsHelper.callType.equals("voip")? ContactsHelper.serverNumber==10?"https://cgi.contactos-api.example/cgi-bin/telefacil2/apicontactos2?usuario_voip="+ContactsHelper.user+"&password_voip="+ContactsHelper.password+"&source=android":
                            "https://scgi.contactos-api.example/cgi-bin/telefacil2/apicontactos2?usuario_voip="+ContactsHelper.user+"&password_voip="+ContactsHelper.password+"&source=android":
                             ContactsHelper.serverNumber==10?"https://cgi.contactos-api.example/cgi-bin/telefacil2/apicontactos2?principal="+ContactsHelper.user+"&pin="+ContactsHelper.password+"&source=android":
                             "https://scgi.contactos-api.example/cgi-bin/telefacil2/apicontactos2?principal="+ContactsHelper.user+"&pin="+ContactsHelper.password+"&source=android";


                    // The name is URL-encoded as UTF-8, so "Mi grupo" is sent as "Mi+grupo".
                    HttpURL+="&accion=insertar_grupo&grupo="+ URLEncoder.encode(grupo, "utf-8");

                    // Sin la consulta, que lleva las credenciales
                    manda_printf.manda_printf(TAG+"PETICION = "+HttpURL.substring(0, HttpURL.indexOf('?')));


                    StringBuilder sb = new StringBuilder();

                    HttpURLConnection urlConnection = (HttpURLConnection) new URL(HttpURL).openConnection();
                    urlConnection.setRequestMethod("GET");
                    BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                    String line;
                    while ((line = in.readLine()) != null) sb.append(line);

                    in.close();

                    manda_printf.manda_printf(TAG+"RESPUES");
                    String res = sb.toString();

                    // The reply is scanned with indexOf for the first occurrence of each tag, not
                    // parsed as XML; an empty reply leaves grupo_id empty.
                    if(res.length()>0){

                        int ini_error = res.indexOf("<error>");
                        int fin_error = res.indexOf("</error>");

                        if(ini_error>=0 && fin_error>=0){

                            // 7 is the length of "<error>", so the substring starts after the tag:
                            // "<error>0</error>" yields "0".
                            ini_error+=7;
                            String error_resp = res.substring(ini_error,fin_error);

                            // A non-zero error shows the server message on the UI thread and
                            // leaves grupo_id empty, so the contacts are still uploaded, without a
                            // group.
                            if(!error_resp.equalsIgnoreCase("0")){

                                int ini_msgerr = res.indexOf("<msgerr>");
                                int fin_msgerr = res.indexOf("</msgerr>");
                                String msg_error;

                                if(ini_msgerr>=0 && fin_msgerr>=0){
                                    // 8 skips the "<msgerr>" tag itself.
                                    ini_msgerr+=8;
                                    msg_error=res.substring(ini_msgerr, fin_msgerr);
                                }
                                else {
                                    manda_printf.manda_printf(TAG + "no devuelve tag msgerr");
                                    msg_error="";
                                }

                                final String toast_msg=msg_error;
                                ExportarContactosPadre.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(ExportarContactosPadre.this,toast_msg, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }

                            else {

                                int ini_gid = res.indexOf("<gid>");
                                int fin_gid = res.indexOf("</gid>");

                                if(ini_gid>=0 && fin_gid>=0){
                                    // 5 skips the "<gid>" tag itself.
                                    ini_gid+=5;
                                    grupo_id=res.substring(ini_gid, fin_gid);
                                }
                                else {
                                    manda_printf.manda_printf(TAG + "no devuelve tag <gid>");
                                    grupo_id="";
                                }
                            }
                        }
                        else{
                            manda_printf.manda_printf(TAG+"No devuelve tag error");
                        }
                    }
                    manda_printf.manda_printf(TAG+"El gid es: "+grupo_id);

                }


                // The new message reaches the dialog through onProgressUpdate on the UI thread.
                publishProgress(ExportarContactosPadre.this.getResources().getString(R.string.c_exportando_contactos));

                manda_printf.manda_printf(TAG+"usuario: "+ContactsHelper.user+"  fichero:"+fichero);

                try {
                    // Set up HttpMultipartForm
                    if(ContactsHelper.serverNumber==10)
                        this.connectURL = new URL("https://cgi.contactos-api.example/cgi-bin/telefacil2/apicontactos2");
                    else
                        this.connectURL = new URL("https://scgi.contactos-api.example/cgi-bin/telefacil2/apicontactos2");

                    manda_printf.manda_printf(TAG + "url:" + connectURL);

                    HttpURLConnection conn = (HttpURLConnection) connectURL.openConnection();

                    FileInputStream fis = new FileInputStream(path_fichero);

                    // The same boundary marks every part: each part opens with "--" + boundary +
                    // CRLF, and the body ends with "--" + boundary + "--".
                    String boundary = "*****";
                    String Divider = "--";
                    String CRLF = "\r\n";

                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setUseCaches(false);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Connection", "Keep-Alive");
                    conn.setRequestProperty("Content-Type", "text/plain; boundary=" + boundary);

                    // Parts are written in this order: user, password, accion=importar,
                    // source=android, an optional grupo, and then the file.
                    DataOutputStream dos = new DataOutputStream(conn.getOutputStream());

                    dos.writeBytes(Divider + boundary + CRLF);

                    if(ContactsHelper.callType.equalsIgnoreCase("voip"))
                        dos.writeBytes("Content-Disposition: form-data; name=\"usuario_voip\"" + CRLF);
                    else
                        dos.writeBytes("Content-Disposition: form-data; name=\"principal\"" + CRLF);

                    // The empty line ends the part's headers; the value follows it.
                    dos.writeBytes(CRLF);
                    dos.writeBytes(ContactsHelper.user);
                    dos.writeBytes(CRLF);

                    // password
                    dos.writeBytes(Divider + boundary + CRLF);
                    if(ContactsHelper.callType.equalsIgnoreCase("voip"))
                        dos.writeBytes("Content-Disposition: form-data; name=\"password_voip\"" + CRLF);
                    else
                        dos.writeBytes("Content-Disposition: form-data; name=\"pin\"" + CRLF);

                    dos.writeBytes(CRLF);
                    dos.writeBytes(ContactsHelper.password);
                    dos.writeBytes(CRLF);

                    // accion
                    dos.writeBytes(Divider + boundary + CRLF);
                    dos.writeBytes("Content-Disposition: form-data; name=\"accion\"" + CRLF);
                    dos.writeBytes(CRLF);
                    dos.writeBytes("importar");
                    dos.writeBytes(CRLF);


                    dos.writeBytes(Divider + boundary + CRLF);
                    dos.writeBytes("Content-Disposition: form-data; name=\"source\"" + CRLF);
                    dos.writeBytes(CRLF);
                    dos.writeBytes("android");
                    dos.writeBytes(CRLF);

                    // Opens the next part: the grupo part if an id was obtained, otherwise the
                    // file part.
                    dos.writeBytes(Divider + boundary + CRLF);

                    manda_printf.manda_printf(TAG+"grupo : "+grupo);

                    if(grupo_id!=null&&grupo_id.length()>0){
                        dos.writeBytes("Content-Disposition: form-data; name=\"grupo\"" + CRLF);
                        dos.writeBytes(CRLF);
                        dos.writeBytes(grupo_id);
                        dos.writeBytes(CRLF);
                        // Closes the group part and opens the file part that follows.
                        dos.writeBytes(Divider + boundary + CRLF);
                    }

                    dos.writeBytes("Content-Disposition: form-data; name=\"fichero_vcard\";filename=\""+ fichero +"\""+ CRLF);
                    dos.writeBytes(CRLF);
                    dos.writeBytes("Content-Type:image/png" + CRLF + CRLF);

                    // available() on a FileInputStream gives the bytes left in the file and drives
                    // the chunk sizes. For a 2500-byte file the reads are 1024, 1024 and 452; then
                    // bufferSize becomes 0, read returns 0 and the loop ends. An empty file sends
                    // an empty part.
                    int bytesAvailable = fis.available();

                    manda_printf.manda_printf(TAG + "bytesavailables:" + bytesAvailable);

                    total_datos = bytesAvailable;
                    int maxBufferSize = 1024;
                    int bufferSize = Math.min(bytesAvailable, maxBufferSize);
                    byte[] buffer = new byte[bufferSize];
                    int bytesRead = fis.read(buffer, 0, bufferSize);

                    while (bytesRead > 0) {

                        dos.write(buffer, 0, bufferSize);
                        bytesAvailable = fis.available();
                        bufferSize = Math.min(bytesAvailable, maxBufferSize);
                        bytesRead = fis.read(buffer, 0, bufferSize);

                    }

                    dos.writeBytes(CRLF);

                    // The closing delimiter, with trailing dashes, ends the multipart body.
                    dos.writeBytes(Divider + boundary + Divider + CRLF);

                    fis.close();
                    // dos.size() counts all bytes written through this stream, logged as the
                    // request size.
                    int tamano_peticion=dos.size();
                    manda_printf.manda_printf(TAG + "El tamano de la peticion:" + tamano_peticion);
                    dos.flush();
                    dos.close();
                    // Blocks until the server answers. The code is only logged; for an error
                    // status getInputStream throws an IOException, which the catch below turns
                    // into null.
                    int serverResponseCode = conn.getResponseCode();

                    manda_printf.manda_printf(TAG + "Resultado del envio => " + String.valueOf(serverResponseCode));

                    InputStream is = conn.getInputStream();
                    BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                    String line;
                    StringBuilder response = new StringBuilder();
                    while ((line = rd.readLine()) != null) {
                        response.append(line);
                    }

                    // Reply lines are joined without newlines; onPostExecute searches this string
                    // for its tags.
                    return response.toString();


                } catch (MalformedURLException ex) {
                    // On failure the progress dialog is dismissed and null is returned, so
                    // onPostExecute returns without a toast.
                    manda_printf.manda_printf(TAG + "URL error: " + ex.getMessage());
                progreso.dismiss();
                    return null;
                } catch (IOException ioe) {
                    manda_printf.manda_printf(TAG + "IO error: " + ioe.getMessage());
                progreso.dismiss();
                    return null;
                }


            }catch (Exception e){
                // Catches failures of the group-creation request and the encoding, which also end
                // with a null result.
                e.printStackTrace();
                progreso.dismiss();
            }

            return null;
        }

        /**
         * Runs on the UI thread for each publishProgress call; only the first value is used.
         */
        protected void onProgressUpdate(String... progress) {
            progreso.setMessage(progress[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // The dialog is dismissed on every result. null means the failure was already logged,
            // so no toast is shown.
            progreso.dismiss();
            if(result==null)return;
            String toast_msgr="Proceso terminado con errores";

            // inicializo variables para parsear la respuesta
            int ini_msgerr, fin_msgerr;

            // empezamos a parser
            int ini_error = result.indexOf("<error>");
            int fin_error = result.indexOf("</error>");

            if(ini_error>=0 && fin_error>=0){

                ini_error+=7;
                String error_resp = result.substring(ini_error,fin_error);

                if(!error_resp.equalsIgnoreCase("0")){

                     ini_msgerr = result.indexOf("<msgerr>");
                     fin_msgerr = result.indexOf("</msgerr>");

                    if(ini_msgerr>=0 && fin_msgerr>=0){
                        ini_msgerr+=8;
                        toast_msgr=result.substring(ini_msgerr, fin_msgerr);
                    }
                    else {
                        manda_printf.manda_printf(TAG + "no devuelve tag msgerr");
                        toast_msgr="";
                    }
                }
                else{

                    int ini_insercion = result.indexOf("<inserciones>");
                    int fin_insercion = result.indexOf("</inserciones>");

                    // The flag is saved whenever error is 0, even if the inserciones tag is
                    // missing, so the next visit shows the "already exported" notice.
                    SharedPreferences prefs = getSharedPreferences("login", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("ya_exportados", true);
                    editor.apply();

                    if(ini_insercion>=0 && fin_insercion>=0){
                        // 13 is the length of "<inserciones>". A reply
                        // "<error>0</error><inserciones>42</inserciones>" yields the copied text,
                        // "42", and the contacts word.
                        ini_insercion+=13;
                         toast_msgr = getResources().getString(R.string.c_copiados)+" "+result.substring(ini_insercion, fin_insercion)+" "+getResources().getString(R.string.c_contactos);
                    }
                    else {
                        manda_printf.manda_printf(TAG + "no devuelve tag inserciones");
                         toast_msgr="";
                    }
                }
            }
            else{
                manda_printf.manda_printf(TAG+"No devuelve tag error");
            }

            // An empty message, caused by a missing msgerr or inserciones tag, falls back to the
            // default text; a reply without an error tag keeps the default too.
            final String toast2=toast_msgr.length()==0?"Proceso terminado con errores":toast_msgr;


            // onPostExecute already runs on the UI thread, so runOnUiThread runs the Runnable at
            // once.
            ExportarContactosPadre.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ExportarContactosPadre.this,toast2, Toast.LENGTH_LONG).show();
                }
            });

        }
    }
}
