/*
 * Tests the connection jobs against a live server set by mc.test.db.*: newConnection creates a
 * connection, which the server must accept, and DeleteDbConnectionService removes one. Each create
 * either saves a row in mc_dbconnection_entity or is refused with a description and leaves
 * nothing, which saved checks by name. All names start with dbc_, and each test uses its own
 * names.
 */
package kd.bos.mc.api;

import static kd.bos.mc.api.ApiTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.junit.jupiter.api.Test;

/**
 * Against the MariaDB server that README and .ci/run start; settings mc.test.db.* (host, port, user, password, name).
 */
class DbConnectionTest {

    private static JSONObject delete(long id) throws Exception {
        return call("DeleteDbConnectionService", Map.of("dbConnectionId", id));
    }

    private static boolean saved(String name) {
        return QueryServiceHelper.exists("mc_dbconnection_entity", new QFilter[]{new QFilter("name", "=", name)});
    }

    @Test
    void createsAConnectionThatAnswers() throws Exception {
        JSONObject answer = newConnection("dbc_ok");
        assertEquals(100, answer.getIntValue("errorcode"), answer.toJSONString());
        assertEquals("新增数据库连接信息成功", answer.getString("description"));
        JSONObject data = answer.getJSONObject("data");
        assertTrue(data.getLongValue("id") > 0);
        assertEquals("dbc_ok", data.getString("name"));
        // url joins host and port, and the type is reported as MySQL for the MariaDB server.
        assertEquals(DB_HOST + ":" + DB_PORT, data.getString("url"));
        assertEquals("MySQL", data.getString("db_type"));
        assertEquals(DB_NAME, data.getString("instancename"));
        assertEquals(DB_USER, data.getString("username"));
    }

    @Test
    void aWrongPasswordIsRefusedWithTheServersReason() throws Exception {
        // Extra pairs replace newConnection's values; here the password is wrong by one trailing
        // character.
        JSONObject answer = newConnection("dbc_wrong", "password", DB_PASSWORD + "x");
        assertEquals(601, answer.getIntValue("errorcode"));
        assertTrue(answer.getString("description").startsWith("连接失败:"), answer.getString("description"));
        // The server's own reason, Access denied, is passed on after the connection-failed prefix.
        assertTrue(answer.getString("description").contains("Access denied"), answer.getString("description"));
        assertFalse(saved("dbc_wrong"));
    }

    @Test
    void createRules() throws Exception {
        assertEquals(100, newConnection("dbc_dup").getIntValue("errorcode"));
        // A second create with the same name is refused.
        assertEquals("该名称已存在", newConnection("dbc_dup").getString("description"));
        // Passing null for a key leaves that field out, so each required field is checked on its
        // own.
        assertEquals("请填写实例名。", newConnection("dbc_r1", "instancename", null).getString("description"));
        // At least one of ip and urls must be given; if both are given, urls wins.
        assertEquals("ip与urls参数至少传入一个（若都传将以urls为准）", newConnection("dbc_r1", "ip", null).getString("description"));
        // Two addresses in urls count as a cluster, which this database type refuses, and so does
        // iscluster true.
        assertEquals("该数据库类型暂不支持配置集群模式",
                newConnection("dbc_r1", "ip", null, "urls", DB_HOST + ":" + DB_PORT + ",localhost:" + DB_PORT).getString("description"));
        assertEquals("该数据库类型暂不支持配置集群模式", newConnection("dbc_r1", "iscluster", true).getString("description"));
        assertEquals("数据库服务地址格式不正确，请检查。", newConnection("dbc_r1", "urls", DB_HOST + ":x").getString("description"));
        // An instance missing on the server is reported by name; none of the dbc_r1 attempts is
        // saved.
        assertEquals("连接失败:数据库实例[mc_none]不存在或无权访问。",
                newConnection("dbc_r1", "instancename", "mc_none").getString("description"));
        assertFalse(saved("dbc_r1"));
        // the address from urls alone, the ip and port taken from it
        assertEquals(100, newConnection("dbc_urls", "ip", null, "port", null, "urls", DB_HOST + ":" + DB_PORT).getIntValue("errorcode"));
        DynamicObject row = QueryServiceHelper.queryOne("mc_dbconnection_entity", "ip,port",
                new QFilter[]{new QFilter("name", "=", "dbc_urls")});
        assertEquals(DB_HOST, row.getString("ip"));
        assertEquals(DB_PORT, row.getInt("port"));
    }

    @Test
    void deletesAnUnusedConnection() throws Exception {
        long id = newConnection("dbc_del").getJSONObject("data").getLongValue("id");
        JSONObject answer = delete(id);
        assertEquals(100, answer.getIntValue("errorcode"), answer.toJSONString());
        assertFalse(saved("dbc_del"));
        // Deleting the same id again finds no row.
        assertEquals("该编号[" + id + "]的数据库信息不存在。", delete(id).getString("description"));
    }

    @Test
    void aConnectionUsedByADataCenterIsKept() throws Exception {
        long id = newConnection("dbc_used").getJSONObject("data").getLongValue("id");
        // Any database row whose dbsource is the connection id blocks the delete; 4711 need not be
        // a real data center.
        save("mc_datacenter_db_entity", "datacenterid", 4711L, "dbinstance", DB_NAME, "dbsource", id);
        assertEquals("数据库[dbc_used]已经被使用，无法删除", delete(id).getString("description"));
        assertTrue(saved("dbc_used"));
    }
}
