/*
 * Tests gray upgrades, gray release and stop, gray strategies and users, and blue-green deployment
 * and switching on two clusters. setUp runs once and builds the packages g11*.zip at dmUrl, a
 * template with sys only, and two clusters that each have one tenant and two enabled data centers;
 * the tests share their ids. Gray tests work on g11a after switching its gray-upgrade setting on,
 * and g11b keeps it off. Blue-green tests pair g11a with g11b through pair and unpair them at the
 * end. Helpers wrap the jobs: appGroup for GenerateAppGroup, grayUpgrade for GrayUpgradeForDM, and
 * operate for a release or stop followed by a status read.
 */
package kd.bos.mc.api;

import static kd.bos.mc.api.ApiTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.upgrade.gray.GrayStrategyProcessor;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Gray and blue-green releases on clusters g11a (tenant g11t) and g11b (tenant g11u), two enabled data centers each,
 * made by the jobs. Numbers start with "g11".
 */
class GrayReleaseTest {

    /**
     * Data centers g11a1 and g11a2 belong to cluster g11a; g11b1 and g11b2 belong to g11b.
     */
    private static long dcA1;
    private static long dcA2;
    private static long dcB1;
    private static long dcB2;
    /**
     * Address answered by packages for the uploaded zip files, passed as pathUrl to the DM jobs.
     */
    private static String dmUrl;

    @BeforeAll
    static void setUp() throws Exception {
        dmUrl = packages("g11p.zip", "zip", "g11q.zip", "zip", "g11r.zip", "zip", "g11all.zip", "zip", "g11m.zip", "zip", "g11n.zip", "zip");
        dbKey("sys", "sys");
        long template = newTemplate("g11tpl", Map.of("sys", "sys"));
        long conn = connectionId("g11conn");
        ok(newCluster("g11a"));
        newTenant("g11t", "g11a");
        dcA1 = newDataCenter("g11t", "g11a1", template, conn, true);
        dcA2 = newDataCenter("g11t", "g11a2", template, conn, true);
        ok(newCluster("g11b"));
        newTenant("g11u", "g11b");
        dcB1 = newDataCenter("g11u", "g11b1", template, conn, true);
        dcB2 = newDataCenter("g11u", "g11b2", template, conn, true);
    }

    /**
     * Always on cluster g11a: mode 0 generates a new group, mode 1 answers the group graying for
     * tag and product, and mode 2 answers the main group.
     */
    private static String appGroup(String mode, String tag, String prod) throws Exception {
        return ok(call("GenerateAppGroup", "number", "g11a", "tag", tag, "prod", prod, "mode", mode)).getJSONObject("data")
                .getString("appGroup");
    }

    @Test
    void generateAppGroup() throws Exception {
        String first = appGroup("0", "g11app1", "g11gen");
        // An empty mode also generates a group, and its number is one higher, for example g00041
        // then g00042.
        String next = appGroup("", "g11app1", "g11gen");
        assertTrue(first.matches("g\\d{5}"), first);
        assertEquals(Integer.parseInt(first.substring(1)) + 1, Integer.parseInt(next.substring(1)));
        // the last group generated for the tag and product is the one graying; no main app group before a release
        assertEquals(next, appGroup("1", "g11app1", "g11gen"));
        // A tag for which no group was generated answers an empty string.
        assertEquals("", appGroup("1", "g11app2", "g11gen"));
        assertEquals("", appGroup("2", "g11app1", "g11gen"));
    }

