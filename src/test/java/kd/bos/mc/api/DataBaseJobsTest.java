/*
 * Tests the data-center database services against a MariaDB server. setUp creates, once, a
 * cluster, a tenant, the database keys sys and dbj_k1 to dbj_k3 (named K1 to K3), a template and a
 * connection; every test then makes its own disabled data center through newDc. add registers
 * extra keys on the existing database DB_NAME over that one connection, status turns GetDBStatus
 * into a map from instance to reachability, and instances does the same for a connection's key
 * lists.
 */
package kd.bos.mc.api;

import static kd.bos.mc.api.ApiTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.mode.DataBaseTask;
import kd.bos.mq.MQFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The databases of data centers of tenant dbj_t (cluster dbj_c), made from template dbj_tpl (sys, biz = dbj_k1) on a
 * connection to the MariaDB server (settings mc.test.db.*, as in DbConnectionTest), whose database DB_NAME exists.
 */
class DataBaseJobsTest {

    private static long connId;
    private static long templateId;

    @BeforeAll
    static void setUp() throws Exception {
        ok(newCluster("dbj_c"));
        newTenant("dbj_t", "dbj_c");
        dbKey("sys", "sys");
        for (int i = 1; i <= 3; i++) {
            // Each key dbj_kN is named KN, which is the name later returned as dbName and name.
            ok(dbKey("dbj_k" + i, "K" + i));
        }
        templateId = newTemplate("dbj_tpl", Map.of("sys", "sys", "biz", "dbj_k1"));
        connId = connectionId("dbj_conn");
    }

    /** A disabled data center of the tenant from dbj_tpl: databases code_sys (sys) and code_biz (dbj_k1). */
    private static long newDc(String tenant, String code) throws Exception {
        return newDataCenter(tenant, code, templateId, connId, false);
    }

    private static JSONObject add(long dcId, String keys) throws Exception {
        // keys is a comma-separated list of key numbers, all placed on connection connId in schema
        // DB_NAME.
        return call("AddDataBaseService", "dcId", dcId, "dbId", connId, "dbKey", keys, "dbSchema", DB_NAME);
    }

    private static Map<String, Boolean> status(long dcId) throws Exception {
        // Keyed by dbInstance, so it throws if two databases share an instance; the procedure test
        // reads the list directly for that reason.
        return ok(call("GetDBStatus", "dcId", dcId)).getJSONArray("data").stream().map(o -> (JSONObject) o)
                .collect(Collectors.toMap(o -> o.getString("dbInstance"), o -> o.getBoolean("status")));
    }

    @Test
    void addDataBaseService() throws Exception {
        long dc = newDc("dbj_t", "dbj_a1");
        // dbj_k1 is in use by the biz database already: only dbj_k2 is added
        JSONArray dbs = ok(add(dc, "dbj_k1,dbj_k2")).getJSONObject("data").getJSONArray("dataBaseList");
        assertEquals(3, dbs.size());
        JSONObject added = dbs.getJSONObject(2);
        assertEquals(List.of("dbj_k2"), added.getJSONArray("ids").toJavaList(String.class));
        assertEquals(List.of(keyId("dbj_k2")), added.getJSONArray("splitList").toJavaList(Long.class));
        assertEquals("K2", added.getString("dbName"));
        DynamicObject row = QueryServiceHelper.queryOne("mc_datacenter_db_entity", "dbsource,dbinstance,dbid",
                new QFilter[] {new QFilter("datacenterid", "=", dc), new QFilter("dbname", "=", "K2")});
        assertEquals(connId, row.getLong("dbsource"));
        assertEquals(DB_NAME, row.getString("dbinstance"));
        assertEquals("dbj_k2", row.getString("dbid"));

        // When every given key is already in use, the call is refused; one unknown key refuses the
        // whole call, so dbj_k3 is not added and the count stays at 3.
        refused(add(dc, "sys,dbj_k2"), "无可用的分库标识，传入分库标识已使用。");
        refused(add(dc, "dbj_k3,dbj_nokey"), "该编号[dbj_nokey]的分库标识不存在。");
        assertEquals(3, QueryServiceHelper.query("mc_datacenter_db_entity", "id",
                new QFilter[] {new QFilter("datacenterid", "=", dc)}).size());
        // Enabling the data center locks it against further database edits.
        enable(dc);
        refused(add(dc, "dbj_k3"), "不允许对已启用的数据中心进行编辑。");
    }

