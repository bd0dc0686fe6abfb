/*
 * Names the layout resources of the contacts screens: the contact list and its side index items,
 * the phone dialog, a list row, the contact editor, and its label, group and province pickers.
 */
package common;

import es.dorsatia.llamada.R;

/**
 * Layout resource ids of the contacts screens.
 */
public final class LayoutIds {

    public static final int activity_layout = R.layout.lista_contactos;
    public static final int letter_item_layout = R.layout.side_index_item;
    public static final int contact_dialog_layout = R.layout.dialogo_telefonos;
    public static final int contactListItem = R.layout.contacto;
    public static final int add_edit_contact = R.layout.detalle_contacto;
    public static final int popup_labels = R.layout.selector_etiquetas;
    public static final int popup_groups = R.layout.selector_grupos;
    public static final int popup_provinces = R.layout.selector_provincias;
}
