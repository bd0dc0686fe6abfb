/*
 * Keeps a bounded map from names to counts and persists it in a file, one encrypted
 * "name<TAB>count" line per entry. The file constructor decrypts each line with the shared
 * CallHelper.password, and saveToFile writes the same format back. addCall either increments an
 * existing name or admits a new one, evicting the smallest count once the map is full.
 */
package es.dorsatia.llamada;

import app.log.NativeLog;

import contactos.dorsatia.es.android_contactos.AesCipher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

class CallListing {
	/**
	 * The default of 50 applies only to maps loaded from a file, since that constructor never sets
	 * maxSize.
	 */
	private int maxSize = 50;
	/**
	 * minCount and minKey are filled by updateMinEntry and are only current right after it runs.
	 */
	private int minCount;
	private String minKey;
	static String LOG_PREFIX = "\n[ListadoLlamadas] ";
	Map<String, Integer> counts;

	CallListing(int maxSize) {
		counts = new HashMap<String, Integer>();
		this.maxSize = maxSize;
	}

	CallListing(String fichero) {
		NativeLog.printLog(LOG_PREFIX + "ListadoLlamadas(fichero:<" + fichero + ">)");
		counts = new HashMap<String, Integer>();
		AesCipher cipher = new AesCipher();
		try {
			FileInputStream contextFile = new FileInputStream(fichero);
			InputStreamReader isr = new InputStreamReader(contextFile);
			int size = contextFile.available();
			char[] cbuffer = new char[size];
			int ch = isr.read(cbuffer);
			NativeLog.printLog(LOG_PREFIX + "Leyo " + ch + " caracteres");
			String elements = new String(cbuffer);
			isr.close();
			contextFile.close();
			if(elements.length() > 0) {
				for(String dato : elements.split("\n")) {
					// Each line must decrypt to a key and an integer count separated by a tab.
					dato = cipher.decrypt(CallHelper.password, dato);
					String[] pair = dato.split("\t");
					counts.put(pair[0], Integer.valueOf(pair[1]));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		logEntries();
	}

	private void logEntries() {
		String info = "";
		for(Map.Entry<String, Integer> entry : counts.entrySet()) {
			info += "<" + entry.getKey() + " = " + entry.getValue() + ">";
		}
		NativeLog.printLog(LOG_PREFIX + "mostrar_elementos() " + info);
	}

	private void updateMinEntry() {
		int index = 0;
		for(Map.Entry<String, Integer> entry : counts.entrySet()) {
			// The strict comparison keeps the first of several tied minima in the HashMap's
			// iteration order.
			if(index == 0 || entry.getValue().intValue() < minCount) {
				minCount = entry.getValue();
				minKey = entry.getKey();
			}
			index++;
		}
	}

	void addCall(String name, Integer from) {
		if (counts.containsKey(name)) {
			int add = counts.get(name);
			// For a known name the count rises by one and `from` is ignored.
			counts.put(name,++add);
		} else {
			if (counts.size() >= maxSize) {
				updateMinEntry();
				// A full map admits a newcomer only if its start value beats the smallest count.
				// For example, with a minimum of 3, from = 3 is rejected, while from = 5 evicts
				// that entry and stores 5.
				if (minCount >= from.intValue())
					return;
				counts.remove(minKey);
			}
			counts.put(name, from);
		}
	}

	void clear() {
		if (counts != null)
			counts.clear();
	}

	void saveToFile(String fichero) {
		File ficheroNFavs = new File(fichero);
		// The stream below appends, so the old file is deleted first; a failed delete, such as
		// when the file is absent, is only logged.
		if (!ficheroNFavs.delete())
			NativeLog.printLog(LOG_PREFIX + "hubo un error al borrar el fichero");
		AesCipher cipher = new AesCipher();
		try {
			FileOutputStream contextFile = new FileOutputStream(fichero, true);
			String data = "";
			for(Map.Entry<String, Integer> entry : counts.entrySet()) {
				data = entry.getKey() + "\t" + entry.getValue();
				data = cipher.encrypt(CallHelper.password, data);
				data += "\n";
				contextFile.write(data.getBytes());
			}
			contextFile.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keys come in HashMap order, so their order is not fixed; an empty map gives "".
	 */
	String joinKeys() {
		String salida = "";
		int index = 0;
		for(Map.Entry<String, Integer> entry : counts.entrySet()) {
			if(index == 0)
				salida = entry.getKey();
			else
				salida += "_" + entry.getKey();
			index++;
		}
		return salida;
	}
}
