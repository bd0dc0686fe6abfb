/*
 * Stand-in for the app's backend servers (every https://...example host the app names). The real
 * servers can't be had; this small HTTPS server answers the same requests from state kept in
 * memory, seeded from datos.txt beside this file. The build points those host names at this
 * machine (target/stub/hosts, -Djdk.net.hosts.file) and makes the certificate it serves
 * (target/stub/servidor.p12, trusted through -Djavax.net.ssl.trustStore).
 *
 * Requests are routed by the last segment of their path (apiversion, apiactivar, ...), whatever
 * the host, since every host is this server.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    /** One answer of an endpoint: a status, a content type and the body. */
    public static class Reply {
        final int status;
        final String type;
        final byte[] body;

        public Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public static Reply text(String text) {
            return new Reply(200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** One request: its path, its query and form parameters, and the files of a multipart body. */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params = new LinkedHashMap<>();
        public final Map<String, byte[]> files = new LinkedHashMap<>();

        Request(String method, String path) {
            this.method = method;
            this.path = path;
        }

        public String get(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }
    }

    public interface Endpoint {
        Reply answer(Request request) throws IOException;
    }

    private static StubServer running;

    /** Requests as they arrived, newest last, for whoever wants to see what the app sent. */
    public final List<Request> requests = new ArrayList<>();
    final Map<String, Endpoint> endpoints = new HashMap<>();
    /** The endpoint whose next request gets an HTTP error, as a failing server gives. */
    public volatile String failOnce;
    /** Endpoints whose next request gets the body given here (status 200) instead of their own answer. */
    public final Map<String, String> answerOnce = new ConcurrentHashMap<>();
    final Map<String, List<String[]>> seed;
    public final Accounts accounts;
    public final Calls calls;
    private final HttpsServer https;

    /** Starts the server once per JVM, on 443 of -Dstub.address (default 127.0.0.1). */
    public static synchronized StubServer start() throws Exception {
        if (running == null) {
            running = new StubServer(System.getProperty("stub.address", "127.0.0.1"), 443);
        }
        return running;
    }

    StubServer(String address, int port) throws Exception {
        seed = readSeed(System.getProperty("stub.data", "stubs/server/datos.txt"));
        accounts = new Accounts(this);
        calls = new Calls(this);
        endpoints.put("apiversion", new Versions(this));
        Agenda agenda = new Agenda(this);
        endpoints.put("apicontactos2", agenda);
        endpoints.put("contacts", agenda);
        endpoints.put("foto_contacto", agenda::photo);
        endpoints.put("api_consumos", new Consumos(this));
        Llamadas llamadas = new Llamadas(this);
        endpoints.put("apiactivar", llamadas::activar);
        endpoints.put("telefacil_m_webcall", llamadas::webcall);
        endpoints.put("apillamador", llamadas::llamador);

        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("stub.keystore.password", "stubpass").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub/servidor.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        https = HttpsServer.create(new InetSocketAddress(address, port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.setExecutor(Executors.newFixedThreadPool(4));
        https.createContext("/", this::handle);
        https.start();
    }

    public Endpoint endpoint(String name) {
        return endpoints.get(name);
    }

    /** Rows of the seed file of one kind: each line is "kind|field|field|...". */
    public List<String[]> rows(String kind) {
        List<String[]> list = seed.get(kind);
        return list == null ? new ArrayList<>() : list;
    }

    private static Map<String, List<String[]>> readSeed(String file) throws IOException {
        Map<String, List<String[]>> rows = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] fields = line.split("\\|", -1);
            String[] values = new String[fields.length - 1];
            System.arraycopy(fields, 1, values, 0, values.length);
            rows.computeIfAbsent(fields[0], k -> new ArrayList<>()).add(values);
        }
        return rows;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getPath();
            Request request = new Request(exchange.getRequestMethod(), path);
            parseQuery(exchange.getRequestURI().getRawQuery(), request.params);
            byte[] body = readAll(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.contains("boundary=")) {
                parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), request);
            } else if (body.length > 0) {
                parseQuery(new String(body, StandardCharsets.UTF_8), request.params);
            }
            synchronized (this) {
                requests.add(request);
            }
            String name = path.substring(path.lastIndexOf('/') + 1);
            Endpoint endpoint = endpoints.get(name);
            if (name.equals(failOnce)) {
                failOnce = null;
                endpoint = null;
            }
            reply = endpoint == null ? new Reply(404, "text/plain", new byte[0]) : endpoint.answer(request);
            String once = answerOnce.remove(name);
            if (once != null) {
                reply = Reply.text(once);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    /** The app does not always encode its values: a value that is not valid encoding is kept as sent. */
    static void parseQuery(String query, Map<String, String> params) {
        if (query == null) return;
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(decode(name), decode(value));
        }
    }

    static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (IllegalArgumentException | IOException e) {
            return text;
        }
    }

    /** Splits a multipart body: plain parts become parameters, parts with a file name become files. */
    static void parseMultipart(byte[] body, String boundary, Request request) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(java.util.regex.Pattern.quote("--" + boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) continue;
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            String name = attribute(headers, "name");
            if (name == null) continue;
            if (attribute(headers, "filename") != null) {
                request.files.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
            } else {
                request.params.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8).trim());
            }
        }
    }

    private static String attribute(String headers, String name) {
        int at = headers.indexOf(" " + name + "=\"");
        if (at < 0) at = headers.indexOf(";" + name + "=\"");
        if (at < 0) return null;
        int start = at + name.length() + 3;
        return headers.substring(start, headers.indexOf('"', start));
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    /** The start command runs the server on its own as well. */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Backend stand-in listening on " + System.getProperty("stub.address", "127.0.0.1") + ":443");
    }
}
