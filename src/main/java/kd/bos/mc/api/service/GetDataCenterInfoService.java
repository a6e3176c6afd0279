/*
 * Returns every data center of a tenant. The tenant may be given as either tenantId or
 * tenantNumber; both are optional and map to the tenant billno. The call is counted under "Others"
 * and then delegated to WelkinLoginUtil.getAllDataCenter with a null second argument.
 */
package kd.bos.mc.api.service;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.utils.MainPageUtils;
import kd.bos.mc.utils.WelkinLoginUtil;
import kd.bos.util.StringUtils;

/**
 * @Description: 根据租户获取数据中心信息
 */
@McApiAuth(type = 5)
public class GetDataCenterInfoService extends McApiService {

    @McApiParam(notNull = false)
    @McApiOrm(entity = "mc_tenants", field = "billno")
    public String tenantId;
    @McApiParam(notNull = false)
    @McApiOrm(entity = "mc_tenants", field = "billno")
    public String tenantNumber;

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }

        // tenantId wins when it is non-empty; for example, tenantId empty and tenantNumber "t1"
        // gives "t1". If both are empty, the request is rejected below.
        String tenant = StringUtils.isEmpty(tenantId) ? tenantNumber : tenantId;
        if (StringUtils.isEmpty(tenant)) {
            return error(ResManager.loadKDString("租户编码为空", "GetDataCenterInfoService_0",
                    "bos-mc-webapi", new Object[0]));
        }

        MainPageUtils.apiStatistical("Others");

        return success(WelkinLoginUtil.getAllDataCenter(tenant, null));
    }
}
