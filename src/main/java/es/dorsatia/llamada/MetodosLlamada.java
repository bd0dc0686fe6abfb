/*
 * Lets the user pick or review how calls are placed. Stored value 1 means access number and 2
 * means callback, which is how selectMethod maps them onto CallHelper. onCreate reads the extras
 * origen and accion and the login preference tipo_metodo_llamada, then inflates one of three
 * layouts: a selection screen with two tappable blocks, a suggestion screen, or a plain
 * information screen explaining the current method. In selection mode, taps go through
 * selectMethod, which updates CallHelper and then redraws the check icons with updateMethodIcons.
 * The continue button is looked up after either branch and ends through onContinueClick and
 * finishContinue, which may apply a suggested method and then return RESULT_OK.
 */
package es.dorsatia.llamada;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.log.NativeLog;

public class MetodosLlamada extends AppCompatActivity
{
    static String logPrefix = "\n[MetodosLlamada] ";

    ImageButton	selectAccessButton;
    ImageButton	selectCallbackButton;

    LinearLayout	footer;
    LinearLayout	background;

    LinearLayout callbackBlock;
    LinearLayout accessBlock;
    TextView callbackText;
    TextView callbackExtraText;
    TextView callbackTitle;
    TextView accessText;
    TextView accessExtraText;
    TextView accessTitle;
    Button	cancelButton;

    /**
     * Set on both preregistro paths; when true, the selected block gets the light highlight
     * whether or not dark mode is on (see updateMethodIcons).
     */
    boolean infoMode;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        boolean modo_oscuro = sp.getBoolean("modo_oscuro", false);
        NativeLog.printLog(logPrefix + "modo_oscuro " + modo_oscuro);
        // The theme has to be set before super.onCreate so the views inflated later use the dark
        // or light variant stored under modo_oscuro in the default preferences.
        setTheme(modo_oscuro ? R.style.Tema_Dark_simple : R.style.Tema_Light_simple);
        super.onCreate(savedInstanceState);
        
        setTitle(R.string.metodo_llamada);

        NativeLog.printLog(logPrefix+"onCreate()");
		
        ActionBar ab = getSupportActionBar();
        // PreRegistro sends origen preregistro with accion informacion, which leads to the
        // information branch below.
        final String origen = getIntent().getStringExtra("origen");
		
