package contactos.dorsatia.es.android_contactos;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.core.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import es.dorsatia.android_ayuda.manda_printf;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment listing contacts. Tapping a row replaces R.id.contenedor with a
 * DetalleContactoFragment.
 */
public class ContactosLista extends Fragment {

    static String TAG="\n[ContactosLista] ";
    ListView mContactList;
    LinearLayout  indexLayout;
    TextView informacion;
    Button ver_permisos;
    ContactoAdapter cAdapter;
    SharedPreferences prlogin;
    public ProgressBar cargando;

    /**
     * prlogin is set only when a context is available; the unfiltered path of populateContactList
     * reads it.
     */
    public void onCreate(@Nullable Bundle savedInstanceState){

        Context context = getContext();
        if(context != null)
            prlogin = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater
            , ViewGroup container, Bundle savedInstanceState) {

        manda_printf.manda_printf(TAG+"onCreateView");
        View rootView = inflater.inflate(R.layout.listado_contactos_fragment, container, false);

        mContactList = rootView.findViewById(R.id.contactList);
        indexLayout= rootView.findViewById(R.id.side_index);
        informacion = rootView.findViewById(R.id.informacion);
        ver_permisos = rootView.findViewById(R.id.ver_permisos);

        // Same mode test as the adapter: ver_contactos 1, or 3 with an account selected, opens the
        // adapter item directly. Any other value reads the row's Android phone numbers first.
        mContactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View vista, int posicion, long id) {
                    manda_printf.manda_printf(TAG+"Pincha en un contacto de la lista ver_contactos="+ComunSubmoduloContactos.ver_contactos);
                    if (ComunSubmoduloContactos.ver_contactos == 1 || (ComunSubmoduloContactos.ver_contactos == 3 && ComunSubmoduloContactos.cuenta_seleccionada > 0)) {
                        abrir_contacto_dorsatia(cAdapter.getItem(posicion));
                    }else{ //El usuario tendra acceso a los contactos de Android
                        abrir_contacto_android(posicion);
                    }
                }
        });
        // Starts on the shared listado_contactos; populateContactList just below replaces this
        // adapter.
        cAdapter=new ContactoAdapter(getContext(),ComunSubmoduloContactos.listado_contactos);
        mContactList.setAdapter(cAdapter);
        registerForContextMenu(mContactList);
        populateContactList("",mContactList);

        return rootView;
    }

    @Override
    public void onDestroy() {
        Log.d("Desi", "Se destruye el fragment ContactosFragmentPadre");
        super.onDestroy();
    }


    /**
     * Opens this app's page in system settings, where the contacts permission can be granted.
     */
    public void abrir_ajustes(int codigo){
        manda_printf.manda_printf(TAG+"Abrir ajustes");
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package",getContext().getPackageName(), null));

        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    /**
     * Funcion que muestra los datos de un contacto de Android en la ventana de detalle_contacto.xml
     */
    void abrir_contacto_android(int posicion){
        manda_printf.manda_printf(TAG+"abrir_contacto_android(position:<"+posicion+">)");


        List<String> numeros = new ArrayList<>();
        List<String> tipos = new ArrayList<>();
        DatosContactos dcf = cAdapter.getItem(posicion);

        // dcf.id is the contact _ID copied in populateContactList, so phone rows are selected by
        // CONTACT_ID.
        String[] selectionArgs = {dcf.id};
        Cursor c_telf = getContext().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",selectionArgs, null);

        //Recorro todos los telefonos que tiene

        if(c_telf == null){
            manda_printf.manda_printf(TAG + "el cursor es nulo");
            return;
        }
        int n_tlf = c_telf.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
        // A contact with no phone rows gets a toast and no detail screen.
        if(c_telf.getCount() == 0){
            Toast.makeText(getContext(), getString(R.string.c_sin_telefonos), Toast.LENGTH_SHORT).show();
            return;
        } else {
            String numero;
            String tipo;
            while (c_telf.moveToNext()) {
                //Obtengo el codigo del tipo del telefono
                int tlf_columna = c_telf.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
                int defineTipo = c_telf.getInt(tlf_columna);

                // Type 0 is the custom type, whose text is in LABEL. A null label falls back to
                // the "other" string.
                if(defineTipo == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM){ //Fijar un tipo especial
                    tipo = c_telf.getString(c_telf.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
                }else{
                    CharSequence tlf_tipo = ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResources(), defineTipo, "");
                    tipo = tlf_tipo.toString();
                }

                if(tipo == null)
                    tipo = getResources().getString(R.string.c_tipo_especial_otro);

                // Labels longer than 15 characters are cut to 12 plus "...", so a 20-character
                // label becomes 15.
                if(tipo.length() > 15) {
                    CharSequence subcad = tipo.subSequence(0, 12);
                    tipo = "" + subcad + "...";
                }


                numero = c_telf.getString(n_tlf);

                boolean repetido=false;
                //Miro si el numero ya lo esta mostrando (Hay algunos telefonos que salen 2 veces)
                for(int i=0;i<numeros.size();i++){
                    // Numbers are compared by digits only so formatted duplicates collapse, e.g.
                    // "600 11 22" and "600-112-2" both give 6001122. The first label seen is kept.
                    String numero_lista=numeros.get(i).replaceAll("\\D", "");
                    manda_printf.manda_printf(TAG+"numero_lista "+numero_lista+"  numero "+numero.replaceAll("\\D", ""));
                    if(numero_lista.equalsIgnoreCase(numero.replaceAll("\\D", "")) ){
                        manda_printf.manda_printf(TAG+"REPETIDOOO");
                        repetido = true;
                    }
                }
                if(!repetido){
                    //Mostrar el contacto de Android
                    numeros.add(numero);
                    tipos.add(tipo);
                }
            } //while
            manda_printf.manda_printf(TAG+"LISTADO <"+numeros.size()+">");
            c_telf.close(); //cerrar cursor

            // The detail receives the deduplicated numbers and labels with the contact; es_android
            // true marks the Android source.
            DetalleContactoFragment detalle = new DetalleContactoFragment();
            detalle.es_android = true;
            detalle.lista_numeros = numeros;
            detalle.lista_tipos = tipos;
            detalle.dc = dcf;


            // getFragmentManager is null when the fragment is detached, and then nothing opens.
            if(getFragmentManager()!=null){
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                // Added to the back stack so Back returns to the list.
                ft.replace(R.id.contenedor, detalle, "detalle_contacto");
                ft.addToBackStack("detalle_contacto");
                ft.commit();
            }
        }
  }

    /**
     * Funcion que abre la ventana de detalle_contacto.xml para un contacto de dorsatia
     */
    void abrir_contacto_dorsatia(DatosContactos contacto){

        DetalleContactoFragment detalle = new DetalleContactoFragment();
        // es_android false selects the non-Android detail view.
        detalle.es_android = false;
        detalle.dc = contacto;

        if(getFragmentManager()!=null){
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.contenedor, detalle, "detalle_contacto");
            ft.addToBackStack("detalle_contacto");
            ft.commit();
        }
    }

    /**
     * populateContactList(search) funcion que rellena la view con todos los contactos de Android
     * Parametros de entrada:   search (String): caracteres introducidos por el usuario para realizar la busqueda.
     *                          l (ListView): lista donde se muestran los contactos.
     * Si la preferencia solo_con_telefono es true se listan solo los que tienen numeros de telefono.
     */
    protected void populateContactList(String search, ListView l) {
        // Build adapter with contact entries
        ArrayList<DatosContactos> listado_contactos = new ArrayList<>();

        manda_printf.manda_printf(TAG+" populateContactList search:"+search+"son de android "+ComunSubmoduloContactos.es_android());

        // On API 23 and later READ_CONTACTS must be granted. Older
        // versions grant it at install. Without it, the info text shows the no-permission message.
        if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) || Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            Cursor cursor_contactos;
            // A non-empty search goes through obtener_coincidencias. An empty one lists contacts
            // sorted by display name with locale collation.
            if(search.length() > 0){
                ArrayList<ContactosPadre.datos_contacto_android> listado_android = obtener_coincidencias(search);
                for(int i=0; i < listado_android.size();i++){
                    DatosContactos dc=new DatosContactos();
                    dc.photoid=listado_android.get(i).photoid;
                    if(listado_android.get(i).nombre != null){
                        dc.nombre=(listado_android.get(i).nombre);
                    }else
                        dc.nombre="";
                    dc.id=listado_android.get(i).contactoid;

                    listado_contactos.add(dc);
                }
            }
            else { //No se ha introducido ningun filtro
                //La consulta que se hace depende si quiere que se listen todos o solamente los que tienen telefono.
                if (prlogin.getBoolean("solo_con_telefono", true))
                    cursor_contactos = getContext().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, ContactsContract.Contacts.HAS_PHONE_NUMBER + "= 1", null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
                else
                    cursor_contactos = getContext().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
                if (cursor_contactos != null) {
                    manda_printf.manda_printf(TAG + " ncontactos:" + cursor_contactos.getCount());
                    if (cursor_contactos.moveToFirst()) {
                        int tamano_lista = cursor_contactos.getCount();
                        // Bounded by getCount after moveToFirst. Each row copies the photo id, the
                        // display name (null becomes "") and _ID.
                        for (int i = 0; i < tamano_lista; i++) {

                            DatosContactos dc = new DatosContactos();
                            dc.photoid = cursor_contactos.getLong(cursor_contactos.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
                            dc.nombre = cursor_contactos.getString(cursor_contactos.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                            if (dc.nombre == null)
                                dc.nombre = "";
                            dc.id = cursor_contactos.getString(cursor_contactos.getColumnIndex(ContactsContract.Contacts._ID));
                            listado_contactos.add(dc);
                            cursor_contactos.moveToNext();
                        }

                    }
                    cursor_contactos.close();
                }
            }

            // A new adapter is built on every call, so any active filter on the old one is
            // dropped.
            cAdapter=new ContactoAdapter(getContext(),listado_contactos);
            l.setAdapter(cAdapter);
            for (int i = 0; i < listado_contactos.size(); i++) {
                String key_nombre_item = listado_contactos.get(i).nombre;
                String primera_letra;
                if (key_nombre_item != null && key_nombre_item.length() >= 1)
                    primera_letra = key_nombre_item.substring(0, 1).toUpperCase();
            }

            informacion(false, "");

        }else{ //Pedir ajustes de permisos
                manda_printf.manda_printf(TAG + "No tiene permiso para consultar los contactos");
                informacion(true, getString(R.string.contactos_no_permitidos));
        }
    }

    /**
     * obtener_coincidencias(String busqueda) Funcion que busca todos los contactos que coinciden con la busqueda.
     * Parametros de entrada: busqueda (String): caracteres introducidos por el usuario para realizar la busqueda.
     * Parametros de salida: contacto_android (ArrayList<datos_contacto_android>).
     */
    ArrayList<ContactosPadre.datos_contacto_android> obtener_coincidencias(String busqueda) {

        String[] proyeccion = new String[]{ ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Data.PHOTO_ID, ContactsContract.Data._ID};
        // La busqueda la introduce el usuario, se pasa como argumento de la consulta.
        String consulta = "(" + ContactsContract.Data.DISPLAY_NAME + " LIKE ? OR " + ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE ? ) AND " + ContactsContract.Data.HAS_PHONE_NUMBER + " = 1";
        // % on both sides turns each argument into a substring match on the name or the number.
        String[] argumentos = new String[]{"%" + busqueda + "%", "%" + busqueda + "%"};

        //La consulta devolvera todas las personas donde en el momento de registrarlas incluyeron la palabra que introducira luego el usuario en los EditText.
        final Cursor c = getContext().getContentResolver().query(ContactsContract.Data.CONTENT_URI, proyeccion, consulta, argumentos, ContactsContract.Data.DISPLAY_NAME + " COLLATE LOCALIZED ASC");

        ArrayList<ContactosPadre.datos_contacto_android> contacto_android = new ArrayList<>();
        // Data holds one row per data item, so a contact can appear several times; ids keeps each
        // CONTACT_ID once.
        ArrayList<String> ids = new ArrayList<>();//Comprobar si la persona esta repetida.
        // Descartar las repetidas ya que no tiene sentido mostrarlas.
        //Si el cursor no es nulo entonces se mueve sobre sus registros.
        if (c != null) {
            while (c.moveToNext()) {
                String name = c.getString(c.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                String numero = c.getString(c.getColumnIndex(ContactsContract.Data._ID));
                String contacto_id = c.getString(c.getColumnIndex(ContactsContract.Data.CONTACT_ID));
                long photoid = c.getLong(c.getColumnIndex(ContactsContract.Data.PHOTO_ID));
                //Condicion para no repetir el mismo contacto
                if(!ids.contains(contacto_id))
                {
                    ids.add(contacto_id);
                    contacto_android.add(new ContactosPadre.datos_contacto_android(name, numero, contacto_id, photoid));
                }
            }

            manda_printf.manda_printf(TAG+"El numero total de valores es: "+ contacto_android.size());
        }else{ //en caso contrario no coincide con ninguna persona.

            manda_printf.manda_printf(TAG+"El cursor es nulo, no hay coincidencias");
        }
        if (c != null) c.close();

        return contacto_android;
    }


    /**
     * Hiding also hides the settings button. When showing, the button is considered only for the
     * no-permission message. It appears when ver_contactos is 2, or 3 with no account selected,
     * and is hidden otherwise.
     */
    public void informacion(boolean mostrar, String texto)
    {
        if(mostrar){
            informacion.setVisibility(View.VISIBLE);
            informacion.setText(texto);

            if(texto.equalsIgnoreCase(getString(R.string.contactos_no_permitidos))){
                manda_printf.manda_printf(TAG+"informacion ver_contactos = "+ComunSubmoduloContactos.ver_contactos);
                if(ComunSubmoduloContactos.ver_contactos != 2 && (ComunSubmoduloContactos.ver_contactos != 3 || ComunSubmoduloContactos.cuenta_seleccionada != 0)){    //El usuario tendra acceso a los contactos de Dorsatia
                    ver_permisos.setVisibility(View.GONE);
                }else{ //El usuario tendra acceso a los contactos de Android //Hay que aceptar permisos.
                    ver_permisos.setVisibility(View.VISIBLE);
                }
            }
        }else
        {
            informacion.setVisibility(View.GONE);
            informacion.setText("");
            ver_permisos.setVisibility(View.GONE);
        }
    }
}
