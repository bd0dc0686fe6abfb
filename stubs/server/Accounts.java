/*
 * Part of the backend stand-in (see StubServer): the accounts, seeded from the "cuenta" rows of
 * datos.txt, and the check of the credentials that every request carries.
 */
package server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Accounts {

    /** One account: credentials, phone, access numbers, operator and entitlements. */
    public static class Account {
        public String user;
        public String pin;
        public String phone;
        public int origin;
        public int platform;
        public String operator;
        public List<String> accessNumbers = new ArrayList<>();
        public boolean recordings;
        public boolean outgoingRecordings;
        public boolean prices;
        public boolean callerIdAllowed;
        public boolean callerIdOn;
        public boolean operatorCharges;
        public String callMethod;
    }

    public final Map<String, Account> byUser = new LinkedHashMap<>();

    /**
     * cuenta|usuario|pin|telefono|origen|plataforma|operador|accesos (comma separated)|grabaciones|
     * grabaciones_salientes|puede_precios|puede_identificador|tiene_identificador|
     * operador_cobra_acceso|tipo_metodo_llamada (flags are 0 or 1)
     */
    Accounts(StubServer server) {
        for (String[] row : server.rows("cuenta")) {
            Account a = new Account();
            a.user = row[0];
            a.pin = row[1];
            a.phone = row[2];
            a.origin = Integer.parseInt(row[3]);
            a.platform = Integer.parseInt(row[4]);
            a.operator = row[5];
            if (!row[6].isEmpty()) a.accessNumbers.addAll(Arrays.asList(row[6].split(",")));
            a.recordings = row[7].equals("1");
            a.outgoingRecordings = row[8].equals("1");
            a.prices = row[9].equals("1");
            a.callerIdAllowed = row[10].equals("1");
            a.callerIdOn = row[11].equals("1");
            a.operatorCharges = row[12].equals("1");
            a.callMethod = row[13];
            byUser.put(a.user, a);
        }
    }

    /**
     * The account whose user and PIN the request carries (principal and pin, or usuario_voip and
     * password_voip), or null when the user is unknown or the PIN is wrong.
     */
    public Account check(StubServer.Request request) {
        String user = request.params.containsKey("principal") ? request.get("principal") : request.get("usuario_voip");
        String pin = request.params.containsKey("pin") ? request.get("pin") : request.get("password_voip");
        Account account = byUser.get(user);
        return account != null && account.pin.equals(pin) ? account : null;
    }
}
