// Stand-in for the hosting platform's part in calling the API classes: an HTTP host on 127.0.0.1.
// POST /kapi/app/mc/<ClassName> calls doCustomService of that API class with the JSON body;
// /kapi/v2/mc/<ApiMapping><method mapping> calls the @ApiController method, binding body fields to parameters;
// a call that lacks an @ApiParam(required = true) parameter is refused (400, naming it) without calling the method.
package kd.bos.standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.InetSocketAddress;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.jar.JarEntry;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.common.result.OpenApiFile;

public class ApiHost {

    private static final String API_PACKAGE = "kd.bos.mc.api.service";
    private static final String APP_PREFIX = "/kapi/app/mc/";
    private static final String V2_PREFIX = "/kapi/v2/mc";

    private final HttpServer server;
    private final Map<String, String> classNames = new HashMap<>();
    private final Map<String, Method> routes = new HashMap<>();

    private ApiHost(int port) throws IOException {
        for (String name : scanClasses()) {
            classNames.putIfAbsent(name.substring(name.lastIndexOf('.') + 1), name);
            registerController(name);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public static ApiHost start(int port) throws IOException {
        return new ApiHost(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        ApiHost host = start(Integer.getInteger("mc.api.port", 8080));
        System.out.println("API host on http://127.0.0.1:" + host.getPort() + APP_PREFIX + "<ClassName> and " + V2_PREFIX + "/...");
    }

    private void registerController(String className) {
        Class<?> clazz;
        try {
            clazz = Class.forName(className);
        } catch (ClassNotFoundException | LinkageError e) {
            return;
        }
        if (!clazz.isAnnotationPresent(ApiController.class)) {
            return;
        }
        ApiMapping mapping = clazz.getAnnotation(ApiMapping.class);
        String base = V2_PREFIX + (mapping == null ? "" : mapping.value());
        for (Method m : clazz.getDeclaredMethods()) {
            ApiGetMapping get = m.getAnnotation(ApiGetMapping.class);
            ApiPostMapping post = m.getAnnotation(ApiPostMapping.class);
            if (get != null) {
                routes.put("GET " + base + get.value(), m);
            }
            if (post != null) {
                routes.put("POST " + base + post.value(), m);
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        RequestContext rc = new RequestContext();
        rc.setLoginIP(ex.getRemoteAddress().getAddress().getHostAddress());
        String userId = ex.getRequestHeaders().getFirst("userId");
        rc.setCurrUserId(userId == null || userId.isBlank() ? 0L : Long.parseLong(userId.trim()));
        String tenantId = ex.getRequestHeaders().getFirst("tenantId");
        rc.setTenantId(tenantId == null ? "" : tenantId);
        rc.setClientUrl("http://" + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI());
        rc.setRequestId(UUID.randomUUID().toString());
        RequestContext.set(rc);
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            Object answer;
            if (path.startsWith(APP_PREFIX) && "POST".equals(ex.getRequestMethod())) {
                String className = classNames.get(path.substring(APP_PREFIX.length()));
                if (className == null) {
                    send(ex, 404, "{\"errorcode\":404,\"description\":\"no such API\"}");
                    return;
                }
                Map<String, Object> params = body.length == 0 ? new JSONObject()
                        : JSON.parseObject(new String(body, StandardCharsets.UTF_8));
                // the platform hands the objects inside a list as plain maps
                params.values().forEach(v -> {
                    if (v instanceof JSONArray list) {
                        list.replaceAll(o -> o instanceof JSONObject m ? new LinkedHashMap<>(m) : o);
                    }
                });
                IBillWebApiPlugin plugin = (IBillWebApiPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
                answer = plugin.doCustomService(params);
            } else {
                Method method = routes.get(ex.getRequestMethod() + " " + path);
                if (method == null) {
                    send(ex, 404, "{\"status\":false,\"errorCode\":\"404\",\"message\":\"no such API\"}");
                    return;
                }
                Object target = method.getDeclaringClass().getDeclaredConstructor().newInstance();
                answer = method.invoke(target, bind(method, ex, body));
            }
            send(ex, 200, JSON.toJSONString(answer));
        } catch (MissingParameter e) {
            send(ex, 400, JSON.toJSONString(CustomApiResult.fail("400", e.getMessage())));
        } catch (Exception e) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            JSONObject error = new JSONObject();
            error.put("errorcode", 500);
            error.put("description", String.valueOf(cause));
            send(ex, 500, error.toJSONString());
        } finally {
            RequestContext.set(new RequestContext());
        }
    }

    private static Object[] bind(Method method, HttpExchange ex, byte[] body) {
        Map<String, Object> fields = new HashMap<>(StandInHttp.parseParams(ex.getRequestURI().getRawQuery()));
        String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (contentType.startsWith("multipart/form-data")) {
            fields.putAll(Multipart.parse(body, contentType));
        } else if (body.length > 0) {
            fields.putAll(JSON.parseObject(new String(body, StandardCharsets.UTF_8)));
        }
        Parameter[] parameters = method.getParameters();
        Object[] args = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            Parameter p = parameters[i];
            Object value = fields.get(p.getName());
            ApiParam apiParam = p.getAnnotation(ApiParam.class);
            if (value == null && apiParam != null) {
                value = fields.get(apiParam.value());
            }
            if (value == null && apiParam != null && apiParam.required()) {
                throw new MissingParameter(p.getName());
            }
            args[i] = convert(value, p.getType());
        }
        return args;
    }

    /** The platform's refusal of a call that lacks a required parameter. */
    private static final class MissingParameter extends RuntimeException {
        MissingParameter(String name) {
            super("required parameter " + name + " is missing");
        }
    }

    private static Object convert(Object value, Class<?> type) {
        if (type == OpenApiFile.class || (value != null && type.isInstance(value))) {
            return value;
        }
        String text = value == null ? null : value instanceof OpenApiFile
                ? new String(((OpenApiFile) value).getFileData(), StandardCharsets.UTF_8) : String.valueOf(value);
        if (type == long.class || type == Long.class) {
            return text == null || text.isBlank() ? (type == long.class ? (Object) 0L : null) : (Object) Long.parseLong(text.trim());
        }
        if (type == int.class || type == Integer.class) {
            return text == null || text.isBlank() ? (type == int.class ? (Object) 0 : null) : (Object) Integer.parseInt(text.trim());
        }
        if (type == boolean.class || type == Boolean.class) {
            return text == null ? (type == boolean.class ? (Object) false : null) : (Object) Boolean.parseBoolean(text.trim());
        }
        if (type == String.class) {
            return text;
        }
        return value == null ? null : JSON.parseObject(JSON.toJSONString(value), type);
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The API classes: kd.bos.mc.api.service and its sub-packages, from class folders or jars. */
    private static List<String> scanClasses() throws IOException {
        List<String> names = new ArrayList<>();
        String folder = API_PACKAGE.replace('.', '/');
        Enumeration<URL> urls = ApiHost.class.getClassLoader().getResources(folder);
        while (urls.hasMoreElements()) {
            URL url = urls.nextElement();
            if ("file".equals(url.getProtocol())) {
                collect(new File(URLDecoder.decode(url.getPath(), StandardCharsets.UTF_8)), API_PACKAGE, names);
            } else if ("jar".equals(url.getProtocol())) {
                Enumeration<JarEntry> entries = ((JarURLConnection) url.openConnection()).getJarFile().entries();
                while (entries.hasMoreElements()) {
                    String entry = entries.nextElement().getName();
                    if (entry.startsWith(folder + "/") && entry.endsWith(".class") && !entry.contains("$")) {
                        names.add(entry.substring(0, entry.length() - 6).replace('/', '.'));
                    }
                }
            }
        }
        return names;
    }

    private static void collect(File dir, String pkg, List<String> names) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                collect(f, pkg + "." + f.getName(), names);
            } else if (f.getName().endsWith(".class") && !f.getName().contains("$")) {
                names.add(pkg + "." + f.getName().substring(0, f.getName().length() - 6));
            }
        }
    }
}
