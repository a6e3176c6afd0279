/*
 * Starts a patch upgrade for an environment given by its number. After the base checks it resolves
 * the environment id, using 0 when the number is not registered. It compares the requested data
 * center ids with those enabled for that environment and logs any that are not enabled. It then
 * builds an UpgradeParam with the patch path, the restart and big-table flags and the
 * executeUnitMap from the raw params, and runs the default upgrade flow. Ids that are not enabled
 * are only logged, and the upgrade still receives the full requested list.
 */
package kd.bos.mc.api.service;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.upgrade.FlowControl;
import kd.bos.mc.upgrade.UpgradeParam;
import kd.bos.mc.upgrade.transformer.UpgradeStateTransformer;
import kd.bos.mc.utils.Tools;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;

/**
 * @description: 升级接口
 */
@McApiAuth(type = 5)
public class UpgradeService extends McApiService {

    /**
     * 环境编码
     */
    @McApiParam(name = "number")
    @McApiOrm(entity = "mc_environment_entity", field = "number")
    public String envNum;
    /**
     * 数据中心id,id以逗号分隔
     */
    @McApiParam(name = "DCID", notNull = false)
    public String dataCenterId;
    /**
     * 补丁路径
     */
    @McApiParam(name = "patchName", notNull = false)
    public String path;
    /**
     * 是否重启环境
     */
    @McApiParam(notNull = false)
    public boolean isRestartEnv = false;
    /** 是否大表打包*/
    @McApiParam(notNull = false)
    public boolean bigTablePack = false;

    private static final Logger LOGGER = LoggerBuilder.getLogger(UpgradeService.class);

    /**
     * 执行API接口
     *
     * @param params params 参数
     */
    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        //校验环境账号，如果环境账号不为注册环境账号，则使用0
        Long envId = EnvironmentService.getEnvironmentId(this.envNum);
        if (Objects.isNull(envId)) {
           envId = 0L;
        }
        //获取当前环境启用的数据中心
        Set<String> enableDcIds = DataCenterService.getEnableDCIDByClusterID(envId).stream()
                .map(String::valueOf).collect(Collectors.toSet());
        // The ids are split on commas without trimming. For example, with "1,5" requested and
        // {1,2} enabled, {5} is left after the removal below and gets logged.
        Set<String> dcIds = Objects.isNull(this.dataCenterId) ? Collections.emptySet()
                : Arrays.stream(this.dataCenterId.split(",")).collect(Collectors.toSet());
        dcIds.removeAll(enableDcIds);
        // The check only writes an operation log entry and a warning and never returns early.
        if (CollectionUtils.isNotEmpty(dcIds)) {
            //禁用的数据中心
            String msg = String.format(
                    ResManager.loadKDString("数据中心id：【%s】，不存在或未启用请检查。", "UpgradeService_3", "bos-mc-webapi", new Object[0]),
                    String.join(",", dcIds)
            );
            Tools.addLog("mc_update_choice",
                    ResManager.loadKDString("升级","UpgradeService_0", "bos-mc-webapi", new Object[0]),
                    msg);
            LOGGER.warn(msg);
        }

        // The execute-unit map is taken from the raw params with an unchecked cast and is null
        // when the key is absent.
        Map<String, Object> executeUnitMap = (Map<String, Object>) params.get("executeUnitMap");
        // The original comma-separated string is passed on unchanged, including any ids reported
        // above as not enabled.
        UpgradeParam param = new UpgradeParam(envId, this.dataCenterId, this.path, null,executeUnitMap);
        param.setBigTablePack(bigTablePack);
        param.setFromApi(true);
        param.setRestartEnv(this.isRestartEnv);
        try {
            Tools.addLog("mc_update_choice",
                    ResManager.loadKDString("升级","UpgradeService_0", "bos-mc-webapi", new Object[0]),
                    ResManager.loadKDString("调用接口升级","UpgradeService_1", "bos-mc-webapi", new Object[0]));
            JSONObject upgradeJson = FlowControl.getFlowControl().defaultUpgrade(param);
            return success(UpgradeStateTransformer.getHistoricalUpgradeJson(upgradeJson));
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            // Upgrade failures return the full stack trace text in the error message.
            return error(String.format(ResManager.loadKDString("升级错误:%s", "UpgradeService_2", "bos-mc-webapi", new Object[0]), ExceptionUtils.getExceptionStackTraceMessage(e)));
        }
    }
}
