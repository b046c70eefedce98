package com.daltania.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the WordPress site that the app shows, with its app plugin's three endpoints
 * (`?daltania=1&action=…`): app.config, app.preview_config and app.register_device. JDK only,
 * bound to 127.0.0.1. Data files beside it: data/app-config.json, and one file a valid preview
 * token in data/preview-tokens/<token>.json. "{{site}}" in them becomes this server's own URL.
 * Any other GET gets a plain page, so the tabs' URLs open in a browser too.
 *
 * Run: java stubs/site/com/daltania/stubs/DaltaniaSiteStub.java [port] [data dir]
 */
public final class DaltaniaSiteStub {

    private final HttpServer server;
    private final Path dataDir;
    private final List<String> registeredTokens = new ArrayList<>();

    private DaltaniaSiteStub(HttpServer server, Path dataDir) {
        this.server = server;
        this.dataDir = dataDir;
    }

    /** Port 0 takes a free one. */
    public static DaltaniaSiteStub start(int port, Path dataDir) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        DaltaniaSiteStub stub = new DaltaniaSiteStub(http, dataDir);
        http.createContext("/", stub::handle);
        http.start();
        return stub;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8790;
        DaltaniaSiteStub stub = start(port, Paths.get(args.length > 1 ? args[1] : "stubs/site/data"));
        System.out.println("Site stand-in on " + stub.baseUrl());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The push tokens that app.register_device received, in order. */
    public synchronized List<String> registeredTokens() {
        return new ArrayList<>(registeredTokens);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> params = parse(ex.getRequestURI().getRawQuery());
            if (!"1".equals(params.get("daltania"))) {
                send(ex, 200, "text/html", "<!doctype html><html><head><title>" + ex.getRequestURI().getRawPath()
                        + "</title></head><body><h1>" + ex.getRequestURI().getRawPath() + "</h1></body></html>");
                return;
            }
            Map<String, String> form = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String action = params.getOrDefault("action", "");
            boolean post = "POST".equals(ex.getRequestMethod());
            if (action.equals("app.config")) {
                ok(ex, read(dataDir.resolve("app-config.json")));
            } else if (action.equals("app.preview_config") && post) {
                String token = form.getOrDefault("token", "");
                Path file = dataDir.resolve("preview-tokens").resolve(token + ".json");
                // Tokens name files, so only plain token characters are looked up.
                if (token.matches("[A-Za-z0-9_-]+") && Files.isRegularFile(file)) ok(ex, read(file));
                else fail(ex, 403, "Invalid or expired token.");
            } else if (action.equals("app.register_device") && post) {
                String token = form.getOrDefault("token", "");
                if (token.isEmpty()) {
                    fail(ex, 400, "Missing token.");
                    return;
                }
                synchronized (this) { registeredTokens.add(token); }
                ok(ex, "{\"registered\":true}");
            } else {
                fail(ex, 400, "Unknown action.");
            }
        } catch (Exception e) {
            fail(ex, 500, "Server error.");
        }
    }

    private String read(Path file) throws IOException {
        return Files.readString(file).replace("{{site}}", baseUrl());
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> out = new HashMap<>();
        if (query == null || query.isEmpty()) return out;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return out;
    }

    private static void ok(HttpExchange ex, String dataJson) throws IOException {
        send(ex, 200, "application/json", "{\"success\":true,\"data\":" + dataJson + "}");
    }

    private static void fail(HttpExchange ex, int status, String message) throws IOException {
        send(ex, status, "application/json", "{\"success\":false,\"message\":\"" + message + "\"}");
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
