/*
 * Sends an activation request to a remote server in the background and applies the line-based
 * reply to local preferences, files and contacts. doInBackground builds a GET URL from either the
 * four passed strings or the values CallHelper has saved, and reads the whole reply. onPostExecute
 * then either reports an error to the ResultListener or hands the text to processResponse.
 * processResponse stores encrypted credentials, access numbers or favourite numbers, and feature
 * flags in the "login" and "accesoLocal" preferences, then replaces a device contact holding the
 * access numbers. A periodic plain run can start a second ActivarTask with operation "top10",
 * built from buildFavorites; both tasks share CallHelper.refreshing and CallHelper.favoritesQueue.
 */
package es.dorsatia.llamada;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.RemoteException;
import android.provider.ContactsContract;

import app.log.NativeLog;

import contactos.dorsatia.es.android_contactos.AesCipher;
import common.ResultListener;

import java.nio.charset.StandardCharsets;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

/**
 * The task takes either four login strings or none (a periodic run). Its result is the raw reply
 * text, an empty string when a top10 request is refused, or null on any failure.
 */
final
class ActivarTask extends AsyncTask<String, Boolean, String> {
    private Context context;
    /**
     * Compared case-insensitively with "top10", which selects the favourites mode in every later
     * step; any other non-empty value is only sent as the accion parameter. It must not be null,
     * because doInBackground calls length() and equalsIgnoreCase on it.
     */
    private String operation;
    private ResultListener listener;

    /**
     * user, pin, phone and country are filled on the background thread in doInBackground and read
     * later on the main thread by processResponse, so processResponse sees them only after
     * doInBackground has set them.
     */
    private String user;
    private String pin;
    private String phone;
    /**
     * Underscore-separated keys, sent as the telefonos parameter and split on "_" in
     * processResponse. It is read only on the top10 path, where it must not be null.
     */
    private String favorites;
    private String country;

    /**
     * Set to true only when execute() is called with no arguments. It gates the chained top10 task
     * and the operator-charge log line.
     */
    private boolean periodic = false;

    /**
     * The task keeps the context for preferences, contacts and files, so it is used long after
     * construction, on the main thread in onPostExecute.
     */
    ActivarTask(Context c, String operation, String favorites) {
        this.context = c;
        // The context must implement ResultListener, otherwise the constructor throws
        // ClassCastException. The chained task in processResponse passes the same context.
        this.listener = (ResultListener)context;
        this.operation = operation;
        this.favorites = favorites;
    }

