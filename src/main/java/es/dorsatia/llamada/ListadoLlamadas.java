package es.dorsatia.llamada;

import contactos.dorsatia.es.android_contactos.AesCipher;
import es.dorsatia.android_ayuda.manda_printf;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Map from name to count, holding at most maximo_elementos entries. It is stored on disk with one
 * encrypted line per entry.
 */
class ListadoLlamadas {
    Map<String, Integer> elementos;
    static String TAG = "\n[ListadoLlamadas] ";
    private int maximo_elementos = 50;
    private int minimo_valor;
    private String minimo_clave;

    ListadoLlamadas(int maximo) {
        this.elementos = new HashMap<>();
        maximo_elementos = maximo;
    }

    /**
     * This constructor keeps the default limit of 50. Each line is decrypted on its own with
     * Comun.password and must read "name<TAB>count".
     */
    ListadoLlamadas(String nombre_fichero_numeros) {
        String texto="";
        manda_printf.manda_printf(TAG +"ListadoLlamadas(fichero:<"+nombre_fichero_numeros+">)");
        this.elementos = new HashMap<>();

        AesCipher crypto = new AesCipher();

        try {
            FileInputStream fs = new FileInputStream(nombre_fichero_numeros);
            InputStreamReader inpr= new InputStreamReader(fs);
            char [] buffer = new char[fs.available()];
            int leidos = inpr.read(buffer);
            manda_printf.manda_printf(TAG +"Leyo "+leidos+" caracteres");
            texto=new String(buffer);

            inpr.close();
            fs.close();

            // An empty file leaves the map empty.
            if(texto.length()>0) {
                String [] lineas=texto.split("\n");
                for(String linea:lineas) {
                    String decrypt = crypto.decrypt(Comun.password, linea);
                    String [] elementos = decrypt.split("\t");
                    this.elementos.put(elementos[0] , Integer.valueOf(elementos[1]));
                }
            }


        } catch (Exception ex){
            ex.printStackTrace();
            return;
        }

        mostrar_elementos();

    }

    /**
     * With equal counts, the first one in HashMap iteration order wins, and that order is
     * unspecified. An empty map leaves the previous minimum untouched.
     */
    private void obtener_minimo() {
        int i=0;
        for(Map.Entry<String, Integer> entry : this.elementos.entrySet()) {
            if(i==0) {
                minimo_valor=entry.getValue();
                minimo_clave=entry.getKey();
            } else {
                if(entry.getValue()<minimo_valor) {
                    minimo_valor=entry.getValue();
                    minimo_clave=entry.getKey();
                }
            }
            i++;
        }
    }

    void anadir_elemento(String nombre, Integer cuantos) {
        if (this.elementos.containsKey(nombre)) {
            this.elementos.put(nombre, this.elementos.get(nombre) + 1);
        } else {
            if (this.elementos.size() < maximo_elementos) {
                this.elementos.put(nombre, cuantos);
            } else {
                //Hay que quitar el menor para hacer sitio
                obtener_minimo();
                // When the map is full, a new name gets in only if its count is strictly higher
                // than the current minimum. For example, with max 2 and {A=1, B=3}, adding C with
                // 2 replaces A, while adding it with 1 drops it.
                if(minimo_valor<cuantos) {
                    // Liberamos el minimo y ponemos el nuevo
                    this.elementos.remove(minimo_clave);
                    this.elementos.put(nombre, cuantos);
                }
            }
        }
    }

    private void mostrar_elementos(){
        String texto="";
        for (Map.Entry mapElement : this.elementos.entrySet()) {
            texto+="<"+mapElement.getKey().toString()+ " = " + mapElement.getValue()+">";
        }
        manda_printf.manda_printf(TAG + "mostrar_elementos() "+texto);

    }

    /**
     * Names are joined with '_' in HashMap order. {A, B} can give "A_B" or "B_A", and an empty map
     * gives "".
     */
    String obtener_version_enviar() {
        String cadena="";

        int i=0;
        for (Map.Entry mapElement : this.elementos.entrySet()) {
            if(i==0) {
                cadena=mapElement.getKey().toString();
            } else {
                cadena+="_"+mapElement.getKey().toString();
            }
            i++;
        }

        return(cadena);
    }

    void guardar_fichero(String nombre_fichero_numeros) {
        //Borramos el fichero
        File archivo=new File(nombre_fichero_numeros);
        if(!archivo.delete())
            manda_printf.manda_printf(TAG +"hubo un error al borrar el fichero");

        AesCipher crypto = new AesCipher();

        try {
            // Append mode depends on the delete above having removed the old file. Otherwise the
            // new lines are added after the old ones.
            FileOutputStream fs = new FileOutputStream(nombre_fichero_numeros, true);
            for (Map.Entry mapElement : this.elementos.entrySet()) {
                String linea=mapElement.getKey().toString()+"\t"+mapElement.getValue();
                String encrypt = crypto.encrypt(Comun.password,linea);
                fs.write((encrypt+"\n").getBytes());
            }
            fs.close();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    void eliminar_todo() {
        if(elementos!=null) {
            elementos.clear();
        }

    }

}
