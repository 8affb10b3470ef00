/*
 * Stand-in for the game's cloud-save server, for tests and examples only: a small HTTP server on
 * 127.0.0.1 that keeps archives in memory. It speaks the protocol that TapTapCloudSave describes.
 */
package com.taptap.sdk.cloudsave.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class CloudSaveStubServer {
    private static final class Archive {
        final String uuid = UUID.randomUUID().toString();
        String fileId;
        JSONObject metadata;
        byte[] file;
        byte[] cover;

        JSONObject toJson() throws JSONException {
            return new JSONObject()
                    .put("uuid", uuid)
                    .put("fileId", fileId)
                    .put("name", metadata.optString("name"))
                    .put("summary", metadata.optString("summary"))
                    .put("extra", metadata.optString("extra"))
                    .put("playtime", metadata.optLong("playtime"))
                    .put("saveSize", file.length)
                    .put("coverSize", cover == null ? 0 : cover.length);
        }
    }

    private final Map<String, Archive> archives = new LinkedHashMap<>();
    private final HttpServer server;

    /**
     * Starts on 127.0.0.1 at the given port; 0 picks a free one.
     */
    public CloudSaveStubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/archives", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String[] parts = exchange.getRequestURI().getPath().split("/");
            String method = exchange.getRequestMethod();
            if (parts.length == 2 && method.equals("GET")) {
                JSONArray list = new JSONArray();
                for (Archive archive : archives.values()) list.put(archive.toJson());
                reply(exchange, 200, list.toString().getBytes(StandardCharsets.UTF_8));
            } else if (parts.length == 2 && method.equals("POST")) {
                Archive archive = new Archive();
                store(archive, body(exchange));
                archives.put(archive.uuid, archive);
                reply(exchange, 200, archive.toJson());
            } else {
                Archive archive = parts.length >= 3 ? archives.get(parts[2]) : null;
                if (archive == null) {
                    error(exchange, 404, "Archive not found");
                } else if (parts.length == 3 && method.equals("PUT")) {
                    store(archive, body(exchange));
                    reply(exchange, 200, archive.toJson());
                } else if (parts.length == 3 && method.equals("DELETE")) {
                    archives.remove(archive.uuid);
                    reply(exchange, 200, archive.toJson());
                } else if (parts.length == 4 && method.equals("GET")) {
                    String query = exchange.getRequestURI().getQuery();
                    byte[] bytes = parts[3].equals("file") ? archive.file : parts[3].equals("cover") ? archive.cover : null;
                    if (!("fileId=" + archive.fileId).equals(query)) {
                        error(exchange, 404, "File not found");
                    } else if (bytes == null) {
                        error(exchange, 404, "Archive has no " + parts[3]);
                    } else {
                        reply(exchange, 200, bytes);
                    }
                } else {
                    error(exchange, 400, "Bad request");
                }
            }
        } catch (RuntimeException | JSONException e) {
            reply(exchange, 400, ("{\"code\":400,\"message\":" + JSONObject.quote("Bad request: " + e.getMessage()) + "}")
                    .getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * A new or updated archive gets its metadata, file and cover, and a new file id.
     */
    private static void store(Archive archive, JSONObject body) throws JSONException {
        archive.metadata = body.getJSONObject("metadata");
        archive.file = Base64.getDecoder().decode(body.getString("file"));
        archive.cover = body.has("cover") ? Base64.getDecoder().decode(body.getString("cover")) : null;
        archive.fileId = UUID.randomUUID().toString();
    }

    private static JSONObject body(HttpExchange exchange) throws IOException, JSONException {
        return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException, JSONException {
        reply(exchange, status, new JSONObject().put("code", status).put("message", message));
    }

    private static void reply(HttpExchange exchange, int status, JSONObject json) throws IOException {
        reply(exchange, status, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
