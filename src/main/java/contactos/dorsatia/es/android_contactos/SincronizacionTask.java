/*
 * Runs one contact-server operation off the UI thread. doInBackground builds a GET URL from the
 * credentials and the operation name, then reads the reply. For "listar" it either merges server
 * changes into the saved contact file (normal sync) or, in presync mode, replaces that file and
 * downloads thumbnails. onPostExecute reads the returned string and reports through delegate. The
 * caller must set contexto, delegate, usuario, pin, directorio_imagenes, fichero_contactos,
 * cuenta, modificado_anterior and presincro before execute(), because the background code reads
 * them directly; the helpers share absolutepath, and fichero_imagen keeps every image path inside
 * the images directory.
 */
package contactos.dorsatia.es.android_contactos;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;

import es.dorsatia.android_ayuda.manda_printf;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

class SincronizacionTask extends AsyncTask<String, String, String> {
	/**
	 * Log prefix; the leading newline puts each message on its own line in the log.
	 */
	static String TAG="\n[SincronizacionTask]";
	/**
	 * Kept from params[0] so onPostExecute, which only receives the result string, can branch on
	 * the same operation.
	 */
	private String operacion;
	/**
	 * Set at the start of doInBackground, so the helpers are only meaningful after that point.
	 */
	private String absolutepath;
    //Se usa en el caso de que demos de alta un contacto
    String imagen_local;
    /**
     * Receives every result, status text and list update; it is used without null checks, so it
     * must be set before execute().
     */
    AsyncResponse delegate = null;
    Context contexto = null;
    /**
     * Passed back with every delegate call so the receiver can tell which account the update
     * belongs to.
     */
    int cuenta;
    /**
     * When true, "listar" shows and saves the full server list and fetches images instead of
     * merging changes.
     */
    boolean presincro;
    /**
     * Parsed with Integer.parseInt and compared against contact timestamps, so it must hold an
     * integer string; otherwise the outer catch turns the run into a null result.
     */
    String modificado_anterior;
    String directorio_imagenes;
    String fichero_contactos;
    String usuario;
    String pin;
    /**
     * Allows at most four image-download threads inside descargar_imagen at once; the other
     * threads block in acquire until a permit is released.
     */
    private Semaphore control_imagenes = new Semaphore(4);
    /**
     * Value 10 selects the first of the two server hosts and any other value the second; it is
     * also passed on to PhotoUploadTask as serverNumber.
     */
    int bd=0;

