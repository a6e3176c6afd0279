/*
 * Runs the console's cluster services through ApiTestSupport's call helper, checks each answer
 * with ok or refused, and reads the stored entities back with load to confirm what changed. Each
 * test makes its own machines, clusters and common config items numbered "c3…", so the tests share
 * one store without touching each other's rows. Order inside a test matters: a cluster must exist
 * before its configuration is edited, and a machine a cluster refers to cannot be deleted. System
 * properties read by the SSH server are set only around their use and cleared in finally blocks.
 */
package kd.bos.mc.api;

import static kd.bos.mc.api.ApiTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.encrypt.Encrypters;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.StandInCluster;
import kd.bos.standin.StandInSsh;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import org.junit.jupiter.api.Test;

/**
 * Machines, clusters, cluster configuration and console settings, on the stand-in cluster. Numbers start with "c3".
 */
class ClusterJobsTest {

    /**
     * Entity that holds clusters; the tests look clusters up by "number", or by "id" once a soft
     * delete has renamed them.
     */
    private static final String ENV = "mc_environment_entity";

    /**
     * Maps each config entry of the cluster to its common item's number; String.valueOf keeps a
     * null value from reaching Collectors.toMap, which rejects null values and also throws if two
     * entries share an item number.
     */
    private static Map<String, String> entries(String clusterNumber) {
        return load(ENV, "number", clusterNumber).getDynamicObjectCollection("entryentity").stream().collect(Collectors.toMap(
                e -> e.getDynamicObject("confproperty").getString("number"), e -> String.valueOf(e.getString("value"))));
    }

    /** A common config item, made through the store (no job makes them). */
    private static void commonItem(String number, boolean mustInherit, boolean encrypt) {
        // inheritnature "1" makes the item one that every new cluster receives: editEnvConf shows
        // c3.e1 already holding "c3.e1-default" right after newCluster. isencrypt makes
        // EditEnvConf store the item's value encrypted.
        save("common_conf_entity", "number", number, "name", number, "value", number + "-default",
                "inheritnature", mustInherit ? "1" : "0", "isleaf", true, "isencrypt", encrypt);
    }

    /**
     * Follows one machine through create, duplicate name, failed login, edit, a switch to key-file
     * login, and delete while a cluster refers to it.
     */
    @Test
    void editMachineService() throws Exception {
        String password = cluster().getSshPassword();
        ok(newMachine("c3m1", password));
        // The log row is found by its exact description text, so a change to the logged message
        // breaks this lookup.
        DynamicObject log = load("mc_operation_log", "description", "调用接口新增机器信息[c3m1]成功");
        assertEquals("mc_machine_entity", log.getString("entitynumber"));
        refused(newMachine("c3m1", password), "名称[c3m1]已存在");
        // A wrong password fails the SSH login, and the service answers with error code 601
        // without saving the machine, which the next line confirms.
        assertEquals(601, newMachine("c3m2", "wrong").getIntValue("errorcode"));
        assertFalse(QueryServiceHelper.exists("mc_machine_entity", new QFilter[] {new QFilter("name", "=", "c3m2")}));
        ok(call("EditMachineService", "name", "c3m1", "operation", "modify", "username", cluster().getSshUser()));
        JSONObject badLogin = call("EditMachineService", "name", "c3m1", "operation", "modify", "password", "wrong");
        assertTrue(badLogin.getString("description").startsWith("Auth fail"), badLogin.toJSONString());
        // The private key is written out as text and sent through Encrypters.encode, the same form
        // keyMachine uses.
        ByteArrayOutputStream key = new ByteArrayOutputStream();
        KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048).writePrivateKey(key);
        ok(call("EditMachineService", "name", "c3m1", "operation", "modify", "keyFile", Encrypters.encode(key.toString())));
        DynamicObject machine = load("mc_machine_entity", "name", "c3m1");
        assertTrue(machine.getBoolean("usekeyfile"));
        // keyfile holds the public key in OpenSSH "ssh-rsa " form, while privatekey_tag keeps the
        // encoded private key text, which decodes back to exactly what was sent.
        assertTrue(machine.getString("keyfile").startsWith("ssh-rsa "), machine.getString("keyfile"));
        assertEquals(key.toString(), Encrypters.decode(machine.getString("privatekey_tag")));

