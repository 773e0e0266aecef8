// Stand-in for the mediation server, which can't be had here: a small HTTP server on 127.0.0.1
// that serves one instructions file for one app id and takes the SDK's event batches.
package com.melravo.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * GET /mi?appId=… answers the instructions file (read anew on each request) with an ETag of its
 * body, 304 when If-None-Match matches, a Cache-Control max-age and the country header; an
 * unknown app id gets 404. POST /client-event-stream/non-authenticated/events takes a JSON array
 * of events, answers 200 and prints the event names of the batch on one line.
 */
public class MediationServer {
    private final File instructions;
    private final String appId;
    private final String country;
    private final int maxAgeSeconds;
    private HttpServer server;

    public MediationServer(File instructions, String appId, String country, int maxAgeSeconds) {
        this.instructions = instructions;
        this.appId = appId;
        this.country = country;
        this.maxAgeSeconds = maxAgeSeconds;
    }

    /**
     * Listens on a free port of 127.0.0.1 and returns the base URL to hand to the SDK.
     */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/mi", this::serveInstructions);
        server.createContext("/client-event-stream/non-authenticated/events", this::takeEvents);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void serveInstructions(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        if (!"GET".equals(exchange.getRequestMethod()) || !appId.equals(query.get("appId"))) {
            send(exchange, 404, null);
            return;
        }
        byte[] body = Files.readAllBytes(instructions.toPath());
        String etag = "\"" + sha256(body) + "\"";
        exchange.getResponseHeaders().set("ETag", etag);
        exchange.getResponseHeaders().set("Cache-Control", "max-age=" + maxAgeSeconds);
        exchange.getResponseHeaders().set("X-piq-country", country);
        int status = etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match")) ? 304 : 200;
        System.out.println("server: GET /mi appId=" + query.get("appId") + " -> " + status);
        send(exchange, status, status == 304 ? null : body);
    }

    private void takeEvents(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 404, null);
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        List<String> names = new ArrayList<>();
        for (JsonElement event : JsonParser.parseString(body).getAsJsonArray()) {
            names.add(event.getAsJsonObject().get("en").getAsString());
        }
        System.out.println("server: events batch of " + names.size() + ": " + String.join(" ", names));
        send(exchange, 200, null);
    }

    /**
     * A null body sends no body at all (a 304 must not have one).
     */
    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static String sha256(byte[] body) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(body)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
