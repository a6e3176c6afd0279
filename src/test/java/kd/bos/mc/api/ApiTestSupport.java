package kd.bos.mc.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.deploy.service.McDeploySender;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.ApiHost;
import kd.bos.standin.StandInCluster;

import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;

/**
 * Shared test setup: one API host per test JVM, calls made as the platform's API user (id 1), the answer checks and
 * the data the test classes make through the jobs.
 */
public final class ApiTestSupport {

    public static final long API_USER = 1L;
    /** The MariaDB server of the connection tests (settings mc.test.db.*). */
    public static final String DB_HOST = System.getProperty("mc.test.db.host", "127.0.0.1");
    public static final int DB_PORT = Integer.getInteger("mc.test.db.port", 3306);
    public static final String DB_USER = System.getProperty("mc.test.db.user", "mctest");
    public static final String DB_PASSWORD = System.getProperty("mc.test.db.password", "mctest");
    public static final String DB_NAME = System.getProperty("mc.test.db.name", "mctest");

    private static ApiHost host;
    private static StandInCluster cluster;
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static HttpServer packages;
    private static final Map<String, String> FILES = new ConcurrentHashMap<>();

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

    /** Publishes files (pairs name, content, ...) on the tests' package server, where other names answer 404; answers its
     * folder's URL, "http://127.0.0.1:<port>/dm/". */
    public static synchronized String packages(String... files) throws IOException {
        if (packages == null) {
            packages = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            packages.createContext("/dm/", ex -> {
                String body = FILES.get(ex.getRequestURI().getPath().substring("/dm/".length()));
                byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
                ex.getResponseBody().write(bytes);
                ex.close();
            });
            packages.start();
        }
        for (int i = 0; i < files.length; i += 2) {
            FILES.put(files[i], files[i + 1]);
        }
        return "http://127.0.0.1:" + packages.getAddress().getPort() + "/dm/";
    }

    /** POST /kapi/app/mc/<api> as the API user; answers errorcode, description, data. */
    public static JSONObject call(String api, Map<String, ?> params) throws Exception {
        return send("POST", "/kapi/app/mc/" + api, JSON.toJSONString(params), API_USER, "");
    }

    /** The same with the parameters given as pairs name, value, ... */
    public static JSONObject call(String api, Object... pairs) throws Exception {
        return call(api, params(pairs));
    }

