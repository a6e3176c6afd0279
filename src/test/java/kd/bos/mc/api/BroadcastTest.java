package kd.bos.mc.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.mc.service.EnvironmentService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.StandInCluster;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Broadcasts through the stand-in cluster's message center. Numbers start with "b14".
 */
class BroadcastTest {

    private static long clusterId;
    private static String dc1;
    private static String dc2;
    private static String disabledDc;

    @BeforeAll
    static void setUp() throws Exception {
        StandInCluster sc = ApiTestSupport.cluster();
        ok(call("EditCluster", "operation", "new", "clusterNumber", "b14c", "clusterName", "b14c name",
                "zkUrl", sc.getZkUrl(), "serviceUrl", sc.getServiceUrl(), "description", "broadcasts"));
        clusterId = EnvironmentService.getEnvironmentId("b14c");
        ok(call("CreateTenantService", "tenantId", "b14t", "enterpriseName", "b14 tenant", "envNum", "b14c"));
        call("EditDbKeyService", "key", "sys", "name", "sys");
        ok(call("EditDbKeyService", "key", "b14_k", "name", "b14_k"));
        ok(call("EditDbCenterTemplateService", "number", "b14_tpl", "operation", "new", "name", "b14_tpl",
                "dbinfo", Map.of("sys", "sys", "b14db", "b14_k")));
        long connId = ok(call("CreateDbConnectionService", "name", "b14_conn", "type", "MySQL",
                "ip", System.getProperty("mc.test.db.host", "127.0.0.1"), "port", Integer.getInteger("mc.test.db.port", 3306),
                "username", System.getProperty("mc.test.db.user", "mctest"),
                "password", System.getProperty("mc.test.db.password", "mctest"),
                "instancename", System.getProperty("mc.test.db.name", "mctest"))).getJSONObject("data").getLongValue("id");
        long templateId = DbCenterTemplateTest.template("b14_tpl").getLong("id");
        String[] ids = new String[3];
        for (int i = 0; i < 3; i++) {
            ids[i] = ok(call("CreateDataCenterService", "tenantId", "b14t", "dataCenterNum", "b14dc" + i, "adminPhone", "13812345678",
                    "templateId", templateId, "DBConnectionId", connId)).getJSONObject("data").getString("centerId");
        }
        for (String id : new String[] {ids[0], ids[1]}) {
            ok(call("SyncDataCenterService", "dataCenterId", id, "enable", true));
            ok(call("EditDbCenterStatus", "dcId", id, "status", true));
        }
        dc1 = ids[0];
        dc2 = ids[1];
        disabledDc = ids[2];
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

    private static JSONObject search(String dcId, String msgId) throws Exception {
        return ApiTestSupport.call("MessageBroadcastSearch", Map.of("clusterNum", "b14c",
                "msgInfo", List.of(Map.of("dcId", dcId, "msgId", msgId))));
    }

    /** The message ids the stand-in cluster holds for a data center. */
    @SuppressWarnings("unchecked")
    private static Map<String, JSONObject> held(String dcId) {
        Map<String, Map<String, JSONObject>> byDc = (Map<String, Map<String, JSONObject>>)
                ApiTestSupport.cluster().http().state().get("broadcasts");
        return byDc.getOrDefault(dcId, Map.of());
    }

    @Test
    void messageBroadcastService() throws Exception {
        ok(ApiTestSupport.call("MessageBroadcastService", Map.of("clusterNum", "b14c", "accountIds", dc1 + "," + dc2,
                "title", "b14 title", "message", "b14 text", "duringTime", 5)));
        assertTrue(held(dc2).values().stream().anyMatch(m -> "b14 text".equals(m.getString("message"))));
        assertTrue(QueryServiceHelper.exists("mc_operation_log", new QFilter[] {
            new QFilter("entitynumber", "=", "broadcast_history"), new QFilter("description", "=", "消息广播成功。")}));

        refused(ApiTestSupport.call("MessageBroadcastService", Map.of("clusterId", clusterId, "accountIds", dc1 + "," + disabledDc,
                "title", "b14 title", "message", "b14 refused", "duringTime", 5)), "数据中心[" + disabledDc + "]未启用");
        assertTrue(held(dc1).values().stream().noneMatch(m -> "b14 refused".equals(m.getString("message"))));
    }

    @Test
    void broadcastSearchAndDeleteV2() throws Exception {
        JSONObject sent = ok(ApiTestSupport.call("MessageBroadcastServiceV2", Map.of("clusterNum", "b14c",
                "accountIds", dc1 + "," + dc2, "title", "b14 v2", "content", "b14 v2 text", "phoneNumbs", List.of("13800000000"))));
        String msgId = sent.getJSONObject("data").getString(dc1);

        JSONObject found = JSONObject.parseObject(ok(search(dc1, msgId)).getJSONObject("data").getString(dc1));
        assertEquals("b14 v2 text", found.getString("content"));
        assertEquals(List.of("13800000000"), found.getJSONArray("phones"));

        JSONObject deleted = ok(ApiTestSupport.call("DeleteBroadcastMessageV2", Map.of("clusterNum", "b14c",
                "msgInfo", List.of(Map.of("dcId", dc1, "msgId", msgId)))));
        assertEquals("deleted", deleted.getJSONObject("data").getString(dc1));
        refused(search(dc1, msgId), "调用接口异常");
        ok(search(dc2, msgId));
        refused(ApiTestSupport.call("DeleteBroadcastMessageV2", Map.of("clusterNum", "b14c", "msgInfo", "none")), "msgInfo格式异常");
    }

    @Test
    void deleteBroadcastMessageService() throws Exception {
        String msgId = ok(ApiTestSupport.call("MessageBroadcastServiceV2", Map.of("clusterNum", "b14c",
                "accountIds", dc1 + "," + dc2, "title", "b14 del"))).getJSONObject("data").getString(dc2);
        ok(ApiTestSupport.call("DeleteBroadcastMessageService", Map.of("clusterId", clusterId, "msgCode", msgId,
                "accountIds", dc1 + "," + dc2)));
        assertTrue(!held(dc1).containsKey(msgId) && !held(dc2).containsKey(msgId));

        JSONObject again = ApiTestSupport.call("DeleteBroadcastMessageService", Map.of("clusterId", clusterId, "msgCode", msgId,
                "accountIds", dc1));
        refused(again, "消息[" + msgId + "]删除失败：message " + msgId + " not found in data center " + dc1);
        assertTrue(QueryServiceHelper.exists("mc_operation_log", new QFilter[] {new QFilter("description", "=", again.getString("description"))}));
    }
}
