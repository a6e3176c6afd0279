/*
 * Reads values stored in mc_datasave_entity for a data center id. Without a key, it returns every
 * value for that DCID as a list. With a key, it expects exactly one row and returns that single
 * value.
 */
package kd.bos.mc.api.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.utils.MainPageUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

@McApiAuth(type = 5)
public class DataSaveGetService extends McApiService {
    @McApiParam(name = "DCID")
    public String dcId;

    @McApiParam(notNull = false)
    public String key;

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        // With no key, the possibly empty list is returned as-is, and no statistics call is made.
        if (StringUtils.isEmpty(this.key)) {
            return success(listDataSave(this.dcId, this.key));
        }
        List<String> col = listDataSave(this.dcId, this.key);
        // With a key, 626 means no row was found and 616 means more than one row matched the same
        // DCID and key.
        if (col.isEmpty())
            return error(626, ResManager.loadKDString("未发现相关数据", "DataSaveGetService_0", "bos-mc-webapi"));
        if (col.size() > 1)
            return error(616, ResManager.loadKDString("发现重复数据,请联系DBA修复数据.", "DataSaveGetService_1", "bos-mc-webapi"));
        // Every key except "cosmic_guard" records a "CosmicLogin" API statistic, matching the set
        // endpoint.
        if (!"cosmic_guard".equals(this.key))
            MainPageUtils.apiStatistical("CosmicLogin");
        return success(col.get(0));
    }

    /**
     * The filters are combined with AND: DCID always, and key only when it is non-empty. Only the
     * value column is selected.
     */
    private List<String> listDataSave(String dcId, String key) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("dcid", "=", dcId));
        if (StringUtils.isNotEmpty(key))
            filters.add(new QFilter("key", "=", key));
        DynamicObjectCollection rs = QueryServiceHelper.query("mc_datasave_entity", "value", filters
                .toArray(new QFilter[0]));
        return rs.stream().map(row -> row.getString("value"))
                .collect(Collectors.toList());
    }

}
