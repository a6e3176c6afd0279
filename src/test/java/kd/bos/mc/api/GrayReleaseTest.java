package kd.bos.mc.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.mc.deploy.service.McDeploySender;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.upgrade.gray.GrayStrategyProcessor;
import kd.bos.standin.StandInCluster;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Gray and blue-green releases on clusters g11a (tenant g11t, two enabled data centers) and g11b (tenant g11u, one
 * enabled data center), made by the jobs. Numbers start with "g11".
 */
class GrayReleaseTest {

    private static long dcA1;
    private static long dcA2;
    private static long dcB1;

    @BeforeAll
    static void setUp() throws Exception {
        StandInCluster sc = ApiTestSupport.cluster();
        call("EditDbKeyService", "key", "sys", "name", "sys");
        ok(call("EditDbCenterTemplateService", "number", "g11tpl", "operation", "new", "name", "g11", "dbinfo", Map.of("sys", "sys")));
        long template = DbCenterTemplateTest.template("g11tpl").getLong("id");
        long conn = ok(call("CreateDbConnectionService", "name", "g11conn", "type", "MySQL",
                "ip", System.getProperty("mc.test.db.host", "127.0.0.1"), "port", Integer.getInteger("mc.test.db.port", 3306),
                "username", System.getProperty("mc.test.db.user", "mctest"),
                "password", System.getProperty("mc.test.db.password", "mctest"),
                "instancename", System.getProperty("mc.test.db.name", "mctest"))).getJSONObject("data").getLongValue("id");
        long[] dcs = new long[3];
        String[][] made = {{"g11a", "g11t", "g11a1"}, {"g11a", "g11t", "g11a2"}, {"g11b", "g11u", "g11b1"}};
        for (int i = 0; i < made.length; i++) {
            if (EnvironmentService.getEnvironmentId(made[i][0]) == null) {
                ok(call("EditCluster", "operation", "new", "clusterNumber", made[i][0], "clusterName", made[i][0],
                        "zkUrl", sc.getZkUrl(), "serviceUrl", sc.getServiceUrl(), "description", "gray tests"));
                ok(call("CreateTenantService", "tenantId", made[i][1], "enterpriseName", made[i][1], "envNum", made[i][0]));
            }
            dcs[i] = ok(call("CreateDataCenterService", "tenantId", made[i][1], "adminPhone", "13812345678", "templateId", template,
                    "DBConnectionId", conn, "dataCenterNum", made[i][2])).getJSONObject("data").getLongValue("centerId");
            ok(call("SyncDataCenterService", "dataCenterId", dcs[i], "enable", true));
            ok(call("EditDbCenterStatus", "dcId", dcs[i], "status", true));
        }
        dcA1 = dcs[0];
        dcA2 = dcs[1];
        dcB1 = dcs[2];
    }

    static JSONObject call(String api, Object... pairs) throws Exception {
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            params.put((String) pairs[i], pairs[i + 1]);
        }
        return ApiTestSupport.call(api, params);
    }

    static JSONObject ok(JSONObject answer) {
        assertEquals(100, answer.getIntValue("errorcode"), answer.toJSONString());
        return answer;
    }

    static void refused(int code, JSONObject answer, String description) {
        assertEquals(code, answer.getIntValue("errorcode"), answer.toJSONString());
        assertTrue(answer.getString("description").startsWith(description), answer.toJSONString());
    }

    private static String appGroup(String mode, String tag, String prod) throws Exception {
        return ok(call("GenerateAppGroup", "number", "g11a", "tag", tag, "prod", prod, "mode", mode)).getJSONObject("data")
                .getString("appGroup");
    }

    @Test
    void generateAppGroup() throws Exception {
        String first = appGroup("0", "g11app1", "g11gen");
        String next = appGroup("", "g11app1", "g11gen");
        assertTrue(first.matches("g\\d{5}"), first);
        assertEquals(Integer.parseInt(first.substring(1)) + 1, Integer.parseInt(next.substring(1)));
        // the last group generated for the tag and product is the one graying
        assertEquals(next, appGroup("1", "g11app1", "g11gen"));
        assertEquals("", appGroup("1", "g11app2", "g11gen"));
        // no main app group before a release
        assertEquals("", appGroup("2", "g11app1", "g11gen"));
        assertFalse(ok(call("GenerateAppGroup", "number", "g11a", "tag", "t", "prod", "p", "mode", "9")).getJSONObject("data")
                .containsKey("appGroup"));
        refused(601, call("GenerateAppGroup", "number", "g11none", "tag", "t", "prod", "p"), "数据[");
    }

    @Test
    void upgradeGrayStrategy() throws Exception {
        ok(call("UpgradeGrayStrategy", "datacenterId", dcA1, "data", List.of(
                Map.of("prodNum", "g11p", "appIds", "a1,a2", "appGroup", "g00001", "users", List.of("u1")),
                Map.of(), Map.of("prodNum", "g11q", "appIds", "a3", "appGroup", "g00002", "users", List.of("*")))));
        McDeploySender sender = new McDeploySender(EnvironmentService.getEnvironmentId("g11a"));
        JSONArray published;
        try {
            published = JSON.parseArray(sender.getCommonPropData(GrayStrategyProcessor.NODE));
        } finally {
            sender.shutdown();
        }
        assertEquals(2, published.size());
        JSONObject first = published.getJSONObject(0);
        assertEquals(String.valueOf(dcA1), first.getString("dcId"));
        assertEquals("a1,a2", first.getString("appIds"));
        // the admin user joins a user list, not "*"
        assertEquals(List.of("u1", "1"), first.getJSONArray("users").toJavaList(String.class));
        assertEquals(List.of("*"), published.getJSONObject(1).getJSONArray("users").toJavaList(String.class));
        refused(601, call("UpgradeGrayStrategy", "datacenterId", dcA1, "data", List.of(Map.of("prodNum", "g11p", "appIds", "a1"))),
                "请完善data中的参数prodNum、appIds、appGroup。");
    }
}