    @Test
    void getDBStatus() throws Exception {
        long dc = newDc("dbj_t", "dbj_s1");
        ok(add(dc, "dbj_k2"));
        // The template's databases dbj_s1_sys and dbj_s1_biz do not exist on the server, so they
        // report false; DB_NAME exists, so it reports true.
        assertEquals(Map.of("dbj_s1_sys", false, "dbj_s1_biz", false, DB_NAME, true), status(dc));
    }

    @Test
    void theProcedureCheckOfMySqlInstances() throws Exception {
        long dc = newDc("dbj_t", "dbj_p1");
        // the data center's databases all on DB_NAME, which exists
        onTestDb(dc);
        System.setProperty("mc.db.procedures", "dbj_proc");
        try (Connection conn = DriverManager.getConnection("jdbc:mariadb://" + DB_HOST + ":" + DB_PORT + "/" + DB_NAME, DB_USER, DB_PASSWORD);
             Statement st = conn.createStatement()) {
            st.execute("DROP PROCEDURE IF EXISTS dbj_proc");
            refused(call("GetDBStatus", "dcId", dc), "获取数据中心分库信息状态异常，请检查！数据库实例[" + DB_NAME + "]缺少存储过程：dbj_proc");
            st.execute("CREATE PROCEDURE dbj_proc() SELECT 1");
            try {
                assertEquals(List.of(true, true), ok(call("GetDBStatus", "dcId", dc)).getJSONArray("data").stream()
                        .map(o -> ((JSONObject) o).getBoolean("status")).collect(Collectors.toList()));
            } finally {
                st.execute("DROP PROCEDURE dbj_proc");
            }
        } finally {
            System.clearProperty("mc.db.procedures");
        }
    }

    @Test
    void getDbInstanceListAndInfo() throws Exception {
        long dc = newDc("dbj_t", "dbj_i1");
        ok(add(dc, "dbj_k2,dbj_k3"));
        // The list holds every key of the data center, from the template and from add. Data center
        // 1 has none and is refused.
        JSONArray list = ok(call("GetDbInstanceListService", "dataCenterId", String.valueOf(dc))).getJSONArray("data");
        assertEquals(Map.of("sys", "sys", "dbj_k1", "K1", "dbj_k2", "K2", "dbj_k3", "K3"), list.stream()
                .map(o -> (JSONObject) o).collect(Collectors.toMap(o -> o.getString("number"), o -> o.getString("name"))));
        assertEquals(Boolean.FALSE, list.getJSONObject(0).getBoolean("readonly"));
        refused(call("GetDbInstanceListService", "dataCenterId", "1"), "未发现数据中心[1]中包含的分库信息。");

        JSONObject info = ok(call("GetDbInstanceInfoService", "DCID", dc, "routeKey", "dbj_k3")).getJSONObject("data");
        assertEquals("dbj_k3", info.getString("number"));
        assertEquals("K3", info.getString("name"));
        // a route key maps to its database key through mc_routekey_entity, whose rows (at its first use in the test
        // JVM, just below) come from the preset folder -Dmc.preset.dir
        Path presets = Files.createTempDirectory("dbj");
        // One row maps two comma-separated route keys to dbj_k2's id, so dbj_r2 resolves to K2.
        Files.writeString(presets.resolve("mc_routekey_entity.json"), "[{\"routekey\":\"dbj_r1,dbj_r2\",\"dbkey\":" + keyId("dbj_k2") + "}]");
        System.setProperty("mc.preset.dir", presets.toString());
        assertEquals("K2", ok(call("GetDbInstanceInfoService", "DCID", dc, "routeKey", "dbj_r2")).getJSONObject("data").getString("name"));
        System.clearProperty("mc.preset.dir");
        Files.delete(presets.resolve("mc_routekey_entity.json"));
        Files.delete(presets);
        refused(call("GetDbInstanceInfoService", "DCID", dc, "routeKey", "dbj_none"),
                "未发现数据中心[" + dc + "]中有包含[routeKey=dbj_none]的分库信息。");
        refused(call("GetDbInstanceInfoService", "DCID", 1, "routeKey", "sys"), "未发现数据中心[1]中包含的分库信息。");
    }

