// Stand-in for a managed cluster's web services: the HTTP frame (JDK com.sun.net.httpserver on
// 127.0.0.1) with a registry of handlers by path and an in-memory state map. The cluster's web services
// themselves are added as routes; a path without a route answers 404 {"success":false,"message":"no such path"}.
package kd.bos.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** HTTP frame of the cluster's web services. */
public final class StandInHttp implements AutoCloseable {

    /** Answers one request on a route. */
    @FunctionalInterface
    public interface Handler {
        Response handle(Request req) throws Exception;
    }

    /** What a handler sees of a request. */
    public static final class Request {
        private final Map<String, String> query;
        private final String body;

        Request(Map<String, String> query, String body) {
            this.query = query;
            this.body = body;
        }

        /** A query parameter, URL-decoded, its first value. */
        public String query(String name) { return query.get(name); }

        /** The body as a JSON object; an empty body gives an empty object. */
        public JSONObject json() {
            if (body == null || body.isBlank()) {
                return new JSONObject();
            }
            return JSON.parseObject(body);
        }
    }

    /** What a handler answers. */
    public static final class Response {
        private final int status;
        private final String contentType;
        private final String body;

        public Response(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body == null ? "" : body;
        }

        /** 200 with the object written as JSON. */
        public static Response json(Object value) {
            return json(200, value);
        }

        public static Response json(int status, Object value) {
            String text = value instanceof String ? (String) value : JSON.toJSONString(value);
            return new Response(status, "application/json;charset=utf-8", text);
        }

        /** {"success":false,"message":message} with the given status. */
        public static Response error(int status, String message) {
            return answer(status, false, message, null);
        }

        /** 200 {"success":success,"message":message,"data":data}, a null member left out. */
        public static Response answer(boolean success, String message, Object data) {
            return answer(200, success, message, data);
        }

        private static Response answer(int status, boolean success, String message, Object data) {
            JSONObject o = new JSONObject(true);
            o.put("success", success);
            o.put("message", message);
            o.put("data", data);
            return json(status, o);
        }

        public int status() { return status; }
        public String contentType() { return contentType; }
        public String body() { return body; }
    }

    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Object> state = new ConcurrentHashMap<>();
    private final HttpServer server;
    private final ExecutorService executor;

    /** Starts the server on the given port (0 = a free port). */
    public StandInHttp(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(StandInCluster.HOST, Math.max(port, 0)), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::serve);
        server.start();
    }

    /** Adds (or replaces) the handler of a path, e.g. "/api/getAppToken.do". A path ending in "/*" takes every path under it. */
    public void route(String path, Handler h) {
        routes.put(path, h);
    }

    /** Adds the handler of a path under each of the cluster's service paths, "/" and "/ierp/". */
    public void serviceRoute(String path, Handler h) {
        route("/" + path, h);
        route("/ierp/" + path, h);
    }

    /** The in-memory state the routes keep under key, made by init at its first use. */
    @SuppressWarnings("unchecked")
    public <T> T state(String key, Supplier<T> init) {
        return (T) state.computeIfAbsent(key, k -> init.get());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    private Handler find(String path) {
        Handler h = routes.get(path);
        String p = path;
        while (h == null && !p.isEmpty()) {
            p = p.substring(0, Math.max(p.lastIndexOf('/'), 0));
            h = routes.get(p + "/*");
        }
        return h;
    }

    private void serve(HttpExchange ex) throws IOException {
        Response res;
        try (InputStream in = ex.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            Handler h = find(ex.getRequestURI().getPath());
            res = h == null ? Response.error(404, "no such path")
                    : h.handle(new Request(parseParams(ex.getRequestURI().getRawQuery()), body));
        } catch (Exception e) {
            res = Response.error(500, String.valueOf(e));
        }
        byte[] bytes = res.body().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().put("Content-Type", List.of(res.contentType()));
        ex.sendResponseHeaders(res.status(), bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, String> parseParams(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            map.putIfAbsent(k, v);
        }
        return map;
    }
}
