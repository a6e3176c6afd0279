/*
 * Checks McApiService.beforeCustomService directly, without HTTP: check puts a RequestContext with
 * the given login IP and user id on the thread, runs the checks, and returns null when they pass
 * or the error message otherwise. Params declares one field per kind of @McApiParam rule and
 * conversion, AdminOnly needs an admin user, and GetUpgradeStatus carries no annotation. The
 * system properties mc.api.auth, mc.api.address and mc.admin.users switch rules on, and clear
 * removes them after each test so that no test sees another's settings.
 */
package kd.bos.mc.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class McApiServiceTest {

    /**
     * Every parameter except name is optional, so named() alone passes; each other field tests one
     * rule: length, regex with its message, numeric, boolean, list and JSON conversions, and an
     * env value that must match a cluster number.
     */
    @McApiAuth(type = 5)
    public static class Params extends McApiService {
        @McApiParam
        public String name;
        @McApiParam(notNull = false, length = 3)
        public String code;
        @McApiParam(notNull = false, regex = "[a-z]+", regexMsg = "只能小写")
        public String word;
        @McApiParam(notNull = false)
        public long count;
        @McApiParam(notNull = false)
        public Integer size;
        @McApiParam(notNull = false)
        public boolean flag;
        @McApiParam(notNull = false)
        public List<String> items;
        @McApiParam(notNull = false)
        public List<Map<String, Object>> rows;
        @McApiParam(notNull = false)
        public JSONObject conf;
        @McApiParam(name = "env", notNull = false)
        @McApiOrm(entity = "mc_environment_entity", field = "number")
        public String envNumber;
    }

    @McApiAuth(type = 2)
    public static class AdminOnly extends McApiService {
    }

    public static class GetUpgradeStatus extends McApiService {
    }

    @AfterEach
    void clear() {
        System.clearProperty("mc.api.auth");
        System.clearProperty("mc.api.address");
        System.clearProperty("mc.admin.users");
    }

    /**
     * Sets the context that the checks read the login IP and current user from.
     */
    private static String check(McApiService api, String ip, long user, Map<String, Object> params) {
        RequestContext rc = new RequestContext();
        rc.setLoginIP(ip);
        rc.setCurrUserId(user);
        RequestContext.set(rc);
        return api.beforeCustomService(params) ? null : api.getErrorMessage();
    }

    /**
     * Starts from name "n" so the required parameter is present, then adds or overrides pairs; for
     * example, named("name", "") replaces it with an empty value.
     */
    private static Map<String, Object> named(Object... pairs) {
        Map<String, Object> map = ApiTestSupport.params("name", "n");
        map.putAll(ApiTestSupport.params(pairs));
        return map;
    }

    @Test
    void userRules() {
        // Without mc.api.auth any user passes; with it, user -101101 gets one refusal and user 42
        // another.
        assertEquals(null, check(new Params(), "127.0.0.1", 0L, named()));
        System.setProperty("mc.api.auth", "true");
        assertEquals("该访问方式因存在安全风险，已被禁止使用，请使用第三方应用方案实现安全访问。",
                check(new Params(), "127.0.0.1", -101101L, named()));
        assertEquals("仅允许苍穹平台访问该接口。", check(new Params(), "127.0.0.1", 42L, named()));
        // GetUpgradeStatus passes for the same user 42 that Params refuses, so the user rule
        // exempts it.
        assertEquals(null, check(new GetUpgradeStatus(), "127.0.0.1", 42L, named()));
    }

    @Test
    void adminRule() {
        // mc.admin.users is a comma list that may contain spaces: "7, 1" admits user 1.
        assertEquals("仅允许管理员账号访问该接口。", check(new AdminOnly(), "10.0.0.1", 1L, named()));
        System.setProperty("mc.admin.users", "7, 1");
        assertEquals(null, check(new AdminOnly(), "10.0.0.1", 1L, named()));
    }

    @Test
    void ipWhiteList() {
        assertEquals(null, check(new Params(), "10.9.9.9", 1L, named()));
        System.setProperty("mc.api.address", "192.168.1.5,10.1.*.7,172.16");
        assertEquals(null, check(new Params(), "10.1.200.7", 1L, named()));
        assertEquals(null, check(new Params(), "172.16.3.4", 1L, named()));
        assertEquals(null, check(new Params(), "localhost, 192.168.1.5", 1L, named()));
        assertEquals("未授权访问该接口，请联系管理员", check(new Params(), "127.0.0.1,10.1.200.8", 1L, named()));
        assertEquals("无法判断接口请求合法性，请联系管理员", check(new Params(), "", 1L, named()));
    }

    @Test
    void requiredLengthAndRegex() {
        // An absent name and an empty name get the same message; length 3 refuses 4 characters; a
        // regex failure uses regexMsg followed by the value in brackets.
        assertEquals("存在必填参数为空：name", check(new Params(), "127.0.0.1", 1L, new HashMap<>()));
        assertEquals("存在必填参数为空：name", check(new Params(), "127.0.0.1", 1L, named("name", "")));
        assertEquals("参数[code]的值超出指定长度[3]", check(new Params(), "127.0.0.1", 1L, named("code", "abcd")));
        assertEquals("只能小写：[AB]", check(new Params(), "127.0.0.1", 1L, named("word", "AB")));
    }

    @Test
    void conversions() {
        Params p = new Params();
        Map<String, Object> row = new HashMap<>();
        row.put("k", "v");
        // Values are trimmed and converted to the field types: "12" becomes long 12, "true"
        // becomes boolean true, list items become strings so 1 becomes "1", and JSON text becomes
        // a JSONObject.
        assertEquals(null, check(p, "127.0.0.1", 1L, named("name", " spaced ", "count", "12", "size", 3,
                "flag", "true", "items", Arrays.asList(1, "b"), "rows", Collections.singletonList(row),
                "conf", "{\"a\":1}")));
        assertEquals("spaced", p.name);
        assertEquals(12L, p.count);
        assertEquals(3, p.size);
        assertTrue(p.flag);
        assertEquals(Arrays.asList("1", "b"), p.items);
        assertEquals("v", p.rows.get(0).get("k"));
        assertEquals(1, p.conf.getIntValue("a"));

        Params fromMap = new Params();
        // A Map is also accepted for a JSONObject field.
        assertEquals(null, check(fromMap, "127.0.0.1", 1L, named("conf", row)));
        assertEquals("v", fromMap.conf.getString("k"));

        // Failed conversions name the parameter and the value; size -1 is refused as not an
        // integer, and an empty list is refused even though items is optional.
        assertEquals("参数[count]值必须为长整数：1x", check(new Params(), "127.0.0.1", 1L, named("count", "1x")));
        assertEquals("参数[size]值必须为整数：-1", check(new Params(), "127.0.0.1", 1L, named("size", "-1")));
        assertEquals("参数[items]列表为空：[]", check(new Params(), "127.0.0.1", 1L, named("items", Collections.emptyList())));
        assertEquals("参数[conf]值转换异常：", check(new Params(), "127.0.0.1", 1L, named("conf", "{oops")));
    }

    @Test
    void ormParameterMustExist() {
        // The env value is looked up by number in mc_environment_entity, so the saved cluster
        // orm_c1 passes and the unsaved orm_c2 is refused.
        DynamicObject cluster = BusinessDataServiceHelper.newDynamicObject("mc_environment_entity");
        cluster.set("number", "orm_c1");
        SaveServiceHelper.save(new DynamicObject[]{cluster});
        assertEquals(null, check(new Params(), "127.0.0.1", 1L, named("env", "orm_c1")));
        assertEquals("数据[env=orm_c2]在实体[mc_environment_entity]中不存在",
                check(new Params(), "127.0.0.1", 1L, named("env", "orm_c2")));
    }
}
