/*
 * Returns the environment upgrade log entries for a required upgrade id and process code. After
 * base-class parameter binding it asks UpgradeUtil for the logs. A null or empty array is reported
 * as an error; otherwise the array is returned as the result data.
 */
package kd.bos.mc.api.service;

import com.alibaba.fastjson.JSONArray;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.upgrade.UpgradeUtil;

/**
 * 获取当前升级记录
 */
@McApiAuth(type = 5)
public class EnvUpdateLogService extends McApiService {
    
    @McApiParam
    public long updateId;
    
    @McApiParam
    public String processCode;
    
    @Override
    public ApiResult doCustomService(Map<String, Object> customParams) {
        if (!super.beforeCustomService(customParams)) {
            return error(getErrorMessage());
        }
        JSONArray checkResult = UpgradeUtil.getEnvUpdateLogs(updateId, processCode);
        if (checkResult == null || checkResult.size() == 0) {
            return error(ResManager.loadKDString("未查询到升级记录，请检查。",
                    "EnvUpdateLogService_0", "bos-mc-webapi", new Object[0]));
        }
        
        return success(checkResult);
    }
    
}
