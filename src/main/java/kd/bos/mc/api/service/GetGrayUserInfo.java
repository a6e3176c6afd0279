/*
 * Returns the gray users of each enabled data center on the blue side, and does so only when the
 * given cluster is currently green. Otherwise it returns an empty set as success. The cluster
 * number is resolved to an id, BGUtils decides green or blue and supplies the blue cluster id, and
 * GrayUserInfoService supplies the users of each data center.
 */
package kd.bos.mc.api.service;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.service.GrayUserInfoService;
import kd.bos.mc.upgrade.BGUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 根据集群编码获取平台的灰度账号与灰度用户，只在当前为绿环境时返回数据
 *
 */
@McApiAuth(type = 5)
public class GetGrayUserInfo extends McApiService {

    @McApiParam
    @McApiOrm(entity = "mc_environment_entity", field = "number")
    public String clusterNumber;

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        // A set of maps is used, so two entries with equal account id and users collapse into one.
        Set<Map<String, Object>> res = new HashSet<>();
        Long environmentId = EnvironmentService.getEnvironmentId(clusterNumber);
        if (Objects.isNull(environmentId)) {
            // An unknown cluster number falls back to id 0 instead of returning an error.
            environmentId = 0L;
        }
        boolean currentGreen = BGUtils.isCurrentGreen(environmentId);
        // 当前是绿环境，收集对应蓝环境下已启用账号的所有灰度用户
        if (currentGreen) {
            // Only the enabled data centers of the matching blue cluster are examined.
            Set<String> enableDcIds = EnvironmentService.getEnableDcIds(BGUtils.getBlueClusterId(environmentId, true));
            for (String enableDcId : enableDcIds) {
                Set<String> grayUserInfo = GrayUserInfoService.getGrayUserInfo(enableDcId);
                Map<String, Object> accountUsersMap = new HashMap<>();
                // A data center with no gray users is left out, so each entry returned has at
                // least one user. Its accountId is the data center id string.
                if (CollectionUtils.isNotEmpty(grayUserInfo)) {
                    accountUsersMap.put("accountId", enableDcId);
                    accountUsersMap.put("users", grayUserInfo);
                    res.add(accountUsersMap);
                }
            }
        }
        return success(res);
    }
}
