/*
 * Exercises the broadcast APIs against the shared test cluster. setUp creates one cluster, one
 * tenant and three data centers from one template, two of them enabled. The tests send messages
 * and use held to read back what the cluster stores for each data center. They then search and
 * delete messages through both API versions and check the resulting refusals and mc_operation_log
 * rows.
 */
package kd.bos.mc.api;

import static kd.bos.mc.api.ApiTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.mc.service.EnvironmentService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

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
        ok(newCluster("b14c"));
        clusterId = EnvironmentService.getEnvironmentId("b14c");
        newTenant("b14t", "b14c");
        // The answer for the sys key is not asserted, so setup continues whatever EditDbKeyService
        // answers, unlike the b14_k key, which must succeed.
        dbKey("sys", "sys");
        ok(dbKey("b14_k", "b14_k"));
        long templateId = newTemplate("b14_tpl", Map.of("sys", "sys", "b14db", "b14_k"));
        long connId = connectionId("b14_conn");
        dc1 = String.valueOf(newDataCenter("b14t", "b14dc0", templateId, connId, true));
        dc2 = String.valueOf(newDataCenter("b14t", "b14dc1", templateId, connId, true));
        // The third data center stays disabled so the tests can check that broadcasts naming it
        // are refused.
        disabledDc = String.valueOf(newDataCenter("b14t", "b14dc2", templateId, connId, false));
    }

    private static JSONObject search(String dcId, String msgId) throws Exception {
        return call("MessageBroadcastSearch", Map.of("clusterNum", "b14c",
                "msgInfo", List.of(Map.of("dcId", dcId, "msgId", msgId))));
    }

    /** The message ids the stand-in cluster holds for a data center. */
    private static Map<String, JSONObject> held(String dcId) {
        // The cluster's HTTP state keeps broadcasts under the key broadcasts, by data center id
        // and then message id. A data center with nothing held gives an empty map.
        Map<String, Map<String, JSONObject>> byDc = cluster().http().state("broadcasts", ConcurrentHashMap::new);
        return byDc.getOrDefault(dcId, Map.of());
    }

    @Test
    void messageBroadcastService() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Output is restored in finally, so a failing call does not leave System.out redirected
        // for later tests.
        System.setOut(new PrintStream(printed, true));
        try {
            ok(call("MessageBroadcastService", Map.of("clusterNum", "b14c", "accountIds", dc1 + "," + dc2,
                    "title", "b14 title", "message", "b14 text", "duringTime", 5)));
        } finally {
            System.setOut(stdout);
        }
        assertTrue(held(dc2).values().stream().anyMatch(m -> "b14 text".equals(m.getString("message"))));
        // the answer holds no message id: the stand-in cluster prints it, and the message is deleted by it
        Matcher kept = Pattern.compile("message (\\S+) kept for data centers " + dc1 + "," + dc2).matcher(printed.toString());
        assertTrue(kept.find(), printed.toString());
        ok(call("DeleteBroadcastMessageService", Map.of("clusterId", clusterId, "msgCode", kept.group(1),
                "accountIds", dc1 + "," + dc2)));
        assertTrue(QueryServiceHelper.exists("mc_operation_log", new QFilter[] {
            new QFilter("entitynumber", "=", "broadcast_history"), new QFilter("description", "=", "消息广播成功。")}));

        // A list that mixes an enabled and a disabled center is refused, and the next check shows
        // that dc1 received nothing either.
        refused(call("MessageBroadcastService", Map.of("clusterId", clusterId, "accountIds", dc1 + "," + disabledDc,
                "title", "b14 title", "message", "b14 refused", "duringTime", 5)), "数据中心[" + disabledDc + "]未启用");
        assertTrue(held(dc1).values().stream().noneMatch(m -> "b14 refused".equals(m.getString("message"))));
    }

    @Test
    void broadcastSearchAndDeleteV2() throws Exception {
        JSONObject sent = ok(call("MessageBroadcastServiceV2", Map.of("clusterNum", "b14c",
                "accountIds", dc1 + "," + dc2, "title", "b14 v2", "content", "b14 v2 text", "phoneNumbs", List.of("13800000000"))));
        String msgId = sent.getJSONObject("data").getString(dc1);

        // The search answer holds each data center's message as a JSON string, which is parsed
        // again here.
        JSONObject found = JSONObject.parseObject(ok(search(dc1, msgId)).getJSONObject("data").getString(dc1));
        assertEquals("b14 v2 text", found.getString("content"));
        assertEquals(List.of("13800000000"), found.getJSONArray("phones"));

        JSONObject deleted = ok(call("DeleteBroadcastMessageV2", Map.of("clusterNum", "b14c",
                "msgInfo", List.of(Map.of("dcId", dc1, "msgId", msgId)))));
        assertEquals("deleted", deleted.getJSONObject("data").getString(dc1));
        // After deleting from dc1 only, the id is gone there but still found for dc2, so V2
        // deletion acts per data center.
        refused(search(dc1, msgId), "调用接口异常");
        ok(search(dc2, msgId));
        // msgInfo must be a list; a plain string is rejected as malformed.
        refused(call("DeleteBroadcastMessageV2", Map.of("clusterNum", "b14c", "msgInfo", "none")), "msgInfo格式异常");
    }

    @Test
    void deleteBroadcastMessageService() throws Exception {
        // Only a title is sent. The id reported for dc2 is then used to delete the message from
        // both centers.
        String msgId = ok(call("MessageBroadcastServiceV2", Map.of("clusterNum", "b14c",
                "accountIds", dc1 + "," + dc2, "title", "b14 del"))).getJSONObject("data").getString(dc2);
        ok(call("DeleteBroadcastMessageService", Map.of("clusterId", clusterId, "msgCode", msgId,
                "accountIds", dc1 + "," + dc2)));
        assertTrue(!held(dc1).containsKey(msgId) && !held(dc2).containsKey(msgId));

        // Deleting an already removed id is refused with the cluster's not-found text, and that
        // failure description is also written to the operation log.
        JSONObject again = call("DeleteBroadcastMessageService", Map.of("clusterId", clusterId, "msgCode", msgId,
                "accountIds", dc1));
        refused(again, "消息[" + msgId + "]删除失败：message " + msgId + " not found in data center " + dc1);
        assertTrue(QueryServiceHelper.exists("mc_operation_log", new QFilter[] {new QFilter("description", "=", again.getString("description"))}));
    }
}
