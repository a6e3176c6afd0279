/*
 * Drives the upgrade jobs against one cluster, u9c, built once in setUp: a tenant with three data
 * centers from one template and connection, dc1 and dc2 enabled and dc3 disabled. Each run answers
 * an updateId, which updateId() takes after asserting stat "success". statusLog parses the run's
 * JSON status row, and dcLogs groups the script names of its data center log rows by data center.
 * packages() serves the DM lists and packages under dmUrl. patch() writes patches under the
 * warehouse directory registered by warehouse(). Checks on sets of data centers rely on dc3
 * staying disabled.
 */
package kd.bos.mc.api;

import static kd.bos.mc.api.ApiTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.StandInCluster;
import kd.bos.url.UrlService;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Upgrade runs (patch, DM packages, split-app patches, self upgrade), the uid check and uploads, on a cluster with
 * data centers made by the jobs. DM lists and packages are served by the tests' package server; patches lie on the
 * stand-in SSH machine.
 * Numbers start with "u9".
 */
class UpgradeJobsTest {

    private static String dmUrl;
    private static long envId;
    private static long dc1;
    private static long dc2;
    private static long dc3;

    @BeforeAll
    static void setUp() throws Exception {
        // Arguments come in name and content pairs. list.txt names four entries with uneven
        // spacing, and empty.txt has no content.
        dmUrl = packages("list.txt", "u9bos.zip, u9fi.zip,readme.md, hr.zip", "empty.txt", "", "u9bos.zip", "zip bytes",
                "u9fi.zip", "zip", "a.zip", "zip");
        ok(newCluster("u9c"));
        envId = EnvironmentService.getEnvironmentId("u9c");
        newTenant("u9t", "u9c");
        dbKey("sys", "sys");
        long template = newTemplate("u9tpl", Map.of("sys", "sys"));
        long connId = connectionId("u9conn");
        dc1 = newDataCenter("u9t", "u9dc1", template, connId, true);
        dc2 = newDataCenter("u9t", "u9dc2", template, connId, true);
        // dc3 is disabled, so runs without explicit ids reach only dc1 and dc2.
        dc3 = newDataCenter("u9t", "u9dc3", template, connId, false);
    }

    private static JSONObject statusLog(long updateId) {
        return JSON.parseObject(QueryServiceHelper.queryOne("mc_upgrade_status", "statuslog",
                new QFilter[] {new QFilter("id", "=", updateId)}).getString("statuslog"));
    }

    /** data center id → "scriptname" of the run's mc_datacenter_update_log rows */
    private static Map<Long, List<String>> dcLogs(long updateId) {
        // Rows are ordered by id, so each list keeps the order in which the run logged its
        // scripts.
        return QueryServiceHelper.query("mc_datacenter_update_log", "datacenterid,scriptname,state",
                new QFilter[] {new QFilter("excutenumber", "=", updateId)}, "id").stream().collect(Collectors.groupingBy(
                        r -> r.getLong("datacenterid"), Collectors.mapping(r -> r.getString("scriptname"), Collectors.toList())));
    }

    private static long updateId(JSONObject answer) {
        JSONObject data = ok(answer).getJSONObject("data");
        assertEquals("success", data.getString("stat"));
        return data.getLongValue("updateId");
    }

    @Test
    void upgradeServiceRecordsThePatchRunOfTheChosenDataCenters() throws Exception {
        // The patch path must exist in the warehouse, or the run fails as shown below.
        Files.createDirectories(warehouse().resolve("p/u9p1"));
        // The disabled dc3 gets no log rows; instead an operation log entry names it.
        long updateId = updateId(call("UpgradeService", "number", "u9c", "DCID", dc1 + "," + dc3, "patchName", "/p/u9p1/",
                "bigTablePack", true, "isRestartEnv", true));
        assertEquals(Map.of(dc1, List.of("/p/u9p1/")), dcLogs(updateId));
        JSONObject log = statusLog(updateId);
        assertEquals("SUCCESS", log.getString("stat"));
        assertEquals(envId, log.getLongValue("envId"));
        // The call's options are carried into the status log, with fromApi set.
        assertTrue(log.getBooleanValue("bigTablePack") && log.getBooleanValue("restartEnv") && log.getBooleanValue("fromApi"));
        assertTrue(QueryServiceHelper.exists("mc_operation_log",
                new QFilter[] {new QFilter("description", "=", "数据中心id：【" + dc3 + "】，不存在或未启用请检查。")}));
        // The environment is no longer marked as updating once the call returns.
        assertFalse(UpgradeUtil.isUpdating(envId));

        // a path absent from the warehouse fails
        JSONObject absent = ok(call("UpgradeService", "number", "u9c", "DCID", String.valueOf(dc1), "patchName", "/p/u9none/"))
                .getJSONObject("data");
        // A missing patch path still gives an ok answer, but with stat "failure" and a log message
        // about the warehouse.
        assertEquals("failure", absent.getString("stat"));
        assertTrue(QueryServiceHelper.queryOne("mc_datacenter_update_log", "log", new QFilter[] {new QFilter("excutenumber", "=",
                absent.getLongValue("updateId"))}).getString("log").startsWith("补丁仓库中没有["), absent.toJSONString());

        // Without DCID every enabled data center is upgraded.
        long all = updateId(call("UpgradeService", "number", "u9c"));
        assertEquals(Set.of(dc1, dc2), statusLog(all).getJSONArray("processes")
                .getJSONObject(0).getJSONArray("datacenters").stream().map(d -> ((JSONObject) d).getLong("id"))
                .collect(Collectors.toSet()));
    }

