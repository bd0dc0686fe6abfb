/*
 * Fragment that inflates detalle_contacto and fills it with a name and one clickable row per
 * phone. es_android picks the data source. When it is true, rows come from the parallel lists
 * lista_numeros and lista_tipos, and only dc.nombre is shown. Otherwise the rows come from
 * dc.telefonos, the name is nombre plus apellidos, and a placeholder photo is chosen from
 * modo_oscuro. construir_caja builds each row in code, so no row layout resource is involved.
 */
package contactos.dorsatia.es.android_contactos;

import android.graphics.Color;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import es.dorsatia.android_ayuda.manda_printf;

import java.util.List;

/**
 * Shows a contact's name and phone list. dc must be set before the view is created, and for
 * es_android so must lista_numeros and lista_tipos. Nothing here restores them from
 * savedInstanceState.
 */
public class DetalleContactoFragment extends Fragment {
    public DatosContactos dc = null;
    /**
     * The leading newline starts every log line from this fragment on a fresh line.
     */
    static String TAG = "\n[DetalleContactoFragment] ";
    LinearLayout listado_telefonos;
    TextView nombre;
    ImageView foto;
    List<String> lista_numeros;
    List<String> lista_tipos;
    boolean es_android;
    boolean modo_oscuro;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View vista = inflater.inflate(R.layout.detalle_contacto, container, false);
        nombre = vista.findViewById(R.id.nombre);
        listado_telefonos = vista.findViewById(R.id.lista_telefonos);


        if (es_android)
        {
            nombre.setText(dc.nombre);

            // lista_tipos is read with the same index, so it needs at least as many entries as
            // lista_numeros.
            for (int i=0; i<lista_numeros.size(); i++)
            {
                String Snumero = lista_numeros.get(i);
                String Stipo = lista_tipos.get(i);
                LinearLayout newCaja = construir_caja(Snumero, Stipo);
                listado_telefonos.addView(newCaja);
            }
        }
        else
        {
            // The photo is always a placeholder drawable picked by modo_oscuro; dc.imagen is not
            // used here.
            nombre.setText(dc.nombre+" "+dc.apellidos);
            foto = vista.findViewById(R.id.foto);
            if (this.modo_oscuro)
                foto.setImageResource(R.drawable.c_sin_imagen);
            else
                foto.setImageResource(R.drawable.c_sin_imagen_light);

            listado_telefonos = vista.findViewById(R.id.lista_telefonos);
            // The loop runs dc.ntelefonos times rather than over telefonos.size(), so the counter
            // must not exceed the list size.
            for (int i=0; i<dc.ntelefonos; i++)
            {
                String Snumero = dc.telefonos.get(i).numero;
                String Stipo = dc.telefonos.get(i).tipo;
                // When the type maps to code 21, the row shows the contact's custom label instead
                // of the type text.
                if (ComunSubmoduloContactos.obtener_codigo_tipo_telefono(dc.telefonos.get(i).tipo) == 21)
                    Stipo = dc.telefonos.get(i).custom;
                LinearLayout newCaja = construir_caja(Snumero, Stipo);
                listado_telefonos.addView(newCaja);
            }
            //SE CONSTRUYE EL NOMBRE Y APELLIDO Y EL LISTADO DE LOS TELEFONOS
        }
        return vista;
    }

    /**
     * Sizes are given in dp and scaled by the screen density. At density 2.0, padding and margins
     * come to 10 px and the icon to 100 px square. The icon has weight 0 and keeps its size, while
     * the info column has weight 1 and takes the rest of the row. The column stacks the number at
     * text size 21 above the type.
     */
    LinearLayout construir_caja(final String numero, final String tipo)
    {
        float escala = getResources().getDisplayMetrics().density;
        LinearLayout contenedor = new LinearLayout(this.getContext());

        contenedor.setBackgroundColor(Color.parseColor("#bdbdbd"));
        LinearLayout.LayoutParams parametros_contenedor = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        int padding = (int)(5 * escala);
        parametros_contenedor.setMargins(padding, padding, padding, padding);
        contenedor.setLayoutParams(parametros_contenedor);
        contenedor.setOrientation(LinearLayout.HORIZONTAL);
        contenedor.setPadding(padding, padding, padding, padding);
        // A click currently only logs the number that was tapped.
        contenedor.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                manda_printf.manda_printf(TAG+"QUIERE LLAMAR"+numero);
                ContactosLista cl = (ContactosLista)getParentFragment();

            }
        });
        ImageView icono = new ImageView(getContext());
        int dp = (int) (50*escala);
        LinearLayout.LayoutParams parametros_icono = new LinearLayout.LayoutParams(dp, dp, 0);
        icono.setLayoutParams(parametros_icono);
        icono.setImageResource(R.drawable.c_telefono);

        LinearLayout info = new LinearLayout(this.getContext());
        LinearLayout.LayoutParams parametros_info = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                dp, 1);
        info.setLayoutParams(parametros_info);
        info.setOrientation(LinearLayout.VERTICAL);

        TextView nuevoNumero = new TextView(this.getContext());
        LinearLayout.LayoutParams parametros_numero = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0); //peso 0 para que no se estire y no crezca pq ya el padre crece
        nuevoNumero.setLayoutParams(parametros_numero);

        nuevoNumero.setGravity(Gravity.CENTER_VERTICAL);
        nuevoNumero.setText(numero);
        nuevoNumero.setTextSize(21);

        TextView nuevoTipo = new TextView(this.getContext());
        LinearLayout.LayoutParams parametros_tipo = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0);
        nuevoTipo.setLayoutParams(parametros_tipo);
        nuevoTipo.setGravity(Gravity.CENTER_VERTICAL);

        nuevoTipo.setText(tipo);

        info.addView(nuevoNumero);
        info.addView(nuevoTipo);

        contenedor.addView(icono);
        contenedor.addView(info);

        return contenedor;
    }

    @Override
    public void onPause() {
        manda_printf.manda_printf(TAG + "onPause");
        super.onPause();
    }
}
