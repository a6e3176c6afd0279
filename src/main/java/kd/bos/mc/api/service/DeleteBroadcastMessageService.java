/*
 * Deletes one broadcast message for a cluster after the base class validates the request
 * parameters, then records the outcome in the broadcast history log. The cluster must have a
 * service address configured before deletion is attempted. An IOException from the deletion is
 * logged with its stack trace, recorded as a failed history entry and returned as an error. A
 * successful deletion writes its own history entry and a success result.
 */
package kd.bos.mc.api.service;

import java.io.IOException;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.utils.BroadcastUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

@McApiAuth(type = 5)
public class DeleteBroadcastMessageService extends McApiService {

	@McApiParam
	public long clusterId;
	@McApiParam
	public String msgCode;
	@McApiParam
	public String accountIds;
	
	private static final Logger LOGGER = LoggerBuilder.getLogger(DeleteBroadcastMessageService.class);
	
	@Override
	public ApiResult doCustomService(Map<String, Object> parameters) {
		// 数据校验
		if (!super.beforeCustomService(parameters)) {
			return error(getErrorMessage());
		}
		try {
			// The address itself is not passed on; it is fetched only so that clusters with no
			// service address configured are refused.
			String mserviceUrl = EnvironmentService.getMserviceUrl(clusterId);
			if(StringUtils.isEmpty(mserviceUrl)) {
				return error(ResManager.loadKDString("请检查集群的服务地址配置。","DeleteBroadcastMessageService_0","bos-mc-webapi"));
			}
			// Only IOException is caught here, so other exceptions leave the method without any
			// history entry being written.
			BroadcastUtils.deleteBroadcast(clusterId, msgCode, accountIds);
		} catch (IOException e) {
			LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
			String msg = String.format(ResManager.loadKDString("消息[%1$s]删除失败：%2$s", "DeleteBroadcastMessageService_1", "bos-mc-webapi"), msgCode, e.getMessage());
			Tools.addLog("broadcast_history", ResManager.loadKDString("消息广播", "DeleteBroadcastMessageService_2", "bos-mc-webapi"), msg);
			return error(msg);
		}
		Tools.addLog("broadcast_history", ResManager.loadKDString("消息广播", "DeleteBroadcastMessageService_2", "bos-mc-webapi"), String.format(ResManager.loadKDString("消息[%s]删除成功。", "DeleteBroadcastMessageService_3", "bos-mc-webapi"), msgCode));
		return success(ResManager.loadKDString("消息删除成功。", "DeleteBroadcastMessageService_4", "bos-mc-webapi"), null);
	}
}
