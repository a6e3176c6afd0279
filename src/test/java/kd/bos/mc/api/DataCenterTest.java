/*
 * Drives the data-center jobs through call against a real database connection: create, detail and
 * tenant queries, publish, sync, enable, disable and delete. setUp runs once and builds cluster
 * dct_c with three tenants, the keys sys, dct_k1 and dct_k2, two templates and connection
 * dct_conn; the tests share their ids through static fields. Each test works on its own tenant, so
 * data centers made in one test don't change another test's lists. Results are checked in the JSON
 * answers, in the rows of mc_datacenter_entity and mc_datacenter_db_entity, and in the data
 * published for the cluster.
 */
package kd.bos.mc.api;

import static kd.bos.mc.api.ApiTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Data centers of the tenants dct_t, dct_q, dct_l (cluster dct_c) on a connection to the MariaDB server
 * (settings mc.test.db.*, as in DbConnectionTest).
 */
class DataCenterTest {

    /**
     * Id of connection dct_conn, sent as DBConnectionId for every data center these tests create.
     */
    private static long connId;
    /**
     * Template dct_tpl, with databases sys and biz; create uses it unless templateId is
     * overridden.
     */
    private static long templateId;
    /**
     * Template dct_tpl2, with biz only, used to make a data center that has no sys database.
     */
    private static long template2;

    @BeforeAll
    static void setUp() throws Exception {
        ok(newCluster("dct_c"));
        for (String tenant : new String[]{"dct_t", "dct_q", "dct_l"}) {
            newTenant(tenant, "dct_c");
        }
        // The answer isn't checked with ok, since other test classes create the same key sys.
        dbKey("sys", "sys");
        ok(dbKey("dct_k1", "K1"));
        ok(dbKey("dct_k2", "K2"));
        templateId = newTemplate("dct_tpl", Map.of("sys", "sys", "biz", "dct_k1"));
        template2 = newTemplate("dct_tpl2", Map.of("biz", "dct_k2"));
        connId = connectionId("dct_conn");
    }

    /** Asks for a data center of the tenant from dct_tpl on the connection, the given pairs added. */
    private static JSONObject create(String tenant, Object... pairs) throws Exception {
        // Defaults for a valid request; pairs put after them replace any of these keys, as
        // codeAndPhoneRules does for adminPhone and templateId.
        Map<String, Object> map = params("tenantId", tenant, "adminPhone", "13812345678", "templateId", templateId,
                "DBConnectionId", connId);
        map.putAll(params(pairs));
        return call("CreateDataCenterService", map);
    }

