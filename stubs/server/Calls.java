/*
 * Part of the backend stand-in (see StubServer): the calls of each account, seeded from the
 * "llamada" rows of datos.txt and added to by the requests that place calls. Each call keeps the
 * fields of a <llamada> record of the history reply.
 */
package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Calls {

    /** The fields of a <llamada> record, in the order the history reply writes them. */
    public static final String[] FIELDS = {"fecha", "hora", "duracion", "tipo", "llamante", "nombre_llamante",
            "llamado", "nombre_llamado", "acceso", "pais", "consumo", "saldo", "colgo", "referencia",
            "extension", "nombre_extension", "nombre_acceso"};

    /** One call: its account, when the server stored it (epoch seconds) and its fields. */
    public static class Call {
        public String user;
        public long stored;
        public final Map<String, String> fields = new LinkedHashMap<>();
    }

    public final List<Call> all = new ArrayList<>();

    /** llamada|usuario|stored epoch seconds|then the values of FIELDS in order */
    Calls(StubServer server) {
        for (String[] row : server.rows("llamada")) {
            Call call = new Call();
            call.user = row[0];
            call.stored = Long.parseLong(row[1]);
            for (int i = 0; i < FIELDS.length; i++) {
                call.fields.put(FIELDS[i], i + 2 < row.length ? row[i + 2] : "");
            }
            all.add(call);
        }
    }

    /** Records a call placed now; fields not given are empty. */
    public synchronized Call add(String user, Map<String, String> values) {
        Call call = new Call();
        call.user = user;
        call.stored = System.currentTimeMillis() / 1000;
        for (String field : FIELDS) {
            String value = values.get(field);
            call.fields.put(field, value == null ? "" : value);
        }
        all.add(call);
        return call;
    }
}