    @Test
    void upgradeForDmServiceUpgradesTheListedPackages() throws Exception {
        // Of the four listed names, only the two starting with the upgradeScope "u9" are run, with
        // spaces trimmed, in list order.
        long updateId = updateId(call("UpgradeForDmService", "number", "u9c", "version", "9.0.1", "dcIds", String.valueOf(dc2),
                "data", Map.of("pathUrl", dmUrl, "fileName", "list.txt", "upgradeScope", "u9")));
        assertEquals(Map.of(dc2, List.of(dmUrl + "u9bos.zip", dmUrl + "u9fi.zip")), dcLogs(updateId));
        // The product is the file name without ".zip"; the version comes from the call.
        DynamicObject dm = QueryServiceHelper.queryOne("mc_update_dm_log", "product,version",
                new QFilter[] {new QFilter("updateid", "=", updateId), new QFilter("url", "=", dmUrl + "u9fi.zip")});
        assertEquals("u9fi", dm.getString("product"));
        assertEquals("9.0.1", dm.getString("version"));

        // A direct dmList wins over fileName. b.txt is dropped, and with no dcIds both enabled
        // data centers run. rebuildOnly makes the process code mc.upgrade.metadata.
        long rebuild = updateId(call("UpgradeForDmService", "number", "u9c", "version", "9.0.2", "rebuildOnly", true,
                "data", Map.of("pathUrl", dmUrl, "dmList", "a.zip, b.txt", "fileName", "ignored.csv")));
        assertEquals(Map.of(dc1, List.of(dmUrl + "a.zip"), dc2, List.of(dmUrl + "a.zip")), dcLogs(rebuild));
        assertEquals("mc.upgrade.metadata", statusLog(rebuild).getJSONArray("processes").getJSONObject(0).getString("code"));
    }

    @Test
    void dmListRules() throws Exception {
        // Each row holds pathUrl, fileName, dmList and the expected start of the refusal. The last
        // row checks only that start.
        String[][] cases = {
            {null, "list.txt", null, "必须传入文件目录地址(pathUrl)"},
            {"ftp://h/dm/", "list.txt", null, "仅支持传入Http地址（pathUrl）。"},
            {dmUrl, null, null, "参数(fileName)和参数(dmList)不能都为空"},
            {dmUrl, "list.csv", null, "读取DM包列表文件失败:目前只支持txt格式的文件。"},
            {dmUrl, "empty.txt", null, "读取DM包列表文件失败:文件[" + dmUrl + "empty.txt]不存在或内容为空。"},
            {dmUrl, "missing.txt", null, "读取DM包列表文件失败:"}};
        for (String[] c : cases) {
            // HashMap is used because Map.of rejects the null values these cases need.
            Map<String, String> data = new HashMap<>();
            data.put("pathUrl", c[0]);
            data.put("fileName", c[1]);
            data.put("dmList", c[2]);
            refusedStarting(call("UpgradeForDmService", "number", "u9c", "version", "1", "data", data), c[3]);
        }
    }

