/*
 * Part of the backend stand-in (see StubServer): the contacts and groups of each account, seeded
 * from the "contacto" and "grupo" rows of datos.txt. apicontactos2 (listar, insertar, actualizar,
 * eliminar, eliminar_foto, asignar_grupo_id, quitar_grupo_id, insertar_grupo, importar), the
 * multipart photo upload (contacts, accion=subir_foto) and the photos it serves (foto_contacto).
 */
package server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class Agenda implements StubServer.Endpoint {

    /** Phone types by the index the app sends (tipo_telefonoN), e-mail types likewise. */
    static final String[] PHONE_TYPES = {"Tfno. Principal", "Tfno. Casa", "Tfno. Oficina", "Tfno. Trabajo",
            "Tfno. Automovil", "Tfno. Asistente", "Tfno. Particular", "Movil Principal", "Movil Casa",
            "Movil Oficina", "Movil Trabajo", "Movil Automovil", "Movil Asistente", "Movil Particular",
            "Fax Principal", "Fax Casa", "Fax Oficina", "Fax Trabajo", "Fax Automovil", "Fax Asistente",
            "Fax Particular", "Personalizado"};
    static final String[] EMAIL_TYPES = {"Trabajo", "Casa", "Personalizado"};
    static final String[] FIELDS = {"nombre", "apellidos", "direccion", "poblacion", "cp", "provincia", "pais",
            "organizacion", "puesto", "nota"};

    /** One contact; times are epoch seconds, 0 when not set. */
    public static class Contact {
        public String user;
        public int id;
        public final Map<String, String> fields = new LinkedHashMap<>();
        public final List<String[]> phones = new ArrayList<>();   // number, type label, custom label
        public final List<String[]> emails = new ArrayList<>();
        public final List<String[]> extras = new ArrayList<>();   // name, value
        public final List<Integer> groups = new ArrayList<>();
        public byte[] photo;
        public long created, modified, deleted, photoChanged;
    }

    public static class Group {
        public String user;
        public int id;
        public String name;
    }

    public final List<Contact> contacts = new ArrayList<>();
    /** While true every request fails with HTTP 500, as a server that is down. */
    public volatile boolean outOfService;
    /** While set, listar is refused with this message (error 2), as a server that declines the listing. */
    public volatile String refusal;
    public final List<Group> groups = new ArrayList<>();
    private final StubServer server;
    private int nextId = 1000;

    /**
     * contacto|usuario|id|nombre|apellidos|telefonos (numero:tipo, comma separated)|grupos (gid,...)|
     * creado (epoch s)|foto (file beside datos.txt, or empty);  grupo|usuario|gid|nombre
     */
    Agenda(StubServer server) throws IOException {
        this.server = server;
        for (String[] row : server.rows("grupo")) {
            Group g = new Group();
            g.user = row[0];
            g.id = Integer.parseInt(row[1]);
            g.name = row[2];
            groups.add(g);
        }
        for (String[] row : server.rows("contacto")) {
            Contact c = new Contact();
            c.user = row[0];
            c.id = Integer.parseInt(row[1]);
            c.fields.put("nombre", row[2]);
            c.fields.put("apellidos", row[3]);
            for (String phone : row[4].split(",")) {
                if (!phone.isEmpty()) {
                    String[] p = phone.split(":");
                    c.phones.add(new String[]{p[0], PHONE_TYPES[Integer.parseInt(p[1])], ""});
                }
            }
            for (String gid : row[5].split(",")) {
                if (!gid.isEmpty()) c.groups.add(Integer.parseInt(gid));
            }
            c.created = c.modified = Long.parseLong(row[6]);
            if (!row[7].isEmpty()) {
                String dir = Paths.get(System.getProperty("stub.data", "stubs/server/datos.txt")).getParent().toString();
                c.photo = Files.readAllBytes(Paths.get(dir, row[7]));
                c.photoChanged = c.created;
            }
            contacts.add(c);
        }
    }

    static String stamp(long seconds) {
        if (seconds == 0) return "";
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(seconds * 1000)) + ".000000+00";
    }

    static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String ok(String extra) {
        return "<error>0</error>" + extra;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    synchronized Contact find(String user, String id) {
        for (Contact c : contacts) {
            if (c.user.equals(user) && String.valueOf(c.id).equals(id) && c.deleted == 0) return c;
        }
        return null;
    }

    synchronized Group group(String user, String gid) {
        for (Group g : groups) {
            if (g.user.equals(user) && String.valueOf(g.id).equals(gid)) return g;
        }
        return null;
    }

    @Override
    public StubServer.Reply answer(StubServer.Request request) {
        if (outOfService) return new StubServer.Reply(500, "text/plain", new byte[0]);
        Accounts.Account account = server.accounts.check(request);
        if (account == null) {
            return StubServer.Reply.text("<error>1</error><msgerr>Usuario o clave incorrectos</msgerr>");
        }
        String user = account.user;
        String action = request.get("accion");
        synchronized (this) {
            switch (action) {
                case "listar":
                    if (refusal != null) return StubServer.Reply.text("<contactos><error>2</error><msgerr>" + esc(refusal) + "</msgerr></contactos>");
                    return StubServer.Reply.text(list(user, request));
                case "insertar":
                    Contact created = new Contact();
                    created.user = user;
                    created.id = nextId++;
                    created.created = created.modified = now();
                    fill(created, request);
                    contacts.add(created);
                    return StubServer.Reply.text(ok("<id>" + created.id + "</id>"));
                case "subir_foto":
                    byte[] photo = request.files.get("fichero");
                    Contact withPhoto = find(user, request.get("id"));
                    if (withPhoto == null || photo == null || photo.length == 0) break;
                    withPhoto.photo = photo;
                    withPhoto.photoChanged = withPhoto.modified = now();
                    return StubServer.Reply.text(ok(""));
                case "insertar_grupo":
                    // An empty name or one the user already has is refused.
                    if (request.get("grupo").isEmpty() || groups.stream().anyMatch(x -> x.user.equals(user) && x.name.equals(request.get("grupo")))) break;
                    Group g = new Group();
                    g.user = user;
                    g.id = nextId++;
                    g.name = request.get("grupo");
                    groups.add(g);
                    return StubServer.Reply.text(ok("<gid>" + g.id + "</gid>"));
                case "importar":
                    return StubServer.Reply.text(ok("<inserciones>" + importVcards(user, request) + "</inserciones>"));
                default:
                    Contact c = find(user, request.get("id"));
                    if (c == null) break;
                    if (action.equals("actualizar")) {
                        fill(c, request);
                    } else if (action.equals("eliminar")) {
                        c.deleted = now();
                        return StubServer.Reply.text(ok(""));
                    } else if (action.equals("eliminar_foto")) {
                        c.photo = null;
                        c.photoChanged = now();
                    } else if (action.equals("asignar_grupo_id") && group(user, request.get("gid")) != null) {
                        c.groups.add(Integer.valueOf(request.get("gid")));
                    } else if (action.equals("quitar_grupo_id") && c.groups.contains(Integer.valueOf(request.get("gid")))) {
                        c.groups.remove(Integer.valueOf(request.get("gid")));
                    } else {
                        break;
                    }
                    c.modified = now();
                    return StubServer.Reply.text(ok(""));
            }
        }
        return StubServer.Reply.text("<error>2</error><msgerr>Peticion no valida</msgerr>");
    }

    /** The fields of the contact's query string (Contact.toQueryString in the app). */
    private static void fill(Contact c, StubServer.Request request) {
        for (String field : FIELDS) {
            c.fields.put(field, request.get(field.equals("direccion") ? "domicilio" : field));
        }
        c.phones.clear();
        for (int i = 1; i <= number(request.get("num_telefonos")); i++) {
            int type = number(request.get("tipo_telefono" + i));
            c.phones.add(new String[]{request.get("telefono" + i), type >= 0 && type < PHONE_TYPES.length ? PHONE_TYPES[type] : "",
                    request.get("custom_telefono" + i)});
        }
        c.emails.clear();
        for (int i = 1; i <= number(request.get("num_emails")); i++) {
            int type = number(request.get("tipo_email" + i));
            c.emails.add(new String[]{request.get("email" + i), type >= 0 && type < EMAIL_TYPES.length ? EMAIL_TYPES[type] : "",
                    request.get("custom_email" + i)});
        }
        c.extras.clear();
        for (int i = 1; i <= number(request.get("num_extras")); i++) {
            c.extras.add(new String[]{request.get("nombre_extra" + i), request.get("extra" + i)});
        }
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Every live contact of the account, or with actualizado/eliminados (epoch seconds) only those
     * created, changed or deleted after them; with grupo only those of that group.
     */
    private String list(String user, StubServer.Request request) {
        boolean changesOnly = request.params.containsKey("actualizado");
        long since = number(request.get("actualizado"));
        long deletedSince = number(request.get("eliminados"));
        long lastChange = 0, lastDeleted = 0;
        StringBuilder xml = new StringBuilder("<contactos><error>0</error><puede_cambiar>1</puede_cambiar>");
        for (Contact c : contacts) {
            if (!c.user.equals(user)) continue;
            lastChange = Math.max(lastChange, c.modified);
            lastDeleted = Math.max(lastDeleted, c.deleted);
            boolean send = changesOnly ? (c.deleted == 0 ? c.modified > since : c.deleted > deletedSince) : c.deleted == 0;
            if (!request.get("grupo").isEmpty()) {
                boolean inGroup = false;
                for (int gid : c.groups) {
                    Group g = group(user, String.valueOf(gid));
                    inGroup |= g != null && g.name.equals(request.get("grupo"));
                }
                send &= inGroup;
            }
            if (send) xml.append(contact(c));
        }
        xml.append("<ult_modificado>").append(stamp(lastChange)).append("</ult_modificado>");
        xml.append("<ult_eliminado>").append(stamp(lastDeleted)).append("</ult_eliminado>");
        xml.append("<grupos_id>");
        for (Group g : groups) {
            if (!g.user.equals(user)) continue;
            int count = 0;
            for (Contact c : contacts) {
                if (c.user.equals(user) && c.deleted == 0 && c.groups.contains(g.id)) count++;
            }
            xml.append("<grupo><gnombre>").append(esc(g.name)).append("</gnombre><gid>").append(g.id)
                    .append("</gid><num_contactos>").append(count).append("</num_contactos></grupo>");
        }
        return xml.append("</grupos_id></contactos>").toString();
    }

    /** One <contacto> as XmlContactParser reads it; a deleted one carries only its id and eliminado. */
    private String contact(Contact c) {
        StringBuilder x = new StringBuilder("<contacto>");
        if (c.deleted == 0) {
            for (Map.Entry<String, String> field : c.fields.entrySet()) {
                x.append('<').append(field.getKey()).append('>').append(esc(field.getValue())).append("</").append(field.getKey()).append('>');
            }
            for (String[] p : c.phones) {
                x.append("<telefono><numero>").append(esc(p[0])).append("</numero><tipo>").append(esc(p[1]))
                        .append("</tipo><custom>").append(esc(p[2])).append("</custom></telefono>");
            }
            for (String[] e : c.emails) {
                x.append("<email><email>").append(esc(e[0])).append("</email><tipo>").append(esc(e[1]))
                        .append("</tipo><custom>").append(esc(e[2])).append("</custom></email>");
            }
            for (String[] e : c.extras) {
                x.append("<extra><nombre>").append(esc(e[0])).append("</nombre><valor>").append(esc(e[1])).append("</valor></extra>");
            }
            x.append("<grupos_id>");
            for (int gid : c.groups) {
                Group g = group(c.user, String.valueOf(gid));
                x.append("<grupo><gnombre>").append(esc(g.name)).append("</gnombre><gid>").append(gid).append("</gid></grupo>");
            }
            x.append("</grupos_id>");
            String url = c.photo == null ? "" : "https://cgi.contacts-service.example/cgi-bin/phone2/foto_contacto?id=" + c.id;
            x.append("<original>").append(esc(url)).append("</original><thumbnail_120>").append(esc(url))
                    .append("</thumbnail_120><thumbnail_24>").append(esc(url)).append("</thumbnail_24>");
            x.append("<modificada>").append(stamp(c.photoChanged)).append("</modificada>");
            x.append("<num_telefonos>").append(c.phones.size()).append("</num_telefonos><num_emails>").append(c.emails.size())
                    .append("</num_emails><num_grupos>").append(c.groups.size()).append("</num_grupos><num_extras>")
                    .append(c.extras.size()).append("</num_extras>");
            x.append("<creado>").append(stamp(c.created)).append("</creado><modificado>").append(stamp(c.modified)).append("</modificado>");
        } else {
            x.append("<creado></creado><modificado></modificado>");
        }
        x.append("<id>").append(c.id).append("</id><eliminado>").append(stamp(c.deleted)).append("</eliminado>");
        return x.append("</contacto>").toString();
    }

    /** importar: one contact per vCard of the uploaded file (FN or N, TEL lines), into the group if given. */
    private int importVcards(String user, StubServer.Request request) {
        byte[] file = request.files.get("fichero_vcard");
        if (file == null) return 0;
        int count = 0;
        Contact c = null;
        for (String line : new String(file, StandardCharsets.UTF_8).split("\r?\n")) {
            if (line.equalsIgnoreCase("BEGIN:VCARD")) {
                c = new Contact();
                c.user = user;
                c.created = c.modified = now();
                for (String field : FIELDS) c.fields.put(field, "");
            } else if (c != null && line.equalsIgnoreCase("END:VCARD")) {
                c.id = nextId++;
                if (!request.get("grupo").isEmpty()) c.groups.add(Integer.valueOf(request.get("grupo")));
                contacts.add(c);
                count++;
                c = null;
            } else if (c != null && (line.startsWith("FN:") || line.startsWith("FN;"))) {
                c.fields.put("nombre", line.substring(line.indexOf(':') + 1));
            } else if (c != null && line.startsWith("TEL")) {
                c.phones.add(new String[]{line.substring(line.indexOf(':') + 1), PHONE_TYPES[7], ""});
            }
        }
        return count;
    }

    /** foto_contacto?id=N: the contact's photo, for its owner only. */
    public StubServer.Reply photo(StubServer.Request request) {
        Accounts.Account account = server.accounts.check(request);
        Contact c = account == null ? null : find(account.user, request.get("id"));
        if (c == null || c.photo == null) return new StubServer.Reply(404, "text/plain", new byte[0]);
        return new StubServer.Reply(200, "image/png", c.photo);
    }
}
