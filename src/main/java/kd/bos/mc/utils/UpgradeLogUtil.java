/*
 * Looks up one mc_upgrade_status row by id and wraps its id, together with the statuslog text
 * parsed by fastjson, into an UpgradeStatus.
 */
package kd.bos.mc.utils;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.upgrade.pojo.UpgradeStatus;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 升级记录
 */
public class UpgradeLogUtil {

    private UpgradeLogUtil() {
    }

    /**
     * 升级记录 mc_upgrade_status，不存在时为 null
     */
    public static UpgradeStatus getUpgradeStatus(long updateId) {
        DynamicObject run = QueryServiceHelper.queryOne("mc_upgrade_status", "id,statuslog",
                new QFilter[] {new QFilter("id", "=", updateId)});
        // A missing row is reported as null rather than as an exception.
        return run == null ? null
                : new UpgradeStatus(run.getLong("id"), JSON.parseObject(run.getString("statuslog")));
    }
}
