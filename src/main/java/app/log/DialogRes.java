package app.log;

/**
 * Holds a layout id and a menu id as public static constants.
 */
public final class DialogRes {

    public static final int dialogLayoutId = 2131558408;
    public static final int supportMenu = es.dorsatia.llamada.R.menu.menu_soporte;
}
