/*
 * Lets the history list hand an opened record or a number to dial back to its host.
 */
package es.dorsatia.historial;

public interface AsyncResponse {
    void abrir_detalle(DatosHistorial mi_hist);
    void realizar_llamada(String numero);
}
