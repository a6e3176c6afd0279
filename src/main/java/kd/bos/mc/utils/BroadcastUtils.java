/*
 * Sends and removes broadcast messages for a cluster's data centers through its microservice
 * address. Both methods look up that address by cluster id and hand the work to MserviceApiUtil.
 */
package kd.bos.mc.utils;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

import kd.bos.mc.service.EnvironmentService;

/**
 * 消息广播：经集群的消息中心发送到数据中心、从数据中心删除
 */
public class BroadcastUtils {

    private BroadcastUtils() {
    }

    /**
     * 向集群的数据中心（id 以逗号分隔）广播消息，持续 duringTime
     */
    public static void messageBroadcast(long clusterId, String accountIds, String title, String message, int duringTime) throws Exception {
        JSONObject body = new JSONObject();
        body.put("title", title);
        body.put("message", message);
        body.put("duringTime", duringTime);
        // The whole comma-separated id list goes out in one request, and the JSON body carries
        // title, message and duringTime.
        MserviceApiUtil.messageBroadcastV2(EnvironmentService.getMserviceUrl(clusterId), accountIds, body.toJSONString());
    }

    /**
     * 从集群的数据中心（id 以逗号分隔）删除消息 msgCode
     */
    public static void deleteBroadcast(long clusterId, String msgCode, String accountIds) throws IOException {
        String url = EnvironmentService.getMserviceUrl(clusterId);
        // Deletion is one request per data center with surrounding spaces trimmed; a failure for
        // one id throws and the later ids are not tried.
        for (String dcId : accountIds.split(",")) {
            MserviceApiUtil.messageDeleteV2(url, dcId.trim(), msgCode);
        }
    }

}
