/*
 * Part of the backend stand-in (see StubServer): api_consumos, the call history of an account.
 * The history screen asks for the calls stored since its last <timestamp> (or, without one, the
 * calls dated from finicio, dd-MM-yyyy); the missed-call lookup asks for the calls with the
 * references ref_id or ref_id0, ref_id1, ... The reply holds <error>, <msgerr>, <timestamp> (now)
 * and one <llamada> per call.
 */
package server;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class Consumos implements StubServer.Endpoint {
    private final StubServer server;

    Consumos(StubServer server) {
        this.server = server;
    }

    @Override
    public StubServer.Reply answer(StubServer.Request request) {
        Accounts.Account account = server.accounts.check(request);
        if (account == null) {
            return xml("<error>1</error><msgerr>Usuario o clave incorrectos</msgerr>");
        }
        List<String> references = new ArrayList<>();
        for (Map.Entry<String, String> param : request.params.entrySet()) {
            if (param.getKey().matches("ref_id\\d*")) references.add(param.getValue());
        }
        long since = request.get("timestamp").isEmpty() ? -1 : Long.parseLong(request.get("timestamp"));
        Date from = day(request.get("finicio").replace('-', '/'));
        StringBuilder body = new StringBuilder("<error>0</error><msgerr></msgerr><timestamp>")
                .append(System.currentTimeMillis() / 1000).append("</timestamp>");
        synchronized (server.calls) {
            for (Calls.Call call : server.calls.all) {
                if (!call.user.equals(account.user)) continue;
                boolean wanted = !references.isEmpty() ? references.contains(call.fields.get("referencia"))
                        : since >= 0 ? call.stored > since
                        : from == null || day(call.fields.get("fecha")) != null && !day(call.fields.get("fecha")).before(from);
                if (!wanted) continue;
                body.append("<llamada>");
                for (String field : Calls.FIELDS) {
                    body.append('<').append(field).append('>').append(escape(call.fields.get(field))).append("</").append(field).append('>');
                }
                body.append("</llamada>");
            }
        }
        return xml(body.toString());
    }

    /** A date dd/MM/yyyy, or null when the text is not one. */
    private static Date day(String text) {
        try {
            return new SimpleDateFormat("dd/MM/yyyy").parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static StubServer.Reply xml(String body) {
        String text = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><consumos>" + body + "</consumos>";
        return new StubServer.Reply(200, "text/xml; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }
}
