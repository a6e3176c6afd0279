// Stand-in for a managed cluster's upgrade service (its web services): the tasks that upgrade packages on the
// cluster's data centers, kept in memory in this process. The upgrade engine stand-in (kd.bos.mc.upgrade.FlowControl)
// records one task per package it upgrades (run); a test may set a package's outcome beforehand (outcome). Paths and
// forms are those own code (MserviceApiUtil.getAccessToken, UpgradeApiUtils.getUpgradeStatus) calls, under the
// cluster's service path (/ or /ierp/):
//   GET api/getAccessToken?tenantId=&accountId=&refresh=                    -> data {access_token}
//   GET upgrade/getTaskStatus?type=&taskId=&logId=&tenantId=&access_token=  -> data {status, logs}
// Answers {"success":..,"message":..,"data":..}; a refusal is success false. A tenant's task needs the token of its
// tenant and data center; a task of the console's own data center (no tenant) needs none.
package kd.bos.standin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.standin.StandInHttp.Request;
import kd.bos.standin.StandInHttp.Response;

public final class StandInUpgradeTasks {

    /** A task: status is the package's state (SUCCESS, WARN, ERROR) or "-1" when an exception ended it. */
    public record Task(long id, long logId, String tenant, long dcId, String status, String logs) {
    }

    private static final Map<Long, Task> TASKS = new ConcurrentHashMap<>();
    private static final Map<String, String[]> OUTCOMES = new ConcurrentHashMap<>();

    private StandInUpgradeTasks() {
    }

    /** Every later upgrade of the package at url ends with this status and log. */
    public static void outcome(String url, String status, String logs) {
        OUTCOMES.put(url, new String[] {status, logs});
    }

    /** Records the task that upgrades the package at url on a tenant's data center (tenant null: the console's own). */
    public static Task run(String tenant, long dcId, String url) {
        String[] outcome = OUTCOMES.getOrDefault(url, new String[] {"SUCCESS", url + " 升级完成（升级执行引擎的替身，未操作机器）"});
        Task task = new Task(DB.genLongId("task"), DB.genLongId("tasklog"), tenant, dcId, outcome[0], outcome[1]);
        TASKS.put(task.id(), task);
        return task;
    }

    static void register(StandInHttp http) {
        Map<String, String> tokens = http.state("accessTokens", ConcurrentHashMap::new);
        http.serviceRoute("api/getAccessToken", req -> token(tokens, req));
        http.serviceRoute("upgrade/getTaskStatus", req -> status(tokens, req));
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

    private static Response status(Map<String, String> tokens, Request req) {
        Task task = TASKS.get(parse(req.query("taskId")));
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