        final String accion = getIntent().getStringExtra("accion");
        final SharedPreferences s = getSharedPreferences("login", MODE_PRIVATE);
        // Defaults to libre; the sugerir and forzar prefixes and suffixes such as callback steer
        // the texts, the suggested method and the continue button label below.
        final String tipo_metodo = s.getString("tipo_metodo_llamada", "libre");
        

		
        // The selection layout is used unless the screen was opened from preregistro with an
        // accion starting with informacion; for example, origen preregistro with accion
        // informacion cambio goes to the else branch.
        if (!(origen.equalsIgnoreCase("preregistro") && accion.startsWith("informacion")))
        {
            // Elegir entre un metodo u otro
            setContentView(R.layout.metodo_llamada);

            footer = findViewById(R.id.pie);
            background = findViewById(R.id.fondo);

            if (origen.equalsIgnoreCase("preregistro"))
            {
                // Opened from preregistro, the user cannot go up, and infoMode is forced so the
                // highlight stays light.
                if (ab != null) ab.setDisplayHomeAsUpEnabled(false);
                setTitle(R.string.seleccione_metodo);
                background.setBackgroundColor(Color.WHITE);
                infoMode = true;
                boolean operador_cobra_acceso = s.getBoolean("operador_cobra_acceso", false);
                String operador = CallHelper.getOperator(this);

                // Cambiamos el texto que reza el recomendado por operador
                TextView specialText = findViewById(R.id.texto_extra_callback);
                // When operador_cobra_acceso is set, the callback block's extra text names the
                // operator from CallHelper and callback is chosen at once; otherwise the access
                // number method is chosen with an empty number.
                if (operador_cobra_acceso)
                {
                    specialText.setText(String.format(getString(R.string.no_recomendado_metodo), operador));
                    specialText.setTextColor(Color.parseColor("#27AE60"));
                    CallHelper.switchToCallback(this);
                }
                else
                {
                    CallHelper.setAccessNumber(this, "");
                }
            }
            else
            {
                // Estamos editando los metodos desde dentro de la aplicacion, cambiamos de metodo
                footer.setVisibility(View.GONE);
                // Editing from inside the app: these text views are only bound on this path, and
                // the up arrow is shown.
                callbackText = findViewById(R.id.texto_callback);
                callbackExtraText = findViewById(R.id.texto_extra_callback);
                callbackTitle = findViewById(R.id.titulo_callback);
                accessText = findViewById(R.id.texto_acceso);
                accessExtraText = findViewById(R.id.texto_extra_acceso);
                accessTitle = findViewById(R.id.titulo_acceso);
                if (ab != null) ab.setDisplayHomeAsUpEnabled(true);
            }

            selectAccessButton = findViewById(R.id.seleccionar_nacceso);
            selectCallbackButton = findViewById(R.id.seleccionar_callback);
			
            callbackBlock = findViewById(R.id.bloque_callback);
            accessBlock = findViewById(R.id.bloque_nacceso);

            // The default -1 matches neither 1 nor 2, so with no stored choice both buttons show
            // the empty icon.
            updateMethodIcons(s.getInt("metodo_llamada", -1));

            LinearLayout callbackLayout = findViewById(R.id.layout_callback);
            // Each block is null-checked, so a layout without it just gets no listener; tapping a
            // block or its round button selects the same method.
            if (callbackLayout != null) {
                callbackLayout.setOnClickListener(this::onCallbackLayoutClick);
            }
            LinearLayout accessLayout = findViewById(R.id.layout_acceso);
            if (accessLayout != null) {
                accessLayout.setOnClickListener(this::onAccessLayoutClick);
            }

        }
        else
        {
            int titulo;
            // Suggestions get their own layout with a cancel button; any other tipo_metodo uses
            // the plain information layout, which has no cancel.
            if (tipo_metodo.startsWith("sugerir"))
            {
                setContentView(R.layout.metodo_sugerencia);
                cancelButton = findViewById(R.id.cancelar);
                cancelButton.setOnClickListener(this::onCancelClick);
                titulo = R.string.atencion;
            }
            else
            {
                setContentView(R.layout.metodo_informacion);
                titulo = R.string.como_se_llamara;
            }
            setTitle(getString(titulo));

            footer = findViewById(R.id.pie);
            TextView tv = findViewById(R.id.titulo_metodo);
            TextView des = findViewById(R.id.info_metodo);
            ImageView img = findViewById(R.id.imagen_metodo);
            infoMode = true;

            // Only accion informacion cambio fills the heading: forzar shows the administrator
            // notice, and sugerir appends the method, e.g. sugerir callback gives
            // recomendacion_cambio plus callback. Any other accion hides the heading, and for
            // informacion cambio with libre it keeps the layout's text.
            if (accion.equalsIgnoreCase("informacion cambio"))
            {
                if (tipo_metodo.startsWith("forzar"))
                {
                    tv.setText(getString(R.string.ajustes_cambiados_administrador));
                }
                else if (tipo_metodo.startsWith("sugerir"))
                {
                    String s_titulo = getString(R.string.recomendacion_cambio);
                    s_titulo += " ";
                    if (tipo_metodo.endsWith("callback"))
                    {
                        s_titulo += "callback";
                    }
                    else
                    {
                        s_titulo += getString(R.string.numero_acceso);
                    }
                    tv.setText(s_titulo);
                }
            }
            else
            {
                tv.setVisibility(View.GONE);
            }

            // The default here is 0, unlike the -1 on the selection path; any value but 2 falls to
            // the access number texts in the final else.
            int metodo_llamada = s.getInt("metodo_llamada", 0);

            NativeLog.printLog(logPrefix + "metodo llamada " + metodo_llamada + "  tipo_metodo " + tipo_metodo + " accion " + accion);

            // Access number text is shown when the stored method is 1 and accion is seleccionar or
            // the type is forced, or when random access numbers are being suggested. For example,
            // sugerir callback with informacion cambio and stored method 1 fails both halves here
            // and matches the callback case next.
            if ((metodo_llamada == 1 && (accion.equalsIgnoreCase("seleccionar") || tipo_metodo.startsWith("forzar"))) ||
                    (tipo_metodo.equalsIgnoreCase("sugerir accesos aleatorios") && accion.equalsIgnoreCase("informacion cambio")))
            {
                String n_acceso = sp.getString("n_acceso", "0");
                // n_acceso is read from the default preferences, not login; 0 or empty means no
                // fixed number, so the generic access text is shown, otherwise the number is
                // inserted into the fixed-number text.
                if (n_acceso.equalsIgnoreCase("0") || n_acceso.isEmpty())
                {
                    n_acceso = getString(R.string.text_informativo_acceso3);
                }
                else
                {
                    n_acceso = String.format(getString(R.string.text_informativo_acceso_fijo), n_acceso);
                }
                des.setText(n_acceso);
                img.setImageResource(R.drawable.imagen_nacceso);
            }
            else if ((metodo_llamada == 2 && (accion.equalsIgnoreCase("seleccionar") || tipo_metodo.startsWith("forzar"))) ||
                    (tipo_metodo.equalsIgnoreCase("sugerir callback") && accion.equalsIgnoreCase("informacion cambio")))
            {
                String s_callback = getString(R.string.text_informativo_callback3);
                des.setText(s_callback);
                img.setImageResource(R.drawable.imagen_callback);
            }
            else
            {
                // Reached when no rule above matches, e.g. type libre; a stored 2 keeps callback
                // and sets it again through CallHelper, while every other value only shows the
                // access number texts.
                NativeLog.printLog(logPrefix + "ERROR: No tiene ningun metodo seleccionado");
                if (metodo_llamada == 2)
                {
                    tv.setText(getString(R.string.callback));
                    des.setText(getString(R.string.text_informativo_callback));
                    img.setImageResource(R.drawable.imagen_callback);
                    CallHelper.switchToCallback(this);
                }
                else
                {
                    tv.setText(getString(R.string.numero_acceso));
                    String s_nacceso = getString(R.string.text_informativo_acceso);
                    des.setText(s_nacceso);
                    img.setImageResource(R.drawable.imagen_nacceso);
                }
            }
        }