    /**
     * Returns null when there is no network or when any exception is thrown. It returns an empty
     * string when a top10 request is refused for a non-national phone. Otherwise it returns the
     * full body, with each line ending in "\n".
     */
    @Override
    protected String doInBackground(String...data) {
        publishProgress(true);

        // Returning here leaves CallHelper.refreshing untouched. onPostExecute still treats the
        // null as an error and, because the network is down, picks the no-connection message.
        if(!CallHelper.isNetworkConnected(this.context)) return null;

        try {
            NativeLog.printLog("\n[ActivarTask] doInBackground operacion<"+operation+">");

            // These are positions in the argument array for a normal activation. A shorter array
            // throws ArrayIndexOutOfBoundsException, which the catch below turns into a null
            // result.
            final int USUARIO = 0;
            final int PIN = 1;
            final int TELEFONO = 2;
            final int PAIS = 3;
            int origin;

            // execute() with no arguments reads every value from CallHelper's saved state instead.
            // This is how the chained top10 task in processResponse gets its credentials.
            if (data.length == 0) {
                // ACTIVACION periodica TENEMOS LOS DATOS GUARDADOS
                user = CallHelper.getUser(this.context);
                pin = CallHelper.getPin(this.context);
                phone = CallHelper.getPhone(this.context);
                origin = CallHelper.getOrigin(this.context);
                country = CallHelper.getCountry(this.context);
                periodic = true;
            }else{
                // ACTIVACION NORMAL
                user = data[USUARIO];
                pin = data[PIN];
                phone = data[TELEFONO];
                // The origin is fixed for a normal activation, so the alternate host below can
                // only be chosen on a periodic run whose saved origin is 10.
                origin = 12;
                country = data[PAIS];
            }

            String version_app = CallHelper.getAppVersion(this.context);
            // The encoded PIN is kept on its own so the log lines can mask it by replacing the
            // exact "&pin=" plus encoded PIN substring.
            String pin_url = URLEncoder.encode(pin, StandardCharsets.UTF_8.name());
            String url = "https://scgi.api.example/cgi-bin/telefacil2/apiactivar?principal=";
            // A saved origin of 10 switches to the second host, but top10 requests always keep the
            // first one.
            if(origin == 10 && !operation.equalsIgnoreCase("top10")){
                url = "https://cgi.api.example/cgi-bin/telefacil2/apiactivar?principal=";
            }

            // NOS QUITAMOS EL PREFIJO INTERNACIONAL
            if(phone.startsWith("+34"))phone = phone.substring(3);
            if(phone.startsWith("0034"))phone = phone.substring(4);

            // The values are URL-encoded. version_app is appended after "&" exactly as returned.
            url +=
                    URLEncoder.encode(user, "UTF-8") +
                    "&pin="+pin_url+
                    "&ani="+URLEncoder.encode(phone, "UTF-8")+
                    "&pais="+ URLEncoder.encode(country,"UTF-8")+
                    "&source=android&"+
                    version_app;

            // An empty operation adds no accion parameter at all.
            if (operation.length() > 0) url += "&accion=" + operation;

            if (operation.equalsIgnoreCase("top10")) {
                // EL PIN NO SE ESCRIBE EN LAS TRAZAS
                NativeLog.printLog("\n[ActivarTask] Es un top 10  URL = "+url.replace("&pin=" + pin_url, "&pin=****"));

                // SI ES UN NUMERO DE MOVIL NACIONAL
                if(phone.length() == 9){
                    NativeLog.printLog("\n[ActivarTask] operacion de top10");
                    // The top10 request adds the favourites list and an empty antiguos parameter.
                    url += "&telefonos=" + favorites + "&antiguos=";
                }
                 else {
                    NativeLog.printLog("\n[ActivarTask] ERROR: No es un movil nacional, no hacemos top10");
                    return "";  // DEVOLVEMOS UNA RESPUESTA VACIA
                }
            }

            /*-- DESHABILITAMOS EL REFRESCO DE DATOS -----*/
            NativeLog.printLog("\n[ActivarTask] PONGO REFRESCANDO INFORMACION");
            // The flag is raised only once the URL is complete, after every early return.
            // onPostExecute clears it on both of its branches.
            CallHelper.refreshing = true;

            NativeLog.printLog("\n[ActivarTask] getURL = " + url.replace("&pin=" + pin_url, "&pin=****"));

            StringBuilder response = new StringBuilder();
            // getInputStream throws for HTTP error statuses and on connection failure. Both cases
            // land in the catch below and give a null result.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            BufferedReader input = new BufferedReader(new InputStreamReader(connection.getInputStream()));

            // Each line is re-terminated with "\n" so processResponse can split the text back into
            // the same lines. The final newline becomes a trailing empty piece, which split drops.
            while (true) {
                final String line = input.readLine();
                if (line == null) break;
                response.append(line).append("\n");
            }
            input.close();

            return response.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Runs on the main thread. Every result path ends in the listener, except the early returns
     * inside processResponse.
     */
    @Override
    protected void onPostExecute(String text) {
        // A null result covers no network and exceptions; an empty result covers a refused top10
        // request. In both cases the listener gets false.
        if (text == null || text.length() <= 0) { // RESPUESTA NULA O VACIA
            NativeLog.printLog("\n[ActivarTask] ERROR: respuesta nula o vacia");
            CallHelper.refreshing = false;
            // Connectivity is checked again here to choose between the localized no-connection
            // text and a generic message.
            final String error_text = (!CallHelper.isNetworkConnected(context))
                    ? context.getString(R.string.sin_conexion) : "Hubo un error";
            listener.onResult(false, error_text);

        }else {
            /*-- ACTIVAMOS EL REFRESCO DE DATOS -----*/
            NativeLog.printLog("\n[ActivarTask] QUITO REFRESCANDO INFORMACION");
            CallHelper.refreshing = false;
            // processResponse runs on the main thread, including its contacts batch and file
            // operations.
            processResponse(text);
        }
    }

    /**
     * Removes every raw contact whose primary display name equals cuenta. Provider failures are
     * printed and ignored.
     */
    private void deleteRecords(String cuenta){
        // The name is bound through the "?" placeholder, so a name containing quotes needs no
        // escaping.
        String WHERE_CLAUSE = ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY + "=?";

        //PERMISOS DE ESCRITURA DE CONTACTOS
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && androidx.core.content.ContextCompat.checkSelfPermission(context, "android.permission.WRITE_CONTACTS") != PackageManager.PERMISSION_GRANTED) {
            NativeLog.printLog("\n[ActivarTask] deleteRecords : No tiene permiso para manipular los contactos ");
            return;
        }

        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI)
                .withSelection(WHERE_CLAUSE, new String[]{cuenta})
                .build());
        try {
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (RemoteException | OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates one local contact, with a null account type and name, whose display name is cuenta
     * and which has one phone row per number. An empty array gives a contact with only a name.
     */
    private void insertRecords(String cuenta, String[] telefonos){
        //PERMISOS DE ESCRITURA DE CONTACTOS
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && androidx.core.content.ContextCompat.checkSelfPermission(context, "android.permission.WRITE_CONTACTS") != PackageManager.PERMISSION_GRANTED) {
            NativeLog.printLog("\n[ActivarTask] insertRecords : No tiene permiso para manipular los contactos ");
            return;
        }

        final ArrayList<ContentProviderOperation> op_list = new ArrayList<>();
        // This is captured before anything is added, so it is 0, the index of the raw-contact
        // insert. Each data row takes the new raw contact ID from that result inside the same
        // batch, so that insert must stay first in the list.
        final int backRefIndex = op_list.size();

        op_list.add(
                ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                        .build());

        op_list.add(
                ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, backRefIndex)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, cuenta)
                        .build());

