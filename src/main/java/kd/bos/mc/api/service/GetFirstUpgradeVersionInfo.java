/*
 * Returns, for the requested tenant numbers, the first recorded upgrade version of each product.
 * getFirstVersions builds parameterized SQL with one placeholder per tenant number and joins the
 * first-record table to tenants. It then folds the rows into one JSON object per tenant holding a
 * detail array of product number, version and update time in epoch milliseconds. Any exception is
 * logged and turned into a generic localized error.
 */
package kd.bos.mc.api.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.common.log.LoggerBuilder;

import org.slf4j.Logger;

@McApiAuth(type = 5)
public class GetFirstUpgradeVersionInfo extends McApiService {

    private static final Logger LOG = LoggerBuilder.getLogger(GetFirstUpgradeVersionInfo.class);

    /**
     * 租户编码
     */
    @McApiParam
    public List<String> tenantNumbers;

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        // Database and conversion failures are caught here, so the caller always receives an
        // ApiResult.
        try {
            JSONArray info = getFirstVersions(tenantNumbers);
            return success(info);
        } catch (Exception ex) {
            LOG.error("GetFirstUpgradeVersionInfo error", ex);
            return error(ResManager.loadKDString("获取租户第一次升级版本日志失败。", "GetFirstUpgradeVersionInfo_0", "bos-mc-webapi"));
        }
    }

    private JSONArray getFirstVersions(List<String> tenantNumbers) {
        StringBuilder sql = new StringBuilder();
        sql.append(" select t1.ftenantid, t2.fnumber, t1.fproductnumber, t1.fversion, t1.fupdatetime ");
        sql.append(" from t_mc_upgradefirstrecord t1 ");
        sql.append(" inner join t_mc_tenants t2 on t2.fid = t1.ftenantid ");
        // The IN list is made only of placeholders. For three tenant numbers it reads "in
        // (?,?,?)", and the numbers themselves are bound in list order by toArray.
        sql.append(String.format(" where t2.fnumber in (%s);", join(tenantNumbers)));
        // Try-with-resources closes the DataSet once the rows have been read.
        try (DataSet data = DB.queryDataSet("getFirstVersions", DBRoute.base, sql.toString(), tenantNumbers.toArray())) {
            JSONArray info = new JSONArray();
            // When nothing matches, an empty array is returned as success.
            if (data == null || data.isEmpty()) {
                return info;
            }
            // The map is keyed by tenant id, so several product rows of one tenant merge into a
            // single JSON object.
            Map<Long, JSONObject> map = new HashMap<>(0);
            for (Row datum : data) {
                long tenantId = datum.getLong("ftenantid");
                String tenantNumber = datum.getString("fnumber");
                String productNumber = datum.getString("fproductnumber");
                String version = datum.getString("fversion");
                // The update date is sent as milliseconds since the epoch.
                long updateTime = datum.getDate("fupdatetime").getTime();
                // The tenant object is created on the first row for that tenant and reused after
                // that. The id and number are simply rewritten with the same values.
                JSONObject item = map.get(tenantId);
                if (item == null) {
                    item = new JSONObject();
                }
                item.put("tenantId", tenantId);
                item.put("tenantNumber", tenantNumber);
                // Each row adds one entry to the tenant's detail array. For example, two products
                // for tenant 10 give one object with a two-element detail array.
                JSONArray array = item.containsKey("detail") ? item.getJSONArray("detail") : new JSONArray();
                JSONObject obj = new JSONObject();
                obj.put("productNumber", productNumber);
                obj.put("version", version);
                obj.put("updateTime", updateTime);
                array.add(obj);
                item.put("detail", array);
                map.put(tenantId, item);
            }
            // Tenants come out in HashMap iteration order, not in query row order.
            map.forEach((key, value) -> info.add(value));
            return info;
        }
    }

    // 每个租户编码对应一个参数占位符
    private String join(List<String> tenantNumbers) {
        // One placeholder is produced per tenant number, joined by commas.
        return tenantNumbers.stream().map(x -> "?").collect(Collectors.joining(","));
    }

}
