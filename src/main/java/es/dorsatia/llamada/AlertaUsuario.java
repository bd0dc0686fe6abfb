/*
 * Shows a modal dialog built from the alerta_usuario layout, with the given message and an OK
 * button that closes it. When vigencia is positive, a Handler on the calling thread closes the
 * dialog after that many seconds. A listener on the dialog's view drops the pending close as soon
 * as the view leaves its window, so the timer never fires after the dialog is gone by any route.
 * The context must be an Activity, because the constructor casts it to one.
 */
package es.dorsatia.llamada;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import es.dorsatia.android_ayuda.manda_printf;

public class AlertaUsuario
{
	/**
	 * Prefix for every log line from this class; the leading newline puts each entry on its own
	 * line.
	 */
	static final String TAG = "\n[AlertaUsuario] ";

	private String mensaje;
	/**
	 * Seconds the dialog stays up before it closes itself; zero or a negative value means only the
	 * OK button closes it.
	 */
	private int vigencia;
	private Context contexto;
	private AlertDialog alerta;
	private Activity padre;

	AlertaUsuario(Context context,String mensaje,int vigencia)
	{
		this.mensaje = mensaje;
		this.vigencia = vigencia;
		contexto = context;
		// Throws ClassCastException when the context is not an Activity; padre is needed to look
		// up the root view used when inflating.
		padre = (Activity)contexto;
	}
	
	void mostrar_alerta()
	{
		manda_printf.manda_printf(TAG + "mostrar_advertencia() ");
	
	    LayoutInflater inflater = (LayoutInflater)contexto.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Without the inflater service nothing is shown and no timer is posted.
		if(inflater==null) return;
		View alerta_view = inflater.inflate(R.layout.alerta_usuario,
				padre.findViewById(R.id.root));
		Button boton = alerta_view.findViewById(R.id.boton_ok);
		TextView texto = alerta_view.findViewById(R.id.texto);
		texto.setText(mensaje);
		boton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// alerta is assigned by create() before show(), so it is never null by the time a
				// click can arrive.
				alerta.dismiss();
			}
		});
		
		// construct alert dialog
		AlertDialog.Builder al_main = new AlertDialog.Builder(contexto);
		
		al_main.setView(alerta_view);
		alerta = al_main.create();
		alerta.show();
		
		// Handler() binds to the calling thread's Looper, so mostrar_alerta must run on a thread
		// that has one. With vigencia 5 the close is posted 5000 ms later; with 0 nothing is
		// posted.
		Handler handler = new Handler();
		
		// Runnable that dismisses the dialog once vigencia seconds have passed
		Runnable rn = new Runnable()
		{
			@Override
			public void run()
			{
				alerta.dismiss();
			}
		};
		
		// Handler call runnable to dismiss dialog
		if(vigencia>0) handler.postDelayed(rn, vigencia * 1000);	
		// Once the dialog's window goes (its button, or the activity destroyed), nothing is left to dismiss
		alerta_view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener()
		{
			@Override
			public void onViewAttachedToWindow(View v)
			{
			}

			@Override
			public void onViewDetachedFromWindow(View v)
			{
				// Removing the callback here stops a late run() from closing a dialog that is
				// already gone.
				handler.removeCallbacks(rn);
			}
		});
	}	

}
