/*
 * Looks up broadcast messages by data center through the cluster's mservice URL. The request's
 * msgInfo list holds maps with "dcId" and "msgId". Each lookup result, or the stack trace of its
 * failure, is stored under its dcId. Any failure turns the whole response into an error.
 */
package kd.bos.mc.api.service;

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

@McApiAuth(type = 5)
public class MessageBroadcastSearch extends McApiService {
    /**
     * Required, and mapped to the number field of the environment entity; it is resolved to a
     * cluster id and from that to the mservice URL.
     */
    @McApiParam
    @McApiOrm(entity = "mc_environment_entity", field = "number")
    public String clusterNum;

    private static final Logger LOGGER = LoggerBuilder.getLogger(MessageBroadcastSearch.class);


    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }

        Object argMsgInfo = params.get("msgInfo");
        if (Objects.isNull(argMsgInfo)) {
            return error(ResManager.loadKDString("msgInfo不能为空", "MessageBroadcastSearch_0", "bos-mc-webapi"));
        }
        // Only the List type is checked here; its elements are cast to string maps without
        // checking.
        if (!(argMsgInfo instanceof List)) {
            return error(ResManager.loadKDString("msgInfo格式异常", "MessageBroadcastSearch_1", "bos-mc-webapi"));
        }

        List<Map<String, String>> msgInfo = (List<Map<String,String>>)argMsgInfo;
        Long clusterId = EnvironmentService.getEnvironmentId(clusterNum);
        String mserviceUrl = EnvironmentService.getMserviceUrl(clusterId);

        Map<String, String> res = new HashMap<>();
        boolean hasFailed = false;
        for (Map<String, String> map : msgInfo) {

            // Results are keyed by dcId, so a dcId that appears twice keeps only the result of its
            // last message.
            String dcId = map.get("dcId");
            String msgId = map.get("msgId");

            try {
                res.put(dcId, MserviceApiUtil.searchMessage(mserviceUrl, dcId, msgId));
            } catch (Exception e) {
                // A failure does not stop the loop; the remaining data centers are still queried.
                hasFailed = true;
                LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                res.put(dcId, ExceptionUtils.getExceptionStackTraceMessage(e));
            }

        }

        // If any lookup failed, only a generic error message is returned and the per-data-center
        // results collected in res are discarded.
        return hasFailed ?
                error(ResManager.loadKDString("调用接口异常", "MessageBroadcastSearch_2", "bos-mc-webapi")) :
                success(ResManager.loadKDString("调用接口成功", "MessageBroadcastSearch_3", "bos-mc-webapi"), res);
    }

}
