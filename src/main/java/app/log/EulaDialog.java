/*
 * Shows a license agreement dialog until the user accepts it, and keeps the answer in private
 * preferences. The only entry point is checkAccepted, which stores the application context in a
 * static field, reads the saved flag and builds the dialog when it is unset; showDialog depends on
 * that field being set first. Accepting saves the flag and notifies the activity if it implements
 * EulaListener. Declining or cancelling calls Salida.exitApplication. A terms link opens a
 * per-language page in a browser.
 */
package app.log;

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

import androidx.core.content.ContextCompat;

import es.dorsatia.android_ayuda.Salida;

import java.util.Locale;

public class EulaDialog {
	/**
	 * Set by checkAccepted and read by every dialog callback, so it must be assigned before
	 * showDialog runs.
	 */
	static Context appContext;
	/**
	 * An activity that implements this hears of acceptance; showDialog tests for it with
	 * instanceof.
	 */
	static interface EulaListener {
		void onAccepted();
	}

	private static void markAccepted(final SharedPreferences prefs ) {
		prefs.edit().putBoolean("eula.accepted", true).apply();
	}

	private static void showDialog(final Activity activity, final SharedPreferences prefs, final String APP_NAME) {
		Context appContext = activity.getApplicationContext();
		// Density turns dp into pixels: at 2.0 the 48 dp link height becomes 96 px.
		float scale = appContext.getResources().getDisplayMetrics().density;


		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setTitle(EulaDialog.appContext.getString(StringRes.eulaTitle));
		// Back or an outside touch may cancel, but the cancel listener below then ends the app,
		// the same as declining.
		builder.setCancelable(true);
		builder.setMessage(EulaDialog.appContext.getString(StringRes.eulaMessage));
		builder.setPositiveButton(EulaDialog.appContext.getString(StringRes.eulaAcceptButton),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog,
							final int which) {
						EulaDialog.markAccepted(prefs);
						if (activity instanceof EulaListener) {
							((EulaListener) activity).onAccepted();
                        }
					}
				});
		builder.setNegativeButton(StringRes.eulaDeclineButton, new DialogInterface.OnClickListener() {
            @Override
		    public void onClick(final DialogInterface dialog,
                    final int which) {
		            Salida.exitApplication(EulaDialog.appContext);
                }
            });
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
		    public void onCancel(DialogInterface dialog) {
		        Salida.exitApplication(EulaDialog.appContext);
		    }
		});

		TextView text = new TextView(EulaDialog.appContext);
		text.setTextColor(ContextCompat.getColor(EulaDialog.appContext, ColorRes.textColor));
		SpannableString content = new SpannableString(EulaDialog.appContext.getString(StringRes.eulaTermsLink));

		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		
		text.setText(content);
		text.setTextSize(14);
		text.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				(int)(48 * scale)
		));

		// Overrides the color set above.
		text.setTextColor(Color.parseColor("#2980b9"));
		text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Locale conf =  Locale.getDefault();
				NativeLog.printLog("Quiere ver las condiciones del servicio. El idioma es "+conf.getLanguage());
				String idioma = conf.getLanguage();
				// Only Spanish and English pages are used; any other language, such as fr, falls
				// back to en.
				if (!idioma.equalsIgnoreCase("es") && !idioma.equalsIgnoreCase("en"))
					idioma = "en";
				Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(
						"https://www.vendor-site.example/eula/"+idioma+"/"+APP_NAME+"_android.html"
				));
				// Required because the activity is started from the application context, not from
				// an activity.
				in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				EulaDialog.appContext.startActivity(in);
			}
		});

		LinearLayout layout = new LinearLayout(activity.getApplicationContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		int separacion = (int) (10 * scale);
		// Left padding is 20 dp, top and right 10 dp, bottom none; at density 1.5 that is 30, 15,
		// 15 and 0 px.
		layout.setPadding((int) (20 * scale), separacion,separacion,0);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT
		);
		params.weight = 1 ;

		LinearLayout buttonLayout = new LinearLayout(activity.getApplicationContext());
		buttonLayout.setLayoutParams(params);
		buttonLayout.setPadding(0,(int) (20 * scale),0,0);
		buttonLayout.addView(text);

		layout.addView(buttonLayout);
		builder.setView(layout);
		final AlertDialog dialog = builder.create();
		dialog.show();
	}

    public static boolean checkAccepted(final Activity activity, final String APP_NAME) {
        EulaDialog.appContext = activity.getApplicationContext();
        final SharedPreferences prefs = activity.getSharedPreferences("eula", Activity.MODE_PRIVATE);
        // Defaults to false, so a first run always shows the dialog.
        final boolean accepted = prefs.getBoolean("eula.accepted", false);
        if (!accepted) {
            EulaDialog.showDialog(activity, prefs, APP_NAME);
        }
        // Returns the state from before the dialog, so a user who accepts now still gets false
        // here; only an EulaListener activity hears of the acceptance.
        return accepted;
    }
}