        // Naming c3m1 as the cluster's appstore machine creates the reference that makes the
        // delete below fail.
        ok(newCluster("c3m", "appstoreMachine", "c3m1"));
        refused(call("EditMachineService", "name", "c3m1", "operation", "delete"), "机器[c3m1]已存在引用");
        // c3m3 has no references, so the first delete succeeds and a second one finds nothing.
        ok(newMachine("c3m3", password));
        ok(call("EditMachineService", "name", "c3m3", "operation", "delete"));
        refused(call("EditMachineService", "name", "c3m3", "operation", "delete"), "机器[c3m3]不存在");
        refused(call("EditMachineService", "name", "c3m1", "operation", "copy"), "不合法的操作类型，请检查参数");
    }

    /** EditMachineService: a new machine at the SSH machine with only the key file of the key pair. */
    private static JSONObject keyMachine(String name, StandInSsh ssh, KeyPair key) throws Exception {
        // Only the private key text is sent, and no password, so the machine can be saved only if
        // the server accepts that key on its own.
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        key.writePrivateKey(text);
        return call("EditMachineService", "name", name, "ip", StandInCluster.HOST, "port", String.valueOf(ssh.getPort()),
                "username", ssh.getUser(), "keyFile", Encrypters.encode(text.toString()));
    }

    /**
     * Only the public key of the listed pair goes into the authorized-keys file the SSH server is
     * pointed at, so c3k1 logs in and c3k2, which has a fresh pair, fails with "Auth fail".
     */
    @Test
    void machineWithAKeyFileAlone() throws Exception {
        KeyPair listed = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
        Path authorizedKeys = Files.createTempFile("c3keys", "");
        listed.writePublicKey(authorizedKeys.toString(), "c3");
        // Set before the server is opened and cleared in finally, so later tests never see this
        // temporary file.
        System.setProperty("mc.standin.ssh.authorized-keys", authorizedKeys.toString());
        // keyMachine reads the port back through getPort instead of using a fixed number.
        try (StandInSsh ssh = new StandInSsh(0)) {
            ok(keyMachine("c3k1", ssh, listed));
            JSONObject other = keyMachine("c3k2", ssh, KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048));
            assertTrue(other.getString("description").startsWith("Auth fail"), other.toJSONString());
        } finally {
            System.clearProperty("mc.standin.ssh.authorized-keys");
            Files.delete(authorizedKeys);
        }
    }

    @Test
    void machineAddressRules() throws Exception {
        ok(newMachine("c3r1", cluster().getSshPassword()));
        // Each pair breaks one rule: an octet of 300, port 0, port 65536 (outside 1 to 65535), and
        // a non-numeric port. On create, every case gets the same combined ip-or-port message.
        for (String[] address : new String[][] {{"300.1.1.1", "22"}, {"127.0.0.1", "0"},
            {"127.0.0.1", "65536"}, {"127.0.0.1", "2a"}}) {
            refused(call("EditMachineService", "name", "c3r2", "ip", address[0], "port", address[1], "username", "u",
                    "password", "p"), "ip或端口格式不正确");
        }
        // On modify, ip and port are checked one at a time and each gets its own message: "1.2.3"
        // has only three parts, and 70000 is above 65535.
        refused(call("EditMachineService", "name", "c3r1", "operation", "modify", "ip", "1.2.3"), "ip格式不正确");
        refused(call("EditMachineService", "name", "c3r1", "operation", "modify", "port", "70000"), "端口格式不正确");
        // A missing username has its own message, while a missing password falls under the generic
        // required-parameter message.
        refused(call("EditMachineService", "name", "c3r2", "ip", "127.0.0.1", "port", "22", "password", "p"),
                "请检查参数，机器用户名不能为空。");
        refused(call("EditMachineService", "name", "c3r2", "ip", "127.0.0.1", "port", "22", "username", "u"), "必填参数值为空或未传。");
    }

    @Test
    void editCluster() throws Exception {
        ok(newCluster("c3c1"));
        DynamicObject created = load(ENV, "number", "c3c1");
        // With no zkUrl or type given, the cluster takes the ZooKeeper URL of cluster(), root path
        // "/" and env type "test".
        assertEquals(cluster().getZkUrl(), created.getString("zkurl"));
        assertEquals("/", created.getString("zkrootpath"));
        assertEquals("test", created.getString("envtype"));
        refused(newCluster("c3c1"), "集群名称或编码已经存在");
        refused(newCluster("c3c2", "type", "qa"), "传入的集群类型qa不存在");
        // A bare call without newCluster's filled-in parameters is missing required values.
        refused(call("EditCluster", "clusterNumber", "c3c2", "operation", "new"), "有必填参数为空或没传");

        ok(newCluster("c3c3", "appstorePath", "/c3store"));
        assertEquals("/c3store", load(ENV, "number", "c3c3").getString("path"));
        // "/" followed by 200 characters makes a 201-character path, which is refused; the
        // 7-character "/c3store" above is stored.
        refused(newCluster("c3c4", "appstorePath", "/" + "p".repeat(200)), "appstorePath长度超过限制");

        ok(newCluster("c3c2"));
        // Renaming c3c1 to "c3c1 renamed" is what makes the same rename of c3c2 fail below.
        ok(call("EditCluster", "clusterNumber", "c3c1", "operation", "modify", "clusterName", "c3c1 renamed", "zkPath", "/c3"));
        assertEquals("/c3", load(ENV, "number", "c3c1").getString("zkrootpath"));
        refused(call("EditCluster", "clusterNumber", "c3c2", "operation", "modify", "clusterName", "c3c1 renamed"),
                "集群名称[c3c1 renamed]已存在");
        refused(call("EditCluster", "clusterNumber", "c3none", "operation", "modify"), "集群[c3none]不存在");
        refused(call("EditCluster", "clusterNumber", "c3c1", "operation", "copy"), "操作类型不存在");

        // An upgrade status row for the cluster's id with stat RUNNING blocks the delete; once
        // statuslog says SUCCESS, the delete goes through.
        DynamicObject run = save("mc_upgrade_status", "envid", created.getLong("id"), "statuslog", "{\"stat\":\"RUNNING\"}");
        refused(call("EditCluster", "clusterNumber", "c3c1", "operation", "delete"), "当前集群正在升级，不能删除");
        set(run, "statuslog", "{\"stat\":\"SUCCESS\"}");
        ok(call("EditCluster", "clusterNumber", "c3c1", "operation", "delete"));
        // Delete keeps the row: enable becomes "0", and six digits are appended to both number and
        // name, which frees "c3c1" for the new cluster at the end.
        DynamicObject deleted = load(ENV, "id", created.getLong("id"));
        assertEquals("0", deleted.getString("enable"));
        assertTrue(deleted.getString("number").matches("c3c1\\d{6}"), deleted.getString("number"));
        assertTrue(deleted.getString("name").matches("c3c1 renamed\\d{6}"), deleted.getString("name"));
        ok(newCluster("c3c1"));
    }

    @Test
    void softDeleteKeepsTheNumberWithinSixtyCharacters() throws Exception {
        String number = "c3" + "x".repeat(58);
        ok(newCluster(number));
        long id = load(ENV, "number", number).getLong("id");
        ok(call("EditCluster", "clusterNumber", number, "operation", "delete"));
        String renamed = load(ENV, "id", id).getString("number");
        assertEquals(60, renamed.length());
        assertTrue(renamed.matches("c3x{52}\\d{6}"), renamed);
    }

    @Test
    void copyCluster() throws Exception {
        commonItem("c3.p1", true, false);
        ok(newCluster("c3p1"));
        ok(call("EditAdvanceConf", "clusterNumber", "c3p1", "operation", "new", "config", Map.of("c3adv", "1")));
        ok(call("CopyCluster", "oldClusterNumber", "c3p1", "clusterNumber", "c3p2", "clusterName", "c3p2 name"));
        DynamicObject copy = load(ENV, "number", "c3p2");
        assertEquals(copy.getLong("id"), copy.getLong("masterid"));
        assertEquals("1", copy.getString("enable"));
        assertEquals(cluster().getZkUrl(), copy.getString("zkurl"));
        assertEquals("c3.p1-default", entries("c3p2").get("c3.p1"));
        assertEquals("1", copy.getDynamicObjectCollection("advanceconfig").get(0).getString("advancevalue"));

        // Only the number is new here; the name "c3p2 name" is already taken by the first copy,
        // and the service answers with error code 602.
        JSONObject again = call("CopyCluster", "oldClusterNumber", "c3p1", "clusterNumber", "c3p3", "clusterName", "c3p2 name");
        assertEquals(602, again.getIntValue("errorcode"));
        refused(call("CopyCluster", "oldClusterNumber", "c3none", "clusterNumber", "c3p3", "clusterName", "c3p3"),
                "数据[oldClusterNumber=c3none]在实体[mc_environment_entity]中不存在");
    }

    @Test
    void editEnvConf() throws Exception {
        commonItem("c3.e1", true, false);
        commonItem("c3.e2", false, true);
        ok(newCluster("c3e1"));
        assertEquals("c3.e1-default", entries("c3e1").get("c3.e1"));

        JSONObject added = ok(call("EditEnvConf", "clusterNumber", "c3e1", "operation", "new", "config", Map.of("c3.e2", "s3cret")));
        assertEquals("调用接口新增集群配置[c3.e2]成功", added.getString("data"));
        assertEquals("s3cret", Encrypters.decode(entries("c3e1").get("c3.e2")));
        assertTrue(Encrypters.isEncrypted(entries("c3e1").get("c3.e2")));
        // The value is passed as the number 8080 and stored as the text "8080".
        ok(call("EditEnvConf", "clusterNumber", "c3e1", "operation", "modify", "config", Map.of("c3.e1", 8080)));
        assertEquals("8080", entries("c3e1").get("c3.e1"));
        // Delete works by key; the value "x" is ignored.
        ok(call("EditEnvConf", "clusterNumber", "c3e1", "operation", "delete", "config", Map.of("c3.e2", "x")));
        assertFalse(entries("c3e1").containsKey("c3.e2"));
    }

    @Test
    void envConfEntryRules() throws Exception {
        commonItem("c3.f1", true, false);
        commonItem("c3.f2", false, false);
        ok(newCluster("c3f1"));
        String conf = "EditEnvConf";
        refused(call(conf, "clusterNumber", "c3f1", "operation", "new", "config", Map.of("c3.f9", "1")), "部分配置项[c3.f9]在公共配置项中不存在");
        JSONObject existing = ok(call(conf, "clusterNumber", "c3f1", "operation", "new", "config", Map.of("c3.f1", "v3")));
        assertEquals("调用接口新增集群无新增项", existing.getString("data"));
        assertEquals("c3.f1-default", entries("c3f1").get("c3.f1"));
        refused(call(conf, "clusterNumber", "c3f1", "operation", "modify", "config", Map.of("c3.f9", "1")), "部分配置项[c3.f9]在公共配置项中不存在");
        refused(call(conf, "clusterNumber", "c3f1", "operation", "modify", "config", Map.of("c3.f2", "1")), "部分配置项[c3.f2]在集群配置中不存在");
        refused(call(conf, "clusterNumber", "c3f1", "operation", "delete", "config", Map.of("c3.f2", "1")), "部分配置项[c3.f2]在集群配置中不存在");
        refused(call(conf, "clusterNumber", "c3f1", "operation", "new", "config", Map.of()), "集群配置信息不能为空");
        refused(call(conf, "clusterNumber", "c3none", "operation", "new", "config", Map.of("c3.f2", "1")), "未查询到【c3none】集群配置信息，请检查。");
        refused(call(conf, "clusterNumber", "c3f1", "operation", "copy", "config", Map.of("c3.f2", "1")), "不合法的操作类型，请检查参数");

        // After an add, the entries' seq values must run 1, 2, 3 and so on in order, with no gaps.
        ok(call(conf, "clusterNumber", "c3f1", "operation", "new", "config", Map.of("c3.f2", "2")));
        List<Integer> seqs = load(ENV, "number", "c3f1").getDynamicObjectCollection("entryentity").stream()
                .map(e -> e.getInt("seq")).collect(Collectors.toList());
        for (int i = 0; i < seqs.size(); i++) {
            assertEquals(i + 1, seqs.get(i));
        }
        // a busy cluster is answered through success() and nothing changes
        try (DLock lock = DLock.create("environment_save_" + load(ENV, "number", "c3f1").getPkValue())) {
            assertTrue(lock.tryLock());
            JSONObject busy = ok(call(conf, "clusterNumber", "c3f1", "operation", "modify", "config", Map.of("c3.f2", "3")));
            assertEquals("当前存在用户正在编辑该集群，请稍后重试", busy.getString("data"));
        }
        assertEquals("2", entries("c3f1").get("c3.f2"));
    }

    @Test
    void editAdvanceConf() throws Exception {
        ok(newCluster("c3a1"));
        String adv = "EditAdvanceConf";
        JSONObject all = ok(call(adv, "clusterNumber", "c3a1", "operation", "new", "config", Map.of("k1", "v1", "k2", "v2")));
        assertEquals("所有配置新增成功", all.getString("description"));
        assertEquals("v2", all.getJSONObject("data").getJSONObject("新增成功的配置项").getString("k2"));
        assertEquals("部分配置新增成功", ok(call(adv, "clusterNumber", "c3a1", "operation", "new", "config", Map.of("k1", "v1", "k3", "v3")))
                .getString("description"));
        JSONObject none = ok(call(adv, "clusterNumber", "c3a1", "operation", "new", "config", Map.of("k1", "v1")));
        assertEquals("集群中已存在所有配置项", none.getString("description"));
        assertNull(none.get("data"));
        JSONObject modified = ok(call(adv, "clusterNumber", "c3a1", "operation", "modify", "config", Map.of("k1", "v9", "kx", "1")));
        assertEquals("1", modified.getJSONObject("data").getJSONObject("未找到的配置项").getString("kx"));
        refused(call(adv, "clusterNumber", "c3a1", "operation", "modify", "config", Map.of("kx", "1")), "集群中未找到需要修改的配置项");
        assertEquals("全部配置删除成功", ok(call(adv, "clusterNumber", "c3a1", "operation", "delete", "config", Map.of("k2", "")))
                .getString("description"));
        refused(call(adv, "clusterNumber", "c3a1", "operation", "delete", "config", Map.of("kx", "")), "集群中未找到需要删除的配置项");
        // The final state follows the calls above: k1 was changed to v9, k2 was deleted, k3 was
        // added by the partial add, and kx was never stored.
        Map<String, String> stored = load(ENV, "number", "c3a1").getDynamicObjectCollection("advanceconfig").stream()
                .collect(Collectors.toMap(c -> c.getString("advancekey"), c -> c.getString("advancevalue")));
        assertEquals(Map.of("k1", "v9", "k3", "v3"), stored);

        // A key or value made of a single space counts as empty, and a 101-character value is
        // refused with the value itself in the message.
        refused(call(adv, "clusterNumber", "c3a1", "operation", "new", "config", Map.of(" ", "v")), "存在配置项key为空");
        refused(call(adv, "clusterNumber", "c3a1", "operation", "new", "config", Map.of("k", " ")), "存在配置项value为空");
        refused(call(adv, "clusterNumber", "c3a1", "operation", "modify", "config", Map.of("k", "v".repeat(101))),
                "配置项value长度超过限制：" + "v".repeat(101));
        refused(call(adv, "clusterNumber", "c3a1", "operation", "new"), "配置项参数为空");
        refused(call(adv, "clusterNumber", "c3a1", "operation", "copy", "config", Map.of("k", "v")), "操作类型[copy]不存在");
    }

    @Test
    void editMcSelfConf() throws Exception {
        JSONObject answer = ok(call("EditMCSelfConf", "mcServiceUrl", "http://127.0.0.1:8080/ierp/", "attachmentUrl", "http://files/"));
        assertEquals("调用接口修改自身配置成功！", answer.getString("data"));
        assertEquals("http://127.0.0.1:8080/ierp/", load("mc_selfconf_entity", "key", "mcserviceurl").getString("value"));
        assertEquals("http://files/", load("mc_selfconf_entity", "key", "attachmenturl").getString("value"));
        assertEquals("http://127.0.0.1:8080/ierp/", load("common_conf_entity", "number", "mc.server.url").getString("value"));
        refused(call("EditMCSelfConf"), "未读取到待更新配置，请检查参数。");
    }

    @Test
    void getEnvListDetailInfoService() throws Exception {
        ok(newCluster("c3l1"));
        JSONArray one = ok(call("GetEnvListDetailInfoService", "clusterNumber", "c3l1")).getJSONArray("data");
        assertEquals(1, one.size());
        assertEquals("c3l1 name", one.getJSONObject(0).getString("clusterName"));
        assertEquals(cluster().getZkUrl(), one.getJSONObject(0).getString("zkUrl"));
        JSONArray all = ok(call("GetEnvListDetailInfoService")).getJSONArray("data");
        assertTrue(all.stream().anyMatch(e -> "c3l1".equals(((JSONObject) e).getString("clusterNumber"))));
        refused(call("GetEnvListDetailInfoService", "clusterNumber", "c3none"),
                "数据[clusterNumber=c3none]在实体[mc_environment_entity]中不存在");
    }

    @Test
    void getMcInfoService() throws Exception {
        ok(newCluster("c3i1"));
        for (String tenant : new String[] {"c3t1", "c3t2"}) {
            // Tenants are tied to the cluster through the cluster field of mc_tenants, and the
            // info item lists their numbers in this same order.
            save("mc_tenants", "billno", tenant, "cluster", load(ENV, "number", "c3i1"));
        }
        JSONArray info = ok(call("GetMcInfoService")).getJSONArray("data");
        JSONObject item = info.stream().map(o -> (JSONObject) o).filter(o -> "c3i1".equals(o.getString("clusterNumber")))
                .findFirst().orElseThrow();
        assertEquals(cluster().getZkUrl(), item.getString("zkUrl"));
        assertEquals(List.of("c3t1", "c3t2"), item.getJSONArray("tenantNumber").toJavaList(String.class));
    }

    @Test
    void releaseClusterService() throws Exception {
        commonItem("c3.s1", false, false);
        ok(newCluster("c3s1", "zkPath", "/c3"));
        ok(call("EditEnvConf", "clusterNumber", "c3s1", "operation", "new", "config", Map.of("c3.s1", "one")));
        ok(call("EditAdvanceConf", "clusterNumber", "c3s1", "operation", "new", "config", Map.of("c3adv", "two")));
        JSONObject answer = ok(call("ReleaseClusterService", "clusterName", "c3s1"));
        assertEquals("发布成功", answer.getString("description"));
        assertEquals("/c3/c3s1/", answer.getJSONObject("data").getString("path"));
        assertEquals("one", answer.getJSONObject("data").getJSONObject("configs").getString("c3.s1"));

        // The zk helper takes a function that returns a value, so the checks end with return null.
        zk(zk -> {
            assertEquals("one", text(zk, "/c3/c3s1/c3.s1"));
            assertEquals("two", text(zk, "/c3/c3s1/c3adv"));
            return null;
        });
        // Release also accepts the cluster's id; a call with neither name nor id is refused.
        ok(call("ReleaseClusterService", "clusterId", load(ENV, "number", "c3s1").getLong("id")));
        refused(call("ReleaseClusterService"), "请提供envNumber或envId");
    }
}
