/*
 * Runs DM-package upgrades through the upgrade API and checks what the status and log services
 * report about those runs. setUp builds one cluster, tenant, template and two data centers, and
 * keeps their ids in static fields that every test reads. A test first calls run(), which starts
 * an UpgradeForDmService run and returns its updateId. It then passes that id, a data center id or
 * a product number to one of the query services and checks both the answers and the refusal
 * messages for unknown ids. All tests share the same cluster and data centers, so their runs stay
 * in the database side by side; each test uses its own package prefix (u10s, u10d, u10f, ...) to
 * keep its rows apart.
 */
package kd.bos.mc.api;

import static kd.bos.mc.api.ApiTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mc.Constants;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Upgrade status and log jobs, on DM-package runs started by UpgradeForDmService on cluster u10c (tenant u10t, two
 * enabled data centers made by the jobs on a MariaDB connection as in DataCenterTest). The packages "..._bad.zip" and
 * those of u10e are not on the tests' package server: they fail. Numbers start with "u10".
 */
class UpgradeLogJobsTest {

    /**
     * Base package url returned by packages(). Every stored scriptname starts with it, and rows()
     * cuts off this many characters to get the bare file name.
     */
    private static String dmUrl;
    /**
     * Id of cluster u10c. Tests use it when they save mc_upgrade_status rows by hand.
     */
    private static long envId;
    /**
     * Ids of the two data centers. Tests that pass null as dcIds upgrade both of them.
     */
    private static long dc1;
    private static long dc2;

    @BeforeAll
    static void setUp() throws Exception {
        // The arguments alternate between a file name and its type. Only these names are served.
        dmUrl = packages("u10s_a.zip", "zip", "u10d_a.zip", "zip", "u10f_a.zip", "zip", "u10g_a.zip", "zip",
                "u10e_product.zip", "zip", "u10v_a.zip", "zip");
        ok(newCluster("u10c", "clusterName", "u10c"));
        // Must come after newCluster, because the environment id exists only once the cluster has
        // been created.
        envId = EnvironmentService.getEnvironmentId("u10c");
        newTenant("u10t", "u10c");
        // The "sys" key is registered before the template that maps it is created.
        dbKey("sys", "sys");
        long template = newTemplate("u10tpl", Map.of("sys", "sys"));
        long connId = connectionId("u10conn");
        // Both data centers share one template and one connection, and both are created enabled.
        dc1 = newDataCenter("u10t", "u10d0", template, connId, true);
        dc2 = newDataCenter("u10t", "u10d1", template, connId, true);
    }

    /** Upgrades the listed DM packages (comma list under dmUrl) on the data centers (comma list, all when null). */
    private static long run(String dcIds, String dmList) throws Exception {
        // Runs that don't name a version are recorded as version 1.0.
        return run("1.0", dcIds, dmList);
    }

    /**
     * Map.of rejects null values, so dmUrl and dmList must be set. dcIds is passed as a plain
     * argument, so null may pass through.
     */
    private static long run(String version, String dcIds, String dmList) throws Exception {
        return ok(call("UpgradeForDmService", "number", "u10c", "version", version, "data", Map.of("pathUrl", dmUrl, "dmList", dmList),
                "dcIds", dcIds)).getJSONObject("data").getLongValue("updateId");
    }

    /** The run's log rows of the data center: package file name -> row (id, state, version). */
    private static Map<String, DynamicObject> rows(long updateId, long dcId) {
        // Collectors.toMap throws IllegalStateException on a duplicate key, so a run that lists
        // one package twice for a data center would fail here. The substring assumes each
        // scriptname begins with dmUrl.
        return QueryServiceHelper.query("mc_datacenter_update_log", "id,scriptname,state,version", new QFilter[] {
            new QFilter("excutenumber", "=", updateId), new QFilter("datacenterid", "=", dcId)}).stream()
                .collect(Collectors.toMap(r -> r.getString("scriptname").substring(dmUrl.length()), r -> r));
    }

