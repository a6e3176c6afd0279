/*
 * Exercises the tenant API jobs end to end. Each test makes clusters with newCluster and tenants
 * with newTenant, calls a job with call, then checks the answer with ok, refused or answers and
 * the stored rows with load. dataCenter writes straight to the store a data center row, a
 * connection row and a database row that link to each other, so the publish, detail and data
 * queries have something to return. Each test uses its own cluster and tenant numbers and asserts
 * only on rows it made itself.
 */
package kd.bos.mc.api;

import static kd.bos.mc.api.ApiTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.utils.LicenseUtil;

import org.junit.jupiter.api.Test;

/**
 * Tenants, tenant configuration and languages, in clusters made by EditCluster. Numbers start with "t4".
 */
class TenantJobsTest {

    /** A data center of the tenant with one database (route keys sys and bos), made through the store. */
    private static long dataCenter(String tenantNumber, String number, boolean enable) {
        // The tenant id is looked up by number, so the tenant must already exist. "enable" is
        // stored as the string "1" or "0", while "isdefault" takes the same flag as a boolean, so
        // an enabled data center is also the default one.
        long dcId = save("mc_datacenter_entity", "number", number, "name", number + " name",
                "tenantid", TenantService.getTenantIdByNumber(tenantNumber), "enable", enable ? "1" : "0",
                "isdefault", enable, "outsystemflag", "Ctrip", "userphone", "13800000000").getLong("id");
        // publishTenantService later reads this host back from each instance entry, and changes it
        // through this row's name.
        long connId = save("mc_dbconnection_entity", "name", number + "-db", "dbtype", "MySQL", "ip", "db.test",
                "port", 3306, "username", "mc").getLong("id");
        // One comma-separated "dbid" value carries two route keys; publishing turns them into two
        // instancelist entries, sys first and bos second.
        save("mc_datacenter_db_entity", "datacenterid", dcId, "dbinstance", number + "_sys", "dbsource", connId,
                "dbid", "sys,bos", "readonly", false);
        return dcId;
    }

    @Test
    void createTenantService() throws Exception {
        ok(newCluster("t4c1"));
        // Optional fields travel inside the "data" JSON string. domainName lands in domainname and
        // timeZoneId 3 in timezone.
        ok(call("CreateTenantService", "tenantId", "t4a", "enterpriseName", "A", "envNum", "t4c1", "timeZoneId", 3,
                "data", "{\"domainName\":\"a.test\"}"));
        DynamicObject t = load("mc_tenants", "billno", "t4a");
        assertEquals("t4c1", t.getDynamicObject("cluster").getString("number"));
        assertEquals(3L, t.getLong("timezone"));
        assertEquals("a.test", t.getString("domainname"));
        // Without prodInstCode the field is stored as an empty string. Without languageIDs the
        // tenant gets zh_CN, held as its single languageentry row marked default.
        assertEquals("", t.getString("prodinstcode"));
        assertEquals("zh_CN", t.getString("language"));
        // The signature is LicenseUtil.generateSignature over the tenant number and String.valueOf
        // of the stored createtime, so it follows the saved creation time.
        assertEquals(LicenseUtil.generateSignature("t4a", String.valueOf(t.getDate("createtime"))), t.getString("signature"));
        DynamicObject lang = t.getDynamicObjectCollection("languageentry").get(0);
        assertEquals("zh_CN", lang.getString("langnumber"));
        assertTrue(lang.getBoolean("isdefault"));

        // "3, 1" is accepted with a space, and the listed order is kept: id 3 gives en_US first
        // and id 1 gives zh_CN. The first listed language also becomes the tenant's language.
        ok(call("CreateTenantService", "tenantId", "t4a2", "enterpriseName", "A2", "envNum", "t4c1", "languageIDs", "3, 1"));
        assertEquals(List.of("en_US", "zh_CN"), TenantService.getTenantByTenantNumber("t4a2").getLanguage().stream()
                .map(l -> l.getNumber()).collect(Collectors.toList()));
        assertEquals("en_US", load("mc_tenants", "billno", "t4a2").getString("language"));

        // The refusals cover a duplicate number, an unknown cluster, a non-numeric language id
        // (the number parser's message comes back unchanged) and an unknown id 99.
        refused(call("CreateTenantService", "tenantId", "t4a", "enterpriseName", "A", "envNum", "t4c1"), "该租户编码[t4a]已存在。");
        refused(call("CreateTenantService", "tenantId", "t4a3", "enterpriseName", "A", "envNum", "t4none"), "该编码[t4none]的集群不存在。");
        refused(call("CreateTenantService", "tenantId", "t4a3", "enterpriseName", "A", "envNum", "t4c1", "languageIDs", "1,x"),
                "For input string: \"x\"");
        refused(call("CreateTenantService", "tenantId", "t4a3", "enterpriseName", "A", "envNum", "t4c1", "languageIDs", "99"),
                "id为[99]的语言不存在。");
        // No refused call with t4a3 left a tenant behind, so the language checks fail before
        // anything is saved.
        assertFalse(TenantService.isExistNumber("t4a3", 0L));
    }