    @Test
    void upgradeGrayStrategy() throws Exception {
        // The empty map in the list doesn't appear in what is stored.
        ok(call("UpgradeGrayStrategy", "datacenterId", dcA1, "data", List.of(
                Map.of("prodNum", "g11p", "appIds", "a1,a2", "appGroup", "g00001", "users", List.of("u1")),
                Map.of(), Map.of("prodNum", "g11q", "appIds", "a3", "appGroup", "g00002", "users", List.of("*")))));
        // the admin user joins a user list, not "*"
        assertEquals(JSON.parse("[{'dcId':'" + dcA1 + "','prodNum':'g11p','appIds':'a1,a2','appGroup':'g00001','users':['u1','1']},"
                + "{'dcId':'" + dcA1 + "','prodNum':'g11q','appIds':'a3','appGroup':'g00002','users':['*']}]"),
                JSON.parse(zkData("g11a", GrayStrategyProcessor.NODE)));
        // An entry without appGroup refuses the whole call.
        refusedStarting(call("UpgradeGrayStrategy", "datacenterId", dcA1, "data", List.of(Map.of("prodNum", "g11p", "appIds", "a1"))),
                "请完善data中的参数prodNum、appIds、appGroup。");
    }

    private static JSONObject grayUpgrade(String number, String prod, String version, Object... pairs) throws Exception {
        // dmList is the product's zip, for example g11p.zip for g11p, from the packages made in
        // setUp.
        Map<String, Object> map = params("number", number, "prodNum", prod, "version", version,
                "data", Map.of("pathUrl", dmUrl, "dmList", prod + ".zip"));
        map.putAll(params(pairs));
        return call("GrayUpgradeForDM", map);
    }

    private static JSONObject grayApps(Object... pairs) throws Exception {
        return ok(call("GetGrayAppGroup", pairs)).getJSONObject("data");
    }

    /** Releases or stops the gray of the product; answers the operation type and the task's state. */
    private static String operate(String api, String prod) throws Exception {
        // dcIds is a comma list with a space that covers both g11a data centers.
        JSONObject task = ok(call(api, "number", "g11a", "prod", prod, "dcIds", dcA1 + ", " + dcA2)).getJSONObject("data");
        return task.getString("operationType") + " " + ok(call("GetGrayOperationStatusService", "taskId", task.getString("taskId")))
                .getJSONObject("data").getString("state");
    }

    @Test
    void grayUpgradeReleaseAndStop() throws Exception {
        // Gray upgrades on g11a need mc.gray.upgrade.enable set on the cluster.
        ok(call("EditEnvConf", "clusterNumber", "g11a", "operation", "modify", "config", Map.of("mc.gray.upgrade.enable", "true")));
        String group = appGroup("0", "a1,a2", "g11p");
        assertEquals("success", ok(grayUpgrade("g11a", "g11p", "2.0", "appGroup", group, "appIds", "a1,a2"))
                .getJSONObject("data").getString("stat"));
        Map<String, String> apps = Map.of("a1", group, "a2", group);
        // Gray apps are keyed by product, then by app id; asking for one data center of the
        // cluster gives the same map.
        assertEquals(Map.of("g11p", apps), grayApps("clusterNumber", "g11a"));
        assertEquals(Map.of("g11p", apps), grayApps("clusterNumber", "g11a", "datacenterId", String.valueOf(dcA2)));

        // Release moves the group from graying to main: mode 2 now answers it, mode 1 answers
        // nothing, and no gray info remains.
        assertEquals("RELEASE SUCCESS", operate("ReleaseGrayService", "g11p"));
        assertEquals(group, appGroup("2", "a2", "g11p"));
        assertEquals("", appGroup("1", "a1,a2", "g11p"));
        assertEquals("灰度信息为空", ok(call("GetGrayAppGroup", "clusterNumber", "g11a")).getString("description"));

        ok(grayUpgrade("g11a", "g11q", "1.0", "appGroup", appGroup("0", "a3", "g11q"), "appIds", "a3", "dcIds", String.valueOf(dcA1)));
        // A stop leaves no main group, and a second stop finds nothing graying and is refused with
        // 609.
        assertEquals("CANCEL SUCCESS", operate("StopGrayService", "g11q"));
        assertEquals("", appGroup("2", "a3", "g11q"));
        refusedStarting(609, call("StopGrayService", "number", "g11a", "prod", "g11q", "dcIds", "1"), "产品[g11q]没有灰度中的应用组。");
        // A non-numeric task id fails while it is parsed as a number.
        refusedStarting(call("GetGrayOperationStatusService", "taskId", "x"), "For input string");
        refusedStarting(call("GetGrayOperationStatusService", "taskId", "1"), "灰度操作任务[1]不存在。");
    }

