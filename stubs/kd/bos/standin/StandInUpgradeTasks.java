// Stand-in for a managed cluster's upgrade service (its web services): the tasks that upgrade packages on the
// cluster's data centers, kept in the route state of the stand-in cluster's process. The upgrade engine stand-in
// (kd.bos.mc.upgrade.FlowControl) hands over each package's finished task with its outcome (addTask). Paths and forms
// are those own code (MserviceApiUtil.getAccessToken, UpgradeApiUtils.getUpgradeStatus) and the engine stand-in call,
// under the cluster's service path (/ or /ierp/):
//   GET  api/getAccessToken?tenantId=&accountId=&refresh=                    -> data {access_token}
//   POST upgrade/addTask {tenantId, dcId, url, status, logs}                 -> data {taskId, logId}
//   GET  upgrade/getTaskStatus?type=&taskId=&logId=&tenantId=&access_token=  -> data {status, logs}
// Answers {"success":..,"message":..,"data":..}; a refusal is success false. A tenant's task needs the token of its
// tenant and data center; a task of the console's own data center (no tenant) needs none.
package kd.bos.standin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONObject;

import kd.bos.standin.StandInHttp.Request;
import kd.bos.standin.StandInHttp.Response;

public final class StandInUpgradeTasks {

    /** A task: status and logs as the engine handed them over (SUCCESS or ERROR, and the reason). */
    private record Task(long id, long logId, String tenant, long dcId, String status, String logs) {
    }

    private StandInUpgradeTasks() {
    }

    static void register(StandInHttp http) {
        Map<String, String> tokens = http.state("accessTokens", ConcurrentHashMap::new);
        Map<Long, Task> tasks = http.state("upgradeTasks", ConcurrentHashMap::new);
        AtomicLong ids = http.state("upgradeTaskIds", () -> new AtomicLong(System.currentTimeMillis()));
        http.serviceRoute("api/getAccessToken", req -> token(tokens, req));
        http.serviceRoute("upgrade/addTask", req -> add(tasks, ids, req));
        http.serviceRoute("upgrade/getTaskStatus", req -> status(tokens, tasks, req));
    }

    /** The token of a tenant's data center (key "tenant/dcId"): the current one, or a new one when none or on refresh. */
    private static Response token(Map<String, String> tokens, Request req) {
        String tenant = req.query("tenantId");
        String dc = req.query("accountId");
        if (tenant == null || tenant.isBlank() || dc == null || dc.isBlank()) {
            return Response.answer(false, "tenantId and accountId are required", null);
        }
        String key = tenant + "/" + dc;
        if (Boolean.parseBoolean(req.query("refresh"))) {
            tokens.remove(key);
        }
        JSONObject data = new JSONObject();
        data.put("access_token", tokens.computeIfAbsent(key, k -> UUID.randomUUID().toString()));
        return Response.answer(true, null, data);
    }

    /** Keeps a finished task of a data center (tenantId absent: the console's own) with its status and log. */
    private static Response add(Map<Long, Task> tasks, AtomicLong ids, Request req) {
        JSONObject body = req.json();
        if (body.getLong("dcId") == null || body.getString("status") == null) {
            return Response.answer(false, "dcId and status are required", null);
        }
        Task task = new Task(ids.incrementAndGet(), ids.incrementAndGet(), body.getString("tenantId"), body.getLongValue("dcId"),
                body.getString("status"), body.getString("logs"));
        tasks.put(task.id(), task);
        JSONObject data = new JSONObject(true);
        data.put("taskId", task.id());
        data.put("logId", task.logId());
        return Response.answer(true, null, data);
    }

    private static Response status(Map<String, String> tokens, Map<Long, Task> tasks, Request req) {
        Task task = tasks.get(parse(req.query("taskId")));
        if (task == null || task.logId() != parse(req.query("logId"))) {
            return Response.answer(false, "task " + req.query("taskId") + " with log " + req.query("logId") + " not found", null);
        }
        if (task.tenant() != null && !(task.tenant().equals(req.query("tenantId"))
                && String.valueOf(req.query("access_token")).equals(tokens.get(task.tenant() + "/" + task.dcId())))) {
            return Response.answer(false, "invalid access token", null);
        }
        JSONObject data = new JSONObject(true);
        data.put("status", task.status());
        data.put("logs", task.logs());
        return Response.answer(true, null, data);
    }

    private static long parse(String number) {
        try {
            return Long.parseLong(number);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
