package kd.bos.mc.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.mode.DataBaseTask;
import kd.bos.mq.MQFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.StandInCluster;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The databases of data centers of tenant dbj_t (cluster dbj_c), made from template dbj_tpl (sys, biz = dbj_k1) on a
 * connection to the MariaDB server (settings mc.test.db.*, as in DbConnectionTest), whose database DB exists.
 */
class DataBaseJobsTest {

    private static final String HOST = System.getProperty("mc.test.db.host", "127.0.0.1");
    private static final int PORT = Integer.getInteger("mc.test.db.port", 3306);
    private static final String USER = System.getProperty("mc.test.db.user", "mctest");
    private static final String PASSWORD = System.getProperty("mc.test.db.password", "mctest");
    private static final String DB = System.getProperty("mc.test.db.name", "mctest");
    private static long connId;
    private static long templateId;

    @BeforeAll
    static void setUp() throws Exception {
        cluster("dbj_c");
        ok(call("CreateTenantService", "tenantId", "dbj_t", "enterpriseName", "dbj_t", "envNum", "dbj_c"));
        call("EditDbKeyService", "key", "sys", "name", "sys");
        for (int i = 1; i <= 3; i++) {
            ok(call("EditDbKeyService", "key", "dbj_k" + i, "name", "K" + i));
        }
        ok(call("EditDbCenterTemplateService", "number", "dbj_tpl", "operation", "new", "name", "T",
                "dbinfo", Map.of("sys", "sys", "biz", "dbj_k1")));
        templateId = DbCenterTemplateTest.template("dbj_tpl").getLong("id");
        connId = ok(call("CreateDbConnectionService", "name", "dbj_conn", "type", "MySQL", "ip", HOST, "port", PORT,
                "username", USER, "password", PASSWORD, "instancename", DB)).getJSONObject("data").getLongValue("id");
    }

    private static void cluster(String number) throws Exception {
        StandInCluster sc = ApiTestSupport.cluster();
        ok(call("EditCluster", "operation", "new", "clusterNumber", number, "clusterName", number, "zkUrl", sc.getZkUrl(),
                "serviceUrl", sc.getServiceUrl(), "description", "database tests"));
    }

    private static JSONObject call(String api, Object... pairs) throws Exception {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return ApiTestSupport.call(api, map);
    }

    private static JSONObject ok(JSONObject answer) {
        assertEquals(100, answer.getIntValue("errorcode"), answer.toJSONString());
        return answer;
    }

    private static void refused(JSONObject answer, String description) {
        assertEquals(601, answer.getIntValue("errorcode"), answer.toJSONString());
        assertEquals(description, answer.getString("description"));
    }

    /** A disabled data center of the tenant from dbj_tpl: databases code_sys (sys) and code_biz (dbj_k1). */
    private static long newDc(String tenant, String code) throws Exception {
        return ok(call("CreateDataCenterService", "tenantId", tenant, "adminPhone", "13812345678", "templateId", templateId,
                "DBConnectionId", connId, "dataCenterNum", code)).getJSONObject("data").getLongValue("centerId");
    }

    private static JSONObject add(long dcId, String keys) throws Exception {
        return call("AddDataBaseService", "dcId", dcId, "dbId", connId, "dbKey", keys, "dbSchema", DB);
    }

    private static void enable(long dcId) throws Exception {
        ok(call("SyncDataCenterService", "dataCenterId", dcId, "enable", true));
        ok(call("EditDbCenterStatus", "dcId", dcId, "status", true));
    }

    private static long keyId(String number) {
        return QueryServiceHelper.queryOne("mc_dbkey_entity", "id", new QFilter[] {new QFilter("number", "=", number)}).getLong("id");
    }

    private static Map<String, Boolean> status(long dcId) throws Exception {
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
        assertEquals(DB, row.getString("dbinstance"));
        assertEquals("dbj_k2", row.getString("dbid"));

        refused(add(dc, "sys,dbj_k2"), "无可用的分库标识，传入分库标识已使用。");
        refused(add(dc, "dbj_k3,dbj_nokey"), "该编号[dbj_nokey]的分库标识不存在。");
        assertEquals(3, QueryServiceHelper.query("mc_datacenter_db_entity", "id",
                new QFilter[] {new QFilter("datacenterid", "=", dc)}).size());
        enable(dc);
        refused(add(dc, "dbj_k3"), "不允许对已启用的数据中心进行编辑。");
    }

