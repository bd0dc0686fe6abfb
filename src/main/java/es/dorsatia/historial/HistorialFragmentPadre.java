/*
 * Keeps a call history for display. Records are read from a file in the app's private storage,
 * parsed with an XML pull parser into DatosHistorial objects held in llamadas, and shown through a
 * HistorialAdapter. When the view is created the file is loaded, and then a network request is
 * started through HttpTaskHistorial if there is a connection and ComunHistorial has credentials;
 * pull-to-refresh starts the same request. populateList sorts llamadas newest first, then rebuilds
 * llamadas_agrupadas, folding repeated same-day calls between the same parties into one entry
 * whose mas_horas and mas_duraciones list each occurrence. The last-update value lives in the
 * "login" SharedPreferences, and the file is trimmed and rewritten once it holds more than
 * MAX_LLAMADAS records.
 */
package es.dorsatia.historial;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import es.dorsatia.android_ayuda.manda_printf;
import es.dorsatia.android_ayuda.manda_printfJNI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class HistorialFragmentPadre extends Fragment {
    /**
     * Raw records parsed from the history file. They are reordered in place by
     * ordenar_fecha_descendente and are the source for llamadas_agrupadas.
     */
    public ArrayList<DatosHistorial> llamadas = null;
    /**
     * The same list object is handed to every new HistorialAdapter and is cleared and refilled by
     * agrupar_llamadas, so list positions index into it rather than into llamadas.
     */
    public ArrayList<DatosHistorial> llamadas_agrupadas = new ArrayList<>();
    SwipeRefreshLayout mSwipeRefreshLayout;

    static String TAG = "\n[HistorialFragmentPadre] ";
    /**
     * File name relative to getFilesDir(). Reading, saving, deleting and the network request all
     * use this one name.
     */
    public String fichhistorial = "historial.txt";
    /**
     * Key in the "login" preferences. onCreateView multiplies the stored value by 1000 to get
     * milliseconds, so the value is kept in seconds.
     */
    public String ultimavez = "ultimavez";
    private ListView registrolist;
    TextView infolista;
    public LinearLayout cuentas;
    public Button cuenta1;
    public Button cuenta2;
    public Button cuenta3;
    public LinearLayout contenedor3;
    public View separador;
    TextView actualizado;

    public View cuenta1_sel;
    public View cuenta2_sel;
    public View cuenta3_sel;

    public ArrayList<DatosHistorial> llamadas_perdidas;
    public int cuenta_actual = 1;

    HistorialAdapter m_adapter;

    static int MARGEN = 100;  //numero de llamadas que queremos reducir
    static int MAX_LLAMADAS = 1000; //numero maximo de llamadas almacenadas


    @Override
    public void onPause () {
        manda_printfJNI.manda_printf (TAG + "onPause HistorialFragmentPadre");
        super.onPause();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d ("Desi", "onCreateView HistorialFragmentPadre");
        View v =  inflater.inflate(R.layout.lista_historial_fragment, container, false);

        // A swipe refreshes without reset, so the stored last-update value is sent unchanged.
        mSwipeRefreshLayout = v.findViewById(R.id.activity_main_swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        refrescar_historial(false);
                    }
                }
        );

        registrolist = v.findViewById(R.id.registro);
        registerForContextMenu (registrolist);


        infolista = v.findViewById(R.id.infolista);
        registrolist.setItemsCanFocus(false);
        registrolist.setEnabled(true);

        registrolist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                manda_printf.manda_printf(TAG + "hizo click en un registro");
                // The adapter is built from llamadas_agrupadas, so the clicked position selects a
                // grouped entry, not a raw record.
                abrir_detalle(llamadas_agrupadas.get (position));
            }
        });

        SharedPreferences settings = getContext().getSharedPreferences("login", getContext().MODE_PRIVATE);
        // A missing key defaults to 1, giving a Date 1000 ms after the epoch; a stored 1500 would
        // give 1500000 ms.
        long ldatetime = settings.getLong(ultimavez, (long) 1) * (long) 1000;
        Date date = new Date (ldatetime);
        SimpleDateFormat dt = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());

        String texto = getResources().getString(R.string.ultima_actualizacion) + " : " + dt.format(date);

        manda_printf.manda_printf (TAG + "Ultima actualizacion " + dt.format(date));

        // This must be created before leer_historial. registrolist and infolista are already
        // looked up above because leer_historial ends in populateList, which uses both.
        llamadas = new ArrayList<DatosHistorial>(100);

        try {
            leer_historial();
        } catch (IOException | XmlPullParserException e) {
            e.printStackTrace();
        }

        // Runs even if reading the file failed, so a network request can still be made.
        pedir_historial_web();


        cuentas = v.findViewById(R.id.cuentas);
        cuenta1 = v.findViewById(R.id.cuenta1);
        cuenta2 = v.findViewById(R.id.cuenta2);
        cuenta3 = v.findViewById(R.id.cuenta3);

        cuenta1_sel = v.findViewById(R.id.cuenta_1_seleccion);
        cuenta2_sel = v.findViewById(R.id.cuenta_2_seleccion);
        cuenta3_sel = v.findViewById(R.id.cuenta_3_seleccion);


        // At start only the first account's selection marker is shown.
        cuenta1_sel.setVisibility(View.VISIBLE);
        cuenta2_sel.setVisibility(View.GONE);
        cuenta3_sel.setVisibility(View.GONE);

        contenedor3 = v.findViewById(R.id.contenedor_cuenta3);

        separador = v.findViewById(R.id.separador2);


        return v;
    }



    @Override
    public void onDestroy () {
        Log.d ("Desi", "Se destruye el fragment BuzonFragmentPadre");
        super.onDestroy();
    }


    /**
     * With reset true, stored history is thrown away first: the last-update key is set to 0, the
     * list and file are cleared, and the empty list is shown before a fresh request. With reset
     * false, only the request is made.
     */
    protected void refrescar_historial(boolean reset) {
        manda_printf.manda_printf(TAG + "refrescar_historial");

        if (reset) {
            SharedPreferences settings = getContext().getSharedPreferences("login", getContext().MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            // Storing 0 makes pedir_historial_web pass an empty string instead of a timestamp.
            editor.putLong(ultimavez, (long) 0);

            manda_printf.manda_printf(TAG + "resetea " + ultimavez);
            editor.apply();

            manda_printf.manda_printf(TAG + "selecciono resetear");

            //primero borramos lo que hay
            llamadas.clear();

            File file = getContext().getFilesDir();
            String fullPath = file.getAbsolutePath() + File.separator + fichhistorial;
            manda_printf.manda_printf(TAG + "fichero a resetear " + fullPath);


            file = new File(file.getAbsolutePath() + File.separator + fichhistorial);

            // A failed delete is only logged; the in-memory list is already empty, so populateList
            // shows the sin_registros text either way.
            if (!file.delete())
                manda_printf.manda_printf(TAG + "error al eliminar el fichero");

            populateList();

            pedir_historial_web();
        } else {
            manda_printf.manda_printf(TAG + "selecciono refrescar");
            pedir_historial_web();
        }
    }


    public void pedir_historial_web () {
        manda_printf.manda_printf(TAG + "pedir_historial_web");

        // Nothing happens, not even a log of the reason, when there is no connection or either
        // credential string is empty.
        if (comprobar_conexion() && ComunHistorial.lpin.length() > 0 && ComunHistorial.lusuario.length() > 0) {
            SharedPreferences settings = getContext().getSharedPreferences("login", getContext().MODE_PRIVATE);
            long ultima = settings.getLong(ultimavez, (long) 0);
            String sultima = "";
            // A stored 0, or a missing key, becomes ""; a stored 1234 becomes "1234".
            if (ultima != 0)
                sultima = String.valueOf(ultima);

            try {
                HttpTaskHistorial h = new HttpTaskHistorial(getContext());

                // Eight strings are passed in this order: user, pin, lbd, file name, preference
                // key, account number, last-update value and app version. If NameNotFoundException
                // is thrown while building the request, no request is made.
                h.execute(ComunHistorial.lusuario, ComunHistorial.lpin, "" + ComunHistorial.lbd, fichhistorial, ultimavez, "" + ComunHistorial.lcuenta, sultima, ComunHistorial.obtener_version(getContext()));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }


    public void abrir_detalle(DatosHistorial d) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float density = metrics.density;
    }


    private void createCustomActionBarTitle(){
    }


    /**
     * Visibility of the empty-list message depends on the raw count. Sorting must come before
     * grouping because agrupar_llamadas only joins records whose dates are adjacent.
     */
    private void populateList() {
        manda_printf.manda_printf(TAG + "populateHistorialList  nllamadas:" + llamadas.size());

        if (llamadas.size() > 0) {
            infolista.setVisibility(View.GONE);
        } else {
            infolista.setText(getResources().getString(R.string.sin_registros));
            infolista.setVisibility(View.VISIBLE);
        }

        ordenar_fecha_descendente();

        agrupar_llamadas();

        // A new adapter is built on each call, over the same llamadas_agrupadas list.
        m_adapter = new HistorialAdapter(getContext(), llamadas_agrupadas);

        registrolist.setAdapter(m_adapter);
    }

    // Ordena las llamadas de la mas reciente a la mas antigua
    void ordenar_fecha_descendente () {
        // Fecha and Hora are joined with a space and parsed as dd/MM/yyyy HH:mm:ss. Negating
        // compareTo puts the later moment first, so a record at 11:00 sorts before one at 10:00 on
        // the same day.
        Collections.sort(llamadas, new Comparator<DatosHistorial>() {
            public int compare(DatosHistorial o1, DatosHistorial o2) {
                String sf1 = o1.Fecha + " " + o1.Hora;
                String sf2 = o2.Fecha + " " + o2.Hora;
                Date obj1 = null;
                Date obj2 = null;
                try {
                    SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());

                    obj1 = formatter.parse(sf1);   // parsed date 01
                    obj2 = formatter.parse(sf2);   // parsed date 02
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                if(obj1 != null && obj2 != null){
                    //orden inverso: la fecha mas reciente va primero
                    return obj1.compareTo(obj2)*-1;

                }
                else
                {
                    // Used when either record fails to parse: the first argument is reported as
                    // greater, whatever the second is.
                    return 1;
                }

            }
        });
    }


    /**
     * Walks the sorted llamadas and starts a new run each time Fecha changes, ignoring case. Each
     * run goes to agrupar_dia. An empty list adds nothing, and a date that reappears out of order
     * starts a separate run.
     */
    public void agrupar_llamadas () {
        manda_printf.manda_printf(TAG + "agrupar_llamadas");
        llamadas_agrupadas.clear ();

        String fecha_actual = null;
        ArrayList<DatosHistorial> agrupado_por_dia = null;

        for (int i=0; i < llamadas.size (); i++) {
            DatosHistorial d = llamadas.get (i);

            if (fecha_actual == null || !fecha_actual.equalsIgnoreCase (d.Fecha)) {
                //agrupamos el dia anterior y reseteamos
                if (agrupado_por_dia != null)
                    agrupar_dia (agrupado_por_dia);

                fecha_actual = d.Fecha;
                agrupado_por_dia = new ArrayList<DatosHistorial> ();

            }
            agrupado_por_dia.add (d);
        }

        //agrupamos el ultimo dia
        if (agrupado_por_dia != null)
            agrupar_dia (agrupado_por_dia);
    }


    /**
     * Example: in a day holding A to B voice at 10:00, A to B voice at 11:00 and C to B voice, the
     * first A to B record gets mas_horas [10:00, 11:00], the second is dropped, and C to B gets
     * [its own hour]. The kept records are appended to llamadas_agrupadas in day order.
     */
    void agrupar_dia (ArrayList<DatosHistorial> dia) {
        ArrayList<DatosHistorial> agrupado = new ArrayList<DatosHistorial>();

        for (int i=0; i < dia.size (); i++) {
            DatosHistorial d = dia.get(i);
            if (!ya_esta_agrupada (agrupado, d)) {
                // The same objects are regrouped on every populateList, so without clearing, hours
                // from earlier passes would pile up.
                d.mas_horas.clear ();
                d.mas_duraciones.clear ();
                for (int j=0; j < dia.size (); j++) {
                    // The j loop also visits d itself, so each kept record lists its own Hora and
                    // Duracion. A match needs the same Llamado and Llamante, ignoring case, and
                    // either the same Tipo or llamada_web on either side. For
                    // llamada_saliente_voip, a pair that duraciones_distintas flags is not merged.
                    if (d.Llamado.equalsIgnoreCase (dia.get(j).Llamado) && d.Llamante.equalsIgnoreCase (dia.get(j).Llamante) && (d.Tipo.equalsIgnoreCase(dia.get(j).Tipo) ||
                        d.Tipo.equalsIgnoreCase("llamada_web") || dia.get(j).Tipo.equalsIgnoreCase("llamada_web"))) {

                        //caso especial de saliente voip, como se puede pulsar para colgar dos veces, la llamada real sale dos veces, y desde el pas
                        //tiene la misma duracion, hay que agruparlas solo cuando estas duraciones son distintas, por ejemplo 00:00:00 y 00:00:05, esto es un call back
                        if (d.Tipo.equalsIgnoreCase("llamada_saliente_voip") && duraciones_distintas (d.Duracion, dia.get(j).Duracion))
                            continue;


                        //es el mismo
                        d.mas_horas.add (dia.get(j).Hora);
                        d.mas_duraciones.add (dia.get(j).Duracion);
                    }
                }
                // Only the first record of each group is kept as its representative; the records
                // merged into it are not added.
                agrupado.add (d);
            }
        }
        llamadas_agrupadas.addAll (agrupado);
    }

    /**
     * Returns true when agrupado already holds an entry with the same Llamado, Llamante and Tipo,
     * ignoring case. A llamada_saliente_voip pair that duraciones_distintas flags is not counted
     * as a match, so that record gets its own entry.
     */
    public boolean ya_esta_agrupada (ArrayList<DatosHistorial> agrupado, DatosHistorial a) {
        for (int i=0; i < agrupado.size (); i++) {
            if (a.Llamado.equalsIgnoreCase (agrupado.get(i).Llamado) &&
                a.Llamante.equalsIgnoreCase (agrupado.get(i).Llamante) &&
                a.Tipo.equalsIgnoreCase (agrupado.get(i).Tipo)) {

                //caso especial de saliente voip, como se puede pulsar para colgar dos veces, la llamada real sale dos veces, y desde el pas
                //tiene la misma duracion, hay que agruparlas solo cuando estas duraciones son distintas, por ejemplo 00:00:00 y 00:00:05, esto es un call back
                if (a.Tipo.equalsIgnoreCase("llamada_saliente_voip") && duraciones_distintas (a.Duracion, agrupado.get(i).Duracion))
                    continue;

                return true;
            }
        }

        return false;
    }

    // True si las duraciones son distintas y hay un 00:00:00 entre ellas
    boolean duraciones_distintas (String duracion1, String duracion2) {
        // "00:00:00" with "00:00:05" returns true; "00:00:03" with "00:00:05" returns false
        // because neither is zero; equal values return false.
        if (!duracion1.equalsIgnoreCase (duracion2)) {
            // Son distintas
            if (duracion1.equalsIgnoreCase("00:00:00") || duracion2.equalsIgnoreCase("00:00:00"))
                return true;
        }

        return false;
    }



    /**
     * Opens or creates the history file, reads it whole into a string, rebuilds llamadas from its
     * llamada elements, trims it if it is too large, and finally calls populateList. IOException
     * and XmlPullParserException raised after the file is opened go to the caller.
     */
    public void leer_historial() throws IOException, XmlPullParserException {
        manda_printf.manda_printf(TAG + "leer_historial()");

        FileInputStream finput;
        File file = getContext().getFilesDir();

        try {
            String fullPath = file.getAbsolutePath() + File.separator + fichhistorial;
            file = new File(fullPath);

            //Si el fichero no existe, lo creamos
            if (!file.exists()) {
                manda_printf.manda_printf(TAG + "El fichero no existe, lo creamos");

                if (!file.createNewFile())
                    manda_printf.manda_printf(TAG + "No se pudo crear el fichero");

                //reseteamos los SharedPreferences
                SharedPreferences settings = getContext().getSharedPreferences("login", getContext().MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();


                // The key removed depends on the account: 1 removes "ultimavez", 2 removes
                // "ultimavez_2", 3 removes "ultimavez_3", and any other value removes nothing.
                if (ComunHistorial.lcuenta == 1 ) {
                    editor.remove("ultimavez");
                }
                else if (ComunHistorial.lcuenta == 2 )
                {
                    editor.remove("ultimavez_2");
                }
                else if ( ComunHistorial.lcuenta == 3 )
                {
                    editor.remove("ultimavez_3");
                }

                editor.apply();
                //lo pedimos por web
                pedir_historial_web();
            }

            manda_printf.manda_printf(TAG + "fichero a leer " + fullPath);

            // Any exception while creating or opening the file is printed and ends the method
            // early, leaving llamadas and the list view unchanged.
            finput = new FileInputStream(fullPath);
        } catch (Exception e ) {
            e.printStackTrace ();
            return;
        }
        InputStreamReader inputreader = new InputStreamReader(finput);
        // The buffer is sized from available(). The loop ends when the buffer is full, because a
        // request for 0 chars returns 0, or at end of stream, when read returns -1.
        char[] charBuffer = new char[finput.available ()];
        int l = 0, leidos;
        while ((leidos = inputreader.read (charBuffer, l, charBuffer.length - l)) > 0) l += leidos;
        manda_printf.manda_printf(TAG + "lee del fichero " + l + " bytes");

        String contenido = new String (charBuffer, 0, l);

        inputreader.close();
        finput.close();

        XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
        xmlPullParserFactory.setNamespaceAware(true);
        XmlPullParser xpp = xmlPullParserFactory.newPullParser();

        xpp.setInput(new StringReader(contenido));

        DatosHistorial  d = null;

        int eventType = xpp.getEventType();

        // Holds the latest text event. It is reset to "" after every closing tag, so each field
        // gets the text read since the previous closing tag.
        String parseado = null;
        if (llamadas != null)
            llamadas.clear ();
        else
            llamadas = new ArrayList<DatosHistorial>(100);

        // Tag names are matched ignoring case, and tags not listed here are ignored. A field tag
        // is applied only after a llamada start tag has created d.
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if(eventType == XmlPullParser.START_TAG) {

                if (xpp.getName ().equalsIgnoreCase ("llamada")) {
                    d = new DatosHistorial ();
                }

            } else if(eventType == XmlPullParser.END_TAG) {
                // A record is added at its closing tag, so a field tag that follows it updates a
                // record that is already in the list.
                if (xpp.getName ().equalsIgnoreCase ("llamada")) {
                    //los sms salientes no se guardan
                    if (d == null || !d.Tipo.equalsIgnoreCase("sms_saliente"))
                        llamadas.add (d);
                }
                else if (xpp.getName ().equalsIgnoreCase ("llamado") && d != null) {
                    d.Llamado = parseado;
                }
                else if (xpp.getName ().equalsIgnoreCase ("llamante") && d != null) {
                    d.Llamante = parseado;
                }
                else if (xpp.getName ().equalsIgnoreCase ("fecha") && d != null) {
                    d.Fecha = parseado;
                }
                else if (xpp.getName ().equalsIgnoreCase ("hora")  && d != null) {
                        d.Hora = parseado;
                }
                else if (xpp.getName ().equalsIgnoreCase ("duracion")  && d != null) {
                    d.Duracion = parseado;
                }
                else if (xpp.getName ().equalsIgnoreCase ("tipo") && d != null) {
                    d.Tipo = parseado;
                }
                else if (xpp.getName ().equalsIgnoreCase ("nombre_llamante") && d != null) {
                    d.NombreLlamante = parseado;
                }
                else if (xpp.getName ().equalsIgnoreCase ("nombre_llamado") && d != null) {
                    d.NombreLlamado = parseado;
                }
                else if (xpp.getName ().equalsIgnoreCase ("pais") && d != null) {
                    d.Pais = parseado;
                }
                else if (xpp.getName ().equalsIgnoreCase ("consumo") && d != null) {
                    d.Consumo = parseado;
                }
                else if (xpp.getName ().equalsIgnoreCase ("saldo") && d != null) {
                    d.Saldo = parseado;
                }
                else if (xpp.getName ().equalsIgnoreCase ("colgo") && d != null) {
                    d.Colgo = parseado;
                }
                else if (xpp.getName ().equalsIgnoreCase ("referencia") && d != null) {
                    d.Referencia = parseado;
                }

                else if (xpp.getName ().equalsIgnoreCase ("extension") && d != null) {
                    d.Extension = parseado;
                }

                else if (xpp.getName ().equalsIgnoreCase ("nombre_extension") && d != null) {
                    d.NombreExtension = parseado;
                }

                else if (xpp.getName ().equalsIgnoreCase ("nombre_acceso") && d != null) {
                    d.NombreAcceso = parseado;
                }

                else if (xpp.getName ().equalsIgnoreCase ("acceso") && d != null) {
                    d.Acceso = parseado;
                }

                parseado = "";
            } else if(eventType == XmlPullParser.TEXT) {
                parseado = xpp.getText ();
            }
            eventType = xpp.next();
        }

        manda_printf.manda_printf(TAG + "total de llamadas registradas (leer historial) " + llamadas.size());

        //Si hemos llegado a un limite de Llamadas hay que poner un margen limpiando en el historial sino no cabe en el archivo
        if (llamadas.size() > MAX_LLAMADAS) {
            ArrayList<DatosHistorial> subList = new ArrayList<>();
            manda_printf.manda_printf(TAG + "Se ha llegado al maximo de llamadas, tenemos que reducir");
            // The file is deleted first because guardar_historial opens it in append mode;
            // otherwise the kept records would be added after the old content.
            clearTheFile();
            ordenar_fecha_descendente();

            //Ponemos el margen de las Llamadas para que vuelva a crecer
            for (int i = 0; i < llamadas.size(); i++) {
                subList.add(llamadas.get(i));

                // Keeps indices 0 to MAX_LLAMADAS - MARGEN inclusive, so with 1000 and 100 the
                // 901 newest calls survive.
                if (i >= MAX_LLAMADAS - MARGEN) {
                    break;
                }
            }

            llamadas.clear();
            llamadas.addAll(subList);

            // Writes back the kept records, newest first, since the list was sorted just above.
            guardar_historial(llamadas);
        }

        // Runs whether or not trimming happened, so reading a file always refreshes the view.
        populateList();

    }


    //para evitar dejar la memoria llena borramos el fichero
    public void clearTheFile () {
        manda_printf.manda_printf(TAG + "Limpiamos el ficheroooooo");
        File file = getContext().getFilesDir();

        file = new File(file.getAbsolutePath() + File.separator + fichhistorial);

        if (file.delete()) {
            manda_printf.manda_printf(TAG + "Se ha borrado el fichero de historial");
        }
    }

    //Guardamos en un fichero el historial nuevo
    void guardar_historial (ArrayList<DatosHistorial> llamadas) {
        manda_printf.manda_printf(TAG + "Guardamos el historial");

        try {
            File file = getContext().getFilesDir();

            String fullPath = file.getAbsolutePath() + File.separator + fichhistorial;
            FileOutputStream foutput;
            foutput  = new FileOutputStream(fullPath, true);

            for (int i=0; i < llamadas.size (); i++) {
                foutput.write(llamadas.get(i).serializar ().getBytes());
            }

            foutput.close ();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }




    /**
     * Returns false when the system connectivity service is unavailable, when there is no active
     * network, or when the active network is not connected.
     */
    boolean comprobar_conexion() {
        ConnectivityManager cm =
                (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = null;
        if (cm != null)
            activeNetwork = cm.getActiveNetworkInfo();

        return activeNetwork != null &&
                activeNetwork.isConnected();
    }

}