    @Test
    void copyTenant() throws Exception {
        ok(newCluster("t4c2"));
        ok(newCluster("t4c3"));
        newTenant("t4b", "t4c2");
        // A config row is added first, so the copy's entryentity1 can be checked.
        ok(call("UpdateTenantConf", "tenantNumber", "t4b", "configs", Map.of("k1", "v1")));
        // The copy keeps the source name, takes the target cluster and gets its own signature,
        // which differs from the source's.
        ok(call("CopyTenant", "oldTenantNumber", "t4b", "tenantNumber", "t4b2", "clusterNumber", "t4c3"));
        DynamicObject old = load("mc_tenants", "billno", "t4b");
        DynamicObject copy = load("mc_tenants", "billno", "t4b2");
        assertEquals("t4b name", copy.getString("name"));
        assertEquals("t4c3", copy.getDynamicObject("cluster").getString("number"));
        assertNotEquals(old.getString("signature"), copy.getString("signature"));
        assertEquals("zh_CN", copy.getDynamicObjectCollection("languageentry").get(0).getString("langnumber"));
        assertEquals("v1", copy.getDynamicObjectCollection("entryentity1").get(0).getString("value"));
        // Copying again to the same target number is refused.
        refused(call("CopyTenant", "oldTenantNumber", "t4b", "tenantNumber", "t4b2", "clusterNumber", "t4c3"),
                "租户编码[t4b2]已存在，不能重复");
    }

    @Test
    void updateTenantService() throws Exception {
        ok(newCluster("t4c4"));
        ok(newCluster("t4c5"));
        newTenant("t4u", "t4c4");
        // This map is changed below for each refusal, so it has to be mutable.
        Map<String, Object> data = params("enterpriseName", "U2", "timeZoneId", 2, "envNum", "t4c5", "prodInstCode", "p1");
        // Here "2,1" gives two language entries, but the stored language stays zh_CN.
        ok(call("UpdateTenantService", "tenantId", "t4u", "data", data, "languageIDs", "2,1"));
        DynamicObject t = load("mc_tenants", "billno", "t4u");
        assertEquals("U2", t.getString("name"));
        assertEquals(2L, t.getLong("timezone"));
        assertEquals("t4c5", t.getDynamicObject("cluster").getString("number"));
        assertEquals("p1", t.getString("prodinstcode"));
        assertEquals("zh_CN", t.getString("language"));
        assertEquals(2, t.getDynamicObjectCollection("languageentry").size());

        // An unknown time zone 99 is refused, and 0 is treated as missing. Then a valid zone 1
        // with an unknown cluster is refused, and finally an unknown tenant.
        data.put("timeZoneId", 99);
        refused(call("UpdateTenantService", "tenantId", "t4u", "data", data), "该编码[99]的时区不存在。");
        data.put("timeZoneId", 0);
        refused(call("UpdateTenantService", "tenantId", "t4u", "data", data), "时区信息不能为空");
        data.put("timeZoneId", 1);
        data.put("envNum", "t4none");
        refused(call("UpdateTenantService", "tenantId", "t4u", "data", data), "该编码[t4none]的集群不存在。");
        refused(call("UpdateTenantService", "tenantId", "t4none", "data", data), "该编号[t4none]的租户不存在。");
        assertEquals("U2", load("mc_tenants", "billno", "t4u").getString("name"));
    }