        Button cont = findViewById(R.id.continuar);
        // With sugerir types the button is relabelled, since continuing then applies the suggested
        // method in finishContinue.
        if (tipo_metodo.startsWith("sugerir"))
        {
            cont.setText(getString(R.string.cambiar));
        }
        // accion and tipo_metodo are captured here, so the handler uses the values read at
        // creation.
        cont.setOnClickListener(view -> onContinueClick(accion, tipo_metodo, view));
    }

    /**
     * The round buttons and the whole blocks both route through selectMethod, with access as 1 and
     * callback as 2.
     */
    private void onAccessClick(View v)
    {
        selectMethod(1);
    }

    private void onCallbackClick(View v)
    {
        selectMethod(2);
    }

    /**
     * Declining a suggestion still returns RESULT_OK without applying it, so PreRegistro treats
     * the screen as completed rather than cancelled.
     */
    private void onCancelClick(View v)
    {
        NativeLog.printLog(logPrefix+"No quiere hacer caso al agente");
        setResult(RESULT_OK);
        finish();
    }
	
    private void onCallbackLayoutClick(View v)
    {
        selectMethod(2);
    }
	
    private void onAccessLayoutClick(View v)
    {
        selectMethod(1);
    }
	
    private void onContinueClick(String accion, String tipo_metodo, View v)
    {
        SharedPreferences s = getSharedPreferences("login", MODE_PRIVATE);
        // The value is read fresh from the login preferences rather than from the icons; 0 or a
        // missing key shows a toast and keeps the screen open.
        int metodo_llamada = s.getInt("metodo_llamada", 0);
        if (metodo_llamada == 0)
        {
            Toast.makeText(this, getString(R.string.sin_metodo_seleccionado), Toast.LENGTH_SHORT).show();
        }
        else
        {
            finishContinue(accion, tipo_metodo);
        }
    }
	
    /**
     * Draws the check icon and highlight for the given method: 1 marks the access block, 2 the
     * callback block, and any other value clears both. Outside infoMode the highlight is darker
     * when modo_oscuro is set. The round buttons get their listeners here, so they respond only
     * after this has run once.
     */
    void updateMethodIcons(int metodo)
    {
        // The buttons are only looked up in the selection layout; the block fields are bound
        // alongside them and used without their own check.
        if (selectAccessButton != null)
        {
            if (metodo == 1)
            {
                selectAccessButton.setImageResource(R.drawable.visto);
                int color;
                if (infoMode)
                {
                    color = Color.parseColor("#e2e2e2");
                }
                else
                {
                    boolean modo_oscuro = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("modo_oscuro", false);
                    NativeLog.printLog(logPrefix + "modo_oscuro " + modo_oscuro);
                    color = modo_oscuro ? Color.parseColor("#666666") : Color.parseColor("#e2e2e2");
                }
                accessBlock.setBackgroundColor(color);
            }
            else
            {
                selectAccessButton.setImageResource(R.drawable.op_vacia);
                accessBlock.setBackgroundColor(Color.TRANSPARENT);
            }
			
            selectAccessButton.setOnClickListener(this::onAccessClick);
        }
        if (selectCallbackButton != null)
        {
            if (metodo == 2)
            {
                selectCallbackButton.setImageResource(R.drawable.visto);
                int color;
                if (infoMode)
                {
                    color = Color.parseColor("#e2e2e2");
                }
                else
                {
                    boolean modo_oscuro = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("modo_oscuro", false);
                    NativeLog.printLog(logPrefix + "modo_oscuro " + modo_oscuro);
                    color = modo_oscuro ? Color.parseColor("#666666") : Color.parseColor("#e2e2e2");
                }
                callbackBlock.setBackgroundColor(color);
            }
            else
            {
                selectCallbackButton.setImageResource(R.drawable.op_vacia);
                callbackBlock.setBackgroundColor(Color.TRANSPARENT);
            }
			
            selectCallbackButton.setOnClickListener(this::onCallbackClick);
        }
    }

    /**
     * CallHelper is updated first, then the icons are redrawn from the argument rather than from
     * stored preferences.
     */
    void selectMethod(int metodo)
    {
        if (metodo == 1)
        {
            CallHelper.setAccessNumber(this, "");
        }
        else
        {
            CallHelper.switchToCallback(this);
        }
        updateMethodIcons(metodo);
    }


    @Override
    protected void onResume()
    {
        super.onResume();

    }

    private void finishContinue(String accion, String tipo_metodo)
    {
        // A suggestion is applied only for informacion cambio with a sugerir type: a type ending
        // in callback switches to callback, and any other picks access number with an empty
        // number. Forced and other types are left as stored.
        if (accion.equalsIgnoreCase("informacion cambio"))
        {
            if (tipo_metodo.startsWith("sugerir"))
            {
                if (tipo_metodo.endsWith("callback"))
                {
                    CallHelper.switchToCallback(this);
                }
                else
                {
                    CallHelper.setAccessNumber(this, "");
                }
            }
        }

        // Every continue returns RESULT_OK, which PreRegistro passes on when it finishes.
        setResult(RESULT_OK);
        finish();
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();

    }


    /**
     * Finishing and returning null makes the up arrow just close this screen; with no result set,
     * the caller receives RESULT_CANCELED.
     */
    @Override
    public Intent getSupportParentActivityIntent()
    {
        finish();
        return null;
    }
	
}
