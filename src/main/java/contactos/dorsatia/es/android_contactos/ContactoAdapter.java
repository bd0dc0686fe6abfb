/*
 * Shows a list of DatosContactos rows, each with a display name, a photo or placeholder, and a
 * letter header that appears when the first letter changes from the previous row. Two list
 * references are shared by every method: originalArray holds the full data, and stringArray holds
 * what is on screen. The two filters scan originalArray and replace stringArray when they publish.
 * quitar_filtro puts the full list back. The static ComunSubmoduloContactos fields choose how
 * names are built and whether the photo comes from a PNG under the app's files directory or from
 * the contacts provider.
 */
package contactos.dorsatia.es.android_contactos;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import androidx.core.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import es.dorsatia.android_ayuda.manda_printf;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * List adapter and section indexer over DatosContactos. It has no stable ids or section array, and
 * getSectionForPosition gives 0 for every position.
 */
class ContactoAdapter extends BaseAdapter implements SectionIndexer
{
    /**
     * Prefix for every manda_printf log line from this adapter.
     */
    static final String TAG="\n[ContactoAdapter] ";
    private Context context;
    /**
     * Rows currently displayed; filters replace this reference, never its contents.
     */
    private ArrayList<DatosContactos> stringArray;
    /**
     * Unfiltered source list that each filter scans, so repeated filters always start from all
     * contacts.
     */
    private ArrayList<DatosContactos> originalArray;
    private boolean oscuro;



    /**
     * Both fields start as the same list object. The dark-mode flag is read once here, so a later
     * preference change only applies to a newly built adapter.
     */
    ContactoAdapter(Context context, ArrayList<DatosContactos> a) {
        this.stringArray=a;
        this.originalArray = a;
        this.context=context;
        //Obtengo el modo oscuro de las SharedPreferences
        SharedPreferences pr_activity = PreferenceManager.getDefaultSharedPreferences(this.context);
        oscuro = pr_activity.getBoolean("modo_oscuro", false);

    }

    @Override
    public int getCount() {
        return stringArray.size();
    }

