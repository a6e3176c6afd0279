/*
 * For a cluster, returns a map from product number to a map of application id to gray app group.
 * When GrayAppUtils reports one group shared by all applications, the answer is the single entry
 * "COSMIC" mapped to {"*": group}. Otherwise the gray-capable rows are loaded for the cluster and
 * the optional data center, and each row's comma-separated appids are all mapped to that row's
 * appgroup.
 */
package kd.bos.mc.api.service.gray;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.upgrade.gray.GrayAppUtils;
import kd.bos.mc.upgrade.gray.GrayVersionService;

@McApiAuth(type = 5)
public class GetGrayAppGroup extends McApiService {

    @McApiParam
    @McApiOrm(entity = "mc_environment_entity", field = "number")
    public String clusterNumber;

    /**
     * Bound from the request parameter named "datacenterId" and optional, it narrows the
     * gray-capable data that is loaded.
     */
    @McApiParam(name = "datacenterId", notNull = false)
    public String accountId;

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        // 获取集群 ID
        Long envId = EnvironmentService.getEnvironmentId(clusterNumber);
        if (envId == null) {
            return error(ResManager.loadKDString("无法获取集群ID", "GetGrayAppGroup_0", "bos-mc-webapi"));
        }
        Map<String, Map<String, String>> res;
        if (GrayAppUtils.existsAllAppGrayAppGroup(envId)) {
            // 所有应用使用同一灰度应用组
            String appGroup = GrayAppUtils.getAllAppGrayAppGroup(envId);
            res = new HashMap<>(2);
            res.put("COSMIC", toAppGroupMap("*", appGroup));
        } else {
            // 加载可灰度的数据
            DynamicObject[] data = GrayVersionService.loadGrayCapableData(envId, accountId);
            // With no rows, the call still succeeds, carrying an empty map.
            if (data == null || data.length == 0) {
                return success(ResManager.loadKDString("灰度信息为空", "GetGrayAppGroup_1", "bos-mc-webapi"), Collections.EMPTY_MAP);
            }
            res = new HashMap<>(data.length);
            for (DynamicObject datum : data) {
                String prodNum = datum.getString("prodnum");
                String appIds = datum.getString("appids");
                String appGroup = datum.getString("appgroup");

                Map<String, String> appGroupMap = toAppGroupMap(appIds, appGroup);
                // Rows that share a prodnum overwrite one another, so the last row read wins.
                res.put(prodNum, appGroupMap);
            }
        }
        return success(ResManager.loadKDString("调用接口成功", "GetGrayAppGroup_2", "bos-mc-webapi"), res);
    }

    private Map<String, String> toAppGroupMap(String appIds, String appGroup) {
        // Ids are not trimmed: "a, b" yields the keys "a" and " b". A repeated id such as "a,a"
        // makes Collectors.toMap throw IllegalStateException.
        return Arrays.stream(appIds.split(",")).collect(Collectors.toMap((appId) -> appId, (value) -> appGroup));
    }
}
