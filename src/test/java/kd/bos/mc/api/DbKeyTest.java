/*
 * Tests EditDbKeyService on keys in mc_dbkey_entity: add, rename and delete, plus its checks on
 * format, length, existence and use by data-center databases. edit sends key, name and operation,
 * and row reads the stored key back, null once deleted.
 */
package kd.bos.mc.api;

import static kd.bos.mc.api.ApiTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONObject;


import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.junit.jupiter.api.Test;

class DbKeyTest {

    private static JSONObject edit(String key, String name, String operation) throws Exception {
        return call("EditDbKeyService", "key", key, "name", name, "operation", operation);
    }

    private static DynamicObject row(String key) {
        return QueryServiceHelper.queryOne("mc_dbkey_entity", "id,name,status,enable",
                new QFilter[]{new QFilter("number", "=", key)});
    }

    @Test
    void addsRenamesAndDeletesAKey() throws Exception {
        // A null operation adds the key as new does, and the key is stored with status C.
        assertEquals(100, edit("dbk_a1", "Key A", null).getIntValue("errorcode"));
        assertEquals("Key A", row("dbk_a1").getString("name"));
        assertEquals("C", row("dbk_a1").getString("status"));
        assertEquals(100, edit("dbk_a1", "Key A2", "modify").getIntValue("errorcode"));
        assertEquals("Key A2", row("dbk_a1").getString("name"));
        // A name is passed on delete as well.
        assertEquals(100, edit("dbk_a1", "-", "delete").getIntValue("errorcode"));
        assertEquals(null, row("dbk_a1"));
    }

    @Test
    void keyRules() throws Exception {
        assertEquals(100, edit("dbk_b1", "Key B", "new").getIntValue("errorcode"));
        assertEquals("分库标识[dbk_b1]已存在", edit("dbk_b1", "again", "new").getString("description"));
        String format = "分库标识只能由数字，字母(Aa-Zz)，_（下划线），.（英文句号）和$组成,且不能以数字开头。";
        // The key starts with a digit, so the format rule refuses it.
        assertEquals(format, edit("1dbk", "n", null).getString("description"));
        String tooLong = "分库标识长度不能超过30，名称长度不能超过100";
        // dbk_ plus 27 x is 31 characters, one over the limit of 30; a name of 101 characters is
        // one over the limit of 100.
        assertEquals(tooLong, edit("dbk_" + "x".repeat(27), "n", null).getString("description"));
        assertEquals(tooLong, edit("dbk_b2", "n".repeat(101), null).getString("description"));
        assertEquals(null, row("dbk_b2"));
        assertEquals("分库标识[dbk_none]不存在", edit("dbk_none", "n", "modify").getString("description"));
        assertEquals("分库标识[dbk_none]不存在", edit("dbk_none", "n", "delete").getString("description"));
        assertEquals("操作[rename]不存在", edit("dbk_b1", "n", "rename").getString("description"));
    }

    @Test
    void aKeyListedWithOthersInADataCenterDatabaseIsKept() throws Exception {
        for (String key : new String[] {"dbk_c1", "dbk_c2", "dbk_c3"}) {
            assertEquals(100, edit(key, "Key C", null).getIntValue("errorcode"));
        }
        String c1 = row("dbk_c1").getString("id");
        String c2 = row("dbk_c2").getString("id");
        String c3 = row("dbk_c3").getString("id");
        // db_split holds comma-separated key ids; c1 and c2 appear as whole items.
        save("mc_datacenter_db_entity", "datacenterid", 4712L, "db_split", c1 + "," + c2);
        // c3 stands only inside other ids
        save("mc_datacenter_db_entity", "datacenterid", 4713L, "db_split", "9" + c3 + ",1" + c3 + "9");
        for (String key : new String[] {"dbk_c1", "dbk_c2"}) {
            // Rename and delete are both refused, naming data center 4712, and the stored name
            // stays unchanged.
            assertEquals("存在数据中心[4712]已关联该标识，不可修改", edit(key, "n", "modify").getString("description"));
            assertEquals("存在数据中心[4712]已关联该标识，不可删除", edit(key, "n", "delete").getString("description"));
            assertEquals("Key C", row(key).getString("name"));
        }
        // c3 only occurs inside longer numbers, so the use check matches whole ids and this delete
        // goes through.
        assertEquals(100, edit("dbk_c3", "-", "delete").getIntValue("errorcode"));
    }
}
