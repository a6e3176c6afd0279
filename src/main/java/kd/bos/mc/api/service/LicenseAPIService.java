/*
 * Fetches the current licenses for a tenant and applies them. The fields marked with McApiParam
 * name the request values this service uses, and doCustomService reads them only after
 * beforeCustomService succeeds. The tenant's license source decides where license contents come
 * from: public and ISV sources use getContentsByPublic, and any other source rebuilds requests
 * from the tenant's stored license records through getContentsByApi. The gathered contents are
 * converted, applied with the fromPublic flag and counted in API statistics, then the outcome is
 * logged under "mc_license". A call not marked public is skipped with a success reply when the
 * system parameter for license updates is off.
 */
package kd.bos.mc.api.service;

import com.alibaba.fastjson.JSONObject;
import com.kd.tenant.license.License;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.SystemParam;
import kd.bos.mc.license.LicenseSource;
import kd.bos.mc.mode.Tenant;
import kd.bos.mc.service.LicenseService;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.utils.MainPageUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

@McApiAuth(type = 5)
public class LicenseAPIService extends McApiService {

    /**
     * Filled from the request parameter "tenantId", but used as the tenant number in the lookup
     * below.
     */
    @McApiParam(name = "tenantId")
    public String tenantNumber;
    /**
     * Optional and false by default, in which case the system parameter check below decides
     * whether anything is fetched.
     */
    @McApiParam(name = "public", notNull = false)
    public boolean fromPublic = false;

    @McApiParam(notNull = false)
    public String traceId;

    private static final Logger LOGGER = LoggerBuilder.getLogger(IBillWebApiPlugin.class);


    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        if (StringUtils.isNotEmpty(traceId)) {
            LOGGER.info(ResManager.loadKDString("苍穹接口traceId={}", "LicenseAPIService_0", "bos-mc-webapi", new Object[0]), traceId);
        }
        Tenant tenant = TenantService.getTenantByTenantNumber(tenantNumber);
        if (Objects.isNull(tenant)) {
            return error(String.format(ResManager.loadKDString("租户信息不存在，请检查租户编码：%s", "LicenseAPIService_1", "bos-mc-webapi", new Object[0]), tenantNumber));
        }
        // When skipped, a success result is still returned so the caller sees no error, and no log
        // entry or statistic is written.
        if ((!fromPublic) && !SystemParam.isMcLicenseUpdate()) {
            return success(ResManager.loadKDString("许可下载完成（已跳过下载许可执行过程）", "LicenseAPIService_2", "bos-mc-webapi", new Object[0]), new JSONObject());
        }
        try {
            LicenseSource licenseSource = tenant.getLicenseSource();
            List<Map<String, Object>> contents = new ArrayList<>();
            if (licenseSource.isFromPublic() || licenseSource.isFromIsv()) {
                contents.addAll(LicenseService.getContentsByPublic(tenant));
            } else {
                // Stored records are found by the tenant's signature; if none exist, contents
                // stays empty and updateLicense is still called with an empty list.
                DynamicObjectCollection licenses = LicenseService.get4Update(tenant.getSignature());
                if (!licenses.isEmpty()) {
                    List<String> sns = new ArrayList<>();
                    List<String> cdKeys = new ArrayList<>();
                    List<String> codes = new ArrayList<>();
                    // The three lists are filled in the same loop, so index i of sns, cdKeys and
                    // codes always describes the same stored record.
                    for (DynamicObject lic : licenses) {
                        sns.add(lic.getString("productno"));
                        cdKeys.add(lic.getString("cdkey"));
                        codes.add(lic.getString("prodinstcode"));
                    }
                    contents.addAll(LicenseService.getContentsByApi(tenant, sns, cdKeys, codes));
                }
            }
            List<License> licenseFiles = LicenseService.getLicenseByContents(contents);
            LicenseService.updateLicense(licenseFiles, tenant, fromPublic);
            MainPageUtils.apiStatistical("License");
            Tools.addLog("mc_license", ResManager.loadKDString("调用下载许可接口", "LicenseAPIService_3", "bos-mc-webapi", new Object[0]),
                    String.format(ResManager.loadKDString("租户[%s]下载许可成功", "LicenseAPIService_4", "bos-mc-webapi", new Object[0]), tenantNumber), 0L);
            // The reported count is the number of content entries fetched, not of License objects
            // parsed; for example, two stored records that return two contents report 2.
            if (fromPublic) {
                return success(String.format(ResManager.loadKDString("许可下推完成，许可数：%s", "LicenseAPIService_5", "bos-mc-webapi", new Object[0]), contents.size()), new JSONObject());
            } else {
                return success(String.format(ResManager.loadKDString("许可下载完成，许可数：%s", "LicenseAPIService_6", "bos-mc-webapi", new Object[0]), contents.size()), new JSONObject());
            }
        } catch (Exception e) {
            // Any failure from fetching, parsing or updating is logged with its stack trace and
            // written to the operation log. The error result carries the exception message.
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            String msg = String.format(ResManager.loadKDString("租户[%1$s]下载许可失败：%2$s", "LicenseAPIService_7", "bos-mc-webapi", new Object[0]), tenantNumber, e.getMessage());
            Tools.addLog("mc_license", ResManager.loadKDString("调用下载许可接口", "LicenseAPIService_3", "bos-mc-webapi", new Object[0]), msg, 0L);
            return error(msg);
        }
    }
}
