/*
 * Shows one contact for viewing and editing, or a blank form for a new one, and sends the result
 * to the server through SincronizacionTask. onCreate picks the mode from the "contacto" extra. It
 * then fills the form with rellenar_datos_contactos or seeds one blank row per list.
 * anadir_elemento builds the repeatable phone, email and extra rows, and guardar, buscar_vacio and
 * rellenar_datos_contactos all reach into those rows by child position. A picked photo, the chosen
 * groups and the chosen labels wait in fields until guardar reads them and dispatches tasks.
 * processFinish handles each reply, assigns groups to a newly inserted contact and closes the
 * screen through the subclass's cerrar_ventana.
 */
package contactos.dorsatia.es.android_contactos;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import androidx.appcompat.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import es.dorsatia.android_ayuda.manda_printf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Subclasses supply cerrar_ventana. The class is the AsyncResponse delegate of every task built by
 * nuevo_sincronizaciontask, so replies come back to processFinish and mostrar_toast.
 */
public abstract class DetalleContactoPadre extends AppCompatActivity  implements AsyncResponse
{
    /**
     * Prefix for every log line written here. It starts with a newline, so each message begins on
     * its own line in the log output.
     */
    static String TAG = "\n[DetalleContactoPadre] ";
    /**
     * The contact being shown, or null for a new contact until guardar creates one. guardar uses
     * that null to choose "insertar" over "modificar".
     */
    DatosContactos dc = null;
    EditText nombre = null, apellidos = null, domicilio = null, poblacion = null, cp = null, pais = null;
    EditText organizacion = null, puesto = null;
    LinearLayout listado_emails, listado_telefonos, listado_extras, direccion, datos_adicionales, layout_provincias;
    TextView provincias;
    ImageButton mostrar_direccion;
    ImageButton mostrar_adicionales;
    AlertDialog dgrupos,detiquetas,dprovincias;
    EditText nota ;
    Button ver_grupos;
    TextView listado_grupos;
    /**
     * Result code that processFinish passes to setResult, so the calling screen can tell the list
     * must be reloaded.
     */
    static int TIENE_QUE_REFRESCAR = 44;
    /**
     * Set while rellenar_datos_contactos writes into the fields. It stops the TextWatchers added
     * by anadir_elemento from appending blank rows in reaction to text set by code. It is static,
     * so every instance in the process shares it.
     */
    static boolean rellenando = false;

    /**
     * True when the screen opened with a serialized contact. When it is false, onCreateOptionsMenu
     * hides the second menu item.
     */
    public boolean  vista = false;
    ProgressDialog progreso ;
    Button cargar_imagen;
    ImageView foto;
    /**
     * Request code given to startActivityForResult for the image picker and matched again in
     * onActivityResult.
     */
    final int PIDE_CARRETE = 2;
    /**
     * Set true just before the picker opens and false when its result returns, whatever that
     * result is.
     */
    public boolean pide_carrete= true;
    /**
     * True while the custom-label panel of the label dialog is visible. The layout listener in
     * that dialog scrolls to the bottom only while it is set.
     */
    boolean abierta_personalizada = false;
    /**
     * Path of the latest image copy written by guardar_imagen. It is empty when no new image is
     * pending, and guardar then sends no photo.
     */
    String path_imagen_actual = "";
    /**
     * Groups the user has chosen, kept apart from dc.grupos so guardar can compare the two. It
     * starts as a copy of the contact's groups, or empty for a new contact.
     */
    ArrayList<Grupo> grupos_cambiados = null;

