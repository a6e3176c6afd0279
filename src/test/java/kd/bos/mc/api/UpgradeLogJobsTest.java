package kd.bos.mc.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.StandInCluster;
import kd.bos.standin.StandInUpgradeTasks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Upgrade status and log jobs, on DM-package runs started by UpgradeForDmService on cluster u10c (tenant u10t, two
 * enabled data centers made by the jobs on a MariaDB connection as in DataCenterTest). The stand-in cluster's upgrade
 * service is told beforehand how some packages end. Numbers start with "u10".
 */
class UpgradeLogJobsTest {

    private static String dmUrl;
    private static long envId;
    private static long dc1;
    private static long dc2;

    @BeforeAll
    static void setUp() throws Exception {
        StandInCluster sc = ApiTestSupport.cluster();
        dmUrl = sc.getServiceUrl() + "/u10dm/";
        ok(call("EditCluster", "operation", "new", "clusterNumber", "u10c", "clusterName", "u10c", "zkUrl", sc.getZkUrl(),
                "serviceUrl", sc.getServiceUrl(), "description", "upgrade log tests"));
        envId = EnvironmentService.getEnvironmentId("u10c");
        ok(call("CreateTenantService", "tenantId", "u10t", "enterpriseName", "u10t", "envNum", "u10c"));
        call("EditDbKeyService", "key", "sys", "name", "sys");
        ok(call("EditDbCenterTemplateService", "number", "u10tpl", "operation", "new", "name", "u10tpl", "dbinfo", Map.of("sys", "sys")));
        long connId = ok(call("CreateDbConnectionService", "name", "u10conn", "type", "MySQL",
                "ip", System.getProperty("mc.test.db.host", "127.0.0.1"), "port", Integer.getInteger("mc.test.db.port", 3306),
                "username", System.getProperty("mc.test.db.user", "mctest"),
                "password", System.getProperty("mc.test.db.password", "mctest"),
                "instancename", System.getProperty("mc.test.db.name", "mctest"))).getJSONObject("data").getLongValue("id");
        long template = DbCenterTemplateTest.template("u10tpl").getLong("id");
        long[] dcs = new long[2];
        for (int i = 0; i < 2; i++) {
            dcs[i] = ok(call("CreateDataCenterService", "tenantId", "u10t", "dataCenterNum", "u10d" + i, "adminPhone", "13812345678",
                    "templateId", template, "DBConnectionId", connId)).getJSONObject("data").getLongValue("centerId");
            ok(call("SyncDataCenterService", "dataCenterId", dcs[i], "enable", true));
            ok(call("EditDbCenterStatus", "dcId", dcs[i], "status", true));
        }
        dc1 = dcs[0];
        dc2 = dcs[1];
    }

