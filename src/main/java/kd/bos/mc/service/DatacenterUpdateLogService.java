/*
 * Checks whether the datacenter update log has a row matching the update run, the datacenter and
 * the DM package address, all three in a single existence query.
 */
package kd.bos.mc.service;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 数据中心升级日志 mc_datacenter_update_log（excutenumber 为 updateId，scriptname 为 DM 包地址）
 */
public class DatacenterUpdateLogService {

    private DatacenterUpdateLogService() {
    }

    /**
     * 该次升级中该数据中心是否升级了这个 DM 包
     */
    public static boolean hasDmUpgrade(long updateId, long datacenterId, String dmurl) {
        // The three filters are joined with and, so a row logged for this package under another
        // update or another datacenter does not count.
        return QueryServiceHelper.exists("mc_datacenter_update_log", new QFilter[] {new QFilter("excutenumber", "=", updateId)
                .and(new QFilter("datacenterid", "=", datacenterId)).and(new QFilter("scriptname", "=", dmurl))});
    }
}