    @Test
    void getUpgradeStatusAnswersTheRunsHistoricalState() throws Exception {
        // Only the good package, on dc1, so the run's historical state is success.
        long good = run(String.valueOf(dc1), "u10s_a.zip");
        JSONObject answer = ok(call("GetUpgradeStatus", "updateId", good));
        assertEquals("获取升级状态成功", answer.getString("description"));
        assertEquals("success", answer.getJSONObject("data").getString("stat"));
        assertEquals(good, answer.getJSONObject("data").getLongValue("updateId"));
        // Adding one unavailable package makes the whole run report failure, even though
        // u10s_a.zip itself succeeds.
        assertEquals("failure", ok(call("GetUpgradeStatus", "updateId", run(null, "u10s_a.zip,u10s_bad.zip")))
                .getJSONObject("data").getString("stat"));
        // An update id with no run is refused rather than answered with an empty state.
        refusedStarting(call("GetUpgradeStatus", "updateId", 1), "updateId【1】未查询到升级状态信息，请检查。");
    }

    @Test
    void dataCenterStatusAndEnvUpdateLogsOfARun() throws Exception {
        // Both data centers get one good and one bad package. Each ends as FAILURE, so one failed
        // package marks its whole data center as failed.
        long updateId = run(null, "u10d_a.zip,u10d_bad.zip");
        JSONArray status = ok(call("DataCenterStatusService", "updateId", updateId)).getJSONArray("data");
        assertEquals(Map.of(dc1, "FAILURE", dc2, "FAILURE"), status.stream().map(o -> (JSONObject) o)
                .collect(Collectors.toMap(o -> o.getLong("id"), o -> o.getString("stat"))));
        assertEquals("mc.upgrade.datacenter", status.getJSONObject(0).getString("processCode"));
        // Filtering by the matching processCode keeps both entries. The metadata code below
        // matches none and yields an empty list, not a refusal.
        assertEquals(2, ok(call("DataCenterStatusService", "updateId", updateId, "processCode", "mc.upgrade.datacenter"))
                .getJSONArray("data").size());
        assertEquals(0, ok(call("DataCenterStatusService", "updateId", updateId, "processCode", "mc.upgrade.metadata"))
                .getJSONArray("data").size());
        refusedStarting(call("DataCenterStatusService", "updateId", 1), "未发现升级状态信息");

        JSONArray logs = ok(call("EnvUpdateLogService", "updateId", updateId, "processCode", "mc.upgrade.datacenter")).getJSONArray("data");
        // Two packages times two data centers gives 4 log entries.
        assertEquals(4, logs.size());
        // orElseThrow raises NoSuchElementException if dc2 has no entry for the bad package.
        JSONObject bad = logs.stream().map(o -> (JSONObject) o).filter(o -> o.getLongValue("datacenterId") == dc2
                && o.getString("scriptName").endsWith("u10d_bad.zip")).findFirst().orElseThrow();
        assertEquals("ERROR", bad.getString("state"));
        // The missing package surfaces as a FileNotFoundException in the stored log. The log text
        // is the assertion message, so a failure shows it.
        assertTrue(bad.getString("log").startsWith("无法获取包[" + dmUrl + "u10d_bad.zip]：java.io.FileNotFoundException"),
                bad.getString("log"));
        // For the same empty filter, EnvUpdateLogService refuses while DataCenterStatusService
        // answered an empty list.
        refusedStarting(call("EnvUpdateLogService", "updateId", updateId, "processCode", "mc.upgrade.metadata"), "未查询到升级记录，请检查。");
        refusedStarting(call("EnvUpdateLogService", "updateId", 1, "processCode", "mc.upgrade.datacenter"), "未查询到升级记录，请检查。");
    }

