/*
 * Applies a license text sent in the request to one tenant. Once the base class's checks pass, it
 * looks up the tenant by the tenantNum parameter and wraps the license string as a single content
 * entry. LicenseService then turns that entry into License objects and applies them to the tenant.
 * Success and failure are both written to the operation log under "mc_license". Any exception from
 * parsing or updating is turned into an error result that carries the exception message.
 */
package kd.bos.mc.api.service;

import com.kd.tenant.license.License;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.mode.Tenant;
import kd.bos.mc.service.LicenseService;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.utils.Tools;
import kd.bos.util.ExceptionUtils;

import org.slf4j.Logger;

@McApiAuth(type = 5)
public class ImportLicenseService extends McApiService {

    private static final Logger LOGGER = LoggerBuilder.getLogger(ImportLicenseService.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        // The base check runs before any parameter is read; when it fails, the message it recorded
        // is returned.
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        String tenantNum = (String) params.get("tenantNum");
        Tenant tenant = TenantService.getTenantByTenantNumber(tenantNum);
        if (Objects.isNull(tenant)) {
            return error(String.format(ResManager.loadKDString("租户[%s]所属租户信息不存在", "ImportLicenseService_0",
                    "bos-mc-webapi", new Object[0]), tenantNum));
        }
        String license = (String) params.get("license");
        // Only a null license is rejected here; an empty or malformed string goes on, and its
        // failure surfaces from LicenseService in the catch block below.
        if (Objects.isNull(license)) {
            return error(ResManager.loadKDString("许可信息有误，请检查", "ImportLicenseService_1", "bos-mc-webapi", new Object[0]));
        }
        try {
            // Each entry in the content list is a map holding the license text under "content", so
            // this single license becomes a one-element list.
            List<Map<String, Object>> contents = new ArrayList<>();
            Map<String, Object> licenseInfo = new HashMap<>();
            licenseInfo.put("content", license);
            contents.add(licenseInfo);
            List<License> licenseFiles = LicenseService.getLicenseByContents(contents);
            LicenseService.updateLicense(licenseFiles, tenant, true);
            Tools.addLog("mc_license", ResManager.loadKDString("更新许可", "ImportLicenseService_2", "bos-mc-webapi", new Object[0]),
                    String.format(ResManager.loadKDString("租户“%s”的许可已成功更新。", "ImportLicenseService_3", "bos-mc-webapi", new Object[0]), tenantNum));
        } catch (Exception e) {
            // The same formatted message goes both to the operation log and to the error result,
            // so the caller sees the exception text.
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            Tools.addLog("mc_license", ResManager.loadKDString("更新许可", "ImportLicenseService_2", "bos-mc-webapi", new Object[0]),
                    String.format(ResManager.loadKDString("租户[%1$s]更新许可失败：%2$s", "ImportLicenseService_4", "bos-mc-webapi", new Object[0]), tenantNum, e.getMessage()));
            return error(String.format(ResManager.loadKDString("租户[%1$s]更新许可失败：%2$s", "ImportLicenseService_4", "bos-mc-webapi", new Object[0]), tenantNum, e.getMessage()));
        }

        return success(String.format(ResManager.loadKDString("租户“%s”的许可已成功更新。", "ImportLicenseService_3",
                "bos-mc-webapi", new Object[0]), tenantNum));
    }
}
