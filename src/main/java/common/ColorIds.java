package common;

import es.dorsatia.llamada.R;

/**
 * Color resource ids of the contacts screens.
 */
public final class ColorIds {

    public static final int highlight = R.color.principal;
    public static final int sectionHeaderBackground = R.color.principal;
    public static final int PlaceHolder = android.R.color.darker_gray;
}