    @Test
    void failedDmsAndErrorLogsOfARun() throws Exception {
        long updateId = run(String.valueOf(dc1), "u10f_a.zip,u10f_bad.zip");
        // The rows are read before the service calls; their version column is needed to build the
        // details link below.
        Map<String, DynamicObject> rows = rows(updateId, dc1);

        JSONArray failed = ok(call("GetFailedDMList", "updateId", updateId)).getJSONArray("data");
        assertEquals(1, failed.size());
        assertEquals("u10f_bad.zip", failed.getJSONObject(0).getString("dm"));
        assertEquals(dc1, failed.getJSONObject(0).getLongValue("datacenterId"));
        assertTrue(failed.getJSONObject(0).getString("log").startsWith("无法获取包[" + dmUrl + "u10f_bad.zip]："));
        // A run with no failures gives an empty list. An unknown update id (next call) is refused
        // instead.
        assertEquals(0, ok(call("GetFailedDMList", "updateId", run(String.valueOf(dc1), "u10f_a.zip"))).getJSONArray("data").size());
        refusedStarting(call("GetFailedDMList", "updateId", 1), "数据[updateId=1]在实体[mc_datacenter_update_log]中不存在");

        JSONArray errors = ok(call("UpgradeErrorLogService", "updateId", updateId)).getJSONArray("data");
        // Only failed packages are listed, and this run has exactly one.
        assertEquals(List.of("ERROR"), errors.stream().map(o -> ((JSONObject) o).getString("status")).toList());
        assertEquals(dmUrl + "u10f_bad.zip", errors.getJSONObject(0).getString("file"));
        // The details link uses the row's version column as taskid. GetDmUpdateLogsService's url,
        // checked further down, uses the row id instead.
        assertEquals("http://127.0.0.1:" + port() + "/mcLogDetail.html?taskid="
                + rows.get("u10f_bad.zip").getLong("version"), errors.getJSONObject(0).getString("details"));
    }

    @Test
    void getDmUpdateLogsAnswersTheNewestFinishedRunOfTheProduct() throws Exception {
        // This earlier finished run is older than the one below, so the service must pick the
        // newest finished run, not just any.
        run(String.valueOf(dc1), "u10g_a.zip");
        long updateId = run(String.valueOf(dc1), "u10g_a.zip,u10g_bad.zip");
        // a newer run still running is passed over
        DynamicObject running = save("mc_upgrade_status", "envid", envId,
                "createtime", new java.util.Date(System.currentTimeMillis() + 60000), "statuslog", "{\"stat\":\"RUNNING\"}");
        // The hand-made RUNNING status is linked to the same data center and product. It was saved
        // with a createtime one minute ahead so that it sorts newest; only its stat keeps it out
        // of the answer.
        save("mc_update_dm_log", "updateid", running.getLong("id"), "datacenterid", dc1, "product", "u10g_a");

        // productNumber is the package file name without ".zip".
        JSONObject data = ok(call("GetDmUpdateLogsService", "envNumber", "u10c", "datacenterId", dc1, "productNumber", "u10g_a"))
                .getJSONObject("data");
        assertEquals("u10c", data.getString("envName"));
        assertEquals("u10d0", data.getString("datacenterName"));
        assertEquals(updateId, data.getLongValue("updateId"));
        Map<String, JSONObject> items = data.getJSONArray("updateLog").stream().map(o -> (JSONObject) o)
                .collect(Collectors.toMap(o -> o.getString("dm"), o -> o));
        assertEquals(Map.of("u10g_a.zip", "SUCCESS", "u10g_bad.zip", "ERROR"), items.values().stream()
                .collect(Collectors.toMap(o -> o.getString("dm"), o -> o.getString("state"))));
        // A successful package has an empty errorType, not a missing one.
        assertEquals("", items.get("u10g_a.zip").getString("errorType"));
        // the error of a package that cannot be had, as the cluster's task log gives it: no marker, an environment problem
        JSONObject bad = items.get("u10g_bad.zip");
        assertEquals("环境问题", bad.getString("errorType"));
        assertTrue(bad.getString("crux").startsWith("无法获取包[" + dmUrl + "u10g_bad.zip]："), bad.getString("crux"));
        // logId is the id of the package's log row, and the url below ends with the same id.
        assertEquals(rows(updateId, dc1).get("u10g_bad.zip").getString("id"), bad.getString("logId"));
        assertTrue(bad.getString("url").endsWith("/mcLogDetail.html?taskid=" + bad.getString("logId")));

        // A product with no runs on this data center is refused.
        refusedStarting(call("GetDmUpdateLogsService", "envNumber", "u10c", "datacenterId", dc1, "productNumber", "u10none"),
                "未查询到升级记录，请检查。");
        // serviceurl is then set to a single space. Such a blank url is refused with the
        // configuration message instead of being used.
        ok(newCluster("u10nourl", "serviceUrl", "x"));
        set(load("mc_environment_entity", "number", "u10nourl"), "serviceurl", " ");
        refusedStarting(call("GetDmUpdateLogsService", "envNumber", "u10nourl", "datacenterId", dc1, "productNumber", "u10g_a"),
                "请检查集群的服务地址配置。");
    }

