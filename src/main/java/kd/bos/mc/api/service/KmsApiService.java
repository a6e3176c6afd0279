/*
 * Exposes web API endpoints that hand out a tenant's data key and deploy keys to the tenant's
 * cluster. Both key endpoints share one private method. It checks authorization for the endpoint's
 * own path, resolves the tenant by billno and confirms the data center is linked to that tenant.
 * It then scans the tenant's KMS records for a data key matching the data center and scheme.
 * deployDataKey repeats the authorization, tenant and data center checks, then runs a
 * KmsKeyDeployer against the tenant's cluster. Every failure is returned as CustomApiResult.fail
 * with a numeric code string rather than thrown.
 */
package kd.bos.mc.api.service;

import com.alibaba.fastjson.JSON;

import java.security.PrivateKey;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.encrypt.impl.RSAEncrypterUtil;
import kd.bos.mc.api.McApiServiceV2;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.deploy.KmsKeyDeployer;
import kd.bos.mc.deploy.service.McDeploySender;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.KmsService;
import kd.bos.mc.service.TenantService;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;

import org.slf4j.Logger;

/**
 * kms服务接口。
 */
@ApiController(value = "dev", desc = "kms服务接口")
@ApiMapping("/webClient")
public class KmsApiService {

    private static final Logger LOG = LoggerBuilder.getLogger(KmsApiService.class);

    /**
     * 获取工作密钥
     *
     * @param tenantId 租户ID
     * @param dcId     数据中心id
     * @param schemeId 加密方案id
     * @return 工作密钥
     */
    @ApiPostMapping(value = "/getKmsDataKey", desc = "获取工作密钥")
    public CustomApiResult<String> getKmsDataKey(@ApiParam(value = "租户ID", required = true) String tenantId,
                                                 @ApiParam(value = "数据中心id", required = true) long dcId,
                                                 @ApiParam(value = "加密方案id", required = true) String schemeId) {
        return getKmsDataKey(tenantId, dcId, schemeId, false);
    }

    // 返回用私钥经RSA加密的工作密钥
    @ApiPostMapping(value = "/getKmsWorkKey", desc = "获取工作密钥")
    public CustomApiResult<String> getKmsWorkKey(@ApiParam(value = "租户ID", required = true) String tenantId,
                                                 @ApiParam(value = "数据中心id", required = true) long dcId,
                                                 @ApiParam(value = "加密方案id", required = true) String schemeId) {

        return getKmsDataKey(tenantId, dcId, schemeId, true);
    }

    /**
     * isEncrypt picks the output format and also the method name used for authorization, so
     * getKmsDataKey and getKmsWorkKey are each checked under their own path
     * "/kapi/v2/mc/webClient/" plus that name.
     */
    private CustomApiResult<String> getKmsDataKey(String tenantId, long dcId, String schemeId, boolean isEncrypt) {
        String method = isEncrypt ? "getKmsWorkKey" : "getKmsDataKey";
        String auth = McApiServiceV2.checkAuth("/kapi/v2/mc/webClient/" + method, method);
        if (StringUtils.isNotBlank(auth)) {
            // A non-blank string from checkAuth is the refusal reason; it is returned with code
            // "102" before any tenant data is read.
            return CustomApiResult.fail(String.valueOf(102), auth);
        }
        DynamicObject tenant = TenantService.get(new QFilter("billno", "=", tenantId));
        if (Objects.isNull(tenant)) {
            String message = String.format(ResManager.loadKDString("数据[tenantId=%1$s]在实体[%2$s]中不存在",
                    "KmsApiService_5", "bos-mc-webapi", new Object[0]), tenantId, "mc_tenants");
            return CustomApiResult.fail(String.valueOf(630), message);
        }
        // The request's tenantId is matched against billno; the numeric id read here is what the
        // data center and KMS lookups take.
        long tId = tenant.getLong("id");
        // 判断租户id与数据中心id是否存在关联关系。
        boolean isExistDc = DataCenterService.isExistTenant(dcId, tId);
        if (!isExistDc) {
            String message = String.format(ResManager.loadKDString("数据[dcId=%1$d]在实体[%2$s]中不存在。",
                    "KmsApiService_6", "bos-mc-webapi", new Object[0]), dcId, "mc_datacenter_entity");
            return CustomApiResult.fail(String.valueOf(630), message);
        }
        DynamicObject[] kmsList = KmsService.getAllKms4Api(tId);
        DynamicObject dk = null;
        // Stops at the first KMS record for which getDataKey returns non-null, so the order of
        // kmsList decides which key is used when several match; an empty list or no match leaves
        // dk null.
        for (DynamicObject kms : kmsList) {
            long kmsId = kms.getLong("id");
            dk = KmsService.getDataKey(kmsId, dcId, schemeId);
            if (Objects.nonNull(dk)) {
                break;
            }
        }

        if (Objects.isNull(dk)) {
            String message = String.format(ResManager.loadKDString("数据[schemeId=%s]关联的工作密钥不存在。",
                    "KmsApiService_7", "bos-mc-webapi", new Object[0]), schemeId);
            return CustomApiResult.fail(String.valueOf(626), message);
        }

        try {
            // The overload taking the found record resolves the actual key string; a blank result
            // is reported as code "626" without an exception.
            String dataKey = KmsService.getDataKey(dk, dcId);
            String data;

            if (StringUtils.isBlank(dataKey)) {
                return CustomApiResult.fail(String.valueOf(626),
                        ResManager.loadKDString("获取工作密钥异常，请检查日志。",
                                "KmsApiService_8", "bos-mc-webapi", new Object[0]));
            }
            // The encrypted form is a JSON object whose only entry, under "1.0", holds the key
            // RSA-encrypted with KmsService's general private key; otherwise the key goes out
            // through Encrypters.encode.
            if (isEncrypt) {
                PrivateKey privateKey = KmsService.getGeneralPrivateKey();
                Map<String, String> info = new HashMap<>();
                info.put("1.0", RSAEncrypterUtil.encrypt(dataKey, privateKey));
                data = JSON.toJSONString(info);
            } else {
                data = Encrypters.encode(dataKey);
            }
            return CustomApiResult.success(data);
        } catch (Exception ex) {
            // Any exception while resolving, encrypting or encoding is logged with its stack
            // trace, but the caller only gets the generic "626" message.
            LOG.error("getDataKey failed", ex);
            return CustomApiResult.fail(String.valueOf(626),
                    ResManager.loadKDString("获取工作密钥异常，请检查日志。",
                            "KmsApiService_8", "bos-mc-webapi", new Object[0]));
        }
    }


