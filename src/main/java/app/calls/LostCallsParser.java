/*
 * Turns a map of call references to dates into missed-call records. References are grouped by
 * date, one GET request per date goes to the history API with the account from AccountSettings,
 * and each XML reply is parsed into CallRecords appended to lostCalls. The list is an instance
 * field, so two calls of parse on one instance return the records of both runs together. A failed
 * request has its stack trace printed and is skipped, and the remaining dates are still fetched.
 */
package app.calls;

import app.log.NativeLog;
import es.dorsatia.llamada.XMLParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Fetches from the server the missed calls that pushes announced. Makes blocking requests, so it
 * runs off the main thread.
 */
class LostCallsParser {

    private static final String logPrefix = "\n[LostCallsParser] ";

    /**
     * Grows across every reply and every call of parse, and parse returns this same list.
     */
    ArrayList<CallRecord> lostCalls = new ArrayList<>();

    /**
     * entries maps reference to date (dd-MM-yyyy), as the push service stores them. One request is
     * made per date, asking for the references of that date. Never returns null.
     */
    ArrayList<CallRecord> parse(Map<String, ?> entries) {
        // LinkedHashMap keeps dates in the order they are first seen, so requests go out in the
        // order of the entries. Values become strings through String.valueOf, so a null date forms
        // the group "null".
        Map<String, ArrayList<String>> referencesByDate = new LinkedHashMap<>();
        for (Map.Entry<String, ?> entry : entries.entrySet()) {
            NativeLog.log(logPrefix + "KEY " + entry.getKey() + "   VALUE " + entry.getValue());
            String date = String.valueOf(entry.getValue());
            if (!referencesByDate.containsKey(date)) {
                referencesByDate.put(date, new ArrayList<>());
            }
            referencesByDate.get(date).add(entry.getKey());
        }

        for (Map.Entry<String, ArrayList<String>> pair : referencesByDate.entrySet()) {
            String date = pair.getKey();
            ArrayList<String> references = pair.getValue();
            HttpURLConnection connection = null;
            try {
                String query = "finicio=" + date + "&ffinal=" + date;
                // Several references are numbered: two references A and B of date D give
                // "finicio=D&ffinal=D&ref_id0=A&ref_id1=B", while a single one is sent as plain
                // ref_id. A group always holds at least one reference, because it is created only
                // when one is added.
                if (references.size() > 1) {
                    for (int i = 0; i < references.size(); i++) {
                        query += "&ref_id" + i + "=" + URLEncoder.encode(references.get(i), "UTF-8");
                    }
                } else {
                    query += "&ref_id=" + URLEncoder.encode(references.get(0), "UTF-8");
                }
                // serverType 12 picks the "s" host; any other value picks the other host.
                String host = AccountSettings.serverType == 12 ? "https://scgi.consumos.example" : "https://cgi.consumos.example";
                // Account, PIN and version are URL-encoded as UTF-8 and carried in the query
                // string of the GET.
                String url = host + "/cgi-bin/telefacil2/api_consumos?principal=" + URLEncoder.encode(AccountSettings.user, "UTF-8")
                        + "&pin=" + URLEncoder.encode(AccountSettings.password, "UTF-8") + "&tipo_salida=xml&source=android&app=historial&version="
                        + URLEncoder.encode(AccountSettings.version, "UTF-8") + "&" + query;
                NativeLog.log(logPrefix + "Hacemos la peticion para " + query);

                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("GET");
                // Connecting and reading may each wait up to 60 seconds, and the calling thread
                // blocks for that long.
                connection.setConnectTimeout(60000);
                connection.setReadTimeout(60000);
                StringBuilder builder = new StringBuilder();
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;
                // readLine drops line breaks, so the whole reply is joined into one string with no
                // newlines.
                while ((line = in.readLine()) != null) {
                    builder.append(line);
                }
                in.close();
                readReply(builder.toString());
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // also closes the reply when reading it failed
                if (connection != null) connection.disconnect();
            }
        }
        NativeLog.log(logPrefix + "numero TOTAL de perdidas " + lostCalls.size());
        return lostCalls;
    }

    /** Adds every <llamada> of a reply without error; a reply with an error or no timestamp adds none. */
    private void readReply(String xml) {
        XMLParser parser = new XMLParser();
        Document doc = parser.getDomElement(xml);
        if (doc == null) return;
        // A reply counts only if it parses, has an <error> whose text contains no "1", and has a
        // <timestamp>. So "0" passes, "1" and "10" do not, and a reply without <error> adds
        // nothing.
        Element e = (Element) doc.getElementsByTagName("error").item(0);
        if (e == null || e.getTextContent().contains("1")) return;
        if (doc.getElementsByTagName("timestamp").item(0) == null) return;

        // Every <llamada> anywhere in the document is read, each field by tag name; times and
        // durations stay empty.
        NodeList calls = doc.getElementsByTagName("llamada");
        for (int j = 0; j < calls.getLength(); j++) {
            Element call = (Element) calls.item(j);
            CallRecord record = new CallRecord();
            record.date = parser.getValue(call, "fecha");
            record.time = parser.getValue(call, "hora");
            record.duration = parser.getValue(call, "duracion");
            record.type = parser.getValue(call, "tipo");
            record.caller = parser.getValue(call, "llamante");
            record.callerName = parser.getValue(call, "nombre_llamante");
            record.called = parser.getValue(call, "llamado");
            record.calledName = parser.getValue(call, "nombre_llamado");
            record.access = parser.getValue(call, "acceso");
            record.country = parser.getValue(call, "pais");
            record.consumption = parser.getValue(call, "consumo");
            record.balance = parser.getValue(call, "saldo");
            record.hangup = parser.getValue(call, "colgo");
            record.reference = parser.getValue(call, "referencia");
            record.extension = parser.getValue(call, "extension");
            record.extensionName = parser.getValue(call, "nombre_extension");
            record.accessName = parser.getValue(call, "nombre_acceso");
            lostCalls.add(record);
        }
        // Logs the running total across all replies so far, not this reply's count.
        NativeLog.log(logPrefix + "numero de perdidas " + lostCalls.size());
    }
}
