/*
 * Holds, as int constants, the R.string ids that the contact list and the contact editor show, so
 * each screen refers to a text by one name here. Several ids appear twice under two names, one in
 * each group, so editing such a resource changes the text on both screens.
 */
package common;

import es.dorsatia.llamada.R;

/**
 * String resource ids of the contacts screens.
 */
public final class StringRes {

    // Contact list
    public static final int allGroups = R.string.todos_los_contactos;
    /**
     * Like the rest of the list group, these names differ from the editor group below, which uses
     * its own names for some of the same ids.
     */
    public static final int groupFormat = R.string.grupo;
    public static final int invalidNumber = R.string.c_telefono_mal;
    public static final int noContacts = R.string.c_no_hay_contactos;
    public static final int noPermission = R.string.contactos_no_permitidos;
    public static final int syncingMessage = R.string.c_sincronizando;
    public static final int loadingMessage = R.string.c_descargando_contactos;
    public static final int phoneContacts = R.string.c_android;
    public static final int noPhones = R.string.c_sin_telefonos;
    public static final int editLabel = R.string.c_editar_contacto;
    public static final int deleteLabel = R.string.c_eliminar_contacto;
    public static final int deleteConfirmPrefix = R.string.c_confirme_eliminacion;
    /**
     * Same id as Eliminar in the editor group, and deleteConfirmPrefix shares
     * c_confirme_eliminacion with EliminarContacto.
     */
    public static final int deleteTitle = R.string.c_eliminar;
    /**
     * confirmLabel and cancelLabel carry the same ids as StringSi and StringNo, so both screens'
     * dialog buttons read alike.
     */
    public static final int confirmLabel = R.string.c_aceptar;
    public static final int cancelLabel = R.string.c_cancelar;
    /**
     * Same id as ErrorNetwork below.
     */
    public static final int noConnection = R.string.sin_conexion;
    public static final int errorMessage = R.string.no_se_completo_operacion;
    public static final int syncDoneFormat = R.string.ultima_actualizacion;
    public static final int defaultPhoneLabel = R.string.c_tipo_especial_otro;
    /**
     * Not the same id as StringNoGroups, which points at c_sin_grupos.
     */
    public static final int noGroups = R.string.sin_grupos;
    public static final int noName = R.string.sin_nombre;
    public static final int noContactsInGroup = R.string.c_no_hay_contactos_grupo;
    public static final int downloadingImage = R.string.c_descargando_imagen;
    public static final int readingContacts = R.string.leyendo_contactos;
    public static final int downloadingImages = R.string.c_descargando_imagenes;
    public static final int uploadingPhoto = R.string.subiendo_imagen;

    // Contact editor
    public static final int AgregarFoto = R.string.c_examinar;
    /**
     * Editor names kept as they stand; renaming one means renaming every use of it.
     */
    public static final int StringRemoveImage = R.string.c_eliminar_foto;
    public static final int Eliminar = R.string.c_eliminar;
    public static final int EliminarContacto = R.string.c_confirme_eliminacion;
    public static final int StringSi = R.string.c_aceptar;
    public static final int StringNo = R.string.c_cancelar;
    public static final int MessageEliminando = R.string.c_eliminando_contacto;
    public static final int MessageInsertando = R.string.c_anadiendo_contacto;
    public static final int MessageModificando = R.string.c_actualizando_contacto;
    public static final int PlaceHolderProvincia = R.string.c_sin_provincia;
    public static final int StringNoGroups = R.string.c_sin_grupos;
    public static final int StringButtonSelectGroup = R.string.c_anadir_grupo;
    public static final int StringButtonGroupsSelected = R.string.c_cambiar_grupos;
    public static final int TituloEditContacto = R.string.c_datos_contacto;
    public static final int TituloAddContacto = R.string.c_nuevo_contacto;
    public static final int HintNombreExtra = R.string.c_nombre_extra;
    public static final int HintValorExtra = R.string.c_valor_extra;
    public static final int HintTelefono = R.string.c_numero_telefono;
    public static final int HintDireccion = R.string.c_email;
    public static final int ErrorNetwork = R.string.sin_conexion;
    public static final int ErrorServer = R.string.c_no_pudo_enviar_peticion;
}