    /**
     * 发布工作密钥
     *
     * @param tenantId TenantId
     * @param dcId     数据中心id
     * @return 发布成功
     */
    @ApiPostMapping(value = "/deployDataKey", desc = "发布工作密钥")
    public CustomApiResult<String> deployDataKey(@ApiParam(value = "租户ID", required = true) String tenantId,
                                                 @ApiParam(value = "数据中心id", required = true) long dcId) {
        String auth = McApiServiceV2.checkAuth("/kapi/v2/mc/webClient/deployDataKey", "deployDataKey");
        if (StringUtils.isNotBlank(auth)) {
            return CustomApiResult.fail(String.valueOf(102), auth);
        }
        DynamicObject tenant = TenantService.get(new QFilter("billno", "=", tenantId));
        if (Objects.isNull(tenant)) {
            String message = String.format(ResManager.loadKDString("数据[tenantId=%1$s]在实体[%2$s]中不存在",
                    "KmsApiService_5", "bos-mc-webapi", new Object[0]), tenantId, "mc_tenants");
            return CustomApiResult.fail(String.valueOf(630), message);
        }
        long tId = tenant.getLong("id");
        // 判断租户id与数据中心id是否存在关联关系。
        boolean isExistDc = DataCenterService.isExistTenant(dcId, tId);
        if (!isExistDc) {
            String message = String.format(ResManager.loadKDString("数据[dcId=%1$d]在实体[%2$s]中不存在。",
                    "KmsApiService_6", "bos-mc-webapi", new Object[0]), dcId, "mc_datacenter_entity");
            return CustomApiResult.fail(String.valueOf(630), message);
        }

        // The cluster is looked up by the request's tenantId string, not by the numeric id tId.
        Long clusterId = TenantService.getClusterId(tenantId);
        if (Objects.isNull(clusterId)) {
            return CustomApiResult.fail(String.valueOf(630),
                    ResManager.loadKDString("所属集群不存在，请检查租户参数。", "KmsApiService_11", "bos-mc-webapi", new Object[0]));
        }
        try {
            KmsKeyDeployer deployer = new KmsKeyDeployer(new McDeploySender(clusterId));
            // The inner finally shuts the sender down whether doDeploy returns or throws; an
            // exception then reaches the outer catch and becomes a "630" failure.
            try {
                deployer.doDeploy();
            } finally {
                deployer.getSender().shutdown();
            }
            return CustomApiResult.success(ResManager.loadKDString("发布密钥成功。", "KmsApiService_12", "bos-mc-webapi", new Object[0]));
        } catch (Exception ex) {
            LOG.error("deployDataKey failed", ex);
            return CustomApiResult.fail(String.valueOf(630),
                    ResManager.loadKDString("发布工作密钥失败，请检查日志。", "KmsApiService_13", "bos-mc-webapi", new Object[0]));
        }
    }

}
