/*
 * For one cluster, lists each data center whose external system flag matches the request, giving
 * its tenant number, data center id and user phone. It resolves the cluster's environment id,
 * queries the tenants in that cluster, and then queries each tenant's data centers, comparing
 * flags without regard to case. No tenants yields an error. Tenants with no match yield success
 * with an explanatory message and an empty array.
 */
package kd.bos.mc.api.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 
 * 商旅特定接口
 *
 */
public class GetCtripInfo extends McApiService {
    @McApiParam
    public String outSystemFlag;

    @McApiParam
    @McApiOrm(entity = "mc_environment_entity", field = "number")
    public String clusterName;

    @Override
    public ApiResult doCustomService(Map<String, Object> param) {
        if (!super.beforeCustomService(param)) {
            return error(getErrorMessage());
        }
        // 收集集群下各租户中外部系统标识匹配的数据中心
        Long envId = EnvironmentService.getEnvironmentId(clusterName);
        // An unknown cluster makes the tenant query use id 0 rather than null.
        if (Objects.isNull(envId)) {
            envId = 0L;
        }

        DynamicObjectCollection tenants = QueryServiceHelper.query("mc_tenants", "id,billno",
                new QFilter[] {new QFilter("cluster", "=", envId)});

        if (tenants.isEmpty()) {
            return error(String.format(ResManager.loadKDString("集群[%s]下暂无租户信息", "GetCtripInfo_0",
                    "bos-mc-webapi", new Object[0]), clusterName));
        }

        JSONArray data = new JSONArray();
        for (DynamicObject tenant : tenants) {
            // One query per tenant; a tenant without data centers adds nothing.
            DynamicObjectCollection dcs = QueryServiceHelper.query("mc_datacenter_entity",
                    "id,userphone,outsystemflag", new QFilter[] {new QFilter("tenantid", "=", tenant.get("id"))});
            if (dcs.isEmpty()) {
                continue;
            }
            for (DynamicObject dc : dcs) {
                String outSystemFlag_DB = (String) dc.get("outsystemflag");
                // Data centers with an empty flag are skipped; otherwise case is ignored, so a
                // stored "ABC" matches a requested "abc".
                if (StringUtils.isNotEmpty(outSystemFlag_DB) && outSystemFlag_DB.equalsIgnoreCase(outSystemFlag)) {
                    JSONObject re = new JSONObject();
                    // "tenantid" carries the tenant's billno, not its id, and "accountid" carries
                    // the data center id.
                    re.put("tenantid", tenant.get("billno"));
                    re.put("accountid", dc.get("id"));
                    re.put("user", dc.get("userphone"));
                    data.add(re);
                }
            }

        }

        // No match still counts as success: the message names both inputs and the data is the
        // empty array.
        if (data.isEmpty()) {
            return success(
                    String.format(
                            ResManager.loadKDString("没有发现匹配的商旅数据(clusterName=%1$s,outSystemFlag=%2$s)",
                                    "GetCtripInfo_1", "bos-mc-webapi", new Object[0]),
                            clusterName, outSystemFlag),
                    data);
        }

        return success(data);
    }
}
