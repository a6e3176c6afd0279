/*
 * Returns the data center upgrade status for an update id, optionally narrowed by a process code,
 * as the JSON array produced by UpdateService. A null result becomes an error instead of an empty
 * success.
 */
package kd.bos.mc.api.service;

import com.alibaba.fastjson.JSONArray;

import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.service.UpdateService;

@McApiAuth(type = 5)
public class DataCenterStatusService extends McApiService {

	@McApiParam
	public long updateId;

	/**
	 * Optional; it can reach UpdateService as null when the caller omits it.
	 */
	@McApiParam(notNull = false)
	public String processCode;

	@Override
	public ApiResult doCustomService(Map<String, Object> params) {
		if (!super.beforeCustomService(params))
			return error(getErrorMessage());

		JSONArray data = UpdateService.getDataCenterStatus(updateId, processCode);
		if (Objects.isNull(data))
			return error(ResManager.loadKDString("未发现升级状态信息", "DataCenterStatusService_0", "bos-mc-webapi"));

		return success(data);
	}
}
