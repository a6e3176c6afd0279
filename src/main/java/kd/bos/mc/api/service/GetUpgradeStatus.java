/*
 * Reports the progress of one upgrade run identified by updateId. The stored status log is fetched
 * from UpdateService. A missing log produces an error naming the id; otherwise the log's stat
 * value is rewritten through UpgradeStateTransformer and the whole log object is returned.
 */
package kd.bos.mc.api.service;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.service.UpdateService;
import kd.bos.mc.upgrade.transformer.UpgradeStateTransformer;

/**
 * <p><b>升级状态接口</b></p>
 * <pre>
 * body:{"updateId" : 1}
 * </pre>
 */
@McApiAuth(type = 5)
public class GetUpgradeStatus extends McApiService {

    @McApiParam
    public long updateId;

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if(!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        // 获取升级状态
        JSONObject statusLog = UpdateService.getStatusLog(updateId);

        // A null log means nothing is recorded for this id; the id appears in the message through
        // %d.
        if (Objects.isNull(statusLog)) {
            return error(String.format(ResManager.loadKDString("updateId【%d】未查询到升级状态信息，请检查。", "GetUpgradeStatus_1", "bos-mc-webapi"), updateId));
        }
        String stat = statusLog.getString("stat");
        // The raw stat is replaced in place, so callers receive the historical form of the state
        // while every other log field stays as stored.
        statusLog.put("stat", UpgradeStateTransformer.getHistoricalState(stat));
        return success(ResManager.loadKDString("获取升级状态成功", "GetUpgradeStatus_0", "bos-mc-webapi"), statusLog);
    }
}