    @Test
    void grayUpgradeRules() throws Exception {
        ok(call("EditEnvConf", "clusterNumber", "g11a", "operation", "modify", "config", Map.of("mc.gray.upgrade.enable", "true")));
        String group = appGroup("0", "r1", "g11r");
        String dc1 = String.valueOf(dcA1);
        // Missing appIds, a group with the wrong format, a cluster without gray enabled, and a
        // group this cluster never generated are each refused with 629.
        refusedStarting(629, grayUpgrade("g11a", "g11r", "3.0", "appGroup", group), "必须传入参数(appGroup 和 appIds)");
        refusedStarting(629, grayUpgrade("g11a", "g11r", "3.0", "appGroup", "g123", "appIds", "r1"), "传入appGroup格式不合法");
        refusedStarting(629, grayUpgrade("g11b", "g11r", "3.0", "appGroup", group, "appIds", "r1"), "当前集群未启用灰度升级");
        refusedStarting(629, grayUpgrade("g11a", "g11r", "3.0", "appGroup", "g99999", "appIds", "r1"), "应用组g99999不是当前集群生成的灰度中应用组");
        ok(grayUpgrade("g11a", "g11r", "3.0", "appGroup", group, "appIds", "r1", "dcIds", dc1));
        // 2.10 is below the 3.0 already on dc1, so the upgrade is refused with 625.
        refusedStarting(625, grayUpgrade("g11a", "g11r", "2.10", "appGroup", group, "appIds", "r1", "dcIds", dc1), "传入版本号2.10小于当前升级数据中心版本");
        // the same version again, or an older one on a data center that never had the product, is upgraded
        ok(grayUpgrade("g11a", "g11r", "3.0", "appGroup", group, "appIds", "r1", "dcIds", dc1));
        ok(grayUpgrade("g11a", "g11r", "2.10", "appGroup", group, "appIds", "r1", "dcIds", String.valueOf(dcA2)));
        // an all-app gray waits for the grays of other groups, then takes every product; another group waits for it
        String all = appGroup("0", "*", "g11all");
        // g11r is still graying on the cluster, so the all-app gray is refused until g11r is
        // stopped.
        refusedStarting(629, grayUpgrade("g11a", "g11all", "1.0", "appGroup", all, "appIds", "*", "allAppGray", true), "存在不同版本标识的灰度升级记录");
        operate("StopGrayService", "g11r");
        ok(grayUpgrade("g11a", "g11all", "1.0", "appGroup", all, "appIds", "*", "allAppGray", true));
        // The all-app gray is reported as a single entry that maps app * to its group.
        assertEquals(Map.of("COSMIC", Map.of("*", all)), grayApps("clusterNumber", "g11a"));
        refusedStarting(629, grayUpgrade("g11a", "g11r", "3.0", "appGroup", group, "appIds", "r1"), "已有平台版本标识为" + all);
        // Releasing it lifts the block on grays of other groups.
        operate("ReleaseGrayService", "g11all");
    }

    private static Map<String, Object> roles(String number) throws Exception {
        return ok(call("GetGrayEnvironmentInfo", "clusterNumber", number)).getJSONObject("data");
    }

    /** Pairs the clusters g11a and g11b (or not) and gives their roles, as the console keeps them. */
    private static void pair(boolean paired, boolean aGreen, boolean bGreen) {
        DynamicObject a = load("mc_environment_entity", "number", "g11a");
        DynamicObject b = load("mc_environment_entity", "number", "g11b");
        // Unpaired clusters get bgcluster 0 rather than null.
        a.set("bgcluster", paired ? b.getPkValue() : 0L);
        a.set("greencluster", aGreen);
        b.set("bgcluster", paired ? a.getPkValue() : 0L);
        b.set("greencluster", bGreen);
        SaveServiceHelper.save(new DynamicObject[] {a, b});
    }

    private static JSONObject deploy(String type) throws Exception {
        return call("BlueGreenDeployForDMService", "number", "g11a", "version", "1", "type", type,
                "data", Map.of("pathUrl", dmUrl, "dmList", "g11m.zip, g11n.zip"));
    }

