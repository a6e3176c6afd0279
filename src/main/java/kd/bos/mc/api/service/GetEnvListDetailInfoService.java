/*
 * Returns environment list details, either for all environments or only for the one given by
 * clusterNumber. Both cases delegate to WelkinLoginUtil.
 */
package kd.bos.mc.api.service;

import java.util.Collections;
import java.util.Map;

import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.utils.WelkinLoginUtil;
import kd.bos.util.StringUtils;

/**
 * 获取环境列表详细信息
 */
@McApiAuth(type = 5)
public class GetEnvListDetailInfoService extends McApiService {

    /**
     * This parameter is optional and bound to the environment number field. When it is missing,
     * the full list is returned.
     */
    @McApiParam(notNull = false)
    @McApiOrm(entity = "mc_environment_entity", field = "number")
    public String clusterNumber;

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        // Null and empty strings both take the unfiltered path. Any other value is passed as a
        // one-element list.
        if (StringUtils.isEmpty(clusterNumber)) {
            return success(WelkinLoginUtil.getEnvironmentList());
        }
        return success(WelkinLoginUtil.getEnvironmentList(Collections.singletonList(clusterNumber)));
    }
}