    @Override
    public DatosContactos getItem(int position) {
        return stringArray.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
    /**
     * Queries the Data row whose _ID equals contactId and decodes its PHOTO blob. It returns null
     * for a negative id, a missing cursor, no row, or a null blob. The finally block closes the
     * cursor even if the query or decode throws.
     */
    private static Bitmap loadContactPhoto(Context context,   long contactId, BitmapFactory.Options options) {
        Cursor cursor = null;
        Bitmap bitmap = null;
        // Con un id negativo no hay foto para este contacto
        if (contactId >= 0) {
            try {
                Uri uri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, contactId);
                cursor = context.getContentResolver().query(uri, new String[]{ContactsContract.Contacts.Photo.PHOTO}, null, null, null);
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                    byte[] data = cursor.getBlob(0);
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                }
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return bitmap;
    }
    /**
     * Caches the row's child views in the view tag, so recycled rows skip findViewById.
     */
    private static class ViewHolderItem {
        TextView nombre_contacto;
        ImageView img_contacto;
        LinearLayout cabecera;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolderItem viewHolder;
        if(convertView == null) {
            //get LayoutInflator for inflating custom listview row
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            vi = inflater.inflate(R.layout.contacto, parent, false);
            //Creo un ViewHolder que estara asignado a la view
            viewHolder = new ViewHolderItem();
            viewHolder.nombre_contacto = vi.findViewById(R.id.nombre);
            viewHolder.img_contacto = vi.findViewById(R.id.foto);
            viewHolder.cabecera = vi.findViewById(R.id.section);

            vi.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolderItem)vi.getTag();
        }

        String nombre_mostrar="";
        String primera_letra;
        long photo=0;
        // A position past the current list is only logged and the recycled view is returned
        // unchanged; this can happen after a filter has shrunk stringArray.
        if(stringArray.size()>position){
            DatosContactos dc = stringArray.get(position);

            // In this mode the name is "nombre apellidos". A contact with both parts empty falls
            // back to its first email's numero, or to the sin_nombre string when it has no emails.
            // Both fields must be non-null here.
            if (ComunSubmoduloContactos.ver_contactos == 1 || (ComunSubmoduloContactos.ver_contactos == 3 && ComunSubmoduloContactos.cuenta_seleccionada > 0)) {
                nombre_mostrar = dc.nombre + " " + dc.apellidos;

                if (dc.nombre.length() == 0 && dc.apellidos.length() == 0)
                {
                    if (dc.nemails > 0)
                        nombre_mostrar = dc.emails.get(0).numero;
                    else
                        nombre_mostrar = context.getString(R.string.sin_nombre);
                }
            }else {
                // In the other mode only nombre and photoid are used, and photo stays 0 in the
                // branch above.
                if (dc.nombre != null) {
                    nombre_mostrar = dc.nombre;
                    if (dc.nombre.length() == 0)
                        nombre_mostrar = context.getString(R.string.sin_nombre);
                }
                photo = dc.photoid;
            }

            // Nameless contacts get a blank header key, while named ones use the whole display
            // name, of which primerCaracter keeps the first letter.
            if (dc.nombre.length() == 0 && dc.apellidos.length() == 0) {
                primera_letra = " ";
            }
            else {
                primera_letra = nombre_mostrar;
            }
            // The first row always shows a header. For a nameless contact the header text comes
            // from "", which primerCaracter turns into a space.
            if (position == 0) {
                if (dc.nombre.length() == 0 && dc.apellidos.length() == 0)
                    setSection(viewHolder.cabecera, "");
                else
                    setSection(viewHolder.cabecera, nombre_mostrar);

                viewHolder.cabecera.setVisibility(View.VISIBLE);


            } else {
                // The previous row is compared only by its nombre. Example: "Ana" followed by
                // "Álvaro" both fold to 'A', so the second row's header is hidden.
                if (primerCaracter(primera_letra) != primerCaracter(stringArray.get(position-1).nombre) ) {
                    setSection(viewHolder.cabecera, primera_letra);
                    viewHolder.cabecera.setVisibility(View.VISIBLE);
                } else {

                    // GONE is set explicitly because a recycled view may still carry a visible
                    // header from another row.
                    viewHolder.cabecera.setVisibility(View.GONE);
                }
            }
            viewHolder.nombre_contacto.setText(nombre_mostrar);

            if (viewHolder.img_contacto != null) {
                if (ComunSubmoduloContactos.ver_contactos == 1 || (ComunSubmoduloContactos.ver_contactos == 3 && ComunSubmoduloContactos.cuenta_seleccionada > 0)) { //Muestro foto de Dorsatia
                    // Sacar la imagen del directorio donde esta
                    // miirar si el fichero de la imagen del contacto existe.
                    File string_imagen = new File(context.getFilesDir() + File.separator + ComunSubmoduloContactos.directorio_imagenes + File.separator + dc.id+".png");
                    if (string_imagen.exists()) {
                        Uri uri = Uri.fromFile(string_imagen);
                        viewHolder.img_contacto.setImageURI(uri);
                        viewHolder.img_contacto.setVisibility(View.VISIBLE);

                    } else { //No existe la imagen, pongo una por defecto.
                        // The dark placeholder is used only when app is "voip" or "llamada"
                        // (ignoring case) and dark mode is on; otherwise the light one is used.
                        if(( ComunSubmoduloContactos.app.equalsIgnoreCase("voip")||ComunSubmoduloContactos.app.equalsIgnoreCase("llamada")) && oscuro)
                            viewHolder.img_contacto.setImageResource(R.drawable.c_sin_imagen);
                        else
                            viewHolder.img_contacto.setImageResource(R.drawable.c_sin_imagen_light);

                    }
                } else { //Muestro foto de android
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Here photo holds the contact's photoid, which is used as a Data row id.
                    Bitmap bitmap = loadContactPhoto(context, photo, options);

                    if (bitmap == null) {

                        if((ComunSubmoduloContactos.app.equalsIgnoreCase("voip")||ComunSubmoduloContactos.app.equalsIgnoreCase("llamada")) && oscuro)
                            viewHolder.img_contacto.setImageResource(R.drawable.c_sin_imagen);
                        else
                            viewHolder.img_contacto.setImageResource(R.drawable.c_sin_imagen_light);

                    } else {
                        viewHolder.img_contacto.setVisibility(View.VISIBLE);
                        viewHolder.img_contacto.setImageBitmap(bitmap);
                    }
                }
            }
        }else{
            manda_printf.manda_printf(TAG+"POSICION ERRONEA position:"+position+"  stringArray.size() " +  stringArray.size());
        }
        return vi;
    }

    /**
     * Rebuilds the header as a single white TextView holding the folded first letter.
     * removeAllViews keeps a recycled header from collecting several labels.
     */
    private void setSection(LinearLayout cabecera, String nombre) {

        // Create a new TextView for the primary divider:
        TextView textView1 = new TextView(context);
        cabecera.setBackgroundColor(ContextCompat.getColor(context, R.color.principal));
        textView1.setTextColor(Color.WHITE);

        // Set the text for the primary section divider:
        textView1.setText("" + (primerCaracter(nombre)));

        // Set the padding for the divider:
        textView1.setPadding(5, 0, 0, 0);
        //Center the text vertically
        textView1.setGravity(Gravity.CENTER_VERTICAL);
        // Remove any existing views in the LinearLayout:
        cabecera.removeAllViews();
        // Add the dividers to the primary LinearLayout:
        cabecera.addView(textView1);

    }

