/*
 * Checks, at most once a day and off the main thread, which version is published, then either
 * offers an update or, for an up-to-date install, asks for a store rating. The constructor splits
 * the installed version into a dotted prefix and a trailing code. doInBackground posts to checkUrl
 * and returns the reply body; onPostExecute compares versions and picks a dialog. State shared
 * between runs lives in default SharedPreferences: the last check time, whether the update prompt
 * was silenced, whether rating was handled and when to ask again. Callers set registrationDate,
 * ratingEnabled, iconRes and appName before the rating branch needs them.
 */
package app.log;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class VersionCheckTask extends AsyncTask<String, String, String> {
    /**
     * Dotted part before the last dot of the installed version; it stays null when the version has
     * no usable dot, and onPostExecute then stops.
     */
    private String installedVersion = null;
    /**
     * Number after the last dot; it stays 0 if nothing follows that dot.
     */
    private int installedVersionCode = 0;
    private final String checkUrl;
    private final String storeUrl;
    private final int themeResId;
    private final String logPrefix = "\n[ConsultarVersionTask] ";
    /**
     * Held weakly so a closed activity can be collected; onPostExecute returns early when it has
     * gone.
     */
    private final WeakReference<Context> contextRef;
    /**
     * Rating dialog, assigned in showRatingDialog and dismissed by its later and never handlers.
     */
    AlertDialog dialog;
    /**
     * Registration date as yyyy-MM-dd, read only in the rating branch; it must not be null there,
     * and an empty value keeps the rating off.
     */
    public String registrationDate;
    /**
     * Caller's switch; the rating dialog needs both this and the server's second line to allow it.
     */
    public boolean ratingEnabled;
    Context appContext;
    public int iconRes;
    public String appName;

    public VersionCheckTask(Context activityContext, Context appContext, String checkUrl, String storeUrl,
                            String version, int themeResId) {
        this.contextRef = new WeakReference<>(activityContext);
        this.appContext = appContext;
        this.checkUrl = checkUrl;
        this.storeUrl = storeUrl;
        this.themeResId = themeResId;

        if (version.startsWith("version=")) {
            version = version.substring("version=".length());
        }
        int dotIndex = version.lastIndexOf(".");
        // A dot at index 0, or no dot, leaves installedVersion null; a non-numeric tail makes
        // parseInt throw here, in the constructor.
        if (dotIndex > 0) {
            this.installedVersion = version.substring(0, dotIndex);
            int startIndex = dotIndex + 1;
            if (version.length() > startIndex)
                this.installedVersionCode = Integer.parseInt(version.substring(startIndex));
        }
    }

    /**
     * Decides whether a day has passed since the last recorded check and, if so, records now as
     * the new check time.
     */
    private boolean isCheckDue() {
        Context context = contextRef.get();
        Date now = Calendar.getInstance().getTime();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        // Zero when no check was ever made, so the first run is always due.
        long lastCheck = prefs.getLong("ultima_consulta_version", 0);
        // Both sides are in milliseconds, as returned by Date.getTime(): one check a day.
        if (now.getTime() - lastCheck > 24 * 60 * 60 * 1000) {
            // The time is saved before the request runs, so a failed request still waits a full
            // day for the next try.
            editor.putLong("ultima_consulta_version", now.getTime());
            editor.apply();
            return true;
        }
        return false;
    }

    /**
     * The dotted version as one number with three digits for each of its first three parts, so
     * that they compare part by part: "1.10" gives 1010000 and "2.0" gives 2000000.
     */
    private static int versionNumber(String version) {
        String[] parts = version.split("\\.");
        int number = 0;
        for (int i = 0; i < 3; i++) {
            // Trace for 1.2: 1, then 1002, then the missing third part adds 0, giving 1002000.
            // Three parts of at most 999 stay below the int limit.
            number = number * 1000 + (i < parts.length ? Integer.parseInt(parts[i]) : 0);
        }
        return number;
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) contextRef.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service and no active network both count as offline.
        NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return networkInfo != null && networkInfo.isConnected();
    }

    private void postponeRating(Context context, View clickedView) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        // Stores a time in seconds two days ahead (172800 s); onPostExecute asks again only once
        // that time has passed.
        editor.putLong("tiempo_valoracion", (System.currentTimeMillis() / 1000) + (24 * 2 * 3600));
        editor.apply();
        dialog.dismiss();
    }

    private void onRateClicked(Context context, Bundle bundle, View clickedView) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        // Marks rating as handled so it is never asked again; the dialog stays open while the
        // store opens.
        editor.putBoolean("avisado_valoracion", true);
        editor.apply();
        NativeLog.printLog(logPrefix + "PONEMOS AVISADO_VALORACION A TRUE");
        FirebaseAnalytics.getInstance(appContext).logEvent("quiere_valorar", bundle);
        // storeUrl is the same target that the update dialog's button opens.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl)));
    }

    private void dismissRating(Context context, View clickedView) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        // Same flag as onRateClicked, so declining also stops future requests.
        editor.putBoolean("avisado_valoracion", true);
        editor.apply();
        dialog.dismiss();
    }

    /**
     * Builds the update prompt with a checkbox under the message; the positive button opens
     * storeUrl and the negative one closes it.
     */
    private void showUpdateDialog(String publishedVersion) {
        Context context = contextRef.get();
        if (context == null) {
            NativeLog.printLog(logPrefix + "ES NULOOOOOOOOOOOOO");
        }
        ContextThemeWrapper themeWrapper = new ContextThemeWrapper(context, themeResId);
        AlertDialog.Builder builder = new AlertDialog.Builder(themeWrapper);

        LinearLayout.LayoutParams checkBoxParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins are in pixels: 50 left, 40 top.
        checkBoxParams.setMargins(50, 40, 0, 0);

        final CheckBox checkBox = new CheckBox(context);
        checkBox.setText(StringRes.updateCheckboxLabel);

        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(checkBox, checkBoxParams);

        // The format resource receives the full published version, code included, as in 1.2.4.50.
        builder.setMessage(String.format(context.getString(StringRes.updateMessageFormat), publishedVersion))
                .setPositiveButton(StringRes.updateButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl));
                        context.startActivity(intent);
                    }
                })
                .setView(layout)
                .setNegativeButton(StringRes.updateCloseButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A ticked box silences this prompt for good; onPostExecute checks that
                        // flag before choosing either dialog, so it ends both.
                        if (checkBox.isChecked()) {
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("avisado_actualizacion", true);
                            editor.apply();
                        }
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    private void showRatingDialog() {
        NativeLog.printLog(logPrefix + "mostrar_alerta_valoracion()");
        // This same bundle is logged here and again when the user chooses to rate.
        final Bundle bundle = new Bundle();
        bundle.putString("screenName", "principal");
        FirebaseAnalytics.getInstance(appContext).logEvent("solicita_valoracion", bundle);

        Context context = contextRef.get();
        if (context == null) {
            NativeLog.printLog(logPrefix + "ES NULOOOOOOOOOOOOO");
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            // The layout's views are looked up one by one; the name, message and buttons are
            // skipped when absent, while the icon is set directly.
            View dialogView = inflater.inflate(LayoutRes.ratingDialog, null);
            TextView appNameView = dialogView.findViewById(ViewIds.ratingAppName);
            if (appNameView != null) {
                appNameView.setText(appName);
            }

            ImageView appIcon = dialogView.findViewById(ViewIds.ratingIcon);
            appIcon.setImageResource(iconRes);

            TextView messageView = dialogView.findViewById(ViewIds.ratingMessage);
            if (messageView != null) {
                // The message reads prefix, a space, the app name, then the suffix; all parts but
                // the name are resource strings.
                messageView.setText(context.getString(StringRes.ratingMessagePrefix) + " " + appName + context.getString(StringRes.ratingMessageSuffix));
            }

            Button postponeButton = dialogView.findViewById(ViewIds.ratingLaterButton);
            if (postponeButton != null) {
                postponeButton.setOnClickListener(view -> postponeRating(context, view));
            }

            Button rateButton = dialogView.findViewById(ViewIds.ratingRateButton);
            if (rateButton != null) {
                rateButton.setOnClickListener(view -> onRateClicked(context, bundle, view));
            }

            Button dismissButton = dialogView.findViewById(ViewIds.ratingNeverButton);
            if (dismissButton != null) {
                dismissButton.setOnClickListener(view -> dismissRating(context, view));
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setView(dialogView);
            dialog = builder.create();
            dialog.show();
        } else {
            NativeLog.printLog(logPrefix + "Layout null");
        }
    }

    @Override
    protected String doInBackground(String... params) {
        NativeLog.printLog(logPrefix + "hace la peticion " + checkUrl);
        // The network is tested first, so an offline run returns before isCheckDue can use up the
        // day's check.
        if (!isNetworkAvailable() || !isCheckDue()) {
            return null;
        } else {
            String line;
            StringBuilder result = new StringBuilder();
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(checkUrl).openConnection();
                connection.setRequestProperty("User-Agent", "");
                // A POST with no body and an empty User-Agent; the params passed to execute are
                // not read.
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.connect();
                InputStream inputStream = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                while ((line = reader.readLine()) != null) {
                    // Every line gets a trailing newline, which onPostExecute splits on.
                    result.append(line).append("\n");
                }
                return result.toString(); // version_publicada \n version_minima
            } catch (IOException e) {
                e.printStackTrace();
                // Any I/O failure yields null, which onPostExecute only logs.
                return null;
            }
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // Null once the activity has gone: then there is nothing to show.
        Context context = contextRef.get();
        if (context == null) {
            return;
        }
        if (result == null) {
            // Null also comes back when the check was not due, and that case is logged as the
            // other reason.
            String message;
            if (!isNetworkAvailable())
                message = "ERROR: No hay conexion a internet";
            else {
                message = "ERROR: result=NULL Otro motivo";
            }
            NativeLog.printLog(logPrefix + message);
        } else {
            NativeLog.printLog(logPrefix + "onPostExecute(result:<" + result + ">");
            String[] versions = result.split("\n");
            // A reply with fewer than two lines shows nothing.
            if (versions.length >= 2) {
                String installedFullVersion = installedVersion + "." + installedVersionCode;
                String publishedFullVersion = versions[0];
                boolean mustUpdate = true;
                NativeLog.printLog(logPrefix + "version_publicada<" + publishedFullVersion + "> version_minima<" + versions[1] + "> version_instalada<" + installedFullVersion + ">");

                boolean requestRating;
                // A second line starting with 0 is the server's signal to ask for a rating.
                if (versions[1].startsWith("0")) {
                    NativeLog.printLog(logPrefix + "Siiiiiiiiiiiiiiiiii solicito la valoracion");
                    requestRating = true;
                } else {
                    NativeLog.printLog(logPrefix + "Noooooooooooooooooo solicito la valoracion");
                    requestRating = false;
                }

                if (installedVersion == null) {
                    String errorMsg = "ERROR: La version es nula";
                    NativeLog.printLog(logPrefix + errorMsg);
                    return;
                }

                int installedVersionNumber = versionNumber(installedVersion);
                int dotIndex = versions[0].lastIndexOf(".");
                int publishedVersionNumber = 0;
                // A published version without a dot leaves 0, so any installed version with a
                // nonzero number counts as newer.
                if (dotIndex > 0) {
                    publishedVersionNumber = versionNumber(versions[0].substring(0, dotIndex));
                }
                NativeLog.printLog(logPrefix + "valor_instalado<" + installedVersionNumber + "> valor_publicado<" + publishedVersionNumber + ">");

                if (installedVersionNumber < publishedVersionNumber) {
                    mustUpdate = true;
                } else if (installedVersionNumber == publishedVersionNumber) {
                    // dotIndex still marks the published version's last dot, so this reads its
                    // trailing code.
                    int publishedVersionCode = Integer.parseInt(versions[0].substring(dotIndex + 1));
                    NativeLog.printLog(logPrefix + "versioncodepub<" + publishedVersionCode + "> versioncode<" + installedVersionCode + ">");
                    mustUpdate = publishedVersionCode > installedVersionCode;
                } else {
                    mustUpdate = false;
                }

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                // False by default; once the user has ticked the box in showUpdateDialog, nothing
                // more is shown on any later run.
                boolean alreadyNotifiedUpdate = prefs.getBoolean("avisado_actualizacion", false);
                if (alreadyNotifiedUpdate) {
                    NativeLog.printLog(logPrefix + "ATENCION: Ya fue avisado le dio a no ver mensaje mas");
                    return;
                }

                if (mustUpdate) {
                    showUpdateDialog(versions[0]);
                } else {
                    NativeLog.printLog(logPrefix + "App actualizada a la ultima version valoracion: " + ratingEnabled + " pedir_valoracion:" + requestRating);
                    if (requestRating && ratingEnabled) {
                        SharedPreferences prefsVal = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                        boolean alreadyNotifiedRating = prefsVal.getBoolean("avisado_valoracion", false);
                        long ratingTime = prefsVal.getLong("tiempo_valoracion", 0L);
                        long nowSeconds = System.currentTimeMillis() / 1000L;
                        NativeLog.printLog(logPrefix + "avisado_valoracion:" + alreadyNotifiedRating + "  tiempo_valoracion:" + ratingTime + "  ahora " + nowSeconds);

                        boolean atLeastMonthsPassed = false;
                        if (registrationDate.length() > 0) {
                            // The fixed time appended below makes the stored date match this
                            // pattern; a parse failure leaves the rating off.
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                            Date today = new Date();
                            String todayStr = dateFormat.format(today);
                            try {
                                Date registrationDateParsed = dateFormat.parse(registrationDate + " 10:00:01");
                                long diffInMillis = today.getTime() - registrationDateParsed.getTime();
                                NativeLog.printLog(logPrefix + "HOY " + today.getTime() + "  alta " + registrationDateParsed.getTime());
                                // Months are whole 30-day blocks: 200 days gives 6, which is not
                                // above 6, while 210 days gives 7 and allows the rating.
                                int months = (int) (diffInMillis / (long) (1000 * 60 * 60 * 24)) / 30;
                                NativeLog.printLog(logPrefix + " meses " + months);
                                if (months > 6) {
                                    atLeastMonthsPassed = true;
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            NativeLog.printLog(logPrefix + "fecha_alta " + registrationDate + "    hoy " + todayStr);
                        }

                        // All three must hold: rating never handled, no pending delay or one
                        // already past, and more than six 30-day months since registration.
                        if (!alreadyNotifiedRating && (ratingTime == 0 || ratingTime < nowSeconds) && atLeastMonthsPassed) {
                            showRatingDialog();
                        }
                    }
                }
            }
        }
    }
}
