/*
 * Exposes the dark and light theme style ids as constants.
 */
package app.log;

import es.dorsatia.llamada.R;

public final class TextRes {

    public static final int darkTheme = R.style.Tema_Dark_simple;
    public static final int lightTheme = R.style.Tema_Light_simple;
}
