/*
 * Part of the backend stand-in (see StubServer): the calls area. apiactivar (activation and
 * refresh, top10, precios, identificador / desactivar_identificador), telefacil_m_webcall (the
 * callback request) and apillamador (the destination announced before an access-number call).
 * Every answer is worked out from the account in Accounts and the request.
 */
package server;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class Llamadas {
    static final String WRONG_LOGIN = "Usuario o contraseña incorrectos";

    private final StubServer server;
    /** Per account, the dedicated access number given to each top-10 destination. */
    private final Map<String, Map<String, String>> dedicated = new HashMap<>();
    /** precio|prefijo|euros por minuto: the longest prefix of the destination wins. */
    private final Map<String, String> prices = new LinkedHashMap<>();
    private int nextDedicated = 0;

    Llamadas(StubServer server) {
        this.server = server;
        for (String[] row : server.rows("precio")) prices.put(row[0], row[1]);
    }

    /** apiactivar: the reply lines ActivarTask.processResponse and CambiarIdentificador read. */
    public StubServer.Reply activar(StubServer.Request request) {
        Accounts.Account a = server.accounts.check(request);
        if (a == null) return StubServer.Reply.text("0\n" + WRONG_LOGIN + "\n");
        String accion = request.get("accion");
        switch (accion) {
            case "precios":
                return StubServer.Reply.text(a.prices ? price(digits(request.get("telefono"))) : "");
            case "identificador":
                a.callerIdOn = a.callerIdAllowed && !request.get("token").isEmpty();
                return StubServer.Reply.text((a.callerIdOn ? "1" : "0") + "\ntiene_identificador = " + flag(a.callerIdOn) + "\n");
            case "desactivar_identificador":
                a.callerIdOn = false;
                return StubServer.Reply.text("1\ntiene_identificador = 0\n");
            case "top10":
                return StubServer.Reply.text(reply(a, top10(a, request.get("telefonos"))));
            default:
                return StubServer.Reply.text(reply(a, String.join("\n", a.accessNumbers)));
        }
    }

    /** telefacil_m_webcall: 1 when the callback is placed, -1 for a too short number, 0 and why. */
    public StubServer.Reply webcall(StubServer.Request request) {
        Accounts.Account a = server.accounts.check(request);
        if (a == null) return StubServer.Reply.text("0\n" + WRONG_LOGIN + "\n");
        String llamado = digits(request.get("llamado"));
        if (llamado.length() < 9) return StubServer.Reply.text("-1\n");
        String llamante = request.get("llamante").isEmpty() ? a.phone : request.get("llamante");
        record(a, "llamada_web", llamante, llamado, "");
        return StubServer.Reply.text("1\n");
    }

    /** apillamador: records the destination announced for an access-number call. */
    public StubServer.Reply llamador(StubServer.Request request) {
        Accounts.Account a = server.accounts.check(request);
        if (a == null) return StubServer.Reply.text("0\n" + WRONG_LOGIN + "\n");
        String telefono = request.get("telefono");
        record(a, "llamada_saliente", request.get("ani"), telefono.substring(telefono.lastIndexOf('*') + 1), request.get("dnis"));
        return StubServer.Reply.text("1\n");
    }

    private static String reply(Accounts.Account a, String numbers) {
        int n = numbers.isEmpty() ? 0 : numbers.split("\n").length;
        return "1\n" + a.origin + "\n" + a.platform + "\n" + n + "\n" + (n > 0 ? numbers + "\n" : "")
                + a.operator + "\n"
                + "grabaciones = " + flag(a.recordings) + "\n"
                + "grabaciones_salientes = " + flag(a.outgoingRecordings) + "\n"
                + "puede_precios = " + flag(a.prices) + "\n"
                + "puede_identificador = " + flag(a.callerIdAllowed) + "\n"
                + "tiene_identificador = " + flag(a.callerIdOn) + "\n"
                + "operador_cobra_acceso = " + flag(a.operatorCharges) + "\n"
                + "tipo_metodo_llamada = " + a.callMethod + "\n";
    }

    /** One dedicated access number per destination, kept per account; "ERROR" for a bad one. */
    private synchronized String top10(Accounts.Account a, String telefonos) {
        Map<String, String> mine = dedicated.computeIfAbsent(a.user, k -> new HashMap<>());
        StringBuilder sb = new StringBuilder();
        if (telefonos.isEmpty()) return "";
        for (String t : telefonos.split("_")) {
            String dnis = !t.matches("\\d{9,}") ? "ERROR " + t
                    : mine.computeIfAbsent(t, k -> String.format("9180%05d", ++nextDedicated));
            sb.append(sb.length() > 0 ? "\n" : "").append(dnis);
        }
        return sb.toString();
    }

    private String price(String destino) {
        String best = null;
        for (String prefix : prices.keySet()) {
            if (destino.startsWith(prefix) && (best == null || prefix.length() > best.length())) best = prefix;
        }
        return best == null ? "" : "Precio a " + destino + ": " + prices.get(best) + " €/min";
    }

    private void record(Accounts.Account a, String tipo, String llamante, String llamado, String acceso) {
        Date now = new Date();
        Map<String, String> v = new HashMap<>();
        v.put("fecha", new SimpleDateFormat("dd/MM/yyyy", Locale.UK).format(now));
        v.put("hora", new SimpleDateFormat("HH:mm:ss", Locale.UK).format(now));
        v.put("duracion", "00:00:00");
        v.put("tipo", tipo);
        v.put("llamante", llamante);
        v.put("llamado", llamado);
        v.put("acceso", acceso);
        v.put("referencia", String.valueOf(now.getTime()));
        server.calls.add(a.user, v);
    }

    private static String digits(String s) {
        return s.replaceAll("\\D+", "");
    }

    private static String flag(boolean b) {
        return b ? "1" : "0";
    }
}
