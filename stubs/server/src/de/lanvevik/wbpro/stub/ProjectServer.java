/*
 * Stand-in for the project server that the app synchronizes with (the real one can't be had here).
 * It serves the API the app calls from the sample data in stubs/server/data, keeps tasks,
 * data records and uploaded photos in memory, and delivers export reports as mail files into an
 * outbox folder. Start: ProjectServer [port], default port: sync.port of src/main/assets/app.properties.
 */
package de.lanvevik.wbpro.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Serves an HTTP API over project data read once from project.json and then kept in memory. Every
 * request runs through the synchronized handle method, which checks Basic credentials, resolves
 * the project from the second path segment and dispatches on the rest of the path. The load step
 * numbers each project tree in pre-order, so the flat structure, the task answers and the export
 * can all work with tree indexes. Synchronization merges posted client data into the tasks and
 * records, then answers with copies of those whose change time lies after the since parameter. The
 * constructor must finish before start is called.
 */
public class ProjectServer {

    private final Path dataDir;
    private final Path outbox;
    private final HttpServer server;
    private final Gson gson = new Gson();
    /**
     * Each user has a name, a password and a projects array of the project ids it may open.
     */
    private final JsonArray users;
    /**
     * Keyed by the uniBIN of each project's root element, in the order of the file.
     */
    private final Map<String, Project> projects = new LinkedHashMap<>();

    /** One project: its numbered tree, and tasks and data records with the time they last changed. */
    static class Project {
        JsonObject root;
        /**
         * Filled by number in pre-order, so a node's position in this list equals its treeIndex.
         */
        final List<JsonObject> elements = new ArrayList<>();
        final Map<String, JsonObject> tasks = new LinkedHashMap<>();
        final Map<String, JsonObject> dataRecords = new LinkedHashMap<>();
        /**
         * Change time in epoch milliseconds per task or record id. It starts from updatedAt or
         * createdAt, synchronization sets it to the current time, and changedAfter compares it
         * with since.
         */
        final Map<String, Long> changed = new HashMap<>();
        /**
         * Uploaded photo bytes by fileId; media looks here before the sample files in the medias
         * folder.
         */
        final Map<String, byte[]> medias = new HashMap<>();
        JsonObject workCycles;
        JsonArray documents;
    }

