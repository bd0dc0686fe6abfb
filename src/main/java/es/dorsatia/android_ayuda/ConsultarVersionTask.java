/*
 * Checks in the background whether a newer build of the app has been published and, if so, offers
 * to open the store page. The constructor splits the installed version string into a dotted name
 * and a trailing numeric code. doInBackground runs at most once per 24 hours, and only with a
 * network, sending a POST to the given address and returning the response body. onPostExecute
 * compares that response with the installed version on the UI thread and shows a dialog unless the
 * user chose not to be reminded. Two default shared preference keys carry state between runs: the
 * time of the last check and the opt-out flag.
 */
package es.dorsatia.android_ayuda;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;

/**
 * The String parameters of execute are not read; the result is the response body, or null when the
 * check was skipped or failed.
 */
public final class ConsultarVersionTask extends AsyncTask<String, String, String> {

    private Context contexto = null;
    /**
     * Address queried for the published version.
     */
    private String getURL;
    /**
     * Link opened with ACTION_VIEW when the user accepts the update.
     */
    private String app_play;
    /**
     * Theme resource applied to the update dialog through a ContextThemeWrapper.
     */
    private int estilo;
    private String TAG = "\n[ConsultarVersionTask] ";
    /**
     * Stays null when the version string has no dot after its first character, and onPostExecute
     * then stops with an error log.
     */
    private String versionName = null;
    private int versionCode = 0;

    public ConsultarVersionTask(final Context context,
                                String pget_url,
                                String papp_play,
                                String version,
                                final int pestilo) {
        this.contexto = context;
        this.getURL = pget_url;
        this.app_play = papp_play;
        this.estilo = pestilo;

        if(version.startsWith("version=")){
            // se lo quitamos ya que se repite
            version = version.substring(8);
        }
        int pos = version.lastIndexOf(".");
        if (pos > 0) {
            versionName = version.substring(0, pos);
            if (version.length() > (pos+1)){
                versionCode = Integer.parseInt(version.substring(pos+1));
            }
        }
    }

    @Override
    protected String doInBackground(String... uri) {
        // se ejecuta en segundo plano, no en el hilo principal
        manda_printf.manda_printf(TAG+"hace la peticion "+getURL);
        // The network is checked before the daily limit, so being offline does not use up the
        // day's check.
        if(!isNetworkAvailable()) return null;
        // solo haremos la consulta si ha pasado el intervalo minimo desde la ultima vez
        if(!ha_pasado_un_dia()) return null;

        String result = "";
        StringBuilder builder = new StringBuilder("");
        InputStream inputStream;

        URL url = null;
        try {
            url = new URL(getURL);
            HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
            httpConnection.setRequestProperty("User-Agent", "");
            // The request is a POST with no body; the server answers from the address alone.
            httpConnection.setRequestMethod("POST");
            httpConnection.setDoInput(true);

            httpConnection.connect();
            inputStream = httpConnection.getInputStream();

            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

            String line = null;
            // readLine strips line endings and each line gets "\n" back, so split("\n") later
            // drops the trailing empty string and a two-line reply gives exactly two parts.
            while ((line = reader.readLine()) != null) {
                builder.append(line).append("\n");
            }
            result = builder.toString();

        } catch (IOException e1) {
            e1.printStackTrace();
            // Any I/O failure becomes null, and onPostExecute then logs whether the cause was the
            // network.
            result = null;
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        String[] partes;

        if (result != null) {
            manda_printf.manda_printf(TAG+"onPostExecute(result:<"+result+">");
            partes = result.split("\n");
            // A reply with any other number of lines is ignored without a message. Only the first
            // line drives the comparison; the second is only logged.
            if (partes.length == 2) {
                // el servidor tiene que devolver exactamente 2 lineas
                // La primera linea es la ultima version publicada
                // La segunda es la version minima que debo tener para funcionar bien
                int valor_instalado; // valor instalado
                int valor_publicado = 0; // valor publicado
                int versioncodepub = 0; // versionCode publicada
                int paux = 0;

                // Built only for the log and before the null check, so it can read "null.0".
                String version_instalada = versionName+"."+versionCode;

                manda_printf.manda_printf(TAG + "version_publicada<" + partes[0] +
                        "> version_minima<" + partes[1] +
                        "> version_instalada<" + version_instalada + ">");

                if (versionName == null) {
                    manda_printf.manda_printf(TAG + "ERROR: La version es nula");
                    return;
                }
                // valor numerico de la version instalada
                valor_instalado = valor_version(versionName);
                paux = partes[0].lastIndexOf(".");
                if (paux > 0) {
                    // valor numerico de la version publicada
                    valor_publicado = valor_version(partes[0].substring(0, paux));
                }
                manda_printf.manda_printf(TAG + "valor_instalado<" + valor_instalado + "> valor_publicado<" + valor_publicado + ">");

                boolean aviso = false;
                if (valor_instalado < valor_publicado) {
                    aviso = true;

                } else if (valor_instalado == valor_publicado) {
                    versioncodepub = Integer.parseInt(partes[0].substring(paux + 1));
                    manda_printf.manda_printf(TAG + "versioncodepub<" + versioncodepub + "> versioncode<" + versionCode + ">");
                    if (versioncodepub > versionCode) {
                        aviso = true;
                    }
                }

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.contexto.getApplicationContext());
                // The opt-out is read after the comparison and overrides it; once set, this class
                // never shows the dialog again.
                if (preferences.getBoolean("avisado_actualizacion", false)) {
                    // ya he avisado antes no molestar mas
                    manda_printf.manda_printf(TAG + "ATENCION: Ya fue avisado le dio a no ver mensaje mas");
                    return;
                }

                if (aviso) {
                    mostrar_alerta_nueva_version(partes[0]);
                } else {
                    manda_printf.manda_printf(TAG + "App actualizada a la ultima version");
                }
            }
        } else {
            if (!isNetworkAvailable()) {
                manda_printf.manda_printf(TAG + "ERROR: No hay conexion a internet");
            } else {
                manda_printf.manda_printf(TAG + "ERROR: result=NULL Otro motivo");
            }
        }
    }

