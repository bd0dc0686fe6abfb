/*
 * Base activity for a call history screen; subclasses complete it by supplying llamar. Records
 * reach the shared llamadas list from three sources: the local file read by leer_historial, server
 * XML fetched by HttpTaskHistorial and merged in setResult, and missed calls found in onResume and
 * added by anadir_llamadas_perdidas. Downloaded and missed calls are also appended to that same
 * file. After any change, populateList sorts llamadas newest first, groups them per day into
 * llamadas_agrupadas and installs a fresh adapter. Downloads are incremental: the server's
 * timestamp is kept in the "login" preferences, and a static per-account flag in ComunHistorial
 * makes a second request for an account return early while one is running.
 */
package es.dorsatia.historial;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.format.DateUtils;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import es.dorsatia.llamada.XMLParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import static es.dorsatia.android_ayuda.manda_printf.manda_printf;
import static es.dorsatia.historial.ComunHistorial.lapp;
import static es.dorsatia.historial.ComunHistorial.lbd;
import static es.dorsatia.historial.ComunHistorial.lcuenta;
import static es.dorsatia.historial.ComunHistorial.lmovil;
import static es.dorsatia.historial.ComunHistorial.lpin;
import static es.dorsatia.historial.ComunHistorial.lusuario;
import static es.dorsatia.historial.ComunHistorial.pidiendo_cambios;

/**
 * Subclasses must implement llamar. The adapter gets this activity as its AsyncResponse delegate
 * in populateList, so row actions come back through realizar_llamada and abrir_detalle.
 */
public abstract class HistorialPadre extends AppCompatActivity implements AsyncResponse {

    private ListView registrolist;           // La propia lista desplegada en la pantalla inicial
    /**
     * Rebuilt on every populateList call over llamadas_agrupadas, so a position in the click
     * listener is always an index into that list.
     */
    HistorialAdapter m_adapter;      // El adaptador particular que se ha hecho
    public ArrayList<DatosHistorial> llamadas_perdidas;       // array con llamadas perdidas
    public ArrayList<DatosHistorial> llamadas = null;         // array con todas las llamadas hasta el momento
    /**
     * Holds the same DatosHistorial objects as llamadas, not copies. agrupar_dia fills each
     * representative's mas_horas and mas_duraciones in place.
     */
    public ArrayList<DatosHistorial> llamadas_agrupadas = new ArrayList<>();  // el nuevo array donde guardaremos las llamadas agrupadas
    /**
     * Keeps the last detail dialog built, so the add-contact click can dismiss it before starting
     * the contact editor.
     */
    AlertDialog detalle_historial;
    /**
     * Created by createCustomActionBarTitle, so any setText on it must come after that call in
     * onCreate.
     */
    TextView actualizado = null;
    TextView infolista;              // "No hay registros" o "headerlista"
    static String TAG="\n[HistorialPadre] ";   // para poner en los logs
    SwipeRefreshLayout mSwipeRefreshLayout;             // Para refrescar con el gesto habitual de abajo hacia arriba
    public String fichhistorial="historial.txt";  // con los registros, en modo texto + xml
    /**
     * Used as a key in the "login" SharedPreferences. The stored value is the server timestamp in
     * seconds, which onCreate and onPostExecute multiply by 1000 before building a Date.
     */
    public String ultimavez = "ultimavez";        // timestamp de cuando se hizo la ultima actualizacion
    boolean llamadas_perdidas_procesadas=false;   // su el proceso de buscar llamadas perdidas ha terminado
    public boolean abierto_nuevo_contacto=false;   // aparecera el menu contextual, asi que no resumimos la app
    boolean modo_oscuro = false;
    /**
     * Worked trim: with 1000 and 100, a history read with more than 1000 records is cut to its 901
     * newest, indices 0 through 900, because the copy loop in leer_historial breaks only after
     * adding index 900.
     */
    static int MAX_LLAMADAS= 1000;   // Tamano del fichero donde guardamos las llamadas
    static int MARGEN = 100;       // Cuantas llamadas quitamos del fichero cuando llegue a MAX_LLAMADAS