    @Test
    void updateAndDeleteTenantConf() throws Exception {
        ok(newCluster("t4c6"));
        newTenant("t4k", "t4c6");
        ok(call("UpdateTenantConf", "tenantNumber", "t4k", "configs", Map.of("k1", "v1", "k2", "v2", "k3", "v3")));
        JSONObject answer = ok(call("UpdateTenantConf", "tenantNumber", "t4k", "configs", Map.of("k2", "v22")));
        assertEquals("调用接口更新租户配置成功", answer.getString("data"));
        // A key of 51 characters is refused because the limit is 50.
        refused(call("UpdateTenantConf", "tenantNumber", "t4k", "configs", Map.of("k".repeat(51), "v")),
                "key为[" + "k".repeat(51) + "]的租户配置信息长度超过50。");
        refused(call("UpdateTenantConf", "tenantNumber", "t4none", "configs", Map.of("k", "v")), "该编号[t4none]的租户信息不存在。");

        // Listing one absent key (k9) refuses the whole delete: k1 survives and is removed by the
        // next call.
        refused(call("DeleteTenantConf", "tenantNumber", "t4k", "confKeys", List.of("k1", "k9")), "部分配置项[k9]在集群租户中不存在");
        ok(call("DeleteTenantConf", "tenantNumber", "t4k", "confKeys", List.of("k1")));
        List<DynamicObject> rows = load("mc_tenants", "billno", "t4k").getDynamicObjectCollection("entryentity1");
        assertEquals(Map.of("k2", "v22", "k3", "v3"), rows.stream().collect(Collectors.toMap(r -> r.getString("key"), r -> r.getString("value"))));
        // After the delete the remaining rows are numbered 1 and 2 again.
        assertEquals(List.of(1L, 2L), rows.stream().map(r -> r.getLong("seq")).collect(Collectors.toList()));
        refused(call("DeleteTenantConf", "tenantNumber", "t4none", "confKeys", List.of("k1")), "该编号[t4none]的租户信息不存在。");
    }

    @Test
    void tenantListsOfACluster() throws Exception {
        ok(newCluster("t4c7"));
        newTenant("t4l1", "t4c7");
        newTenant("t4l2", "t4c7");
        // Only t4l1 gets data centers, one enabled and one disabled; t4l2 has none.
        dataCenter("t4l1", "t4l1dc1", true);
        dataCenter("t4l1", "t4l1dc2", false);
        JSONArray list = ok(call("GetTenantInfoService", "clusterName", "t4c7")).getJSONArray("data");
        // Tenants come back in the order they were created.
        assertEquals(List.of("t4l1", "t4l2"), list.stream().map(o -> ((JSONObject) o).getString("tenantnumber")).collect(Collectors.toList()));

        JSONArray detail = ok(call("GetTenantDetailInfoService", "clusterName", "t4c7")).getJSONArray("data");
        JSONObject first = detail.stream().map(o -> (JSONObject) o).filter(o -> "t4l1".equals(o.getString("tenantnumber")))
                .findFirst().get();
        assertEquals("zh_CN", first.getString("language"));
        // By default only the enabled data center is listed. With includeDisabledDc both are, so
        // the sum over all tenants is 2.
        assertEquals(1, first.getJSONArray("datacenters").size());
        JSONArray all = ok(call("GetTenantDetailInfoService", "clusterName", "t4c7", "includeDisabledDc", true)).getJSONArray("data");
        assertEquals(2, all.stream().mapToInt(o -> ((JSONObject) o).getJSONArray("datacenters").size()).sum());
        // An unknown cluster is refused with a message naming the environment entity.
        refused(call("GetTenantInfoService", "clusterName", "t4none"), "数据[clusterName=t4none]在实体[mc_environment_entity]中不存在");
    }

