// Stand-in for the Google Drive service, not Google's code: a small HTTP server on 127.0.0.1 that keeps an
// app-data folder in memory and answers what the real Drive client sends for files.list, files.create
// and files.update (with their resumable media upload), files.get with alt=media and files.delete.
package drive;

import com.google.api.client.util.DateTime;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

public class DriveServer {
    /** The files in the order they were made, so oldest createdTime first. */
    private final Map<String, JsonObject> files = new LinkedHashMap<>();
    private final Map<String, byte[]> contents = new HashMap<>();
    /** Open upload sessions: the metadata of the file to make, or the file whose content is replaced. */
    private final Map<String, JsonObject> uploads = new HashMap<>();
    private final HttpServer server;
    private int made;

    public DriveServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address that the system property "drive.server" names. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(decode(keyValue[0]), keyValue.length > 1 ? decode(keyValue[1]) : "");
        }
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String id = path.matches(".*/files/[^/]+") ? path.substring(path.lastIndexOf('/') + 1) : null;
        InputStream in = exchange.getRequestBody();
        byte[] body = ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))
                ? new GZIPInputStream(in) : in).readAllBytes();

        if (id != null && !files.containsKey(id)) {
            // An empty body, where Drive answers an unknown file id with a JSON error.
            send(exchange, 404, new byte[0]);
        } else if (query.containsKey("upload_id")) {
            JsonObject file = uploads.remove(query.get("upload_id"));
            if (!file.has("id")) {
                String name = file.has("name") ? file.get("name").getAsString() : "Untitled";
                // Counting ids 1, 2, 3, where Drive gives opaque strings.
                file.addProperty("id", String.valueOf(++made));
                file.addProperty("name", name);
                if (name.lastIndexOf('.') >= 0) {
                    file.addProperty("fileExtension", name.substring(name.lastIndexOf('.') + 1));
                }
                file.addProperty("createdTime", new DateTime(System.currentTimeMillis()).toStringRfc3339());
                files.put(file.get("id").getAsString(), file);
            }
            file.addProperty("size", String.valueOf(body.length));
            contents.put(file.get("id").getAsString(), body);
            sendJson(exchange, file);
        } else if ("resumable".equals(query.get("uploadType"))) {
            String uploadId = UUID.randomUUID().toString();
            JsonObject metadata = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            // An update drops its metadata body and replaces only the content, where Drive applies
            // both.
            uploads.put(uploadId, id == null ? metadata : files.get(id));
            exchange.getResponseHeaders().set("Location", url() + path + "?uploadType=resumable&upload_id=" + uploadId);
            send(exchange, 200, new byte[0]);
        } else if (method.equals("DELETE") && id != null) {
            files.remove(id);
            contents.remove(id);
            send(exchange, 204, new byte[0]);
        } else if (method.equals("GET") && id != null && "media".equals(query.get("alt"))) {
            send(exchange, 200, contents.get(id));
        } else if (method.equals("GET") && id == null) {
            // Every file is listed in full whatever "q", "spaces" or "fields" asks, unlike Drive,
            // which filters and trims by them.
            List<JsonObject> listed = new ArrayList<>(files.values());
            // Only this orderBy is honoured and no nextPageToken is ever sent, unlike Drive, which
            // pages the rest.
            if ("createdTime desc".equals(query.get("orderBy"))) {
                Collections.reverse(listed);
            }
            int pageSize = query.containsKey("pageSize") ? Integer.parseInt(query.get("pageSize")) : listed.size();
            JsonArray page = new JsonArray();
            listed.stream().limit(pageSize).forEach(page::add);
            JsonObject reply = new JsonObject();
            reply.add("files", page);
            sendJson(exchange, reply);
        } else {
            send(exchange, 400, new byte[0]);
        }
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    private static void sendJson(HttpExchange exchange, JsonObject json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        send(exchange, 200, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
