/*
 * Returns the tenant list for a cluster. Once the base class has validated the request and bound
 * clusterName, the result of WelkinLoginUtil.getTenantList for that cluster is returned unchanged
 * as the success payload.
 */
package kd.bos.mc.api.service;

import java.util.Map;

import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.utils.WelkinLoginUtil;

/**
 * <p><b>租户信息获取Api</b></p>
 */
@McApiAuth(type = 5)
public class GetTenantInfoService extends McApiService {
    @McApiParam @McApiOrm(entity = "mc_environment_entity", field = "number")
    public String clusterName;

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if(!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        return success(WelkinLoginUtil.getTenantList(clusterName));
    }
}
