/*
 * Validates a data center addressed by id and, when it passes, synchronizes it and records the
 * outcome. The checks run in a fixed order: the data center must exist, it must have a system
 * (sys) database, and unless enable is set all of its databases must be fully created. The first
 * failing check returns an error. Synchronization, the synchronized-flag update and the operation
 * log then run in that order inside one try, so a failure in the synchronize call skips both the
 * flag and the log and returns the exception message.
 */
package kd.bos.mc.api.service;

import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.mode.DataBase;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.DbSourceService;
import kd.bos.mc.tenant.SyncDataCenterUpdater;
import kd.bos.mc.utils.Tools;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

@McApiAuth(type = 5)
public class SyncDataCenterService extends McApiService {

    @McApiParam
    public long dataCenterId;

    @McApiParam(notNull = false)
    public boolean enable = false;

    private static final Logger LOGGER = LoggerBuilder.getLogger(SyncDataCenterService.class);

    @SuppressWarnings("all")
    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if(!super.beforeCustomService(params)){
            return error(getErrorMessage());
        }

        DataCenter dataCenter = DataCenterService.getDataCenterById(dataCenterId);
        if(dataCenter == null) {
            return error(String.format(ResManager.loadKDString("该编号[%s]的数据中心不存在。","SyncDataCenterService_0", "bos-mc-webapi"),dataCenterId));
        }

        DataBase db = DbSourceService.getSysDbSource(dataCenter.getDataBaseList());
        if (Objects.isNull(db)) {
            return error(ResManager.loadKDString("未配置系统库(sys)，请先配置完整再重试","SyncDataCenterService_2", "bos-mc-webapi"));
        }

        if(!enable && !DataCenterService.completedDBCrate(dataCenter.getDataBaseList())){
            return error(String.format(ResManager.loadKDString("该编号[%s]数据中心下的所有分库未全部完成创建，不允许同步。","SyncDataCenterService_1", "bos-mc-webapi"), dataCenterId));
        }

        // The Yzj side is synchronized only when a Yzj company is attached and its key file is
        // non-empty; a null company short-circuits before getKeyFile is read.
        boolean canSyncYzj = dataCenter.getYzjCompany() != null
                && StringUtils.isNotEmpty(dataCenter.getYzjCompany().getKeyFile());
        try {
            SyncDataCenterUpdater.synchronizeDataCenter(dataCenter,canSyncYzj,dataCenter.isSynchronize());
            DataCenterService.updateHasSynchronized(dataCenter.getCenterId(), CommonUtils.getBooleanValue(true));
            String msg = String.format(ResManager.loadKDString("调用提交同步数据中心接口[%s]同步成功。",
                        "SyncDataCenterService_4", "bos-mc-webapi"),
                        dataCenter.getDcName());
            Tools.addLog("mc_datacenter_entity", ResManager.loadKDString("同步","SyncDataCenterService_6", "bos-mc-webapi"), msg);

            return success(msg,null);
        }catch (Exception e){
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return error(e.getMessage());
        }
    }
}
