/*
 * Holds the contacts module's shared static state and the helpers around it: the in-memory contact
 * and group lists, the selected account and viewing mode, and label tables for phone, email and
 * province choices. Settings live in the private "login" SharedPreferences, and every write goes
 * through an editor committed with apply(). Changing the viewing mode through fijar_ver_contactos
 * clears the last-modified and last-deleted markers and deletes the stored contacts file and the
 * image files. guardar_fichero serializes the lists into tagged text, encrypts it with AesCipher
 * and writes it under the app files directory, and leer_listado reads and decrypts such a file
 * with the key from obtener_clave.
 */
package contactos.dorsatia.es.android_contactos;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import es.dorsatia.android_ayuda.manda_printf;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ComunSubmoduloContactos {
	static final String TAG="\n[ComunSubmoduloContactos] ";
	static int bd=12;
	static String usuario="";

	static String grupo_seleccionado="grupo_seleccionado";
	static String fichcontactos="contactos.txt";
	static String directorio_imagenes="imagenes";
	/**
	 * Shared list of contacts. leer_listado clears it before returning the decrypted text, so the
	 * caller must refill it from that text.
	 */
	static ArrayList<DatosContactos> listado_contactos=new ArrayList<DatosContactos>();
	static ArrayList<Grupo> listado_grupos=new ArrayList<Grupo>();
	static int tipo_cuenta=1;

	/**
	 * These four values are key names in the "login" preferences, not stored values.
	 */
	static String ult_modificado="ult_modificado";
	static String ult_modificado_anterior="ult_modificado_anterior";
	static String ult_eliminado="ult_eliminado";
	static String ult_eliminado_anterior="ult_eliminado_anterior";

	static boolean presincronizando=false;
	static boolean sincronizando=false;

	static String app="";

	static int numero_cuenta =1;
	static int cuenta_seleccionada;
	static String pin="";

	/**
	 * Each label's position equals the code obtener_codigo_tipo_telefono returns for it, so the
	 * two must be kept in the same order.
	 */
	static String[] tipos_telefono= new String[] {
			"Tfno. Principal",
			"Tfno. Casa",
			"Tfno. Oficina",
			"Tfno. Trabajo",
			"Tfno. Automovil",
			"Tfno. Asistente",
			"Tfno. Particular",
			"Movil Principal",
			"Movil Casa",
			"Movil Oficina",
			"Movil Trabajo",
			"Movil Automovil",
			"Movil Asistente",
			"Movil Particular",
			"Fax Principal",
			"Fax Casa",
			"Fax Oficina",
			"Fax Trabajo",
			"Fax Automovil",
			"Fax Asistente",
			"Fax Particular",
			"Personalizado",
	};
	/**
	 * Entry 0 is an empty string, so the first named province sits at index 1.
	 */
	static String[] nombres_provincias=new String[]{
			"",
			"Alava",
			"Albacete",
			"Alicante",
			"Almería",
			"Asturias",
			"Avila",
			"Badajoz",
			"Islas baleares",
			"Barcelona",
			"Burgos",
			"Cáceres",
			"Cádiz",
			"Cantabria",
			"Castellón",
			"Ceuta",
			"Ciudad Real",
			"Córdoba",
			"La Coruña",
			"Cuenca",
			"Gerona",
			"Granada",
			"Guadalajara",
			"Guipúzcua",
			"Huelva",
			"Huesca",
			"Jaén",
			"León",
			"Lérida",
			"Lugo",
			"Madrid",
			"Málaga",
			"Melilla",
			"Murcia",
			"Navarra",
			"Orense",
			"Palencia",
			"Las Palmas",
			"Pontevedra",
			"La Rioja",
			"Salamanca",
			"Santa Cruz de Tenerife",
			"Segovia",
			"Sevilla",
			"Soria",
			"Tarragona",
			"Teruel",
			"Toledo",
			"Valencia",
			"Valladolid",
			"Vizcaya",
			"Zamora",
			"Zaragoza",
			"Fuera de España",
	};
	/**
	 * Positions match the codes from obtener_codigo_tipo_email: "Trabajo" is 0, "Casa" is 1 and
	 * "Personalizado" is 2.
	 */
	static String[] tipos_email= new String[] {
			"Trabajo",
			"Casa",
			"Personalizado"
	};

	//Al añadir un contacto nuevo lo guardamos temporalmente hasta confirmarlo
	static DatosContactos pendiente_insercion=null;

	/* ver_contactos es 
	   int con valor 0 si no estoy viendo ni android ni goggle metidos
	                 1 si estoy viendo los contactos del telefono metidos
	                 2 si estoy viendo los contactos de android
	                 3 si estoy viendo los contactos de google
	*/
	static int ver_contactos=2;

	/**
	 * Stores the value under a per-account key, for example account 3 writes
	 * "puede_cambiar_contactos_3".
	 */
	static void actualizar_puede_cambiar_contactos(Context c,int cuenta, int valor){
		SharedPreferences pref = c.getSharedPreferences("login",Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putInt("puede_cambiar_contactos_" + cuenta,valor);
		edit.apply();
	}

	/**
	 * An empty string removes the ult_modificado key instead of storing "". The key carries no
	 * account suffix.
	 */
	static void actualizar_ult_modificado(Context c,int cuenta,String m){
		SharedPreferences pref = c.getSharedPreferences("login",Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		if(m.length()==0)
			edit.remove(ult_modificado);
		else
			edit.putString(ult_modificado,m);
		
		edit.apply();
	}

	/**
	 * Accounts 0 and 1 share the unsuffixed key "grupo_seleccionado", while any other account gets
	 * its number appended, for example account 2 writes "grupo_seleccionado2". An empty group name
	 * removes the key for that account.
	 */
	static void actualizar_grupo_seleccionado(Context c,int cuenta,String m){
		SharedPreferences pref = c.getSharedPreferences("login",Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		manda_printf.manda_printf(TAG + "LA CUENTA ES " + cuenta);
		if(m.length()==0){
			if(cuenta!=1 && cuenta!=0)
				edit.remove(grupo_seleccionado + cuenta);
			else
				edit.remove(grupo_seleccionado);
		}
		else{
			if(cuenta!=1 && cuenta!=0)
				edit.putString(grupo_seleccionado + cuenta,m);
			else
				edit.putString(grupo_seleccionado,m);
		}
		edit.apply();
	}

	/**
	 * Same pattern as actualizar_ult_modificado: an empty string removes ult_eliminado, otherwise
	 * the text is stored.
	 */
	static void actualizar_ult_eliminado(Context c,int cuenta,String m){
		SharedPreferences pref = c.getSharedPreferences("login",Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		if(m.length()==0)
			edit.remove(ult_eliminado);
		else
			edit.putString(ult_eliminado,m);
		edit.apply();
	}

    static boolean solo_contactos_dorsatia(Context context){
        SharedPreferences sharedPref = context.getSharedPreferences("login",Context.MODE_PRIVATE);
		return sharedPref.getBoolean("solo_contactos_dorsatia",false);
    }

    static void valor_ver_contactos(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("login",Context.MODE_PRIVATE);
        // Falls back to mode 3 when nothing is stored, while the field starts at 2 and
        // fijar_ver_contactos falls back to 2.
        ComunSubmoduloContactos.ver_contactos=sharedPref.getInt("ver_contactos",3);
    }

    /**
     * Persists the new viewing mode, keeps the previous one under "ver_contactos_anterior", and
     * wipes local contact data only when the mode actually changes.
     */
    static void fijar_ver_contactos(Context context,int valor) {
        manda_printf.manda_printf(TAG + "cambia ver_contactos a " + valor);
        int valor_anterior;
        SharedPreferences sharedPref = context.getSharedPreferences("login",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sharedPref.edit();
        ComunSubmoduloContactos.ver_contactos=valor;
		// The stored mode is read before apply() runs, so this is the old value, or 2 if none was
		// saved yet.
		valor_anterior=sharedPref.getInt("ver_contactos",2);
		editor.putInt("ver_contactos_anterior",valor_anterior);
        ComunSubmoduloContactos.ver_contactos=valor;
        manda_printf.manda_printf(TAG + "EL NUEVOOOOOOOOOOOOOOOOOOO VALOR ESSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSS " + ComunSubmoduloContactos.ver_contactos);
		editor.putInt("ver_contactos",valor);
        // Modes 1 and 2 set solo_contactos_dorsatia to true and false. Mode 3 leaves that flag
        // alone but resets the selected account to 0.
        if(valor==1)
            editor.putBoolean("solo_contactos_dorsatia",true);
        if(valor==2)
            editor.putBoolean("solo_contactos_dorsatia",false);
		if(valor==3)
			cuenta_seleccionada = 0;
        editor.apply();

		//Si lo que recibimos es distinto del anterior borramos.
		if(valor!=valor_anterior) {
			actualizar_ult_eliminado(context,cuenta_seleccionada,"");
			actualizar_ult_modificado(context,cuenta_seleccionada,"");
			borrar_fichero(context);
			borrar_directorio_imagenes();
		}
		else
			manda_printf.manda_printf(TAG + "No cambia el valor");

    }

    /**
     * Deletes the contacts file from the app files directory. A failed delete, including a missing
     * file, is only logged.
     */
    private static void borrar_fichero(Context context) {
        SharedPreferences pref = context.getSharedPreferences("login",Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        String fichero_contactos= ComunSubmoduloContactos.fichcontactos;
        // Deleting the contacts file also sets solo_contactos_dorsatia, true only for mode 1.
        edit.putBoolean("solo_contactos_dorsatia",ComunSubmoduloContactos.ver_contactos==1);
        File fichero=new File(context.getFilesDir(), fichero_contactos);
        if(fichero.delete())
            manda_printf.manda_printf("Fichero borrado correctamente");
        else
            manda_printf.manda_printf("Error al borrar el fichero");
        edit.apply();
    }

    /**
     * Deletes the files directly inside the images folder. The folder itself is kept, and
     * subfolders are not descended into.
     */
    static void borrar_directorio_imagenes() {
        // The path is relative, so java.io.File resolves it against the process working directory,
        // not against getFilesDir().
        File directorio=new File(ComunSubmoduloContactos.directorio_imagenes);
        if(directorio.exists()){
            File[] files=directorio.listFiles();
            Boolean next;
            for(File fil:files){
                next=fil.delete();
                if(!next)
                    manda_printf.manda_printf(TAG + "error al borra el fichero "+fil.getAbsoluteFile());
            }
        }
    }

    /**
     * Case-insensitive, so "movil casa" returns 8. Any text not in tipos_telefono returns -1.
     */
    static int obtener_codigo_tipo_telefono(String tipo){
    	if(tipo.equalsIgnoreCase("Tfno. Principal"))
    		return 0;
			else if(tipo.equalsIgnoreCase("Tfno. Casa"))
					return 1;
			else if(tipo.equalsIgnoreCase("Tfno. Oficina"))
					return 2;
			else if(tipo.equalsIgnoreCase("Tfno. Trabajo"))
					return 3;
			else if(tipo.equalsIgnoreCase("Tfno. Automovil"))
					return 4;
			else if(tipo.equalsIgnoreCase("Tfno. Asistente"))
					return 5;
			else if(tipo.equalsIgnoreCase("Tfno. Particular"))
					return 6;
			else if(tipo.equalsIgnoreCase("Movil Principal"))
					return 7;
			else if(tipo.equalsIgnoreCase("Movil Casa"))
					return 8;
			else if(tipo.equalsIgnoreCase("Movil Oficina"))
					return 9;
			else if(tipo.equalsIgnoreCase("Movil Trabajo"))
					return 10;
			else if(tipo.equalsIgnoreCase("Movil Automovil"))
					return 11;
			else if(tipo.equalsIgnoreCase("Movil Asistente"))
					return 12;
			else if(tipo.equalsIgnoreCase("Movil Particular"))
					return 13;
			else if(tipo.equalsIgnoreCase("Fax Principal"))
					return 14;
			else if(tipo.equalsIgnoreCase("Fax Casa"))
					return 15;
			else if(tipo.equalsIgnoreCase("Fax Oficina"))
					return 16;
			else if(tipo.equalsIgnoreCase("Fax Trabajo"))
					return 17;
			else if(tipo.equalsIgnoreCase("Fax Automovil"))
					return 18;
			else if(tipo.equalsIgnoreCase("Fax Asistente"))
					return 19;
			else if(tipo.equalsIgnoreCase("Fax Particular"))
					return 20;
			else if(tipo.equalsIgnoreCase("Personalizado"))
					return 21;
			return -1;
	}

    /**
     * Case-insensitive lookup: "CASA" gives 1, and unknown text keeps the initial -1.
     */
    static int obtener_codigo_tipo_email(String tipo){
    	int valor=-1;

    	if(tipo.equalsIgnoreCase("Trabajo"))
    		valor=0;
    	else if(tipo.equalsIgnoreCase("Casa"))
    			valor=1;
    	else if(tipo.equalsIgnoreCase("Personalizado"))
    			valor=2;
    	return valor;
    }

    /**
     * The key is the literal "contactos" followed by the current usuario. leer_listado always
     * decrypts with it, so a file saved by guardar_fichero is readable only if it was encrypted
     * with the same key.
     */
    static String obtener_clave() {
        manda_printf.manda_printf(TAG + "obteniendo clave");
        return "contactos"+ComunSubmoduloContactos.usuario;
    }
    
    /**
     * Written as the header count by guardar_fichero instead of the list size, so callers must
     * keep it current themselves.
     */
    static int total_ncontactos=0;
    /**
     * The layout is: <contactos>, the header count, each contact's serializar() text, then a
     * <grupos_id> block with one <grupo> (name, id and count) per group, all in list order.
     */
    static void guardar_fichero(Context activityContext,ArrayList<DatosContactos> listado_contactos,ArrayList<Grupo> listado_grupos,String filename, String clave) throws IOException {
        int i=0;
        manda_printf.manda_printf(TAG +"guardar_fichero ncontactos:"+listado_contactos.size()+" ngrupos:"+listado_grupos.size());
		String texto_a_escribir="<contactos><num_contactos>" + total_ncontactos+ "</num_contactos>";
        for(i=0;i<listado_contactos.size();i++)
        	texto_a_escribir=texto_a_escribir.concat(listado_contactos.get(i).serializar());
        texto_a_escribir=texto_a_escribir.concat("<grupos_id>");
        for(i=0;i<listado_grupos.size();i++)
        	texto_a_escribir=texto_a_escribir.concat("<grupo><gnombre>"+ComunSubmoduloContactos.comprobar_caracteres_raros(listado_grupos.get(i).nombre)+"</gnombre><gid>"+listado_grupos.get(i).id+"</gid><num_contactos>"+listado_grupos.get(i).ncontactos+"</num_contactos></grupo>");
        texto_a_escribir=texto_a_escribir.concat("</grupos_id></contactos>");
        AesCipher sc=new AesCipher();
		try {
			texto_a_escribir = sc.encrypt(clave, texto_a_escribir);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Opens with append=false, so an existing file is overwritten. If opening fails, the error
		// is printed and nothing is written, but the size is still logged at the end.
		FileOutputStream outputStream = null;
		File directorio=activityContext.getFilesDir();
		try{
			String filename2 = directorio.getAbsolutePath() + File.separator + filename;
			manda_printf.manda_printf("\n[ComunSubmoduloContactos] fichero a guardar " + filename2);
			outputStream = new FileOutputStream(filename2,false);
		}
		catch( Exception e){
			e.printStackTrace();
		}

		if(outputStream != null){
			try {
				// getBytes() uses the platform default charset, and the closing finally block runs
				// even if write throws.
				outputStream.write(texto_a_escribir.getBytes());
			} finally {
				outputStream.close();
			}
		}
		manda_printf.manda_printf(TAG+"GUARDO "+filename+" tam:"+texto_a_escribir.getBytes().length);
	}
    
    /**
     * Wraps the whole text in CDATA when it contains any of < > & ' ", for example "A&B" becomes
     * "<![CDATA[A&B]]>". Otherwise it returns the text unchanged.
     */
    static String comprobar_caracteres_raros(String cadena) {
    	String cadenanueva;
    	if(cadena.contains("<") || cadena.contains(">") || cadena.contains("&") || cadena.contains("'")||cadena.contains("\""))
    	{
    		cadenanueva="<![CDATA[" + cadena + "]]>";
    		return cadenanueva;
    	}
    	return cadena;
    }
    
    /**
     * Turns date text with a six-digit fraction and zone offset into epoch seconds plus one. Text
     * of five characters or fewer, empty text, or text that fails to parse returns 0.
     */
    static long pasar_string_timestamp(String fecha) {
    	if(fecha.length()<=5)
    		return 0;// para que crea que el valor menor q el registrado.
    	int pos=fecha.indexOf('.');
    	int pos2;
        Date date = null;
    	pos2=fecha.indexOf('+');
    	// When the text carries a '+' offset, whatever fraction it had is replaced by a zero
    	// ".000000", so the six-digit pattern below always finds one. For example, "...ss.5+01"
    	// becomes "...ss.000000+01". Text without '+' is parsed as it stands.
    	if(pos2>=0){
    		if(pos>=0)
    			fecha=fecha.substring(0,pos)+".000000"+fecha.substring(pos2,fecha.length());
    		else
    			fecha=fecha.substring(0,pos2)+".000000"+fecha.substring(pos2,fecha.length());
    	}
    	SimpleDateFormat simpleDateFormat;
		// API level N and later use the ISO zone letter X, which reads offsets such as "+01".
		// Older levels use Z, which expects a form such as "+0100".
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSSX", Locale.getDefault());
		} else {
			simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSSZ", Locale.getDefault());
		}
        try {
        	if(fecha.length()>0)
        		date = simpleDateFormat.parse(fecha);
        	else 
        		manda_printf.manda_printf(TAG +"La fecha esta vacia");

        } catch (ParseException e) {
            e.printStackTrace();
        }
        if(date!=null){
            Timestamp ts=new Timestamp(date.getTime());
            // The milliseconds are truncated to whole seconds and then 1 is added. For example,
            // 1500 ms gives 1 + 1 = 2.
            return (ts.getTime()/1000)+1;// tiene que llegar el tiempo en segundos.
        }
        else
        	return 0;
	}
	/**
	 * Returns the decrypted file text, or "" when the file cannot be opened. If decryption throws,
	 * the raw text read from the file is returned instead.
	 */
	static String leer_listado(Context activityContext,String filename) throws IOException {
		manda_printf.manda_printf(TAG +"leer_listado");
		File directorio=activityContext.getFilesDir();
		FileInputStream inputStream;
		try {
			String filename2 = directorio.getAbsolutePath() + File.separator + filename;
			manda_printf.manda_printf("\n[ComunSubmoduloContactos] fichero a leer " + filename2);
			inputStream = new FileInputStream(filename2);
		}
		catch( Exception e){
			e.printStackTrace();
			return"";
		}

		InputStreamReader inputStreamReader;
		int basura;
		AesCipher sc=new AesCipher();
		manda_printf.manda_printf("\n[ComunSubmoduloContactos] lee del fichero");
		// The shared contact list is emptied here, before the read, so a later read failure still
		// leaves it empty. It is not emptied when opening the file fails.
		listado_contactos.clear();
		String textofichero;
		inputStreamReader = new InputStreamReader(inputStream);
		// The buffer is sized from available() and filled by one read() call, whose return value
		// is only logged.
		char[] inputBuffer = new char[inputStream.available()];
		basura=inputStreamReader.read(inputBuffer);
		manda_printf.manda_printf("\n[ComunSubmoduloContactos] Se han leido " + basura + " bytes");
		textofichero=new String((inputBuffer));
		inputStreamReader.close();
		inputStream.close();
		try {
			textofichero=sc.decrypt(obtener_clave(), textofichero);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return textofichero;
	}

	/**
	 * True for modes 2 and 3, or whenever account 0 is selected, whatever the mode.
	 */
	static boolean es_android(){
		return ComunSubmoduloContactos.ver_contactos==2 || ComunSubmoduloContactos.ver_contactos==3 ||
				ComunSubmoduloContactos.cuenta_seleccionada==0;
	}

	/**
	 * Looks up a per-account permission flag for the selected account and treats a missing key as
	 * allowed.
	 */
	static boolean permitidos_contactos_cuenta(Context context){
		SharedPreferences sharedPref = context.getSharedPreferences("login",Context.MODE_PRIVATE);
		return sharedPref.getBoolean("permitir_contactos_"+ ComunSubmoduloContactos.cuenta_seleccionada,true);
	}
}
