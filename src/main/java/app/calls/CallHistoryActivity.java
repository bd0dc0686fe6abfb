/*
 * Shows the user's call history as a list grouped by date and by party, merging a local XML file,
 * a server download and missed calls stored in preferences. On create, the file in the app's files
 * directory is parsed into calls, and then a background task asks the server for records newer
 * than the stored server timestamp. New records are appended to the file and added to calls. Every
 * change ends in populateHistorialList, which sorts calls newest first, regroups them into
 * groupedCalls and rebinds the adapter, so calls and groupedCalls are shared state that each path
 * must keep in step. A tapped row opens a detail dialog, from which the abstract dialLogic places
 * a call; a per-account flag and a one-second throttle keep requests from overlapping.
 */
package app.calls;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.log.NativeLog;
import es.dorsatia.llamada.XMLParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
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

/**
 * Abstract: subclasses supply dialLogic, and the CallListener callback onPhoneClicked is
 * implemented here and forwards to it.
 */
public abstract class CallHistoryActivity extends AppCompatActivity implements CallListener {

    /**
     * Replaced with a fresh list in onCreate, cleared and refilled by readHistoryFile, and sorted
     * newest first in place by sortCalls.
     */
    public ArrayList<CallRecord> calls = null; //registros de dentro del historial
    /**
     * Written by the background thread started in onResume and read on the main thread by
     * addLostCalls, which that thread posts.
     */
    public ArrayList<CallRecord> lostCalls;           // registros de llamadas perdidas
    /**
     * Backing list of the adapter; the item click handler indexes it by row position, so it must
     * match what the list shows.
     */
    public ArrayList<CallRecord> groupedCalls = new ArrayList<CallRecord>();  //grupo de registros agrupados
    /**
     * Plain name resolved against getFilesDir(), so the file lives in the app's private files
     * directory.
     */
    public String historyFileName = "historial.txt";
    /**
     * Key in the "login" preferences that holds the last server timestamp, in seconds; onCreate
     * multiplies it by 1000 to show it as a date.
     */
    public String last_request_preference_key = "ultimavez";
    /**
     * Set when the new-contact editor is launched from the detail dialog.
     */
    public boolean contactEditorOpened = false;

    private ListView listView;
    CallAdapter adapter;
    TextView emptyView;
    SwipeRefreshLayout swipeRefreshLayout;
    AlertDialog detailDialog;
    TextView updateLabel = null;
    boolean lostCallsLoaded = false;
    /**
     * Read once in onCreate from the "modo_oscuro" default preference; it picks the icon variants
     * in the detail dialog.
     */
    boolean darkMode = false;
    /**
     * Wall-clock millis of the last request that passed the one-second throttle in requestHistory;
     * onResume also compares against it.
     */
    long lastRequestTime = 0;

    /**
     * The clicked view is ignored; the number goes through onPhoneClicked so that a tap in the
     * dialog and a tap in the list take the same dialling path.
     */
    private void onCallClick(String phoneNumber, View clicked) {
        onPhoneClicked(phoneNumber);
    }

