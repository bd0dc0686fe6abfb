/*
 * Names the drawables of the contacts screens. Each name maps to one of the app's drawables,
 * except the two delete icons, which map to the platform's alert icon.
 */
package common;

import es.dorsatia.llamada.R;

/**
 * Drawable resource ids of the contacts screens.
 */
public final class DrawableRes {

    public static final int defaultContact = R.drawable.c_sin_imagen_light;
    public static final int defaultContactDark = R.drawable.c_sin_imagen;
    /**
     * These two names repeat defaultContact and defaultContactDark, so changing one of a pair
     * leaves the other as it was.
     */
    public static final int img_perfil_no_foto = R.drawable.c_sin_imagen_light;
    public static final int img_perfil_no_foto_logo_voip = R.drawable.c_sin_imagen;
    public static final int icon_extra = R.drawable.c_extra;
    public static final int icon_remove = R.drawable.c_borrar;
    public static final int icon_phone = R.drawable.c_telefono;
    public static final int icon_address = R.drawable.c_email;
    public static final int icon_dropdown = R.drawable.c_flecha_selector;
    public static final int icon_arrow_down = R.drawable.c_contraer;
    public static final int icon_arrow_up = R.drawable.c_expandir;
    /**
     * Both delete icons are the same platform alert icon, whatever the theme.
     */
    public static final int icon_delete_dark = android.R.drawable.ic_dialog_alert;
    public static final int icon_delete_light = android.R.drawable.ic_dialog_alert;
}
