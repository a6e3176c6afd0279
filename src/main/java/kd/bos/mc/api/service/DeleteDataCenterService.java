/*
 * Deletes a data center record by id. It refuses when the record does not exist, is enabled, or is
 * under upgrade, and these are checked in that order, so the first rule that fails decides the
 * message. The delete call reports failure through a non-empty message string, which is wrapped
 * into the error result; an empty message means success.
 */
package kd.bos.mc.api.service;

import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.util.StringUtils;

@McApiAuth(type = 5)
public class DeleteDataCenterService extends McApiService {

    @McApiParam
    public Long dataCenterId;

    @Override public ApiResult doCustomService(Map<String, Object> parameters) {
        // 数据校验
        if (!super.beforeCustomService(parameters)) {
            return error(getErrorMessage());
        }
        DataCenter dataCenter = DataCenterService.getDataCenterById(dataCenterId);
        if (dataCenter == null) {
            return error(String.format(ResManager.loadKDString("该编号[%s]的数据中心不存在。", "DeleteDataCenterService_0", "bos-mc-webapi")
                ,dataCenterId));
        }
        // An enabled data center has to be disabled before this API will delete it.
        if (dataCenter.isEnable()) {
            return error(String.format(ResManager.loadKDString("该编号[%s]的数据中心已经启用，无法删除。", "DeleteDataCenterService_1", "bos-mc-webapi")
                ,dataCenterId));
        }
        Long cluster = DataCenterService.getCluster(dataCenterId);
        // The upgrade check runs only when the data center maps to a cluster; with no cluster,
        // deletion proceeds straight away.
        if (Objects.nonNull(cluster) && UpgradeUtil.isUpdating(cluster, dataCenterId)) {
            return error(String.format(ResManager.loadKDString("该编号[%s]的数据中心正在升级，无法删除。", "DeleteDataCenterService_2", "bos-mc-webapi")
                ,dataCenterId));
        }
        String msg = DataCenterService.deleteDBDataCenterById(dataCenterId);
        if (StringUtils.isEmpty(msg)) {
            return success(null);
        }
        return error(String.format(ResManager.loadKDString("删除数据中心[%1$s]失败：%2$s。", "DeleteDataCenterService_4", "bos-mc-webapi")
            , dataCenterId, msg));
    }
}
