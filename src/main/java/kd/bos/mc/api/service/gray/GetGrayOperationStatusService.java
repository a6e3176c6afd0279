/*
 * Polling endpoint for a gray operation. It parses the taskId parameter as a long and returns a
 * map whose only key, "state", holds the summary state from GrayOperationTaskHelper. Any failure,
 * including a non-numeric id, is logged and returned as an error with the exception message.
 */
package kd.bos.mc.api.service.gray;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.upgrade.gray.GrayOperationTaskHelper;

/**
 * 灰度操作进展轮询接口<br>
 */
public class GetGrayOperationStatusService extends McApiService {
    /**
     * 任务ID
     */
    @McApiParam
    public String taskId;

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        try {
            // A value such as "abc" throws NumberFormatException here, which lands in the catch
            // below.
            long taskId = Long.parseLong(this.taskId);
            Map<String, String> resultMap = getResultMap(taskId);
            return success(ResManager.loadKDString("接口调用成功", "GetGrayOperationStatusService_0", "bos-mc-webapi"), resultMap);
        } catch (Exception e) {
            LOGGER.error("get gray operation status error. taskId = {}", this.taskId, e);
            return error(e.getMessage());
        }
    }

    /**
     * 通过任务ID获取执行结果，结果集处理
     *
     * @param taskId taskId
     */
    private Map<String, String> getResultMap(long taskId) {
        Map<String, String> res = new HashMap<>();
        // The summary state is passed through as is, with no mapping of its values.
        String summaryState = GrayOperationTaskHelper.getSummaryState(taskId);
        res.put("state", summaryState);
        return res;
    }
}