    @Test
    void dmErrorsAreClassifiedByTheirFirstMarker() throws Exception {
        // packages that cannot be had, named so that the reason (which names the url) holds the markers
        String[][] cases = {
            {"插件执行错误，错误信息p sql执行错误，错误信息q", "插件执行错误", "插件执行错误，错误信息p sql"},
            {"deploy script error s xml执行错误", "sql执行错误", "deploy script error s xml"},
            {"x deploy script error sql执行错误，错误信息t", "sql执行错误", "deploy script error sql"},
            {"deploy error dym file m xml执行错误", "元数据报错", "deploy error dym file m xml"},
            {"xml执行错误 n deploy error dym file", "xml执行错误", "xml执行错误 n deploy"}};
        // The run starts with u10e_product.zip, whose name gives the productNumber queried below.
        // The failing packages follow, and each case text is part of a package name.
        StringBuilder list = new StringBuilder("u10e_product.zip");
        for (String[] c : cases) {
            list.append(",u10e_").append(c[0]).append(".zip");
        }
        // Only dc2 takes part, so dc1 keeps none of these rows.
        run(String.valueOf(dc2), list.toString());
        Map<String, JSONObject> items = ok(call("GetDmUpdateLogsService", "envNumber", "u10c", "datacenterId", dc2,
                "productNumber", "u10e_product")).getJSONObject("data").getJSONArray("updateLog").stream()
                .map(o -> (JSONObject) o).collect(Collectors.toMap(o -> o.getString("dm"), o -> o));
        // Each case gives the name text, the expected errorType and the expected start of crux.
        // crux starts at the first marker found: for "x deploy script error sql执行错误…", the leading
        // "x " is dropped and "deploy script error" decides the type (sql执行错误). In the last case
        // "xml执行错误" comes before the dym marker, so it wins.
        for (String[] c : cases) {
            JSONObject item = items.get("u10e_" + c[0] + ".zip");
            assertEquals("ERROR", item.getString("state"));
            assertEquals(c[1], item.getString("errorType"), c[0]);
            assertTrue(item.getString("crux").startsWith(c[2]), item.getString("crux"));
        }
    }

