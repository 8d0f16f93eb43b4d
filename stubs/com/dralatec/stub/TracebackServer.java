package com.dralatec.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Traceback server (not rebuilt here): a small HTTP server on 127.0.0.1 and a
 * free port. It keeps every request it gets, answers each POST (the config handshake and the
 * event reports) with its settings object, serves the values it holds on GET (a value whose key
 * appears in the request's path), and can be told to fail with a status or to be unreachable.
 */
public final class TracebackServer {

    /** One request as the server received it. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String body;
        public final long time;

        Request(String method, String path, String body) {
            this.method = method;
            this.path = path;
            this.body = body;
            this.time = System.currentTimeMillis();
        }
    }

    private final List<Request> requests = new ArrayList<>();
    private final Map<String, String> values = new LinkedHashMap<>();
    private String settings = "{}";
    private int failStatus = 0;
    private HttpServer server;
    private int port = 0;

    /** Starts listening (again, on the same port once it had one). */
    public synchronized TracebackServer start() throws IOException {
        if (server != null) {
            return this;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        port = server.getAddress().getPort();
        return this;
    }

    /** Stops listening: requests are then refused, as when the server is away. */
    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Unreachable (false) or back (true), on the same address. */
    public void setReachable(boolean reachable) throws IOException {
        if (reachable) {
            start();
        } else {
            stop();
        }
    }

    public synchronized String getBaseUrl() {
        return "http://127.0.0.1:" + port;
    }

    /** The JSON object every POST is answered with. */
    public synchronized void setSettings(String json) {
        this.settings = json;
    }

    /** A status (500, 403, ...) every request is answered with from now on; 0 answers normally. */
    public synchronized void setFailStatus(int status) {
        this.failStatus = status;
    }

    /** A value served on GET to a path that holds its key. */
    public synchronized void putValue(String key, String value) {
        values.put(key, value);
    }

    public synchronized List<Request> getRequests() {
        return new ArrayList<>(requests);
    }

    public synchronized List<Request> getRequests(String method) {
        List<Request> result = new ArrayList<>();
        for (Request request : requests) {
            if (request.method.equals(method)) {
                result.add(request);
            }
        }
        return result;
    }

    public synchronized void clearRequests() {
        requests.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = readAll(exchange.getRequestBody());
        String path = exchange.getRequestURI().getRawPath();
        if (exchange.getRequestURI().getRawQuery() != null) {
            path += "?" + exchange.getRequestURI().getRawQuery();
        }
        int status;
        String answer;
        synchronized (this) {
            requests.add(new Request(exchange.getRequestMethod(), path, body));
            if (failStatus != 0) {
                status = failStatus;
                answer = "{}";
            } else if ("GET".equals(exchange.getRequestMethod())) {
                answer = findValue(URLDecoder.decode(path, "UTF-8"));
                status = answer != null ? 200 : 404;
                if (answer == null) {
                    answer = "";
                }
            } else {
                status = 200;
                answer = settings;
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String findValue(String path) {
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (path.contains(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
