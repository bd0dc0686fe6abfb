/*
 * Static facade over the manda_printfJNI native bindings. Each method passes its argument straight
 * through and returns the native result.
 */
package app.log;

import es.dorsatia.android_ayuda.manda_printfJNI;

public class NativeLog {


	/**
	 * SupportActivity accepts the typed code only when this returns 1.
	 */
	public static int checkResponse(String nonce, String inputCode) {
		return manda_printfJNI.comprueba_respuesta(nonce, inputCode);
	}

	public static String generateNonce() {
		return manda_printfJNI.dame_nonce();
	}

	public static void setDebugLimit(int limit) {
		manda_printfJNI.escribe_limite_debug(limit);
	}

	public static int getDebugLimit() {
		return manda_printfJNI.lee_limite_debug();
	}

	public static void logInfo(String info) {
		manda_printfJNI.manda_info(info);
	}

	public static void printLog(String log) {
		manda_printfJNI.manda_printf(log);
	}

	/**
	 * Alias of printLog with identical output.
	 */
	public static void log(String log) {
		printLog(log);
	}

	public static void registerMac(String mac){
		manda_printfJNI.registra_mac(mac);
	}

	public static void setDebugLogFile(String FilePath){
		manda_printfJNI.fich_log_debug_set(FilePath);
	}

	
}
