// Stand-in for a managed cluster's message center (its web services): broadcast messages kept in memory per
// data center; a broadcast has one msgId in all its data centers. Paths and forms are those own code
// (kd.bos.mc.utils.MserviceApiUtil) calls:
//   POST msgcenter/broadcast/send?accountIds=1,2  body: the message (JSON)  -> data {dcId: msgId}
//   GET  msgcenter/broadcast/search?dcId=&msgId=                          -> data: the message (JSON text)
//   POST msgcenter/broadcast/delete?dcId=&msgId=                          -> data "deleted"
// under the cluster's service path (/ or /ierp/). Answers {"success":..,"message":..,"data":..}.
// Prints each message it keeps, with its msgId and data centers, to standard output (as the cluster's own message
// center shows them), so that one sent without an answered id (a V1 broadcast) can be found and deleted.
package kd.bos.standin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.standin.StandInHttp.Request;
import kd.bos.standin.StandInHttp.Response;

final class StandInBroadcasts {

    private StandInBroadcasts() {
    }

    static void register(StandInHttp http) {
        Map<String, Map<String, JSONObject>> byDc = http.state("broadcasts", ConcurrentHashMap::new);
        http.serviceRoute("msgcenter/broadcast/send", req -> send(byDc, req));
        http.serviceRoute("msgcenter/broadcast/search", req -> find(byDc, req, false));
        http.serviceRoute("msgcenter/broadcast/delete", req -> find(byDc, req, true));
    }

    private static Response send(Map<String, Map<String, JSONObject>> byDc, Request req) {
        String accountIds = req.query("accountIds");
        if (accountIds == null || accountIds.isBlank()) {
            return Response.error(400, "accountIds is empty");
        }
        JSONObject ids = new JSONObject(true);
        String msgId = UUID.randomUUID().toString();
        for (String dcId : accountIds.split(",")) {
            JSONObject message = req.json();
            message.put("msgId", msgId);
            byDc.computeIfAbsent(dcId.trim(), k -> new ConcurrentHashMap<>()).put(msgId, message);
            ids.put(dcId.trim(), msgId);
        }
        System.out.println("stand-in message center: message " + msgId + " kept for data centers "
                + String.join(",", ids.keySet()));
        return Response.answer(true, null, ids);
    }

    private static Response find(Map<String, Map<String, JSONObject>> byDc, Request req, boolean delete) {
        Map<String, JSONObject> messages = byDc.getOrDefault(String.valueOf(req.query("dcId")), new HashMap<>());
        String msgId = String.valueOf(req.query("msgId"));
        JSONObject message = delete ? messages.remove(msgId) : messages.get(msgId);
        if (message == null) {
            return Response.error(404, "message " + msgId + " not found in data center " + req.query("dcId"));
        }
        return Response.answer(true, null, delete ? "deleted" : message.toJSONString());
    }
}