    @Test
    void upgradestateServiceAnswersTheRowOrItsTaskStatus() throws Exception {
        long updateId = run(String.valueOf(dc1), "u10u_bad.zip");
        // The taskid the service takes is the log row's id.
        long taskid = rows(updateId, dc1).get("u10u_bad.zip").getLong("id");
        JSONObject stored = ok(call("UpgradestateService", "taskid", taskid)).getJSONObject("data");
        assertEquals("u10u_bad.zip", stored.getString("scriptname"));
        assertTrue(stored.getString("logs").startsWith("无法获取包[" + dmUrl + "u10u_bad.zip]："));
        // With either flag the service answers from the task status. It reports ERROR with the
        // same log text that the row stores.
        for (String flag : new String[] {"log", "cosmicOnly"}) {
            JSONObject task = ok(call("UpgradestateService", "taskid", taskid, flag, true)).getJSONObject("data");
            assertEquals("ERROR", task.getString("status"));
            assertEquals(stored.getString("logs"), task.getString("logs"));
        }
        // An unknown row id is refused with the wait-for-logs message.
        refusedStarting(call("UpgradestateService", "taskid", 1), "暂无日志记录，请等待升级回传输出日志");

        // the console's own data center: its own upgrade service, at its service url
        ok(call("EditMCSelfConf", "mcServiceUrl", cluster().getServiceUrl()));
        // The data field is itself a JSON string, so it is parsed a second time. The id is read
        // from after "updateId=" (9 characters) to the end of the url; for "...?updateId=42" this
        // gives 42.
        String url = JSON.parseObject(ok(call("SelfUpgradeRebuildDataService")).getString("data")).getString("url");
        long self = QueryServiceHelper.queryOne("mc_datacenter_update_log", "id", new QFilter[] {
            new QFilter("excutenumber", "=", Long.parseLong(url.substring(url.indexOf("updateId=") + 9))),
            new QFilter("datacenterid", "=", Constants.MC_SELF_DATACENTER_ID)}).getLong("id");
        // The console's own upgrade succeeded, and its status is read through the log flag.
        assertEquals("SUCCESS", ok(call("UpgradestateService", "taskid", self, "log", true)).getJSONObject("data").getString("status"));

        // a row whose task the cluster does not know
        long row = DB.genLongId("t_mc_updatacenterlog");
        // The row is written straight to the table, with FVERSION 3 and FUSERID 2 and no matching
        // task.
        DB.update(DBRoute.basedata, "INSERT INTO T_MC_UPDATACENTERLOG (FID, FSCRIPTNAME, FUSERID, FLOG, FDATACENTERID, FVERSION)"
                + " VALUES (?, ?, ?, ?, ?, ?)", new Object[] {row, "a/u10u_lost.zip", 2L, "lost", dc2, 3L});
        // Without a flag, the stored FLOG text is returned as it is.
        assertEquals("lost", ok(call("UpgradestateService", "taskid", row)).getJSONObject("data").getString("logs"));
        // With the log flag the call is not ok. Its description holds a JSON object with the
        // scriptname cut to the part after "/", and a message naming FVERSION 3 as the task and
        // FUSERID 2 as the log.
        JSONObject lost = JSON.parseObject(call("UpgradestateService", "taskid", row, "log", true).getString("description"));
        assertEquals("u10u_lost.zip", lost.getString("scriptname"));
        assertTrue(lost.getString("logs").contains("task 3 with log 2 not found"), lost.getString("logs"));
    }

    @Test
    void aTenantsFirstSuccessfulUpgradeOfEachProductIsRecorded() throws Exception {
        // The 1.0 run on dc1 succeeds for u10v_a and fails for u10v_bad. The later 2.0 run
        // succeeds for u10v_a again.
        run("1.0", String.valueOf(dc1), "u10v_a.zip,u10v_bad.zip");
        run("2.0", String.valueOf(dc2), "u10v_a.zip");
        JSONObject tenant = ok(call("GetFirstUpgradeVersionInfo", "tenantNumbers", List.of("u10t"))).getJSONArray("data").getJSONObject(0);
        Map<String, String> versions = tenant.getJSONArray("detail").stream().map(o -> (JSONObject) o)
                .collect(Collectors.toMap(d -> d.getString("productNumber"), d -> d.getString("version")));
        // Only the first success is kept; the later 2.0 run does not overwrite 1.0.
        assertEquals("1.0", versions.get("u10v_a"));
        assertFalse(versions.containsKey("u10v_bad"));
    }

