/*
 * Looks up, for one cluster, which app group each app runs in once its gray upgrade is finished.
 */
package kd.bos.mc.upgrade.gray;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 主应用组：应用完成灰度后运行的应用组，mc_main_appgroup（envid, appid, appgroup）
 */
public class MainAppGroupService {

    private MainAppGroupService() {
    }

    public static DynamicObjectCollection queryMainAppGroup(Long envId) {
        // Returns plain query rows holding appid and appgroup for the cluster, sorted by id.
        return QueryServiceHelper.query("mc_main_appgroup", "appid,appgroup", new QFilter[] {new QFilter("envid", "=", envId)}, "id");
    }
}