    private static JSONObject call(String api, Object... pairs) throws Exception {
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            params.put((String) pairs[i], pairs[i + 1]);
        }
        return ApiTestSupport.call(api, params);
    }

    private static JSONObject ok(JSONObject answer) {
        assertEquals(100, answer.getIntValue("errorcode"), answer.toJSONString());
        return answer;
    }

    private static void refused(JSONObject answer, String description) {
        assertEquals(601, answer.getIntValue("errorcode"), answer.toJSONString());
        assertTrue(answer.getString("description").startsWith(description), answer.toJSONString());
    }

    /** Upgrades the listed DM packages (comma list under dmUrl) on the data centers (comma list, all when null). */
    private static long run(String dcIds, String dmList) throws Exception {
        Map<String, Object> params = new HashMap<>(Map.of("number", "u10c", "version", "1.0", "data",
                Map.of("pathUrl", dmUrl, "dmList", dmList)));
        if (dcIds != null) {
            params.put("dcIds", dcIds);
        }
        return ok(ApiTestSupport.call("UpgradeForDmService", params)).getJSONObject("data").getLongValue("updateId");
    }

    /** The run's log rows of the data center: package file name -> row (id, state, version). */
    private static Map<String, DynamicObject> rows(long updateId, long dcId) {
        return QueryServiceHelper.query("mc_datacenter_update_log", "id,scriptname,state,version", new QFilter[] {
            new QFilter("excutenumber", "=", updateId), new QFilter("datacenterid", "=", dcId)}).stream()
                .collect(Collectors.toMap(r -> r.getString("scriptname").substring(dmUrl.length()), r -> r));
    }

    @Test
    void getUpgradeStatusAnswersTheRunsHistoricalState() throws Exception {
        StandInUpgradeTasks.outcome(dmUrl + "u10s_bad.zip", "ERROR", "sql执行错误，错误信息：x");
        long good = run(String.valueOf(dc1), "u10s_a.zip");
        JSONObject answer = ok(call("GetUpgradeStatus", "updateId", good));
        assertEquals("获取升级状态成功", answer.getString("description"));
        assertEquals("success", answer.getJSONObject("data").getString("stat"));
        assertEquals(good, answer.getJSONObject("data").getLongValue("updateId"));
        assertEquals("failure", ok(call("GetUpgradeStatus", "updateId", run(null, "u10s_a.zip,u10s_bad.zip")))
                .getJSONObject("data").getString("stat"));
        refused(call("GetUpgradeStatus", "updateId", 1), "updateId【1】未查询到升级状态信息，请检查。");
    }

    @Test
    void dataCenterStatusAndEnvUpdateLogsOfARun() throws Exception {
        StandInUpgradeTasks.outcome(dmUrl + "u10d_bad.zip", "ERROR", "xml执行错误 x");
        long updateId = run(null, "u10d_a.zip,u10d_bad.zip");
        JSONArray status = ok(call("DataCenterStatusService", "updateId", updateId)).getJSONArray("data");
        assertEquals(Map.of(dc1, "FAILURE", dc2, "FAILURE"), status.stream().map(o -> (JSONObject) o)
                .collect(Collectors.toMap(o -> o.getLong("id"), o -> o.getString("stat"))));
        assertEquals("mc.upgrade.datacenter", status.getJSONObject(0).getString("processCode"));
        assertEquals(2, ok(call("DataCenterStatusService", "updateId", updateId, "processCode", "mc.upgrade.datacenter"))
                .getJSONArray("data").size());
        assertEquals(0, ok(call("DataCenterStatusService", "updateId", updateId, "processCode", "mc.upgrade.metadata"))
                .getJSONArray("data").size());
        refused(call("DataCenterStatusService", "updateId", 1), "未发现升级状态信息");

        JSONArray logs = ok(call("EnvUpdateLogService", "updateId", updateId, "processCode", "mc.upgrade.datacenter")).getJSONArray("data");
        assertEquals(4, logs.size());
        JSONObject bad = logs.stream().map(o -> (JSONObject) o).filter(o -> o.getLongValue("datacenterId") == dc2
                && o.getString("scriptName").endsWith("u10d_bad.zip")).findFirst().orElseThrow();
        assertEquals("ERROR", bad.getString("state"));
        assertEquals("xml执行错误 x", bad.getString("log"));
        refused(call("EnvUpdateLogService", "updateId", updateId, "processCode", "mc.upgrade.metadata"), "未查询到升级记录，请检查。");
        refused(call("EnvUpdateLogService", "updateId", 1, "processCode", "mc.upgrade.datacenter"), "未查询到升级记录，请检查。");
    }

    @Test
    void failedDmsAndErrorLogsOfARun() throws Exception {
        StandInUpgradeTasks.outcome(dmUrl + "u10f_bad.zip", "ERROR", "插件执行错误，错误信息：y");
        StandInUpgradeTasks.outcome(dmUrl + "u10f_warn.zip", "WARN", "warn");
        long updateId = run(String.valueOf(dc1), "u10f_a.zip,u10f_warn.zip,u10f_bad.zip");
        Map<String, DynamicObject> rows = rows(updateId, dc1);

        JSONArray failed = ok(call("GetFailedDMList", "updateId", updateId)).getJSONArray("data");
        assertEquals(1, failed.size());
        assertEquals("u10f_bad.zip", failed.getJSONObject(0).getString("dm"));
        assertEquals(dc1, failed.getJSONObject(0).getLongValue("datacenterId"));
        assertEquals("插件执行错误，错误信息：y", failed.getJSONObject(0).getString("log"));
        assertEquals(0, ok(call("GetFailedDMList", "updateId", run(String.valueOf(dc1), "u10f_a.zip"))).getJSONArray("data").size());
        refused(call("GetFailedDMList", "updateId", 1), "数据[updateId=1]在实体[mc_datacenter_update_log]中不存在");

        JSONArray errors = ok(call("UpgradeErrorLogService", "updateId", updateId)).getJSONArray("data");
        assertEquals(List.of("ERROR", "WARN"), errors.stream().map(o -> ((JSONObject) o).getString("status")).toList());
        assertEquals(dmUrl + "u10f_bad.zip", errors.getJSONObject(0).getString("file"));
        assertEquals("http://127.0.0.1:" + ApiTestSupport.port() + "/mcLogDetail.html?taskid="
                + rows.get("u10f_bad.zip").getLong("version"), errors.getJSONObject(0).getString("details"));
    }

    @Test
    void getDmUpdateLogsAnswersTheNewestFinishedRunOfTheProduct() throws Exception {
        StandInUpgradeTasks.outcome(dmUrl + "u10g_warn.zip", "WARN", "warn");
        run(String.valueOf(dc1), "u10g_a.zip");
        long updateId = run(String.valueOf(dc1), "u10g_a.zip,u10g_warn.zip");
        // a newer run still running is passed over
        DynamicObject running = BusinessDataServiceHelper.newDynamicObject("mc_upgrade_status");
        running.set("envid", envId);
        running.set("createtime", new java.util.Date(System.currentTimeMillis() + 60000));
        running.set("statuslog", "{\"stat\":\"RUNNING\"}");
        SaveServiceHelper.save(new DynamicObject[] {running});
        DynamicObject dm = BusinessDataServiceHelper.newDynamicObject("mc_update_dm_log");
        dm.set("updateid", running.getLong("id"));
        dm.set("datacenterid", dc1);
        dm.set("product", "u10g_a");
        SaveServiceHelper.save(new DynamicObject[] {dm});

        JSONObject data = ok(call("GetDmUpdateLogsService", "envNumber", "u10c", "datacenterId", dc1, "productNumber", "u10g_a"))
                .getJSONObject("data");
        assertEquals("u10c", data.getString("envName"));
        assertEquals("u10d0", data.getString("datacenterName"));
        assertEquals(updateId, data.getLongValue("updateId"));
        Map<String, JSONObject> items = data.getJSONArray("updateLog").stream().map(o -> (JSONObject) o)
                .collect(Collectors.toMap(o -> o.getString("dm"), o -> o));
        assertEquals(Map.of("u10g_a.zip", "SUCCESS", "u10g_warn.zip", "WARN"), items.values().stream()
                .collect(Collectors.toMap(o -> o.getString("dm"), o -> o.getString("state"))));
        JSONObject warn = items.get("u10g_warn.zip");
        assertEquals("", warn.getString("errorType"));
        assertEquals(rows(updateId, dc1).get("u10g_warn.zip").getString("id"), warn.getString("logId"));
        assertTrue(warn.getString("url").endsWith("/mcLogDetail.html?taskid=" + warn.getString("logId")));

        refused(call("GetDmUpdateLogsService", "envNumber", "u10c", "datacenterId", dc1, "productNumber", "u10none"),
                "未查询到升级记录，请检查。");
        ok(call("EditCluster", "operation", "new", "clusterNumber", "u10nourl", "clusterName", "u10nourl",
                "zkUrl", ApiTestSupport.cluster().getZkUrl(), "serviceUrl", "x", "description", "no service url"));
        DynamicObject noUrl = BusinessDataServiceHelper.loadSingle(EnvironmentService.getEnvironmentId("u10nourl"), "mc_environment_entity");
        noUrl.set("serviceurl", " ");
        SaveServiceHelper.save(new DynamicObject[] {noUrl});
        refused(call("GetDmUpdateLogsService", "envNumber", "u10nourl", "datacenterId", dc1, "productNumber", "u10g_a"),
                "请检查集群的服务地址配置。");
    }

    @Test
    void dmErrorsAreClassifiedByTheirFirstMarker() throws Exception {
        String[][] cases = {
            {"plugin", "-", "a\n插件执行错误，错误信息：p\nsql执行错误，错误信息：q", "插件执行错误", "插件执行错误，错误信息：p\nsql执行错误，错误信息：q"},
            {"sql", "-", "deploy script error s\nxml执行错误", "sql执行错误", "deploy script error s\nxml执行错误"},
            {"sql2", "-", "x deploy script error\nsql执行错误，错误信息：t", "sql执行错误", "deploy script error\nsql执行错误，错误信息：t"},
            {"dym", "-", "deploy error dym file m.dym\nxml执行错误", "元数据报错", "deploy error dym file m.dym\nxml执行错误"},
            {"xml", "-", "xml执行错误 n.xml\ndeploy error dym file", "xml执行错误", "xml执行错误 n.xml\ndeploy error dym file"},
            {"env", "-", "1\n2\n3\n4\n5\n6", "环境问题", "1\n2\n3\n4\n5"},
            {"long", "-", "head\nsql执行错误，错误信息：1\n2\n3\n4\n5\n6", "sql执行错误", "sql执行错误，错误信息：1\n2\n3\n4\n5"},
            {"exc", "-1", "stack", "异常", "详情请查看日志。"},
            {"blank", "-", "", "", ""}};
        StringBuilder list = new StringBuilder("u10e_product.zip");
        for (String[] c : cases) {
            StandInUpgradeTasks.outcome(dmUrl + "u10e_" + c[0] + ".zip", "-1".equals(c[1]) ? "-1" : "ERROR", c[2]);
            list.append(",u10e_").append(c[0]).append(".zip");
        }
        run(String.valueOf(dc2), list.toString());
        Map<String, JSONObject> items = ok(call("GetDmUpdateLogsService", "envNumber", "u10c", "datacenterId", dc2,
                "productNumber", "u10e_product")).getJSONObject("data").getJSONArray("updateLog").stream()
                .map(o -> (JSONObject) o).collect(Collectors.toMap(o -> o.getString("dm"), o -> o));
        for (String[] c : cases) {
            JSONObject item = items.get("u10e_" + c[0] + ".zip");
            assertEquals("ERROR", item.getString("state"));
            assertEquals(c[3], item.getString("errorType"), c[0]);
            assertEquals(c[4], item.getString("crux"), c[0]);
        }
        assertEquals("", items.get("u10e_product.zip").getString("errorType"));
    }

    @Test
    void upgradestateServiceAnswersTheRowOrItsTaskStatus() throws Exception {
        StandInUpgradeTasks.outcome(dmUrl + "u10u_bad.zip", "ERROR", "sql执行错误，错误信息：z");
        long updateId = run(String.valueOf(dc1), "u10u_bad.zip");
        long taskid = rows(updateId, dc1).get("u10u_bad.zip").getLong("id");
        JSONObject stored = ok(call("UpgradestateService", "taskid", taskid)).getJSONObject("data");
        assertEquals("u10u_bad.zip", stored.getString("scriptname"));
        assertEquals("sql执行错误，错误信息：z", stored.getString("logs"));
        for (String flag : new String[] {"log", "cosmicOnly"}) {
            JSONObject task = ok(call("UpgradestateService", "taskid", taskid, flag, true)).getJSONObject("data");
            assertEquals("ERROR", task.getString("status"));
            assertEquals("sql执行错误，错误信息：z", task.getString("logs"));
        }
        refused(call("UpgradestateService", "taskid", 1), "暂无日志记录，请等待升级回传输出日志");

        // the console's own data center: its own upgrade service, at its service url
        ok(call("EditMCSelfConf", "mcServiceUrl", ApiTestSupport.cluster().getServiceUrl()));
        String url = JSON.parseObject(ok(call("SelfUpgradeRebuildDataService")).getString("data")).getString("url");
        long self = QueryServiceHelper.queryOne("mc_datacenter_update_log", "id", new QFilter[] {
            new QFilter("excutenumber", "=", Long.parseLong(url.substring(url.indexOf("updateId=") + 9))),
            new QFilter("datacenterid", "=", Constants.MC_SELF_DATACENTER_ID)}).getLong("id");
        assertEquals("SUCCESS", ok(call("UpgradestateService", "taskid", self, "log", true)).getJSONObject("data").getString("status"));

        // a row whose task the cluster does not know
        long row = DB.genLongId("t_mc_updatacenterlog");
        DB.update(DBRoute.basedata, "INSERT INTO T_MC_UPDATACENTERLOG (FID, FSCRIPTNAME, FUSERID, FLOG, FDATACENTERID, FVERSION)"
                + " VALUES (?, ?, ?, ?, ?, ?)", new Object[] {row, "a/u10u_lost.zip", 2L, "lost", dc2, 3L});
        assertEquals("lost", ok(call("UpgradestateService", "taskid", row)).getJSONObject("data").getString("logs"));
        JSONObject lost = JSON.parseObject(call("UpgradestateService", "taskid", row, "log", true).getString("description"));
        assertEquals("u10u_lost.zip", lost.getString("scriptname"));
        assertTrue(lost.getString("logs").contains("task 3 with log 2 not found"), lost.getString("logs"));
    }

    @Test
    void firstUpgradeVersionsAreGroupedByTenant() throws Exception {
        long t1 = DB.genLongId("t_mc_tenants");
        long t2 = DB.genLongId("t_mc_tenants");
        DB.update(DBRoute.base, "insert into t_mc_tenants (fid, fnumber) values (?, ?), (?, ?)", new Object[] {t1, "u10t1", t2, "u10t2"});
        String insert = "insert into t_mc_upgradefirstrecord (ftenantid, fproductnumber, fversion, fupdatetime) values (?, ?, ?, ?)";
        DB.update(DBRoute.base, insert, new Object[] {t1, "bos", "1.0", new Timestamp(1000L)});
        DB.update(DBRoute.base, insert, new Object[] {t1, "fi", "2.0", new Timestamp(2000L)});
        DB.update(DBRoute.base, insert, new Object[] {t2, "bos", "1.1", new Timestamp(3000L)});

        JSONArray info = ok(call("GetFirstUpgradeVersionInfo", "tenantNumbers", List.of("u10t1", "u10t2", "u10none"))).getJSONArray("data");
        Map<String, JSONObject> byNumber = new HashMap<>();
        info.forEach(o -> byNumber.put(((JSONObject) o).getString("tenantNumber"), (JSONObject) o));
        assertEquals(2, info.size());
        assertEquals(t1, byNumber.get("u10t1").getLongValue("tenantId"));
        assertEquals(List.of("bos:1.0:1000", "fi:2.0:2000"), byNumber.get("u10t1").getJSONArray("detail").stream()
                .map(o -> (JSONObject) o).map(d -> d.getString("productNumber") + ":" + d.getString("version") + ":"
                        + d.getLongValue("updateTime")).sorted().toList());
        assertEquals(1, byNumber.get("u10t2").getJSONArray("detail").size());
        assertEquals(0, ok(call("GetFirstUpgradeVersionInfo", "tenantNumbers", List.of("u10none"))).getJSONArray("data").size());

        refused(call("GetFirstUpgradeVersionInfo", "tenantNumbers", List.of()), "参数[tenantNumbers]列表为空");
        long t3 = DB.genLongId("t_mc_tenants");
        DB.update(DBRoute.base, "insert into t_mc_tenants (fid, fnumber) values (?, ?)", new Object[] {t3, "u10t3"});
        DB.update(DBRoute.base, insert, new Object[] {t3, "bos", "1.0", null});
        refused(call("GetFirstUpgradeVersionInfo", "tenantNumbers", List.of("u10t3")), "获取租户第一次升级版本日志失败。");
    }

    @Test
    void getEnvironmentStatusTellsWhetherTheDataCenterIsUpgrading() throws Exception {
        assertEquals(Boolean.FALSE, ok(call("GetEnvironmentStatus", "dcId", dc1)).getJSONObject("data").get("isUpdating"));
        DynamicObject run = BusinessDataServiceHelper.newDynamicObject("mc_upgrade_status");
        run.set("envid", envId);
        run.set("statuslog", "{\"stat\":\"RUNNING\"}");
        SaveServiceHelper.save(new DynamicObject[] {run});
        DynamicObject dm = BusinessDataServiceHelper.newDynamicObject("mc_update_dm_log");
        dm.set("updateid", run.getLong("id"));
        dm.set("datacenterid", dc2);
        SaveServiceHelper.save(new DynamicObject[] {dm});
        try {
            assertEquals(Boolean.TRUE, ok(call("GetEnvironmentStatus", "dcId", dc2)).getJSONObject("data").get("isUpdating"));
            assertEquals(Boolean.FALSE, ok(call("GetEnvironmentStatus", "dcId", dc1)).getJSONObject("data").get("isUpdating"));
        } finally {
            run.set("statuslog", "{\"stat\":\"SUCCESS\"}");
            SaveServiceHelper.save(new DynamicObject[] {run});
        }
        refused(call("GetEnvironmentStatus", "dcId", 1), "数据[dcId=1]在实体[mc_datacenter_entity]中不存在");
    }
}