    /**
     * Upper-cases with the default locale and takes the first character. The listed character
     * codes fold to the plain vowels A, E, I, O and U; any other character is returned unchanged,
     * and an empty string gives ' '. Example: "élan" becomes 'É', which folds to 'E'.
     */
    private char primerCaracter(String nombre)
    {
        char primera;
        if(nombre.length() > 0 ) {
            primera = nombre.toUpperCase(Locale.getDefault()).charAt(0);

            if(primera=='Á' || primera=='À' || primera==194 || primera==195 ||  primera=='Ä')
                return 'A';
            else if(primera=='É'|| primera=='È' || primera==202 || primera==203  )
                return 'E';
            else if(primera=='Í'|| primera=='Ì' || primera==206 )
                return 'I';
            else if(primera=='Ó'|| primera==210 || primera==212 || primera==213 || primera==214)
                return 'O';
            else if(primera=='Ú'|| primera==217 || primera==220 || primera==219 )
                return 'U';
        }
        else
            return ' ';
        return primera;
    }

    @Override
    public int getPositionForSection(int section) {
        // The section is compared as a character code, and '#' always jumps to the top.
        if(section == '#')
            return 0;
        // Linear scan for the first row whose folded nombre equals the section, or -1 if none
        // matches. Example: section 'E' over ["Ana", "Élan"] returns 1.
        for (int i = 0; i < stringArray.size(); i++) {
            String lItem = stringArray.get(i).nombre;
            if(lItem != null && lItem.length() > 0 ) {
                char firstChar = primerCaracter(lItem);
                if (firstChar == section) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    /**
     * Plain substring match on each stored number, with no normalising. Example: "600" matches
     * "600 123 456", but "600123" does not.
     */
    private boolean comprobar_telefonos(DatosContactos dc, CharSequence constraint)
    {
        for(int i=0;i<dc.telefonos.size();i++){
            if(dc.telefonos.get(i).numero.contains(constraint.toString()))
                return true;
        }
        return false;
    }

    @Override
    public Object[] getSections() {
        return null;
    }
    /**
     * Filter runs performFiltering on a worker thread and publishResults on the UI thread, so
     * stringArray is replaced only on the UI thread.
     */
    Filter getFilter() {
        return new Filter() {
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                stringArray = (ArrayList) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                ArrayList filteredArrayList = new ArrayList();
                for (int i = 0; i < originalArray.size(); i++) {
                    DatosContactos dc = originalArray.get(i);
                    // The name text is lower-cased but the constraint is not, so an upper-case
                    // letter in the constraint can only match through a phone number.
                    if ((dc.nombre + " "+dc.apellidos).toLowerCase().contains(constraint.toString()) || comprobar_telefonos(dc, constraint)) {
                        filteredArrayList.add(dc);
                    }
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredArrayList;
                return filterResults;
            }
        };
    }
    /**
     * Keeps contacts having a group whose nombre equals the constraint, ignoring case. A contact
     * is added once for each such group.
     */
    Filter filtrar_grupo() {
        return new Filter() {
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                stringArray = (ArrayList) results.values;
                notifyDataSetChanged();
                // The context must be a ContactosPadre, whose informacion shows the no-contacts
                // message for an empty result and hides it otherwise.
                ContactosPadre activity = (ContactosPadre)context;
                //Comprobar si hay o no contactos
                if (stringArray.size() == 0)
                    activity.informacion(true,context.getResources().getString(R.string.c_no_hay_contactos));
                else{
                    activity.informacion(false, "");
                }
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();
                    ArrayList<DatosContactos> filteredContactos = new ArrayList<>();
                    for (int i = 0; i < originalArray.size(); i++) {
                        DatosContactos dc = originalArray.get(i);
                        //En caso de que el contacto tenga definida la variable con el grupo
                        for (int l = 0; l < dc.grupos.size(); l++) {
                            if (dc.grupos.get(l).nombre.equalsIgnoreCase(constraint.toString())) {
                                filteredContactos.add(dc);
                            }
                        }
                    }
                    filterResults.values = filteredContactos;
                    return filterResults;
            }
        };
    }
    /**
     * Drops any filter by pointing the displayed list back at the full list.
     */
    void quitar_filtro(){
        manda_printf.manda_printf(TAG+"quitar_filtro()");
        stringArray = originalArray;
        notifyDataSetChanged();
    }
    /**
     * Replaces both lists with the new one but does not notify, so the view redraws only when
     * something else calls notifyDataSetChanged.
     */
    void cambiar_datos(ArrayList<DatosContactos> a){
        manda_printf.manda_printf(TAG+"cambiar_datos(arraylist) " + a.size());
        this.stringArray = a;
        this.originalArray = a;
    }
}
