/*
 * Tests EditDbCenterTemplateService, which adds, modifies and deletes database templates in
 * mc_datacenter_db_rule; each entry maps a database name to keys. edit builds the request from
 * number, operation and extra pairs. template and entries read the stored template back, and
 * entries resolves each key id to its number. The keys dtt_k1 and dtt_k2 are made once before the
 * tests.
 */
package kd.bos.mc.api;

import static kd.bos.mc.api.ApiTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DbCenterTemplateTest {

    @BeforeAll
    static void keys() throws Exception {
        for (String key : new String[]{"dtt_k1", "dtt_k2"}) {
            dbKey(key, key);
        }
    }

    private static JSONObject edit(String number, String operation, Object... pairs) throws Exception {
        Map<String, Object> map = params("number", number, "operation", operation);
        map.putAll(params(pairs));
        return call("EditDbCenterTemplateService", map);
    }

    private static DynamicObject template(String number) {
        return load("mc_datacenter_db_rule", "number", number);
    }

    /** dbname -> key numbers of the stored entries */
    private static Map<String, List<String>> entries(String number) {
        // Collectors.toMap throws on two entries with the same dbname, so this read also checks
        // that the database names are unique.
        return template(number).getDynamicObjectCollection("entryentity").stream().collect(Collectors.toMap(
                e -> e.getString("dbname"), e -> e.getDynamicObjectCollection("dbkey").stream().map(k -> BusinessDataServiceHelper
                        .loadSingle(k.get("fbaseDataId"), "mc_dbkey_entity").getString("number")).collect(Collectors.toList())));
    }

    @Test
    void addsModifiesAndDeletesATemplate() throws Exception {
        // dbinfo values are comma-separated key numbers; the space after the comma is accepted,
        // and both keys land in db1 in the given order.
        assertEquals("新增成功", edit("dtt_a", "new", "name", "A", "dbinfo", Map.of("db1", "dtt_k1, dtt_k2")).getString("description"));
        assertEquals(Map.of("db1", List.of("dtt_k1", "dtt_k2")), entries("dtt_a"));
        DynamicObject a = template("dtt_a");
        assertEquals("A", a.getString("name"));
        assertEquals("1", a.getString("enable"));
        // A template made without a parent is enabled and is not a leaf.
        assertFalse(a.getBoolean("isleaf"));
        // modify sets the keys of each named database: db1 now has only dtt_k2 and db2 is added.
        JSONObject modified = edit("dtt_a", "modify", "dbinfo", Map.of("db1", "dtt_k2", "db2", "dtt_k1"));
        assertEquals("修改成功", modified.getString("description"));
        assertEquals("dtt_a", modified.getString("data"));
        assertEquals(Map.of("db1", List.of("dtt_k2"), "db2", List.of("dtt_k1")), entries("dtt_a"));
        // delete with dbinfo removes just the named databases and ignores their values; without
        // dbinfo it removes the whole template.
        assertEquals("分库信息删除成功。", edit("dtt_a", "delete", "dbinfo", Map.of("db2", "")).getString("description"));
        assertEquals(Map.of("db1", List.of("dtt_k2")), entries("dtt_a"));
        assertEquals("删除模板成功", edit("dtt_a", "delete").getString("description"));
        assertNull(template("dtt_a"));
    }

    @Test
    void templateRules() throws Exception {
        Map<String, String> db = Map.of("db1", "dtt_k1");
        assertEquals(100, edit("dtt_b", "new", "name", "B", "dbinfo", db).getIntValue("errorcode"));
        assertEquals("该编码已存在", edit("dtt_b", "new", "name", "B", "dbinfo", db).getString("description"));
        // A new template without name and a modify without dbinfo get the same missing-parameter
        // refusal.
        assertEquals("必填参数值为空或未传。", edit("dtt_c", "new", "dbinfo", db).getString("description"));
        assertEquals("必填参数值为空或未传。", edit("dtt_b", "modify").getString("description"));
        // An unknown key refuses the whole template, and nothing is saved.
        assertEquals("有分库标识不存在", edit("dtt_c", "new", "name", "C", "dbinfo", Map.of("db1", "dtt_none")).getString("description"));
        assertNull(template("dtt_c"));
        // a child of a top-level template is a leaf; a child of a child is refused
        String parent = template("dtt_b").getString("id");
        // With a top-level parent, the template is stored at level 1 as a leaf.
        assertEquals(100, edit("dtt_c", "new", "name", "C", "parent", parent, "dbinfo", db).getIntValue("errorcode"));
        assertTrue(template("dtt_c").getBoolean("isleaf"));
        assertEquals(1, template("dtt_c").getInt("level"));
        assertEquals("父节点不存在，或父节点不能为二级子节点。", edit("dtt_d", "new", "name", "D", "parent",
                template("dtt_c").getString("id"), "dbinfo", db).getString("description"));
        assertEquals("模板编码不存在", edit("dtt_none", "modify", "dbinfo", db).getString("description"));
        assertEquals("模板编码不存在", edit("dtt_none", "delete").getString("description"));
        assertEquals("有数据库名不存在", edit("dtt_b", "delete", "dbinfo", Map.of("db9", "")).getString("description"));
        assertEquals("该操作不存在", edit("dtt_b", "copy").getString("description"));
        // dbinfo sent as a plain string rather than a map gets 601.
        assertEquals(601, edit("dtt_e", "new", "name", "E", "dbinfo", "db1").getIntValue("errorcode"));
    }
}
