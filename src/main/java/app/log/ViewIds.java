/*
 * Maps the names used by the app.log classes to view and menu item ids: the registration and
 * code-check screen, the info, debug and send-configuration menu items, and the rating dialog's
 * views.
 */
package app.log;

import es.dorsatia.llamada.R;

/**
 * View and menu item ids used by the classes of this package.
 */
public final class ViewIds {

    public static final int registrationButton = R.id.es_cliente;
    public static final int signUpButton = R.id.no_cliente;
    public static final int codeInput = R.id.numero_clave;
    public static final int nonceText = R.id.numero_id;
    public static final int checkButton = R.id.ok;
    public static final int copyButton = R.id.copiar;
    public static final int appInfoItem = R.id.mostrar_mac;
    /**
     * Ids and strings live apart in R, so this id and StringRes.advancedOptions share a resource
     * name without clashing.
     */
    public static final int debugItem = R.id.opciones_avanzadas;
    public static final int sendConfigItem = R.id.mandar_configuracion;
    public static final int ratingAppName = R.id.valoracion_app;
    public static final int ratingIcon = R.id.valoracion_icono;
    public static final int ratingMessage = R.id.valoracion_mensaje;
    public static final int ratingLaterButton = R.id.valoracion_mas_tarde;
    public static final int ratingRateButton = R.id.valoracion_valorar;
    public static final int ratingNeverButton = R.id.valoracion_nunca;
}
