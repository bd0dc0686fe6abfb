/*
 * Forwards each call unchanged to the same-named native method of manda_printfJNI and returns its
 * result, so the native library has to be loaded before the first call.
 */
package es.dorsatia.android_ayuda;

/**
 * Wrapper over manda_printfJNI used by the older classes.
 */
public class manda_printf {
    public static void manda_printf(String texto) {
        manda_printfJNI.manda_printf(texto);
    }

    public static String dame_nonce() {
        return manda_printfJNI.dame_nonce();
    }

    public static int comprueba_respuesta(String nonce, String clave) {
        return manda_printfJNI.comprueba_respuesta(nonce, clave);
    }

    public static void registra_mac(String mac) {
        manda_printfJNI.registra_mac(mac);
    }

    public static int lee_limite_debug() {
        return manda_printfJNI.lee_limite_debug();
    }
}