    @Test
    void blueGreenPairDeploysSwitchesAndReadsGrayUsers() throws Exception {
        pair(false, false, false);
        // An unpaired cluster is neither blue-green nor green; the roles come back as strings.
        assertEquals(Map.of("isCurrentGreen", "false", "isBGDeploy", "false"), roles("g11b"));
        refusedStarting(deploy("META"), "当前集群未开启蓝绿升级");
        refusedStarting(call("BlueGreenSwitchService", "envNum", "g11a"), "蓝绿切换异常，集群未配置蓝绿升级信息");
        pair(true, false, true);
        // With g11b green, g11b answers true and g11a false, and both now count as blue-green.
        assertEquals(Map.of("isCurrentGreen", "true", "isBGDeploy", "true"), roles("g11b"));
        assertEquals(Map.of("isCurrentGreen", "false", "isBGDeploy", "true"), roles("g11a"));
        // DM packages of a blue-green cluster go to its green side
        JSONObject run = ok(deploy("meta")).getJSONObject("data");
        // A deployment sent to g11a runs on g11b, the green side, across both g11b data centers in
        // order.
        assertEquals(EnvironmentService.getEnvironmentId("g11b"), run.getLong("envId"));
        assertEquals(List.of(dcB1, dcB2), run.getJSONArray("processes").getJSONObject(0).getJSONArray("datacenters").stream()
                .map(o -> ((JSONObject) o).getLong("id")).toList());
        // Business data waits for the switch; the type check accepts meta in lower case above but
        // refuses x.
        refusedStarting(deploy("PRE_INS_DATA"), "请进行蓝绿切换后再进行业务数据升级。");
        refusedStarting(deploy("x"), "入参type仅支持输入META或PRE_INS_DATA");
        // gray users are read on the green side, for the enabled data centers of the blue side
        ok(call("UpdateGrayUserInfo", "accountId", String.valueOf(dcA1), "userList", List.of("u1", "u2")));
        assertEquals(List.of(Map.of("accountId", String.valueOf(dcA1), "users", List.of("u1", "u2"))),
                ok(call("GetGrayUserInfo", "clusterNumber", "g11b")).getJSONArray("data"));
        assertEquals(List.of(), ok(call("GetGrayUserInfo", "clusterNumber", "g11a")).getJSONArray("data"));

        // The switch swaps the two roles; pair then unpairs both clusters.
        assertEquals("蓝绿集群切换成功", ok(call("BlueGreenSwitchService", "envNum", "g11a")).getString("data"));
        assertEquals("true", roles("g11a").get("isCurrentGreen"));
        assertEquals("false", roles("g11b").get("isCurrentGreen"));
        pair(false, false, false);
    }

    @Test
    void blueGreenRules() throws Exception {
        pair(true, true, true);
        // With both clusters green, the switch and the deployment are both refused.
        refusedStarting(call("BlueGreenSwitchService", "envNum", "g11a"), "蓝绿切换异常，集群g11a与g11b须一个为蓝集群、一个为绿集群。");
        refusedStarting(deploy("META"), "集群g11a与g11b须一个为蓝集群、一个为绿集群。");
        // an upgrade running on the green side holds both the switch and another deployment
        pair(true, false, true);
        // A RUNNING upgrade on g11b, the green side, blocks the switch and the deployment; marking
        // it SUCCESS removes the block before the clusters are unpaired.
        DynamicObject run = save("mc_upgrade_status", "envid", EnvironmentService.getEnvironmentId("g11b"),
                "statuslog", "{\"stat\":\"RUNNING\"}");
        refusedStarting(call("BlueGreenSwitchService", "envNum", "g11a"), "蓝绿切换异常，环境正在执行蓝绿升级，不允许执行蓝绿切换。");
        refusedStarting(deploy("META"), "当前集群正在进行蓝绿升级中");
        set(run, "statuslog", "{\"stat\":\"SUCCESS\"}");
        pair(false, false, false);
    }
}