    @Test
    void checkUidAcceptsOnlyAPackageOfTheRun() throws Exception {
        long updateId = updateId(call("UpgradeForDmService", "number", "u9c", "version", "1", "dcIds", String.valueOf(dc1),
                "data", Map.of("pathUrl", dmUrl, "dmList", "u9bos.zip")));
        // A plain uid reads envId_updateId_dcId. It passes only when the environment, the run, the
        // data center and the package all belong to the same run.
        JSONObject passed = checkUid(dmUrl + "u9bos.zip", envId + "_" + updateId + "_" + dc1);
        assertEquals("校验uid通过。", passed.getString("data"), passed.toJSONString());
        // Changing any single part of it gives error code 101, and so does a uid that is not in
        // this form.
        assertEquals("101", checkUid(dmUrl + "u9bos.zip", envId + "_" + updateId + "_" + dc2).getString("errorCode"));
        assertEquals("101", checkUid(dmUrl + "u9fi.zip", envId + "_" + updateId + "_" + dc1).getString("errorCode"));
        assertEquals("101", checkUid(dmUrl + "u9bos.zip", "1_" + updateId + "_" + dc1).getString("errorCode"));
        assertEquals("101", checkUid(dmUrl + "u9bos.zip", envId + "_1_" + dc1).getString("errorCode"));
        assertEquals("101", checkUid(dmUrl + "u9bos.zip", "not-a-uid").getString("errorCode"));
        // An empty dmurl gives code 601 instead.
        assertEquals("601", checkUid("", "x").getString("errorCode"));
    }

    private static JSONObject checkUid(String dmurl, String plainUid) throws Exception {
        // The endpoint expects the uid Base64-encoded from its UTF-8 bytes.
        String uid = Base64.getEncoder().encodeToString(plainUid.getBytes(StandardCharsets.UTF_8));
        return send("POST", "/kapi/v2/mc/upgrade/checkUid",
                JSON.toJSONString(Map.of("dmurl", dmurl, "uid", uid)), API_USER, "");
    }

    /** Patch warehouse at <ssh root>/u9wh/ on the stand-in SSH machine, registered as a machine through the job. */
    private static Path warehouse() throws Exception {
        StandInCluster sc = cluster();
        Path root = Files.createDirectories(sc.getSshRoot().resolve("u9wh"));
        // The machine row is made only once, so repeated calls from several tests reuse it.
        if (!QueryServiceHelper.exists("mc_machine_entity", new QFilter[] {new QFilter("name", "=", "u9wh")})) {
            ok(newMachine("u9wh", sc.getSshPassword()));
        }
        ok(call("EditMCSelfConf", "patchWareHouseUrl", sc.getSshHost() + ":" + sc.getSshPort(),
                "patchWareHousePath", root + "/"));
        return root;
    }

    private static void patch(Path root, String dir, String product, String depends) throws Exception {
        Files.createDirectories(root.resolve(dir));
        Files.writeString(root.resolve(dir).resolve(product + ".zip"), "zip");
        // kdpkgs.xml declares one package at version 2.0 with a depends attribute; an empty value
        // means no dependency.
        Files.writeString(root.resolve(dir).resolve("kdpkgs.xml"), "<kdpkgs><kdpkg product=\"" + product
                + "\" version=\"2.0\" file=\"" + product + ".zip\" depends=\"" + depends + "\"/></kdpkgs>");
    }

    @Test
    void sepUpgradeServiceUpgradesThePatchesOfTheWarehouse() throws Exception {
        Path root = warehouse();
        patch(root, "u9s/a", "u9sa", "");
        patch(root, "u9s/b", "u9sb", "u9sa");
        // The unknown id 99 and the trailing empty entry in dcIds are passed over. pathModel 1
        // expands u9s into its subdirectories. The script names are sorted before comparing, so
        // their order is not checked.
        long updateId = updateId(call("SepUpgradeService", "envNum", "u9c", "dcIds", dc1 + ", 99,", "pathModel", 1,
                "patchPaths", List.of("u9s")));
        assertEquals(Map.of(dc1, List.of("u9s/a/u9sa.zip", "u9s/b/u9sb.zip")),
                Map.of(dc1, dcLogs(updateId).get(dc1).stream().sorted().toList()));

        // u9sb needs u9sa: dc1 has it from the run above, dc2 has not
        long given = updateId(call("SepUpgradeService", "envNum", "u9c", "dcIds", String.valueOf(dc1),
                "patchPaths", List.of(" u9s/b", "")));
        assertEquals(Map.of(dc1, List.of("u9s/b/u9sb.zip")), dcLogs(given));
        // dc2 never received u9sa, so the dependency check refuses the run.
        refusedStarting(call("SepUpgradeService", "envNum", "u9c", "dcIds", String.valueOf(dc2), "patchPaths", List.of("u9s/b")),
                "升级错误:数据中心[u9dc2]未升级补丁[u9s/b/u9sb.zip]依赖的产品[u9sa]。");
    }