    /*
     * La version con puntos como un numero de tres cifras por cada una de sus tres primeras partes,
     * para comparar parte a parte: "1.10" da 1010000 y "2.0" da 2000000
     */
    private static int valor_version(String version) {
        // Only the first three parts count; a fourth is ignored, and a part above 999 carries into
        // the one before it, so "1.1000" and "2.0" both give 2000000. A non-numeric part throws
        // NumberFormatException.
        String[] partes = version.split("\\.");
        int valor = 0;
        for (int i = 0; i < 3; i++) {
            valor = valor * 1000 + (i < partes.length ? Integer.parseInt(partes[i]) : 0);
        }
        return valor;
    }

    /**
     * True only when an active network exists and reports itself as connected; a missing
     * ConnectivityManager counts as no network.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) contexto.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = null;
        if(connectivityManager!=null) {
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        }
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /*
     * Comprueba si desde la ultima comprobacion ha pasado el intervalo minimo (en miliseg)
     * En el caso afirmativo, guardaremos el momento actual en miliseg en las preferencias,
     * y devolvera true. Si es no, devuelve false
     */
    private boolean ha_pasado_un_dia() {
        Calendar momento_actual = Calendar.getInstance();
        Date date_opt = momento_actual.getTime();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.contexto.getApplicationContext());
        SharedPreferences.Editor editor = preferences.edit();
        // Defaults to 0, so the first check ever always passes.
        long ultima = preferences.getLong("ultima_consulta_version", 0);
        long lactual = date_opt.getTime();
        long diferencia = lactual-ultima;

        // 24*60*60*1000 is 86,400,000 ms and fits in an int. The test is strict, and if the clock
        // moves back the difference goes negative and the method returns false until a day past
        // the stored time.
        if(diferencia>24*60*60*1000){
            // ya ha pasado el tiempo.
            editor.putLong("ultima_consulta_version", date_opt.getTime());
            editor.apply();

            return true;

        }else {
            return false;
        }

    }
    /*
     * Muestra un alerta diciendo que ha una nueva version para instalar
     */
    private void mostrar_alerta_nueva_version(final String version_publicada){
        // The checkbox sits in a vertical layout with a 50 px left and 40 px top margin. Update
        // opens app_play without storing anything, so the alert can return after the next daily
        // check. Cancel stores the opt-out only when the box is ticked.
        ContextThemeWrapper ctw = new ContextThemeWrapper(this.contexto,this.estilo);
        AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
        LinearLayout.LayoutParams lpre = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpre.setMargins(50, 40, 0, 0); // ponemos un margen
        final CheckBox checkBox = new CheckBox(this.contexto);
        checkBox.setText(R.string.no_volver_a_mostrar);

        LinearLayout layout = new LinearLayout(this.contexto);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        layout.setOrientation(LinearLayout.VERTICAL);

        layout.addView(checkBox,lpre);

        // nueva_version is used as a format string, with the published version line filling its
        // placeholder.
        builder.setMessage(String.format(this.contexto.getString(R.string.nueva_version),version_publicada))
                .setPositiveButton(R.string.actualizar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Intent playStore = new Intent(Intent.ACTION_VIEW, Uri.parse(app_play));
                        contexto.startActivity(playStore);

                    }
                })
        .setView(layout)
        .setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if(checkBox.isChecked()){
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(contexto.getApplicationContext());
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putBoolean("avisado_actualizacion", true);
                            editor.apply();
                        }
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

}
