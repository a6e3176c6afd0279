package kd.bos.mc.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

import org.junit.jupiter.api.Test;

/**
 * Upgrade status and log jobs, on runs started by the upgrade jobs. Numbers start with "u10".
 */
class UpgradeLogJobsTest {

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
}
