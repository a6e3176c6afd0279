/*
 * Creates, reads, updates and deletes service forbidding entries for one data center, and checks
 * that each change shows up both in the mc_service_forbidden table and in the cluster's ZooKeeper
 * node serviceforbidden/<tenant>/<dc>; it also covers the data save services keyed by data center.
 * setUp registers the form sf13_bill with a list function New and a form function Save on the
 * cluster, which the console reads to validate entries and fill in their names. create builds a
 * valid request for New, valid from one hour ago to one day ahead, and each test overrides only
 * what it checks. Because the tests share the data center, newEntries filters to the New list
 * entries before counting.
 */
package kd.bos.mc.api;

import static kd.bos.mc.api.ApiTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.encrypt.Encrypters;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.StandInForms;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Service forbidding and data save, for a tenant and a data center made by the jobs (its database on the MariaDB
 * server, settings mc.test.db.* as in DbConnectionTest), on the stand-in cluster.
 * Numbers start with "sf13".
 */
class ServiceForbiddenTest {

    private static final String CLUSTER = "sf13c";
    private static final String TENANT = "sf13t";
    private static long dcId;

    /**
     * Formats now plus an offset in the format the service requires; for example, time(-3600_000L)
     * is one hour ago and time(86400_000L) is one day ahead.
     */
    private static String time(long offsetMillis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + offsetMillis));
    }

    @BeforeAll
    static void setUp() throws Exception {
        // a plain-address service url: the console asks the form functions at http://<address>/ierp/
        ok(newCluster(CLUSTER, "serviceUrl", cluster().getServiceUrl().substring("http://".length())));
        newTenant(TENANT, CLUSTER);
        ok(dbKey("sf13_k", "sf13_k"));
        long template = newTemplate("sf13_tpl", Map.of("sf13db", "sf13_k"));
        dcId = newDataCenter(TENANT, "sf13_dc", template, connectionId("sf13_conn"), false);
        // Both functions use key toolbar and methodName itemClick; the list one has args new and
        // the form one has args save, and requests are matched against them.
        StandInForms.put(cluster().http(), JSON.parseObject("{\"formId\":\"sf13_bill\",\"appName\":\"sf13 app\",\"formName\":\"Bill\","
                + "\"functions\":[{\"type\":\"list\",\"key\":\"toolbar\",\"methodName\":\"itemClick\",\"args\":[\"new\"],\"name\":\"New\"},"
                + "{\"type\":\"form\",\"key\":\"toolbar\",\"methodName\":\"itemClick\",\"args\":[\"save\"],\"name\":\"Save\"}]}"));
    }

    /** A forbidding request for the bill's list function "New", with pairs overriding it. */
    private static JSONObject create(Object... pairs) throws Exception {
        // type 1 with entryMethod 1 asks for the list function that matches key, methodName and
        // args.
        Map<String, Object> map = params("dataCenterId", dcId, "formId", "sf13_bill", "type", 1,
                "entryMethod", 1, "key", "toolbar", "methodName", "itemClick", "args", List.of("new"),
                "startTime", time(-3600_000L), "endTime", time(86400_000L));
        map.putAll(params(pairs));
        return call("CreateServiceForbidden", map);
    }

    private static JSONArray entries() throws Exception {
        // Entries are grouped under the data center id as a string key; ok() fails the test on
        // refusal, so refused tenants are checked through call directly.
        return ok(call("GetServiceForbidden", "tenantNumber", TENANT)).getJSONObject("data").getJSONArray(String.valueOf(dcId));
    }

    /** The entries of the bill's list function "New" (other tests add entries for other functions). */
    private static List<JSONObject> newEntries() throws Exception {
        // Keeps only entries with entryMethod 1, type 1 and args exactly ["new"].
        return entries().stream().map(o -> (JSONObject) o).filter(o -> o.getIntValue("entryMethod") == 1
                && o.getIntValue("type") == 1 && List.of("new").equals(o.getJSONArray("args"))).collect(Collectors.toList());
    }

    @Test
    void createsReadsUpdatesAndDeletesAnEntry() throws Exception {
        assertEquals("创建服务降级成功", ok(create("notes", "peak hours")).getString("description"));
        List<JSONObject> entries = newEntries();
        assertEquals(1, entries.size());
        JSONObject entry = entries.get(0);
        assertEquals("New", entry.getString("functionName"));
        assertEquals("sf13 app", entry.getString("appName"));
        assertEquals("Bill", entry.getString("formName"));
        assertTrue(entry.getBoolean("enable"));
        long id = entry.getLongValue("id");
        // The published node holds the same array that GetServiceForbidden answers.
        assertEquals(entries(), JSON.parseArray(zkData(CLUSTER, "serviceforbidden/" + TENANT + "/" + dcId)));
        assertTrue(QueryServiceHelper.exists("mc_service_forbidden", new QFilter[] {new QFilter("id", "=", id)}));

        String end = time(2 * 86400_000L);
        // Creating again for the same function updates the one entry: the id stays, the end time
        // and enable change, and notes, not sent this time, keep their value.
        ok(create("endTime", end, "enable", false));
        entries = newEntries();
        assertEquals(1, entries.size());
        assertEquals(id, entries.get(0).getLongValue("id"));
        assertEquals(end, entries.get(0).getString("endTime"));
        assertFalse(entries.get(0).getBoolean("enable"));
        assertEquals("peak hours", entries.get(0).getString("notes"));

        // Deletion takes a list of ids and removes the entry from the answer, the node and the
        // table.
        assertEquals("删除服务降级成功", ok(call("DeleteServiceForbidden", "tenantNumber", TENANT, "ids", List.of(id)))
                .getString("description"));
        assertTrue(newEntries().isEmpty());
        assertFalse(zkData(CLUSTER, "serviceforbidden/" + TENANT + "/" + dcId).contains(String.valueOf(id)));
        assertFalse(QueryServiceHelper.exists("mc_service_forbidden", new QFilter[] {new QFilter("id", "=", id)}));
    }

    @Test
    void refusesBadTimesAndFunctionsTheFormDoesNotHave() throws Exception {
        // Each bad input gets its own message: a wrong time format, an end time already past, a
        // start after the end, and args the list function lacks.
        refused(create("startTime", "2030/01/01"), "请确认时间格式为: yyyy-MM-dd HH:mm:ss");
        refused(create("endTime", time(-60_000L)), "失效时间不能早于当前时间，请检查。");
        refused(create("startTime", time(2 * 86400_000L)), "生效时间必须在失效时间之前，请检查。");
        refused(create("args", List.of("delete")), "获取功能参数异常，请检查。");
        // a form (type 0) is matched against the form functions only
        refused(create("type", 0), "获取功能参数异常，请检查。");
        // Args save matches the form function, so the form type passes with them.
        ok(create("type", 0, "args", List.of("save")));
        // another entry method needs no function of the form
        ok(create("entryMethod", 0, "key", "sf13_any"));
        // An unknown form is refused with the message answered for that form id.
        refused(create("formId", "sf13_none"), "form sf13_none does not exist");
        refused(call("GetServiceForbidden", "tenantNumber", "sf13_none"), "租户配置信息不存在");
    }

    @Test
    void dataSaveSetAndGet() throws Exception {
        String dc = String.valueOf(dcId);
        // Setting a key again overwrites its value; without a key, all values of the data center
        // are answered, here v2 then w; an unknown key answers 626 under the lowercase errorcode
        // field.
        ok(call("DataSaveSetService", "DCID", dc, "key", "sf13_k", "value", "v1"));
        assertEquals("v1", ok(call("DataSaveGetService", "DCID", dc, "key", "sf13_k")).getString("data"));
        ok(call("DataSaveSetService", "DCID", dc, "key", "sf13_k", "value", "v2"));
        ok(call("DataSaveSetService", "DCID", dc, "key", "sf13_k2", "value", "w"));
        assertEquals("v2", ok(call("DataSaveGetService", "DCID", dc, "key", "sf13_k")).getString("data"));
        assertEquals(List.of("v2", "w"), ok(call("DataSaveGetService", "DCID", dc)).getJSONArray("data"));
        JSONObject missing = call("DataSaveGetService", "DCID", dc, "key", "sf13_none");
        assertEquals(626, missing.getIntValue("errorcode"));
        assertEquals("未发现相关数据", missing.getString("description"));
    }

    @Test
    void dataSaveIsvStoresAndPublishesCodes() throws Exception {
        // Duplicate codes in info are dropped and first-seen order is kept; the stored value is
        // Encrypters-encoded, while the node isvinfo/<dc> holds the plain array.
        ok(call("DataSaveIsvService", "tenantId", TENANT, "dcId", dcId, "info", "[\"sf13A\",\"sf13B\",\"sf13A\"]"));
        String value = load("mc_datasave_isv_entity", "dcid", dcId).getString("value");
        assertEquals(List.of("sf13A", "sf13B"), JSON.parseArray(Encrypters.decode(value)));
        assertEquals(List.of("sf13A", "sf13B"), JSON.parseArray(zkData(CLUSTER, "isvinfo/" + dcId)));
        // A later call adds its new codes to the stored ones instead of replacing them.
        ok(call("DataSaveIsvService", "tenantId", TENANT, "dcId", dcId, "info", "[\"sf13C\"]"));
        assertEquals(List.of("sf13A", "sf13B", "sf13C"), JSON.parseArray(zkData(CLUSTER, "isvinfo/" + dcId)));
    }
}
