/*
 * Switches one data center's enable flag on or off. The record is loaded by dcId with its enable
 * and hasynchronized fields, and its cluster is resolved. Enabling needs a synchronized center,
 * and disabling is refused while an upgrade is running for that cluster and center. Only then is
 * the flag saved and an operation log written.
 */
package kd.bos.mc.api.service;

import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.utils.Tools;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * DESCRIPTION:数据中心的启用和停止
 */
@McApiAuth(type = 5)
public class EditDbCenterStatus extends McApiService{

    @McApiParam
    @McApiOrm(entity = "mc_datacenter_entity", field = "id")
    public long dcId;

    @McApiParam
    public boolean status;

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        // If the base-class check on the incoming params fails, the request ends with the error
        // message it recorded, before anything is loaded.
        if (!super.beforeCustomService(params)){
            return error(getErrorMessage());
        }
        DynamicObject dataCenter = BusinessDataServiceHelper.loadSingle("mc_datacenter_entity", "enable,hasynchronized", new QFilter[]{new QFilter("id", QCP.equals, dcId)});
        boolean sync = dataCenter.getBoolean("hasynchronized");
        Long envId = DataCenterService.getCluster(dcId);
        // The cluster lookup runs before both status rules, so a data center with no resolvable
        // cluster is rejected whichever way the switch goes.
        if (Objects.isNull(envId)) {
            return error(ResManager.loadKDString("无法获取所属集群ID", "EditDbCenterStatus_0", "bos-mc-webapi"));
        }
        if (status && !sync){
            return error(ResManager.loadKDString("数据中心未初始化，不能启用", "EditDbCenterStatus_1", "bos-mc-webapi"));
        }
        if (!status && UpgradeUtil.isUpdating(envId, dcId)) {
            return error(ResManager.loadKDString("数据中心正在升级，请勿禁用。", "EditDbCenterStatus_2", "bos-mc-webapi"));
        }
        dataCenter.set("enable", CommonUtils.getBooleanValue(status));
        SaveServiceHelper.save(new DynamicObject[]{dataCenter});
        String result = status?ResManager.loadKDString("启用", "EditDbCenterStatus_3", "bos-mc-webapi"):ResManager.loadKDString("停用", "EditDbCenterStatus_4", "bos-mc-webapi");
        // The log entry holds the localized verb for the chosen direction and the dcId, and is
        // written only after the save call returns.
        Tools.addLog("mc_tenants", ResManager.loadKDString("启停数据中心", "EditDbCenterStatus_5", "bos-mc-webapi"), String.format(ResManager.loadKDString("调用接口%1$s数据中心[%2$s]成功","EditDbCenterStatus_6", "bos-mc-webapi"), result, dcId));
        return success(null);
    }
}
