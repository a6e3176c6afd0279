/*
 * Replaces the gray strategy of one data center and then deploys it for the data center's cluster.
 * Each non-empty entry in data must carry prodNum, appIds and appGroup. A missing field rejects
 * the whole request before anything is saved, because saving only happens after the loop. A
 * restricted user list gets the admin id appended. GrayUserService saves the collected
 * GrayDeployInfo list first, and only then does GrayStrategyProcessor deploy, so the deploy works
 * from the freshly saved strategy.
 */
package kd.bos.mc.api.service.gray;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.upgrade.gray.GrayDeployInfo;
import kd.bos.mc.upgrade.gray.GrayStrategyProcessor;
import kd.bos.mc.upgrade.gray.GrayUserService;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * 灰度策略更新
 */
@McApiAuth(type = 5)
public class UpgradeGrayStrategy extends McApiService {

    /**
     * 数据中心id
     */
    @McApiParam
    @McApiOrm(entity = "mc_datacenter_entity", field = "id")
    public long datacenterId;
    /**
     * 策略数据字段
     */
    @McApiParam(name = "data")
    public List<Map<String, Object>> dataList;

    /**
     * Records failures from the save or the deploy, keyed by the cluster id.
     */
    private static final Logger LOGGER = LoggerBuilder.getLogger(UpgradeGrayStrategy.class);

    /**
     * admin
     */
    private static final String ADMIN_UID = "1";

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        // Strategies are saved and deployed per cluster, so a data center without a cluster is
        // rejected.
        Long clusterId = DataCenterService.getCluster(datacenterId);
        if (Objects.isNull(clusterId)) {
            return error(ResManager.loadKDString("无法获取集群ID", "UpgradeGrayStrategy_0", "bos-mc-webapi"));
        }
        // 构建灰度信息
        List<GrayDeployInfo> grayList = new LinkedList<>();
        for (Map<String, Object> map : dataList) {
            // Empty entries are skipped silently instead of failing validation.
            if (map.isEmpty()) {
                continue;
            }
            String prodNum = (String) map.get("prodNum");
            String appIds = (String) map.get("appIds");
            String appGroup = (String) map.get("appGroup");
            if (StringUtils.isEmpty(prodNum) || StringUtils.isEmpty(appGroup) || StringUtils.isEmpty(appIds)) {
                return error(ResManager.loadKDString("请完善data中的参数prodNum、appIds、appGroup。", "UpgradeGrayStrategy_1", "bos-mc-webapi"));
            }
            // A missing "users" key gives an empty list, which stays empty and receives no admin
            // id.
            List<String> users = (List<String>) map.getOrDefault("users", new ArrayList<>());
            // For example, ["u1"] becomes ["u1", "1"], while ["*", "u2"] and [] are left
            // unchanged.
            if (!users.contains("*") && !users.isEmpty()) {
                if (!users.contains(ADMIN_UID)) {
                    // admin用户也需要加入
                    users.add(ADMIN_UID);
                }
            }
            // The data center id is stored as a string.
            grayList.add(new GrayDeployInfo(String.valueOf(datacenterId), prodNum, appIds, appGroup, users));
        }
        GrayUserService service = new GrayUserService(clusterId);
        try {
            // The save must come before doDeploy, and an exception from either step returns an
            // error that includes the full stack trace.
            service.save(datacenterId, grayList);
            GrayStrategyProcessor processor = new GrayStrategyProcessor(clusterId);
            processor.doDeploy();
        } catch (Exception e) {
            LOGGER.error(ResManager.loadKDString("灰度人员信息发布异常: envId -> {}", "UpgradeGrayStrategy_2", "bos-mc-webapi"), clusterId, e);
            return error(String.format(ResManager.loadKDString("灰度策略接口调用异常：%s", "UpgradeGrayStrategy_3", "bos-mc-webapi"), ExceptionUtils.getExceptionStackTraceMessage(e)));
        }
        // Success carries no data.
        return success(ResManager.loadKDString("灰度策略更新成功", "UpgradeGrayStrategy_4", "bos-mc-webapi"), null);
    }

}
