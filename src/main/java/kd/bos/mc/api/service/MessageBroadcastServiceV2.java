/*
 * Forwards a V2 message broadcast to the mservice of the cluster given by clusterNum. It builds a
 * request body from optional request parameters and serializes it to JSON. It sends the body with
 * the comma-separated accountIds and returns the data map the service answers with. Exceptions
 * from the call are logged and returned as an error carrying their message.
 */
package kd.bos.mc.api.service;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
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
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.utils.MserviceApiUtil;
import kd.bos.util.ExceptionUtils;

import org.slf4j.Logger;

/**
 * @description：消息广播 V2
 * @param clusterNum 集群编码
 * @param accountIds 数据中心id，多个用逗号分隔
 */

@McApiAuth(type = 5)
public class MessageBroadcastServiceV2 extends McApiService {
    @McApiParam
    @McApiOrm(entity = "mc_environment_entity", field = "number")
    public String clusterNum;
    @McApiParam
    public String accountIds;


    private static final Logger LOGGER = LoggerBuilder.getLogger(MessageBroadcastServiceV2.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }

        // The four text fields are added only when present, while the five keys below are always
        // put, possibly with null values.
        Map<String, Object> body = new HashMap<>();
        addIfNotNull(body, "title", params.get("title"));
        addIfNotNull(body, "content", params.get("content"));
        addIfNotNull(body, "messageTitle", params.get("messageTitle"));
        addIfNotNull(body, "messageContent", params.get("messageContent"));

        // These parameters are cast directly, so toAll, showType and validTime must be strings and
        // the two lists string lists, or a ClassCastException is thrown.
        String toAll = (String) params.get("toAll");
        List<String> userTypeIds = (List<String>) params.get("userTypeIds");
        String showType = (String) params.get("showType");
        String validTime = (String) params.get("validTime");
        List<String> phoneNumbs = (List<String>) params.get("phoneNumbs");

        body.put("toAll", toAll);
        body.put("userTypeIds", userTypeIds);
        body.put("showType", showType);
        body.put("validTime", validTime);
        // The request parameter phoneNumbs is sent under the key "phones".
        body.put("phones", phoneNumbs);

        // The cluster number is resolved to an id and then to the mservice base URL used for the
        // call.
        Long clusterId = EnvironmentService.getEnvironmentId(clusterNum);
        String mserviceUrl = EnvironmentService.getMserviceUrl(clusterId);
        try {
            // The body map is serialized with fastjson, which by default omits keys whose value is
            // null.
            Map<String, Object> data = MserviceApiUtil.messageBroadcastV2(mserviceUrl, accountIds, JSON.toJSONString(body));
            return success(ResManager.loadKDString("调用接口成功", "MessageBroadcastServiceV2_0", "bos-mc-webapi"), data);
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return error(String.format(ResManager.loadKDString("调用接口失败：%s", "MessageBroadcastServiceV2_1", "bos-mc-webapi"), e.getMessage()));
        }

    }

    private void addIfNotNull(Map<String, Object> body, String key, Object value) {
        if (Objects.nonNull(value)) {
            body.put(key, value);
        }
    }

}