    @Override
    public void onCreate(Bundle b)
    {
        super.onCreate(b);
        // The layout must be set before any findViewById below, or every lookup returns null.
        setContentView(R.layout.detalle_contacto);
        provincias = findViewById(R.id.texto_provincia);
        // The province text and the layout around it both open the same province picker.
        provincias.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                abrir_listado_provincias();
            }
        });
        foto = findViewById(R.id.foto);
        ver_grupos = findViewById(R.id.ver_grupos);
        ver_grupos.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                manda_printf.manda_printf(TAG + "Pincha en ver la lista de grupos");
                abrir_listado_grupos();
            }
        });
        layout_provincias = findViewById(R.id.layout_provincias);
        layout_provincias.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                abrir_listado_provincias();
            }
        });
        listado_grupos = findViewById(R.id.listado_grupos);

        cargar_imagen = findViewById(R.id.cargar_imagen);
        // The button's selected state records whether a photo is shown. When selected, a click
        // removes the photo; when not selected, a click opens the gallery picker.
        cargar_imagen.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                manda_printf.manda_printf(TAG + "Pincha en el boton de cargar imagen");
                if(cargar_imagen.isSelected())
                {
                    manda_printf.manda_printf(TAG + "La imagen ya estaba cargada, le mostramos la opcion de cambiar o eliminar");
                    // The placeholder depends on ComunSubmoduloContactos.app: "voip" or "llamada"
                    // (any case) get c_sin_imagen, and every other value gets the light variant.
                    if(ComunSubmoduloContactos.app.equalsIgnoreCase("voip") || ComunSubmoduloContactos.app.equalsIgnoreCase("llamada"))
                       foto.setImageResource(R.drawable.c_sin_imagen);
                    else
                        foto.setImageResource(R.drawable.c_sin_imagen_light);
                    // With the pending path cleared, guardar will not upload anything. For an
                    // existing contact whose dc.imagen is set, guardar then requests
                    // "eliminar_foto", because the button is no longer selected.
                    path_imagen_actual = "";
                    cargar_imagen.setText(R.string.c_examinar);
                    cargar_imagen.setSelected(false);
                }
                else
                {
                    manda_printf.manda_printf(TAG + "Abrirmos el carrete");
                    // Recreates an empty temporal.png under a "temporal3" folder in the public
                    // Pictures directory. A failed delete, a failed create or an IOException is
                    // only logged, and the picker opens anyway.
                    String path_to_file_temp = Environment.getExternalStoragePublicDirectory(
                                                            Environment.DIRECTORY_PICTURES).toString()+"/temporal3";
                    String path_to_file_temp2 = path_to_file_temp + "/temporal.png";
                    try
                    {
                        File f = new File(path_to_file_temp2);
                        if(f.exists())
                        {
                            if(!f.delete())
                                manda_printf.manda_printf(TAG + "error al borrar el fichero " +f.getName());
                            else
                                manda_printf.manda_printf(TAG + "abrir_carrete El fichero existe => lo borramos");
                        }

                        if(!f.createNewFile())
                            manda_printf.manda_printf(TAG + "error al crear el fichero " +f.getName());
                        else
                            manda_printf.manda_printf(TAG + "fichero " +f.getName()+"creado correctametne");
                    }
                    catch ( IOException e)
                    {
                        manda_printf.manda_printf(TAG + "abrir_carrete No se pudo crear el fichero");
                    }
                    // ACTION_PICK on the external images collection lets the user choose an
                    // existing picture. The choice comes back to onActivityResult under
                    // PIDE_CARRETE.
                    Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    pide_carrete = true;
                    startActivityForResult(pickIntent,PIDE_CARRETE);
                }
            }
        });
        direccion = findViewById(R.id.direccion);
        datos_adicionales = findViewById(R.id.datos_adicionales);
        mostrar_direccion = findViewById(R.id.mostrar_direccion);
        mostrar_direccion.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
               // Each tap flips three things together: the selected state, the visibility of the
               // address block and the expand or collapse icon. The selected state therefore
               // always tells whether the block is open.
               if(mostrar_direccion.isSelected())
               {
                   mostrar_direccion.setSelected(false);
                   direccion.setVisibility(View.GONE);
                   mostrar_direccion.setImageResource(R.drawable.c_expandir);
               }
                else
               {
                   mostrar_direccion.setSelected(true);
                   direccion.setVisibility(View.VISIBLE);
                   mostrar_direccion.setImageResource(R.drawable.c_contraer);
               }
            }
        });

        mostrar_adicionales = findViewById(R.id.mostrar_adicionales);
        mostrar_adicionales.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
               // Same toggle as the address block, applied to the additional-data block.
               if(mostrar_adicionales.isSelected())
               {
                   mostrar_adicionales.setSelected(false);
                   datos_adicionales.setVisibility(View.GONE);
                   mostrar_adicionales.setImageResource(R.drawable.c_expandir);
               }
                else
               {
                   mostrar_adicionales.setSelected(true);
                   datos_adicionales.setVisibility(View.VISIBLE);
                   mostrar_adicionales.setImageResource(R.drawable.c_contraer);
               }
            }
        });

        nota = findViewById(R.id.nota);

        // getExtras returns null when the activity starts without extras. serializado then stays
        // null and the screen opens in new-contact mode.
        Intent i = getIntent();
        String serializado = null;
        Bundle extras = i.getExtras();
        if(extras != null)
           serializado = extras.getString("contacto");

        nombre = findViewById(R.id.nombre);
        apellidos = findViewById(R.id.apellidos);
        listado_emails = findViewById(R.id.listado_emails);
        listado_telefonos = findViewById(R.id.listado_telefonos);
        listado_extras = findViewById(R.id.listado_extras);
        domicilio = findViewById(R.id.domicilio);

        poblacion = findViewById(R.id.poblacion);
        cp = findViewById(R.id.cp);
        pais = findViewById(R.id.pais);
        organizacion = findViewById(R.id.organizacion);
        puesto = findViewById(R.id.puesto);
        // One ProgressDialog is reused for insert, update and delete, and processFinish dismisses
        // it.
        progreso = new ProgressDialog(this);


        if(serializado!= null) // Vista
        {
            dc = new DatosContactos();
            vista = true;
            this.setTitle(getResources().getString(R.string.c_datos_contacto));
            try
            {
                // On an XmlPullParserException the stack trace is printed, and filling continues
                // with whatever fields deserializar had already set.
                dc.deserializar(serializado);
            }
            catch (XmlPullParserException e)
            {
                e.printStackTrace();
            }
            rellenar_datos_contactos();
            // A separate list is needed, not the same one, because guardar removes entries from
            // dc.grupos while working out the difference against this selection.
            grupos_cambiados = new ArrayList<>(dc.grupos);
            // ngrupos sets the button text. Zero shows "add group" with the no-groups text; any
            // other count shows "change groups" with the list from serializar_grupos.
            if(dc.ngrupos == 0)
            {
                ver_grupos.setText(R.string.c_anadir_grupo);
                listado_grupos.setText(R.string.c_sin_grupos);
            }
            else
            {
                ver_grupos.setText(R.string.c_cambiar_grupos);
                listado_grupos.setText(dc.serializar_grupos());
            }
        }
        else // Nuevo
        {
            manda_printf.manda_printf(TAG + "Es un contacto nuevo");


            vista = false;
            this.setTitle(getResources().getString(R.string.c_nuevo_contacto));
            // Each list starts with one blank row of its kind: 2 for email, 1 for phone, 3 for
            // extras. Typing into that row makes its watcher append the next blank row.
            anadir_elemento(listado_emails,2);
            anadir_elemento(listado_telefonos,1);
            anadir_elemento(listado_extras,3);
            ver_grupos.setText(R.string.c_anadir_grupo);
            listado_grupos.setText(R.string.c_sin_grupos);
            provincias.setText(R.string.c_sin_provincia);
            grupos_cambiados = new ArrayList<>();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent)
    {

        if(requestCode == PIDE_CARRETE)
        {
            pide_carrete = false;
            // Only RESULT_OK goes on. A cancelled pick leaves the current photo, the button state
            // and path_imagen_actual as they were.
            if (resultCode == RESULT_OK)
            {
                Uri imageuri = returnedIntent.getData();
                // The path is only passed on for logging; the image itself is read from the URI. A
                // null path from getPath therefore does not stop the copy.
                String path = getPath(imageuri);
                foto.setImageURI(imageuri);
                cargar_imagen.setSelected(true);
                cargar_imagen.setText(getResources().getString(R.string.c_eliminar_foto));
                // guardar_imagen writes the copy that guardar later uploads or hands to the
                // insert.
                guardar_imagen(imageuri,path);

            }
        }
    }


    public abstract void cerrar_ventana();

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.vista_edicion,menu);
        // For a new contact the second menu item is hidden; the first one stays visible.
        if(!vista)
        {
            menu.getItem(0);
            menu.getItem(1).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Compared by item id. Any item other than save and delete closes the screen through the
        // subclass's cerrar_ventana.
        if (item.getItemId() == R.id.nuevo_contacto)
        {
            guardar();
        }
        else
        {
            if (item.getItemId() == R.id.elimina_contacto)
            {
                eliminar();
            }
            else
                cerrar_ventana();
        }
        return true;
    }

    /**
     * Copies dc into the form. Each list gets one filled row per stored entry plus one trailing
     * blank row, and the address and extra blocks open expanded.
     */
    void rellenar_datos_contactos()
    {
        manda_printf.manda_printf(TAG + "rellenar_datos_contactos()");
        rellenando = true;
        nombre.setText(dc.nombre);
        apellidos.setText(dc.apellidos);
        domicilio.setText(dc.direccion);
        poblacion.setText(dc.poblacion);
        cp.setText(dc.cp);
        pais.setText(dc.pais);
        organizacion.setText(dc.organizacion);
        puesto.setText(dc.puesto);
        // A viewed contact always opens with the address and additional blocks expanded. Each
        // toggle is set to selected, which matches the state its click listener expects.
        mostrar_direccion.setSelected(true);
        direccion.setVisibility(View.VISIBLE);
        mostrar_direccion.setImageResource(R.drawable.c_contraer);

        mostrar_adicionales.setSelected(true);
        datos_adicionales.setVisibility(View.VISIBLE);
        mostrar_adicionales.setImageResource(R.drawable.c_contraer);

        nota.setText(dc.nota);
        // dc.provincia must not be null here. An empty value shows the gray placeholder; any other
        // value shows the name in white.
        if(dc.provincia.length() == 0)
        {
            provincias.setText(R.string.c_sin_provincia);
            provincias.setTextColor(Color.GRAY);
        }
        else
        {
            provincias.setText(dc.provincia);
            provincias.setTextColor(Color.WHITE);
        }

        // Each stored phone gets its own row, and its fields are found by position. A row has 3
        // children; child 1 is the vertical container. Inside it, child 0 is the number EditText
        // and child 1 is the label layout, whose child 0 is the label TextView. A row of any other
        // shape is left empty.
        for(int i = 0;i<dc.ntelefonos;i++)
        {
            LinearLayout nuevo = anadir_elemento(listado_telefonos,1);
            if(nuevo.getChildCount() == 3)
            {
                LinearLayout ll = (LinearLayout)nuevo.getChildAt(1);
                if(ll.getChildCount() == 2)
                {
                    ((EditText)ll.getChildAt(0)).setText(dc.telefonos.get(i).numero);
                    TextView textview_etiqueta = (TextView) ((LinearLayout)ll.getChildAt(1)).getChildAt(0);
                    // No poner Personalizado !! sino el numero, comparar con codigo tipo personalizado
                    if(ComunSubmoduloContactos.obtener_codigo_tipo_telefono(dc.telefonos.get(i).tipo) == 21)
                        textview_etiqueta.setText(dc.telefonos.get(i).custom);
                    else
                        textview_etiqueta.setText(dc.telefonos.get(i).tipo);
                }
            }
        }
        // The trailing blank row is added by hand, because the watchers do not append rows while
        // rellenando is set.
        anadir_elemento(listado_telefonos,1);
        for(int i = 0;i<dc.nemails;i++)
        {
            LinearLayout nuevo = anadir_elemento(listado_emails,2);
            if(nuevo.getChildCount() == 3)
            {
                // Same walk through the row layout as for phones, applied to each stored email.
                LinearLayout ll = (LinearLayout)nuevo.getChildAt(1);
                if(ll.getChildCount() == 2)
                {
                    ((EditText)ll.getChildAt(0)).setText(dc.emails.get(i).numero);
                    TextView textview_etiqueta = (TextView) ((LinearLayout)ll.getChildAt(1)).getChildAt(0);

                    // When an email type's code is 2, its custom text is shown as the label
                    // instead of the type name.
                    if(ComunSubmoduloContactos.obtener_codigo_tipo_email(dc.emails.get(i).tipo) == 2)
                        textview_etiqueta.setText(dc.emails.get(i).custom);
                    else
                        textview_etiqueta.setText(dc.emails.get(i).tipo);
                }
            }
        }
        anadir_elemento(listado_emails,2);
        for(int i = 0;i<dc.nextras;i++)
        {
            LinearLayout nuevo = anadir_elemento(listado_extras,3);
            // Extra rows have 4 children: the icon, the name EditText at 1, the value EditText at
            // 2 and the remove button at 3.
            if(nuevo.getChildCount() == 4)
            {
                EditText etnombre = (EditText)nuevo.getChildAt(1);
                EditText etvalor = (EditText)nuevo.getChildAt(2);
                etnombre.setText(dc.extras.get(i).nombre);
                etvalor.setText(dc.extras.get(i).valor);
            }
        }
        anadir_elemento(listado_extras,3);
        // A stored photo is looked up as <id>.png in the images folder under the app's files
        // directory. If that file exists it is shown, and the button switches to "delete photo".
        File f = new File(this.getFilesDir() + File.separator + ComunSubmoduloContactos.directorio_imagenes+File.separator+dc.id+".png");
        if(f.exists())
        {
            foto.setImageURI(Uri.fromFile(f));
            cargar_imagen.setSelected(true);
            cargar_imagen.setText(R.string.c_eliminar_foto);
        }
        rellenando = false;
    }

    /**
     * Builds one CheckBox per entry of ComunSubmoduloContactos.listado_grupos and pre-checks the
     * groups dc belongs to. Accept rebuilds grupos_cambiados and the text summary; cancel discards
     * the checks.
     */
    void abrir_listado_grupos()
    {
        manda_printf.manda_printf(TAG + "abrir_listado_grupos() ");
        // Density turns dp values into pixels. At density 2.0, for example, the 50*scale row
        // height is 100 px.
        float scale = getResources().getDisplayMetrics().density;

        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialoglayout;
        if (inflater != null)
        {
            dialoglayout = inflater.inflate(R.layout.selector_grupos, findViewById(R.id.root));
        }
        else
            dialoglayout = null;
        if(dialoglayout == null)
            return;
        Button cancelar,aceptar;
        cancelar = dialoglayout.findViewById(R.id.cancelar);
        aceptar = dialoglayout.findViewById(R.id.aceptar);
        final LinearLayout lista_grupos = dialoglayout.findViewById(R.id.lista_grupos);

        cancelar.setOnClickListener( new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dgrupos.dismiss();
            }
        });
        ScrollView sv = dialoglayout.findViewById(R.id.scrollView);
        sv.setScrollbarFadingEnabled(false);
        aceptar.setOnClickListener( new View.OnClickListener()
        {
            public void onClick(View v)
            {

                // grupos_cambiados is rebuilt from scratch, so unchecking a group drops it from
                // the selection.
                grupos_cambiados.clear();

                String seleccionados = "";
                // Checkbox i matches entry i of listado_grupos because the boxes are added in that
                // order below. The shared list must not change while the dialog is open.
                for(int i = 0;i<lista_grupos.getChildCount();i++)
                {

                    CheckBox cb = (CheckBox)lista_grupos.getChildAt(i);
                    if(cb.isChecked())
                    {
                        seleccionados = seleccionados.concat(cb.getText().toString()+",");
                        manda_printf.manda_printf(TAG+"SELECCIONO "+ComunSubmoduloContactos.listado_grupos.get(i).nombre+"("+ComunSubmoduloContactos.listado_grupos.get(i).id+")" );
                        grupos_cambiados.add(ComunSubmoduloContactos.listado_grupos.get(i));
                    }
                }

                // Removes the trailing comma. Checking "Familia" and "Trabajo" builds
                // "Familia,Trabajo,", which becomes "Familia,Trabajo". With nothing checked, the
                // no-groups text is shown.
                if(seleccionados.length() > 0)
                    seleccionados = seleccionados.substring(0,seleccionados.length()-1);
                else
                    seleccionados = getResources().getString(R.string.c_sin_grupos);

                DetalleContactoPadre.this.listado_grupos.setText(seleccionados);
                dgrupos.dismiss();
            }
        });
        for(int i =0 ; i < ComunSubmoduloContactos.listado_grupos.size();i++)
        {
            CheckBox cb = new CheckBox(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(50*scale), 1);
            cb.setLayoutParams(params);
            cb.setText(ComunSubmoduloContactos.listado_grupos.get(i).nombre);
            cb.setTextSize(20);
            // Boxes are pre-checked only from dc. For a new contact dc is null, so every box
            // starts unchecked.
            if(dc!=null)
            {
                manda_printf.manda_printf(TAG+"Grupo para compara "+ComunSubmoduloContactos.listado_grupos.get(i).nombre+" "+ComunSubmoduloContactos.listado_grupos.get(i).id);
                if(dc.esta_en_grupos(ComunSubmoduloContactos.listado_grupos.get(i))>=0)
                   cb.setChecked(true);
            }
            lista_grupos.addView(cb);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialoglayout);
        dgrupos = builder.create();
        dgrupos.show();
    }

    /**
     * Opens the label chooser for one row. tipo 1 lists phone types and any other value lists
     * email types; the chosen label is written into et, the row's label TextView.
     */
    void abrir_listado_etiquetas(final int tipo,final TextView et)
    {
        manda_printf.manda_printf(TAG+"abrir_listado_etiquetas(tipo:"+tipo+", textview_etiqueta_actual)");
        float scale = getResources().getDisplayMetrics().density;

        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialoglayout;
        if (inflater != null)
        {
            dialoglayout = inflater.inflate(R.layout.selector_etiquetas, findViewById(R.id.root));
        }
        else
            dialoglayout = null;
        if(dialoglayout == null)
            return;
        Button cancelar,aceptar;
        cancelar = dialoglayout.findViewById(R.id.cancelar);
        aceptar = dialoglayout.findViewById(R.id.aceptar);
        final LinearLayout lista_etiquetas = dialoglayout.findViewById(R.id.lista_etiquetas);

        final LinearLayout etiqueta_personalizada = dialoglayout.findViewById(R.id.etiqueta_personalizada);
        final EditText etiqueta_valor = dialoglayout.findViewById(R.id.valor_personalizado);

        final ScrollView sv = dialoglayout.findViewById(R.id.root);

        // After each layout pass, a posted runnable scrolls to the bottom while the custom panel
        // is open. Posting lets the layout finish first, and the scroll keeps the custom text
        // field in view once it appears.
        sv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                sv.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(abierta_personalizada)
                        {
                          sv.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    }
                });
            }
        });

        // Cancel only hides the custom panel. The dialog stays open, so another type can still be
        // chosen.
        cancelar.setOnClickListener( new View.OnClickListener()
        {
            public void onClick(View v)
            {
                etiqueta_personalizada.setVisibility(View.GONE);
                abierta_personalizada = false;
            }
        });

        aceptar.setOnClickListener( new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Accept copies the custom text into the label. guardar later finds no known type
                // for it and stores it as "Personalizado" with this text as custom.
                et.setText(etiqueta_valor.getText());
                detiquetas.dismiss();
            }
        });

        String tipos[];
        if(tipo == 1)
            tipos = ComunSubmoduloContactos.tipos_telefono;
        else
            tipos = ComunSubmoduloContactos.tipos_email;
        for(String s:tipos)
        {
            // Each type becomes a 50 dp row, sized with the same scale rule as the group list.
            TextView auxtipo = new TextView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(50*scale), 1);
            auxtipo.setLayoutParams(params);
            auxtipo.setText(s);
            auxtipo.setTextSize(20);
            lista_etiquetas.addView(auxtipo);
            auxtipo.setOnClickListener( new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    TextView aux = (TextView)v;

                    // The entry whose text equals "Personalizado" (any case) opens the custom
                    // panel and keeps the dialog open. Every other entry becomes the label and
                    // closes the dialog.
                    if(aux.getText().toString().equalsIgnoreCase("Personalizado"))
                    {
                        EditText valor = findViewById(R.id.valor_personalizado);
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null)
                        {
                            imm.showSoftInput(valor, InputMethodManager.SHOW_IMPLICIT);
                        }
                        manda_printf.manda_printf(TAG+"selecciona etiqueta personalizada");
                        etiqueta_personalizada.setVisibility(View.VISIBLE);
                        abierta_personalizada = true;
                    }
                    else
                    {
                        et.setText(aux.getText());
                        detiquetas.dismiss();
                    }
                }
            });

            // A current label with no known type code (-1) is custom text. The panel therefore
            // opens already showing it for editing.
            if( (tipo == 1 && ComunSubmoduloContactos.obtener_codigo_tipo_telefono(et.getText().toString()) == -1) ||
                (tipo == 2 && ComunSubmoduloContactos.obtener_codigo_tipo_email(et.getText().toString()) == -1))
            {
                etiqueta_personalizada.setVisibility(View.VISIBLE);
                abierta_personalizada = true;
                etiqueta_valor.setText(et.getText());
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialoglayout);
        detiquetas = builder.create();
        detiquetas.show();
    }

    /**
     * Adds one TextView per entry of nombres_provincias. Tapping a name writes it into provincias
     * and closes the dialog.
     */
    void abrir_listado_provincias()
    {
        manda_printf.manda_printf(TAG+"abrir_listado_provincias()");
        float scale = getResources().getDisplayMetrics().density;
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialoglayout;
        if (inflater != null)
        {
            dialoglayout = inflater.inflate(R.layout.selector_provincias, findViewById(R.id.root));
        }
        else
            dialoglayout = null;
        if(dialoglayout == null)
            return;

        LinearLayout listado_provincias = dialoglayout.findViewById(R.id.listado_provincias);
        for(int i = 0;i<ComunSubmoduloContactos.nombres_provincias.length;i++)
        {
            final TextView auxprovincia = new TextView(this);
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (50 * scale), 1);
            params.setMargins(20,0,20,0);
            auxprovincia.setLayoutParams(params);
            auxprovincia.setText(ComunSubmoduloContactos.nombres_provincias[i]);
            listado_provincias.addView(auxprovincia);
            auxprovincia.setTextSize(20);
            auxprovincia.setOnClickListener( new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    provincias.setText(auxprovincia.getText());
                    // An empty name falls back to the placeholder in gray; any other name is shown
                    // in white. rellenar_datos_contactos follows the same rule.
                    if(provincias.getText().toString().length() == 0)
                    {
                        provincias.setText(R.string.c_sin_provincia);
                        provincias.setTextColor(Color.GRAY);
                    }
                    else
                        provincias.setTextColor(Color.WHITE);
                    dprovincias.dismiss();
                }
            });
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialoglayout);
        dprovincias = builder.create();
        dprovincias.show();
    }

    /**
     * Reads the whole form into dc. Photo changes and group changes go out as separate tasks,
     * followed by the main "insertar" or "modificar" request carrying the serialized contact.
     */
    void guardar()
    {
        manda_printf.manda_printf(TAG+"guardar()");
        String operacion = "modificar";
        if(dc == null)
        {
            operacion = "insertar";
            dc = new DatosContactos();
        }

        manda_printf.manda_printf(TAG+"guardar() operacion:"+operacion);
        dc.nombre = nombre.getText().toString();
        dc.apellidos = apellidos.getText().toString();


        // Each list is cleared and rebuilt from the rows, so removed rows and edits replace what
        // dc held. Rows with an empty field, including the trailing blank row, are skipped.
        dc.telefonos.clear();
        for(int i =0;i<listado_telefonos.getChildCount();i++)
        {
            LinearLayout l1 = (LinearLayout)listado_telefonos.getChildAt(i);
            LinearLayout l2 = (LinearLayout)l1.getChildAt(1);
            EditText numero = (EditText) l2.getChildAt(0);
            TextView tipo = (TextView) ((LinearLayout) l2.getChildAt(1)).getChildAt(0);
            if(numero.getText().toString().length()>0)
            {
                DatosContactos.Elemento ele = dc.nuevo_elemento();
                ele.numero = numero.getText().toString();
                // A label that is not a known phone type becomes tipo "Personalizado" with the
                // label in custom. For example, "Casa de campo" is stored as tipo "Personalizado"
                // with custom "Casa de campo".
                if(ComunSubmoduloContactos.obtener_codigo_tipo_telefono(tipo.getText().toString()) == -1)
                {
                    ele.tipo = "Personalizado";
                    ele.custom = tipo.getText().toString();
                }
                else
                    ele.tipo = tipo.getText().toString();
                dc.telefonos.add(ele);
            }
        }
        // Counts are kept in step with the rebuilt lists; rellenar_datos_contactos loops over
        // entries by these counts.
        dc.ntelefonos = dc.telefonos.size();

        dc.emails.clear();
        for(int i =0;i<listado_emails.getChildCount();i++)
        {
            LinearLayout l1 = (LinearLayout) listado_emails.getChildAt(i);
            LinearLayout l2 = (LinearLayout) l1.getChildAt(1);
            EditText numero = (EditText) l2.getChildAt(0);
            TextView tipo = (TextView) ((LinearLayout) l2.getChildAt(1)).getChildAt(0);
            if(numero.getText().toString().length()>0)
            {
                DatosContactos.Elemento ele = dc.nuevo_elemento();
                ele.numero = numero.getText().toString();
                // The same custom-label rule as for phones, checked against the email type codes.
                if(ComunSubmoduloContactos.obtener_codigo_tipo_email(tipo.getText().toString()) == -1)
                {
                    ele.tipo = "Personalizado";
                    ele.custom = tipo.getText().toString();
                }
                else
                    ele.tipo = tipo.getText().toString();
                dc.emails.add(ele);
            }
        }
        dc.nemails = dc.emails.size();
        dc.direccion = domicilio.getText().toString();
        dc.poblacion = poblacion.getText().toString();
        dc.cp = cp.getText().toString();
        // While the placeholder is shown, dc.provincia is left as it was, so the placeholder text
        // is never stored as a province.
        if(!provincias.getText().toString().equalsIgnoreCase(getResources().getString(R.string.c_sin_provincia)))
            dc.provincia = provincias.getText().toString();
        dc.pais = pais.getText().toString();
        dc.nota = nota.getText().toString();


        dc.organizacion = organizacion.getText().toString();
        dc.puesto = puesto.getText().toString();
        dc.extras.clear();
        for(int i =0;i<listado_extras.getChildCount();i++)
        {
            LinearLayout l1 = (LinearLayout)listado_extras.getChildAt(i);
            EditText nombre = (EditText)l1.getChildAt(1);
            EditText valor = (EditText)l1.getChildAt(2);
            // An extra is kept when its name or its value is non-empty.
            if(nombre.getText().toString().length()>0 || valor.getText().toString().length()>0)
            {
                DatosContactos.Extra ele = dc.nuevo_extra();
                ele.valor = valor.getText().toString();
                ele.nombre = nombre.getText().toString();
                dc.extras.add(ele);
            }
        }
        dc.nextras = dc.extras.size();

        // A new contact has no id yet. The picked image path goes into dc.imagen_local, and dc is
        // parked in pendiente_insercion; the main task below also receives imagen_local.
        if(operacion.equalsIgnoreCase("insertar") && cargar_imagen.isSelected() && path_imagen_actual.length() > 0)
        {
            manda_printf.manda_printf(TAG+"El contacto nuevo tiene imagen path"+path_imagen_actual);
            dc.imagen_local = path_imagen_actual;
            ComunSubmoduloContactos.pendiente_insercion = dc;
        }
        else if(operacion.equalsIgnoreCase("modificar"))
        {
            // After a pick, guardar_imagen has set both dc.imagen and path_imagen_actual. The copy
            // is moved to <id>.png and uploaded with PhotoUploadTask using the shared user, pin
            // and server number. A failed rename is only logged, and the upload still starts with
            // the destination path.
            if(dc.imagen.length() > 0 && path_imagen_actual.length() > 0) // path_imagen_actual contiene la imagen temporal
            {
                String destino = this.getFilesDir() + File.separator + ComunSubmoduloContactos.directorio_imagenes + File.separator + dc.id + ".png";
                manda_printf.manda_printf(TAG + "el usuario modifico la imagen");
                File origen = new File(path_imagen_actual);
                File ndestino = new File(destino);
                if(!origen.renameTo(ndestino))
                    manda_printf.manda_printf(TAG+"Error al renombrear from:"+ origen.getAbsolutePath()+"\n to:"+ndestino.getAbsolutePath());

                PhotoUploadTask hup = new PhotoUploadTask();
                hup.user = ComunSubmoduloContactos.usuario;
                hup.pin = ComunSubmoduloContactos.pin;
                hup.serverNumber = ComunSubmoduloContactos.bd;
                hup.execute(destino,dc.id);
            }
            else if(dc.imagen.length() > 0 && !cargar_imagen.isSelected())
            {
                // Reached when the contact had a photo and the button is no longer selected,
                // meaning the user removed the photo, so "eliminar_foto" is sent for this id.
                manda_printf.manda_printf(TAG + "se elimina la foto del contacto porque el usuario la quito");
                SincronizacionTask st = nuevo_sincronizaciontask();
                st.execute("eliminar_foto", dc.id);
            }
        }
        manda_printf.manda_printf(TAG+"grupos antes de modificar el contacto "+dc.grupos.size());

        // Se envian al servidor las altas y bajas de grupos que haya hecho el usuario
        // A new contact's groups are assigned in processFinish, once the insert gives its id.
        if(dc!= null && !operacion.equalsIgnoreCase("insertar") && !dc.comparar_grupos(grupos_cambiados))
        {
            manda_printf.manda_printf(TAG+"  ORIGINALES "+dc.grupos.size()+"  CAMBIADOS:"+grupos_cambiados.size());

            // Three cases. With no original groups, every chosen group is assigned; with nothing
            // chosen, every original group is removed; otherwise the two lists are diffed.
            if(dc.grupos.size() == 0)
            {
                for(int i =0;i<grupos_cambiados.size();i++)
                {
                    SincronizacionTask st = nuevo_sincronizaciontask();
                    st.execute("asignar_grupo_id",dc.id,grupos_cambiados.get(i).id);
                }
            }
            else if(grupos_cambiados.size() == 0)
            {
                for(int i =0;i<dc.grupos.size();i++)
                {
                    SincronizacionTask st = nuevo_sincronizaciontask();
                    st.execute("quitar_grupo_id",dc.id,dc.grupos.get(i).id);
                }
            }
            else
            {
                // Example: original {A, B} and chosen {B, C}. C has no position, so
                // "asignar_grupo_id" is sent for it; B is found and removed from dc.grupos. The
                // loop below then sends "quitar_grupo_id" for the remaining A. dc.grupos ends up
                // holding only the groups being removed.
                for(int i =0;i<grupos_cambiados.size();i++)
                {
                    Grupo g = grupos_cambiados.get(i);
                    int posi = dc.esta_en_grupos(g);
                    if(posi<0)
                    {
                        SincronizacionTask st = nuevo_sincronizaciontask();
                        st.execute("asignar_grupo_id",dc.id,g.id);
                    }
                    manda_printf.manda_printf(TAG+"POSICION :"+posi);
                    if(posi >=0) // nos quedan los que hay que quitar en dc_grupos.
                    {
                        dc.grupos.remove(posi);
                    }
                }
                for(int i =0;i<dc.grupos.size();i++)
                {
                    SincronizacionTask st = nuevo_sincronizaciontask();
                    st.execute("quitar_grupo_id",dc.id,dc.grupos.get(i).id);

                }
            }
        }

        // The message depends on the operation. The dialog stays up until processFinish dismisses
        // it.
        if(operacion.equalsIgnoreCase("insertar"))
            progreso.setMessage(getResources().getString(R.string.c_anadiendo_contacto));
        else
            progreso.setMessage(getResources().getString(R.string.c_actualizando_contacto));
        progreso.show();
        SincronizacionTask st = nuevo_sincronizaciontask();
        // Only an insert carries the local image path; for every other request
        // nuevo_sincronizaciontask leaves imagen_local null.
        if(operacion.equalsIgnoreCase("insertar"))
            st.imagen_local = dc.imagen_local;
        String serialized_dc = dc.convertir_string();
        // convertir_string has encoded every value, so no space is left to turn into %20.
        serialized_dc = serialized_dc.replace(" ", "%20");
        manda_printf.manda_printf(TAG + "mandamos la peticion de insertar / modificar el contacto");
        // The task receives the operation name and the serialized contact as its two arguments.
        st.execute(operacion,serialized_dc);
    }

    /**
     * Asks for confirmation, showing the contact's name. On accept it shows progress and sends
     * "eliminar" with the id, user and pin. It reads dc, so it needs a loaded contact.
     */
    public void eliminar()
    {
        manda_printf.manda_printf(TAG+"eliminar()");
        String msg = getResources().getString(R.string.c_confirme_eliminacion)+" \""+dc.nombre+" "+dc.apellidos+"\"";
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.c_eliminar)
                .setTitle(R.string.c_eliminar)
                .setMessage(msg)
                .setPositiveButton(R.string.c_aceptar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        manda_printf.manda_printf(TAG + "acepta eliminar desde el detalle");
                        progreso.setMessage(getResources().getString(R.string.c_eliminando_contacto));
                        progreso.show();
                        SincronizacionTask st = nuevo_sincronizaciontask();
                        st.execute("eliminar",dc.id,ComunSubmoduloContactos.usuario,ComunSubmoduloContactos.pin);
                    }
                })
                .setNegativeButton(R.string.c_cancelar, null)
                .show();
    }


    @Override
    public void processFinish(String resultado, String operacion)
    {
        manda_printf.manda_printf(TAG+"processFinish() resultado:"+resultado);
        // The progress dialog is dismissed on every call, whatever the result.
        progreso.dismiss();

        // Two marker replies become toasts: "<sin conexion>" shows the no-connection text and
        // "resultado_nulo" the could-not-send text. Neither stops the screen from closing.
        if(resultado.equalsIgnoreCase("<sin conexion>"))
            Toast.makeText(this, getResources().getString(R.string.sin_conexion), Toast.LENGTH_LONG).show();
        if(resultado.equalsIgnoreCase("resultado_nulo"))
            Toast.makeText(this, R.string.c_no_pudo_enviar_peticion, Toast.LENGTH_LONG).show();
        // The insert's reply carries the new contact's id, which its groups are assigned to.
        if(operacion.equalsIgnoreCase("insertar") && resultado.contains("</id>"))
            for(int i =0;i<grupos_cambiados.size();i++)
                nuevo_sincronizaciontask().execute("asignar_grupo_id",resultado.substring(resultado.indexOf("<id>")+4,resultado.indexOf("</id>")),grupos_cambiados.get(i).id);
        // For every reply, the caller is told to refresh and the screen closes. The group
        // assignment above uses the text between <id> and </id>; a reply containing <id>57</id>
        // yields "57".
        setResult(TIENE_QUE_REFRESCAR,null);
        cerrar_ventana();
    }

    /**
     * Builds one editable row and appends it to the list, returning it so callers can fill it.
     * tipo 3 gives 4 children; other values give 3. Only the first row in a list shows its type
     * icon, and later rows hide it and get a top margin.
     */
    LinearLayout anadir_elemento(final LinearLayout listado, final int tipo)
    {

        float scale = getResources().getDisplayMetrics().density;
        LinearLayout nuevo = new LinearLayout(this);
        nuevo.setOrientation(LinearLayout.HORIZONTAL);

        if(tipo == 3)
        {
            // Extra rows are a fixed 40 dp high, so at density 3.0 that is 120 px.
            LinearLayout.LayoutParams ll_contactos_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (40* scale), 1);
            if(listado.getChildCount()>0)
                ll_contactos_params.setMargins(0,(int)(10*scale),0,0);
            nuevo.setLayoutParams(ll_contactos_params);
            //// extra
            ImageView extra = new ImageView(this);
            extra.setImageResource(R.drawable.c_extra);
            extra.setLayoutParams(new LinearLayout.LayoutParams((int) (40* scale),(int) (40* scale)));
            if(listado.getChildCount() > 0)
                extra.setVisibility(View.INVISIBLE);
            /// generamos quitar
            final ImageView quitar = new ImageView(this);
            quitar.setImageResource(R.drawable.c_borrar);
            quitar.setLayoutParams(new LinearLayout.LayoutParams((int) (40* scale),(int) (40* scale)));
            quitar.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick(View l)
                {
                    LinearLayout ll = (LinearLayout)quitar.getParent();
                    quitar_elemento(ll,tipo);
                }
            });
            // The remove button starts hidden. buscar_vacio reveals it once the row has text, so
            // the trailing blank row never shows one.
            quitar.setVisibility(View.INVISIBLE);
            /// Generamos nombre
            final EditText edit_nombre = new EditText(this);
            edit_nombre.setHint(getResources().getString(R.string.c_nombre_extra));
            final EditText edit_valor = new EditText(this);
            edit_valor.setHint(getResources().getString(R.string.c_valor_extra));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
            edit_nombre.setLayoutParams(params);

            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
            edit_valor.setLayoutParams(params);
            edit_nombre.addTextChangedListener(new TextWatcher()
            {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {

                }

                @Override
                public void afterTextChanged(Editable s)
                {
                    // After every edit, a new blank row is appended if no row in the list is still
                    // empty, so one free row is always available. Nothing is appended while
                    // rellenando is set.
                    if(!buscar_vacio(listado, tipo) && !rellenando)
                    {
                        anadir_elemento(listado, tipo);
                    }
                }
            });

            nuevo.addView(extra);
            nuevo.addView(edit_nombre);
            nuevo.addView(edit_valor);
            nuevo.addView(quitar);
        }
        else
        {
            // Phone and email rows are 80 dp high: the value field sits above the label line, 40
            // dp each.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (80* scale), 1);
            params.gravity = Gravity.CENTER_VERTICAL;
            ImageView tipo_generico = new ImageView(this);
            if(tipo == 1)
                tipo_generico.setImageResource(R.drawable.c_telefono);
            else
            if(tipo == 2)
                tipo_generico.setImageResource(R.drawable.c_email);
            if(listado.getChildCount() > 0)
            {
                tipo_generico.setVisibility(View.INVISIBLE);
                params.setMargins(0,(int)(10*scale),0,0);
            }
            nuevo.setLayoutParams(params);
            tipo_generico.setLayoutParams(new LinearLayout.LayoutParams((int) (40* scale),(int) (40* scale)));
            final ImageView quitar = new ImageView(this);
            quitar.setImageResource(R.drawable.c_borrar);
            LinearLayout.LayoutParams params_quitar = new LinearLayout.LayoutParams((int) (40* scale),(int) (40* scale));
            params.setMargins(0,(int)(20*scale),0,0);
            quitar.setLayoutParams(params_quitar);
            quitar.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick(View l)
                {
                    LinearLayout ll = (LinearLayout)quitar.getParent();
                    quitar_elemento(ll,tipo);
                }
            });
            quitar.setVisibility(View.INVISIBLE);
            LinearLayout container = new LinearLayout(this);
            container.setOrientation(LinearLayout.VERTICAL);
            container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            //generamos etiqueta
            LinearLayout etiqueta_lay = new LinearLayout(this);
            etiqueta_lay.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (40* scale), 1));
            final TextView etiqueta = new TextView(this);
            etiqueta.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (40* scale), 1));
            etiqueta.setTextSize(18);
            etiqueta.setGravity(Gravity.CENTER);
            // A new row starts with the first entry of the matching type list as its label.
            if(tipo == 1)
                etiqueta.setText(ComunSubmoduloContactos.tipos_telefono[0]);
            else
                if(tipo == 2)
                    etiqueta.setText(ComunSubmoduloContactos.tipos_email[0]);
            etiqueta.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Tapping the label opens the chooser, which writes the choice back into this
                    // same TextView.
                    abrir_listado_etiquetas(tipo,etiqueta);
                }
            });
            ImageView flecha = new ImageView(this);
            flecha.setLayoutParams(new LinearLayout.LayoutParams((int) (40* scale),(int) (40* scale)));
            flecha.setImageResource(R.drawable.c_flecha_selector);
            etiqueta_lay.addView(etiqueta);
            etiqueta_lay.addView(flecha);

            final EditText edit = new EditText(this);
            if(tipo == 1)
            {
                edit.setHint(getResources().getString(R.string.c_numero_telefono));
                // Phone rows request the phone keyboard, and email rows an email-address text
                // variation.
                edit.setInputType(InputType.TYPE_CLASS_PHONE);
            }
            else
            if(tipo == 2)
            {
                edit.setHint(getResources().getString(R.string.c_email));
                edit.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            }
            edit.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (40* scale), 1));
            edit.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {

                }

                // Same rule as the extra rows: a blank row is appended only when none is left and
                // rellenando is not set.
                @Override
                public void afterTextChanged(Editable s)
                {
                    if(!buscar_vacio(listado, tipo) && !rellenando )
                    {
                        anadir_elemento(listado, tipo);
                    }
                }
            });
            container.addView(edit);
            container.addView(etiqueta_lay);
            nuevo.addView(tipo_generico);
            nuevo.addView(container);
            nuevo.addView(quitar);
        }
        listado.addView(nuevo);
        return nuevo;
    }

    /**
     * Scans rows in order and reports whether an empty row exists. Each filled row it passes gets
     * its remove button made visible. For extras only the name field counts, so a row holding only
     * a value counts as empty. Phone and email rows without exactly 3 children are skipped.
     */
    boolean buscar_vacio(LinearLayout listado, int tipo)
    {
        manda_printf.manda_printf(TAG+"buscar_vacio(lista, tipo:"+tipo+")");
        boolean encontrado = false;
        int total = listado.getChildCount();
        for(int c =0;c<total;c++)
        {
            LinearLayout ll = (LinearLayout) listado.getChildAt(c);

            if(tipo == 3)
            {
                EditText et  = (EditText)ll.getChildAt(1);
                if(et.getText().length() == 0)
                    return true;
                else
                {
                    ImageView iv = (ImageView) ll.getChildAt(3);
                    iv.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if(ll.getChildCount() == 3)
                {
                    LinearLayout ll2 = (LinearLayout) ll.getChildAt(1);
                    EditText et = (EditText) ll2.getChildAt(0);
                    if (et.getText().length() == 0) {
                        encontrado = true;
                        break;
                    } else {
                        ImageView iv = (ImageView) ll.getChildAt(2);
                        iv.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        return encontrado;
    }

    /**
     * Removes the row from its list and adds a fresh blank row if the list becomes empty. When
     * exactly one row remains, its type icon is made visible, because the first row, which showed
     * the icon, may be the one removed.
     */
    void quitar_elemento(LinearLayout elemento, int tipo)
    {
        LinearLayout padre  = (LinearLayout)elemento.getParent();
        padre.removeView(elemento);
        if(padre.getChildCount() == 0)
            anadir_elemento(padre,tipo);
        if(padre.getChildCount() == 1)
        {
            LinearLayout ll = (LinearLayout) padre.getChildAt(0);
            ImageView iv = (ImageView) ll.getChildAt(0);
            iv.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Returns the file path of a media URI from its DATA column, or null when the query returns no
     * cursor, no row or no DATA column.
     */
    public String getPath(Uri uri)
    {
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = this.getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null)
            return null;
        int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        // moveToFirst returns false on an empty result, and the DATA column is read only when both
        // checks pass; any other case yields null.
        String s = column_index >= 0 && cursor.moveToFirst() ? cursor.getString(column_index) : null;
        cursor.close();
        manda_printf.manda_printf(TAG + "El path de la imagen es:" + s);
        return s;
    }

    /**
     * Decodes the picked image at reduced size and stores it as PNG at one fixed temporary path
     * under the images folder. Each new pick overwrites the previous one. path_imagen_actual, and
     * dc.imagen when dc exists, are set only after the write succeeds. An IOException, or an image
     * the decoder cannot read, leaves them unchanged.
     */
    void guardar_imagen(Uri source, String origen)
    {
        manda_printf.manda_printf(TAG + "guardamos la la imagen "+origen+" temporalmente");
        try
        {
            InputStream is = this.getContentResolver().openInputStream(source);
            BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
            // A sample size above 1 makes the decoder return a smaller bitmap, so fewer pixels are
            // held in memory and written out.
            bmpFactoryOptions.inSampleSize = 6;
            Bitmap bitmap = BitmapFactory.decodeStream(is, null, bmpFactoryOptions);
            is.close();
            if (bitmap == null) return;

            int tamano_bitmap = bitmap.getByteCount();
            manda_printf.manda_printf(TAG+"El tamano de la imagen que guardo es "+tamano_bitmap);

            // Se usa siempre el mismo path temporal, asi cada imagen asignada pisa a la anterior
            String dest = this.getFilesDir() + File.separator + ComunSubmoduloContactos.directorio_imagenes+"/temporal2.png";
            try (OutputStream destinationFileStream = new FileOutputStream(dest)) {
                // PNG is lossless, so the quality value 100 does not change the output.
                bitmap.compress(Bitmap.CompressFormat.PNG,100, destinationFileStream);
                destinationFileStream.flush();
            }
            path_imagen_actual = this.getFilesDir() + File.separator + ComunSubmoduloContactos.directorio_imagenes+"/temporal2.png";
            manda_printf.manda_printf(TAG+"path_imagen_actual "+path_imagen_actual);
            // Setting dc.imagen lets guardar's "modificar" branch see that a new photo is pending.
            if(dc!=null)
                dc.imagen = path_imagen_actual;
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Required by AsyncResponse; this screen ignores status updates.
     */
    @Override
    public void actualizar_estado(String s,int i)
    {

    }

    /**
     * Required by AsyncResponse; this screen does not take list updates.
     */
    @Override
    public void actualizar_listado(ArrayList<DatosContactos> nuevos, ArrayList<Grupo> grupos_insertados, int total)
    {

    }
    @Override
    public void mostrar_toast(String s)
    {
        Toast.makeText(this,s,Toast.LENGTH_SHORT).show();
    }
    /**
     * Creates a fresh task for each request. It is wired to this activity as delegate and context,
     * with the shared user, pin, images folder and database. imagen_local starts null, and guardar
     * sets it only for inserts.
     */
    SincronizacionTask nuevo_sincronizaciontask()
    {
        SincronizacionTask st = new SincronizacionTask();
        st.delegate = this;
        st.contexto = this;
        st.usuario = ComunSubmoduloContactos.usuario;
        st.pin = ComunSubmoduloContactos.pin;
        st.directorio_imagenes = ComunSubmoduloContactos.directorio_imagenes;
        st.bd = ComunSubmoduloContactos.bd;
        st.imagen_local = null;
        return st;
    }
}
