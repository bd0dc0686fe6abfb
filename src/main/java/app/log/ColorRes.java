/*
 * Exposes one color resource id, used for text, as a constant.
 */
package app.log;

import es.dorsatia.llamada.R;

public final class ColorRes {

    public static final int textColor = R.color.texto;
}
