/*
 * Broadcasts a titled message with a duration to a comma-separated list of data centers in one
 * cluster. The cluster is given by id or, when the id is 0, resolved from its number. The call is
 * rejected if any listed data center has enable equal to "0". Otherwise it calls BroadcastUtils
 * and records the outcome in the broadcast_history log, on success and on failure.
 */
package kd.bos.mc.api.service;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.utils.BroadcastUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * @description：消息广播
 * @param clusterNum 集群编码
 * @param clusterId 当 clusterNum 为空时，必填 集群Id
 * @param accountIds 数据中心id，多个用逗号分隔
 * @param title      消息标题
 * @param message    消息内容
 * @param duringTime 持续时间
 */

@McApiAuth(type = 5)
public class MessageBroadcastService extends McApiService {
    @McApiParam(notNull = false)
    @McApiOrm(entity = "mc_environment_entity", field = "number")
    public String clusterNum;
    /**
     * A primitive, so a missing value reads as 0, which the checks below treat as not supplied.
     */
    @McApiParam(notNull = false)
    @McApiOrm(entity = "mc_environment_entity", field = "id")
    public long clusterId;
    @McApiParam
    public String accountIds;
    @McApiParam
    public String title;
    @McApiParam
    public String message;
    @McApiParam
    public int duringTime;

    private static final Logger LOGGER = LoggerBuilder.getLogger(MessageBroadcastService.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        // At least one way of naming the cluster is required.
        if (StringUtils.isEmpty(clusterNum) && clusterId == 0){
            return error(ResManager.loadKDString("请传入clusterId或clusterNum", "MessageBroadcastService_0", "bos-mc-webapi"));
        }
        // When both are given, the id wins and clusterNum is not looked up.
        if (clusterId ==0) {
            Long id = EnvironmentService.getEnvironmentId(clusterNum);
            if (Objects.isNull(id)) {
                return error(ResManager.loadKDString("无法获取集群ID", "MessageBroadcastService_1", "bos-mc-webapi"));
            }
            clusterId = id;
        }
        // accountIds is split on commas and each part parsed as a long, so "1001,1002" becomes
        // [1001, 1002]. A non-numeric part throws NumberFormatException before any broadcast. The
        // query returns only the listed centers that are disabled.
        DynamicObjectCollection dcs = QueryServiceHelper.query("mc_datacenter_entity", "id", new QFilter[]{
                new QFilter("id", "in", Arrays.stream(accountIds.split(","))
                        .map(Long::parseLong).collect(Collectors.toList())),
                new QFilter("enable", "=", "0")});
        if (!dcs.isEmpty()) {
            // Disabled ids are joined with "、"; for example, ids 5 and 7 give "5、7" in the error
            // message.
            String dcIds = dcs.stream().map(dc -> String.valueOf(dc.get("id")))
                    .collect(Collectors.joining("、"));
            return error(String.format(ResManager.loadKDString("数据中心[%s]未启用", "MessageBroadcastService_2", "bos-mc-webapi"), dcIds));
        }
        try {
            // The raw accountIds string is passed on, not the parsed ids.
            BroadcastUtils.messageBroadcast(clusterId, accountIds, title, message, duringTime);
            Tools.addLog("broadcast_history", ResManager.loadKDString("消息广播", "MessageBroadcastService_3", "bos-mc-webapi"),
                    ResManager.loadKDString("消息广播成功。", "MessageBroadcastService_4", "bos-mc-webapi"));

            return success(ResManager.loadKDString("消息广播成功", "MessageBroadcastService_5", "bos-mc-webapi"), null);
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            String msg = String.format(ResManager.loadKDString("消息广播失败：%s", "MessageBroadcastService_6", "bos-mc-webapi"), e.getMessage());
            // Failures are also written to broadcast_history, with the exception message.
            Tools.addLog("broadcast_history", ResManager.loadKDString("消息广播", "MessageBroadcastService_3", "bos-mc-webapi"),
                    msg);
            return error(msg);
        }
    }

}
