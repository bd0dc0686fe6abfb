/*
 * Shows a contact list taken from one of two sources: the device contacts provider, or a
 * server-synced list kept in the static state of ComunSubmoduloContactos and refreshed by
 * SincronizacionTask, whose results come back through the AsyncResponse callbacks here.
 * ComunSubmoduloContactos.ver_contactos and cuenta_seleccionada choose the source: mode 1, or mode
 * 3 with an account above 0, uses the synced list, and every other combination queries the device.
 * onCreate wires the views and sets inicializado, which pedir_contactos needs before it does
 * anything. onResume then lays out the account and group panels and asks for contacts. Subclasses
 * supply dialling, the detail screen and the settings screen, and must call anadir_nombre_app and
 * guardar_informacion so the title view and the per-account preference keys exist before a sync or
 * title refresh runs.
 */
package contactos.dorsatia.es.android_contactos;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.Settings;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import es.dorsatia.android_ayuda.manda_printf;

import java.io.IOException;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Base activity for contact screens. estado stays null until anadir_nombre_app runs, and
 * refreshCutomActionBarTitle and the search listeners write to it, so that call has to come before
 * any sync or search.
 */
public abstract class ContactosPadre extends AppCompatActivity implements AsyncResponse {

    /**
     * Adapter shown by mContactList. onCreate builds it over the shared synced list, and
     * populateContactList replaces it with one over the device rows, so
     * refrescar_listado_contactos always feeds whichever adapter was installed last.
     */
    ContactoAdapter cAdapter;
    /**
     * Maps each upper-cased first letter to the first list position that starts with it.
     * LinkedHashMap keeps insertion order, so the side index shows letters in the same order as
     * the list.
     */
    Map<String, Integer> mapIndex;
    static String TAG = "\n[ContactosPadre] ";
    /**
     * Phone entries of the device contact being opened, each formatted "(type) \tnumber".
     * abrir_contacto_android fills it and onCreateContextMenu turns it into menu items.
     */
    List<String> list = new ArrayList<String>();
    ListView mContactList;
    /**
     * pedir_contactos returns at once while this is false or while either of the two flags below
     * is true.
     */
    boolean inicializado = false;  //Indica si se ha iniciado la actividad abierta o no
    boolean sincronizando = false; //Indica si hay alguna sincronización en curso con nuestro servidor
    boolean presincronizando = false;
    boolean abre_detalle = false;
    /**
     * Adapter position used by the edit and delete context actions. It is reset to -1 after an
     * edit.
     */
    int posicion_actual = -1; //Guarda la posicion del contacto al que pinchamos el botón derecho
    String textobusqueda = "";
    public View android_sel, cuenta1_sel, cuenta2_sel, cuenta3_sel;  //Seleccion o no de cada una las cuentas
    public ProgressBar cargando;
    public TextView estado;
    LinearLayout velo;
    public LinearLayout contenedor_android=null, contenedor_cuenta1, contenedor_cuenta2, contenedor_cuenta3;
    LinearLayout panel_cuentas = null, panel_ambos = null;
    public TextView informacion;
    public Button candroid;
    Button abrir_ajustes;
    TextView panel_grupos=null;
    View separador, separador2, android_separador = null;
    /**
     * In mode 1 onResume shows the account switcher only when this is true.
     */
    public boolean multiples_cuentas=false;
    SearchView searchView = null;
    MenuItem searchItem = null;
    /**
     * Set by a tap on a list row and cleared by onCreateContextMenu. A long-press on its own
     * therefore produces a menu with no entries, because the menu is only built after a tap.
     */
    boolean pincha_contactos = false;
    public String app = "";
    /**
     * Starts at 1 and is overwritten by guardar_informacion. onCreate reads it once to decide
     * whether accounts 2 and 3 are hidden.
     */
    int total_cuentas=1;

    /**
     * "login" preferences. They hold cuenta_seleccionada, the per-account sync and group keys
     * named in guardar_informacion, solo_con_telefono and puede_cambiar_contactos_N.
     */
    SharedPreferences prlogin;
    /**
     * Kept as fields so the click handlers inside each dialog can dismiss the dialog that created
     * them.
     */
    AlertDialog dtelefonos, dgrupos;
    AesCipher s;