    @Test
    void sepUpgradeRules() throws Exception {
        Path root = warehouse();
        patch(root, "u9r/c", "u9rc", "u9none");
        // A path containing ".." is refused.
        refusedStarting(call("SepUpgradeService", "envNum", "u9c", "patchPaths", List.of("u9r/../x")), "不合法的入参 patchPaths");
        refusedStarting(call("SepUpgradeService", "envNum", "u9c", "dcIds", String.valueOf(dc1), "patchPaths", List.of("u9r/c")),
                "升级错误:数据中心[u9dc1]未升级补丁[u9r/c/u9rc.zip]依赖的产品[u9none]。");
        // ignoreDepend skips the missing dependency u9none; without dcIds both enabled data
        // centers run.
        long ignored = updateId(call("SepUpgradeService", "envNum", "u9c", "ignoreDepend", true, "patchPaths", List.of("u9r/c")));
        assertEquals(Set.of(dc1, dc2), dcLogs(ignored).keySet());
        // Without pathModel (0), u9r itself is read as a patch directory, and this is refused.
        refusedStarting(call("SepUpgradeService", "envNum", "u9c", "patchPaths", List.of("u9r")), "升级错误:参数pathModel【0】为 获取指定目录下补丁信息");
        // Choosing only the disabled dc3 leaves no enabled data center.
        refusedStarting(call("SepUpgradeService", "envNum", "u9c", "dcIds", String.valueOf(dc3), "patchPaths", List.of("u9r/c")),
                "环境中未发现启用数据中心信息，无法升级。");
        // With pathModel 1, a missing subdirectory fails while the path is parsed.
        refusedStarting(call("SepUpgradeService", "envNum", "u9c", "pathModel", 1, "patchPaths", List.of("u9r/missing")), "路径解析异常：");

        // a warehouse machine that cannot be reached: each throwing attempt counts, the third ends the listing
        int port;
        // Binding port 0 gets a free port, and closing the socket at once leaves nothing listening
        // there.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        save("mc_machine_entity", "name", "u9down", "ip", "127.0.0.1", "port", String.valueOf(port), "loginuser", "u",
                "loginpassword", Encrypters.encode("p"));
        ok(call("EditMCSelfConf", "patchWareHouseUrl", "127.0.0.1:" + port));
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> refusedStarting(call("SepUpgradeService", "envNum", "u9c",
                "pathModel", 1, "patchPaths", List.of("u9r")), "路径解析异常："));
        // Points the warehouse back at the SSH machine for the other tests.
        warehouse();
    }

    @Test
    void selfUpgradeAnswersTheLogUrl() throws Exception {
        JSONObject answer = ok(call("SelfUpgradeRebuildDataService"));
        String url = JSON.parseObject(answer.getString("data")).getString("url");
        // Nine characters skip "updateId=" to reach the number.
        long updateId = Long.parseLong(url.substring(url.indexOf("updateId=") + 9));
        assertEquals(UrlService.getDomainContextUrl() + "?selfUpdateLogs=true&updateId=" + updateId, url);
        assertEquals("self", statusLog(updateId).getString("type"));
        assertTrue(QueryServiceHelper.exists("mc_operation_log",
                new QFilter[] {new QFilter("description", "=", "触发自升级成功，升级ID为" + updateId)}));
    }

    @Test
    void uploadServiceFetchesFilesIntoTheStore() throws Exception {
        Path store = Files.createTempDirectory("u9store");
        Path local = Files.writeString(Files.createTempDirectory("u9src").resolve("u9local.txt"), "local text");
        // The store directory comes from this system property; the finally block clears it and the
        // white list again.
        System.setProperty("mc.upload.path", store.toString());
        try {
            JSONObject fromHttp = ok(call("UploadService", "url", dmUrl + "u9bos.zip"));
            assertEquals("上传文件成功", fromHttp.getString("description"));
            // data is the path of the stored file, which holds the fetched bytes.
            assertEquals("zip bytes", Files.readString(Path.of(fromHttp.getString("data"))));
            // A file: URL is fetched too and stored under its own file name.
            assertEquals(store.resolve("u9local.txt").toString(), ok(call("UploadService", "url", local.toUri().toString())).getString("data"));
            refusedStarting(call("UploadService", "url", "ftp://127.0.0.1/a.zip"), "上传文件失败：");
            refusedStarting(call("UploadService", "url", dmUrl + "missing.zip"), "上传文件失败：");

            // The white list holds x.example and the package server's host, port and path.
            // "x.example.org" is still refused, and so is a local file once a list is set.
            System.setProperty("mc_resource_upload_white_list", "x.example," + dmUrl.substring("http://".length()));
            ok(call("UploadService", "url", dmUrl + "u9bos.zip"));
            refusedStarting(call("UploadService", "url", "http://x.example.org/a.zip"), "非可信url[http://x.example.org/a.zip]");
            refusedStarting(call("UploadService", "url", local.toUri().toString()), "非可信url[" + local.toUri() + "]禁止上传，请检查。");
        } finally {
            System.clearProperty("mc.upload.path");
            System.clearProperty("mc_resource_upload_white_list");
        }
    }
}
