package contactos.dorsatia.es.android_contactos;

import java.util.ArrayList;

/**
 * Callbacks a task uses to report a final result, per-account status, toast text, and loaded lists
 * of contacts and groups.
 */
public interface AsyncResponse {
    public void processFinish(String resultado, String informacion);
    public void actualizar_estado(String estado, int cuenta);
    public void mostrar_toast(String toast);
    public void actualizar_listado(ArrayList<DatosContactos> contactos_temp, ArrayList<Grupo> grupos_temp, int cuenta);
}
