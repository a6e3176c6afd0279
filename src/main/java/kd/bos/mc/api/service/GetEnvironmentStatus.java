/*
 * Reports whether a data center's environment is currently being updated. The data center id is
 * first resolved to its cluster, then both ids go to UpgradeUtil, and the answer is returned as
 * {"isUpdating": true|false}.
 */
package kd.bos.mc.api.service;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.upgrade.UpgradeUtil;

/**
 * 查询目标环境更新状态
 */
@McApiAuth(type = 5)
public class GetEnvironmentStatus extends McApiService {

    /**
     * This is a required data center id, checked against the mc_datacenter_entity id field.
     */
    @McApiParam
    @McApiOrm(entity = "mc_datacenter_entity", field = "id")
    public long dcId;

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        Long envId = DataCenterService.getCluster(dcId);
        // If the data center has no cluster, an error naming the data center id is returned
        // instead of a status.
        if (Objects.isNull(envId)) {
            return error(String.format(ResManager.loadKDString("无法获取数据中心[%s]所属集群信息", "GetEnvironmentStatus_0", "bos-mc-webapi"), dcId));
        }
        // Both the cluster id and the data center id are needed for the updating check.
        boolean updating = UpgradeUtil.isUpdating(envId, dcId);
        Map<String, Object> res = new HashMap<>();
        res.put("isUpdating", updating);
        return success(res);
    }

}