    /**
     * Realiza la operacion indicada contra el servidor de contactos si hay conexion a internet
     * @param params String[0] Indica la operacion a realizar(listar, insertar, modificar, eliminar, descargar_imagen, eliminar_foto, asignar_grupo_id, quitar_grupo_id)
     *               String[1] parametros que se anaden a la llamada
     *               String[2] grupo (si se pasan 3 parametros)
     *               String[3] url de la imagen a descargar (si se pasan 4 parametros)
     */
    @Override
    protected String doInBackground(String... params) {
        // Only filled when exactly four params are passed, which is the descargar_imagen case.
        String url_imagen="";
        absolutepath = contexto.getFilesDir().getAbsolutePath();
        operacion = params[0];
        // Read outside the try, so params must have at least two elements or the task fails before
        // any network check.
        String operacion_get = params[1];

        String gid = "";
        // Three params supply a group id; with four, gid stays empty and only the image URL is
        // taken.
        if (params.length==3){
            gid = params[2];
        }
        if (params.length==4){
            url_imagen= params[3];
        }

        try {
            // Without a connection the task only posts a status text and falls through to return
            // null, which onPostExecute reports as "sin_conexion".
            if (isNetworkAvailable()){
                String getURL = "";
                String direccion="";
                // The "voip" app sends usuario_voip/password_voip, any other app sends
                // principal/pin; both values are URL-encoded as UTF-8 and source=android is always
                // appended.
                if(ComunSubmoduloContactos.app.equals("voip")){
                    if(bd==10) {
                        direccion = "https://cgi.contactos.example/cgi-bin/telefacil2/apicontactos2?usuario_voip=";
                    }else{
                        direccion="https://scgi.contactos.example/cgi-bin/telefacil2/apicontactos2?usuario_voip=";
                    }
                    getURL = direccion + URLEncoder.encode(usuario, "UTF-8") + "&password_voip=" + URLEncoder.encode(pin, "UTF-8") + "&source=android";

                }
                else{
                    if(bd==10) {
                        direccion = "https://cgi.contactos.example/cgi-bin/telefacil2/apicontactos2?principal=";
                    }else{
                        direccion="https://scgi.contactos.example/cgi-bin/telefacil2/apicontactos2?principal=";
                    }
                    getURL = direccion+ URLEncoder.encode(usuario, "UTF-8")+"&pin="+URLEncoder.encode(pin, "UTF-8")+"&source=android";
                }
                // For listar, operacion_get is appended raw, so it must bring its own leading "&";
                // for example gid "7" and "&a=b" give "...&accion=listar&grupo=7&a=b".
                if (operacion.equalsIgnoreCase("listar")){
                    //operacion
                    if(gid.length()>0)
                        getURL+="&accion=listar&grupo="+gid;
                    else
                        getURL+="&accion=listar";
                    if(operacion_get!=null && operacion_get.length()>0)
                        getURL+=operacion_get;

                }
                else{
                    // operacion_get must already be an encoded query string; it is appended after
                    // "&" without further encoding.
                    if (operacion.equalsIgnoreCase("insertar")){
                        getURL+="&accion=insertar&"+operacion_get;
                    }
                    else{
                        // The client operation "modificar" is sent to the server as
                        // accion=actualizar.
                        if (operacion.equalsIgnoreCase("modificar")){
                            getURL+="&accion=actualizar&"+operacion_get;
                        }
                        else{
                            if (operacion.equalsIgnoreCase("eliminar")){
                                getURL+="&accion=eliminar&id="+operacion_get;
                            }
                            else{
                                // Image download skips the server GET entirely: params[3] is the
                                // image URL, operacion_get the file name (contact id), and the
                                // task result is "".
                                if (operacion.equalsIgnoreCase("descargar_imagen")){
                                    descargar_imagen(url_imagen, operacion_get);
                                    return "";
                                }
                                else{
                                    if (operacion.equalsIgnoreCase("eliminar_foto")){
                                        getURL+="&accion=eliminar_foto&id="+operacion_get;
                                    }
                                    else{
                                        // The operation name is sent verbatim as accion, in
                                        // whatever letter case the caller used.
                                        if (operacion.equalsIgnoreCase("asignar_grupo_id") || operacion.equalsIgnoreCase("quitar_grupo_id")){
                                            getURL+="&accion="+operacion+"&id="+operacion_get+"&gid="+gid;
                                        }
                                        else{
                                            // An unknown operation returns null, which
                                            // onPostExecute reports as "error_otro" while the
                                            // network is up.
                                            manda_printf.manda_printf(TAG+"OPERACION DESCONOCIDA");
                                            return null;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                //El pin no se escribe en el log
                manda_printf.manda_printf(TAG+"PETICION = "+getURL.replace("=" + URLEncoder.encode(pin, "UTF-8") + "&source", "=****&source"));
                StringBuilder builder = new StringBuilder();
                // The reply lines are concatenated without line separators, so the tag searches
                // below see a single string.
                HttpURLConnection connection = (HttpURLConnection) (new URL(getURL).openConnection());
                connection.setRequestMethod("GET");
                BufferedReader br= new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String s = null;
                while( (s = br.readLine()) != null ){
                    builder.append(s);
                }
                br.close();
                String res = builder.toString();

                if (operacion.equalsIgnoreCase("listar")) {
                    //Comprobamos si el servidor devolvio un error
                    int ini_error = res.indexOf("<error>");
                    // The +7 below skips the length of "<error>"; only the value 1 counts as an
                    // error here. For example "<error>1</error><msgerr>X</msgerr>" returns "0 X",
                    // which onPostExecute turns into a toast "X".
                    int fin_error = res.indexOf("</error>");
                    if (ini_error >= 0 && fin_error >= 0) {
                        if (Integer.parseInt(res.substring(ini_error + 7, fin_error)) == 1) {
                            String msgErr = res.substring(res.indexOf("<msgerr>") + 8, res.indexOf("</msgerr>"));
                            manda_printf.manda_printf(TAG + "Error al intentar listar los contactos" + msgErr);
                            return "0 " + msgErr;
                        }
                    }
                }

                // Normal sync: the server reply holds only the changes since modificado_anterior,
                // and they are applied to the locally saved list.
                if (operacion.equalsIgnoreCase("listar") && presincro==false) {
                    manda_printf.manda_printf(TAG+"SINCRONIZACION");
                    XMLParserContactos pcontactos = new XMLParserContactos(contexto);
                    // Parse failure yields "-1" plus the parser message; onPostExecute reads the
                    // leading "-1" as a failure code.
                    if(!pcontactos.parsea_contactos(res, true, cuenta)){
                        manda_printf.manda_printf(TAG+"Hubo un problema al parsear las modificaciones del servidor <"+pcontactos.msgerr+">");
                        return "-1"+pcontactos.msgerr;
                    }
                    manda_printf.manda_printf(TAG + "Hay " + pcontactos.listado.size() + " modificaciones");
                    //Ahora leemos el fichero con los contactos y vamos metiendo las modificaciones al listado leido
                    if (pcontactos.listado.size() > 0) {
                        // The local file is parsed with the same parser, so a saved file that
                        // fails to parse yields "-2" plus the message and nothing is written.
                        String listado = ComunSubmoduloContactos.leer_listado(contexto, fichero_contactos);
                        XMLParserContactos pcontactos_local = new XMLParserContactos(contexto);
                        if(!pcontactos_local.parsea_contactos(listado, true, cuenta)){
                            manda_printf.manda_printf(TAG+"Hubo un problema al parsear los contactos locales <"+pcontactos_local.msgerr+">");
                            return "-2"+pcontactos_local.msgerr;
                        }
                        manda_printf.manda_printf(TAG + "Hay " + pcontactos_local.listado.size() + " contactos locales y " + pcontactos_local.listado_grupos.size() + " grupos.");
                        //Actualizamos el listado local con las modificaciones en pcontactos
                        for (int i = 0; i < pcontactos.listado.size(); i++) {
                            DatosContactos contacto_modificado = pcontactos.listado.get(i);
                            String creado = contacto_modificado.creado;
                            String modificado = contacto_modificado.modificado;
                            String eliminado = contacto_modificado.eliminado;
                            String imagen_modificada = contacto_modificado.imagen_modificada;
                            //Debemos eliminar el contacto del listado de contactos local si tiene fecha de eliminado y no tiene de modificado ni creado
                            if (eliminado.length() > 0 && creado.length() == 0 && modificado.length() == 0) {
                                manda_printf.manda_printf(TAG + "Contacto " + contacto_modificado.nombre + "   <ELIMINADO>");
                                eliminar_contacto_local(pcontactos.listado.get(i), pcontactos_local.listado);
                            } else {
                                //lo creado es mayor que la modificacion anterior, hemos de insertar el contacto entero
                                if (ComunSubmoduloContactos.pasar_string_timestamp(creado) > Integer.parseInt(modificado_anterior)) {
                                    manda_printf.manda_printf(TAG + "Contacto " + contacto_modificado.nombre + "   <CREADO>");
                                    insertar_contacto_local(pcontactos.listado.get(i), pcontactos_local.listado);
                                } else {
                                    //el contacto se ha modificado
                                    manda_printf.manda_printf(TAG + "Contacto " + contacto_modificado.nombre + "   <MODIFICADO>");
                                    //Modificar el local en el caso que haya imagen, hay que borrar la antigua y descargar la nueva
                                    if (imagen_modificada.length() > 0 && ComunSubmoduloContactos.pasar_string_timestamp(imagen_modificada) > Integer.parseInt(modificado_anterior)) {
                                        //DESCARGAR
                                        modificar_contacto_local(pcontactos.listado.get(i), true, pcontactos_local.listado);
                                    } else {
                                        modificar_contacto_local(pcontactos.listado.get(i), false, pcontactos_local.listado);
                                    }
                                }
                            }
                        }

                        //Se actualizan los datos (leido del servidor)
                        ComunSubmoduloContactos.guardar_fichero(contexto, pcontactos_local.listado, pcontactos_local.listado_grupos, fichero_contactos, "contactos" + usuario);

                        //SE PROPAGAN A LA INTERFAZ
                        delegate.actualizar_listado(pcontactos_local.listado, pcontactos_local.listado_grupos, cuenta);
                        // The count is appended with no space, so three changes give "13";
                        // onPostExecute keeps only the first two digit characters and treats any
                        // positive value as success.
                        return "1" + pcontactos.listado.size();
                    }
                    // No changes: the local file is left untouched and the interface is not
                    // refreshed.
                    return "1 0";

                }

                // Presync: the server list is shown at once, saved as the whole local file, and
                // then thumbnails are fetched.
                if (operacion.equalsIgnoreCase("listar") && presincro==true){
                    //Se muestra al usuario los contactos (presincroniza)
                    manda_printf.manda_printf(TAG+"PRESINCRONIZAMOS");
                    delegate.actualizar_estado(contexto.getResources().getString(R.string.leyendo_contactos), cuenta);
                    XMLParserContactos pcontactos = new XMLParserContactos(contexto);
                    // Unlike the merge path, a parse failure is only logged and whatever the
                    // parser collected is still shown and saved.
                    if(!pcontactos.parsea_contactos(res, true, cuenta)){
                        manda_printf.manda_printf(TAG+"hubo un problema al parsear el resultado msgerr "+pcontactos.msgerr);
                    }
                    manda_printf.manda_printf(TAG + "pcontactos.listado.size " + pcontactos.listado.size() + "  pcontactos.listado.grupos " + pcontactos.listado_grupos.size());
                    delegate.actualizar_listado(pcontactos.listado, pcontactos.listado_grupos, cuenta);
                    delegate.actualizar_estado(contexto.getResources().getString(R.string.c_descargando_imagenes), cuenta);
                    manda_printf.manda_printf(TAG + "directorio imagenes = " + absolutepath + File.separator + directorio_imagenes);
                    //Fichero con el listado
                    ComunSubmoduloContactos.guardar_fichero(contexto, pcontactos.listado, pcontactos.listado_grupos, fichero_contactos, "contactos" + usuario);
                    //Directorio con las imagenes
                    File f = new File(absolutepath + File.separator + directorio_imagenes);
                    // The images directory is created on demand; if mkdirs fails, it is only
                    // logged, and later writes find no directory.
                    if (!f.exists()) {
                        boolean creado = f.mkdirs();
                        if (!creado) {
                            manda_printf.manda_printf(TAG + "Hubo un error al crear " + f.getAbsolutePath());
                        }
                    }
                    //Descargamos las imagenes
                    for (int i = 0; i < pcontactos.listado.size(); i++) {
                        // Declared final so the anonymous thread below can capture this contact.
                        final DatosContactos actual = pcontactos.listado.get(i);
                        //descargamos la imagen si hay
                        if (actual.imagen_120.length() > 0) {
                            //Descargar las imagenes en diferentes hilos
                            new Thread() {
                                // One thread per contact with a thumbnail; each waits on
                                // control_imagenes, so at most four downloads overlap.
                                public void run() {
                                    try {
                                        control_imagenes.acquire();
                                        System.out.println("Descargando " + actual.imagen_120);
                                        descargar_imagen(actual.imagen_120, actual.id);
                                        System.out.println("Fin de la descarga de " + actual.imagen_120);
                                        control_imagenes.release();
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }.start();
                        }
                    }
                    // The task returns without waiting for the download threads, so images may
                    // still be arriving after onPostExecute runs.
                    manda_printf.manda_printf(TAG + "termina la presincronizacion");
                    return "1";
                }
                // Every other operation returns the raw server reply, which onPostExecute parses
                // per operation.
                manda_printf.manda_printf(TAG+"********************RESULTADO "+res+"********************");
                return res;
            } else {
                delegate.actualizar_estado(contexto.getResources().getString(R.string.sin_conexion), cuenta);
            }
        }catch(Exception e){e.printStackTrace();}

        // Reached when there is no network or when any exception was caught above; onPostExecute
        // treats both as null.
        return null;
    }

    @Override
    protected void onPostExecute(String res) {
        manda_printf.manda_printf(TAG+"onPostExecute result:<"+res+">");

        // For a null result, the network is checked again to tell the delegate "sin_conexion" from
        // "error_otro".
        if(res==null){
            if(!isNetworkAvailable()) {
                delegate.processFinish("", "sin_conexion");
            }
            else{
                delegate.processFinish("", "error_otro");
            }
        }
        else {
            //Son todos los contactos
            if (operacion.equalsIgnoreCase("listar")) {
                // The delegate always gets the "listar" completion first, before the result code
                // is inspected.
                delegate.processFinish("", "listar");
                if (res.length() > 1) {
                    //Comprobamos que no ha habido un error
                    String msgErr="";
                    // The code is taken from the first two characters, keeping only digits and
                    // '-': "1 0" gives 1 (success), "0 X" gives 0, "-2msg" gives -2. For codes of
                    // zero or less, everything after the second character is shown as a toast.
                    String sCod = res.substring(0, 2);
                    sCod = sCod.replaceAll("[^0-9-]", "");

                    int iCod = 0;
                    if (sCod.length() > 0)
                        iCod = Integer.parseInt(sCod);
                    manda_printf.manda_printf(TAG + "El resultado numerico es " + iCod);
                    if (iCod > 0) {
                        manda_printf.manda_printf(TAG + "TODO BIEN");
                    } else {
                        if (res.length() >= 3) {
                            msgErr = res.substring(2);
                            manda_printf.manda_printf(TAG + "Hubo un error " + res);
                            delegate.mostrar_toast(msgErr);//Indicamos que hubo un error
                        }
                    }
                }
            } else {
                // The insert reply is expected to contain <error>; a missing tag makes indexOf
                // return -1 and substring throw.
                if (operacion.equalsIgnoreCase("insertar")) {
                    manda_printf.manda_printf(TAG + "resultado de una insercion " + res);
                    //Parsear el fichero de retorno y comprobar si hay error.
                    String codigo = res.substring(res.indexOf("<error>") + 7, res.indexOf("</error>"));
                    String msgErr="";
                    // Any code other than "0" is a failure whose <msgerr> text is passed on; on
                    // success msgErr stays empty.
                    if (!codigo.equalsIgnoreCase("0")) {
                        msgErr = res.substring(res.indexOf("<msgerr>") + 8, res.indexOf("</msgerr>"));
                    } else {
                        //Tenemos el id con el que hemos de subir la imagen, si es el caso.
                        String id = res.substring(res.indexOf("<id>") + 4, res.indexOf("</id>"));
                        manda_printf.manda_printf(TAG + "id = " + id);
                        // fichero_imagen rejects an id that would resolve outside the images
                        // directory, so the rename and upload only happen for a usable id.
                        if (imagen_local != null && fichero_imagen(id) != null) {
                            //Hemos de subir la imagen con el identificador id.
                            //Hemos de renombrar el fichero con el id
                            manda_printf.manda_printf(TAG + "imagen_local " + imagen_local);
                            String new_name=absolutepath + File.separator + directorio_imagenes + File.separator + id + ".png";
                            File from      = new File(imagen_local);
                            File to        = new File(new_name);
                            // The picked image is renamed to "<id>.png" so that it matches the
                            // name used when images are downloaded; a failed rename is only
                            // logged, and the upload still starts with the new path.
                            boolean result=from.renameTo(to);
                            if(!result){
                                manda_printf.manda_printf(TAG + "No se pudo renombre el fichero from:"+from.getAbsolutePath()+"  a "+to.getAbsolutePath());
                            }
                            PhotoUploadTask up = new PhotoUploadTask();
                            up.user= usuario;
                            up.pin=pin;
                            up.serverNumber=bd;
                            up.execute(new_name, id);
                            delegate.mostrar_toast(contexto.getResources().getString(R.string.subiendo_imagen));
                        }
                    }
                    // The delegate is called twice: first with the error text (empty on success),
                    // then with the raw reply.
                    delegate.processFinish(msgErr, operacion);
                    delegate.processFinish(res, operacion);
                }
                else {
                    // Group assignment results are only logged; the delegate gets no completion
                    // for these operations.
                    if (operacion.equalsIgnoreCase("asignar_grupo_id") || operacion.equalsIgnoreCase("quitar_grupo_id")) {
                        //Comprobar si hay error msgerr
                        String retorno = res.substring(res.indexOf("<error>") + 7, res.indexOf("</error>"));
                        if (!retorno.equalsIgnoreCase("0")) {
                            String msgErr = res.substring(res.indexOf("<msgerr>") + 8, res.indexOf("</msgerr>"));
                            manda_printf.manda_printf(TAG + "error al asignar a grupo :"+msgErr);
                        }
                    } else {
                        // Remaining operations, including descargar_imagen with its "" result,
                        // hand the raw reply to the delegate.
                        delegate.processFinish(res, operacion);
                    }
                }
            }
        }

    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        // Forwards the first progress value as status text, always with account index 1 rather
        // than cuenta.
        delegate.actualizar_estado(values[0], 1);
    }

    /**
     * Returns true only when an active network exists and reports itself connected.
     */
    private boolean isNetworkAvailable() {
        if(contexto==null)
            manda_printf.manda_printf(TAG+"el valor de contexto es nulo");

        ConnectivityManager connectivityManager = (ConnectivityManager) contexto.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = null;
        if (connectivityManager != null) {
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        }
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    //Descarga la foto que esta en url_imagen y guarda la imagen en el directorio de imagenes con el nombre dimagen
    private void descargar_imagen(String url_imagen, String dimagen){
        manda_printf.manda_printf(TAG + "descargar_imagen hilo:" + Thread.currentThread().getName());
        String getURL="";
        if(ComunSubmoduloContactos.app.equalsIgnoreCase("voip"))
            getURL=url_imagen+"&usuario_voip="+Uri.encode(usuario)+"&password_voip="+Uri.encode(pin)+"&source=android";
        else
            getURL=url_imagen+"&principal="+Uri.encode(usuario)+"&pin="+Uri.encode(pin)+"&source=android";
        //El pin no se escribe en el log
        manda_printf.manda_printf(TAG + "getURL : " + getURL.replace("=" + Uri.encode(pin) + "&source", "=****&source"));
        try{
            URL url=new URL(getURL);
            InputStream is=null;
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            connection.setRequestMethod("GET");
            is=connection.getInputStream();

            // The content length is only logged; the copy loop below reads until the end of the
            // stream whatever it is.
            int contentLength=connection.getContentLength();
            manda_printf.manda_printf(TAG + "tamano de la imagen " + contentLength);
            FileOutputStream fos=null;
            try{
                // The target name comes from fichero_imagen; a null file or a failure to open it
                // leaves fos null, and the body is then never read.
                File fichero = fichero_imagen(dimagen);
                manda_printf.manda_printf(TAG+"fichero a actualizar "+fichero);
                if (fichero != null) {
                    fos= new FileOutputStream(fichero);
                }
            }catch(Exception e){e.printStackTrace();}
            //now get the content
            byte[] buffer = new byte[1024];
            int bufferLength = 0; //used to store a temporary size of the buffer

            if (fos!=null) {
                while ((bufferLength = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, bufferLength);
                }
                fos.close();
            }
            //Cerramos la conexion
            connection.disconnect();
        }catch(Exception e){e.printStackTrace();}

    }

    //Devuelve el fichero de imagen del contacto id dentro del directorio de imagenes, o null si queda fuera de el
    private File fichero_imagen(String id) {
        try {
            // Both the base directory and the candidate are made canonical, so ".." segments are
            // resolved before the comparison; for example the id "../x" resolves to the parent
            // directory and is rejected.
            File base = new File(absolutepath + File.separator + directorio_imagenes).getCanonicalFile();
            File fichero = new File(base, id + ".png").getCanonicalFile();
            // The trailing separator in the prefix also rejects sibling directories whose names
            // merely start with the base name.
            if (fichero.getPath().startsWith(base.getPath() + File.separator)) {
                return fichero;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        manda_printf.manda_printf(TAG + "identificador de imagen no valido " + id);
        return null;
    }

    /**
     * Finds the first contact whose id matches, ignoring case, and replaces it with the server
     * copy; if no id matches, nothing is added.
     */
    private void modificar_contacto_local(DatosContactos contacto, boolean bArchivoModificado, ArrayList<DatosContactos> listado){
        manda_printf.manda_printf(TAG + "MODIFICAR CONTACTO LOCAL contacto " + contacto.nombre + " " + contacto.apellidos + " (" + contacto.id + ")");
        if (listado == null) {
            manda_printf.manda_printf(TAG + "listado == null");
        }else {
            for (int i = 0; i < listado.size(); i++) {
                if (listado.get(i).id.equalsIgnoreCase(contacto.id)) {
                    //Hemos de comprobar si se modifico la imagen para volver a descargarla, borrando el fichero que haba
                    if (bArchivoModificado) {
                        //se elimina el archivo viejo y se descarga el nuevo
                        manda_printf.manda_printf(TAG + "se modifico la imagen, la volvemos a descargar");
                        boolean borrado = false;
                        // This path is only logged; the file actually deleted comes from
                        // fichero_imagen.
                        String ruta_borrar = absolutepath + File.separator + directorio_imagenes + File.separator + listado.get(i).id + ".png";
                        manda_printf.manda_printf(TAG + "ruta borrar " + ruta_borrar);
                        File f = fichero_imagen(listado.get(i).id);
                        if (f != null && f.exists()) {
                            borrado = f.delete();
                            if (!borrado) {
                                manda_printf.manda_printf(TAG + "La imagen NO SE BORRO");
                            } else {
                                manda_printf.manda_printf(TAG + "La imagen NO EXISTE");
                            }
                        }
                        // The new thumbnail is fetched synchronously on the task thread before the
                        // list entry is replaced.
                        delegate.actualizar_estado(contexto.getResources().getString(R.string.c_descargando_imagen) + " " + contacto.nombre, cuenta);
                        descargar_imagen(contacto.imagen_120, contacto.id);
                    }
                    // A local contact that had an image whose server copy has none means the image
                    // was removed, so the stored thumbnail file is deleted.
                    if (listado.get(i).imagen.length() > 0 && contacto.imagen.length() == 0) {
                        //La imagen habia sido borrada, hemos de borrar las miniaturas
                        manda_printf.manda_printf(TAG + "borro la imagen local " + listado.get(i).id);
                        boolean borrado = false;
                        File f = fichero_imagen(listado.get(i).id);
                        if (f != null && f.exists()) {
                            borrado = f.delete();
                            if (!borrado) {
                                manda_printf.manda_printf(TAG + "La imagen NO SE BORRO");
                            } else {
                                manda_printf.manda_printf(TAG + "La imagen NO EXISTE");
                            }
                        }
                    }
                    // The server object replaces the local one entirely; no local field is kept.
                    listado.set(i, contacto);
                    break;
                }
            }
        }
    }

    //Anadimos un contacto a un listado local
    private void insertar_contacto_local(DatosContactos contacto, ArrayList<DatosContactos> listado){
        manda_printf.manda_printf(TAG + "INSERTAR CONTACTO LOCAL " + contacto.nombre + " " + contacto.apellidos);
        if (listado == null) {
            manda_printf.manda_printf(TAG + "listado == null");
        }else {
            listado.add(contacto);
        }
    }

    /**
     * Removes only the first contact whose id matches, ignoring case, and first deletes its stored
     * thumbnail if one exists.
     */
    private void eliminar_contacto_local(DatosContactos contacto, ArrayList<DatosContactos> listado){
        manda_printf.manda_printf(TAG + "ELIMINAR CONTACTO LOCAL " + contacto.nombre + " " + contacto.apellidos);
        if (listado == null) {
            manda_printf.manda_printf(TAG + "listado == null");
        }else {
            for (int i = 0; i < listado.size(); i++) {
                if (listado.get(i).id.equalsIgnoreCase(contacto.id)) {
                    File imagen = fichero_imagen(listado.get(i).id);
                    if (imagen != null && imagen.exists()) {
                        manda_printf.manda_printf(TAG + "eliminar_contacto_local el fichero tenia imagen la borramos tambien");
                        boolean borrado = imagen.delete();
                        if (borrado == false) {
                            manda_printf.manda_printf(TAG + "error al borrar la imagen " + imagen.getName());
                        }
                    } else {
                        manda_printf.manda_printf(TAG + "eliminar_contacto_local el fichero no tenia imagen");
                    }
                    // Removal happens whether or not the image deletion succeeded; break stops the
                    // scan because the indices have shifted.
                    listado.remove(i);
                    break;
                }
            }
        }
    }


}
