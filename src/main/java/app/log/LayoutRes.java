package app.log;

import es.dorsatia.llamada.R;

/**
 * Layout resource ids used by the classes of this package.
 */
public final class LayoutRes {

    public static final int preRegistration = R.layout.preregistro;
    public static final int supportLayout = R.layout.soporte_tecnico;
    public static final int ratingDialog = R.layout.dialogo_valoracion;
}
