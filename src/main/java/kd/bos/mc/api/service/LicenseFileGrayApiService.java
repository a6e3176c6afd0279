/*
 * Returns a tenant's gray licenses. It looks up the tenant by number and loads the gray license
 * records by the tenant signature. It parses each record's content and turns every child license
 * into one entry holding the tenant's bill number and the license content plus its features. Any
 * exception while parsing aborts the whole call with an error, so no partial list is ever
 * returned.
 */
package kd.bos.mc.api.service;

import com.alibaba.fastjson.JSONObject;
import com.kd.tenant.license.License;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.mode.Tenant;
import kd.bos.mc.service.GrayLicenseService;
import kd.bos.mc.service.LicenseService;
import kd.bos.mc.service.TenantService;
import kd.bos.util.StringUtils;

/**
 * @description：获取订阅关系内的灰度license信息
 * @param tenantNumber 必填，租户编码
 */
public class LicenseFileGrayApiService extends McApiService {
    /**
     * Bound from the request parameter "tenantId", but it is looked up as a tenant number.
     */
    @McApiParam(name = "tenantId")
    public String tenantNumber;
    @McApiParam(notNull = false)
    public String traceId;

    @Override
    public ApiResult doCustomService(Map<String,Object> params) {

        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }

        if (StringUtils.isNotEmpty(traceId)) {
            LOGGER.info(ResManager.loadKDString("苍穹接口traceId={}","LicenseFileAPIService_0", "bos-mc-webapi"), traceId);
        }

        Tenant tenant = TenantService.getTenantByTenantNumber(tenantNumber);

        if(Objects.isNull(tenant)){
            return error(String.format(ResManager.loadKDString(
                    "租户信息不存在，请检查租户编码：%s", "LicenseFileAPIService_1", "bos-mc-webapi"), tenantNumber));
        }
        DynamicObject[] mcLicenses = GrayLicenseService.get4Api(tenant.getSignature());
        // Sized by record count only; one record can contribute several entries, one per child
        // license.
        List<JSONObject> list = new ArrayList<>(mcLicenses.length);
        try {
            for (DynamicObject mcLic : mcLicenses){
                String content = mcLic.getString("content");
                License licenseFile = GrayLicenseService.getLicenseByContent(content);
                // Only the child licenses become entries; the parsed parent license itself is not
                // added.
                for (License grayLic : licenseFile.getChildren()) {
                    JSONObject info = LicenseService.getLicenseContent(grayLic);
                    // Unlike the standard license API, each entry also carries the license's
                    // features.
                    info.put("features", grayLic.getFeatures());
                    JSONObject data = new JSONObject();
                    data.put("tenantId", tenant.getBillNo());
                    data.put("content", info);
                    list.add(data);
                }
            }
        } catch (Exception e) {
            return error(String.format(ResManager.loadKDString(
                    "接口获取灰度许可失败：%s", "LicenseFileAPIService_11", "bos-mc-webapi"), e.getMessage()));
        }
        return success("Getting gray licenses successfully.", list);
    }

}
