/*
 * Shows a licence dialog until the user accepts it, using a flag in the private "eula"
 * preferences. show returns true when the flag is already set; otherwise it builds the dialog and
 * returns false at once. Accepting stores the flag and notifies the activity if it implements
 * OnEulaAgreedTo. Refusing, or cancelling with back or outside touch, calls
 * Salida.exitApplication. A link-styled text opens the terms page in Spanish or English according
 * to the device language. The static contexto is set by show and used by the dialog and its
 * listeners, so show has to run first.
 */
package es.dorsatia.android_ayuda;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

public class Eula {

    private static final String PREFERENCE_EULA_ACCEPTED = "eula.accepted";
    private static final String PREFERENCES_EULA = "eula";
    /**
     * Application context stored by show; the dialog strings, the TextView and the listeners all
     * read it.
     */
    static Context contexto = null;

    /**
     * Callback method for when the user accepts the EULA. The EULA shall only be shown
     * once.
     *
     */
    interface OnEulaAgreedTo {
        /**
         * Called when the user has accepted the EULA and wants to proceed.
         */
        void onEulaAgreedTo();
    }

    /**
     * Displays the EULA if necessary. This method should be called from the onCreate() method of your
     * main Activity.
     *
     * @param activity The Activity that shows the EULA.
     * @param pnombre_app The app name used to build the EULA page address.
     * @return  Whether the user has agreed already.
     */
    public static boolean show(Activity activity, String pnombre_app) {

        // Must be assigned before mostrar_alerta, which reads contexto for every string it loads.
        contexto = activity.getApplicationContext();

        final SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES_EULA, Activity.MODE_PRIVATE);
        if (!preferences.getBoolean(PREFERENCE_EULA_ACCEPTED, false)) {
            mostrar_alerta(activity, preferences,pnombre_app);
            return false;
        } else {
            // ya estamos de acuerdo con la eula
            return true;
        }
    }

    private static void accept(SharedPreferences preferences) {
        // apply writes in the background, so the flag is visible to later reads at once but may
        // not be on disk yet.
        preferences.edit().putBoolean(PREFERENCE_EULA_ACCEPTED, true).apply();
    }

    private static void mostrar_alerta(final Activity activity, final SharedPreferences preferences, String nombre_app) {

        float scale = activity.getApplicationContext().getResources().getDisplayMetrics().density;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(contexto.getString(R.string.atencion));
        // Cancelling is allowed but goes to the cancel listener, which exits just like refusing.
        builder.setCancelable(true);
        builder.setMessage(contexto.getString(R.string.eula_texto));
        builder.setPositiveButton(contexto.getString(R.string.eula_accept), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                accept(preferences);
                // An activity that does not implement the interface still gets the flag stored,
                // but no callback.
                if (activity instanceof OnEulaAgreedTo) {
                    ((OnEulaAgreedTo) activity).onEulaAgreedTo();
                }
            }
        });
        builder.setNegativeButton(R.string.eula_refuse, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Salida.exitApplication(contexto);
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                Salida.exitApplication(contexto);
            }
        });

        TextView tv = new TextView(contexto);
        tv.setTextColor(Color.parseColor("#2980b9"));
        SpannableString content = new SpannableString(contexto.getString(R.string.eula_ver));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        tv.setText(content);
        tv.setTextSize(14);

        LinearLayout.LayoutParams lpre = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, (int) (30 * scale));
        tv.setLayoutParams(lpre);
        tv.setTextColor(Color.parseColor("#2980b9"));
        final String finalnombre = nombre_app;
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                manda_printf.manda_printf("Quiere ver las condiciones del servicio. El idioma es "+Locale.getDefault().getLanguage());
                String idioma = Locale.getDefault().getLanguage();
                // Any language other than Spanish or English falls back to English; for example,
                // "fr" becomes "en".
                if(!idioma.equalsIgnoreCase("es") && !idioma.equalsIgnoreCase("en")){
                    idioma = "en";
                }
                Intent ver_parrafos = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/eula/"+idioma+"/"+finalnombre+"_android.html"));
                // The page is started from the application context rather than an Activity, which
                // Android only allows with FLAG_ACTIVITY_NEW_TASK.
                ver_parrafos.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                contexto.startActivity(ver_parrafos);
            }
        });
        LinearLayout llayou_tv = new LinearLayout(activity.getApplicationContext());
        llayou_tv.setOrientation(LinearLayout.VERTICAL);
        int paddingDp = 10;
        float densityp = activity.getApplicationContext().getResources().getDisplayMetrics().density;
        // At density 3 this gives 30 px, and the doubled value 60 px is used for the left and top
        // insets.
        int paddingPixel = (int)(paddingDp * densityp);
        int paddingPixelDoble = (int)(paddingDp * 2 * densityp);
        llayou_tv.setPadding(paddingPixelDoble,paddingPixel, paddingPixel,0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.weight = 1.0f;
        LinearLayout layout = new LinearLayout(activity.getApplicationContext());
        layout.setLayoutParams(params);
        layout.setPadding(0, paddingPixelDoble, 0, 0);
        layout.addView(tv);
        llayou_tv.addView(layout);
        builder.setView(llayou_tv);
        builder.create().show();

    }

}