    @Test
    void getDbConnectListByEnvService() throws Exception {
        ok(newCluster("dbj_e"));
        refused(call("GetDbConnectListByEnvService", "envNumber", "dbj_e"), "该集群未创建相关的租户");
        newTenant("dbj_et", "dbj_e");
        long dc = newDc("dbj_et", "dbj_e1");
        ok(add(dc, "dbj_k2"));
        refused(call("GetDbConnectListByEnvService", "envNumber", "dbj_e"), "该集群下没有可用的数据中心");
        enable(dc);
        ok(call("PublishTenantService", "tenantId", "dbj_et"));

        JSONObject data = ok(call("GetDbConnectListByEnvService", "envNumber", "dbj_e")).getJSONObject("data");
        assertEquals("dbj_e", data.getString("envNumber"));
        JSONObject tenant = data.getJSONArray("tenants").getJSONObject(0);
        assertEquals("dbj_et", tenant.getString("tenantNum"));
        JSONObject source = tenant.getJSONArray("dbSources").getJSONObject(0);
        assertEquals(connId, source.getLongValue("dbId"));
        assertEquals(DB_HOST, source.getString("IP"));
        assertEquals(DB_PORT, source.getIntValue("port"));
        assertEquals(DB_USER, source.getString("user"));
        assertEquals("MySQL", source.getString("type"));
        // Each instance maps to the JSON text of its key list, so the template databases carry sys
        // and dbj_k1, and DB_NAME carries dbj_k2.
        assertEquals(Map.of("dbj_e1_sys", "[\"sys\"]", "dbj_e1_biz", "[\"dbj_k1\"]", DB_NAME, "[\"dbj_k2\"]"), instances(source));
        // a route key keeps the databases of that key
        source = ok(call("GetDbConnectListByEnvService", "envNumber", "dbj_e", "routeKey", "dbj_k2")).getJSONObject("data")
                .getJSONArray("tenants").getJSONObject(0).getJSONArray("dbSources").getJSONObject(0);
        assertEquals(Map.of(DB_NAME, "[\"dbj_k2\"]"), instances(source));
    }

    private static Map<String, String> instances(JSONObject source) {
        return source.getJSONArray("dbInstances").stream().map(o -> (JSONObject) o)
                .collect(Collectors.toMap(o -> o.getString("instance"), o -> o.getJSONArray("dbkey").toJSONString()));
    }

    @Test
    void executeDataBaseQueuesATask() throws Exception {
        long dc = newDc("dbj_t", "dbj_x1");
        JSONObject data = ok(call("ExecuteDataBaseService", "dataCenterId", dc)).getJSONObject("data");
        long taskId = data.getLongValue("taskId");
        assertEquals(dc, data.getLongValue("dataCenterId"));
        DataBaseTask task = (DataBaseTask) MQFactory.get().queue("mc", "exeDataBase_service").stream()
                .filter(t -> ((DataBaseTask) t).getId() == taskId).findFirst().orElseThrow();
        assertEquals(dc, task.getDataCenterId());
        assertEquals("0", task.getStatus());
        DynamicObject row = QueryServiceHelper.queryOne("mc_databasetask_entity", "datacenterid,status",
                new QFilter[] {new QFilter("id", "=", taskId)});
        assertEquals(dc, row.getLong("datacenterid"));
        assertEquals("0", row.getString("status"));
    }
}
