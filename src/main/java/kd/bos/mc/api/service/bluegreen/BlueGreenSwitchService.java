/*
 * Switches an environment between its blue and green clusters through an API call. doCustomService
 * resolves envNum to an id, runs preValidate, then calls BGUtils.execBGClusterToggle. A failed
 * validation is thrown as a RuntimeException and, like any other Throwable, is logged. It is then
 * returned as an error whose text holds the exception message and the environment number.
 */
package kd.bos.mc.api.service.bluegreen;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.upgrade.BGUtils;
import kd.bos.mc.upgrade.UpgradeUtil;

import org.slf4j.Logger;

/**
 * 功能：执行蓝绿环境切换的API 
 */
public class BlueGreenSwitchService extends McApiService {

    private static final Logger logger = LoggerBuilder.getLogger(BlueGreenSwitchService.class);

    @McApiParam
    public String envNum;

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        try {

            // Resolved inside the try block, so a failure to look up envNum also becomes an error
            // result.
            long envId = EnvironmentService.getEnvironmentId(envNum);
            preValidate(envId);
            BGUtils.execBGClusterToggle(envId);
            return success(ResManager.loadKDString("\u84dd\u7eff\u96c6\u7fa4\u5207\u6362\u6210\u529f","BlueGreenSwitchService_0", "bos-mc-webapi",
                    new Object[0]));

        } catch (Throwable e) {
            logger.error("blue-green switch error.", e);
            return error(
                    String.format(ResManager.loadKDString("\u84dd\u7eff\u5207\u6362\u5f02\u5e38\uff0c%1$s \u96c6\u7fa4\u7f16\u7801\uff1a%2$s", "BlueGreenSwitchService_1",
                            "bos-mc-webapi",
                            new Object[0]), e.getMessage(), envNum));
        }
    }

    /**
     * Checks in order that blue-green upgrade is enabled, that the settings check returns an empty
     * message, and that the green cluster is not being upgraded; the first failure stops the
     * switch.
     */
    private void preValidate(long envId) {
        boolean isOpenBlueGreen = BGUtils.isBGDeploy(envId);
        if (!isOpenBlueGreen) {
            throw new RuntimeException(ResManager.loadKDString("\u96c6\u7fa4\u672a\u914d\u7f6e\u84dd\u7eff\u5347\u7ea7\u4fe1\u606f\uff0c\u65e0\u6cd5\u8fdb\u884c\u84dd\u7eff\u96c6\u7fa4\u5207\u6362\u3002",
                    "BlueGreenSwitchService_4", "bos-mc-webapi",
                    new Object[0]));
        }
        String msg = BGUtils.checkBGSettings(envId);
        if(StringUtils.isNotEmpty(msg)){
            throw new RuntimeException(msg);
        }
        long greenEnvId = BGUtils.isExistGreenCluster(envId);
        // The in-progress check uses the green cluster id, because the deploy service upgrades the
        // green cluster rather than the requested environment.
        if(UpgradeUtil.isBGUpdating(greenEnvId)){
            throw new RuntimeException(ResManager.loadKDString("\u73af\u5883\u6b63\u5728\u6267\u884c\u84dd\u7eff\u5347\u7ea7\uff0c\u4e0d\u5141\u8bb8\u6267\u884c\u84dd\u7eff\u5207\u6362\u3002","BlueGreenSwitchService_3", "bos-mc-webapi", new Object[0]));
        }
    }
}