        // For example, two numbers give a batch of four operations: the raw contact, the name and
        // two phone rows.
        for (String telefono : telefonos) {
            op_list.add(
                    ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, backRefIndex)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, telefono)
                            .build());
        }

        try {
            // Any failure in the batch is printed and swallowed, so callers cannot tell whether
            // the contact was written.
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, op_list);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the favourites keys for a top10 request from call counts. Previous counts are halved
     * with integer division, so 5 becomes 2 and 1 becomes 0. The merged queue is published in
     * CallHelper, and its keys are passed through a CallListing created with 10 before being
     * joined by joinKeys.
     */
    private String buildFavorites() {
        NativeLog.printLog("\n[ActivarTask] obtener_favoritos_nuevos()");
        CallListing cola_reciente = new CallListing(50);
        CallListing cola_nuevos = new CallListing(50);

        // LOS VALORES ANTERIORES PESAN LA MITAD
        CallListing cola_anterior = CallHelper.callQueue;
        // When there is no earlier queue, only the entries of cola_reciente contribute.
        if (cola_anterior != null) {
            for (Map.Entry<String, Integer> entry : cola_anterior.counts.entrySet()) {
                cola_nuevos.addCall(entry.getKey(), entry.getValue().intValue() / 2);
            }
        }
        for (Map.Entry<String, Integer> entry : cola_reciente.counts.entrySet()) {
            cola_nuevos.addCall(entry.getKey(), entry.getValue().intValue() / 2);
        }
        // This is set before the top10 task starts, and processResponse saves this queue to the history
        // file when the reply arrives.
        CallHelper.favoritesQueue = cola_nuevos;

        // NOS QUEDAMOS CON LOS 10 PRIMEROS
        CallListing cola_top10 = new CallListing(10);
        // The key order in the joined string matters. processResponse pairs the i-th key with the
        // i-th number of the reply.
        for (Map.Entry<String, Integer> entry : cola_nuevos.counts.entrySet()) {
            cola_top10.addCall(entry.getKey(), entry.getValue());
        }
        String listado = cola_top10.joinKeys();
        NativeLog.printLog("\n[ActivarTask] listado_favoritos<" + listado + ">");
        return listado;
    }

    /**
     * The first line decides between error and success. A first line that is not an integer throws
     * NumberFormatException, which nothing here catches. The success path returns early without
     * calling the listener when the top10 checks fail.
     */
    private void processResponse(String response) {
        /* La respuesta esta formada por n numeros de acceso y otros datos. Deberia estar formada asi:
         *
         *                               [0] 1 (0 = error, seguido de la explicacion)
         *                               [1] origen
                                         [2] plataforma (0 = Telefacil, otro = Oficina Web)
         *                               [3] n
         *                               [4 .. 3+n] 'n' numeros de acceso (uno por linea)
         *                               [4+n] operador
         *                               [5+n] grabaciones
         *                               [6+n] grabaciones_salientes
         *                               [7+n .. 11+n] puede_precios, puede_identificador, tiene_identificador,
         *                                             operador_cobra_acceso, tipo_metodo_llamada
         *
         */

        NativeLog.printLog("\n[ActivarTask] setResult("+response+")");
        // Trailing empty pieces are removed by split. For example, a reply made only of newlines
        // gives an empty array and returns below with no listener call.
        final String[] parts = response.split("\n");

        if (parts.length < 1) return;

        final String codigo_respuesta = parts[0];
        if (Integer.parseInt(codigo_respuesta) == 0) {
            NativeLog.printLog("\n[ActivarTask] ERROR: "+response);
            String explicacion = "";
            // The explanation is passed on only when the reply has exactly two lines. A longer
            // error text gives an empty explanation.
            if (parts.length == 2) explicacion = parts[1];

            // ERROR
            if ( listener != null )listener.onResult (false, explicacion);

        } else {
            SharedPreferences principal = context.getSharedPreferences("login", Context.MODE_PRIVATE);

            // On top10 runs this stays 1700, which is non-zero, so the contact name chosen below
            // is always the second one.
            int plataforma = 1700;
            // Only a plain activation re-saves the login. A top10 reply carries no platform or
            // origin that is read here.
            if (!operation.equalsIgnoreCase("top10")) {
                final SharedPreferences.Editor principal_editor = principal.edit();
                principal_editor.putBoolean("registrado", true);
                final AesCipher cipher = new AesCipher();
                // Plataforma, 0 = Android Telefacil, 1 = Android OficinaWeb
                plataforma = Integer.parseInt(parts[2]);
                // Apply is the last step in the try. If any encryption throws, nothing is
                // committed, including "registrado" put above.
                try {
                    principal_editor.putString("telefono", cipher.encrypt(CallHelper.password,phone));
                    principal_editor.putString("usuario", cipher.encrypt(CallHelper.password,user));
                    principal_editor.putString("pin", cipher.encrypt(CallHelper.password,pin));
                    principal_editor.putInt("origen", Integer.parseInt(parts[1]));
                    principal_editor.putInt("plataforma", Integer.parseInt(parts[2]));

                    principal_editor.apply();
                    NativeLog.printLog("\n[ActivarTask] Guardamos los datos =>  usuario<"+user+">  pin<****>  telefono<"+phone+">  origen<"+Integer.parseInt(parts[1])+"> plataforma<"+Integer.parseInt(parts[2])+">");

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // BUSCAMOS LOS TELEFONOS
            String salto;
            String[] telefonos;
            final int elementos = Integer.parseInt(parts[3]);
            // The same prefix is prepended to every number. For example, with "España" it is
            // empty, so "900111" stays "900111"; for a country in neither list it is also empty.
            final String codigo_pais = countryCode(country);
            telefonos = new String[elementos];
            for (int i=0; i<elementos; i++){
                salto = parts[i+4];
                telefonos[i] = codigo_pais+salto;
            }

            final SharedPreferences preferences2 = context.getSharedPreferences("accesoLocal", Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = preferences2.edit();

            // GUARDAMOS LOS NUMEROS
            try {
                final StringBuilder total_numeros = new StringBuilder();
                if (operation.equalsIgnoreCase("top10")) {

                    // COMPROBAMOS EL NUMERO DE FAVORITOS QUE HEMOS LEIDO (nº num_favoritos) Y EL REALMENTE QUE TENEMOS
                    String[] lista_nuevos_favoritos = null;
                    // An empty favourites string clears the local logs and reloads favourites,
                    // then returns before any of the reply's extra fields are stored.
                    if(favorites.length() > 0) lista_nuevos_favoritos = favorites.split("_");
                    if(lista_nuevos_favoritos == null) {
                        NativeLog.printLog("\n[ActivarTask] listado_nuevos favoritos == NULL");
                        CallHelper.clearLocalLogs(context);
                        CallHelper.loadFavorites(context);
                        return;
                    }
                    // When the number of keys differs from n, nothing from this reply is stored.
                    if (lista_nuevos_favoritos.length != Integer.parseInt(parts[3])) {
                        NativeLog.printLog("\n[ActivarTask] ERROR: No coinciden el numero de favoritos y de dnis");
                        return;
                    }

                    String numero_final;
                    int total_guardados = 0;
                    for (int i=0; i<elementos; i++) {

                        // Numbers containing "ERROR" are skipped, and "\n" is added only before
                        // the second and later saved pairs. For example, keys "611_622" with
                        // numbers "900" and "ERROR x" store just "611\t900".
                        if (telefonos[i].contains("ERROR")) {
                            NativeLog.printLog("\n[ActivarTask] ERROR: "+telefonos[i]);
                            continue;
                        }

                        numero_final = lista_nuevos_favoritos[i] +"\t"+telefonos[i];
                        if (total_guardados != 0) numero_final = "\n"+numero_final;
                        total_numeros.append(numero_final);
                        total_guardados++;
                    }
                    NativeLog.printLog("\n[ActivarTask] Guardamos los valores TOP10 => "+total_numeros.toString());
                    editor.putString("total_favoritos", total_numeros.toString());

                    /* SI LLAMAMOS POR FAVORITOS NO REEMPLAZAMOS EL NUMERO DE ACCESOS
                    */
                    editor.putInt("nfavoritos", Integer.parseInt(parts[3]));
                    editor.apply();

                    // NOS BORRAMOS EL ANTIGUO FICHERO QUE DEJAMOS POR HISTORICO
                    String antiguo_nombre_fichero = context.getFilesDir().getAbsolutePath() +File.separator+ CallHelper.oldLogFileName;
                    File fichero_antiguo = new File(antiguo_nombre_fichero);
                    if(fichero_antiguo.exists()){
                        if(!fichero_antiguo.delete()){
                            NativeLog.printLog("\n[ActivarTask] Hubo un error al borrar el fichero antiguo =>"+antiguo_nombre_fichero);
                        }
                    }else{
                        NativeLog.printLog("\n[ActivarTask] El fichero =>"+antiguo_nombre_fichero+"  NO EXISTE");
                    }

                    // GUARDO LA COLA DE FAVORITOS QUE HE UTILIZADO EN EL FICHERO HISTORICO
                    String nombre_fichero_historico_nuevos_favoritos = context.getFilesDir().getAbsolutePath()+File.separator+CallHelper.logFileName;
                    // This relies on CallHelper.favoritesQueue having been set, as buildFavorites
                    // does before the chained task starts.
                    CallHelper.favoritesQueue.saveToFile(nombre_fichero_historico_nuevos_favoritos);

                    CallHelper.loadFavorites(context);

                } else {
                    // Numbers are comma-joined with a trailing comma. For example, two numbers
                    // give "900,901,".
                    for (int i=0; i<elementos; i++) {
                        total_numeros.append(telefonos[i]);
                        total_numeros.append(",");
                    }
                    NativeLog.printLog("\n[ActivarTask] Guardamos los numeros "+Integer.parseInt(parts[3])+" numeros de acceso => <"+total_numeros.toString()+">");
                    editor.putString("total_numeros", total_numeros.toString());
                    editor.putInt("elementos", elementos);
                    editor.apply();

                    // apply() updates the in-memory preferences at once, so loadAccessNumbers
                    // already sees the values just stored.
                    CallHelper.loadAccessNumbers(context);

                    // GUARDAMOS LA FECHA DE ACTUALIZACION DE LOS NUMEROS DE ACCESO
                    final Calendar c = Calendar.getInstance();
                    final SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
                    final String formatteDate = df.format(c.getTime());
                    editor.putString("fecha_guardada", formatteDate);

                    // COMPROBAMOS SI NOS HEMOS DE DESCARGAR LOS FAVORITOS
                    boolean puede_favoritos = CallHelper.canUseFavorites(context);
                    NativeLog.printLog("\n[ActivarTask] periodica<"+periodic+"> puede_favoritos<"+puede_favoritos+">");
                    // The chained task is executed with no arguments, so it reads the saved
                    // credentials and is itself periodic. Its own reply takes the top10 branch, so
                    // it never chains again.
                    if(periodic && puede_favoritos){
                        ActivarTask tarea = new ActivarTask(context, "top10", buildFavorites());
                        tarea.execute();
                    }
                }
            } catch (Exception err) {
                err.printStackTrace();
            }

            //Guardamos el operador
            String operador = parts[4+elementos];
            if(operador.length() > 0) editor.putString("operador", operador);

            //Almacenamos las configuraciones de grabaciones entrantes y salientes
            if (parts[5+elementos].equalsIgnoreCase("grabaciones = 1")) {
                editor.putBoolean("grabaciones", true);
            } else {
                editor.putBoolean("grabaciones", false);
            }

            if (parts[6+elementos].equalsIgnoreCase("grabaciones_salientes = 1")) {
                editor.putBoolean("grabaciones_salientes", true);
            } else {
                editor.putBoolean("grabaciones_salientes", false);
            }

            // SI NOS PUEDE OFRECER LOS PRECIOS
            if((7+elementos) < parts.length){
                if (parts[7+elementos].equalsIgnoreCase("puede_precios = 1")) {
                    editor.putBoolean("puede_precios", true);
                } else {
                    editor.putBoolean("puede_precios", false);
                }
            }
            editor.apply();

            // The identifier, operator-charge and call-method settings go to the "login"
            // preferences, not to "accesoLocal".
            SharedPreferences preferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
            SharedPreferences.Editor principal_editor = preferences.edit();

            //Almacenamos la configuracion de identificador
            boolean puede_ide = false;
            boolean tiene_ide = false;
            if( (8+elementos) < parts.length){
                puede_ide = parts[8+elementos].equalsIgnoreCase("puede_identificador = 1");
                principal_editor.putBoolean("puede_identificador", puede_ide);
            }
            if( (9+elementos) < parts.length){
                String texto = parts[9+elementos];
                tiene_ide = texto.equalsIgnoreCase("tiene_identificador = 1");
                principal_editor.putBoolean("identificador", tiene_ide);
            }

            NativeLog.printLog("\n[ActivarTask] puede_identificador<"+puede_ide+">"+
                    " tiene_identificador<"+tiene_ide+">");

            //SI EL OPERADOR COBRA EL ACCESO LO GUARDAMOS
            if( (10+elementos) < parts.length){
                final String texto = parts[10+elementos];
                final boolean operador_cobra = texto.equalsIgnoreCase("operador_cobra_acceso = 1");
                principal_editor.putBoolean("operador_cobra_acceso",operador_cobra);

                if(operador_cobra && periodic) NativeLog.printLog("\n[ActivarTask] [ATENCION] El operador cobra");
            }

            //CARGAMOS EL METODO DE LLAMADA
            if( (11+elementos) < parts.length){
                final String dato_metodo = parts[11+elementos];
                // The value is the text after the first " = ". For example, "tipo_metodo_llamada =
                // 2" gives "2". Without " = ", indexOf returns -1 and the first two characters are
                // dropped, so "abc" gives "c".
                String tipo_metodo = dato_metodo.substring(dato_metodo.indexOf(" = ")+3);
                principal_editor.putString("tipo_metodo_llamada",tipo_metodo);
            }

            // When the reply has exactly 7+n lines, copyOfRange yields an empty array and the join
            // adds nothing.
            NativeLog.printLog("\n[ActivarTask] GUARDA DATOS EXTRA operador <"+ parts[4+elementos] +"> grabaciones <"+parts[5+elementos]+">  <"+parts[6+elementos]+">  "+String.join("  ", java.util.Arrays.copyOfRange(parts, 7+elementos, parts.length)));
            principal_editor.apply();

            // BORRADO Y CARGA DE TELEFONOS
            String CUENTA = "Acceso Telefácil";
            if (plataforma != 0) CUENTA = "Acceso Mi oficina Web";
            deleteRecords("Acceso Telefácil"); // Borramos las existentes con el mismo nombre
            deleteRecords("Acceso Mi oficina Web");
            insertRecords(CUENTA, telefonos);

            // Success is reported with the text "refrescar".
            if ( listener != null )listener.onResult (true, "refrescar");
        }
    }

    /**
     * Matches the country name exactly and case-sensitively against two fixed lists. "España"
     * gives an empty prefix, the first list gives "01134" and the second gives "0034". Any name in
     * neither list also gives an empty prefix, so its numbers are stored unchanged.
     */
    private String countryCode(String pais){
        String prefijo = "";
        if(    pais.contentEquals("Anguila") || pais.contentEquals("Antigua y Barbuda")
                || pais.contentEquals("Bahamas") || pais.contentEquals("Barbados") || pais.contentEquals("Bermudas") || pais.contentEquals("Canadá")
                || pais.contentEquals("Dominica") || pais.contentEquals("Estados Unidos") || pais.contentEquals("Granada")
                || pais.contentEquals("Islas Caimán") || pais.contentEquals("Islas Vírgenes Británicas") || pais.contentEquals("Islas Vírgenes Estadounidenses")
                || pais.contentEquals("Islas Turcas y Caicos") || pais.contentEquals("Jamaica") || pais.contentEquals("Puerto Rico")
                || pais.contentEquals("República Dominicana") || pais.contentEquals("San Vicente y las Granadinas")
                || pais.contentEquals("Trinidad y Tobago")
                ){ prefijo = "01134";
        }else if( pais.contentEquals("España") ){ prefijo = "";
        }else if(   pais.contentEquals("Afganistán") || pais.contentEquals("Albania") || pais.contentEquals("Alemania") || pais.contentEquals("Andorra") || pais.contentEquals("Angola")
                || pais.contentEquals("Antillas Holandesas") || pais.contentEquals("Arabia Saudita") || pais.contentEquals("Argelia") || pais.contentEquals("Argentina")
                || pais.contentEquals("Armenia") || pais.contentEquals("Aruba") || pais.contentEquals("Ascensión") || pais.contentEquals("Australia") || pais.contentEquals("Austria")
                || pais.contentEquals("Azerbaiyán") || pais.contentEquals("Bahréin") || pais.contentEquals("Bangladesh") || pais.contentEquals("Bélgica") || pais.contentEquals("Belice")
                || pais.contentEquals("Benín") || pais.contentEquals("Bielorrusia") || pais.contentEquals("Bolivia") || pais.contentEquals("Bosnia Herzegovina") || pais.contentEquals("Botswana")
                || pais.contentEquals("Brasil") || pais.contentEquals("Brunéi") || pais.contentEquals("Bulgaria") || pais.contentEquals("Burkina Faso") || pais.contentEquals("Burundi")
                || pais.contentEquals("Bután") || pais.contentEquals("Cabo Verde") || pais.contentEquals("Camboya") || pais.contentEquals("Camerún") || pais.contentEquals("Chad")
                || pais.contentEquals("Chile") || pais.contentEquals("China") || pais.contentEquals("Chipre") || pais.contentEquals("Islas Cocos") || pais.contentEquals("Colombia")
                || pais.contentEquals("Comoras") || pais.contentEquals("República del Congo") || pais.contentEquals("República Democrática del Congo") || pais.contentEquals("Islas Cook")
                || pais.contentEquals("Corea del Norte") || pais.contentEquals("Corea del Sur") || pais.contentEquals("Costa de Marfil") || pais.contentEquals("Costa Rica")
                || pais.contentEquals("Croacia") || pais.contentEquals("Cuba") || pais.contentEquals("Dinamarca") || pais.contentEquals("Ecuador") || pais.contentEquals("Egipto")
                || pais.contentEquals("El Salvador") || pais.contentEquals("Emiratos Árabes Unidos") || pais.contentEquals("Eritrea") || pais.contentEquals("Eslovaquia")
                || pais.contentEquals("Eslovenia") || pais.contentEquals("Estonia") || pais.contentEquals("Etiopía") || pais.contentEquals("Islas Feroe") || pais.contentEquals("Filipinas")
                || pais.contentEquals("Finlandia") || pais.contentEquals("Fiyi") || pais.contentEquals("Francia") || pais.contentEquals("Gabón") || pais.contentEquals("Gambia")
                || pais.contentEquals("Georgia") || pais.contentEquals("Ghana") || pais.contentEquals("Gibraltar") || pais.contentEquals("Grecia") || pais.contentEquals("Groenlandia")
                || pais.contentEquals("Guam") || pais.contentEquals("Guatemala") || pais.contentEquals("Guinea") || pais.contentEquals("Guinea Ecuatorial") || pais.contentEquals("Guinea-Bissau")
                || pais.contentEquals("Guyana") || pais.contentEquals("Haití") || pais.contentEquals("Holanda") || pais.contentEquals("Honduras") || pais.contentEquals("Hungría")
                || pais.contentEquals("India") || pais.contentEquals("Indonesia") || pais.contentEquals("Irán") || pais.contentEquals("Iraq") || pais.contentEquals("Irlanda")
                || pais.contentEquals("Islandia") || pais.contentEquals("Israel") || pais.contentEquals("Italia") || pais.contentEquals("Japón") || pais.contentEquals("Jordania")
                || pais.contentEquals("Kazajistán") || pais.contentEquals("Kenia") || pais.contentEquals("Kirguistán") || pais.contentEquals("Kiribati") || pais.contentEquals("Kosovo")
                || pais.contentEquals("Kuwait") || pais.contentEquals("Laos") || pais.contentEquals("Lesoto") || pais.contentEquals("Letonia") || pais.contentEquals("Líbano")
                || pais.contentEquals("Liberia") || pais.contentEquals("Libia") || pais.contentEquals("Liechtenstein") || pais.contentEquals("Lituania") || pais.contentEquals("Luxemburgo")
                || pais.contentEquals("Macao") || pais.contentEquals("Macedonia") || pais.contentEquals("Madagascar") || pais.contentEquals("Malasia") || pais.contentEquals("Malawi")
                || pais.contentEquals("Maldivas") || pais.contentEquals("Malí") || pais.contentEquals("Malta") || pais.contentEquals("Islas Malvinas") || pais.contentEquals("Marruecos")
                || pais.contentEquals("Islas Marshall") || pais.contentEquals("Mauricio") || pais.contentEquals("Mauritania") || pais.contentEquals("México") || pais.contentEquals("Micronesia")
                || pais.contentEquals("Moldavia") || pais.contentEquals("Mónaco") || pais.contentEquals("Mongolia") || pais.contentEquals("Montenegro") || pais.contentEquals("Montserrat")
                || pais.contentEquals("Mozambique") || pais.contentEquals("Myanmar") || pais.contentEquals("Namibia") || pais.contentEquals("Nauru") || pais.contentEquals("Nepal")
                || pais.contentEquals("Nicaragua") || pais.contentEquals("Níger") || pais.contentEquals("Nigeria") || pais.contentEquals("Niue") || pais.contentEquals("Islas Norfolk")
                || pais.contentEquals("Noruega") || pais.contentEquals("Nueva Caledonia") || pais.contentEquals("Nueva Zelanda") || pais.contentEquals("Omán") || pais.contentEquals("Pakistán")
                || pais.contentEquals("Palaos") || pais.contentEquals("Palestina") || pais.contentEquals("Panamá") || pais.contentEquals("Papúa Nueva Guinea") || pais.contentEquals("Paraguay")
                || pais.contentEquals("Perú") || pais.contentEquals("Polinesia Francesa") || pais.contentEquals("Polonia") || pais.contentEquals("Portugal") || pais.contentEquals("Qatar")
                || pais.contentEquals("Reino Unido") || pais.contentEquals("República Centroafricana") || pais.contentEquals("República Checa") || pais.contentEquals("Ruanda")
                || pais.contentEquals("Rumania") || pais.contentEquals("Rusia") || pais.contentEquals("Islas Salomón") || pais.contentEquals("Samoa") || pais.contentEquals("Samoa Americana")
                || pais.contentEquals("San Bartolomé") || pais.contentEquals("San Cristóbal y Nieves") || pais.contentEquals("San Marino") || pais.contentEquals("San Martín")
                || pais.contentEquals("Santa Helena") || pais.contentEquals("Santa Lucía") || pais.contentEquals("Santo Tomé y Príncipe") || pais.contentEquals("Senegal")
                || pais.contentEquals("Serbia") || pais.contentEquals("Seychelles") || pais.contentEquals("Sierra Leona") || pais.contentEquals("Singapur") || pais.contentEquals("Siria")
                || pais.contentEquals("Somalia") || pais.contentEquals("Sri Lanka") || pais.contentEquals("Suazilandia") || pais.contentEquals("Sudáfrica") || pais.contentEquals("Sudán")
                || pais.contentEquals("Suecia") || pais.contentEquals("Suiza") || pais.contentEquals("Surinam") || pais.contentEquals("Tailandia") || pais.contentEquals("Tanzania")
                || pais.contentEquals("Tayikistán") || pais.contentEquals("Timor Oriental") || pais.contentEquals("Togo") || pais.contentEquals("Tonga") || pais.contentEquals("Túnez")
                || pais.contentEquals("Islas\tTurcas y Caicos") || pais.contentEquals("Turkmenistán") || pais.contentEquals("Turquía") || pais.contentEquals("Tuvalu") || pais.contentEquals("Ucrania")
                || pais.contentEquals("Uganda") || pais.contentEquals("Uruguay") || pais.contentEquals("Uzbekistán") || pais.contentEquals("Vanuatu") || pais.contentEquals("Ciudad del Vaticano")
                || pais.contentEquals("Venezuela") || pais.contentEquals("Vietnam") || pais.contentEquals("Wallis y Futuna") || pais.contentEquals("Yemen") || pais.contentEquals("Yibuti")
                || pais.contentEquals("Zambia") || pais.contentEquals("Zimbabue")
                ){ prefijo="0034";
        }

        return prefijo;
    }
}
