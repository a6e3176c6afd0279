/*
 * Resets the licence encryption scheme for a tenant and data center by calling LicenceSchemeInit
 * against the service URL of the tenant's cluster. Checks run in order, tenant exists, its cluster
 * is present, the cluster's service URL is not blank, and each failure returns an error naming the
 * tenant or cluster number. The initializer's JSON result then decides the outcome: its status
 * picks success or error and its msg is passed back either way. Anything thrown by the initializer
 * is logged and returned as an error.
 */
package kd.bos.mc.api.service;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.license.LicenceSchemeInit;
import kd.bos.mc.mode.Tenant;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.service.TenantService;

import org.slf4j.Logger;

/**
 * 本API服务用于重置指定租户和数据中心的授权密钥
 */
@McApiAuth(type = 5)
public class ResetLicenceKeyService extends McApiService {
    private static final Logger LOG = LoggerBuilder.getLogger(ResetLicenceKeyService.class);

    /**
     * Request key "tenantId", mapped to the billno field of mc_tenants; also echoed in error
     * messages.
     */
    @McApiParam(name = "tenantId")
    @McApiOrm(entity = "mc_tenants", field = "billno")
    public String tenantNumber;

    /**
     * Passed unchanged to the initializer together with the tenant number.
     */
    @McApiParam
    @McApiOrm(entity = "mc_datacenter_entity", field = "id")
    public long datacenterId;

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        // Base-class pre-processing must pass first; its message is returned unchanged.
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }

        Tenant tenant = TenantService.getTenantByTenantNumber(tenantNumber);
        if (Objects.isNull(tenant)) {
            String message =
                    ResManager.loadKDString("\u79df\u6237\u4fe1\u606f\u4e0d\u5b58\u5728\uff0c\u8bf7\u68c0\u67e5\u79df\u6237\u7f16\u7801\uff1a%s", "ResetLicenceKeyService_0", "bos-mc-webapi", new Object[0]);
            return error(String.format(message, tenantNumber));
        }

        // The cluster supplies both the id for the URL lookup and the number shown if the URL is
        // missing.
        DynamicObject cluster = tenant.getCluster();
        if (Objects.isNull(cluster)) {
            String message = ResManager.loadKDString("\u79df\u6237\u6240\u5c5e\u96c6\u7fa4\u4fe1\u606f\u4e0d\u5b58\u5728\uff0c\u8bf7\u68c0\u67e5\u79df\u6237\u7f16\u7801\uff1a%s",
                    "ResetLicenceKeyService_1", "bos-mc-webapi", new Object[0]);
            return error(String.format(message, tenantNumber));
        }

        String serviceUrl = EnvironmentService.getMserviceUrl(cluster.getLong("id"));
        // isBlank also rejects a URL made only of whitespace.
        if (StringUtils.isBlank(serviceUrl)) {
            String message = ResManager.loadKDString("\u79df\u6237\u6240\u5c5e\u96c6\u7fa4\u7684\u670d\u52a1\u5730\u5740\u4e3a\u7a7a\uff0c\u8bf7\u68c0\u67e5\u96c6\u7fa4\u7f16\u7801\uff1a%s",
                    "ResetLicenceKeyService_2", "bos-mc-webapi", new Object[0]);
            return error(String.format(message, cluster.getString("number")));
        }

        try {
            LicenceSchemeInit init = new LicenceSchemeInit(serviceUrl, tenantNumber, datacenterId);
            // The result carries a boolean "status" and a "msg" string, read below.
            JSONObject result = init.initializeLicenceEncryptionScheme();

            boolean status = result.getBoolean("status");
            String msg = result.getString("msg");
            // The same msg text is returned whether the reset succeeded or failed.
            if (status) {
                return success(msg);
            } else {
                return error(msg);
            }
        } catch (final Throwable throwable) {
            LOG.error("initializeLicenceEncryptionScheme failed", throwable);
            return error(throwable.getMessage());
        }
    }
}
