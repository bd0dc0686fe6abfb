package es.dorsatia.android_ayuda;

/**
 * Natives of the app's library libllamada (System.loadLibrary("llamada")): logging, the debug
 * limit and the support challenge.
 */
public class manda_printfJNI {
    public final static native void manda_printf(String texto);
    public final static native void manda_info(String texto);
    public final static native String dame_nonce();
    public final static native int comprueba_respuesta(String nonce, String clave);
    public final static native void escribe_limite_debug(int limite);
    public final static native int lee_limite_debug();
    public final static native void registra_mac(String mac);
    public final static native void fich_log_debug_set(String fichero);
}
