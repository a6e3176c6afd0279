/*
 * Exposes a GET endpoint that returns the data center instance whose routekey is "sys" for the
 * current tenant. The data comes from a JSON array held in a JVM system property. The auth check
 * runs first and fails with code 102; any failure while reading or searching the property fails
 * with code 601.
 */
package kd.bos.mc.api.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.mc.api.McApiServiceV2;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.result.CustomApiResult;

@ApiController(value = "dev", desc = "数据中心")
@ApiMapping("/datacenter")
public class DataCenterController {

    @ApiGetMapping(value = "/getMcSysDbInfo", desc = "获取MC中sys分库的信息")
    public CustomApiResult<Object> getMcSysDbInfo() {
        String url = "/kapi/v2/mc/datacenter/getMcSysDbInfo";
        String errorMessage = McApiServiceV2.checkAuth(url, "getMcSysDbInfo");
        if (StringUtils.isNotBlank(errorMessage)) {
            return CustomApiResult.fail(String.valueOf(102), errorMessage);
        }
        String tenantCode = RequestContext.get().getTenantId();
        // The property name embeds the tenant code; tenant "t1" reads "mc.tenant.t1.data".
        String dbKey = String.format("mc.tenant.%s.data", tenantCode);
        try {
            String dbValue = System.getProperty(dbKey);
            // Only the first element of the stored array is used. A missing or malformed property
            // throws here and ends in the catch with code 601.
            JSONObject dbInfo = JSON.parseArray(dbValue).getJSONObject(0);
            // The first instance whose routekey equals "sys" is returned. If none matches, the
            // localized exception also ends in the 601 branch.
            Object sysInfo = dbInfo.getJSONArray("instancelist").stream().filter(item -> {
                JSONObject instance = (JSONObject) item;
                return "sys".equals(instance.getString("routekey"));
            }).findFirst().orElseThrow(() -> new Exception(ResManager.loadKDString(
                            "未找到routekey为【sys】的数据中心信息。",
                            "DataCenterController_0", "bos-mc-webapi")));
            return CustomApiResult.success(sysInfo);
        } catch (Exception e) {
            return CustomApiResult.fail(String.valueOf(601), e.getMessage());
        }
    }
}