    @Test
    void getDBStatus() throws Exception {
        long dc = newDc("dbj_t", "dbj_s1");
        ok(add(dc, "dbj_k2"));
        assertEquals(Map.of("dbj_s1_sys", false, "dbj_s1_biz", false, DB, true), status(dc));
    }

    @Test
    void theProcedureCheckOfMySqlInstances() throws Exception {
        long dc = newDc("dbj_t", "dbj_p1");
        // the data center's databases all on DB, which exists
        for (DynamicObject db : BusinessDataServiceHelper.load("mc_datacenter_db_entity", "dbinstance",
                new QFilter[] {new QFilter("datacenterid", "=", dc)})) {
            db.set("dbinstance", DB);
            SaveServiceHelper.save(new DynamicObject[] {db});
        }
        System.setProperty("mc.db.procedures", "dbj_proc");
        try (Connection conn = DriverManager.getConnection("jdbc:mariadb://" + HOST + ":" + PORT + "/" + DB, USER, PASSWORD);
             Statement st = conn.createStatement()) {
            st.execute("DROP PROCEDURE IF EXISTS dbj_proc");
            refused(call("GetDBStatus", "dcId", dc), "获取数据中心分库信息状态异常，请检查！数据库实例[" + DB + "]缺少存储过程：dbj_proc");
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
        JSONArray list = ok(call("GetDbInstanceListService", "dataCenterId", String.valueOf(dc))).getJSONArray("data");
        assertEquals(Map.of("sys", "sys", "dbj_k1", "K1", "dbj_k2", "K2", "dbj_k3", "K3"), list.stream()
                .map(o -> (JSONObject) o).collect(Collectors.toMap(o -> o.getString("number"), o -> o.getString("name"))));
        assertEquals(Boolean.FALSE, list.getJSONObject(0).getBoolean("readonly"));
        refused(call("GetDbInstanceListService", "dataCenterId", "1"), "未发现数据中心[1]中包含的分库信息。");

        JSONObject info = ok(call("GetDbInstanceInfoService", "DCID", dc, "routeKey", "dbj_k3")).getJSONObject("data");
        assertEquals("dbj_k3", info.getString("number"));
        assertEquals("K3", info.getString("name"));
        // a route key maps to its database key through mc_routekey_entity
        DynamicObject route = BusinessDataServiceHelper.newDynamicObject("mc_routekey_entity");
        route.set("routekey", "dbj_r1,dbj_r2");
        route.set("dbkey", keyId("dbj_k2"));
        SaveServiceHelper.save(new DynamicObject[] {route});
        assertEquals("K2", ok(call("GetDbInstanceInfoService", "DCID", dc, "routeKey", "dbj_r2")).getJSONObject("data").getString("name"));
        refused(call("GetDbInstanceInfoService", "DCID", dc, "routeKey", "dbj_none"),
                "未发现数据中心[" + dc + "]中有包含[routeKey=dbj_none]的分库信息。");
        refused(call("GetDbInstanceInfoService", "DCID", 1, "routeKey", "sys"), "未发现数据中心[1]中包含的分库信息。");
    }

    @Test
    void getDbConnectListByEnvService() throws Exception {
        cluster("dbj_e");
        refused(call("GetDbConnectListByEnvService", "envNumber", "dbj_e"), "该集群未创建相关的租户");
        ok(call("CreateTenantService", "tenantId", "dbj_et", "enterpriseName", "dbj_et", "envNum", "dbj_e"));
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
        assertEquals(HOST, source.getString("IP"));
        assertEquals(PORT, source.getIntValue("port"));
        assertEquals(USER, source.getString("user"));
        assertEquals("MySQL", source.getString("type"));
        assertEquals(Map.of("dbj_e1_sys", "[\"sys\"]", "dbj_e1_biz", "[\"dbj_k1\"]", DB, "[\"dbj_k2\"]"), instances(source));
        // a route key keeps the databases of that key
        source = ok(call("GetDbConnectListByEnvService", "envNumber", "dbj_e", "routeKey", "dbj_k2")).getJSONObject("data")
                .getJSONArray("tenants").getJSONObject(0).getJSONArray("dbSources").getJSONObject(0);
        assertEquals(Map.of(DB, "[\"dbj_k2\"]"), instances(source));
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
