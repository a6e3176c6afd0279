/*
 * Returns one data center of a tenant: the one flagged as default if there is one, and otherwise
 * the last one in the list. All of the tenant's data centers are fetched from WelkinLoginUtil and
 * scanned in order.
 */
package kd.bos.mc.api.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.utils.WelkinLoginUtil;

/**
 * 根据租户编码获取默认数据中心信息，无默认时取最后一个
 */
@McApiAuth(type = 5)
public class GetSingleDataCenterInfoService extends McApiService {

    @McApiParam
    @McApiOrm(entity = "mc_tenants", field = "billno")
    public String tenantNumber;

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        // The second argument is passed as null.
        JSONArray result = WelkinLoginUtil.getAllDataCenter(tenantNumber, null);
        // A tenant with no data centers gets an error that names the tenant number.
        if (result.isEmpty()) {
            return error(String.format(ResManager.loadKDString("无可用数据中心(tenantNumber=%s)", "GetSingleDataCenterInfoService_0", "bos-mc-webapi"), tenantNumber));
        }
        // The first entry whose isdefault is Boolean TRUE wins. Entries where it is false or
        // missing are skipped.
        for (Object o : result) {
            JSONObject json = (JSONObject) o;
            Boolean isDefault = (Boolean) json.get("isdefault");
            if (Boolean.TRUE.equals(isDefault)) {
                return success(json);
            }
        }
        // With no default, the last entry is returned. For example, of three data centers with
        // none flagged, the third is chosen.
        return success(result.get(result.size() - 1));
    }

}
