/*
 * Answers an API call that lists the database keys used by one data center's database sources. It
 * loads the sources for the requested data center ID and builds a number-to-name map from all
 * database keys. It then splits each source's comma-separated dbid field and emits one JSON entry
 * per distinct pair of key number and read-only flag whose key has a name. Both the empty case and
 * the final result are written to the operation log before returning.
 */
package kd.bos.mc.api.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.service.DbKeyService;
import kd.bos.mc.service.DbSourceService;
import kd.bos.mc.utils.MainPageUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

@McApiAuth(type = 5)
public class GetDbInstanceListService extends McApiService {

    /**
     * 数据中心ID
     */
    @McApiParam(name = "dataCenterId")
    public String dcId;

    private static Logger LOGGER = LoggerBuilder.getLogger(GetDbInstanceListService.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        // When the base class's pre-check fails, its error message is returned and no query runs.
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }

        // dcId must parse as a long; a non-numeric value makes Long.parseLong throw
        // NumberFormatException here.
        DynamicObjectCollection databases = DbSourceService.getByDcId4Api(Long.parseLong(dcId));
        LOGGER.info(String.format(
                ResManager.loadKDString("获取数据中心[%1$s]分库数：%2$s", "GetDbInstanceListService_0", "bos-mc-webapi",
                        new Object[0]),
                dcId, databases.size()));
        // A data center with no database sources gets an error response, which is also logged
        // against the data center database entity.
        if (databases.isEmpty()) {
            String msg = String.format(ResManager.loadKDString("未发现数据中心[%s]中包含的分库信息。",
                    "GetDbInstanceListService_1", "bos-mc-webapi", new Object[0]), dcId);
            Tools.addLog("mc_datacenter_db_entity",
                    ResManager.loadKDString("调用获取分库列表接口", "GetDbInstanceListService_2", "bos-mc-webapi",
                            new Object[0]),
                    msg);
            return error(msg);
        }
        DynamicObjectCollection dbKeys = DbKeyService.get4Api();
        LOGGER.info(String.format(ResManager.loadKDString("获取分库标识数：%s", "GetDbInstanceListService_3",
                "bos-mc-webapi", new Object[0]), dbKeys.size()));

        Map<String, String> dbKeyNames = new HashMap<>();
        // Keys with a null name are skipped, so their numbers never reach the result; a later key
        // with the same number overwrites the earlier name.
        for (DynamicObject dbKey : dbKeys) {
            if (Objects.isNull(dbKey.get("name"))) {
                continue;
            }
            String dbKeyNumber = dbKey.getString("number");
            dbKeyNames.put(dbKeyNumber, dbKey.getString("name"));
        }
        Set<String> rSet = new HashSet<>();
        JSONArray rs = new JSONArray();
        for (DynamicObject db : databases) {
            boolean readonly = db.getBoolean("readonly");
            String dbIds = db.getString("dbid");
            if (StringUtils.isEmpty(dbIds)) {
                continue;
            }
            // dbid may hold several key numbers separated by commas; empty pieces, as in "a,,b",
            // are dropped, and so are numbers with no named key.
            for (String s : dbIds.split(",")) {
                if (StringUtils.isEmpty(s)) {
                    continue;
                }
                String dbKeyName = dbKeyNames.get(s);
                if (StringUtils.isEmpty(dbKeyName)) {
                    continue;
                }
                // The dedup key joins number and flag, e.g. "k1" with readonly true gives
                // "k1true", so one key can be listed once as read-only and once as writable, but
                // not twice with the same flag.
                String sign = s + readonly;
                if (rSet.contains(sign)) {
                    continue;
                }
                rSet.add(sign);
                JSONObject json = new JSONObject();
                json.put("name", dbKeyName);
                json.put("number", s);
                json.put("readonly", readonly);
                rs.add(json);
            }
        }
        String msg = String.format(
                ResManager.loadKDString("返回结果：%s", "GetDbInstanceListService_4", "bos-mc-webapi", new Object[0]),
                rs.toJSONString());
        Tools.addLog("mc_datacenter_db_entity",
                ResManager.loadKDString("调用获取分库列表接口", "GetDbInstanceListService_2", "bos-mc-webapi", new Object[0]),
                msg);
        // Records the call through the statistics helper under the Others category before
        // returning the array.
        MainPageUtils.apiStatistical("Others");
        return success(rs);
    }
}
