/*
 * Reports, as the strings "true" or "false", whether a cluster (looked up by its number) is
 * currently the green side and whether it uses blue-green deployment. Both answers come from
 * BGUtils.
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
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.upgrade.BGUtils;

/**
 * 根据集群编码获取环境蓝绿部署相关信息
 */
@McApiAuth(type = 5)
public class GetGrayEnvironmentInfo extends McApiService {

    @McApiParam
    @McApiOrm(entity = "mc_environment_entity", field = "number")
    public String clusterNumber;

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        // An unknown cluster number is not an error. The id falls back to 0, and both flags are
        // still computed for that id.
        Long clusterId = EnvironmentService.getEnvironmentId(clusterNumber);
        if (Objects.isNull(clusterId)) {
            clusterId = 0L;
        }
        Map<String, String> res = new HashMap<>();
        // The flags are converted to strings, so the response map holds only String values.
        res.put("isCurrentGreen", Boolean.toString(BGUtils.isCurrentGreen(clusterId)));
        res.put("isBGDeploy", Boolean.toString(BGUtils.isBGDeploy(clusterId)));
        return success(ResManager.loadKDString("调用接口成功", "GetGrayEnvironmentInfo_0", "bos-mc-webapi"), res);
    }

}