    /**
     * One device contact found by obtener_coincidencias. id is the data row id and contactoid is
     * the contact id, which populateContactList copies into DatosContactos.id.
     */
    static class datos_contacto_android {
        String nombre, id, contactoid;
        long photoid;
        datos_contacto_android(String nombre, String id, String contactoid, long photoid){
            this.nombre = nombre;
            this.id = id;
            this.contactoid = contactoid;
            this.photoid = photoid;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout has to be set before any findViewById below, or every lookup returns null.
        setContentView(R.layout.lista_contactos);

        manda_printf.manda_printf(TAG+"onCreate");
        // Keeps the soft keyboard closed when the screen opens, even though the options menu
        // contains a search field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        s = new AesCipher();

        prlogin = getSharedPreferences("login", Context.MODE_PRIVATE);

        mContactList = findViewById(R.id.contactList);
        contenedor_cuenta1 = findViewById(R.id.contenedor_cuenta1);
        contenedor_cuenta2 = findViewById(R.id.contenedor_cuenta2);
        contenedor_cuenta3 = findViewById(R.id.contenedor_cuenta3);
        contenedor_android = findViewById(R.id.contenedor_android);

        candroid = findViewById(R.id.android);
        android_sel = findViewById(R.id.android_seleccion);

        // Switches to the device list, which is account 0. The shared synced list is emptied and
        // redrawn first, then the device rows are loaded into a new adapter and the side index is
        // rebuilt from the mapIndex that populateContactList has just filled.
        candroid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manda_printf.manda_printf(TAG+"click en contactos android");
                ComunSubmoduloContactos.listado_contactos.clear();
                refrescar_listado_contactos();
                populateContactList("", mContactList);
                panel_grupos.setVisibility(LinearLayout.GONE);
                // The account becomes 0 only after populateContactList has run, so that call still
                // sees the previous account value when it decides whether to show the settings
                // button.
                ComunSubmoduloContactos.cuenta_seleccionada = 0;


                android_sel.setVisibility(android.view.View.VISIBLE);
                cuenta1_sel.setVisibility(android.view.View.GONE);
                cuenta2_sel.setVisibility(android.view.View.GONE);
                cuenta3_sel.setVisibility(android.view.View.GONE);
                displayIndex();
            }
        });

        android_separador = findViewById(R.id.separador_android);
        cuenta1_sel = findViewById(R.id.cuenta_1_seleccion);
        cuenta2_sel = findViewById(R.id.cuenta_2_seleccion);
        cuenta3_sel = findViewById(R.id.cuenta_3_seleccion);

        panel_grupos = findViewById(R.id.panel_grupos);
        // A tap on the group label opens the group picker dialog.
        panel_grupos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                abrir_listados_grupos_todos();
            }
        });

        panel_cuentas = findViewById(R.id.cuentas);

        // Writes the stored group name into panel_grupos, so it must come after panel_grupos is
        // looked up. The preference key it reads is whatever guardar_informacion last set.
        obtener_ajustar_grupo_seleccionado();

        // In synced mode a tap opens the phones dialog for the adapter item. In device mode it
        // queries that contact's phones and opens the context menu.
        mContactList.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, android.view.View v, int position, long id) {

                manda_printf.manda_printf(TAG + "Pincha en un contacto de la lista ver_contactos=" + ComunSubmoduloContactos.ver_contactos);
                // Lets the context menu that abrir_contacto_android opens actually build its
                // entries.
                pincha_contactos = true;

                if ((ComunSubmoduloContactos.ver_contactos == 1) || ((ComunSubmoduloContactos.ver_contactos == 3) && (ComunSubmoduloContactos.cuenta_seleccionada > 0))) {
                    DatosContactos contacto = cAdapter.getItem(position);
                    mostrar_dialogo_telefonos(contacto);


                } else {
                    abrir_contacto_android(position);

                }

            }

        });

        // Fresh shared list. The adapter created below wraps this same object, so later in-place
        // sorts of it are visible to that adapter.
        ComunSubmoduloContactos.listado_contactos = new ArrayList<DatosContactos>();

        cargando = findViewById(R.id.cargando);
        velo = findViewById(R.id.velo);
        informacion = findViewById(R.id.informacion);

        manda_printf.manda_printf(TAG + "COMUNSUBMODULO APP <" + app + ">");
        View lineas = findViewById(R.id.lineas);
        // This view may be absent from the layout, hence the null check.
        if (lineas != null)
            lineas.setVisibility(View.GONE);

         cAdapter = new ContactoAdapter(this, ComunSubmoduloContactos.listado_contactos);
         mContactList.setAdapter(cAdapter);
         // Registration is required for openContextMenu in abrir_contacto_android to show
         // anything.
         registerForContextMenu(mContactList);

         // From here on pedir_contactos is allowed to run.
         inicializado = true;
        abrir_ajustes = findViewById(R.id.abrir_ajustes);
        abrir_ajustes.setOnClickListener(new android.view.View.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.GINGERBREAD)
            @Override
            public void onClick(View v) {
                // Build intent that displays the App settings screen.
                Intent intent = new Intent();
                // Opens the system details screen for this package, where the user can grant the
                // contacts permission. informacion shows this button only next to the permission
                // message.
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        // Runs before onResume, whose branching reads ComunSubmoduloContactos.ver_contactos.
        ComunSubmoduloContactos.valor_ver_contactos(this);

        separador2 = findViewById(R.id.separador2);
        separador = findViewById(R.id.separador);

        // The index map has to exist before populateContactList or displayIndex run. Both can only
        // happen after onCreate returns, because they are reached through taps, onResume or
        // searches.
        mapIndex = new LinkedHashMap<>();


        // Restores the account saved by onDestroy. When nothing has been saved the default is
        // account 1.
        ComunSubmoduloContactos.cuenta_seleccionada = prlogin.getInt("cuenta_seleccionada", 1);
        manda_printf.manda_printf(TAG+"cuenta_seleccionada<"+ComunSubmoduloContactos.cuenta_seleccionada+">");

        android_sel.setVisibility(View.GONE);
        cuenta1_sel.setVisibility(View.GONE);
        cuenta2_sel.setVisibility(View.GONE);
        cuenta3_sel.setVisibility(View.GONE);

        // Marks the restored account. Values outside 0 to 3 leave every marker hidden.
        if(ComunSubmoduloContactos.cuenta_seleccionada==0)
            android_sel.setVisibility(View.VISIBLE);
        else if(ComunSubmoduloContactos.cuenta_seleccionada==1)
            cuenta1_sel.setVisibility(View.VISIBLE);
        else if(ComunSubmoduloContactos.cuenta_seleccionada==2)
            cuenta2_sel.setVisibility(View.VISIBLE);
        else if(ComunSubmoduloContactos.cuenta_seleccionada==3)
            cuenta3_sel.setVisibility(View.VISIBLE);

        // With a single account, accounts 2 and 3 disappear and both the device and account-1
        // markers are shown, with a gray separator between them.
        if(total_cuentas==1){
            contenedor_cuenta2.setVisibility(View.GONE);
            contenedor_cuenta3.setVisibility(View.GONE);
            cuenta1_sel.setVisibility(View.VISIBLE);
            android_sel.setVisibility(View.VISIBLE);
            android_separador.setBackgroundColor(Color.GRAY);
        }


        // Any stored value except 250 goes through cambiar_cuenta_seleccionada, which clears the
        // synced list and redraws the markers. 250 skips that step.
        if(ComunSubmoduloContactos.cuenta_seleccionada!=250)
            cambiar_cuenta_seleccionada(ComunSubmoduloContactos.cuenta_seleccionada);

    }


    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onResume() {
        super.onResume();
        // Forces onCreateOptionsMenu to run again, so the menu matches the current ver_contactos
        // mode.
        invalidateOptionsMenu();

        manda_printf.manda_printf(TAG+"********************** (onresume) cuenta_seleccionada " + ComunSubmoduloContactos.cuenta_seleccionada);
        manda_printf.manda_printf(TAG + "lista_contactos onResume " + ComunSubmoduloContactos.listado_contactos.size() + " ver_contactos " + ComunSubmoduloContactos.ver_contactos);

        // Mode 1 is synced contacts only: the group panel is shown, the device entry is hidden,
        // and the account switcher appears only with several accounts.
        if (ComunSubmoduloContactos.ver_contactos == 1) {    ///SIN UN PANEL ARRIBA PARA ANDROID / DORSATIA
            if(panel_ambos!=null)
                panel_ambos.setVisibility(LinearLayout.GONE);

            panel_grupos.setVisibility(LinearLayout.VISIBLE);

            if(multiples_cuentas) //Solo se muestra el panel para cambiar de cuenta si hay varias cuentas
                panel_cuentas.setVisibility(LinearLayout.VISIBLE);
            else
                panel_cuentas.setVisibility(LinearLayout.GONE);

             contenedor_android.setVisibility(LinearLayout.GONE);
            pedir_contactos();
        } else if (ComunSubmoduloContactos.ver_contactos == 2) {

            // Mode 2 is device contacts only, so neither the account switcher nor the group panel
            // applies.
            if(panel_ambos!=null)
                panel_ambos.setVisibility(LinearLayout.GONE);//también adaptamos la interfaz

             panel_cuentas.setVisibility(LinearLayout.GONE);
            panel_grupos.setVisibility(LinearLayout.GONE);
            pedir_contactos();
        } else { /* Contacto DORSATIA ó ANDROID */
            // Any other mode mixes both sources. Markers are reset to INVISIBLE so they keep their
            // space, and the group panel only applies to synced accounts.
            panel_cuentas.setVisibility(LinearLayout.VISIBLE);

            android_separador.setVisibility(LinearLayout.VISIBLE);
            android_sel.setVisibility(View.INVISIBLE);
            cuenta1_sel.setVisibility(View.INVISIBLE);
            cuenta2_sel.setVisibility(View.INVISIBLE);
            cuenta3_sel.setVisibility(View.INVISIBLE);


            // Every branch ends in pedir_contactos, which repeats the same source test to choose
            // between a sync and a device query.
            if (ComunSubmoduloContactos.cuenta_seleccionada > 0) {//La cuenta no es 0, por lo tanto es un contacto dorsatia
                manda_printf.manda_printf(TAG+"PASA POR AQUIIIIIIIIIIIIIIIIIII 1111111");
                panel_grupos.setVisibility(LinearLayout.VISIBLE);

                 pedir_contactos();
            } else {
                manda_printf.manda_printf(TAG+"PASA POR AQUIIIIIIIIIIIIIIIIIII 2222222");
                panel_grupos.setVisibility(LinearLayout.GONE);
                android_sel.setVisibility(View.VISIBLE);
               pedir_contactos();
            }
        }

    }




    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Persists the account so the next onCreate restores it.
        SharedPreferences.Editor editor = prlogin.edit();
        editor.putInt("cuenta_seleccionada", ComunSubmoduloContactos.cuenta_seleccionada);
        editor.apply();
    }

    @Override
    protected void onPause() {
        super.onPause();
        //Vaciamos el texto del searchview
        manda_printf.manda_printf(TAG + "onPause() textobusqueda = " + textobusqueda);
        // Clears the search field when leaving the screen.
        textobusqueda = "";
        if (searchView != null)
            searchView.setQuery("", false);

        textobusqueda = s.toString();

    }

    @Override
    public void onBackPressed() {
        // Collapses the search field before the default back handling runs.
        searchView.onActionViewCollapsed();
        super.onBackPressed();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);


        // Does nothing unless a list tap set pincha_contactos. The flag is cleared right away, so
        // each tap allows one menu.
        if(!pincha_contactos)
            return;

        pincha_contactos = false;

        manda_printf.manda_printf(TAG + "onCreateContextMenu list:" + list.toString());

        // The phone-numbers header is used when there is more than one entry.
        if(list.size() > 1) {
            menu.setHeaderTitle(getResources().getString(R.string.c_numeros_telefono));
        }

        // In synced mode a list of exactly two entries gets the "no phones" header instead,
        // replacing the header set just above.
        if(((ComunSubmoduloContactos.ver_contactos == 1) || ((ComunSubmoduloContactos.ver_contactos == 3) && (ComunSubmoduloContactos.cuenta_seleccionada > 0))) && (list.size() == 2))
            menu.setHeaderTitle(getResources().getString(R.string.c_sin_telefonos));


        // Entries equal to the edit or delete strings go to group 1 with ids 0, 1, … and phone
        // entries go to group 0 with their list index as id. For example ["(Móvil) \t600", editar,
        // eliminar] yields (0,0), (1,0) and (1,1), each ordered by list index.
        int contacto_accion = 0;
        for (int i = 0; i < list.size(); i++) { //Editar y eliminar van al grupo 1, los teléfonos al grupo 0
            String elemento = list.get(i);
            if((elemento.equalsIgnoreCase(getResources().getString(R.string.c_eliminar_contacto))) || (elemento.equalsIgnoreCase(getResources().getString(R.string.c_editar_contacto)))){
                menu.add(1, contacto_accion, i, list.get(i));
                contacto_accion++;
            }
            else
                menu.add(0, i, i, list.get(i));

        }

        // The c_telefonos menu resource is appended after the dynamic entries.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.c_telefonos, menu);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinflater = getMenuInflater();
        // Mode 2 gets c_menu and the other modes get c_menu_sincro. Both must contain
        // buscar_contacto, because the item is used without a null check.
        if (ComunSubmoduloContactos.ver_contactos == 2) /* En este caso los contactos son solo android */
            menuinflater.inflate(R.menu.c_menu, menu);
        else
            menuinflater.inflate(R.menu.c_menu_sincro, menu);

        searchItem = menu.findItem(R.id.buscar_contacto);
        searchView = (SearchView) searchItem.getActionView();

        SearchManager searchManager  =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);


        // Without a SearchManager no listeners are attached, and the search field does nothing.
        if (searchManager != null) {
              SearchableInfo info = searchManager.getSearchableInfo(getComponentName());
            searchView.setSearchableInfo(info);
            searchView.setQueryHint("");


            // Hides the status title while the search field is open. onClose shows it again.
            searchView.setOnSearchClickListener( //Boton de buscar en el menu contactos
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                estado.setVisibility(View.INVISIBLE);
                            }
                        }
            );

            manda_printf.manda_printf(TAG+"onCreate MENU TEXTOBUSQUEDA" + textobusqueda);
            // In synced mode a query filters the current adapter in memory. In device mode it
            // queries the provider again with LIKE through populateContactList.
            searchView.setOnQueryTextListener(
                        new SearchView.OnQueryTextListener() {

                            @Override
                            public boolean onQueryTextSubmit(String query) {
                                manda_printf.manda_printf(TAG+"onQueryTextSubmit");
                                // Returning false leaves submit handling to SearchView's default
                                // behaviour.
                                return false;
                            }

                            @Override
                            public boolean onQueryTextChange(String newText) {
                                manda_printf.manda_printf(TAG+"onQueryTextChange");

                                if ((ComunSubmoduloContactos.ver_contactos == 1)|| ((ComunSubmoduloContactos.ver_contactos == 3) && (ComunSubmoduloContactos.cuenta_seleccionada > 0))) {

                                    manda_printf.manda_printf(TAG + "onQueryTextChange textobusqueda:" + textobusqueda);
                                    cAdapter.getFilter().filter(newText);
                                    textobusqueda = newText;
                                } else {
                                    populateContactList(newText, mContactList);
                                }





                                // Returning true marks the text change as handled here.
                                return true;
                            }
                        });

            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                        @Override
                        public boolean onClose() {
                            manda_printf.manda_printf(TAG + "searchView onClose");
                            estado.setVisibility(View.VISIBLE);
                            textobusqueda = "";
                            // Returning false lets SearchView clear and collapse itself as usual.
                            return false;
                        }
                    });

        }

        return true;
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // Behaviour is chosen by the item's title text, not its id, because phone entries carry
        // their number in the title.
        final String nombre_alternativo_numeros = (String) item.getTitle();

        // Group 1 holds the edit and delete actions. They are matched against the localized
        // strings, ignoring case.
        if(item.getGroupId() == 1){
            if(nombre_alternativo_numeros.equalsIgnoreCase(getResources().getString(R.string.c_editar_contacto))) {
                manda_printf.manda_printf(TAG + "onContextItemSelected editar size" + cAdapter.getItem(posicion_actual));
                abre_detalle = true;
                // The subclass receives the serialized contact at posicion_actual.
                abrir_detalle(cAdapter.getItem(posicion_actual).serializar());
                posicion_actual = -1;
                return true;
            }
            else if(nombre_alternativo_numeros.equalsIgnoreCase(getResources().getString(R.string.c_eliminar_contacto))) {
                manda_printf.manda_printf(TAG+"onContextItemSelected eliminar");

                String mensaje = getResources().getString(R.string.c_confirme_eliminacion)+" \""+cAdapter.getItem(posicion_actual).nombre+" "+cAdapter.getItem(posicion_actual).apellidos+"\"";
                // Deletion only runs after the user confirms. The item is read again from
                // posicion_actual when the positive button is clicked.
                new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.c_eliminar)
                        .setMessage(mensaje)
                        .setPositiveButton(R.string.c_aceptar, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                DatosContactos contacto = cAdapter.getItem(posicion_actual);
                                manda_printf.manda_printf(TAG+"onContextItemSelected acepta eliminar id:"+contacto.id+" nombreyapellidos:"+contacto.nombre+" "+contacto.apellidos);
                                eliminar_contacto_servidor(cAdapter.getItem(posicion_actual));
                            }
                        })
                        .setNegativeButton(R.string.c_cancelar, null)
                        .show();

                // Returns false once the dialog has been shown. The delete task starts only from
                // the dialog button.
                return false;
            }
        }

        // Keeps the text after the first tab. "(Trabajo) \t+34 600-11-22" becomes "+34 600-11-22",
        // then "0034 600-11-22", then "00346001122". With no tab, indexOf gives -1 and the whole
        // title is kept.
        final String nombre_string_contacto = nombre_alternativo_numeros.substring(nombre_alternativo_numeros.indexOf((char) 0x09) + 1); //Separador se encuentra entre el tipo de teléfonos "(Trabajo)" y el número, utilizamos el sep de horizontal tab 0x09
        String numero = nombre_string_contacto;
        if (numero.startsWith("+")) {
            numero = numero.replaceFirst("\\+", "00"); // changes a leading "+" to its international phone code equivalent 00
        }

        numero = numero.replaceAll("\\D", ""); //"\\D" chooses all non-digits and removes them from the phone number
        //Cojemos solo los números
        if (numero.length() > 0) {
            // Only a non-empty digit string is passed to the subclass's llamar. Otherwise a toast
            // reports a bad number.
            llamar(numero);
        } else {
            Toast.makeText(this, R.string.c_telefono_mal, Toast.LENGTH_LONG).show();
        }
        manda_printf.manda_printf(TAG+"Llama al telefono:"+numero);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // In synced mode a new contact opens the subclass detail screen with null. In device mode
        // the system insert screen is used.
        if (item.getItemId() == R.id.nuevo_contacto) {

            manda_printf.manda_printf(TAG + "onOptionsItemSelected nuevo_contacto");
            if ((ComunSubmoduloContactos.ver_contactos == 1)|| ((ComunSubmoduloContactos.ver_contactos == 3) && (ComunSubmoduloContactos.cuenta_seleccionada > 0))) {
                abrir_detalle(null);//Null indica que tiene que crear un nuevo contacto
                abre_detalle = true;
            }else{
                newContact();
            }
        } else if (item.getItemId() == R.id.sincronizar) {

            manda_printf.manda_printf(TAG + "onOptionsItemSelected sincronizar");
            // Runs a sync. With an ult_modificado value stored this is incremental; without one it
            // is a full download.
            pedir_contactos_dorsatia();
        } else if(item.getItemId()==R.id.resetear){
            manda_printf.manda_printf(TAG+"onOptionsItemSelected resetear");

            // Reset blanks the last-modified, last-deleted and group keys of the current account
            // before syncing. The empty ult_modificado then sends pedir_contactos_dorsatia down the
            // full-download path.
            ComunSubmoduloContactos.actualizar_ult_eliminado(this,1,"");
            ComunSubmoduloContactos.actualizar_ult_modificado(this,1,"");
            ComunSubmoduloContactos.actualizar_grupo_seleccionado(this,1,"");
            // Redraws the group label from the stored group before the sync reads that same key.
            obtener_ajustar_grupo_seleccionado();
            pedir_contactos_dorsatia();
        } else if (item.getItemId() == R.id.ajustes_contactos) {
            manda_printf.manda_printf(TAG + "onOptionsItemSelected ajustes_contactos");
            // Passes the account number stored by guardar_informacion.
            abrir_ajustes(ComunSubmoduloContactos.numero_cuenta);
        }
        // Every item, including unknown ones, is reported as handled.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result of newContact (request 100) is only logged. The list is reloaded when
        // onResume runs after returning.
        manda_printf.manda_printf(TAG+"onActivityResult ");


    }




    private void createCustomActionBarTitle() {

        // A plain TextView replaces the action bar title. anadir_nombre_app uses this path for the
        // voip and llamada apps.
        estado=  new TextView(this);
        estado.setText("");

        ActionBar ab = getSupportActionBar();
        if(ab != null){
            ab.setDisplayShowCustomEnabled(true);
            ab.setDisplayShowTitleEnabled(false);
            ab.setCustomView(estado);
        }
    }

    public void refreshCutomActionBarTitle(final String informacion){
        // Posted to the UI thread because the sync code calls it from worker threads, for example
        // mandar_sincronizar inside pedir_contactos_dorsatia's thread.
        runOnUiThread(new Runnable(){
            @Override
            public void run(){

                estado.setText(informacion);
            }
        });
    }

    protected void mostrar_dialogo_telefonos(final DatosContactos dc){
        // Screen density, used to turn dp sizes into pixels. For example, 50 dp at density 2.0 is
        // 100 px.
        float density = getResources().getDisplayMetrics().density;

        //Mostrar menú para elegir el telefono con el que llamar al contacto
        android.view.LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = null;
        if(inflater!=null)
            layout = inflater.inflate(R.layout.dialogo_telefonos, findViewById(R.id.dialogo_telefonos));
        else{
            manda_printf.manda_printf(TAG+"No se pudo abrir el listado inflater == null");
        }

        if(layout==null){
            manda_printf.manda_printf(TAG+"No se pudo abrir el listado layout == null");
            return;
        }

        ImageButton editar = layout.findViewById(R.id.editar);
        // The edit button closes the dialog and hands the serialized contact to the subclass
        // detail screen.
        editar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dtelefonos.dismiss();
                abre_detalle = true;
                abrir_detalle(dc.serializar());
            }
        });

        // Per-account flag, for example "puede_cambiar_contactos_2". It defaults to 1, and only 0
        // hides the edit button.
        int solo_lectura = prlogin.getInt("puede_cambiar_contactos_"+ComunSubmoduloContactos.cuenta_seleccionada, 1);
        if(solo_lectura==0){
            editar.setVisibility(View.GONE);
        }

        ScrollView scroll = layout.findViewById(R.id.scrollView);
        scroll.setScrollbarFadingEnabled(false);

        LinearLayout listado_telefonos = layout.findViewById(R.id.listado_telefonos);
        // One clickable row per phone, from 0 to ntelefonos - 1, each 50 dp high and padded 20 dp
        // on the left.
        for (int i = 0; i < dc.ntelefonos; i++) {
            TextView t = new TextView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(50*density), 1.0f);
            t.setLayoutParams(params);
            t.setPadding((int)(20*density), 0, 0, 0);
            t.setTextAppearance(this, android.R.style.TextAppearance_DeviceDefault_Medium);
            String texto = "";
            // When the type maps to code 21 the row shows the phone's custom label instead of its
            // type name.
            if(ComunSubmoduloContactos.obtener_codigo_tipo_telefono(dc.telefonos.get(i).tipo) == 21)
                texto = "("+dc.telefonos.get(i).custom;
            else
                texto = "("+dc.telefonos.get(i).tipo;
            // Same "(label) \tnumber" format as the device entries, so the tab split in the click
            // handler works the same way.
            t.setText(texto+") \t"+dc.telefonos.get(i).numero);
            t.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView t = (TextView) v;
                    String nombre_string_contacto = t.getText().toString();
                    // Same conversion as onContextItemSelected: keep the text after the tab, turn
                    // a leading "+" into "00", then drop non-digits.
                    String numero = nombre_string_contacto.substring(nombre_string_contacto.indexOf((char) 0x09) + 1); //Separador se encuentra entre el tipo de teléfonos "(Trabajo)" y el número, utilizamos el sep de horizontal tab 0x09

                    if (numero.startsWith("+")) {
                        numero = numero.replaceFirst("\\+", "00"); // changes a leading "+" to its international phone code equivalent 00
                    }

                    numero  = numero.replaceAll("\\D", ""); //"\\D" chooses all non-digits and removes them from the phone number

                    if (numero.length() > 0) {
                        llamar(numero);
                    }
                    else{
                        Toast.makeText(ContactosPadre.this, R.string.c_telefono_mal, Toast.LENGTH_LONG).show();
                    }
                    // The dialog closes whether the number was dialled or rejected.
                    dtelefonos.dismiss();
                }
            });

            listado_telefonos.addView(t);
        }

        // With no phones the title changes, and the dialog still opens so the edit button stays
        // reachable.
        if(dc.ntelefonos == 0){
            TextView titulo = layout.findViewById(R.id.titulo_dialogo);
            titulo.setText(R.string.c_sin_telefonos);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout); // Aquí se añade una vista creada mediante LayoutInflater
        // Stored in dtelefonos so the row and edit handlers can dismiss it.
        dtelefonos = builder.create();
        dtelefonos.show();
    }


    /**
     * Finds device contacts whose name or number contains the search text. Each contact appears
     * once, with the data of its first matching row.
     */
    ArrayList<datos_contacto_android> obtener_coincidencias(String valorbusqueda) {

        String[] projection = new String[] {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.PHOTO_ID, ContactsContract.CommonDataKinds.Phone._ID};

        // The text is wrapped in % so it matches anywhere. A % or _ typed by the user also acts as
        // a LIKE wildcard.
        String patron = "%" + valorbusqueda + "%";
        // Only contacts with a phone number are returned, ordered by display name with localized
        // collation.
        Cursor cursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                projection,
                "(" + android.provider.ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " LIKE ? " +
                        "OR "+android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER         + " LIKE ? ) AND "
                        +ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + " = 1"
                ,
                new String[] {patron, patron},
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC");


        String nombre = "";
        String id = "";
        String contactoid = "";
        long photoid=0;

        ArrayList<datos_contacto_android> dc = new ArrayList<datos_contacto_android>();
        ArrayList<String> ids = new ArrayList<String>();

        if (cursor != null) {
            while (cursor.moveToNext()) {

                nombre = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                //Este valor es el id del dato
                id = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
                contactoid = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                photoid = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_ID));

                // Keeps the first row of each contact id. A contact with three matching numbers
                // yields one entry. ids.contains is a linear scan, so the cost grows with the
                // square of the number of matches.
                if(!ids.contains(contactoid)) { //Solo incluimos la primera fila de cada contacto
                    dc.add(new datos_contacto_android(nombre, id, contactoid, photoid));
                    ids.add(contactoid);
                }
            }


            manda_printf.manda_printf(TAG + "El numero total de valores es: " + dc.size());

        }
        else{
            manda_printf.manda_printf(TAG+"El cursor es nulo, no hay coincidencias");
        }

        // Closed here. A null cursor gives an empty list.
        if (cursor != null)
            cursor.close();
       return dc;
    }

    /**
     * Loads device contacts into a new adapter on l and rebuilds the letter index. An empty search
     * lists every contact; otherwise obtener_coincidencias supplies the matches.
     */
    protected void populateContactList(String valorbusqueda,  ListView l) {


        ArrayList<DatosContactos> listado = new ArrayList<DatosContactos>();


        manda_printf.manda_printf(TAG+" populateContactList search:"+valorbusqueda+"son de android "+(ComunSubmoduloContactos.es_android()));
        // The title shows the device label whenever the device list is loaded.
        refreshCutomActionBarTitle(getResources().getString(R.string.c_android));

        // The runtime check only applies from Android M. On older versions the permission is
        // granted at install.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)&&(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)) {

            manda_printf.manda_printf(TAG + "No tiene permiso para consultar los contactos");

            manda_printf.manda_printf(TAG+"Informacion 11111");
            // Without permission only the message changes. The current adapter and index stay as
            // they were.
            informacion(true, getString(R.string.contactos_no_permitidos));
        } else {

            //Buscar la informacion de los contactos del dispositivo
            if(valorbusqueda.length()>0)
            {
                ArrayList<datos_contacto_android> dc = obtener_coincidencias(valorbusqueda);

                for(int k=0; k<dc.size(); k++){
                    DatosContactos n = new DatosContactos();
                    n.photoid = dc.get(k).photoid;

                    if(dc.get(k).nombre!=null){
                        n.nombre = dc.get(k).nombre;
                    }
                    else {
                        n.nombre = "";
                    }

                    //Usamos en el id la variable contactoid para poder acceder a los teléfonos del contacto
                    n.id = dc.get(k).contactoid;
                    listado.add(n);

                }

            }
            else{

                Cursor todos_nombres;

                // solo_con_telefono defaults to true, which limits the list to contacts that have
                // a phone number.
                if (prlogin.getBoolean("solo_con_telefono",true))
                 todos_nombres = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, ContactsContract.Contacts.HAS_PHONE_NUMBER + " = 1", null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
                else
                    todos_nombres = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");


                if(todos_nombres != null) {
                    manda_printf.manda_printf(TAG+" ncontactos:"+todos_nombres.getCount());

                    // moveToFirst followed by getCount rows read with moveToNext walks each row
                    // exactly once.
                    if(todos_nombres.moveToFirst())
                    {
                        int ncontactos = todos_nombres.getCount();

                        for (int i = 0; i < ncontactos; i++) {
                            DatosContactos n = new DatosContactos();
                            n.photoid = todos_nombres.getLong(todos_nombres.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));

                            n.nombre = todos_nombres.getString(todos_nombres.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                            if(n.nombre == null)
                                n.nombre = "";

                            n.id = todos_nombres.getString(todos_nombres.getColumnIndex(ContactsContract.Contacts._ID));
                            listado.add(n);
                            todos_nombres.moveToNext();

                        }
                    }
                    todos_nombres.close();
                }
            }

            // Replaces whichever adapter was installed before, including the synced-list adapter
            // from onCreate. Later refrescar_listado_contactos calls feed this one.
            cAdapter = new ContactoAdapter(this, listado);
            l.setAdapter(cAdapter);


            /* Crea los botones del indice */
            mapIndex.clear();
            for(int i=0; i< listado.size();i++) {
                DatosContactos contacto = listado.get(i);
                String nombre = contacto.nombre;

                // Each key is the first character upper-cased, or "@" for an empty name. Only
                // letters are kept, and only at their first position. "Alba", "ana", "Beto", "1up"
                // give A→0 and B→2. "Ángel" gets its own key "Á".
                String index=nombre != null && nombre.length() >= 1 ? nombre.substring(0, 1) : "@";
                index = index.toUpperCase();
                if (mapIndex.get(index) == null && Character.isLetter(index.charAt(0)))
                    mapIndex.put(index, i);
            }
            displayIndex();
            // A successful load hides any earlier message, such as the permission notice.
            informacion(false, "");

        }
    }


    public void newContact() {
        // Opens the system insert screen with request code 100. onActivityResult only logs the
        // result.
        startActivityForResult(new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI), 100);
    }

    public void refrescar_listado_contactos(){


        // Runs on the UI thread because leer_contactos and pedir_contactos_dorsatia call this from
        // a worker thread.
        runOnUiThread(new Runnable(){
            @Override
            public void run(){

                manda_printf.manda_printf(TAG+"refrescar_listado_contactos ncontactos:"+ComunSubmoduloContactos.listado_contactos.size()+"  ngrupos:"+ComunSubmoduloContactos.listado_grupos.size());
                // Spanish collator at PRIMARY strength ignores case and accents, so "álvaro" and
                // "Alvaro" compare equal.
                final Collator c = Collator.getInstance(new Locale("es"));
                c.setStrength(Collator.PRIMARY);

                // Sorts the shared list in place by "nombre apellidos".
                if(ComunSubmoduloContactos.listado_contactos.size()>0)
                    Collections.sort(ComunSubmoduloContactos.listado_contactos, new Comparator<DatosContactos>() {
                        @Override
                        public int compare(DatosContactos lhs, DatosContactos rhs) {

                            String a_comparar_1 = null, a_comparar_2 = null;

                            if (lhs != null && rhs != null) {

                                // If either side has a null first name or surname, the comparator
                                // returns 0 for that pair.
                                if (lhs.nombre != null && lhs.apellidos != null && rhs.nombre != null && rhs.apellidos != null) {
                                    a_comparar_1 = lhs.nombre + " " + lhs.apellidos;
                                    a_comparar_2 = rhs.nombre + " " + rhs.apellidos;
                                }

                                if (a_comparar_1 != null) {
                                    return c.compare(a_comparar_1, a_comparar_2);
                                } else {
                                    return 0;
                                }
                            } else {
                                return 0;
                            }

                        }
                    });


                // cambiar_datos hands the sorted shared list to the adapter installed last.
                cAdapter.cambiar_datos(ComunSubmoduloContactos.listado_contactos);

                // An empty list shows the "no contacts" message, and a non-empty one hides any
                // message.
                if(ComunSubmoduloContactos.listado_contactos.size()==0) {
                    manda_printf.manda_printf(TAG+"Informacion 33333");
                    informacion(true, getResources().getString(R.string.c_no_hay_contactos));
                }
                else {
                    manda_printf.manda_printf(TAG+"Informacion 4444444");
                    informacion(false, "");
                }

                //Si hay un grupo seleccionado, filtramos el listado por ese grupo
                String grupo_seleccionado = obtener_ajustar_grupo_seleccionado();
                manda_printf.manda_printf(TAG + "EL GRUPO SELECCIONADO ES " + grupo_seleccionado);
                // The group filter is applied after the new data is set, so a stored group keeps
                // filtering the list across syncs.
                if ((grupo_seleccionado != null) && (grupo_seleccionado.length() > 0)) {
                    cAdapter.filtrar_grupo().filter(grupo_seleccionado);
                } else {
                    cAdapter.notifyDataSetChanged();
                }

            }});
    }



    public void informacion(boolean informacion_disponible, final String mensaje){

        // A shown message replaces the text. The settings button is only considered for the
        // permission message.
        if(informacion_disponible) {
            informacion.setVisibility(View.VISIBLE);
            informacion.setText(mensaje);

            if(mensaje.equalsIgnoreCase(getString(R.string.contactos_no_permitidos))) {
                manda_printf.manda_printf(TAG + "informacion ver_contactos = " + ComunSubmoduloContactos.ver_contactos);
                // The settings button appears only in device modes (mode 2, or mode 3 with account
                // 0), where the system permission is what the message is about.
                if ((ComunSubmoduloContactos.ver_contactos == 2) || ((ComunSubmoduloContactos.ver_contactos == 3) && (ComunSubmoduloContactos.cuenta_seleccionada == 0)))  {
                    abrir_ajustes.setVisibility(View.VISIBLE);
                }else
                    abrir_ajustes.setVisibility(View.GONE);
            }
        }
        else {
            // Hiding the message also clears its text and hides the settings button.
            informacion.setVisibility(View.GONE);
            informacion.setText("");
            abrir_ajustes.setVisibility(View.GONE);
        }
    }


    /**
     * Stores the account credentials in the shared state and derives the preference key names for
     * that account. The sync, the group picker and the group label all read these names, so this
     * must run before them.
     */
    public void guardar_informacion(String usuario, String pin, int tipo_cuenta, int bd, String fichcontactos, int numero_cuenta, int total_cuentas){
        manda_printf.manda_printf(TAG + "GUARDAMOS INFORMACION CUENTA = " + numero_cuenta);
        ComunSubmoduloContactos.usuario = usuario;
        ComunSubmoduloContactos.pin = pin;
        ComunSubmoduloContactos.tipo_cuenta = tipo_cuenta;
        ComunSubmoduloContactos.bd = bd;
        ComunSubmoduloContactos.fichcontactos = fichcontactos;

        // Accounts other than 0 and 1 get suffixed keys. Account 2 uses "ult_modificado_2" and
        // "grupo_seleccionado_2", while accounts 0 and 1 share the unsuffixed names.
        if((numero_cuenta != 1) && (numero_cuenta != 0)) {
            ComunSubmoduloContactos.ult_eliminado = "ult_eliminado_" + numero_cuenta;
            ComunSubmoduloContactos.ult_modificado = "ult_modificado_" + numero_cuenta;
            ComunSubmoduloContactos.ult_eliminado_anterior = "ult_eliminado_anterior_" + numero_cuenta;
            ComunSubmoduloContactos.ult_modificado_anterior = "ult_modificado_anterior_" + numero_cuenta;
            ComunSubmoduloContactos.grupo_seleccionado = "grupo_seleccionado_"+numero_cuenta;
        }
        else{
            ComunSubmoduloContactos.ult_eliminado = "ult_eliminado";
            ComunSubmoduloContactos.ult_modificado = "ult_modificado";
            ComunSubmoduloContactos.ult_eliminado_anterior = "ult_eliminado_anterior";
            ComunSubmoduloContactos.ult_modificado_anterior = "ult_modificado_anterior";
            ComunSubmoduloContactos.grupo_seleccionado = "grupo_seleccionado";
        }

        // Account 0 uses "imagenes". Any other account uses "cuenta_N/imagenes", so account 1 gets
        // "cuenta_1/imagenes".
        if(numero_cuenta==0) {
            ComunSubmoduloContactos.directorio_imagenes = "imagenes";
        }else{
            ComunSubmoduloContactos.directorio_imagenes = "cuenta_" + numero_cuenta + "/imagenes";
        }

        ComunSubmoduloContactos.numero_cuenta = numero_cuenta;
        // onCreate only reads total_cuentas once, so a later call changes nothing already laid
        // out.
        this.total_cuentas = total_cuentas;
    }



    public void abrir_listados_grupos_todos() {
        manda_printf.manda_printf(TAG + "abrir_listado_grupos_todos() <" + ComunSubmoduloContactos.grupo_seleccionado + ">");

        // With no groups loaded a toast is shown and no dialog opens.
        if(ComunSubmoduloContactos.listado_grupos.size() == 0) {
            Toast.makeText(this, getString(R.string.sin_grupos), Toast.LENGTH_SHORT).show();
            return;
        }

        final String grupo_seleccionado = obtener_ajustar_grupo_seleccionado();
        manda_printf.manda_printf(TAG+"EL GRUPO SELECCIONADO ES "+grupo_seleccionado);

        float density = getResources().getDisplayMetrics().density;

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1.0f);
        params.setMargins(0, 100, 0, 0);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout listado_grupos = new LinearLayout(this);
        listado_grupos.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(listado_grupos);
        scroll.setScrollbarFadingEnabled(false);

        layout.addView(scroll);

        // Turns the row text "Name (n)" back into the name by cutting before the last "(" and its
        // preceding space. "Ventas (12)" has "(" at 7, which gives "Ventas". If "(" sits at 0 or
        // 1, mandar stays empty.
        View.OnClickListener listener_grupo_seleccionado = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView t = (TextView) v;
                manda_printf.manda_printf(TAG+"Selecciona el grupo "+t.getText().toString());

                String nombre_grupo = t.getText().toString();
                int posicion = nombre_grupo.lastIndexOf("(");
                String mandar = "";
                if(posicion>1) {
                    mandar = nombre_grupo.substring(0, posicion-1);
                }

                String grupo_anterior = prlogin.getString(ComunSubmoduloContactos.grupo_seleccionado, "");
                manda_printf.manda_printf(TAG + "Anteriormente grupo_seleccionado = <"+grupo_anterior+">");

                SharedPreferences.Editor editor = prlogin.edit();
                // The key is removed and written again only for a real group. Choosing "all
                // contacts" leaves it absent, which obtener_ajustar_grupo_seleccionado reads as
                // "".
                editor.remove(ComunSubmoduloContactos.grupo_seleccionado);
                if(!mandar.equalsIgnoreCase(getString(R.string.todos_los_contactos))) {
                    editor.putString(ComunSubmoduloContactos.grupo_seleccionado, mandar);
                }
                editor.apply();


                // "All contacts" removes the adapter filter and any message. Any other name
                // filters the adapter by group.
                if(mandar.length() > 0) {
                    if (mandar.equalsIgnoreCase(getResources().getString(R.string.todos_los_contactos))) {
                        cAdapter.quitar_filtro();
                        informacion(false, "");
                    } else {
                        cAdapter.filtrar_grupo().filter(mandar);
                    }
                }
                // Updates the panel label from the preference just written, then closes the
                // picker.
                obtener_ajustar_grupo_seleccionado();
                dgrupos.dismiss();
            }
        };

        TextView t = new TextView(this);
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(30*density), 1.0f);
        params.setMargins(30, 20, 10, 20);
        t.setLayoutParams(params);
        // The first row counts every contact using total_ncontactos, which leer_contactos sets.
        t.setText(getString(R.string.todos_los_contactos)+" (" + ComunSubmoduloContactos.total_ncontactos + ")");
        t.setTextSize(20);
        t.setGravity(Gravity.CENTER_VERTICAL);
        // An empty stored group means "all contacts", so that row is highlighted.
        if(grupo_seleccionado.length() == 0){
            t.setTextColor(ContextCompat.getColor(this, R.color.principal));
        }
        t.setOnClickListener(listener_grupo_seleccionado);
        listado_grupos.addView(t);

        LinearLayout.LayoutParams params_linea = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(1.0f*density), 1.0f);
        params_linea.setMargins(10, 9, 10, 0);
        View linea = new View(this);
        linea.setLayoutParams(params_linea);
        linea.setBackgroundColor(Color.parseColor("#BDBDBD"));
        listado_grupos.addView(linea);

        manda_printf.manda_printf(TAG+"ComunSubmoduloContactos listado grupos size "+ComunSubmoduloContactos.listado_grupos.size());
        for (int i = 0; i < ComunSubmoduloContactos.listado_grupos.size(); i++) {
            t = new TextView(this);
            // Group rows reuse the 30 dp layout parameters of the "all contacts" row.
            t.setLayoutParams(params);
            String texto = ComunSubmoduloContactos.listado_grupos.get(i).nombre+" ("+ComunSubmoduloContactos.listado_grupos.get(i).ncontactos+")";
            t.setText(texto);

            // The current group is found by a case-insensitive name match.
            if(grupo_seleccionado.equalsIgnoreCase(ComunSubmoduloContactos.listado_grupos.get(i).nombre)){
                t.setTextColor(ContextCompat.getColor(this, R.color.principal));
            }

            t.setTextSize(20);
            t.setGravity(Gravity.CENTER_VERTICAL);

            listado_grupos.addView(t);
            t.setOnClickListener(listener_grupo_seleccionado);

            linea = new View(this);
            linea.setLayoutParams(params_linea);
            linea.setBackgroundColor(Color.parseColor("#BDBDBD"));
            listado_grupos.addView(linea);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout);
        // Stored in dgrupos so the row listener can dismiss it.
        dgrupos = builder.create();
        dgrupos.show();
    }


    /**
     * Entry point used by onResume. It loads whichever source the mode and account select, unless
     * setup has not finished or a sync is marked as running.
     */
    public void pedir_contactos(){
        manda_printf.manda_printf(TAG + "pedir_contactos() inicializado:" + inicializado + " sincronizando:" + sincronizando + " presincronizando:" + presincronizando);
        if(!inicializado || sincronizando || presincronizando)
            return;

        manda_printf.manda_printf(TAG + "valor_ver_contacto:" + ComunSubmoduloContactos.ver_contactos + "  cuenta_seleccionada:" + ComunSubmoduloContactos.cuenta_seleccionada);
        // Same source test used throughout: mode 1, or mode 3 with an account above 0, means
        // synced contacts.
        if((ComunSubmoduloContactos.ver_contactos == 1) ||
                ((ComunSubmoduloContactos.ver_contactos == 3) && (ComunSubmoduloContactos.cuenta_seleccionada > 0))) {
            manda_printf.manda_printf(TAG + "PEDIMOS CONTACTOS DORSATIA");
            pedir_contactos_dorsatia();
            // pedir_contactos_dorsatia does its work on its own thread, so this label update runs
            // right away on the caller's thread.
            obtener_ajustar_grupo_seleccionado();
        }
        else{
            manda_printf.manda_printf(TAG+"PEDIMOS CONTACTOS ANDROID");
            // Every other case is the full device list with no search text.
            populateContactList("",mContactList);
        }
    }


    /**
     * Builds a new task for each operation from the credentials, file name and image directory
     * that guardar_informacion stored, plus the current account. The activity is both delegate and
     * context, so results come back to processFinish, actualizar_estado and actualizar_listado.
     */
    SincronizacionTask nuevo_sincronizaciontask(){
        SincronizacionTask sincronizacion = new SincronizacionTask();
        sincronizacion.usuario = ComunSubmoduloContactos.usuario;
        sincronizacion.pin = ComunSubmoduloContactos.pin;
        sincronizacion.bd = ComunSubmoduloContactos.bd;
        sincronizacion.fichero_contactos = ComunSubmoduloContactos.fichcontactos;
        sincronizacion.directorio_imagenes = ComunSubmoduloContactos.directorio_imagenes;
        sincronizacion.delegate = this;
        sincronizacion.contexto = this;
        sincronizacion.cuenta = ComunSubmoduloContactos.cuenta_seleccionada;
        return sincronizacion;
    }

    void eliminar_contacto_servidor(DatosContactos contacto){
        manda_printf.manda_printf(TAG+"eliminar_contacto_servidor contacto:"+contacto.nombre+" "+contacto.apellidos);
        SincronizacionTask sincronizacion = nuevo_sincronizaciontask();
        sincronizacion.presincro = false;
        // Sends the delete operation with the contact's id.
        sincronizacion.execute("eliminar", contacto.id);
    }

    public void pedir_contactos_dorsatia() {
        // If the account is not permitted, the message is shown and the list is redrawn with
        // whatever it holds, and no thread starts.
        boolean permitido = ComunSubmoduloContactos.permitidos_contactos_cuenta(this);
        manda_printf.manda_printf(TAG + "pedir_contactos_dorsatia cuenta_seleccionada=<" + ComunSubmoduloContactos.cuenta_seleccionada + ">   permiso cuenta=<" + permitido + ">");
        if (!permitido) {
            informacion(true, getString(R.string.contactos_no_permitidos));
            refrescar_listado_contactos();
            return;
        }

        // Marks the current account before the worker thread starts.
        adaptar_interfaz();

        // Reading the file and starting the sync run off the UI thread. Each view change is posted
        // back with runOnUiThread.
        Thread hilo = new Thread() {
            public void run() {
                manda_printf.manda_printf(TAG + "pedir_contactos_dorsatia listado_contactos:" + ComunSubmoduloContactos.listado_contactos.size());

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cargando.setVisibility(View.VISIBLE);
                        manda_printf.manda_printf(TAG + "Informacion 6666666");
                        informacion(false, "");
                    }
                });
                // The cached file is parsed only when the shared list is empty, as at start or
                // after cambiar_cuenta_seleccionada has cleared it.
                if (ComunSubmoduloContactos.listado_contactos.size() == 0) {
                    leer_contactos();
                }

                // An empty value under this account's ult_modificado key means there has been no
                // earlier sync.
                String modificado = prlogin.getString(ComunSubmoduloContactos.ult_modificado, "");
                manda_printf.manda_printf(TAG+"ult_modificado lenght "+modificado.length());

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cargando.setVisibility(View.GONE);
                    }
                });

                refrescar_listado_contactos();

                //Sin fecha de ultima modificacion se descarga el listado completo
                if (modificado.length() == 0) {
                    manda_printf.manda_printf(TAG + "PRESINCRONIZACION");

                    // A new list: the one the adapter draws is not emptied off the UI thread
                    ComunSubmoduloContactos.listado_contactos = new ArrayList<DatosContactos>();
                    refrescar_listado_contactos();
                    // Cached images are deleted before a full download.
                    ComunSubmoduloContactos.borrar_directorio_imagenes();
                    // Shared sync flags in ComunSubmoduloContactos, separate from the activity
                    // fields that pedir_contactos checks.
                    ComunSubmoduloContactos.sincronizando = false;
                    ComunSubmoduloContactos.presincronizando = true;

                    final SincronizacionTask hilo = nuevo_sincronizaciontask();
                    hilo.presincro = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshCutomActionBarTitle(getResources().getString(R.string.c_descargando_contactos));
                            cargando.setVisibility(View.VISIBLE);
                            manda_printf.manda_printf(TAG + "Informacion 7777777");
                            informacion(false, "");
                        }
                    });
                    // A full listing with no control string and no group filter.
                    hilo.execute("listar", null, "");
                } else {
                    //No hay presincro
                    mandar_sincronizar();
                }
            }
        };
        hilo.start();
    }


    /* SINCRONIZACION */
    void mandar_sincronizar() {
        manda_printf.manda_printf(TAG+"mandar_sincronizar()");
        refreshCutomActionBarTitle(getResources().getString(R.string.c_sincronizando));

        String ult_modificado = prlogin.getString(ComunSubmoduloContactos.ult_modificado, "");
        String ult_eliminado = prlogin.getString(ComunSubmoduloContactos.ult_eliminado, "");

        manda_printf.manda_printf(TAG + "mandar_sincronizar listado_contactos:" + ComunSubmoduloContactos.listado_contactos.size());

        // The stored timestamp string is turned into a long by pasar_string_timestamp and back
        // into a string for the request.
        if (ult_modificado.length() > 0) {
            long mod = ComunSubmoduloContactos.pasar_string_timestamp(ult_modificado);
            ult_modificado = String.valueOf(mod); //Pasamos el timestamp a un long y luego a un valor string
        }

        if (ult_modificado.length() > 0) {
            long eliminados = ComunSubmoduloContactos.pasar_string_timestamp(ult_eliminado);
            ult_eliminado = String.valueOf(eliminados); //Pasamos el timestamp a un long y luego a un valor string
        }

        manda_printf.manda_printf(TAG + "mandar_sincronizar " + ComunSubmoduloContactos.ult_modificado + ":" + ult_modificado + " " + ComunSubmoduloContactos.ult_eliminado + ":" + ult_eliminado);
        String grupo_seleccionado = obtener_ajustar_grupo_seleccionado();
        ComunSubmoduloContactos.sincronizando = true;


        //Guardamos los valores con los que se hace esta sincronizacion
        SharedPreferences.Editor editor = prlogin.edit();
        // Records the values this sync was sent with under the *_anterior keys of the current
        // account.
        editor.putString(ComunSubmoduloContactos.ult_modificado_anterior, ult_modificado);
        editor.putString(ComunSubmoduloContactos.ult_eliminado_anterior, ult_eliminado);
        editor.apply();

        SincronizacionTask sincronizacion = nuevo_sincronizaciontask();
        sincronizacion.presincro = false;
        sincronizacion.modificado_anterior = ult_modificado;

        // Control string sent with the listing. With the values 123 and 45 it reads
        // "&actualizado=123&eliminados=45".
        String tocontrol = "&actualizado=" + ult_modificado + "&eliminados="+ ult_eliminado; //A mandar como control de la sincronizacion
        // The stored group name goes along as the third argument.
        sincronizacion.execute("listar", tocontrol, grupo_seleccionado);
    }



    /*Leer el fichero de xml con todos los contactos*/
    public void leer_contactos(){
        manda_printf.manda_printf(TAG+"leer_contactos()");
        // Loads the cached contacts file into the shared lists and redraws. It can be called from
        // a worker thread.
        final XMLParserContactos parserContactos = new XMLParserContactos(this);
        try {
            String valor = ComunSubmoduloContactos.leer_listado(this, ComunSubmoduloContactos.fichcontactos);
            manda_printf.manda_printf(TAG+"[EMPIEZA A PARSEAR] valor leido del fichero length "+valor.length()+"   listado_contactos:"+ComunSubmoduloContactos.listado_contactos.size());
            // A parse failure is only logged, and I/O or XML exceptions are only printed. In every
            // case the parser's lists are installed below, whatever they hold.
            boolean parseado = parserContactos.parsea_contactos(valor, true, 1);
            if(!parseado){
                manda_printf.manda_printf(TAG+"Hubo un error al parsear el documento");
            }
        } catch (IOException | XmlPullParserException e) {
            e.printStackTrace();
        }


        //Actualizamos el listado de contactos
        ComunSubmoduloContactos.listado_grupos.clear();
        // The old list object is emptied, then replaced by the parser's list.
        ComunSubmoduloContactos.listado_contactos.clear();

        ComunSubmoduloContactos.listado_contactos = parserContactos.listado;
        ComunSubmoduloContactos.listado_grupos = parserContactos.listado_grupos;
        // This count feeds the "all contacts (n)" row of the group picker.
        ComunSubmoduloContactos.total_ncontactos = ComunSubmoduloContactos.listado_contactos.size();
        manda_printf.manda_printf(TAG+"[TERMINA DE PARSEAR] listado_contactos despues de parsear:"+ComunSubmoduloContactos.listado_contactos.size()+" listado grupos:"+ComunSubmoduloContactos.listado_grupos.size());

        refrescar_listado_contactos();
    }

    @Override
    public void processFinish(final String output, final String operacion) {
        manda_printf.manda_printf(TAG+"processFinish output:"+output.length()+" operacion "+operacion);
        // Handles three operations: no connection and other errors each show a toast, and a
        // finished listing shows its time. Any other operation is ignored. All three stop the
        // progress bar.
        if(operacion.equalsIgnoreCase("sin_conexion")) {
            manda_printf.manda_printf(TAG+"No hay conexion a internet 1");
            Toast.makeText(this, getString(R.string.sin_conexion), Toast.LENGTH_LONG).show();
            cargando.setVisibility(View.GONE);
        }
        else if(operacion.equalsIgnoreCase("otro_error")){
            manda_printf.manda_printf(TAG+"Ocurrio algun error");
            Toast.makeText(this, getString(R.string.no_se_completo_operacion), Toast.LENGTH_LONG).show();
            cargando.setVisibility(View.GONE);
        }
        else if(operacion.equalsIgnoreCase("listar")){

            manda_printf.manda_printf(TAG+"operacion listar");
            Date fecha = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy , HH:mm:ss", Locale.getDefault());

            // The title shows the completion time, formatted "dd-MM-yyyy , HH:mm:ss" in the device
            // locale.
            String ultima_actualizacion =  getResources().getString(R.string.ultima_actualizacion)+" : "+sdf.format(fecha);
            refreshCutomActionBarTitle(ultima_actualizacion);
            cargando.setVisibility(View.GONE);
        }
    }


    //Actualizar el estado de la actividad de listados de contactos
    @Override
    public void actualizar_estado(final String estado, final int cuenta){
        manda_printf.manda_printf(TAG+"actualizar estado estado:"+estado+" de la cuenta "+cuenta);
        // Status text from the sync is shown as the title on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshCutomActionBarTitle(estado);
            }
        });

    }

    @Override
    public void actualizar_listado(final ArrayList<DatosContactos> listado, final ArrayList<Grupo> listado_grupos, final int cuenta){
        manda_printf.manda_printf(TAG+"actualizar_listado size:"+listado.size()+ " cuenta:"+cuenta+" actual:"+ComunSubmoduloContactos.cuenta_seleccionada);

        // Results for an account other than the one now selected are dropped, so switching
        // accounts during a sync never shows the other account's contacts.
        if(ComunSubmoduloContactos.cuenta_seleccionada==cuenta){
            manda_printf.manda_printf(TAG+"PASAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA 111111111111111111111111111111111");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    manda_printf.manda_printf(TAG+"PASAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA 22222222222222222222222222222222");
                    // The shared lists are replaced on the UI thread, then sorted, filtered and
                    // drawn by refrescar_listado_contactos.
                    ComunSubmoduloContactos.listado_contactos = listado;
                    ComunSubmoduloContactos.listado_grupos = listado_grupos;
                    refrescar_listado_contactos();
                    cargando.setVisibility(View.GONE);

                }
            });
        }
    }

    @Override
    public void mostrar_toast(final String mensaje){
        // Shows the message immediately, with no hop to the UI thread.
        Toast.makeText(this, mensaje, Toast.LENGTH_SHORT).show();
    }


    /**
     * Receives the digits-only number, with a leading "+" already turned into "00".
     */
    protected abstract void llamar(final String numero);


    /* Buscar los teléfonos de un contacto android y mostrarlos en el menú contextual */

       void abrir_contacto_android(int posicion){
        // In device mode both populateContactList paths store the contact id in DatosContactos.id,
        // so this queries that contact's phone rows.
        String contactoID = cAdapter.getItem(posicion).id;
        String[] selectionArgs = new String[] {contactoID};
        Cursor cur = getContentResolver().query(CommonDataKinds.Phone.CONTENT_URI, null, CommonDataKinds.Phone.CONTACT_ID + " = ?", selectionArgs, null);

        if (cur == null) {
            manda_printf.manda_printf(TAG + "el cursor es nulo");
            return;
        }
        int columnaTelefono = cur.getColumnIndex(CommonDataKinds.Phone.NUMBER);
        String nombre_tipo, numero;

        // A contact with no phones gets a toast and no menu.
        if(cur.getCount() == 0){
            Toast.makeText(this, getString(R.string.c_sin_telefonos), Toast.LENGTH_SHORT).show();
        }
        else {

            // The shared list is reused, so it is emptied before this contact's numbers are added.
            if(list.size()>0)
                list.clear(); //Lo vaciamos para volver a cargar los números del contacto
            while (cur.moveToNext()) {
                boolean repe = false; //Para no mostrar números repetidos
                int tipo = cur.getColumnIndex(CommonDataKinds.Phone.TYPE);
                // Custom types use the phone's own label. Other types use the system label for the
                // type code.
                if (cur.getInt(tipo) == CommonDataKinds.Phone.TYPE_CUSTOM)
                    nombre_tipo = cur.getString(cur.getColumnIndex(CommonDataKinds.Phone.LABEL));
                else
                    nombre_tipo = CommonDataKinds.Phone.getTypeLabel(this.getResources(), cur.getInt(tipo), "").toString();

                if (nombre_tipo == null) {
                    nombre_tipo = getResources().getString(R.string.c_tipo_especial_otro);
                }

                // Labels longer than 15 characters keep their first 12 characters plus "...".
                // "Teléfono de la oficina" becomes "Teléfono de ...".
                if (nombre_tipo.length() > 15) {
                    nombre_tipo = nombre_tipo.subSequence(0, 12).toString();
                    nombre_tipo = nombre_tipo + "...";
                }

                numero = cur.getString(columnaTelefono);

                // A number is skipped when its digits match the digits of an entry already in the
                // list, so "600 11 22" and "600-11-22" appear once.
                for (int y = 0; y < list.size(); y++) {
                    String numero_lista = list.get(y);
                    numero_lista = numero_lista.replaceAll("\\D", "");//choose all non-digits and remove them from the phone number
                    manda_printf.manda_printf(TAG+"numero_lista "+numero_lista+"  numero "+numero.replaceAll("\\D", ""));
                    if (numero_lista.equalsIgnoreCase(numero.replaceAll("\\D", "")))
                    {
                        manda_printf.manda_printf(TAG+"REPETIDOOO");
                        repe = true;
                    }

                }

                if (!repe) {
                    list.add("(" + nombre_tipo + ") \t" + numero); //El tabulador separa el tipo del número, se usa en onContextItemSelected
                }

            }
            cur.close();


            // Opens the registered context menu, which builds its entries from list because the
            // tap set pincha_contactos.
            openContextMenu(mContactList);
        }

    }

    public int obtener_cuenta_seleccionada() {
        return ComunSubmoduloContactos.cuenta_seleccionada;
    }


    /**
     * Changes the synced account without reloading. Emptying the shared list makes the next
     * pedir_contactos_dorsatia parse that account's file again. The value is saved only in
     * onDestroy.
     */
    public void cambiar_cuenta_seleccionada(int cuenta) {
        manda_printf.manda_printf(TAG+"cambiar_cuenta_seleccionada(cuenta:"+cuenta+")");
        ComunSubmoduloContactos.cuenta_seleccionada = cuenta;
        ComunSubmoduloContactos.listado_contactos.clear();

        panel_grupos.setVisibility(android.view.View.VISIBLE);
        panel_cuentas.setVisibility(android.view.View.VISIBLE);
        android_separador.setVisibility(LinearLayout.VISIBLE);
        android_sel.setVisibility(View.INVISIBLE);
        cuenta1_sel.setVisibility(View.INVISIBLE);
        cuenta2_sel.setVisibility(View.INVISIBLE);
        cuenta3_sel.setVisibility(View.INVISIBLE);

        // The letter index belongs to the device list, so it is hidden when switching accounts.
        ocultarIndex();

        // Account 0 leaves every marker hidden here.
        if(ComunSubmoduloContactos.cuenta_seleccionada == 1)
            cuenta1_sel.setVisibility(android.view.View.VISIBLE);
        else if(ComunSubmoduloContactos.cuenta_seleccionada == 2)
            cuenta2_sel.setVisibility(android.view.View.VISIBLE);
        else if(ComunSubmoduloContactos.cuenta_seleccionada == 3)
            cuenta3_sel.setVisibility(android.view.View.VISIBLE);
    }

    /* Obtener el grupo seleccionado y mostrarlo en el panel de grupos */
    String obtener_ajustar_grupo_seleccionado() {

        // Returns the current account's stored group, or "" for none. The panel label follows it.
        // Any exception is printed and "" is returned.
        String grupo_seleccionado_en_cuenta_seleccionada = "";
        try {
            grupo_seleccionado_en_cuenta_seleccionada = prlogin.getString(ComunSubmoduloContactos.grupo_seleccionado, "");

            if (grupo_seleccionado_en_cuenta_seleccionada.length() == 0) {
                panel_grupos.setText(R.string.todos_los_contactos);
            } else {
                // The group name is inserted into the "grupo" format string.
                panel_grupos.setText(getString(R.string.grupo, grupo_seleccionado_en_cuenta_seleccionada));
            }
        }catch(Exception e){e.printStackTrace();}

        return grupo_seleccionado_en_cuenta_seleccionada;
    }


     /**
      * Resets every marker and marks the synced account before a sync. The device marker always
      * stays hidden.
      */
     void adaptar_interfaz(){
        android_sel.setVisibility(View.INVISIBLE);
        android_separador.setVisibility(LinearLayout.VISIBLE);
        android_sel.setVisibility(View.INVISIBLE);
        cuenta1_sel.setVisibility(View.INVISIBLE);
        cuenta2_sel.setVisibility(View.INVISIBLE);
        cuenta3_sel.setVisibility(View.INVISIBLE);

        if(ComunSubmoduloContactos.cuenta_seleccionada == 1) {
            cuenta1_sel.setVisibility(android.view.View.VISIBLE);
        }
        else if(ComunSubmoduloContactos.cuenta_seleccionada == 2)
            cuenta2_sel.setVisibility(android.view.View.VISIBLE);
        else if(ComunSubmoduloContactos.cuenta_seleccionada == 3)
            cuenta3_sel.setVisibility(android.view.View.VISIBLE);
    }


    /**
     * Stores the app name in the shared state. The name, compared ignoring case, decides where the
     * status title lives: "voip" and "llamada" use a custom action bar view, and any other name
     * uses the layout's estado view. Until this runs, estado is null.
     */
    public void anadir_nombre_app(String nombre_app){
        ComunSubmoduloContactos.app=nombre_app;//Ponemos la app en ComunSubmodulo para que el valor sea compartido
        app = ComunSubmoduloContactos.app;
        if(app.equalsIgnoreCase("voip") || app.equalsIgnoreCase("llamada")){
             createCustomActionBarTitle();
        }else {

            estado = findViewById(R.id.estado);
            estado.setVisibility(View.VISIBLE);

        }

    }





    //Index
    private void displayIndex() {
        // Rebuilds the side index from mapIndex in insertion order. It must run after mapIndex is
        // filled.
        LinearLayout indexLayout = findViewById(R.id.side_index);
        float density = getResources().getDisplayMetrics().density;

        indexLayout.setVisibility(View.VISIBLE);
        TextView textView;
        List<String> indexList = new ArrayList<String>(mapIndex.keySet());
        int numero_indexes = indexList.size();
        indexLayout.removeAllViews();

        for (String index : indexList) {
            textView = (TextView) getLayoutInflater().inflate(R.layout.side_index_item, null);
            textView.setText(index);


            /*Si hay mas de 2 indices, cada carácter se reparte la altura disponible*/
            if(numero_indexes>2)
                textView.setLayoutParams(new LinearLayout.LayoutParams((int) (30 * density), LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
            else
                textView.setLayoutParams(new LinearLayout.LayoutParams((int) (30 * density), (int) (50 * density)));

            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    manda_printf.manda_printf(TAG+"Hizo click");
                    TextView selectedIndex = (TextView) view;
                    // Jumps the list to the first position stored for that letter.
                    mContactList.setSelection(mapIndex.get(selectedIndex.getText().toString()));
                }
            });
            indexLayout.addView(textView);
        }
    }

    private void ocultarIndex() {
        LinearLayout indexLayout = findViewById(R.id.side_index);
        // INVISIBLE keeps the index's space in the layout, while displayIndex makes it visible
        // again.
        indexLayout.setVisibility(View.INVISIBLE);
    }


    /**
     * Receives a serialized contact to edit, or null to create one.
     */
    public abstract void abrir_detalle(String datos_contacto);
    /**
     * Receives the account number stored by guardar_informacion.
     */
    public abstract void abrir_ajustes(int cuenta);
}