    public ProjectServer(Path dataDir, Path outbox, int port) throws IOException {
        this.dataDir = dataDir;
        this.outbox = outbox;
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(dataDir.resolve("project.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        users = data.getAsJsonArray("users");
        for (JsonElement p : data.getAsJsonArray("projects")) {
            Project project = load(p.getAsJsonObject());
            // The root's uniBIN is also the project id that clients put into the URL.
            projects.put(project.root.getAsJsonObject("properties").get("uniBIN").getAsString(), project);
        }
        // Binds to localhost only; the backlog 0 leaves the queue length to the system default,
        // and port 0 takes a free port, which getPort then reports.
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        // A delay of 0 closes the server without waiting for exchanges still running.
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public Path getOutbox() {
        return outbox;
    }

    /** The stored task or data record with this id, as the server holds it now. */
    public synchronized JsonObject find(String projectId, String id) {
        Project p = projects.get(projectId);
        // Tasks are checked first; an id that is in neither map gives null.
        return p.tasks.containsKey(id) ? p.tasks.get(id) : p.dataRecords.get(id);
    }

    public synchronized byte[] media(String projectId, String mediaId) throws IOException {
        Project p = projects.get(projectId);
        if (p.medias.containsKey(mediaId)) {
            return p.medias.get(mediaId);
        }
        Path file = dataDir.resolve("medias").resolve(mediaId + ".jpg");
        // Null when the file does not exist either, which the byte-sending send turns into a 404.
        return Files.exists(file) ? Files.readAllBytes(file) : null;
    }

    /** Raises the structure version, as an edit of the project tree on the server would. */
    public synchronized void raiseVersion(String projectId) {
        JsonObject props = projects.get(projectId).root.getAsJsonObject("properties");
        // Clients read this version through the project overview route, the request with no
        // further path.
        props.addProperty("version", props.get("version").getAsInt() + 1);
    }

    private Project load(JsonObject data) {
        Project p = new Project();
        p.root = data.getAsJsonObject("root");
        // Numbering runs before the tasks are read, so the elements list is complete from the
        // start.
        number(p, p.root, 0, 0);
        for (JsonElement t : data.getAsJsonArray("tasks")) {
            JsonObject task = t.getAsJsonObject();
            p.tasks.put(task.get("id").getAsString(), task);
            p.changed.put(task.get("id").getAsString(), task.get("updatedAt").getAsLong());
        }
        for (JsonElement r : data.getAsJsonArray("dataRecords")) {
            JsonObject record = r.getAsJsonObject();
            p.dataRecords.put(record.get("id").getAsString(), record);
            p.changed.put(record.get("id").getAsString(), record.get("createdAt").getAsLong());
        }
        p.workCycles = data.getAsJsonObject("workCycles");
        p.documents = data.getAsJsonArray("documents");
        return p;
    }

    /** Numbers the nested tree in pre-order; returns the last tree index of the subtree. */
    private int number(Project p, JsonObject node, int treeIndex, int depth) {
        JsonObject props = node.getAsJsonObject("properties");
        // Example: a root with children A (holding A1) and B gets root 0, A 1, A1 2, B 3; A's last
        // index is 2 and the root's is 3.
        props.addProperty("treeIndex", treeIndex);
        props.addProperty("depth", depth);
        p.elements.add(node);
        int last = treeIndex;
        if (node.has("children")) {
            for (JsonElement child : node.getAsJsonArray("children")) {
                // Each child starts one past the previous child's whole subtree, so the indexes of
                // a subtree are contiguous.
                last = number(p, child.getAsJsonObject(), last + 1, depth + 1);
            }
        }
        // A node and all its descendants cover exactly treeIndex up to this value, which export
        // uses as its range.
        props.addProperty("lastDescendantTreeIndex", last);
        return last;
    }

    /**
     * Linear search over all elements that returns the properties object rather than the node, or
     * null for an unknown uniBIN.
     */
    private JsonObject element(Project p, String uniBIN) {
        for (JsonObject e : p.elements) {
            if (e.getAsJsonObject("properties").get("uniBIN").getAsString().equals(uniBIN)) {
                return e.getAsJsonObject("properties");
            }
        }
        return null;
    }

    /**
     * Holds the same lock as find, media and raiseVersion, so requests and direct calls change the
     * maps one at a time.
     */
    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            JsonObject user = authenticate(ex.getRequestHeaders().getFirst("Authorization"));
            // One leading and one trailing slash are stripped; for example
            // /projects/P1/tasks/synchronize/ gives projects, P1, tasks, synchronize.
            String[] path = ex.getRequestURI().getPath().replaceAll("^/|/$", "").split("/");
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            // Missing or wrong credentials and any first segment other than projects all answer
            // 401, not 404.
            if (user == null || !"projects".equals(path[0])) {
                send(ex, 401, "");
                return;
            }
            // The bare /projects lists each project of the user, named after its root element.
            if (path.length == 1) {
                JsonArray list = new JsonArray();
                for (JsonElement id : user.getAsJsonArray("projects")) {
                    JsonObject entry = new JsonObject();
                    entry.addProperty("id", id.getAsString());
                    entry.addProperty("name", element(projects.get(id.getAsString()), id.getAsString()).get("name").getAsString());
                    list.add(entry);
                }
                send(ex, 200, list.toString());
                return;
            }
            Project p = projects.get(path[1]);
            // The project must exist and also appear in the user's own list; otherwise the answer
            // is 401.
            if (p == null || !user.getAsJsonArray("projects").contains(new com.google.gson.JsonPrimitive(path[1]))) {
                send(ex, 401, "");
                return;
            }
            // The route is the path after the project id, for example medias/abc for
            // /projects/P1/medias/abc.
            String route = String.join("/", java.util.Arrays.copyOfRange(path, 2, path.length));
            String method = ex.getRequestMethod();
            // Only the version is sent, so a client can compare it with its stored one before it
            // fetches the whole tree through json.
            if (route.isEmpty()) {
                JsonObject overview = new JsonObject();
                JsonObject props = new JsonObject();
                props.add("version", p.root.getAsJsonObject("properties").get("version"));
                overview.add("properties", props);
                send(ex, 200, overview.toString());
            } else if (route.equals("json")) {
                send(ex, 200, structure(p).toString());
            } else if (route.equals("tasks/synchronize") && method.equals("POST")) {
                // The since parameter is required; without it Long.parseLong throws a
                // NumberFormatException, which the catch below turns into a 500.
                send(ex, 200, synchronizeTasks(p, body(ex), Long.parseLong(query.get("since"))).toString());
            } else if (route.equals("dataRecords/synchronize") && method.equals("POST")) {
                send(ex, 200, synchronizeRecords(p, body(ex), Long.parseLong(query.get("since"))).toString());
            } else if (route.equals("medias") && method.equals("POST")) {
                Map<String, byte[]> parts = multipart(ex);
                // The fileId part carries the id as text and the file part the image bytes.
                p.medias.put(new String(parts.get("fileId"), StandardCharsets.UTF_8), parts.get("file"));
                send(ex, 201, "");
            } else if (route.startsWith("medias/")) {
                // path[3] is the media id; any segments after it are ignored.
                send(ex, media(path[1], path[3]), "image/jpeg");
            } else if (route.equals("workCycles/json")) {
                send(ex, 200, workCycles(p).toString());
            } else if (route.equals("documents/contractors")) {
                send(ex, 200, documents(p).toString());
            } else if (route.startsWith("documents/contractors/")) {
                // path[4] is the document id; an id that is not a number throws and ends as a 500.
                JsonObject doc = document(p, Long.parseLong(path[4]));
                // An unknown id gives null and therefore a 404.
                send(ex, doc == null ? null : Files.readAllBytes(dataDir.resolve("documents").resolve(doc.get("file").getAsString())), "application/pdf");
            } else if (route.equals("export") && method.equals("POST")) {
                // Expects a body such as {"filter":{"uniBIN":"..."}}; the recipient comes from the
                // email query parameter.
                String uniBIN = JsonParser.parseString(body(ex)).getAsJsonObject().getAsJsonObject("filter").get("uniBIN").getAsString();
                export(p, uniBIN, query.get("email"));
                send(ex, 202, "");
            } else {
                send(ex, 404, "");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, String.valueOf(e));
        }
    }

    private JsonObject authenticate(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        // The header holds Base64 of name:password; the limit of 2 keeps any further colons inside
        // the password.
        String[] pair = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        for (JsonElement u : users) {
            JsonObject user = u.getAsJsonObject();
            // A decoded value without a colon gives one part and so matches no user.
            if (pair.length == 2 && user.get("name").getAsString().equals(pair[0]) && user.get("password").getAsString().equals(pair[1])) {
                return user;
            }
        }
        return null;
    }

    /** The elements in pre-order, flat, without their children; the element id is its uniBIN. */
    private JsonArray structure(Project p) {
        JsonArray list = new JsonArray();
        for (JsonObject e : p.elements) {
            JsonObject flat = new JsonObject();
            flat.add("id", e.getAsJsonObject("properties").get("uniBIN"));
            flat.add("type", e.get("type"));
            // The stored properties object itself is added, not a copy; it is serialized straight
            // away.
            flat.add("properties", e.getAsJsonObject("properties"));
            list.add(flat);
        }
        return list;
    }

    private JsonArray synchronizeTasks(Project p, String body, long since) {
        long now = System.currentTimeMillis();
        for (JsonElement t : JsonParser.parseString(body).getAsJsonArray()) {
            JsonObject posted = t.getAsJsonObject();
            JsonObject task = p.tasks.get(posted.get("id").getAsString());
            if (task != null) {
                // Only status and recordedAt are taken from a posted task, and posted ids the
                // server does not hold are skipped.
                task.add("status", posted.get("status"));
                task.add("recordedAt", posted.get("recordedAt"));
                task.addProperty("updatedAt", now);
                p.changed.put(posted.get("id").getAsString(), now);
            }
        }
        // Tasks posted in this request carry the time now, so they come back as well whenever
        // since is earlier than now.
        JsonArray answer = changedAfter(p, p.tasks.values(), since);
        for (JsonElement copy : answer) {
            JsonObject task = copy.getAsJsonObject();
            task.addProperty("projectId", p.root.getAsJsonObject("properties").get("uniBIN").getAsString());
            JsonObject element = element(p, task.get("uniBIN").getAsString());
            // projectId and treeIndex go onto the copies only; -1 marks a task whose uniBIN is not
            // in the tree.
            task.addProperty("treeIndex", element == null ? -1 : element.get("treeIndex").getAsInt());
        }
        return answer;
    }

    private JsonArray synchronizeRecords(Project p, String body, long since) {
        long now = System.currentTimeMillis();
        for (JsonElement r : JsonParser.parseString(body).getAsJsonArray()) {
            JsonObject record = r.getAsJsonObject();
            // A posted record replaces the stored one with the same id as a whole, or is added if
            // it is new.
            p.dataRecords.put(record.get("id").getAsString(), record);
            p.changed.put(record.get("id").getAsString(), now);
        }
        return changedAfter(p, p.dataRecords.values(), since);
    }

    /** Copies of the tasks or data records that changed after since. */
    private static JsonArray changedAfter(Project p, Collection<JsonObject> items, long since) {
        JsonArray answer = new JsonArray();
        for (JsonObject item : items) {
            // The comparison is strict: with since 1000, a change time of 1000 is left out and
            // 1001 is sent.
            if (p.changed.get(item.get("id").getAsString()) > since) {
                // Deep copies let the callers add fields without altering the stored objects.
                answer.add(item.deepCopy());
            }
        }
        return answer;
    }

    /** Work packages carry days relative to today in the data ("Start": -2 is the day before yesterday). */
    private JsonObject workCycles(Project p) {
        JsonObject answer = p.workCycles.deepCopy();
        for (JsonElement w : answer.getAsJsonArray("workPackages")) {
            JsonObject pack = w.getAsJsonObject();
            // A stored Start of -2 becomes the ISO date two days before today's local date.
            pack.addProperty("Start", LocalDate.now().plusDays(pack.get("Start").getAsInt()).toString());
            pack.addProperty("Ende", LocalDate.now().plusDays(pack.get("Ende").getAsInt()).toString());
        }
        return answer;
    }

    private JsonArray documents(Project p) throws IOException {
        JsonArray answer = new JsonArray();
        for (JsonElement d : p.documents) {
            JsonObject doc = d.getAsJsonObject().deepCopy();
            // The file name is removed from the copy and replaced by the file's size in bytes; a
            // missing file throws an IOException.
            doc.addProperty("size", Files.size(dataDir.resolve("documents").resolve(doc.remove("file").getAsString())));
            answer.add(doc);
        }
        return answer;
    }

    private JsonObject document(Project p, long id) {
        for (JsonElement d : p.documents) {
            if (d.getAsJsonObject().get("id").getAsLong() == id) {
                return d.getAsJsonObject();
            }
        }
        return null;
    }

    /** Writes the defect report of the element's subtree (open and controlled defects) as a mail file. */
    private void export(Project p, String uniBIN, String email) throws IOException {
        JsonObject element = element(p, uniBIN);
        // From here to lastDescendantTreeIndex spans the element and its whole subtree.
        int from = element.get("treeIndex").getAsInt();
        int to = element.get("lastDescendantTreeIndex").getAsInt();
        StringBuilder mail = new StringBuilder("To: " + email + "\nSubject: Mängelbericht " + element.get("name").getAsString() + "\n\n");
        // Walking the elements outside and the tasks inside lists the defects in tree order.
        for (JsonObject e : p.elements) {
            JsonObject props = e.getAsJsonObject("properties");
            int index = props.get("treeIndex").getAsInt();
            for (JsonObject task : p.tasks.values()) {
                String status = task.get("status").getAsString();
                // Only tasks in the range, attached to this element and in status DEFECTIVE or
                // CONTROL_DEFECT make a line.
                if (from <= index && index <= to && task.get("uniBIN").getAsString().equals(props.get("uniBIN").getAsString())
                        && (status.equals("DEFECTIVE") || status.equals("CONTROL_DEFECT"))) {
                    mail.append(String.format("%s (%s): %s [%s]%n", props.get("name").getAsString(), props.get("uniBIN").getAsString(),
                            task.get("description").getAsString(), status));
                }
            }
        }
        Files.createDirectories(outbox);
        // The nanosecond clock in the name keeps the reports of separate calls apart.
        Files.write(outbox.resolve("report-" + System.nanoTime() + ".eml"), mail.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                // A pair without an equals sign maps to an empty string; names and values are
                // URL-decoded as UTF-8.
                map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return map;
    }

    private static byte[] bytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(bytes(ex.getRequestBody()), StandardCharsets.UTF_8);
    }

    /** The parts of a multipart/form-data body by field name. */
    private static Map<String, byte[]> multipart(HttpExchange ex) throws IOException {
        // Every line before a part starts with two dashes followed by the boundary value from the
        // Content-Type header.
        String boundary = "--" + ex.getRequestHeaders().getFirst("Content-Type").replaceAll(".*boundary=", "");
        byte[] body = bytes(ex.getRequestBody());
        // ISO-8859-1 maps each byte to one character and back, so binary image data survives the
        // string search.
        String latin = new String(body, StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        int start = latin.indexOf(boundary);
        while (start >= 0) {
            int next = latin.indexOf(boundary, start + boundary.length());
            // The closing boundary has no boundary after it, so the search ends there.
            if (next < 0) {
                break;
            }
            // Skips the boundary and the CRLF after it, and drops the CRLF before the next
            // boundary.
            String part = latin.substring(start + boundary.length() + 2, next - 2);
            int headerEnd = part.indexOf("\r\n\r\n");
            // The field name is taken from the name="..." attribute in the part's headers.
            String name = part.substring(0, headerEnd).replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
            parts.put(name, part.substring(headerEnd + 4).getBytes(StandardCharsets.ISO_8859_1));
            start = next;
        }
        return parts;
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // A length of -1 tells HttpServer that no body follows; any other value is the exact body
        // length.
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void send(HttpExchange ex, byte[] bytes, String type) throws IOException {
        if (bytes == null) {
            send(ex, 404, "");
            return;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        // Always 200; missing content has already become a 404 above.
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port;
        // The first argument is the port; without one, sync.port from the app's properties file is
        // used.
        if (args.length > 0) {
            port = Integer.parseInt(args[0]);
        } else {
            Properties properties = new Properties();
            try (InputStream in = new FileInputStream("src/main/assets/app.properties")) {
                properties.load(in);
            }
            port = Integer.parseInt(properties.getProperty("sync.port"));
        }
        // The relative paths resolve against the working directory, so the server has to start
        // from the project root.
        ProjectServer server = new ProjectServer(Paths.get("stubs/server/data"), Paths.get("target/outbox"), port);
        server.start();
        System.out.println("Project server on http://localhost:" + server.getPort() + ", outbox " + server.getOutbox().toAbsolutePath());
    }
}
