/*
 * Refreshes a tenant's gray licenses on request. It looks the tenant up by its number, fetches
 * licenses from the tenant's license source using the tenant's signature, and saves them under
 * that same signature. Both success and failure are written to the mc_license operation log. Any
 * exception from fetching or saving becomes an error result whose message names the tenant and the
 * cause.
 */
package kd.bos.mc.api.service;

import com.alibaba.fastjson.JSONObject;
import com.kd.tenant.license.License;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.mode.Tenant;
import kd.bos.mc.service.GrayLicenseService;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.utils.GrayLicenseApiUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * @description: 更新租户灰度许可
 */
@McApiAuth(type = 5)
public class UpdateGrayLicenseService extends McApiService {

    /**
     * Bound from the request parameter named tenantId but holds a tenant number, used both for the
     * lookup and in the log and error messages.
     */
    @McApiParam(name = "tenantId")
    public String tenantNumber;

    /**
     * Optional correlation id; it is logged at info level only when non-empty and plays no other
     * part.
     */
    @McApiParam(notNull = false)
    public String traceId;

    private static final Logger LOGGER = LoggerBuilder.getLogger(IBillWebApiPlugin.class);

    @SuppressWarnings("all")
    @Override
    public ApiResult doCustomService(Map<String, Object> params) {

       if(!super.beforeCustomService(params)){
           return error(getErrorMessage());
       }

        if (StringUtils.isNotEmpty(traceId)) {
            LOGGER.info(ResManager.loadKDString("苍穹接口traceId={}", "UpdateGrayLicenseService_0", "bos-mc-webapi"), traceId);
        }

        // 获取租户
        Tenant tenant = TenantService.getTenantByTenantNumber(tenantNumber);
        if (Objects.isNull(tenant)) {
            return error(String.format(ResManager.loadKDString("租户信息不存在，请检查租户编码：%s", "UpdateGrayLicenseService_1", "bos-mc-webapi"), tenantNumber));
        }

        // 根据租户签名获取并保存灰度许可
        try {
            String signature = tenant.getSignature();
            List<License> licenses = GrayLicenseApiUtils.getLicenses(tenant.getLicenseSource(), signature);
            // Runs only after getLicenses returns, so a failed fetch never reaches the save.
            GrayLicenseService.saveLicenses(licenses, signature);
            Tools.addLog("mc_license", ResManager.loadKDString("调用更新灰度许可接口", "UpdateGrayLicenseService_4", "bos-mc-webapi"), String.format(ResManager.loadKDString("租户[%s]更新灰度许可成功", "UpdateGrayLicenseService_7", "bos-mc-webapi"), tenantNumber), 0L);
            // Returns an empty JSON object as the data payload rather than null.
            return success(String.format(ResManager.loadKDString("更新灰度许可完成", "UpdateGrayLicenseService_5", "bos-mc-webapi")), new JSONObject());
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            String msg = String.format(ResManager.loadKDString("租户[%1$s]更新灰度许可失败：%2$s", "UpdateGrayLicenseService_6", "bos-mc-webapi"), tenantNumber, e.getMessage());
            Tools.addLog("mc_license", ResManager.loadKDString("调用更新灰度许可接口", "UpdateGrayLicenseService_4", "bos-mc-webapi"), msg, 0L);
            return error(msg);
        }
    }
}
