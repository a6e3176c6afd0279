/*
 * Starts a gray release for one product in an environment. The product's app group comes from
 * GrayAppUtils and the comma-separated data center ids go through the dcValidate hook. The
 * overridable createOperationHelper and doGrayOperation steps then run releaseGray. The reply
 * carries taskId, message, state and operationType, and the caller is expected to poll for the
 * outcome by taskId.
 */
package kd.bos.mc.api.service.gray;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.upgrade.gray.GrayAppUtils;
import kd.bos.mc.upgrade.gray.GrayOperationResult;
import kd.bos.mc.upgrade.gray.operation.GrayOperationHelper;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 发布灰度接口
 */
public class ReleaseGrayService extends McApiService {
    /**
     * Records exceptions thrown while building the helper or running the release.
     */
    private static final Logger logger = LoggerBuilder.getLogger(ReleaseGrayService.class);
    @McApiParam
    @McApiOrm(entity = "mc_environment_entity", field = "number")
    public String number;
    @McApiParam
    public String prod;
    @McApiParam
    public String dcIds;

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        // The environment id is resolved before the app group, because GrayAppUtils is scoped to
        // it.
        long envId = EnvironmentService.getEnvironmentId(number);
        GrayAppUtils grayAppUtils = new GrayAppUtils(envId);
        String appGroup = grayAppUtils.getAppGroup(prod);
        // Each id is trimmed, so "1, 2" becomes ["1", "2"].
        List<String> dcIdList = Arrays.stream(dcIds.split(",")).map(String::trim).collect(Collectors.toList());
        // 数据中心校验
        dcValidate(dcIdList);

        GrayOperationResult result;
        try {
            // Exceptions from creating the helper or from the release are returned with code 609
            // and the exception message.
            GrayOperationHelper operationHelper = createOperationHelper(envId, prod, appGroup);
            result = doGrayOperation(operationHelper);
        } catch (Exception e) {
            logger.error("execute gray operation error.", e);
            return error(609, e.getMessage());
        }
        String taskId = result.getTaskId();
        // An empty taskId means no task was started, so code 609 is returned together with the
        // rest of the result.
        if (StringUtils.isEmpty(taskId)) {
            return error(609, ResManager.loadKDString("完成灰度操作调用失败", "ReleaseGrayService_0", "bos-mc-webapi"), this.toMap(result));
        }
        return success(ResManager.loadKDString("完成灰度操作调用成功，请根据taskId轮询结果", "ReleaseGrayService_1", "bos-mc-webapi"), this.toMap(result));
    }

    /**
     * createOperationHelper
     *
     * @param envId   环境id
     * @param prod    升级产品
     * @param appGroup 应用组
     * @return 升级信息执行对象
     */
    protected GrayOperationHelper createOperationHelper(long envId, String prod, String appGroup) {
        // Protected so that a subclass can supply a different helper for the same environment,
        // product and group.
        return new GrayOperationHelper(envId, prod, appGroup);
    }

    /**
     * 数据中心校验
     *
     * @param dcIds 数据中心id列表
     */
    protected void dcValidate(List<String> dcIds) {
    }

    private Map<String, String> toMap(GrayOperationResult result) {
        Map<String, String> res = new HashMap<>();
        res.put("taskId", result.getTaskId());
        res.put("message", result.getMessage());
        res.put("state", result.getStatus());
        // Assumes the result always has an operation type, because toString is called on it
        // directly.
        res.put("operationType", result.getOperationType().toString());
        return res;
    }

    protected GrayOperationResult doGrayOperation(GrayOperationHelper operationHelper) throws Exception {
        // An empty callback is passed to releaseGray, so nothing extra runs at that point.
        return operationHelper.releaseGray(() -> {

        });
    }
}
