package kd.bos.mc.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