    @Test
    void firstUpgradeVersionsAreGroupedByTenant() throws Exception {
        long t1 = DB.genLongId("t_mc_tenants");
        long t2 = DB.genLongId("t_mc_tenants");
        // Tenants are inserted directly, with a two-row VALUES clause.
        DB.update(DBRoute.base, "insert into t_mc_tenants (fid, fnumber) values (?, ?), (?, ?)", new Object[] {t1, "u10t1", t2, "u10t2"});
        String insert = "insert into t_mc_upgradefirstrecord (ftenantid, fproductnumber, fversion, fupdatetime) values (?, ?, ?, ?)";
        // The update times are epoch millis 1000, 2000 and 3000. They come back as updateTime in
        // the same millis.
        DB.update(DBRoute.base, insert, new Object[] {t1, "bos", "1.0", new Timestamp(1000L)});
        DB.update(DBRoute.base, insert, new Object[] {t1, "fi", "2.0", new Timestamp(2000L)});
        DB.update(DBRoute.base, insert, new Object[] {t2, "bos", "1.1", new Timestamp(3000L)});

        // u10none has no tenant row and is left out, so two entries come back.
        JSONArray info = ok(call("GetFirstUpgradeVersionInfo", "tenantNumbers", List.of("u10t1", "u10t2", "u10none"))).getJSONArray("data");
        Map<String, JSONObject> byNumber = new HashMap<>();
        info.forEach(o -> byNumber.put(((JSONObject) o).getString("tenantNumber"), (JSONObject) o));
        assertEquals(2, info.size());
        assertEquals(t1, byNumber.get("u10t1").getLongValue("tenantId"));
        // Entries are sorted before comparing because their order is not fixed.
        assertEquals(List.of("bos:1.0:1000", "fi:2.0:2000"), byNumber.get("u10t1").getJSONArray("detail").stream()
                .map(o -> (JSONObject) o).map(d -> d.getString("productNumber") + ":" + d.getString("version") + ":"
                        + d.getLongValue("updateTime")).sorted().toList());
        assertEquals(1, byNumber.get("u10t2").getJSONArray("detail").size());
        // Only unknown tenants gives an empty list, but an empty tenantNumbers list (below) is
        // refused.
        assertEquals(0, ok(call("GetFirstUpgradeVersionInfo", "tenantNumbers", List.of("u10none"))).getJSONArray("data").size());

        refusedStarting(call("GetFirstUpgradeVersionInfo", "tenantNumbers", List.of()), "参数[tenantNumbers]列表为空");
        long t3 = DB.genLongId("t_mc_tenants");
        DB.update(DBRoute.base, "insert into t_mc_tenants (fid, fnumber) values (?, ?)", new Object[] {t3, "u10t3"});
        // A record with a null fupdatetime makes the whole call fail with the general failure
        // message.
        DB.update(DBRoute.base, insert, new Object[] {t3, "bos", "1.0", null});
        refusedStarting(call("GetFirstUpgradeVersionInfo", "tenantNumbers", List.of("u10t3")), "获取租户第一次升级版本日志失败。");
    }

    @Test
    void getEnvironmentStatusTellsWhetherTheDataCenterIsUpgrading() throws Exception {
        assertEquals(Boolean.FALSE, ok(call("GetEnvironmentStatus", "dcId", dc1)).getJSONObject("data").get("isUpdating"));
        // A RUNNING status linked below to dc2 only, so dc1 must stay not updating.
        DynamicObject run = save("mc_upgrade_status", "envid", envId, "statuslog", "{\"stat\":\"RUNNING\"}");
        save("mc_update_dm_log", "updateid", run.getLong("id"), "datacenterid", dc2);
        // The finally block sets the status to SUCCESS, so the run stops counting as upgrading
        // even if an assertion fails.
        try {
            assertEquals(Boolean.TRUE, ok(call("GetEnvironmentStatus", "dcId", dc2)).getJSONObject("data").get("isUpdating"));
            assertEquals(Boolean.FALSE, ok(call("GetEnvironmentStatus", "dcId", dc1)).getJSONObject("data").get("isUpdating"));
        } finally {
            set(run, "statuslog", "{\"stat\":\"SUCCESS\"}");
        }
        // An unknown data center id is refused with the entity-not-found message.
        refusedStarting(call("GetEnvironmentStatus", "dcId", 1), "数据[dcId=1]在实体[mc_datacenter_entity]中不存在");
    }
}