    @Test
    void getTenantDataService() throws Exception {
        ok(newCluster("t4c8"));
        ok(newCluster("t4c9"));
        newTenant("t4d", "t4c8");
        // A disabled data center still appears in the accounts. Its id comes back as a string and
        // enable as Boolean.FALSE, and isMaster is false.
        long dcId = dataCenter("t4d", "t4ddc", false);
        JSONObject data = ok(call("GetTenantDataService", "clusterNumber", "t4c8", "tenantNumber", "t4d")).getJSONObject("data");
        assertFalse(data.getBooleanValue("isMaster"));
        JSONObject account = data.getJSONArray("accounts").getJSONObject(0);
        assertEquals(String.valueOf(dcId), account.get("id"));
        assertEquals(Boolean.FALSE, account.get("enable"));
        // The tenant exists, but not in cluster t4c9.
        refused(call("GetTenantDataService", "clusterNumber", "t4c9", "tenantNumber", "t4d"), "该租户[t4d]在集群中不存在。");
    }

    @Test
    void getCtripInfo() throws Exception {
        ok(newCluster("t4c10"));
        ok(newCluster("t4c11"));
        newTenant("t4e", "t4c10");
        long dcId = dataCenter("t4e", "t4edc", true);
        // The upper-case flag matches the mixed-case value that dataCenter stores.
        JSONArray data = ok(call("GetCtripInfo", "outSystemFlag", "CTRIP", "clusterName", "t4c10")).getJSONArray("data");
        assertEquals(1, data.size());
        assertEquals("t4e", data.getJSONObject(0).getString("tenantid"));
        assertEquals(dcId, data.getJSONObject(0).getLongValue("accountid"));
        // An unmatched flag is not refused: the answer is ok, with empty data and a description.
        JSONObject none = ok(call("GetCtripInfo", "outSystemFlag", "other", "clusterName", "t4c10"));
        assertEquals("没有发现匹配的商旅数据(clusterName=t4c10,outSystemFlag=other)", none.getString("description"));
        assertTrue(none.getJSONArray("data").isEmpty());
        // A cluster with no tenants is refused.
        refused(call("GetCtripInfo", "outSystemFlag", "CTRIP", "clusterName", "t4c11"), "集群[t4c11]下暂无租户信息");
    }

    @Test
    void getEnvAndTenantsInfoService() throws Exception {
        ok(newCluster("t4c12"));
        newTenant("t4g", "t4c12");
        long tenantId = TenantService.getTenantIdByNumber("t4g");
        // User 40401 holds both tenant#view and tenant#modify; 40402 holds only tenant#view.
        for (Object[] row : new Object[][] {{40401L, "tenant#view"}, {40401L, "tenant#modify"}, {40402L, "tenant#view"}}) {
            DB.update(DBRoute.base, "insert into t_mc_permitdetail (fentity, fuserid, foperationtype) values ('mc_tenants', ?, ?)", row);
        }
        // Both users get a permit row on the tenant and a user row, with a phone of "1390000" plus
        // the id, so 40401 gives 139000040401.
        for (long user : new long[] {40401L, 40402L}) {
            DB.update(DBRoute.base, "insert into t_mc_permit (fentity, fuserid, fentityid) values ('mc_tenants', ?, ?)",
                    new Object[] {user, tenantId});
            DB.update(DBRoute.base, "insert into t_mc_user (fid, ftruename, fphone) values (?, ?, ?)",
                    new Object[] {user, "user" + user, "1390000" + user});
        }
        JSONObject entry = ok(call("GetEnvAndTenantsInfoService")).getJSONArray("data").stream().map(o -> (JSONObject) o)
                .filter(o -> "t4g".equals(o.getString("tenantNum"))).findFirst().get();
        assertEquals("t4c12 name", entry.getString("envName"));
        assertEquals(load("mc_tenants", "billno", "t4g").getString("signature"), entry.getString("signature"));
        // Only 40401, who has modify as well as view, is listed, and the user id comes back as a
        // string.
        assertEquals(JSON.parseArray("[{\"fuserid\":\"40401\",\"truename\":\"user40401\",\"phone\":\"139000040401\"}]"),
                entry.getJSONArray("users"));
    }

