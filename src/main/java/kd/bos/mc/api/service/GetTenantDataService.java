/*
 * Answers a request for one tenant's account sets. After the base class validates the request, the
 * cluster number is resolved to an environment id and the tenant is looked up by number inside
 * that environment. Data centers are then loaded by the tenant's numeric id, and the tenant
 * number, master flag and an array of those data centers are returned as JSON. An unknown tenant
 * produces an error result instead of an empty answer.
 */
package kd.bos.mc.api.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 获取租户下的账套数据
 */
public class GetTenantDataService extends McApiService {
    @McApiParam @McApiOrm(entity = "mc_environment_entity", field = "number")
    public String clusterNumber;
    @McApiParam @McApiOrm(entity = "mc_tenants", field = "billno")
    public String tenantNumber;

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        // 参数校验
        if(!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }

        // 租户查询
        long envId = EnvironmentService.getEnvironmentId(clusterNumber);
        // The tenant is matched on both billno and cluster, so the same tenant number registered
        // in another environment is not picked up; a null result is handled just below.
        DynamicObject tenant = getTenant(tenantNumber, envId);
        // 租户校验
        if(Objects.isNull(tenant)) {
            return error(String.format(ResManager.loadKDString("该租户[%s]在集群中不存在。", "GetTenantDataService_0", "bos-mc-webapi"),
                    tenantNumber));
        }

        // The data-center filter compares tenantid against this numeric id, not against the tenant
        // number.
        long tenantId = tenant.getLong("id");

        // 数据中心查询
        DynamicObjectCollection dcList = DataCenterService.getBaseInfo(new QFilter[]{new QFilter("tenantid", "=", tenantId)});

        // 数据组装
        JSONObject rs = new JSONObject();
        rs.put("tenantNumber", tenant.getString("billno"));
        rs.put("isMaster", tenant.getBoolean("ismaster"));
        JSONArray accounts = new JSONArray();

        // When no data center matches, the loop is skipped and the response still carries
        // "accounts" as an empty array.
        for(DynamicObject dc : dcList) {
            JSONObject account = new JSONObject();
            // Sending the long id as a string keeps every digit for JSON readers that hold numbers
            // as doubles.
            account.put("id", String.valueOf(dc.getLong("id")));
            account.put("number", dc.getString("number"));
            account.put("name", dc.getString("name"));
            account.put("enable", dc.getBoolean("enable"));
            accounts.add(account);
        }

        rs.put("accounts", accounts);

        return success(rs);
    }

    /**
     * Only id, billno, name and ismaster are selected, so the tenant row read above carries just
     * these fields.
     */
    private static DynamicObject getTenant(String tenantNumber, long envId) {
        return QueryServiceHelper.queryOne("mc_tenants", "id,billno,name,ismaster",
                new QFilter[]{new QFilter("billno", "=", tenantNumber), new QFilter("cluster", "=", envId)});
    }
}
