package common;

import es.dorsatia.llamada.R;

/**
 * Menu resource ids of the contacts screens.
 */
public final class MenuIds {

    public static final int contacto_menu = R.menu.c_menu_sincro;
    public static final int grupomenu = R.menu.c_menu;
    public static final int context_menu = R.menu.c_telefonos;
    public static final int edit = R.menu.vista_edicion;
}
