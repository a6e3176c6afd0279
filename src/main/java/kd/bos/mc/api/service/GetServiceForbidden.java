/*
 * Returns the service forbidden information of the tenant given by number. The tenant is looked up
 * first and then passed to ForBiddenService, and a lookup that finds nothing is reported as a
 * missing tenant configuration.
 */
package kd.bos.mc.api.service;

import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.mode.Tenant;
import kd.bos.mc.service.ForBiddenService;
import kd.bos.mc.service.TenantService;

import org.slf4j.Logger;

@McApiAuth(type = 5)
public class GetServiceForbidden extends McApiService {

    private static final Logger logger = LoggerBuilder.getLogger(CreateServiceForbidden.class);
    /**
     * 租户编码
     */
    @McApiParam
    public String tenantNumber;

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }

        // A null result means no tenant configuration matches the number, and a localized error is
        // returned.
        Tenant tenant = TenantService.getTenantByTenantNumber(tenantNumber);
        if (Objects.isNull(tenant)) {
            return error(ResManager.loadKDString("租户配置信息不存在", "GetServiceForbidden_0", "bos-mc-webapi"));
        }
        // Failures from ForBiddenService are logged with their stack trace and answered with a
        // generic localized error, not the exception message.
        try {
            return success(ForBiddenService.getServiceForbiddenInfo(tenant));
        } catch (Exception e) {
            logger.error("get serviceForbidden error: {}", e.getMessage(), e);
            return error(ResManager.loadKDString("获取服务降级信息失败，请检查", "GetServiceForbidden_1", "bos-mc-webapi"));
        }
    }


}