    private static DynamicObject dc(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "mc_datacenter_entity");
    }

    /**
     * Reads the tenant's data published under the cluster node mc.tenant.<tenant>.data with zkData
     * and parses it as a JSON array.
     */
    private static JSONArray published(String tenant) throws Exception {
        return JSON.parseArray(zkData("dct_c", "mc.tenant." + tenant + ".data"));
    }

    @Test
    void createDataCenterService() throws Exception {
        JSONObject dc = ok(create("dct_t")).getJSONObject("data");
        String code = dc.getString("code");
        // Without dataCenterNum, the code is the tenant number, an underscore and two digits (for
        // example dct_t_01), and the name defaults to that code.
        assertTrue(code.matches("dct_t_\\d{2}"), code);
        assertEquals(code, dc.getString("dcName"));
        // The answer masks the middle four digits of 13812345678, while the stored userphone keeps
        // the number whole.
        assertEquals("138****5678", dc.getString("adminPhone"));
        // A new data center starts disabled: false in the answer and "0" in the entity.
        assertFalse(dc.getBooleanValue("enable"));
        // Two databases, sys and biz, taken from dct_tpl.
        assertEquals(2, dc.getJSONArray("dataBaseList").size());
        long id = dc.getLongValue("centerId");
        assertEquals("13812345678", dc(id).getString("userphone"));
        assertEquals("0", dc(id).getString("enable"));
        // one row a database: the connection in dbsource, the key numbers in dbid, the key ids in db_split
        DynamicObject biz = QueryServiceHelper.queryOne("mc_datacenter_db_entity", "dbsource,dbinstance,dbid,db_split",
                new QFilter[]{new QFilter("datacenterid", "=", id), new QFilter("dbname", "=", "biz")});
        assertEquals(connId, biz.getLong("dbsource"));
        // The instance name is the data center code, an underscore and the database name.
        assertEquals(code + "_biz", biz.getString("dbinstance"));
        assertEquals("dct_k1", biz.getString("dbid"));
        assertEquals(String.valueOf(keyId("dct_k1")), biz.getString("db_split"));
    }

    @Test
    void codeAndPhoneRules() throws Exception {
        JSONObject named = ok(create("dct_t", "dataCenterNum", "dct_dc1", "dataCenterName", "DC one", "adminPhone", "0371-12345678"))
                .getJSONObject("data");
        assertEquals("DC one", named.getString("dcName"));
        // A landline keeps its first three and last four characters and the rest is starred:
        // 0371-12345678 has 13 characters, so six are masked.
        assertEquals("037******5678", named.getString("adminPhone"));
        JSONObject again = create("dct_t", "dataCenterNum", "dct_dc1");
        // A duplicate data center code is refused with 602. These jobs answer with lower-case
        // errorcode and description, not the errorCode and message of the controller.
        assertEquals(602, again.getIntValue("errorcode"));
        assertEquals("数据中心编码[dct_dc1]已存在。", again.getString("description"));
        // An area code with an extension and a three-digit area code are both accepted; 0371-123
        // has too short a number and is refused, and no row is left behind.
        ok(create("dct_t", "dataCenterNum", "dct_dc2", "adminPhone", "0371-1234567-123"));
        ok(create("dct_t", "dataCenterNum", "dct_dc3", "adminPhone", "010-12345678"));
        refused(create("dct_t", "dataCenterNum", "dct_dc4", "adminPhone", "0371-123"), "电话号码格式不正确：[0371-123]");
        assertFalse(QueryServiceHelper.exists("mc_datacenter_entity", new QFilter[]{new QFilter("number", "=", "dct_dc4")}));
        // a template key deleted since: the build fails and nothing is saved
        ok(dbKey("dct_k9", "K9"));
        long tpl9 = newTemplate("dct_tpl9", Map.of("x", "dct_k9"));
        long k9 = keyId("dct_k9");
        // Deleting the key after the template references it leaves the template pointing at a
        // missing key id, and create reports that id.
        ok(call("EditDbKeyService", "key", "dct_k9", "name", "K9", "operation", "delete"));
        refused(create("dct_t", "dataCenterNum", "dct_dc5", "templateId", tpl9),
                "保存数据中心失败：分库标识[" + k9 + "]不存在。");
        assertFalse(QueryServiceHelper.exists("mc_datacenter_entity", new QFilter[]{new QFilter("number", "=", "dct_dc5")}));
    }

    @Test
    void queryJobs() throws Exception {
        // The last argument false makes the data center disabled, which the detail below confirms.
        long id = newDataCenter("dct_q", "dct_q1", templateId, connId, false);
        JSONObject detail = ok(call("GetDataCenterDetailService", "tenantId", "dct_q", "dcId", id)).getJSONArray("data").getJSONObject(0);
        assertEquals("dct_q1", detail.getString("dcCode"));
        assertEquals(Boolean.FALSE, detail.get("dcEnable"));
        // Id 1 names no data center of dct_q, so the list is empty and the request is refused.
        refused(call("GetDataCenterDetailService", "tenantId", "dct_q", "dcId", 1), "数据中心列表为空：[tenantId=dct_q,dcId=1]");
        JSONObject account = ok(call("GetTenantDataService", "clusterNumber", "dct_c", "tenantNumber", "dct_q"))
                .getJSONObject("data").getJSONArray("accounts").getJSONObject(0);
        assertEquals(String.valueOf(id), account.getString("id"));
        // the lists of the cluster side hold enabled data centers only
        refused(call("GetSingleDataCenterInfoService", "tenantNumber", "dct_q"), "无可用数据中心(tenantNumber=dct_q)");
        // The data center that was just refused as disabled is now enabled, so the cluster-side
        // lists start to include it.
        enable(id);
        JSONObject info = ok(call("GetDataCenterInfoService", "tenantNumber", "dct_q")).getJSONArray("data").getJSONObject(0);
        assertEquals(String.valueOf(id), info.getString("datacenterid"));
        // instancelist holds one route key per template database: sys and the biz key dct_k1.
        assertEquals(Set.of("sys", "dct_k1"), info.getJSONArray("instancelist").stream()
                .map(o -> ((JSONObject) o).getString("routekey")).collect(Collectors.toSet()));
        assertEquals("dct_q1", ok(call("GetSingleDataCenterInfoService", "tenantNumber", "dct_q")).getJSONObject("data")
                .getString("datacenternumber"));
        // Without tenantNumber the job is refused before any lookup.
        refused(call("GetDataCenterInfoService"), "租户编码为空");
        // Publishing writes the tenant's data centers to the cluster node that published reads
        // back.
        ok(call("PublishTenantService", "tenantId", "dct_q"));
        assertEquals(String.valueOf(id), published("dct_q").getJSONObject(0).getString("datacenterid"));
    }

    @Test
    void syncEnableDisableAndDelete() throws Exception {
        long id = newDataCenter("dct_l", "dct_l1", templateId, connId, false);
        // An unsynchronised data center can't be enabled; the sync below is what allows the later
        // enable.
        refused(call("EditDbCenterStatus", "dcId", id, "status", true), "数据中心未初始化，不能启用");
        // synchronising waits for the databases to exist on their server, unless enable is given
        refused(call("SyncDataCenterService", "dataCenterId", id), "该编号[" + id + "]数据中心下的所有分库未全部完成创建，不允许同步。");
        // onTestDb moves the data center's databases onto the test database, so they exist on the
        // server and the sync can go on.
        onTestDb(id);
        assertEquals("调用提交同步数据中心接口[dct_l1]同步成功。", ok(call("SyncDataCenterService", "dataCenterId", id)).getString("description"));
        assertEquals("1", dc(id).getString("hasynchronized"));
        JSONObject entry = published("dct_l").getJSONObject(0);
        assertEquals(String.valueOf(id), entry.getString("datacenterid"));
        // The published instance is DB_NAME, because onTestDb moved the databases there.
        assertEquals(DB_NAME, entry.getJSONArray("instancelist").getJSONObject(0).getString("dbinstance"));
        // dct_tpl2 has no sys database, so syncing this data center is refused for the missing
        // sys.
        long noSys = ok(create("dct_l", "dataCenterNum", "dct_l2", "templateId", template2))
                .getJSONObject("data").getLongValue("centerId");
        refused(call("SyncDataCenterService", "dataCenterId", noSys), "未配置系统库(sys)，请先配置完整再重试");

        ok(call("EditDbCenterStatus", "dcId", id, "status", true));
        assertEquals("1", dc(id).getString("enable"));
        // Delete is refused while the data center is enabled; it has to be disabled first.
        refused(call("DeleteDataCenterService", "dataCenterId", id), "该编号[" + id + "]的数据中心已经启用，无法删除。");
        // a running upgrade of the cluster that covers the data center keeps it enabled
        DynamicObject run = save("mc_upgrade_status", "envid", EnvironmentService.getEnvironmentId("dct_c"),
                "statuslog", "{\"stat\":\"RUNNING\"}");
        // The log row ties the running upgrade to this data center, which is what blocks the
        // disable.
        save("mc_update_dm_log", "updateid", run.getLong("id"), "datacenterid", id);
        refused(call("EditDbCenterStatus", "dcId", id, "status", false), "数据中心正在升级，请勿禁用。");
        set(run, "statuslog", "{\"stat\":\"SUCCESS\"}");
        // With the upgrade marked SUCCESS the block is lifted, so disable and then delete go
        // through.
        ok(call("EditDbCenterStatus", "dcId", id, "status", false));
        ok(call("DeleteDataCenterService", "dataCenterId", id));
        assertNull(dc(id));
        // Delete also removes the data center's database rows; a second delete reports it missing.
        assertFalse(QueryServiceHelper.exists("mc_datacenter_db_entity", new QFilter[]{new QFilter("datacenterid", "=", id)}));
        refused(call("DeleteDataCenterService", "dataCenterId", id), "该编号[" + id + "]的数据中心不存在。");
    }
}
