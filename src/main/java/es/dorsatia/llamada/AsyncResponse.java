/*
 * Callback pair that hands back a success flag and a message.
 */
package es.dorsatia.llamada;

public interface AsyncResponse 
{
	void resultado_identificador(boolean correcto,String mensaje);
	void mandar_resultado(boolean correcto,String mensaje);
}
