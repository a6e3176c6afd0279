package kd.bos.mc.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.junit.jupiter.api.Test;

/**
 * Against the MariaDB server that README and .ci/run start; settings mc.test.db.* (host, port, user, password, name).
 */
class DbConnectionTest {

    private static final String HOST = System.getProperty("mc.test.db.host", "127.0.0.1");
    private static final int PORT = Integer.getInteger("mc.test.db.port", 3306);
    private static final String USER = System.getProperty("mc.test.db.user", "mctest");
    private static final String PASSWORD = System.getProperty("mc.test.db.password", "mctest");
    private static final String DB = System.getProperty("mc.test.db.name", "mctest");

    /** A valid request for a connection named name; pairs override it (a null value leaves the parameter out). */
    private static JSONObject create(String name, Object... pairs) throws Exception {
        Map<String, Object> map = new HashMap<>(Map.of("name", name, "type", "MySQL", "ip", HOST, "port", PORT,
                "username", USER, "password", PASSWORD, "instancename", DB));
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        map.values().removeIf(v -> v == null);
        return ApiTestSupport.call("CreateDbConnectionService", map);
    }

    private static JSONObject delete(long id) throws Exception {
        return ApiTestSupport.call("DeleteDbConnectionService", Map.of("dbConnectionId", id));
    }

    private static boolean saved(String name) {
        return QueryServiceHelper.exists("mc_dbconnection_entity", new QFilter[]{new QFilter("name", "=", name)});
    }

    @Test
    void createsAConnectionThatAnswers() throws Exception {
        JSONObject answer = create("dbc_ok");
        assertEquals(100, answer.getIntValue("errorcode"), answer.toJSONString());
        assertEquals("新增数据库连接信息成功", answer.getString("description"));
        JSONObject data = answer.getJSONObject("data");
        assertTrue(data.getLongValue("id") > 0);
        assertEquals("dbc_ok", data.getString("name"));
        assertEquals(HOST + ":" + PORT, data.getString("url"));
        assertEquals("MySQL", data.getString("db_type"));
        assertEquals(DB, data.getString("instancename"));
        assertEquals(USER, data.getString("username"));
    }

    @Test
    void aWrongPasswordIsRefusedWithTheServersReason() throws Exception {
        JSONObject answer = create("dbc_wrong", "password", PASSWORD + "x");
        assertEquals(601, answer.getIntValue("errorcode"));
        assertTrue(answer.getString("description").startsWith("连接失败:"), answer.getString("description"));
        assertTrue(answer.getString("description").contains("Access denied"), answer.getString("description"));
        assertFalse(saved("dbc_wrong"));
    }

    @Test
    void createRules() throws Exception {
        assertEquals(100, create("dbc_dup").getIntValue("errorcode"));
        assertEquals("该名称已存在", create("dbc_dup").getString("description"));
        assertEquals("请填写实例名。", create("dbc_r1", "instancename", null).getString("description"));
        assertEquals("ip与urls参数至少传入一个（若都传将以urls为准）", create("dbc_r1", "ip", null).getString("description"));
        assertEquals("该数据库类型暂不支持配置集群模式",
                create("dbc_r1", "ip", null, "urls", HOST + ":" + PORT + ",localhost:" + PORT).getString("description"));
        assertEquals("该数据库类型暂不支持配置集群模式", create("dbc_r1", "iscluster", true).getString("description"));
        assertEquals("数据库服务地址格式不正确，请检查。", create("dbc_r1", "urls", HOST + ":x").getString("description"));
        assertEquals("连接失败:数据库实例[mc_none]不存在或无权访问。",
                create("dbc_r1", "instancename", "mc_none").getString("description"));
        assertFalse(saved("dbc_r1"));
        // the address from urls alone, the ip and port taken from it
        assertEquals(100, create("dbc_urls", "ip", null, "port", null, "urls", HOST + ":" + PORT).getIntValue("errorcode"));
        DynamicObject row = QueryServiceHelper.queryOne("mc_dbconnection_entity", "ip,port",
                new QFilter[]{new QFilter("name", "=", "dbc_urls")});
        assertEquals(HOST, row.getString("ip"));
        assertEquals(PORT, row.getInt("port"));
    }

    @Test
    void deletesAnUnusedConnection() throws Exception {
        long id = create("dbc_del").getJSONObject("data").getLongValue("id");
        JSONObject answer = delete(id);
        assertEquals(100, answer.getIntValue("errorcode"), answer.toJSONString());
        assertFalse(saved("dbc_del"));
        assertEquals("该编号[" + id + "]的数据库信息不存在。", delete(id).getString("description"));
    }

    @Test
    void aConnectionUsedByADataCenterIsKept() throws Exception {
        long id = create("dbc_used").getJSONObject("data").getLongValue("id");
        DynamicObject db = BusinessDataServiceHelper.newDynamicObject("mc_datacenter_db_entity");
        db.set("datacenterid", 4711L);
        db.set("dbinstance", DB);
        db.set("dbsource", id);
        SaveServiceHelper.save(new DynamicObject[]{db});
        assertEquals("数据库[dbc_used]已经被使用，无法删除", delete(id).getString("description"));
        assertTrue(saved("dbc_used"));
    }
}
