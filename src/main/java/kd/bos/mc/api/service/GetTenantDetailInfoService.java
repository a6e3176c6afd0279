/*
 * Lists every tenant registered under one cluster, with its profile fields and its data centers.
 * After base-class validation the cluster name becomes an environment id, all mc_tenants rows for
 * that cluster are loaded, and each row is turned into a JSON object. The datacenters entry comes
 * from WelkinLoginUtil, called with the tenant number, the same cluster name and the
 * includeDisabledDc flag.
 */
package kd.bos.mc.api.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.utils.WelkinLoginUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 获取集群下所有租户的详细信息
 */
@McApiAuth(type = 5)
public class GetTenantDetailInfoService extends McApiService {
    @McApiParam @McApiOrm(entity = "mc_environment_entity", field = "number")
    public String clusterName;
    /**
     * Optional; when the request leaves it out, the default false is kept.
     */
    @McApiParam(notNull = false)
    public boolean includeDisabledDc = false; // 是否包含禁用状态的数据中心

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if(!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }

        // 集群id
        long envId = EnvironmentService.getEnvironmentId(clusterName);
        // 租户信息
        DynamicObject[] tenants = getTenants(envId);
        // 数据组装
        JSONArray rs = new JSONArray(tenants.length);
        // An empty tenant array produces an empty JSON list, not an error.
        for(DynamicObject tenant : tenants) {
            JSONObject info = new JSONObject();
            info.put("tenantid", tenant.getString("id"));
            info.put("tenantname", tenant.getString("name"));
            info.put("tenantnumber", tenant.getString("billno"));
            info.put("domainname", tenant.getString("domainname"));
            info.put("timezone", tenant.getString("timezone"));
            info.put("language", tenant.getString("language"));
            // One data-center lookup runs per tenant, so response time grows with the number of
            // tenants in the cluster.
            info.put("datacenters", WelkinLoginUtil.getAllDataCenter(tenant.getString("billno"), clusterName, includeDisabledDc));
            rs.add(info);
        }

        return success(rs);
    }

    /**
     * Loads only the listed fields, filtered by cluster, and returns them as full entity objects.
     */
    private static DynamicObject[] getTenants(long envId) {
        return BusinessDataServiceHelper.load("mc_tenants",
                "name,billno,id,domainname,timezone,language",
                new QFilter[]{new QFilter("cluster", "=", envId)});
    }
}
