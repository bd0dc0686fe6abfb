/*
 * Gives the app.log classes named constants for string resources: the support title, the on and
 * off states of the debug options, the update and rating dialogs, and the EULA dialog. Each
 * constant is only an id, and the text is looked up from resources when it is used.
 */
package app.log;

import es.dorsatia.llamada.R;

/**
 * String resource ids used by the classes of this package.
 */
public final class StringRes {

    /**
     * Renaming or removing a resource breaks the build at its line here, while the call sites keep
     * using these names.
     */
    public static final int emptyCode = R.string.codigo_vacio;
    public static final int advancedOptions = R.string.opciones_avanzadas;
    public static final int disabled = R.string.desactivadas;
    public static final int enabled = R.string.activadas;
    public static final int hiddenOptions = R.string.opciones_ocultas;
    public static final int configSent = R.string.configuracion_enviada;
    public static final int debugging = R.string.depuracion;
    public static final int started = R.string.activada;
    public static final int wrongCode = R.string.clave_incorrecta;
    public static final int copied = R.string.copiado;
    public static final int supportTitle = R.string.soporte_tecnico;
    public static final int updateCheckboxLabel = R.string.no_volver_a_mostrar;
    public static final int updateMessageFormat = R.string.nueva_version;
    public static final int updateButton = R.string.actualizar;
    public static final int updateCloseButton = R.string.cancelar;
    public static final int ratingMessagePrefix = R.string.valoracion_inicio;
    public static final int ratingMessageSuffix = R.string.valoracion_fin;
    public static final int eulaTitle = R.string.atencion;
    public static final int eulaMessage = R.string.eula_texto;
    public static final int eulaAcceptButton = R.string.eula_accept;
    public static final int eulaDeclineButton = R.string.eula_refuse;
    public static final int eulaTermsLink = R.string.eula_ver;
}
