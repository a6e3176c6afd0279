package kd.bos.mc.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.standin.ApiHost;
import kd.bos.standin.StandInCluster;

/**
 * Shared test setup: one API host per test JVM, calls made as the platform's API user (id 1).
 */
public final class ApiTestSupport {

    public static final long API_USER = 1L;

    private static ApiHost host;
    private static StandInCluster cluster;
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    private ApiTestSupport() {
    }

    public static synchronized int port() throws Exception {
        if (host == null) {
            host = ApiHost.start(0);
        }
        return host.getPort();
    }

    /** The stand-in managed cluster (ZooKeeper, web services, SSH machine) shared by the test JVM, on free ports. */
    public static synchronized StandInCluster cluster() {
        if (cluster == null) {
            cluster = StandInCluster.start(0, 0, 0);
        }
        return cluster;
    }

    /** POST /kapi/app/mc/<api> as the API user; answers errorcode, description, data. */
    public static JSONObject call(String api, Map<String, ?> params) throws Exception {
        return send("POST", "/kapi/app/mc/" + api, JSON.toJSONString(params), API_USER, "");
    }

    public static JSONObject send(String method, String path, String body, long userId, String tenantId) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port() + path))
                .header("userId", String.valueOf(userId)).header("tenantId", tenantId)
                .header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        return JSON.parseObject(CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString()).body());
    }

    /** Fills the current thread's request context as the API host does. */
    public static void context(String ip, long userId) {
        RequestContext rc = new RequestContext();
        rc.setLoginIP(ip);
        rc.setCurrUserId(userId);
        RequestContext.set(rc);
    }
}
