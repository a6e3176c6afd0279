/*
 * Deletes a batch of broadcast messages on the cluster whose number is given, making one remote
 * call per entry of the msgInfo list. Each entry supplies a dcId and a msgId. Each call's result,
 * or its stack trace on failure, is collected into a map keyed by dcId. A single failure turns the
 * whole response into an error with code 601, but the map still carries every entry's outcome.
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
public class DeleteBroadcastMessageV2 extends McApiService {

	@McApiParam
	@McApiOrm(entity = "mc_environment_entity", field = "number")
	public String clusterNum;

	private static final Logger LOGGER = LoggerBuilder.getLogger(DeleteBroadcastMessageV2.class);

	@Override
	public ApiResult doCustomService(Map<String, Object> parameters) {
		// 数据校验
		if (!super.beforeCustomService(parameters)) {
			return error(getErrorMessage());
		}
		Object argMsgInfo = parameters.get("msgInfo");
		if (Objects.isNull(argMsgInfo)) {
			return error(ResManager.loadKDString("msgInfo不能为空", "DeleteBroadcastMessageV2_0", "bos-mc-webapi"));
		} else if (!(argMsgInfo instanceof List)) {
			return error(ResManager.loadKDString("msgInfo格式异常", "DeleteBroadcastMessageV2_1", "bos-mc-webapi"));
		}
		// Only the list itself is type-checked; its entries are read as maps from string keys to
		// string values.
		List<Map<String, String>> msgInfo = (List<Map<String, String>>) argMsgInfo;
		// 集群ID
		Long clusterId = EnvironmentService.getEnvironmentId(clusterNum);
		// 微服务地址
		String mserviceUrl = EnvironmentService.getMserviceUrl(clusterId);
		// 调用结果
		Map<String, String> res = new HashMap<>();
		// 异常标识
		boolean hasFailed = false;
		// A failed entry does not stop the loop. Because results are keyed by dcId, two entries
		// with the same dcId keep only the later outcome: for example, entries (dc1, m1) and (dc1,
		// m2) leave a single key dc1 holding the outcome for m2.
		for (Map<String, String> map : msgInfo) {
			String dcId = map.get("dcId");
			String msgId = map.get("msgId");
			try {
				res.put(dcId, MserviceApiUtil.messageDeleteV2(mserviceUrl, dcId, msgId));
			} catch (Exception e) {
				hasFailed = true;
				LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
				res.put(dcId, ExceptionUtils.getExceptionStackTraceMessage(e));
			}
		}
		// 根据异常标识返回结果
		return hasFailed ? error(601, ResManager.loadKDString("调用接口异常", "DeleteBroadcastMessageV2_2", "bos-mc-webapi"), res)
				: success(ResManager.loadKDString("调用接口成功", "DeleteBroadcastMessageV2_3", "bos-mc-webapi"), res);
	}
}
