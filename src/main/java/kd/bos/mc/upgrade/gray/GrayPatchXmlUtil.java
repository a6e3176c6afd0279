/*
 * Guards a gray patch upgrade with two existence checks, each throwing GrayUpgradeException with a
 * localised message. The app group must be recorded for this cluster and still be graying. The
 * product must have no release or cancel task still running.
 */
package kd.bos.mc.upgrade.gray;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 灰度补丁与集群灰度记录的一致性校验
 */
public class GrayPatchXmlUtil {

    private GrayPatchXmlUtil() {
    }

    /**
     * 应用组须是集群中生成且仍在灰度中的应用组
     */
    public static void validateExistAppGroup(Long envId, String appGroup) throws GrayUpgradeException {
        // A group from another cluster, or one already released or canceled, fails here just as an
        // unknown group does.
        if (!QueryServiceHelper.exists(AppGroupGenerator.RECORD, new QFilter[] {new QFilter("envid", "=", envId),
            new QFilter("appgroup", "=", appGroup), new QFilter("state", "=", GrayAppUtils.GRAYING)})) {
            throw new GrayUpgradeException(String.format(ResManager.loadKDString("应用组%s不是当前集群生成的灰度中应用组，请先生成应用组。",
                    "GrayPatchXmlUtil_0", "bos-mc-webapi"), appGroup));
        }
    }

    /**
     * 产品不能有进行中的完成或取消灰度操作
     */
    public static void validateProdNum(Long envId, String prodNum) throws GrayUpgradeException {
        // Tasks in any state other than RUNNING do not block the upgrade.
        if (QueryServiceHelper.exists(GrayOperationTaskHelper.TASK, new QFilter[] {new QFilter("envid", "=", envId),
            new QFilter("prod", "=", prodNum), new QFilter("state", "=", GrayOperationTaskHelper.RUNNING)})) {
            throw new GrayUpgradeException(String.format(ResManager.loadKDString("产品%s正在进行灰度操作，请稍后再升级。",
                    "GrayPatchXmlUtil_1", "bos-mc-webapi"), prodNum));
        }
    }
}