    /**
     * Sets contactEditorOpened and opens the contact editor with the number prefilled, using
     * request code 3. The editor is opened only while a detail dialog exists, which is dismissed
     * first.
     */
    private void onNewContactClick(String phoneNumber, View clicked) {
        Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNumber);
        contactEditorOpened = true;
        if (detailDialog != null) {
            detailDialog.dismiss();
            startActivityForResult(intent, 3);
        }
    }

    /**
     * Copies the text shown in the dialog rather than a record field, so the copied number is the
     * normalised one, for example "*205" for a same-prefix extension.
     */
    private void onCopyClick(TextView phoneNumberView, View clicked) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("text label", phoneNumberView.getText());
        clipboard.setPrimaryClip(clip);
        Toast.makeText(this, getString(R.string.phone_number_copied), Toast.LENGTH_SHORT).show();
    }

    /**
     * The empty-view choice uses calls.size() before grouping, which is sound because
     * addGroupedCalls always emits at least one entry for each non-empty date block. A new adapter
     * is built on every call, over the same groupedCalls list that the click handler reads.
     */
    private void populateHistorialList() {
        NativeLog.log(logPrefix + "populateHistorialList  nllamadas:" + calls.size());
        if (calls.size() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setText(getResources().getString(R.string.sin_registros));
            emptyView.setVisibility(View.VISIBLE);
        }

        // Sorting must run first: groupCalls merges only runs of consecutive records with the same
        // date, and addGroupedCalls keeps the first record of each match, which after sorting is
        // the newest.
        sortCalls();
        groupCalls();

        adapter = new CallAdapter(this, groupedCalls);
        // Phone taps inside list rows come back to this activity through
        // CallListener.onPhoneClicked.
        adapter.listener = this;
        listView.setAdapter(adapter);
    }

    /**
     * scale is the screen density, used to turn dp into pixels; at density 2.0, the 40 dp row
     * height becomes 80 px and the 10 dp padding becomes 20 px.
     */
    public void showCallDetail(CallRecord record) {
        final float scale = getResources().getDisplayMetrics().density;

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            View dialogView = inflater.inflate(R.layout.detalle_llamada, (ViewGroup) findViewById(R.id.detalle_llamada));
            String numero_nuevo;
            String nombre_actual;
            // replaceAll strips every "@VoIP" suffix, so "205@VoIP" shows and dials as "205".
            numero_nuevo = record.called.replaceAll("@VoIP", "");
            nombre_actual = record.calledName;
            NativeLog.log(logPrefix + "(antes) Numero <" + numero_nuevo + ">    Usuario <" + AccountSettings.user + ">");
            // Shows the other party. When the called side is empty or is the user's own account
            // or phone, the caller side is used.
            if (numero_nuevo.length() == 0 || numero_nuevo.equalsIgnoreCase(AccountSettings.user) || numero_nuevo.equalsIgnoreCase(AccountSettings.callerNumber)) {
                numero_nuevo = record.caller.replaceAll("@VoIP", "");
                nombre_actual = record.callerName;
            }
            // Dotted numbers are PBX-prefixed. With the user "1234.100", the number "1234.205"
            // shares the prefix "1234" and becomes "*205", while "5678.205" has another prefix and
            // just loses its dot, becoming "5678205".
            if (numero_nuevo.contains(".") == true) {
                String centralita_usuario = "";
                String centralita_destino = "";
                if (AccountSettings.user.contains(".")) {
                    centralita_usuario = AccountSettings.user.substring(0, AccountSettings.user.indexOf("."));
                }
                if (numero_nuevo.contains(".")) {
                    centralita_destino = numero_nuevo.substring(0, numero_nuevo.indexOf(".")).replaceAll("@VoIP", "");
                }
                NativeLog.log(logPrefix + "centralita_usuario <" + centralita_usuario + "> centralita_destino <" + centralita_destino + ">");
                if (centralita_destino.equalsIgnoreCase(centralita_usuario)) {
                    numero_nuevo = "*" + numero_nuevo.substring(numero_nuevo.indexOf(".") + 1);
                } else {
                    numero_nuevo = numero_nuevo.replace(".", "");
                }
            }
            NativeLog.log(logPrefix + "numero_nuevo:" + numero_nuevo + " nombre_actual:" + nombre_actual);
            // These views come from the inflated detalle_llamada layout; copyButton, bloque_numero
            // and guardar_contacto are used without null checks, so the layout must contain them.
            final TextView callerNameView = dialogView.findViewById(R.id.nombre);
            final TextView phoneNumberView = dialogView.findViewById(R.id.mas_info);
            final TextView contactView = dialogView.findViewById(R.id.via);
            final ImageButton buttonCall = dialogView.findViewById(R.id.llamar);
            if (buttonCall != null) {
                // Copied into a final local because numero_nuevo is reassigned above and a lambda
                // can only capture effectively final variables.
                final String final_number = numero_nuevo;
                buttonCall.setOnClickListener((View clicked) ->
                        onCallClick(final_number, clicked));
                // Only the icon changes for VoIP accounts; the click still ends in dialLogic.
                if (AccountSettings.appType.equalsIgnoreCase("voip")) {
                    buttonCall.setImageResource(R.drawable.llamar_histo_voip);
                }
            }
            /* MODIFICAMOS EL NOMBRE MOSTRADO AL HACER CLICK EN UN HISTORIAL DE LLAMADAS */
            String[] contact_name = AccountSettings.findContactName(numero_nuevo, getApplicationContext());
            if (contact_name != null && contact_name.length >= 1) {
                nombre_actual = contact_name[0];
            } else {
                NativeLog.log(logPrefix + "No esta en los contactos del movil");
            }
            NativeLog.log(logPrefix + "NOMBRE " + nombre_actual + " numero " + numero_nuevo + "   en el otro " + record.callerName + " " + record.caller);
            // With no name available, the row shows the unknown label, and the number block
            // becomes a tap target that opens the contact editor with this number prefilled.
            if (nombre_actual.length() > 0) {
                callerNameView.setText(nombre_actual);
                phoneNumberView.setText(numero_nuevo);
            } else {
                callerNameView.setText(getString(R.string.desconocido));
                phoneNumberView.setText(numero_nuevo);
                LinearLayout newcont = dialogView.findViewById(R.id.bloque_numero);
                ImageView icon = dialogView.findViewById(R.id.guardar_contacto);
                icon.setImageResource(darkMode ? R.drawable.anadir_contacto : R.drawable.anadir_contacto_light);
                final String final_number = numero_nuevo;
                newcont.setOnClickListener((View clicked) ->
                        onNewContactClick(final_number, clicked));

                icon.setVisibility(View.VISIBLE);
            }
            // Builds the access line piece by piece, skipping empty parts; access "A1", access
            // name "Oficina" and extension "205" give "A1 (Oficina) Ext: 205".
            String contact_acceso = "";
            if (record.access != null) {
                contact_acceso += record.access;
            }
            if (record.accessName != null && record.accessName.length() > 0) {
                contact_acceso += " (" + record.accessName + ")";
            }
            if (record.extension != null && record.extension.length() > 0) {
                contact_acceso += " Ext: " + record.extension;
            }
            if (record.extensionName != null && record.extensionName.length() > 0) {
                contact_acceso += " (" + record.extensionName + ")";
            }
            if (contact_acceso.length() > 0) {
                contactView.setText(getString(R.string.acceso_historial) + " " + contact_acceso);
            } else {
                contactView.setVisibility(View.GONE);
            }

            final LinearLayout call_box_view = dialogView.findViewById(R.id.llamadas);

            // Here the check is an exact equals("voip"), while the icon check above ignores case;
            // only an exact match keeps the access block visible.
            if (!AccountSettings.appType.equals("voip")) {
                LinearLayout linearboxdetail = dialogView.findViewById(R.id.bloque_acceso);
                linearboxdetail.setVisibility(View.GONE);
            }

            ImageButton copyButton = dialogView.findViewById(R.id.button_copy);
            copyButton.setImageResource(darkMode ? R.drawable.ic_copy_dark_mode : R.drawable.ic_copy);
            copyButton.setOnClickListener((View clicked) ->
                    onCopyClick(phoneNumberView, clicked));

            // One row per grouped occurrence. addGroupedCalls fills times and durations in pairs,
            // so index i refers to the same call in both lists.
            for (int i = 0; i < record.durations.size(); i++) {
                LinearLayout rowLayout = new LinearLayout(this);
                rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams lpr1 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT, 1
                );
                rowLayout.setLayoutParams(lpr1);

                TextView timeView = new TextView(this);
                LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        (int) (40 * scale), 0
                );
                timeView.setLayoutParams(lp1);
                timeView.setPadding((int) (10 * scale), 0, 0, 0);
                timeView.setTextSize(15);
                timeView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                timeView.setText(record.times.get(i));
                timeView.setTypeface(null, Typeface.ITALIC);


                String duracion_final = "";
                // Expects "HH:MM:SS"; "01:02:01" becomes "1 hora 2 minutos 1 segundo" using the
                // string resources. When hours are 0, the text starts with a space, and any other
                // shape leaves it empty.
                String[] duracion = record.durations.get(i).split(":");
                if (duracion.length == 3) {
                    int horas = Integer.parseInt(duracion[0]);
                    int minutos = Integer.parseInt(duracion[1]);
                    int segundos = Integer.parseInt(duracion[2]);
                    if (horas > 0) {
                        if (horas > 1) {
                            duracion_final = horas + " " + getResources().getString(R.string.horas);
                        } else {
                            duracion_final = horas + " " + getResources().getString(R.string.hora);
                        }
                    }
                    if (minutos > 0) {
                        if (minutos > 1) {
                            duracion_final += " " + minutos + " " + getString(R.string.minutos_historial);
                        } else {
                            duracion_final += " " + minutos + " " + getString(R.string.minuto_historial);
                        }
                    }
                    if (segundos > 0) {
                        if (segundos > 1) {
                            duracion_final += " " + segundos + " " + getResources().getString(R.string.segundos);
                        } else {
                            duracion_final += " " + segundos + " " + getResources().getString(R.string.segundo);
                        }
                    }
                    // All three parts zero, as in "00:00:00", shows "0" plus the plural seconds
                    // label instead of an empty cell.
                    if (duracion_final.length() == 0) {
                        duracion_final = "0 " + getResources().getString(R.string.segundos);
                    }
                }


                TextView durationView = new TextView(this);
                LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        (int) (40 * scale), 0
                );
                durationView.setLayoutParams(lp2);
                durationView.setTextSize(15);
                durationView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                durationView.setText(duracion_final);
                durationView.setPadding((int) (10 * scale), 0, 0, 0);
                durationView.setTypeface(null, Typeface.ITALIC);


                rowLayout.addView(timeView);
                rowLayout.addView(durationView);

                call_box_view.addView(rowLayout);
            }
            // The dialog is kept in detailDialog so that onNewContactClick can dismiss it before
            // opening the contact editor; each new detail replaces the reference.
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setView(dialogView);
            detailDialog = dialog.create();
            detailDialog.show();
        } else {
            NativeLog.log(logPrefix + "No se pudo mostrar el detalle");
        }
    }



    @Override
    public void onPhoneClicked(String number) {
        NativeLog.log(logPrefix + "LLAMA al:" + number);
        dialLogic(number);
    }
    /**
     * Subclasses decide how a number is dialled; this activity only resolves which number to pass.
     */
    public abstract void dialLogic(String number);

    /**
     * Collapses one date block into entries for distinct parties. Each record not yet matched in
     * tempGroupedCalls has its times and durations cleared and then refilled from every record in
     * the block that matches it, including itself. That record object is the one added, so the
     * records in calls are mutated.
     */
    void addGroupedCalls(ArrayList<CallRecord> records) {
        ArrayList<CallRecord> tempGroupedCalls = new ArrayList<>();
        for (int i = 0; i < records.size(); i++) {
            CallRecord call = records.get(i);
            if (!containsSameCall(tempGroupedCalls, call)) {
                call.times.clear();
                call.durations.clear();
                for (int j = 0; j < records.size(); j++) {
                    // A match needs the same called and caller, ignoring case, and the same type,
                    // unless either side is "llamada_web". An outgoing VoIP record also refuses a
                    // partner whose duration is a mismatch in isDurationMismatch's sense.
                    if (call.called.equalsIgnoreCase(records.get(j).called) &&
                            call.caller.equalsIgnoreCase(records.get(j).caller) &&
                            (call.type.equalsIgnoreCase(records.get(j).type) || call.type.equalsIgnoreCase("llamada_web") || records.get(j).type.equalsIgnoreCase("llamada_web")) && !(call.type.equalsIgnoreCase("llamada_saliente_voip") && isDurationMismatch(call.duration, records.get(j).duration))) {
                        call.times.add(records.get(j).time);
                        call.durations.add(records.get(j).duration);
                    }
                }
                // containsSameCall requires equal types and has no "llamada_web" exception, so a
                // web call and, say, an incoming call from the same party each get their own entry
                // and each lists the other's time.
                tempGroupedCalls.add(call);
            }
        }
        groupedCalls.addAll(tempGroupedCalls);
    }
    /**
     * Walks the sorted calls and cuts them into runs of equal date strings, ignoring case. For the
     * dates A, A, B, A, it groups the runs [A, A], [B] and [A] separately, which is why sorting
     * must come first.
     */
    public void groupCalls() {
        NativeLog.log(logPrefix + "agrupar_llamadas");

        groupedCalls.clear();
        String previousDate = null;
        ArrayList<CallRecord> currentDateRecords = null;

        for (int i = 0; i < calls.size(); i++) {
            CallRecord callRecord = calls.get(i);

            if (previousDate == null || !previousDate.equalsIgnoreCase(callRecord.date)) {
                // New date block
                if (currentDateRecords != null) {
                    // Flushes the finished block before starting the next; the last block is
                    // flushed after the loop.
                    addGroupedCalls(currentDateRecords);
                }
                previousDate = callRecord.date;
                currentDateRecords = new ArrayList<>();
            }

            currentDateRecords.add(callRecord);
        }

        if (currentDateRecords != null) {
            addGroupedCalls(currentDateRecords);
        }
    }
    /**
     * Merges the missed calls parsed in onResume into the history and redraws. When either list is
     * null, nothing is changed and only a log line is written.
     */
    void addLostCalls() { //añadimos las llamadas perdidas al historial global
        if (lostCalls != null && calls != null) {
            NativeLog.log(logPrefix + "anadir_llamadas_perdidas histo size " + calls.size() + "  perdidas size " + lostCalls.size());
            // Written to the file before merging, so these entries are also read back by
            // readHistoryFile on the next start.
            appendToHistoryFile(lostCalls);
            calls.addAll(lostCalls);
            sortCalls();
            populateHistorialList();
        } else {
            NativeLog.log(logPrefix + "O EL HISTORIAL O LA LISTA DE PERDIDAS SON NULOS");
        }
    }
    /**
     * Deleting a file that does not exist returns false; only success is logged.
     */
    public void deleteHistoryFile() {
        NativeLog.log(logPrefix + "Limpiamos el ficheroooooo");
        File pathForDelete = getFilesDir();
        File deletefile = new File(pathForDelete, historyFileName);
        if (deletefile.delete()) {
            NativeLog.log(logPrefix + "Se ha borrado el fichero de historial");
        }
    }
    /**
     * Reports true only when an active network exists and is connected; a missing
     * ConnectivityManager counts as offline.
     */
    boolean isNetworkAvailable() {
        ConnectivityManager connectivity_manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active_network_info = null;
        if (connectivity_manager != null) {
            active_network_info = connectivity_manager.getActiveNetworkInfo();
        }
        return active_network_info != null && active_network_info.isConnected();
    }
    /**
     * True when the two durations differ and one of them is exactly "00:00:00". For example,
     * ("00:00:00", "00:01:05") is true, while ("00:00:10", "00:01:05") and ("00:00:00",
     * "00:00:00") are false.
     */
    boolean isDurationMismatch(String duration1, String duration2) {
        return !duration1.equalsIgnoreCase(duration2) && (duration1.equalsIgnoreCase("00:00:00") || duration2.equalsIgnoreCase("00:00:00"));
    }
    void appendToHistoryFile(ArrayList<CallRecord> records) {
        FileOutputStream file_output_stream;
        NativeLog.log(logPrefix + "Guardamos el historial");
        try {
            String fullPath = getFilesDir().getAbsolutePath() + File.separator + historyFileName;
            // Opened in append mode, so the file keeps growing until readHistoryFile trims it past
            // MAX_CALLS or a reset deletes it.
            file_output_stream = new FileOutputStream(fullPath, true);

            for (int i = 0; i < records.size(); i++) {
                CallRecord record = records.get(i);
                // getBytes uses the platform default charset, the same one the InputStreamReader
                // in readHistoryFile decodes with.
                file_output_stream.write(record.serialize().getBytes());
            }
            file_output_stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives the contact editor's result (request code 3); apart from logging a cancel, it only
     * defers to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        NativeLog.log(logPrefix + "ONACTIVITYRESULT");
        if (resultCode == RESULT_CANCELED) {
            NativeLog.log(logPrefix + "RESULT_CANCELLED");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed() {
        // Back always finishes the activity instead of using the default back handling.
        finish();
    }
    /**
     * Order matters: the views and updateLabel are set up before readHistoryFile and
     * requestHistory, both of which write to them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        NativeLog.log(logPrefix + "OnCreate()");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.lista_historial);
        this.darkMode = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext()).getBoolean("modo_oscuro", false);
        NativeLog.log(logPrefix + "modo_oscuro " + darkMode);
        // SwipeRefreshLayout
        swipeRefreshLayout = findViewById(R.id.activity_main_swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Pull-to-refresh fetches new records only; it does not reset the
                        // timestamp or the file.
                        refreshHistory(false);
                    }
                }
        );
        listView = findViewById(R.id.registro);
        // If the layout lacks the list, onCreate stops here, before emptyView, updateLabel and
        // calls are set.
        if (listView == null) {
            return;
        }
        registerForContextMenu(listView);

        emptyView = findViewById(R.id.infolista);

        updateLabel = new TextView(this);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            // The action bar title is replaced by updateLabel, which shows the last update time or
            // the updating text.
            actionBar.setCustomView(updateLabel);
        }
        listView.setItemsCanFocus(false);
        listView.setEnabled(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                NativeLog.log(logPrefix + "hizo click en un registro");
                CallHistoryActivity activity = CallHistoryActivity.this;
                // The row position is used directly as an index into groupedCalls, the adapter's
                // own list.
                activity.showCallDetail(activity.groupedCalls.get(position));
            }
        });
        SharedPreferences preferences = getSharedPreferences("login", Context.MODE_PRIVATE);
        // The stored value is in seconds; the default of 1 shows a time one second after the epoch
        // when no request has succeeded yet.
        long longUltimaVez = preferences.getLong(last_request_preference_key, 1L) * 1000L;
        Date date = new Date(longUltimaVez);
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
        String last_update = getResources().getString(R.string.ultima_actualizacion) + " : " + dateFormat.format(date);
        updateLabel.setText(last_update);
        NativeLog.log(logPrefix + "Ultima actualizacion " + dateFormat.format(date));

        calls = new ArrayList<>(100);

        try {
            // When the file is missing, readHistoryFile calls requestHistory itself, and the call
            // below is then dropped by the one-second throttle.
            readHistoryFile();
        } catch (IOException | XmlPullParserException e) {
            e.printStackTrace();
        }
        requestHistory();

        // The consumption footer is kept only for VoIP accounts, matched ignoring case.
        LinearLayout pieconsumo = findViewById(R.id.consumption_footer);
        if (pieconsumo != null) {
            if (!AccountSettings.appType.equalsIgnoreCase("voip")) {
                pieconsumo.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.op_historial, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item other than refresh is treated as reset, which wipes the local history before
        // fetching again.
        if (item.getItemId() == R.id.irefrescar) {
            NativeLog.log(logPrefix + "selecciona refrescar");
            refreshHistory(false);
            return true;
        } else {
            NativeLog.log(logPrefix + "selecciona resetear");
            refreshHistory(true);
            return true;
        }
    }
    /**
     * Refreshes from the server unless a request went out in the last second, which skips the
     * duplicate right after onCreate.
     */
    @Override
    protected void onResume() { //carga de llamadas perdidas
        NativeLog.log(logPrefix + "onResume");
        if (System.currentTimeMillis() - lastRequestTime > 1000) {
            requestHistory();
        }
        // Only "llamada" accounts merge missed calls, which are kept as entries in the
        // "llamadas_recientes" preferences.
        if (AccountSettings.appType.equalsIgnoreCase("llamada")) {
            Thread lostCallsThread = new Thread() {
                @Override
                public void run() {
                    LostCallsParser parser = new LostCallsParser();
                    SharedPreferences preferences = getSharedPreferences("llamadas_recientes", Context.MODE_PRIVATE);
                    Map<String, ?> allEntries = preferences.getAll();
                    NativeLog.log(logPrefix + "El numero de llamadas falsas es : " + allEntries.size() + "  elementos.");
                    // LostCallsParser turns the raw preference map into CallRecords; this runs off
                    // the main thread.
                    lostCalls = parser.parse(allEntries);

                    if (lostCalls == null)
                        NativeLog.log(logPrefix + "ERROR: llamadas perdidas en nulo");
                    else
                        NativeLog.log(logPrefix + "llamadas_perdidas.size() = " + lostCalls.size());

                    lostCallsLoaded = true;

                    // addLostCalls touches views, so it is posted to the main looper instead of
                    // being run on this thread.
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    if(lostCalls.size()>0){
                        mainHandler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        addLostCalls();
                                    }
                                }
                        );
                    }
                    else{
                        NativeLog.log(logPrefix + "No hay llamadas perdidas");
                    }
                    // The stored entries are cleared after parsing, so each missed call is merged
                    // only once, even when none were found.
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.clear();
                    editor.apply();
                }
            };
            lostCallsThread.start();
        }
        super.onResume();

    }
    /**
     * Replaces calls with the records in the local XML file, trims the file when it is too large,
     * and redraws the list.
     */
    public void readHistoryFile() throws IOException, XmlPullParserException { //leer localmente el fichero
        NativeLog.log(logPrefix + "leer_historial()");
        File pathread = getFilesDir();
        FileInputStream file_input_stream;
        try {
            String fullPath = pathread.getAbsolutePath() + File.separator + historyFileName;
            File historialfile = new File(fullPath);
            // A missing file is created empty, and the saved timestamp for accounts 1 to 3 is
            // removed, so the next request carries no timestamp and asks from yesterday on.
            if (!historialfile.exists()) {
                NativeLog.log(logPrefix + "El fichero no existe, lo creamos");
                if (!historialfile.createNewFile()) {
                    NativeLog.log(logPrefix + "No se pudo crear el fichero");
                }
                SharedPreferences.Editor editor = getSharedPreferences("login", Context.MODE_PRIVATE).edit();
                if (AccountSettings.accountIndex == 1) {
                    editor.remove("ultimavez");
                } else if (AccountSettings.accountIndex == 2) {
                    editor.remove("ultimavez_2");
                } else if (AccountSettings.accountIndex == 3) {
                    editor.remove("ultimavez_3");
                }
                editor.apply();
                this.requestHistory();
            }
            NativeLog.log(logPrefix + "fichero a leer " + fullPath);
            file_input_stream = new FileInputStream(fullPath);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        InputStreamReader input_stream_reader = new InputStreamReader(file_input_stream);
        // available() on a local file gives its remaining byte count; decoded chars never exceed
        // the bytes, so the buffer is large enough.
        char[] bytes = new char[file_input_stream.available()];
        int bytes_read = 0, chars_read;
        while ((chars_read = input_stream_reader.read(bytes, bytes_read, bytes.length - bytes_read)) > 0) bytes_read += chars_read;
        NativeLog.log(logPrefix + "lee del fichero " + bytes_read + " bytes");
        String xmlString = new String(bytes, 0, bytes_read);
        input_stream_reader.close();
        file_input_stream.close();
        XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
        pullParserFactory.setNamespaceAware(true);
        XmlPullParser parser = pullParserFactory.newPullParser();
        parser.setInput(new StringReader(xmlString));

        int parser_event = parser.getEventType();
        String current_xml_tag_value = null;
        CallRecord currentRecord = null;

        // Clearing first means a second read replaces the list instead of duplicating it.
        if (calls != null) {
            calls.clear();
        } else {
            calls = new ArrayList<>(100);
        }
        while (parser_event != XmlPullParser.END_DOCUMENT) {
            String tag_name;
            switch (parser_event) {
                case XmlPullParser.START_TAG:
                    tag_name = parser.getName();
                    // Every llamada start tag begins a new record; the field end tags below fill
                    // whichever record is current.
                    if (tag_name.equalsIgnoreCase("llamada")) {
                        currentRecord = new CallRecord();
                    }
                    break;
                case XmlPullParser.TEXT:
                    // Only the last text seen is kept, and it is assigned when the enclosing
                    // field's end tag arrives.
                    current_xml_tag_value = parser.getText();
                    break;
                case XmlPullParser.END_TAG:
                    tag_name = parser.getName();
                    if (tag_name.equalsIgnoreCase("llamada")) {
                        // Outgoing SMS records are parsed but never added to calls.
                        if (currentRecord != null && currentRecord.type.equalsIgnoreCase("sms_saliente")) {
                            //No metemos registros tipo sms saliente
                        } else {
                            calls.add(currentRecord);
                        }
                    } else if (tag_name.equalsIgnoreCase("llamado") && currentRecord != null) {
                        currentRecord.called = current_xml_tag_value;
                    } else if (tag_name.equalsIgnoreCase("llamante") && currentRecord != null) {
                        currentRecord.caller = current_xml_tag_value;
                    } else if (tag_name.equalsIgnoreCase("fecha") && currentRecord != null) {
                        currentRecord.date = current_xml_tag_value;
                    } else if (tag_name.equalsIgnoreCase("hora") && currentRecord != null) {
                        currentRecord.time = current_xml_tag_value;
                    } else if (tag_name.equalsIgnoreCase("duracion") && currentRecord != null) {
                        currentRecord.duration = current_xml_tag_value;
                    } else if (tag_name.equalsIgnoreCase("tipo") && currentRecord != null) {
                        currentRecord.type = current_xml_tag_value;
                    } else if (tag_name.equalsIgnoreCase("nombre_llamante") && currentRecord != null) {
                        currentRecord.callerName = current_xml_tag_value;
                    } else if (tag_name.equalsIgnoreCase("nombre_llamado") && currentRecord != null) {
                        currentRecord.calledName = current_xml_tag_value;
                    } else if (tag_name.equalsIgnoreCase("pais") && currentRecord != null) {
                        currentRecord.country = current_xml_tag_value;
                    } else if (tag_name.equalsIgnoreCase("consumo") && currentRecord != null) {
                        currentRecord.consumption = current_xml_tag_value;
                    } else if (tag_name.equalsIgnoreCase("saldo") && currentRecord != null) {
                        currentRecord.balance = current_xml_tag_value;
                    } else if (tag_name.equalsIgnoreCase("colgo") && currentRecord != null) {
                        currentRecord.hangup = current_xml_tag_value;
                    } else if (tag_name.equalsIgnoreCase("referencia") && currentRecord != null) {
                        currentRecord.reference = current_xml_tag_value;
                    } else if (tag_name.equalsIgnoreCase("extension") && currentRecord != null) {
                        currentRecord.extension = current_xml_tag_value;
                    } else if (tag_name.equalsIgnoreCase("nombre_extension") && currentRecord != null) {
                        currentRecord.extensionName = current_xml_tag_value;
                    } else if (tag_name.equalsIgnoreCase("nombre_acceso") && currentRecord != null) {
                        currentRecord.accessName = current_xml_tag_value;
                    } else if (tag_name.equalsIgnoreCase("acceso") && currentRecord != null) {
                        currentRecord.access = current_xml_tag_value;
                    }
                    // Reset after every end tag, so a field with no text gets "" instead of text
                    // left over from the previous field.
                    current_xml_tag_value = "";
                    break;
                default:
                    break;
            }
            parser_event = parser.next();
        }
        NativeLog.log(logPrefix + "total de llamadas registradas (leer historial) " + calls.size());
        // Above MAX_CALLS (1000), the file is deleted and rewritten with the newest records. The
        // loop adds index i and only then breaks once i reaches 1000 - 100 = 900, so indices 0 to
        // 900 of the list sorted newest first are kept, 901 records.
        if (calls.size() > MAX_CALLS) {
            ArrayList<CallRecord> recordsToKeep = new ArrayList<>();
            NativeLog.log(logPrefix + "Se ha llegado al maximo de llamadas, tenemos que reducir");
            // The file is deleted before the kept records are written, because appendToHistoryFile
            // only appends.
            deleteHistoryFile();
            sortCalls();
            for (int i = 0; i < calls.size(); i++) {
                recordsToKeep.add(calls.get(i));
                if (i >= MAX_CALLS - REDUCCION_HISTORIAL)
                    break;        // solo salvamos los registros hasta MAX_CALLS - REDUCCION_HISTORIAL
            }
            calls.clear();
            calls.addAll(recordsToKeep);
            appendToHistoryFile(calls);
        }
        // Also runs when the file is empty, so the list shows the no-records text.
        populateHistorialList();
    }
    /**
     * Negating the o1-to-o2 comparison puts the later record first. The pattern expects dates like
     * "25/03/2024" joined to the time by a space.
     */
    void sortCalls() {                 // de mas nuevo a mas viejo
        // A new SimpleDateFormat is built on each comparison, which keeps the comparator free of
        // shared formatter state.
        Collections.sort(calls, new Comparator<CallRecord>() {
            @Override
            public int compare(CallRecord o1, CallRecord o2) {
                String data1 = o1.date + " " + o1.time;
                String data2 = o2.date + " " + o2.time;
                Date data1_date_object = null;
                Date data2_date_object = null;

                try {
                    SimpleDateFormat date_format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
                    data1_date_object = date_format.parse(data1);
                    data2_date_object = date_format.parse(data2);
                } catch (ParseException parse_exception) {
                    parse_exception.printStackTrace();
                }
                if (data2_date_object != null && data1_date_object != null) {
                    return (data1_date_object.compareTo(data2_date_object) * -1);
                } else {
                    // If either string fails to parse, o1 is ordered after o2.
                    return 1;
                }
            }
        });
    }

    /**
     * Starts a HistoryFetchTask with the current account's credentials and the last server
     * timestamp. It does nothing inside the one-second throttle, when offline, or when the user or
     * password is empty.
     */
    public void requestHistory() { // pide el historial en background

        NativeLog.log(logPrefix + "pedir_historial_web");
        if (System.currentTimeMillis() - lastRequestTime < 1000) {
            NativeLog.log(logPrefix + "No pedimos, poco tiempo");
            return;
        }
        // The time is recorded before the network and credential checks, so a refused attempt also
        // blocks another try for one second.
        lastRequestTime = System.currentTimeMillis();
        if (isNetworkAvailable() && AccountSettings.password.length() > 0 && AccountSettings.user.length() > 0) {
            updateLabel.setText(getResources().getString(R.string.actualizando));
            SharedPreferences preferences = getSharedPreferences("login", Context.MODE_PRIVATE);

            long llamada_ultima_vez = preferences.getLong(last_request_preference_key, 0L);
            // 0 means no previous download and is sent as an empty string, which makes the task
            // ask for records from yesterday on.
            String stringUltimaVez = llamada_ultima_vez == 0 ? "" : String.valueOf(llamada_ultima_vez);

            HistoryFetchTask task = new HistoryFetchTask();
            // The order of these seven strings must match the params indices read in
            // doInBackground.
            task.execute(AccountSettings.user, AccountSettings.password,
                    "" + AccountSettings.serverType, historyFileName, last_request_preference_key, "" + AccountSettings.accountIndex, stringUltimaVez
            );
        }
    }

    /**
     * With reset, the stored timestamp is set to 0, calls are cleared and the file is deleted, so
     * the next download starts over from yesterday; without it, only new records are requested.
     */
    protected void refreshHistory(boolean reset) {
        NativeLog.log(logPrefix + "refrescar_historial");
        if (reset) {
            SharedPreferences prefs = getSharedPreferences("login", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(last_request_preference_key, 0L);
            NativeLog.log(logPrefix + "resetea " + last_request_preference_key);
            editor.apply();

            NativeLog.log(logPrefix + "selecciono resetear");
            calls.clear();
            File pathForDelete = getFilesDir();
            String fullPath = pathForDelete.getAbsolutePath() + File.separator + historyFileName;
            NativeLog.log(logPrefix + "fichero a resetear " + fullPath);
            File deletefile = new File(pathForDelete.getAbsolutePath() + File.separator + historyFileName);
            if (!deletefile.delete()) {
                NativeLog.log(logPrefix + "error al eliminar el fichero");
            }
            populateHistorialList();
        } else {
            NativeLog.log(logPrefix + "selecciono refrescar");
        }
        // A reset pressed within one second of another request clears local data, but this request
        // is then throttled.
        this.requestHistory();
    }

    /**
     * Uses the strict matching rule: same called, caller and type ignoring case, with the same
     * outgoing-VoIP duration exception as addGroupedCalls.
     */
    public boolean containsSameCall(ArrayList<CallRecord> records, CallRecord callRecord) {
        for (int i = 0; i < records.size(); i++) { // slow O(n)
            if (callRecord.called.equalsIgnoreCase(records.get(i).called) && callRecord.caller.equalsIgnoreCase(records.get(i).caller) && callRecord.type.equalsIgnoreCase(records.get(i).type) && !(callRecord.type.equalsIgnoreCase("llamada_saliente_voip") && isDurationMismatch(callRecord.duration, records.get(i).duration))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Downloads new records on a worker thread and merges them on the main thread in
     * onPostExecute. Its fields hold the request parameters so that onPostExecute and
     * parseResponse can reuse them.
     */
    private final class HistoryFetchTask extends AsyncTask<String, Boolean, String> {
        String fileName;
        String user;
        String password;
        String url = "";
        String timestamp = "";
        String prefKey;
        int serviceType = 12;
        int accountIndex = 1;
        /**
         * True only once this task has set the account's in-progress flag, so an early-returning
         * duplicate does not clear a flag that another task holds.
         */
        boolean lockTaken = false;

        /**
         * Form-encodes one query value as UTF-8; "a b&c" becomes "a+b%26c".
         */
        private String encodeQueryValue(Object value) throws UnsupportedEncodingException {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        }

        @Override
        protected String doInBackground(String... params) {
            publishProgress(true);
            user = params[0];
            password = params[1];
            serviceType = Integer.parseInt(params[2]);
            fileName = params[3];
            prefKey = params[4];
            accountIndex = Integer.parseInt(params[5]);
            timestamp = params[6];
            NativeLog.log(logPrefix + "PEDIMOS EL HISTORIAL DE LA CUENTA <" + accountIndex + ">");
            StringBuilder builder = new StringBuilder();
            try {
                // One flag per account index; while a download is running for that account,
                // another task returns "" right away.
                if (AccountSettings.requestInProgress[accountIndex]) {
                    NativeLog.log(logPrefix + "No se vuelve a pedir porque ya se estaba pidiendo cambios en la cuenta " + accountIndex);
                    return "";
                }
                AccountSettings.requestInProgress[accountIndex] = true;
                lockTaken = true;
                String version = "";
                int version_number = 0;
                // The version parameter joins versionName and versionCode, so "2.3" and 45 give
                // "2.3.45"; on lookup failure, it is ".0".
                try {
                    version = getApplicationContext().getPackageManager()
                            .getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
                    version_number = getApplicationContext().getPackageManager()
                            .getPackageInfo(getApplicationContext().getPackageName(), 0).versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                String query_extra = "";
                if (timestamp.length() == 0) {
                    // A day is 86,400,000 ms; without a timestamp, finicio is set to yesterday's
                    // date as day-month-year.
                    long MillisecsInDay = 1000L * 60L * 60L * 24L;
                    long yesterday = System.currentTimeMillis() - MillisecsInDay;
                    Date date = new Date(yesterday);
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                    query_extra = "finicio=" + dateFormat.format(date) + "&";
                }
                String user_param = encodeQueryValue(user);
                String password_param = encodeQueryValue(password);
                String caller_param = encodeQueryValue(AccountSettings.callerNumber);
                String timestamp_param = encodeQueryValue(timestamp);
                String version_param = encodeQueryValue(version + "." + version_number);
                // VoIP accounts send usuario_voip and password_voip, and other accounts send
                // principal and pin, with the caller number also as llamado. serverType 12 selects
                // the first host and any other value the second. The timestamp parameter is added
                // only when one is stored.
                if (AccountSettings.appType.equalsIgnoreCase("voip")) {
                    if (AccountSettings.serverType == 12) {
                        if (timestamp.length() == 0) {
                            url = "https://scgi.voip-provider.example/cgi-bin/api/api_consumos?" + "usuario_voip=" + user_param + "&password_voip="
                                    + password_param + "&llamante=" + caller_param + "&tipo_salida=xml&source=android&app=historial&" + query_extra +
                                    "version=" + version_param;
                        } else {
                            url = "https://scgi.voip-provider.example/cgi-bin/api/api_consumos?" + "usuario_voip=" + user_param + "&password_voip="
                                    + password_param + "&llamante=" + caller_param + "&tipo_salida=xml&source=android&app=historial&" + query_extra +
                                    "timestamp=" + timestamp_param + "&version=" + version_param;
                        }
                    } else {
                        if (timestamp.length() == 0) {
                            url = "https://cgi.voip-provider.example/cgi-bin/api/api_consumos?" + "usuario_voip=" + user_param + "&password_voip="
                                    + password_param + "&llamante=" + caller_param + "&tipo_salida=xml&source=android&app=historial&" + query_extra +
                                    "version=" + version_param;
                        } else {
                            url = "https://cgi.voip-provider.example/cgi-bin/api/api_consumos?" + "usuario_voip=" + user_param + "&password_voip="
                                    + password_param + "&llamante=" + caller_param + "&tipo_salida=xml&source=android&app=historial&" + query_extra +
                                    "timestamp=" + timestamp_param + "&version=" + version_param;
                        }
                    }
                } else {
                    if (AccountSettings.serverType == 12) {
                        if (timestamp.length() == 0) {
                            url = "https://scgi.voip-provider.example/cgi-bin/api/api_consumos?" + "principal=" + user_param + "&pin=" + password_param + "&llamante=" +
                                    caller_param + "&llamado=" + caller_param + "&tipo_salida=xml&source=android&app=historial&" + query_extra +
                                    "version=" + version_param;
                        } else {
                            url = "https://scgi.voip-provider.example/cgi-bin/api/api_consumos?" + "principal=" + user_param + "&pin=" + password_param + "&llamante=" +
                                    caller_param + "&llamado=" + caller_param + "&tipo_salida=xml&source=android&app=historial&" + query_extra +
                                    "timestamp=" + timestamp_param + "&version=" + version_param;
                        }
                    } else {
                        if (timestamp.length() == 0) {
                            url = "https://cgi.voip-provider.example/cgi-bin/api/api_consumos?" + "principal=" + user_param + "&pin=" + password_param + "&llamante=" +
                                    caller_param + "&llamado=" + caller_param + "&tipo_salida=xml&source=android&app=historial&" + query_extra +
                                    "version=" + version_param;
                        } else {
                            url = "https://cgi.voip-provider.example/cgi-bin/api/api_consumos?" + "principal=" + user_param + "&pin=" + password_param + "&llamante=" +
                                    caller_param + "&llamado=" + caller_param + "&tipo_salida=xml&source=android&app=historial&" + query_extra +
                                    "timestamp=" + timestamp_param + "&version=" + version_param;
                        }
                    }
                }

                // sin la query, que lleva las credenciales
                NativeLog.log(logPrefix + "getURL = " + url.substring(0, url.indexOf('?')));
                URL url_historial = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) url_historial.openConnection();
                connection.setRequestMethod("GET");
                // Both the connect and read timeouts are 60 seconds; a timeout ends in the catch
                // below and returns null.
                connection.setConnectTimeout(60000);
                connection.setReadTimeout(60000);
                BufferedReader in_buffer = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String in_string;

                // readLine drops line breaks, so the response is joined into one line before XML
                // parsing.
                while ((in_string = in_buffer.readLine()) != null) {
                    builder.append(in_string);
                }
                in_buffer.close();
            } catch (Exception exception) {
                NativeLog.log(logPrefix + "Problemas al descargar el historial");
                exception.printStackTrace();
                // null marks a failed download, while "" marks a skipped duplicate request;
                // onPostExecute treats the two differently.
                return null;
            }
            return builder.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            swipeRefreshLayout.setRefreshing(false);
            NativeLog.log(logPrefix + "TERMINAMOS DE PEDIR EL HISTORIAL");
            if (result != null) {
                NativeLog.log(logPrefix + "onPostExecute " + result.length());
            } else {
                NativeLog.log(logPrefix + "onPostExecute null");
            }

            if (result != null && result.length() > 0) {
                parseResponse(result);
                // parseResponse may add nothing; the empty view that onPreExecute hid is shown
                // again if the list is still empty.
                if (calls.size() == 0) emptyView.setVisibility(View.VISIBLE);

            } else {
                if (result != null) {
                    if (lockTaken) AccountSettings.requestInProgress[accountIndex] = false;
                    return;
                }

                // The timestamp is in seconds; an empty one shows the epoch time.
                long ultima_vez = timestamp != null && timestamp.length() > 0 ? Long.parseLong(timestamp) * 1000L : 0;

                Date date = new Date(ultima_vez);
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.UK);
                String last_update = getResources().getString(R.string.ultima_actualizacion) + " : " + dateFormat.format(date);
                updateLabel.setText(last_update);

                Toast.makeText(CallHistoryActivity.this, getResources().getString(R.string.problemas_conexion), Toast.LENGTH_LONG).show();
            }
            // Releases the account flag after a parse or a failure so that the next request can
            // run.
            AccountSettings.requestInProgress[accountIndex] = false;
        }

        /**
         * Handles the server XML. When the error text contains "1", for example "1" or "10",
         * msgerr is shown in a toast; otherwise the new timestamp is stored and each llamada is
         * added. A response with no error element changes nothing.
         */
        void parseResponse(String result) {
            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(result);
            ArrayList<CallRecord> new_calls = new ArrayList<>();
            if (result != null) {
                NativeLog.log(logPrefix + "setresult (" + result.length() + ")");
            } else {
                NativeLog.log(logPrefix + "setresult (null)");
            }
            if (doc == null) return;
            NodeList nl;
            Element e;

            String end_result = new String();
            nl = doc.getElementsByTagName("error");
            if ((e = (Element) nl.item(0)) != null) {
                end_result = e.getTextContent();
                if ((e = (Element) nl.item(0)) == null) return;
                if (end_result.contains("1")) {
                    nl = doc.getElementsByTagName("msgerr");
                    if ((e = (Element) nl.item(0)) == null) return;
                    end_result = e.getTextContent();
                    Toast.makeText(CallHistoryActivity.this, end_result, Toast.LENGTH_SHORT).show();
                } else {
                    nl = doc.getElementsByTagName("timestamp");
                    if ((e = (Element) nl.item(0)) == null) return;
                    end_result = e.getTextContent();
                    SharedPreferences prefs = getSharedPreferences("login", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    // Stored under the key that requestHistory passed in, so the next request asks
                    // only for records after this server time.
                    editor.putLong(prefKey, Long.parseLong(end_result));
                    editor.apply();
                    NativeLog.log(logPrefix + "Cambia " + prefKey + " a " + Long.parseLong(end_result));

                    // The label shows the device time of this successful update, not the server
                    // timestamp.
                    Date date = new Date();
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy , HH:mm:ss", Locale.UK);
                    String last_update = getResources().getString(R.string.ultima_actualizacion) + " : " + dateFormat.format(date);
                    updateLabel.setText(last_update);

                    nl = doc.getElementsByTagName("llamada");
                    String ref_actual = "";
                    for (int i = 0; i < nl.getLength(); i++) {     //parsea cada llamada
                        e = (Element) nl.item(i);
                        CallRecord new_call = new CallRecord();
                        new_call.date = parser.getValue(e, "fecha");
                        new_call.time = parser.getValue(e, "hora");
                        new_call.duration = parser.getValue(e, "duracion");
                        new_call.type = parser.getValue(e, "tipo");
                        new_call.caller = parser.getValue(e, "llamante");
                        new_call.callerName = parser.getValue(e, "nombre_llamante");
                        new_call.called = parser.getValue(e, "llamado");
                        new_call.calledName = parser.getValue(e, "nombre_llamado");
                        new_call.access = parser.getValue(e, "acceso");
                        new_call.country = parser.getValue(e, "pais");
                        new_call.consumption = parser.getValue(e, "consumo");
                        new_call.balance = parser.getValue(e, "saldo");
                        new_call.hangup = parser.getValue(e, "colgo");
                        new_call.reference = parser.getValue(e, "referencia");
                        new_call.extension = parser.getValue(e, "extension");
                        new_call.extensionName = parser.getValue(e, "nombre_extension");
                        new_call.accessName = parser.getValue(e, "nombre_acceso");

                        // Entries with access "Origen", outgoing SMS, and calls to "Buzon" are
                        // skipped.
                        if ((!new_call.access.equalsIgnoreCase("Origen")) && (!new_call.type.equalsIgnoreCase("sms_saliente")) && (!new_call.called.equalsIgnoreCase("Buzon"))) {
                            // Compared only with the last added reference: for R1, R1, R2, R1, the
                            // second entry is dropped and the fourth kept; an empty reference
                            // never suppresses anything.
                            if (ref_actual.length() != 0 && ref_actual.equalsIgnoreCase(new_call.reference)) {
                                NativeLog.log(logPrefix + "No la metemos, son cosas de la misma llamada ref_actual=" + ref_actual + "   Referencia " + new_call.reference);
                            } else {
                                calls.add(new_call);
                                new_calls.add(new_call);
                                ref_actual = new_call.reference;    //la siguiente entrada la vamos a comparar con la actual
                            }
                        }
                        NativeLog.log(logPrefix + "El registro es:" + new_call.serialize());
                    }
                    NativeLog.log(logPrefix + "El numero de llamadas nuevas es <" + nl.getLength() + ">");
                    // Only the newly added records are appended, so the file matches calls without
                    // being rewritten.
                    appendToHistoryFile(new_calls);
                    new_calls.clear();
                    populateHistorialList();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // Hides the no-records text while loading so it does not show beside the spinner;
            // onPostExecute shows it again if nothing arrives.
            if (calls.size() == 0) emptyView.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(true);
        }
    }

    //////////////////////////////////////////////////////GLOBAL//////////////////////////////////////////////////////////////
    static String logPrefix = "\n[HistorialPadre] ";
    /**
     * readHistoryFile trims the file when it holds more than this many records.
     */
    static int MAX_CALLS = 1000;
    /**
     * Trimming keeps indices 0 through MAX_CALLS minus this value, 901 records with the defaults.
     */
    static int REDUCCION_HISTORIAL = 100;

}