    @Override
    public void onBackPressed() {
        // Ends the activity directly instead of going through the default back handling.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        manda_printf(TAG+"OnCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lista_historial);

        // The dark mode setting is read once here and only chooses which add-contact icon
        // abrir_detalle shows.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        modo_oscuro = prefs.getBoolean("modo_oscuro", false);
        manda_printf(TAG+"modo_oscuro "+modo_oscuro);

        mSwipeRefreshLayout = this.findViewById(R.id.activity_main_swipe_refresh_layout);

        // registramos el metodo que se ejecuta cuando se refresca (con el gesto habitual)
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe only fetches changes since the stored timestamp; it never deletes the
                // local file.
                refrescar_historial(false);
            }
        });

        registrolist = findViewById(R.id.registro);
        // Returning here skips createCustomActionBarTitle and the file read, so actualizado stays
        // null and nothing is loaded when the layout lacks this list.
        if(registrolist==null) return;
        this.registerForContextMenu(registrolist);   // registramos para el menu contextual. Deja seleccioanr el numero y copiarlo

        infolista = findViewById(R.id.infolista);   // "No hay registros"

        // Must run before the setText below, because this is where actualizado is created.
        createCustomActionBarTitle();                  // crea el objeto actualizado para cambiar la fecha

        registrolist.setItemsCanFocus(false);
        registrolist.setEnabled(true);               // para abrir el detalle
        registrolist.setOnItemClickListener(new AdapterView.OnItemClickListener() {   // si hacen click crearemos el detalle
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                manda_printf(TAG+"hizo click en un registro");
                // The position indexes llamadas_agrupadas because that is the list the adapter
                // shows. Once grouping merges calls, the raw llamadas list has more entries than
                // there are rows.
                abrir_detalle(llamadas_agrupadas.get(position));
            }
        });

        String texto;
        SharedPreferences sharedPref = getSharedPreferences("login",Context.MODE_PRIVATE);
        // The default of 1 stands for "never refreshed" and shows a moment just after the epoch.
        // The value is in seconds, so a stored 1500 becomes 1500000 ms here.
        long us = sharedPref.getLong(ultimavez,1);
        us *= 1000;
        Date date=new Date(us);
        SimpleDateFormat df2 = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
        texto = getResources().getString(R.string.ultima_actualizacion)+" : "+df2.format(date);
        actualizado.setText(texto);
        manda_printf(TAG+"Ultima actualizacion "+df2.format(date));

        // leer_historial clears or recreates this list itself, so this allocation only guarantees
        // a non-null list if the read returns early.
        llamadas = new ArrayList<>(100);   // crea el array donde se guardaran las llamadas
        try {
            // If reading or parsing throws, populateList is skipped and the screen stays empty
            // until a download or the missed-call scan repaints it. The web request below still
            // runs.
            leer_historial();                  // vamos al xml para leer si hay algo y si no pedir el historial a la web
        } catch (IOException | XmlPullParserException e) {   // Siempre que se cree algun fichero
            e.printStackTrace();
        }

        // Always asks the server for changes after the local read. When leer_historial has just
        // created the file, it has already started one request, and the per-account
        // pidiendo_cambios flag makes an overlapping second task return an empty string.
        pedir_historial_web();        // intentamos actualizar el historial
    }

    @Override
    protected void onResume() {
        manda_printf(TAG+"onResume");
        // Only the "llamada" variant scans for missed calls, and it does so on every resume, not
        // only on the first start.
        if(lapp.equalsIgnoreCase("llamada")) {
            new Thread() {
                public void run() {
                    LlamadasPerdidas nueva_busqueda = new LlamadasPerdidas();
                    // Every entry in this preferences file is handed over, and the unchecked cast
                    // below assumes all stored values are strings.
                    SharedPreferences llamadas_recientes = getSharedPreferences("llamadas_recientes", Context.MODE_PRIVATE);
                    Map<String, ?> keys = llamadas_recientes.getAll();
                    manda_printf(TAG + "El numero de llamadas falsas es : " + keys.size() + "  elementos.");

                    llamadas_perdidas = nueva_busqueda.obtener_llamadas_perdidas((Map<String, String>) keys);
                    if(llamadas_perdidas==null) manda_printf(TAG+"ERROR: llamadas perdidas en nulo");
                    else manda_printf(TAG+"llamadas_perdidas.size() = "+llamadas_perdidas.size());

                    // Set before the results are posted to the main thread, so it marks that the
                    // scan finished, not that the calls are already on screen.
                    llamadas_perdidas_procesadas=true;

                    Handler mainHandler = new Handler(Looper.getMainLooper());   // tenemos que crear el objeto handler

                    if (llamadas_perdidas.size() > 0) {
                        // anadir_llamadas_perdidas touches views and the shared llamadas list, so
                        // it is posted to the main looper instead of running on this worker
                        // thread.
                        mainHandler.post(new Runnable() {           // se lo pasamos para que lo lance en el hilo principal

                            @Override
                            public void run() {
                                anadir_llamadas_perdidas();
                            }         // metodo para añadir las llamadas perdidas en el array (y en el fichero XML de copia)
                        });
                    } else {
                        manda_printf(TAG + "No hay llamadas perdidas");
                    }

                    // borramos las llamadas recientes de sharedpreferences para olvidarlas
                    SharedPreferences.Editor recientes_editor = llamadas_recientes.edit();
                    // Clearing after the scan means each recent entry is turned into missed calls
                    // at most once.
                    recientes_editor.clear();
                    recientes_editor.apply();
                }
            }.start();
        }
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.op_historial, menu);      // el menu de opciones
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item id other than irefrescar falls through to the reset path below.
        if (item.getItemId() == R.id.irefrescar) {              // opcion "refrescar"
            manda_printf(TAG+"selecciona refrescar");
            refrescar_historial(false);
            return true;
        }
        manda_printf(TAG+"selecciona resetear");
        // A reset wipes the local file, the in-memory list and the stored timestamp before
        // downloading again.
        refrescar_historial(true);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        manda_printf(TAG + "ONACTIVITYRESULT");
        // Only logs. The contact editor started from abrir_detalle with request code 3 returns
        // here, and its result is not acted on.
        if(resultCode == RESULT_CANCELED)
        {
            manda_printf(TAG + "RESULT_CANCELLED");
        }
    }

    /**
     * Rebuilds llamadas from the local file. It reads the whole file into a string, walks it with
     * a pull parser, then trims an oversized history and repaints. Each record is a "llamada"
     * element, and the text of each known child element fills the DatosHistorial field of the same
     * meaning.
     */
    public void leer_historial() throws IOException, XmlPullParserException {
        manda_printf(TAG+"leer_historial()");
        File folder= this.getFilesDir();
        String fichero_completo;
        int tag = XmlPullParser.START_TAG, i;
        FileInputStream fileinput;
        DatosHistorial llamadaXml = null;
        String textnodo = null;

        try{   // para cualquier excepcion relacionada con ficheros
            fichero_completo = folder.getAbsolutePath();
            fichero_completo+= File.separator+fichhistorial;                               // Metemos una barra y el nombre el fichero
            File reporte = new File(fichero_completo);
            // A missing file means there is no local history, so the stored timestamp for the
            // current account is removed and a request is started. The new, empty file is then
            // opened below and yields no records.
            if (!reporte.exists()) {
                manda_printf(TAG+"El fichero no existe, lo creamos");
                if (!reporte.createNewFile()){
                    manda_printf(TAG+"No se pudo crear el fichero");
                }
                SharedPreferences sharedPref = getSharedPreferences("login",Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                // lcuenta chooses the key: 1 clears "ultimavez", 2 clears "ultimavez_2" and 3
                // clears "ultimavez_3". Any other value removes nothing.
                if (lcuenta ==1) editor.remove("ultimavez");
                else if (lcuenta==2) editor.remove("ultimavez_2");
                else if (lcuenta==3) editor.remove("ultimavez_3");
                editor.apply();
                pedir_historial_web();
            }

            manda_printf(TAG+"fichero a leer "+fichero_completo);
            fileinput=new FileInputStream(fichero_completo);
        }catch(Exception e){
            e.printStackTrace();
            return;
        }

        InputStreamReader inputReader = new InputStreamReader(fileinput);
        // The buffer is sized from available(), the byte count the stream reports as readable
        // without blocking. The loop keeps filling it until read returns 0 or -1, so at most that
        // many characters are taken.
        char[] inputBuffer = new char[fileinput.available()];
        int lee=0, leidos;
        while ((leidos=inputReader.read(inputBuffer, lee, inputBuffer.length-lee)) > 0) lee+=leidos;
        manda_printf(TAG+"lee del fichero "+lee+" bytes");
        // Only the lee characters actually filled become text.
        String contenidoXml = new String(inputBuffer, 0, lee);

        inputReader.close();
        fileinput.close();

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        // With namespace awareness, getName returns local names, so prefixed tags still match the
        // checks below.
        factory.setNamespaceAware(true);

        XmlPullParser xpp = factory.newPullParser();
        xpp.setInput(new StringReader(contenidoXml));

        tag= xpp.getEventType();

        // Clearing first makes the read a full replacement of the in-memory history, not a merge.
        if(llamadas!=null) llamadas.clear();  // borramos las llamadas que tenemos en el array llamadas
        else llamadas= new ArrayList<>(100);
        while (tag != XmlPullParser.END_DOCUMENT) {
            switch (tag) {
                case XmlPullParser.START_DOCUMENT:
                    break;

                case XmlPullParser.START_TAG:
                    // A new record starts at each opening "llamada" tag. Child tags seen before
                    // the first one are dropped because llamadaXml is still null.
                    if (xpp.getName().equalsIgnoreCase("llamada")) {                        // tenemos un registro
                        llamadaXml = new DatosHistorial();
                    }
                    break;

                case XmlPullParser.TEXT:
                    // Holds the latest text event, which is assigned to a field when the matching
                    // closing tag arrives. It is reset to empty after every closing tag, so an
                    // empty element such as <hora/> yields "" rather than the previous element's
                    // text.
                    textnodo = xpp.getText();
                    break;

                case XmlPullParser.END_TAG:
                    if (xpp.getName().equalsIgnoreCase("llamada")) {
                        // The empty statement after the condition means records of type
                        // sms_saliente are skipped and every other finished record is added.
                        if(llamadaXml!=null && llamadaXml.Tipo.equalsIgnoreCase("sms_saliente")); // no hacien nada (no metemos sms salientes)
                        else llamadas.add(llamadaXml);
                    } else if (xpp.getName().equalsIgnoreCase("llamado")) {
                        if (llamadaXml != null) {
                            llamadaXml.Llamado = textnodo;
                        }
                    } else if (xpp.getName().equalsIgnoreCase("llamante")) {
                        if (llamadaXml != null) {
                            llamadaXml.Llamante = textnodo;
                        }
                    } else if (xpp.getName().equalsIgnoreCase("fecha")) {
                        if (llamadaXml != null) {
                            llamadaXml.Fecha = textnodo;
                        }
                    } else if (xpp.getName().equalsIgnoreCase("hora")) {
                        if (llamadaXml != null) {
                            llamadaXml.Hora = textnodo;
                        }
                    } else if (xpp.getName().equalsIgnoreCase("duracion")) {
                        if (llamadaXml != null) {
                            llamadaXml.Duracion = textnodo;
                        }
                    } else if (xpp.getName().equalsIgnoreCase("tipo")) {
                        if (llamadaXml != null) {
                            llamadaXml.Tipo = textnodo;
                        }
                    } else if (xpp.getName().equalsIgnoreCase("nombre_llamante")) {
                        if (llamadaXml != null) {
                            llamadaXml.NombreLlamante = textnodo;
                        }
                    } else if (xpp.getName().equalsIgnoreCase("nombre_llamado")) {
                        if (llamadaXml != null) {
                            llamadaXml.NombreLlamado = textnodo;
                        }
                    } else if (xpp.getName().equalsIgnoreCase("pais")) {
                        if (llamadaXml != null) {
                            llamadaXml.Pais = textnodo;
                        }
                    } else if (xpp.getName().equalsIgnoreCase("consumo")) {
                        if (llamadaXml != null) {
                            llamadaXml.Consumo = textnodo;
                        }
                    } else if (xpp.getName().equalsIgnoreCase("saldo")) {
                        if (llamadaXml != null) {
                            llamadaXml.Saldo = textnodo;
                        }
                    } else if (xpp.getName().equalsIgnoreCase("colgo")) {
                        if (llamadaXml != null) {
                            llamadaXml.Colgo = textnodo;
                        }
                    } else if (xpp.getName().equalsIgnoreCase("referencia")) {
                        if (llamadaXml != null) {
                            llamadaXml.Referencia = textnodo;
                        }
                    } else if (xpp.getName().equalsIgnoreCase("extension")) {
                        if (llamadaXml != null) {
                            llamadaXml.Extension = textnodo;
                        }
                    } else if (xpp.getName().equalsIgnoreCase("nombre_extension")) {
                        if (llamadaXml != null) {
                            llamadaXml.NombreExtension = textnodo;
                        }
                    } else if (xpp.getName().equalsIgnoreCase("nombre_acceso")) {
                        if (llamadaXml != null) {
                            llamadaXml.NombreAcceso = textnodo;
                        }
                    } else if (xpp.getName().equalsIgnoreCase("acceso")) {
                        if (llamadaXml != null) {
                            llamadaXml.Acceso = textnodo;
                        }
                    }
                    textnodo = "";
                    break;

                default:
                    break;
            }
            // Every event, including the start-document one, advances here, and the loop stops at
            // END_DOCUMENT.
            tag = xpp.next();
        }
        manda_printf(TAG+"total de llamadas registradas (leer historial) "+llamadas.size());

        // COMPROBAMOS QUE NO NOS ESTEMOS PASANDO DE LLAMADAS GUARDANDO
        if(llamadas.size()>MAX_LLAMADAS) {  // nos quedamos solo con las mas nuevas (hasta MAX_LLAMADAS-MARGEN)
            // The file is deleted, the list is sorted newest first and copied up to index
            // MAX_LLAMADAS-MARGEN, then the file is rebuilt by appending the kept records. Sorting
            // must come before the copy so that the oldest records are the ones dropped.
            ArrayList<DatosHistorial> llamadas_reducidas = new ArrayList<>();
            manda_printf(TAG+"Se ha llegado al maximo de llamadas, tenemos que reducir");
            clearTheFile();
            ordenar_fecha_descendente();
            for(i=0;i<llamadas.size();i++) {
                llamadas_reducidas.add(llamadas.get(i));
                if(i>=(MAX_LLAMADAS-MARGEN)) break;
            }
            llamadas.clear();
            llamadas.addAll(llamadas_reducidas);
            guardar_historial(llamadas);   // reescribimos el fichero con las llamadas que quedan
        }

        // The list is painted only after a complete parse. The trim path has already sorted, and
        // populateList sorts again anyway.
        populateList();   // ya sabemos todas las llamadas o quedan anadidas todas las que habia
    }

    /**
     * Deletes the history file if present. The next guardar_historial recreates it, because its
     * output stream creates a missing file.
     */
    public void clearTheFile() {
        manda_printf(TAG+"Limpiamos el ficheroooooo");

        File folder = getFilesDir();
        File file = new File(folder, fichhistorial);
        if(file.delete()) manda_printf(TAG+"Se ha borrado el fichero de historial");
    }

    /**
     * Each repaint sorts llamadas, rebuilds the grouped list from scratch and installs a new
     * adapter, so it can follow any change to llamadas.
     */
    private void populateList() {                // para dibujar los datos por pantalla
        manda_printf(TAG+"populateHistorialList  nllamadas:"+llamadas.size());
        // The "No hay registros" text shows only when llamadas is empty.
        if (llamadas.size()>0) infolista.setVisibility(View.GONE);                   // no mostramos "No hay registros"
        else {
            infolista.setText(getResources().getString(R.string.sin_registros));
            infolista.setVisibility(View.VISIBLE);
        }

        ordenar_fecha_descendente();                // ordenamos de menos antiguo a mas antiguo

        agrupar_llamadas();                         // volcamos las llamadas en el nuevo almacen

        m_adapter = new HistorialAdapter(this, llamadas_agrupadas); // crea el objeto adaptador, pasandole el array llamadas_agrupadas (lista con datos)
        // The adapter gets this activity as its AsyncResponse delegate, so row actions reach
        // realizar_llamada and abrir_detalle.
        m_adapter.delegate = this;
        registrolist.setAdapter(m_adapter);                 // asigna ese adaptador (coge el formato del otro xml y rellena con los datos del array)
    }

    /**
     * Returns true when array_completo already holds a record with the same Llamado, Llamante and
     * Tipo, compared ignoring case. For "llamada_saliente_voip", a candidate is passed over when
     * duraciones_distintas reports the two as different, so a zero-length attempt and a connected
     * call stay as separate rows.
     */
    public boolean ya_esta_agrupada(ArrayList<DatosHistorial> array_completo, DatosHistorial datos) {
        int i;
        for(i=0;i<array_completo.size();i++) {
            if(datos.Llamado.equalsIgnoreCase(array_completo.get(i).Llamado) &&
               datos.Llamante.equalsIgnoreCase(array_completo.get(i).Llamante) &&
               datos.Tipo.equalsIgnoreCase(array_completo.get(i).Tipo) ) {
                if(datos.Tipo.equalsIgnoreCase("llamada_saliente_voip")) {  // para el resto con esto vale
                    if(duraciones_distintas(datos.Duracion,array_completo.get(i).Duracion)) continue;  // siguiente valor del for
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Two durations count as different only when they are unequal and one of them is "00:00:00".
     * Example: "00:00:00" against "00:01:05" gives true. "00:02:00" against "00:01:05" gives
     * false, so those two are grouped. Two "00:00:00" values are equal and give false.
     */
    boolean duraciones_distintas(String duracion1,String duracion2) {
        if(duracion1.equalsIgnoreCase(duracion2)) return false;
        return duracion1.equalsIgnoreCase("00:00:00") || duracion2.equalsIgnoreCase("00:00:00");
    }

    /**
     * Groups one day's records. The first record of each group becomes the row, and its mas_horas
     * and mas_duraciones collect the hour and duration of every record of the day that matches it,
     * itself included. Since the day's list is newest first, the row is the newest call of its
     * group.
     */
    void agrupar_dia(ArrayList<DatosHistorial> llamadas_dia) {
        int i,j;
        ArrayList<DatosHistorial> agrupados_dia = new ArrayList<>();

        for(i=0;i<llamadas_dia.size();i++) {
            DatosHistorial registro=llamadas_dia.get(i);
            if(!ya_esta_agrupada(agrupados_dia,registro)) {
                // Clearing is needed because the same objects are regrouped on every repaint;
                // without it, these lists would keep growing.
                registro.mas_horas.clear();
                registro.mas_duraciones.clear();
                for(j=0;j<llamadas_dia.size();j++) {
                    // This match also accepts "llamada_web" on either side, while ya_esta_agrupada
                    // needs equal types. As a result, a "llamada_web" record adds its hour to a
                    // matching row of another type and is also listed as its own row.
                    if(registro.Llamado.equalsIgnoreCase(llamadas_dia.get(j).Llamado) &&
                       registro.Llamante.equalsIgnoreCase(llamadas_dia.get(j).Llamante) &&
                       (registro.Tipo.equalsIgnoreCase(llamadas_dia.get(j).Tipo) || registro.Tipo.equalsIgnoreCase("llamada_web") || llamadas_dia.get(j).Tipo.equalsIgnoreCase("llamada_web"))) {
                        if(registro.Tipo.equalsIgnoreCase("llamada_saliente_voip")) {  // para el resto con esto vale
                            if(duraciones_distintas(registro.Duracion,llamadas_dia.get(j).Duracion)) continue;  // siguiente valor del for
                        }
                        // Hours and durations are always added in pairs, so abrir_detalle can read
                        // both lists with the same index.
                        registro.mas_horas.add(llamadas_dia.get(j).Hora);
                        registro.mas_duraciones.add(llamadas_dia.get(j).Duracion);
                    }
                }
                agrupados_dia.add(registro);
            }
        }
        llamadas_agrupadas.addAll(agrupados_dia);
    }

    /**
     * Splits the sorted llamadas into runs of equal Fecha and groups each run. Example: dates A,
     * A, B call agrupar_dia on the two A records when B appears, then on the single B record after
     * the loop. This relies on the records of one day being adjacent, which the descending sort
     * provides.
     */
    public void agrupar_llamadas () {

        manda_printf(TAG+"agrupar_llamadas");
        String current_fecha= null;
        ArrayList<DatosHistorial> llamadas_dia = null;
        int i;

        // agrupar_dia appends to llamadas_agrupadas, so the list must start empty each time.
        llamadas_agrupadas.clear();

        for(i=0;i<llamadas.size();i++) {
            DatosHistorial reglamada = llamadas.get(i);

            if(current_fecha==null || !current_fecha.equalsIgnoreCase(reglamada.Fecha)) {
                if(llamadas_dia!=null) agrupar_dia(llamadas_dia);  // crea el listado simplificado del dia
                current_fecha=reglamada.Fecha;                  // cargamos el nuevo dia
                llamadas_dia = new ArrayList<>();               // creamos el nuevo array para ese dia
            }
            llamadas_dia.add(reglamada);
        }
        if(llamadas_dia!=null) agrupar_dia(llamadas_dia);  // crea el listado simplificado del dia
    }

    /**
     * Returns false when the connectivity service is missing, no network is active, or the active
     * network is not connected.
     */
    boolean comprobar_conexion() {
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork=null;
        if(conMgr!=null) activeNetwork = conMgr.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public void pedir_historial_web() {
        manda_printf(TAG+"pedir_historial_web");

        // Missing credentials stop the request without a message; only lack of connectivity shows
        // a toast.
        if(!comprobar_conexion()|| lpin.length()<=0 || lusuario.length()<=0) {   // no hay conectividad
            if(!comprobar_conexion()) {
                manda_printf(TAG+"No hay conexion para refrescar el historial");
                Toast.makeText(this, getString(R.string.sin_conexion), Toast.LENGTH_SHORT).show();
            }
            return;
        }

        String texto = getResources().getString(R.string.actualizando);
        actualizado.setText(texto);

        SharedPreferences sharedPref = getSharedPreferences("login",Context.MODE_PRIVATE);
        // A stored 0, whether written by a reset or never written at all, becomes an empty string.
        // The task reads that as a first request and sends a start date instead of a timestamp.
        long timestamp = sharedPref.getLong(ultimavez,0);
        String stimestamp = "";
        if(timestamp!=0) stimestamp = String.valueOf(timestamp);
        // The argument order must match the indexes read in doInBackground: user, pin, database
        // number, file name, preference key, account, timestamp.
        new HttpTaskHistorial().execute(lusuario,lpin,lbd+"",fichhistorial,ultimavez,lcuenta+"",stimestamp);  // hilo separado para que no se jangue
    }

    /**
     * With resetear true, the local file, the in-memory list and the timestamp are discarded
     * before downloading; with false, only changes are downloaded.
     */
    protected void refrescar_historial(boolean resetear) {   // cuando refrescamos o reseteamos
        manda_printf(TAG+"refrescar_historial");

        if(resetear) {
            SharedPreferences sharedPref = getSharedPreferences("login", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            // Writing 0 makes the next request carry a start date of the previous day instead of a
            // timestamp.
            editor.putLong(ultimavez, 0);
            manda_printf(TAG+"resetea "+ultimavez);
            editor.apply();

            manda_printf(TAG + "selecciono resetear");
            llamadas.clear();
            File folder = getFilesDir();
            String fichero_completo = folder.getAbsolutePath() + File.separator + fichhistorial;
            manda_printf(TAG + "fichero a resetear " + fichero_completo);
            File reporte = new File(folder.getAbsolutePath() + File.separator + fichhistorial);
            if(!reporte.delete()) manda_printf(TAG+"error al eliminar el fichero");

            // Repaints the now empty list before the download, so the old rows disappear at once.
            populateList();                 // lo borra de la pantalla y no hay nada que mostrar

            pedir_historial_web();  // pide el historial a partir de la ultima vez en la que se conecto
        }
        else {
            manda_printf(TAG + "selecciono refrescar");
            pedir_historial_web();  // pide el historial a partir de la ultima vez en la que se conecto
        }
    }

    /**
     * Subclasses place the call. Both the list rows, through realizar_llamada, and the detail
     * dialog's button end here.
     */
    public abstract void llamar(String numero_llamada);

    @Override
    public void realizar_llamada(String numero_llamada) {
        manda_printf(TAG+"LLAMA al:"+numero_llamada);
        llamar(numero_llamada);
    }

    @Override
    public void abrir_detalle(DatosHistorial datos) {

        final float scale = getResources().getDisplayMetrics().density;  // factor de escala en funcion de la densidad de la pantalla

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE) ;
        if (inflater != null) {
            View layout = inflater.inflate(R.layout.detalle_llamada,(ViewGroup) this.findViewById(R.id.detalle_llamada));
            String nombreAux;

            // The other party is the called number with "@VoIP" removed, unless that is empty or
            // equals this user's account. In that case the caller and NombreLlamante are shown
            // instead.
            String numero_nuevo = datos.Llamado.replaceAll("@VoIP","");       // quitamos esa parte de las cuentas voip
            String nombre_llamada = datos.NombreLlamado;
            manda_printf(TAG+"(antes) Numero <"+numero_nuevo+">    Usuario <"+lusuario+">");

            if(numero_nuevo.length()==0 || numero_nuevo.equalsIgnoreCase(lusuario)) {
                numero_nuevo = datos.Llamante.replaceAll("@VoIP","");
                nombre_llamada=datos.NombreLlamante;
            }

            manda_printf(TAG+"numero_nuevo:"+numero_nuevo+" nombre_actual:"+nombre_llamada);

            TextView nombre = layout.findViewById(R.id.nombre);
            TextView mas_info = layout.findViewById(R.id.mas_info);
            TextView via = layout.findViewById(R.id.via);

            // el boton para llamar al mismo numero del registro
            ImageButton boton_llamar = layout.findViewById(R.id.llamar);
            if (boton_llamar != null) {
                // Captured in a final variable so the click listener can use it.
                final String numero_final = numero_nuevo;
                boton_llamar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        llamar(numero_final);
                    }
                });
                // cambiamos la imagen si es voip
                if(lapp.equalsIgnoreCase("voip")) boton_llamar.setImageResource(R.drawable.llamar_histo_voip);

            }
            nombreAux = nombre_llamada;                          // para tener al menos algo en el texto
            // If the lookup returns a non-empty array, its first element replaces the name stored
            // in the record; otherwise the record's name is kept.
            String[] resultado = ComunHistorial.buscar_contacto(numero_nuevo, getApplicationContext());
            String[] partido = new String[0];
            if(resultado!=null&&resultado.length>=1) partido = resultado;      // partido es un vector con el resultado
            if (partido.length >= 1) nombreAux = partido[0];     // Nos quedamos con el nombre puro
            else manda_printf(TAG+"No esta en los contactos del movil");

            manda_printf(TAG+"NOMBRE "+nombreAux+" numero "+numero_nuevo+"   en el otro "+datos.NombreLlamante+" "+datos.Llamante);

            // With no name from either source, the dialog says unknown and makes the number block
            // open the contact editor to save it.
            if(nombreAux.length()>0){
                nombre.setText(nombreAux);
                mas_info.setText(numero_nuevo);
            }
            else {
                nombre.setText(getString(R.string.desconocido));   // tendremos que pintar un mensaje
                mas_info.setText(numero_nuevo);

                /* si no pinta alli el numero se lo ponemos aqui */
                LinearLayout nombre_numero = layout.findViewById(R.id.bloque_numero);
                ImageView guardar_contacto = layout.findViewById(R.id.guardar_contacto);
                // modo_oscuro, read in onCreate, picks the icon variant.
                if(modo_oscuro) guardar_contacto.setImageResource(R.drawable.anadir_contacto);
                else guardar_contacto.setImageResource(R.drawable.anadir_contacto_light);
                final String numero_final = numero_nuevo;
                nombre_numero.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(android.content.Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
                        intent.putExtra(ContactsContract.Intents.Insert.PHONE, numero_final);
                        // The flag is set before leaving the screen. The editor starts only when a
                        // dialog exists to dismiss.
                        abierto_nuevo_contacto=true;
                        if(detalle_historial!=null) {
                            detalle_historial.dismiss();
                            startActivityForResult(intent, 3);
                        }
                    }
                });
                guardar_contacto.setVisibility(View.VISIBLE);
            }

            String acceso_completo = "";
            if(datos.Acceso!=null) acceso_completo="" + datos.Acceso;
            // Example: Acceso "7", NombreAcceso "Centro", Extension "21" and NombreExtension
            // "Recepcion" build "7 (Centro) Ext: 21 (Recepcion)". Empty parts are skipped, and an
            // empty total hides the line.
            if(datos.NombreAcceso!=null && datos.NombreAcceso.length()>0) acceso_completo="" + acceso_completo +" ("+datos.NombreAcceso+")";
            if(datos.Extension!=null && datos.Extension.length()>0) acceso_completo="" + acceso_completo +" Ext: "+datos.Extension;
            if(datos.NombreExtension!=null && datos.NombreExtension.length()>0) acceso_completo="" + acceso_completo +" ("+datos.NombreExtension+")";

            if(acceso_completo.length()>0) via.setText(getString(R.string.acceso_historial)+" "+acceso_completo);
            else via.setVisibility(View.GONE);

            LinearLayout lista_llamadas = layout.findViewById(R.id.llamadas);
            // Only the "voip" variant shows the access block. This comparison is case-sensitive,
            // unlike the other lapp checks.
            if(!lapp.equals("voip")) {  // ocultamos lo de acceso y el id de la llamada
                LinearLayout lista_acceso = layout.findViewById(R.id.bloque_acceso);
                lista_acceso.setVisibility(View.GONE);
            }

            int i;
            LinearLayout rowLayout;
            TextView fecha,duracion;
            // One line per grouped call. mas_horas has the same size because agrupar_dia fills
            // both lists together.
            for(i=0;i<datos.mas_duraciones.size();i++) {
                rowLayout = new LinearLayout(this);  // a cada linea el nuevo layout para la hora+duracion
                rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                rowLayout.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT,1.0f));

                fecha = new TextView(this);     // es como un label
                fecha.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,(int)(40*scale),0.0f));
                fecha.setPadding((int)(10*scale), 0, 0, 0);
                fecha.setTextSize(15);
                fecha.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
                fecha.setText(datos.mas_horas.get(i));
                fecha.setTypeface(null, Typeface.ITALIC);
                duracion = new TextView(this);
                duracion.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, (int)(40*scale),0.0f));
                duracion.setTextSize(15);
                duracion.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);

                String duracion_bien="";
                // Durations are "HH:MM:SS", and anything without exactly three parts leaves the
                // text empty. Example: "01:00:05" gives 1 with the singular hour word, then 5 with
                // the plural seconds word; zero minutes are left out. "00:00:00" gives "0" with
                // the plural seconds word.
                String[] p = datos.mas_duraciones.get(i).split(":");
                if(p.length==3) {
                    int horas = Integer.parseInt(p[0]);         // mantenemos las horas sin transformar en dias
                    int minutos = Integer.parseInt(p[1]);
                    int segundos = Integer.parseInt(p[2]);

                    if(horas>0) if(horas>1) duracion_bien=horas+" "+getResources().getString(R.string.horas); else duracion_bien=horas+" "+getResources().getString(R.string.hora);
                    if(minutos>0) if(minutos>1) duracion_bien=duracion_bien+" "+minutos+" "+getString(R.string.minutos_historial); else duracion_bien=duracion_bien+" "+minutos+" "+getString(R.string.minuto_historial);
                    if(segundos>0) if(segundos>1) duracion_bien=duracion_bien+" "+segundos+" "+getResources().getString(R.string.segundos); else duracion_bien=duracion_bien+" "+segundos+" "+getResources().getString(R.string.segundo);
                    if(duracion_bien.length()==0) duracion_bien="0 "+getResources().getString(R.string.segundos);
                }

                duracion.setText(duracion_bien);
                duracion.setPadding((int)(10*scale), 0, 0, 0);
                duracion.setTypeface(null, Typeface.ITALIC);
                rowLayout.addView(fecha);
                rowLayout.addView(duracion);
                lista_llamadas.addView(rowLayout);
            }

            // creamos el mensaje de alerta del detalle pero metiendo el layout
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The inflated layout is the dialog's whole content; no title or buttons are added.
            builder.setView(layout);

            detalle_historial = builder.create();
            detalle_historial.show();
        }
        else {
            manda_printf(TAG+"No se pudo mostrar el detalle");
        }
    }

    /**
     * Replaces the action bar title with a TextView that shows the last update time or the
     * updating message. actualizado is created even when there is no action bar, so later setText
     * calls still work, though nothing is shown.
     */
    private void createCustomActionBarTitle () {
        actualizado = new TextView(this);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setCustomView(actualizado);
        }

    }

    /* METODO PARA AÑADIR LAS LLAMADAS PERDIDAS AL ARRAY DE LLAMADAS (COPIANDO AL FICHERO) Y AL FINAL ORDENAMOS Y MOSTRAMOS POR PANTALLA */

    void anadir_llamadas_perdidas () {
        // Either list can be null here: llamadas_perdidas if the scan returned null, and llamadas
        // before onCreate allocates it.
        if(llamadas_perdidas == null || llamadas == null) {
            manda_printf(TAG+"O EL HISTORIAL O LA LISTA DE PERDIDAS SON NULOS");
            return;
        }

        manda_printf(TAG + "anadir_llamadas_perdidas histo size " + llamadas.size() + "  perdidas size " + llamadas_perdidas.size());

        // Only the new missed calls are appended to the file; the records already in it are not
        // rewritten.
        guardar_historial(llamadas_perdidas);   // guardamos las nuevas llamadas perdidas en el fichero de copia

        llamadas.addAll(llamadas_perdidas);     // como no sabemos el tamano del array lo unimos con addAll

        // populateList sorts again, so this sort only matters for the order of llamadas before the
        // repaint.
        ordenar_fecha_descendente();            // lo ordenamos por fecha descendente

        populateList();                         // volvemos a mostrar por pantalla todo el historial (incluyendo las perdidas)
    }

    /**
     * Sorts llamadas in place, newest first, by parsing Fecha and Hora as "dd/MM/yyyy HH:mm:ss".
     * If either record fails to parse, compare returns 1, which puts n1 after n2 in that
     * comparison.
     */
    void ordenar_fecha_descendente() {
        Collections.sort(llamadas, new Comparator<DatosHistorial>() {
            public int compare(DatosHistorial n1, DatosHistorial n2) {    // overriding the compare method
                // A new formatter is made for each comparison, so no parser state is shared
                // between calls.
                SimpleDateFormat fecha = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
                String fechahora_completa_1 = n1.Fecha+" "+n1.Hora;
                String fechahora_completa_2 = n2.Fecha+" "+n2.Hora;

                // tenemos que pasar del string a un objeto date para comparar
                Date d1 = null,d2=null;
                try {
                    d1 = fecha.parse(fechahora_completa_1);
                    d2 = fecha.parse(fechahora_completa_2);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if(d1==null || d2==null) return 1;

                // si queremos orden descendiente los hacemos negativos
                return d1.compareTo(d2)*(-1);    // if d1-d2 es menor a cero (fecha_1 es anterior a fecha_2 si negativo)
            }
        });
    }

    /**
     * Appends each record's serializar() text to the file in append mode, adding to what
     * leer_historial reads next time. The stream creates the file when it is missing. An
     * IOException ends the loop and is only printed.
     */
    void guardar_historial(ArrayList<DatosHistorial> array_llamadas) {
        String fichero_completo;
        int i;

        manda_printf(TAG+"Guardamos el historial");
        try {
            File folder = this.getFilesDir();
            fichero_completo = folder.getAbsolutePath();
            fichero_completo+=File.separator+fichhistorial;
            FileOutputStream out = new FileOutputStream(fichero_completo, true);
            for(i=0; i<array_llamadas.size();i++) {
                out.write(array_llamadas.get(i).serializar().getBytes());
            }
            out.close();
        }
        catch(IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads history in the background and merges it on the main thread. doInBackground builds
     * the request and returns the raw body: null on failure, or "" when another request for the
     * account is running. onPostExecute then parses the body or reports the failure.
     */
    private final class HttpTaskHistorial extends AsyncTask<String, Boolean, String> {

        String getURL="";
        int cuenta = 1;
        int bd = 12;
        String timestamp="";
        String usuario;
        String pin;
        String fichero;
        String hth_ultimavez;
        /**
         * Lets onPostExecute clear the account's busy flag only when this task set it, so a
         * duplicate that returned early does not release the flag held by another task.
         */
        boolean pidiendo = false;   // si esta tarea puso pidiendo_cambios[cuenta]

        @Override
        protected String doInBackground(String... args) {    // Aqui se conecta pasandole una url, el usuario y contraseña

            this.publishProgress(true);
            usuario = args[0];
            pin = args[1];
            bd=Integer.parseInt(args[2]);
            fichero=args[3];
            hth_ultimavez=args[4];
            cuenta=Integer.parseInt(args[5]);
            timestamp=args[6];
            String version_string="";
            int version_int=0;

            manda_printf(TAG+"PEDIMOS EL HISTORIAL DE LA CUENTA <"+cuenta+">");
            try {
                // pidiendo_cambios is a shared per-account array indexed by cuenta, so cuenta must
                // be a valid index into it.
                if(pidiendo_cambios[cuenta]) {
                    manda_printf(TAG+"No se vuelve a pedir porque ya se estaba pidiendo cambios en la cuenta "+cuenta);
                    return "";
                }
                // Set before the request and cleared in onPostExecute, so a request for the same
                // account started in between returns an empty string.
                pidiendo_cambios[cuenta] = true;
                pidiendo = true;
                // Encoding keeps characters such as '&' or spaces in the user or pin from breaking
                // the query string.
                usuario = URLEncoder.encode(usuario, "UTF-8");
                pin = URLEncoder.encode(pin, "UTF-8");

                try {
                    // The version name and code are joined with a dot and sent as the version
                    // parameter. If the package cannot be found, they stay empty and 0.
                    version_string = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
                    version_int = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                String finicio="";
                // A missing timestamp adds a start date one day before now, formatted
                // "dd-MM-yyyy". When a timestamp exists, finicio stays empty and the timestamp
                // parameter is sent instead.
                if(timestamp.length()==0) {  // si es la primera vez ponemos una fecha de inicio para no traernos todo
                    Date ayer = new Date(System.currentTimeMillis()-DateUtils.DAY_IN_MILLIS);
                    SimpleDateFormat df2 = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                    finicio="finicio="+df2.format(ayer)+"&";
                }

                // The "voip" variant sends VoIP user and password parameters; the others send
                // principal and pin, with the mobile number as both caller and called. lbd equal
                // to 12 selects a different host. Within each pair, the URLs differ only in the
                // start date or timestamp.
                if (lapp.equalsIgnoreCase("voip")) {   // cuentas voip
                    if(lbd==12) {  // nuevo
                        if(timestamp.length()==0) getURL = "https://scgi.historial.example/cgi-bin/servicio2/api_consumos?usuario_voip=" + usuario + "&password_voip=" + pin + "&llamante=" + lmovil + "&tipo_salida=xml&source=android&app=historial&"+finicio+"version=" + version_string + "." + version_int;
                        else getURL = "https://scgi.historial.example/cgi-bin/servicio2/api_consumos?usuario_voip=" + usuario + "&password_voip=" + pin + "&llamante=" + lmovil + "&tipo_salida=xml&source=android&app=historial&"+finicio+"timestamp=" + timestamp + "&version=" + version_string + "." + version_int;
                    }
                    else if(timestamp.length()==0) getURL="https://cgi.historial.example/cgi-bin/servicio2/api_consumos?usuario_voip="+usuario+"&password_voip="+pin+"&llamante="+lmovil+"&tipo_salida=xml&source=android&app=historial&"+finicio+"version="+version_string+"."+version_int;
                    else getURL = "https://cgi.historial.example/cgi-bin/servicio2/api_consumos?usuario_voip=" + usuario + "&password_voip=" + pin + "&llamante=" + lmovil + "&tipo_salida=xml&source=android&app=historial&"+finicio+"timestamp=" + timestamp + "&version=" + version_string + "." + version_int;
                } else { // consumos
                    if(lbd==12) {  // nuevo
                        if(timestamp.length()==0) getURL = "https://scgi.historial.example/cgi-bin/servicio2/api_consumos?principal=" + usuario + "&pin=" + pin + "&llamante=" + lmovil + "&llamado=" + lmovil + "&tipo_salida=xml&source=android&app=historial&"+finicio+"version=" + version_string + "." + version_int;
                        else getURL = "https://scgi.historial.example/cgi-bin/servicio2/api_consumos?principal=" + usuario + "&pin=" + pin + "&llamante=" + lmovil + "&llamado=" + lmovil + "&tipo_salida=xml&source=android&app=historial&"+finicio+"timestamp=" + timestamp + "&version=" + version_string + "." + version_int;
                    }
                    else {
                        if(timestamp.length()==0) getURL = "https://cgi.historial.example/cgi-bin/servicio2/api_consumos?principal=" + usuario + "&pin=" + pin + "&llamante=" + lmovil + "&llamado=" + lmovil + "&tipo_salida=xml&source=android&app=historial&"+finicio+"version=" + version_string + "." + version_int;
                        else getURL = "https://cgi.historial.example/cgi-bin/servicio2/api_consumos?principal=" + usuario + "&pin=" + pin + "&llamante=" + lmovil + "&llamado=" + lmovil + "&tipo_salida=xml&source=android&app=historial&"+finicio+"timestamp=" + timestamp + "&version=" + version_string + "." + version_int;
                    }
                }
                // no sacamos la clave en el log
                manda_printf(TAG + "getURL = " + (pin.length() > 0 ? getURL.replace(pin, "****") : getURL));

                StringBuilder resultado = new StringBuilder();

                URL url =  new URL(getURL);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setConnectTimeout(60000);
                // Connect and read each time out after 60 seconds. The body's lines are joined
                // without their line breaks.
                urlConnection.setReadTimeout(60000);
                BufferedReader rd = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                String line;        // aqui meteremos la respuesta mediante la variable line
                while ((line = rd.readLine()) != null) {
                    resultado.append(line);    // en la clase StringBuilder metemos la respuesta completa
                }
                rd.close();
                return resultado.toString();    // convierte a string el resultado
            } catch (Exception e) {
                manda_printf(TAG + "Problemas al descargar el historial");
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread. It stops the spinner and releases the busy flag before
            // handling the body.
            mSwipeRefreshLayout.setRefreshing(false);
            if (pidiendo) pidiendo_cambios[cuenta] = false;
            manda_printf(TAG + "TERMINAMOS DE PEDIR EL HISTORIAL");

            if (result != null) manda_printf(TAG + "onPostExecute " + result.length());
            else manda_printf(TAG + "onPostExecute null");

            // There are three outcomes. A non-empty body is parsed. Null restores the last update
            // text and warns. The "" from a skipped duplicate does nothing more.
            if (result != null && result.length()>0) {
                setResult(result);         // si la descarga fue bien saca el progreso por pantalla
                // After parsing, an empty history shows the no-records text again, which
                // onPreExecute had hidden.
                if (llamadas.size() == 0) infolista.setVisibility(View.VISIBLE);
            } else if(result==null){      // si no se logro conectar tambien
                {
                    long lut=0;
                    // The timestamp is in seconds, so "1000" becomes 1000000 ms for the Date; an
                    // empty timestamp shows the epoch.
                    if(timestamp!=null && timestamp.length()>0) lut = Long.parseLong(timestamp)*1000;
                    Date date = new Date(lut);
                    SimpleDateFormat df2 = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.UK);
                    String texto = getResources().getString(R.string.ultima_actualizacion) + " : " + df2.format(date);
                    actualizado.setText(texto);

                    Toast.makeText(HistorialPadre.this, getResources().getString(R.string.problemas_conexion), Toast.LENGTH_LONG).show();
                }
            }

        }

        @Override
        protected void onPreExecute() {       // mostramos el indicador de refresco mientras se descarga
            if(llamadas.size()==0) infolista.setVisibility(View.GONE);    // para no ver el texto de "No hay registros" mientras actualiza

            mSwipeRefreshLayout.setRefreshing(true);
        }

        /**
         * setResult( ) lee la respuesta y segun sea ha podido conectar o no
         * y advertira de alli.
         */
        void setResult(String result) {
            // Parses the body into a DOM. The first "error" element then decides between showing
            // "msgerr" and merging the records.
            XMLParser parser = new XMLParser(); // aqui vamos a leer el xml con el historial
            Document doc = parser.getDomElement(result);

            ArrayList<DatosHistorial> historial_recibido = new ArrayList<>();

            if(result!=null) manda_printf(TAG + "setresult (" + result.length() + ")");
            else manda_printf(TAG + "setresult (null)");
            // A body that does not parse, or has no "error" element, is ignored without a message.
            if(doc==null) return;
            int i;

            NodeList nodes = doc.getElementsByTagName("error");        // primero averiguamos si ha habidoo algun fallo
            Element e1 = (Element) nodes.item(0);
            if(e1==null) return;

            String result1 = e1.getTextContent();
            e1 = (Element) nodes.item(0);
            if(e1==null) return;

            // Any error text containing "1" counts as failure, for example "1" or "10". The stored
            // timestamp and the records are then left untouched.
            if(result1.contains("1")) {                  // SI HUBO ALGUN PROBLEMA MOSTRAMOS EL MENSAJE DE ERROR
                NodeList nodesMSG = doc.getElementsByTagName("msgerr");
                Element eMSG = (Element) nodesMSG.item(0);
                if(eMSG==null) return;
                String MSG = eMSG.getTextContent();
                Toast.makeText(HistorialPadre.this, MSG, Toast.LENGTH_SHORT).show();
            }
            else {
                // The server's timestamp, in seconds, replaces the stored one under the key this
                // task was given, so the next request asks only for later changes. It must be a
                // plain decimal number for Long.parseLong.
                nodes = doc.getElementsByTagName("timestamp");
                e1 = (Element) nodes.item(0);
                if(null==e1) return;
                String back_timestamp = e1.getTextContent();

                SharedPreferences sharedPref = getSharedPreferences("login",Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putLong(hth_ultimavez, Long.parseLong(back_timestamp));
                editor.apply();
                manda_printf(TAG+"Cambia "+hth_ultimavez+" a "+Long.parseLong(back_timestamp));

                // The label shows the device's current time, not the server timestamp.
                Date date=new Date();
                SimpleDateFormat df2 = new SimpleDateFormat("dd-MM-yyyy , HH:mm:ss", Locale.UK);
                String texto = getResources().getString(R.string.ultima_actualizacion)+" : "+df2.format(date);
                actualizado.setText(texto);

                NodeList nodos_llamadas = doc.getElementsByTagName("llamada");
                int numero_llamadas=nodos_llamadas.getLength();
                String ref_actual="";
                for (i = 0; i < numero_llamadas; i++) {
                    Element llamada = (Element) nodos_llamadas.item(i);
                    DatosHistorial item = new DatosHistorial();
                    // Each field comes from the child element of the same name through
                    // parser.getValue.
                    item.Fecha = parser.getValue(llamada, "fecha");
                    item.Hora = parser.getValue(llamada, "hora");
                    item.Duracion = parser.getValue(llamada, "duracion");
                    item.Tipo = parser.getValue(llamada, "tipo");

                    item.Llamante = parser.getValue(llamada, "llamante");
                    item.NombreLlamante = parser.getValue(llamada, "nombre_llamante");

                    item.Llamado = parser.getValue(llamada, "llamado");
                    item.NombreLlamado = parser.getValue(llamada, "nombre_llamado");

                    item.Acceso = parser.getValue(llamada, "acceso");
                    item.Pais = parser.getValue(llamada, "pais");

                    item.Consumo = parser.getValue(llamada, "consumo");

                    item.Saldo = parser.getValue(llamada, "saldo");
                    item.Colgo = parser.getValue(llamada, "colgo");

                    item.Referencia = parser.getValue(llamada, "referencia");
                    item.Extension = parser.getValue(llamada, "extension");

                    item.NombreExtension = parser.getValue(llamada, "nombre_extension");
                    item.NombreAcceso = parser.getValue(llamada, "nombre_acceso");

                    // aqui no incluiremos los mensajes de buzon, los sms salientes ni los de origen
                    if(item.Acceso.equalsIgnoreCase("Origen") || item.Tipo.equalsIgnoreCase("sms_saliente") || item.Llamado.equalsIgnoreCase("Buzon")) ;
                    else {
                        // volvemos a sustituir las referencias porque de otro modo sacaria duplicadas las llamadas
                        // (tanto el registro de salida estaba en el fichero como el de llegada pero a posteriori)
                        if (ref_actual.length()==0 || !ref_actual.equalsIgnoreCase(item.Referencia)) {
                            // Records with Acceso "Origen", Tipo "sms_saliente" or Llamado "Buzon"
                            // were dropped just above. Among the rest, a record whose Referencia
                            // equals that of the record just kept is skipped. Only adjacent
                            // repeats are caught: references R1, R1, R2, R1 keep the first, third
                            // and fourth.
                            llamadas.add(item);
                            // New records go into llamadas for display and into historial_recibido
                            // for the file append below.
                            historial_recibido.add(item);
                            ref_actual=item.Referencia;
                        }
                        else manda_printf(TAG+"No la metemos, son cosas de la misma llamada ref_actual="+ref_actual+"   Referencia "+item.Referencia);
                    }
                    manda_printf(TAG+"El registro es:"+item.serializar());
                }
                // i here counts every llamada element read, filtered ones included, not only those
                // added.
                manda_printf(TAG+"El numero de llamadas nuevas es <"+i+">");

                // guardamos el historial recibido
                guardar_historial(historial_recibido);
                // The list is cleared after saving; the same objects stay in llamadas.
                historial_recibido.clear();

                // y lo muestra en pantalla
                populateList();
            }
        }
    }
}
