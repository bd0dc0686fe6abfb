/*
 * Collects the view and menu item ids of the contacts screens under names of their own, grouped by
 * the layout that holds them: the contact list with its phone dialog, the list row, and the
 * contact editor with its pickers. Several names share one id, so the layout a view is found in
 * decides which view is meant.
 */
package common;

import es.dorsatia.llamada.R;

/**
 * View and menu item ids of the contacts screens.
 */
public final class IdRes {

    // Contact list (lista_contactos) and its phone dialog
    public static final int letterBar = R.id.side_index;
    public static final int contactList = R.id.contactList;
    public static final int phoneDialogRoot = R.id.dialogo_telefonos;
    public static final int editButton = R.id.editar;
    public static final int phoneScroll = R.id.scrollView;
    public static final int phoneList = R.id.listado_telefonos;
    public static final int dialogTitle = R.id.titulo_dialogo;
    public static final int androidContactsButton = R.id.android;
    /**
     * The four selection views pair account zero, the phone's own contacts under the android id,
     * with accounts one to three.
     */
    public static final int accountZeroView = R.id.android_seleccion;
    public static final int accountOneView = R.id.cuenta_1_seleccion;
    public static final int accountTwoView = R.id.cuenta_2_seleccion;
    public static final int accountThreeView = R.id.cuenta_3_seleccion;
    public static final int accountsSeparator = R.id.separador_android;
    public static final int groupLabel = R.id.panel_grupos;
    public static final int accountsPanel = R.id.cuentas;
    public static final int androidPanel = R.id.contenedor_android;
    public static final int accountOnePanel = R.id.contenedor_cuenta1;
    public static final int accountTwoPanel = R.id.contenedor_cuenta2;
    public static final int accountThreePanel = R.id.contenedor_cuenta3;
    public static final int progressBar = R.id.cargando;
    public static final int infoLayout = R.id.velo;
    public static final int infoText = R.id.informacion;
    public static final int optionalView = R.id.lineas;
    public static final int settingsButton = R.id.abrir_ajustes;
    public static final int listSeparator = R.id.separador2;
    public static final int groupsSeparator = R.id.separador;
    public static final int titleText = R.id.estado;
    public static final int searchMenuItem = R.id.buscar_contacto;
    public static final int newContactItem = R.id.nuevo_contacto;
    public static final int syncItem = R.id.sincronizar;
    public static final int resetItem = R.id.resetear;
    public static final int settingsItem = R.id.ajustes_contactos;

    // List row (contacto)
    public static final int contactName = R.id.nombre;
    public static final int contactPhoto = R.id.foto;
    public static final int sectionHeader = R.id.section;

    // Contact editor (detalle_contacto) and its pickers
    public static final int infoProvince = R.id.texto_provincia;
    /**
     * Same id as contactPhoto; findViewById on the inflated editor or row decides which image view
     * is meant.
     */
    public static final int infoImage = R.id.foto;
    public static final int groupButton = R.id.ver_grupos;
    public static final int groupsLabel = R.id.listado_grupos;
    public static final int photoButton = R.id.cargar_imagen;
    public static final int detailsSection = R.id.direccion;
    public static final int extrasSection = R.id.datos_adicionales;
    public static final int detailsToggle = R.id.mostrar_direccion;
    public static final int extrasToggle = R.id.mostrar_adicionales;
    public static final int notes = R.id.nota;
    /**
     * Same id as contactName, and notes, photoButton and the other editor ids are found only
     * within the detalle_contacto layout.
     */
    public static final int textName = R.id.nombre;
    public static final int textSurname = R.id.apellidos;
    public static final int emailsLayout = R.id.listado_emails;
    /**
     * Same id as phoneList, and scroll below is the same id as phoneScroll; each is looked up
     * within its own inflated layout.
     */
    public static final int phonesLayout = R.id.listado_telefonos;
    public static final int extrasLayout = R.id.listado_extras;
    public static final int infoAddress = R.id.domicilio;
    public static final int infoCity = R.id.poblacion;
    public static final int infoZip = R.id.cp;
    public static final int infoCountry = R.id.pais;
    public static final int infoOrganization = R.id.organizacion;
    public static final int infoJobTitle = R.id.puesto;
    public static final int pickerRoot = R.id.root;
    public static final int closeButton = R.id.cancelar;
    public static final int saveButton = R.id.aceptar;
    public static final int linearTags = R.id.lista_etiquetas;
    public static final int customTagLayout = R.id.etiqueta_personalizada;
    public static final int customTagField = R.id.valor_personalizado;
    public static final int linearGroups = R.id.lista_grupos;
    public static final int scroll = R.id.scrollView;
    public static final int provinceLayout = R.id.listado_provincias;
    /**
     * action_save has the same menu id as newContactItem, so code that switches on ids cannot tell
     * these two apart by id alone.
     */
    public static final int action_save = R.id.nuevo_contacto;
    public static final int action_delete = R.id.elimina_contacto;
}
