/*
 * Returns the details of applications that failed during one update run, identified by its
 * execution number. It delegates to UpdateService.
 */
package kd.bos.mc.api.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.service.UpdateService;

/**
 * 查询升级失败的应用列表
 */
@McApiAuth(type = 5)
public class GetFailedDMList extends McApiService {

    /**
     * This is a required execution number from the data center update log.
     */
    @McApiParam
    @McApiOrm(entity = "mc_datacenter_update_log", field = "excutenumber")
    public long updateId;

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        // The list from UpdateService is returned unchanged, together with a localized success
        // message.
        List<Map<String, Object>> failedDMDetail = UpdateService.getFailedDMDetail(updateId);
        return success(ResManager.loadKDString("调用接口成功", "GetFailedDMList_0", "bos-mc-webapi"), failedDMDetail);
    }

}
