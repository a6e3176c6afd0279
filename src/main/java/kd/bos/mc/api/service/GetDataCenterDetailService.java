/*
 * Returns detail rows for the data centers of one tenant, optionally narrowed to a single data
 * center. The tenant arrives as its number, is turned into the internal id through TenantService,
 * and getDcs builds the filters on mc_datacenter_entity. Each row becomes a map with the tenant
 * number, id, name, code, enable flag and create and modify times. An empty result is an error,
 * and a successful query is written to the operation log.
 */
package kd.bos.mc.api.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.entity.DatacenterEntity;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.utils.EntityUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

@McApiAuth(type = 5)
public class GetDataCenterDetailService extends McApiService {

    /**
     * The request parameter is named tenantId but carries the tenant's billno (its number), not
     * the numeric id.
     */
    @McApiParam(name = "tenantId")
    @McApiOrm(entity = "mc_tenants", field = "billno")
    public String tenantNumber;
    /**
     * Optional; a value of 0 adds no id filter in getDcs, so every data center of the tenant is
     * returned.
     */
    @McApiParam(notNull = false)
    public long dcId;

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }

        long tenantId = TenantService.getTenantIdByNumber(tenantNumber);
        DynamicObjectCollection dcs = getDcs(tenantId, dcId);
        if (dcs.isEmpty()) {
            // The message shows the tenant number and dcId, for example dcId=0 when no single data
            // center was asked for.
            return error(String.format(
                    ResManager.loadKDString("数据中心列表为空：[tenantId=%1$s,dcId=%2$s]",
                            "GetDataCenterDetailService_0",
                            "bos-mc-webapi", new Object[0]),
                    tenantNumber, dcId));
        }

        List<Map<String, Object>> list = new ArrayList<>(dcs.size());
        for (DynamicObject dc : dcs) {
            Map<String, Object> map = new HashMap<>();
            map.put("tenantId", tenantNumber);
            map.put("dcID", dc.getLong("id"));
            map.put("dcName", dc.getString("name"));
            map.put("dcCode", dc.getString("number"));
            // The enable field is read as a string and converted by CommonUtils.getBoolean.
            map.put("dcEnable", CommonUtils.getBoolean(dc.getString("enable")));

            map.put("createTime", dc.getDate("createtime"));
            map.put("modifyTime", dc.getDate("modifytime"));
            list.add(map);
        }
        // The log text uses the resolved numeric tenant id, not the tenant number sent by the
        // caller.
        Tools.addLog("mc_datacenter_entity",
                ResManager.loadKDString("查询", "GetDataCenterDetailService_1",
                        "bos-mc-webapi", new Object[0]),
                String.format(
                        ResManager.loadKDString("调用数据中心详细信息接口查询[%s]成功。",
                                "GetDataCenterDetailService_2",
                                "bos-mc-webapi", new Object[0]),
                        tenantId));

        return success(list);
    }

    /**
     * Always filters on tenantid and adds an id filter only for a non-zero dcId. For example,
     * tenant 5 with dcId 0 gives one filter, while dcId 12 gives two, so at most one row comes
     * back. All fields of DatacenterEntity are selected.
     */
    private static DynamicObjectCollection getDcs(long tenantId, long dcId) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("tenantid", "=", tenantId));
        if (dcId != 0) {
            filters.add(new QFilter("id", "=", dcId));
        }

        return QueryServiceHelper.query("mc_datacenter_entity",
                EntityUtils.getAllFieldStr(DatacenterEntity.class), filters.toArray(new QFilter[0]));
    }
}