    /** A map of the pairs name, value, ...; a later name replaces an earlier one. */
    public static Map<String, Object> params(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    public static JSONObject send(String method, String path, String body, long userId, String tenantId) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port() + path))
                .header("userId", String.valueOf(userId)).header("tenantId", tenantId)
                .header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        return JSON.parseObject(CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString()).body());
    }

    /** Asserts errorcode 100; answers the answer. */
    public static JSONObject ok(JSONObject answer) {
        assertEquals(100, answer.getIntValue("errorcode"), answer.toJSONString());
        return answer;
    }

    /** Asserts errorcode 601 and the description. */
    public static void refused(JSONObject answer, String description) {
        answers(601, description, answer);
    }

    /** Asserts errorcode 601 and a description that starts with start. */
    public static void refusedStarting(JSONObject answer, String start) {
        refusedStarting(601, answer, start);
    }

    /** Asserts the errorcode and a description that starts with start. */
    public static void refusedStarting(int code, JSONObject answer, String start) {
        assertEquals(code, answer.getIntValue("errorcode"), answer.toJSONString());
        assertTrue(answer.getString("description").startsWith(start), answer.toJSONString());
    }

    /** Asserts the errorcode and the description. */
    public static void answers(int code, String description, JSONObject answer) {
        assertEquals(code, answer.getIntValue("errorcode"), answer.toJSONString());
        assertEquals(description, answer.getString("description"));
    }

    /** EditCluster: a new cluster on the stand-in cluster named "<number> name"; pairs add or replace parameters. */
    public static JSONObject newCluster(String number, Object... more) throws Exception {
        StandInCluster sc = cluster();
        Map<String, Object> map = params("operation", "new", "clusterNumber", number, "clusterName", number + " name",
                "zkUrl", sc.getZkUrl(), "serviceUrl", sc.getServiceUrl(), "description", "test cluster");
        map.putAll(params(more));
        return call("EditCluster", map);
    }

    /** CreateTenantService: the tenant "<number> name" in the cluster. */
    public static void newTenant(String number, String cluster) throws Exception {
        ok(call("CreateTenantService", "tenantId", number, "enterpriseName", number + " name", "envNum", cluster));
    }

    /** EditDbKeyService: a new database key. */
    public static JSONObject dbKey(String key, String name) throws Exception {
        return call("EditDbKeyService", "key", key, "name", name);
    }

    /** EditDbCenterTemplateService: a new template (database name → key numbers); answers its id. */
    public static long newTemplate(String number, Map<String, String> dbinfo) throws Exception {
        ok(call("EditDbCenterTemplateService", "number", number, "operation", "new", "name", number, "dbinfo", dbinfo));
        return load("mc_datacenter_db_rule", "number", number).getLong("id");
    }

    /** CreateDbConnectionService: a valid request for a connection to the MariaDB server; pairs replace parameters
     * (a null value leaves the parameter out). */
    public static JSONObject newConnection(String name, Object... pairs) throws Exception {
        Map<String, Object> map = params("name", name, "type", "MySQL", "ip", DB_HOST, "port", DB_PORT,
                "username", DB_USER, "password", DB_PASSWORD, "instancename", DB_NAME);
        map.putAll(params(pairs));
        map.values().removeIf(v -> v == null);
        return call("CreateDbConnectionService", map);
    }

    /** A connection to the MariaDB server made by the job; answers its id. */
    public static long connectionId(String name) throws Exception {
        return ok(newConnection(name)).getJSONObject("data").getLongValue("id");
    }

    /** CreateDataCenterService: a data center of the tenant from the template on the connection, enabled (synchronised
     * and switched on) or not; answers its id. */
    public static long newDataCenter(String tenant, String code, long template, long connId, boolean enable) throws Exception {
        long id = ok(call("CreateDataCenterService", "tenantId", tenant, "dataCenterNum", code, "adminPhone", "13812345678",
                "templateId", template, "DBConnectionId", connId)).getJSONObject("data").getLongValue("centerId");
        if (enable) {
            enable(id);
        }
        return id;
    }

    /** SyncDataCenterService (enable) and EditDbCenterStatus: the data center is enabled. */
    public static void enable(long dcId) throws Exception {
        ok(call("SyncDataCenterService", "dataCenterId", dcId, "enable", true));
        ok(call("EditDbCenterStatus", "dcId", dcId, "status", true));
    }

    /** EditMachineService: a new machine at the stand-in SSH machine with its user and the given password. */
    public static JSONObject newMachine(String name, String password) throws Exception {
        StandInCluster sc = cluster();
        return call("EditMachineService", "name", name, "ip", sc.getSshHost(), "port", String.valueOf(sc.getSshPort()),
                "username", sc.getSshUser(), "password", password);
    }

    /** The first stored row of the entity whose field equals value, or null. */
    public static DynamicObject load(String entity, String field, Object value) {
        return BusinessDataServiceHelper.loadSingle(entity, "", new QFilter[] {new QFilter(field, "=", value)});
    }

    /** Stores a new row of the entity with the pairs field, value, ... (for rows no job makes). */
    public static DynamicObject save(String entity, Object... pairs) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        params(pairs).forEach(obj::set);
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /** Sets the field of a stored row and saves it. */
    public static void set(DynamicObject obj, String field, Object value) {
        obj.set(field, value);
        SaveServiceHelper.save(new DynamicObject[] {obj});
    }

    /** Points every database of the data center at the server's database DB_NAME, which exists. */
    public static void onTestDb(long dcId) {
        for (DynamicObject db : BusinessDataServiceHelper.load("mc_datacenter_db_entity", "dbinstance",
                new QFilter[] {new QFilter("datacenterid", "=", dcId)})) {
            set(db, "dbinstance", DB_NAME);
        }
    }

    /** The id of the database key. */
    public static long keyId(String number) {
        return QueryServiceHelper.queryOne("mc_dbkey_entity", "id", new QFilter[] {new QFilter("number", "=", number)}).getLong("id");
    }

    /** The value of the cluster's common config node key, read by McDeploySender; null when absent. */
    public static String zkData(String clusterNumber, String key) throws Exception {
        McDeploySender sender = new McDeploySender(EnvironmentService.getEnvironmentId(clusterNumber));
        try {
            return sender.getData(sender.getCommonPropPath() + key);
        } finally {
            sender.shutdown();
        }
    }

    interface ZkCall<T> {
        T call(ZooKeeper zk) throws Exception;
    }

    /** Runs the call on a ZooKeeper client of its own, connected to the stand-in cluster's ZooKeeper. */
    public static <T> T zk(ZkCall<T> call) throws Exception {
        CountDownLatch connected = new CountDownLatch(1);
        ZooKeeper zk = new ZooKeeper(cluster().getZkUrl(), 30000, e -> {
            if (e.getState() == Watcher.Event.KeeperState.SyncConnected) {
                connected.countDown();
            }
        });
        try {
            assertTrue(connected.await(15, TimeUnit.SECONDS));
            return call.call(zk);
        } finally {
            zk.close();
        }
    }

    /** A ZooKeeper node's value as UTF-8 text. */
    public static String text(ZooKeeper zk, String path) throws Exception {
        return new String(zk.getData(path, false, null), StandardCharsets.UTF_8);
    }
}