    @Test
    void addLanguageServiceEndsInTheLicenceRefusal() throws Exception {
        ok(newCluster("t4c13"));
        newTenant("t4h", "t4c13");
        // Cluster t4c1 is not the tenant's cluster, so the link check refuses the call.
        refused(call("AddLanguageService", "clusterNum", "t4c1", "tenantId", "t4h", "languages", List.of("en_US")),
                "租户与集群关联异常：clusterNum=t4c1, tenantId=t4h");
        // fr_FR in the list is refused before anything changes.
        refused(call("AddLanguageService", "clusterNum", "t4c13", "tenantId", "t4h", "languages", List.of("en_US", "fr_FR")),
                "不支持启用的语言编码[fr_FR]");
        // With a licence file present the call gets past the file check and is answered with code
        // 622 for the missing language licence.
        save("mc_license_file", "tenant", TenantService.getTenantIdByNumber("t4h"), "content", "a licence");
        answers(622, "无多语言许可：en_US",
                call("AddLanguageService", "clusterNum", "t4c13", "tenantId", "t4h", "languages", List.of("en_US")));
        // The tenant keeps its one language.
        assertEquals(1, TenantService.getTenantByTenantNumber("t4h").getLanguage().size());
    }

    @Test
    void publishTenantService() throws Exception {
        ok(newCluster("t4c15"));
        newTenant("t4p", "t4c15");
        newTenant("t4p2", "t4c15");
        long dc1 = dataCenter("t4p", "t4pdc1", true);
        long dc2 = dataCenter("t4p", "t4pdc2", false);
        // Without dcId only the enabled dc1 is written to the tenant's data node, read back
        // through zkData.
        ok(call("PublishTenantService", "tenantId", "t4p"));
        JSONArray data = JSON.parseArray(zkData("t4c15", "mc.tenant.t4p.data"));
        assertEquals(1, data.size());
        JSONObject dc = data.getJSONObject(0);
        assertEquals(String.valueOf(dc1), dc.getString("datacenterid"));
        assertEquals(Boolean.TRUE, dc.get("isdefault"));
        assertEquals(List.of("sys", "bos"), dc.getJSONArray("instancelist").stream()
                .map(o -> ((JSONObject) o).getString("routekey")).collect(Collectors.toList()));
        assertEquals("db.test", dc.getJSONArray("instancelist").getJSONObject(0).getString("ip"));

        // one data center: appended, or put in place of its earlier entry, with fresh connection data
        ok(call("PublishTenantService", "tenantId", "t4p", "dcId", dc2));
        set(load("mc_dbconnection_entity", "name", "t4pdc1-db"), "ip", "db2.test");
        // Publishing dc2 by id adds it even though it is disabled. Republishing dc1 after its host
        // changes drops its old entry and appends a fresh one, so the order becomes dc2 then dc1,
        // with the new ip.
        ok(call("PublishTenantService", "tenantId", "t4p", "dcId", dc1));
        data = JSON.parseArray(zkData("t4c15", "mc.tenant.t4p.data"));
        assertEquals(List.of(String.valueOf(dc2), String.valueOf(dc1)), data.stream()
                .map(o -> ((JSONObject) o).getString("datacenterid")).collect(Collectors.toList()));
        assertEquals("db2.test", data.getJSONObject(1).getJSONArray("instancelist").getJSONObject(0).getString("ip"));

        // The refusals cover a data center of another tenant, an unknown data center id and an
        // unknown tenant.
        refused(call("PublishTenantService", "tenantId", "t4p2", "dcId", dc1), "该租户[t4p2]不存在编号为[" + dc1 + "]的数据中心。");
        refused(call("PublishTenantService", "tenantId", "t4p", "dcId", 4040404), "该编号[4040404]的数据中心不存在。");
        refused(call("PublishTenantService", "tenantId", "t4none"), "租户信息不存在，请检查租户编码：t4none");
    }
}
