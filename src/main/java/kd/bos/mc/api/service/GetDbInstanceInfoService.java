/*
 * Finds which database key (dbkey number and name) a route key resolves to among the shards of one
 * data center. The data center's shards are loaded through DbSourceService, and the request fails
 * if there are none. getByDbKey first treats routeKey itself as a dbkey and looks for shards whose
 * comma-separated dbid list contains it. If nothing matches, getDbKeyByRouteKey translates the
 * route key into a dbkey number through the route-key table, and the search is retried. Exactly
 * one match is required; a successful result is logged and returned as that single object.
 */
package kd.bos.mc.api.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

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

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;

/**
 * @Description: 数据中心下分库信息接口
 */
@McApiAuth(type = 5)
public class GetDbInstanceInfoService extends McApiService {

    /**
     * The request parameter name is DCID.
     */
    @McApiParam(name = "DCID")
    public long dcId;

    @McApiParam
    public String routeKey;

    private static final Logger LOGGER = LoggerBuilder.getLogger(GetDbInstanceInfoService.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }

        DynamicObjectCollection databases = DbSourceService.getWriteByDcId4Api(dcId);
        LOGGER.info(String.format(
                ResManager.loadKDString("获取数据中心[%1$s]分库数：%2$s", "GetDbInstanceInfoService_0",
                        "bos-mc-webapi", new Object[0]),
                dcId, databases.size()));
        if (databases.isEmpty()) {
            return error(String.format(
                    ResManager.loadKDString("未发现数据中心[%s]中包含的分库信息。", "GetDbInstanceInfoService_1",
                            "bos-mc-webapi", new Object[0]),
                    dcId));
        }

        JSONArray rs = getByDbKey(databases, routeKey);
        if (rs.isEmpty()) {
            // Second pass: for example, if routeKey "r1" appears in no dbid list but a route-key
            // row lists "r1" under dbkey "k1", the search is repeated with "k1".
            rs = getByDbKey(databases, getDbKeyByRouteKey(routeKey));
        }

        if (rs.isEmpty()) {
            return error(String.format(
                    ResManager.loadKDString("未发现数据中心[%1$s]中有包含[routeKey=%2$s]的分库信息。",
                            "GetDbInstanceInfoService_2", "bos-mc-webapi",
                            new Object[0]),
                    dcId, routeKey));
        }
        // More than one match happens when several shards list the same key, because getByDbKey
        // adds one object per matching shard.
        if (rs.size() > 1) {
            return error(String.format(
                    ResManager.loadKDString("数据中心[%1$s]中有包含[routeKey=%2$s]的多个分库信息。",
                            "GetDbInstanceInfoService_3", "bos-mc-webapi",
                            new Object[0]),
                    dcId, routeKey));
        }

        MainPageUtils.apiStatistical("Others");
        Tools.addLog("mc_datacenter_db_entity",
                ResManager.loadKDString("调用获取分库列表接口", "GetDbInstanceInfoService_4",
                        "bos-mc-webapi", new Object[0]),
                String.format(
                        ResManager.loadKDString("返回结果：%s", "GetDbInstanceInfoService_5",
                                "bos-mc-webapi", new Object[0]),
                        rs.toJSONString()));

        return success(rs.getJSONObject(0));
    }

    /**
     * Returns one {number, name} object per shard whose dbid list contains the key. An empty key
     * returns an empty array at once, which also covers the case where getDbKeyByRouteKey found no
     * mapping.
     */
    private static JSONArray getByDbKey(DynamicObjectCollection databases, String routeKey) {
        JSONArray rs = new JSONArray();

        if (StringUtils.isEmpty(routeKey)) {
            return rs;
        }

        for (DynamicObject db : databases) {
            String dbIds = db.getString("dbid");
            if (StringUtils.isEmpty(dbIds)) {
                continue;
            }
            // Matching is on whole elements after splitting on commas, so "a" does not match
            // "ab,c"; the elements are not trimmed.
            String[] dbIdsArr = dbIds.split(",");
            if (!ArrayUtils.contains(dbIdsArr, routeKey)) {
                continue;
            }

            // The dbkey record is looked up again for every matching shard, so repeated matches
            // add identical objects.
            DynamicObject dbKey = DbKeyService.get4Api(routeKey);
            JSONObject dbSource = new JSONObject();
            dbSource.put("number", dbKey.getString("number"));
            dbSource.put("name", dbKey.getString("name"));
            rs.add(dbSource);
        }

        return rs;
    }

    /**
     * Scans the route-key rows and stops at the first whose comma-separated routekey list contains
     * routeKey, returning the number of that row's dbkey. If no row matches, an empty string is
     * returned.
     */
    private static String getDbKeyByRouteKey(String routeKey) {
        DynamicObjectCollection routeKeys = DbKeyService.getRouteKeys();
        for (DynamicObject dy : routeKeys) {
            String[] routeKeyArr = dy.getString("routekey").split(",");
            if (!ArrayUtils.contains(routeKeyArr, routeKey)) {
                continue;
            }
            long dbKeyId = dy.getLong("dbkey");
            DynamicObject dbKey = DbKeyService.get4Api(dbKeyId);
            return dbKey.getString("number");
        }
        return StringUtils.getEmpty();
    }

}
