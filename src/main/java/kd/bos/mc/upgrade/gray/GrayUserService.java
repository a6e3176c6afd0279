/*
 * Stores a data center's gray-upgrade strategy rows for one cluster. The cluster id is fixed when
 * the service is built and goes into every row it writes. save removes all of the data center's
 * old rows first, then inserts one row per GrayDeployInfo.
 */
package kd.bos.mc.upgrade.gray;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 数据中心的灰度策略 mc_gray_strategy（envid, dcid, prodnum, appids, appgroup, users 逗号分隔）
 */
public class GrayUserService {

    public static final String STRATEGY = "mc_gray_strategy";

    private final Long clusterId;

    public GrayUserService(Long clusterId) {
        this.clusterId = clusterId;
    }

    /**
     * 以 infos 替换数据中心的灰度策略
     */
    public void save(long dcId, List<GrayDeployInfo> infos) {
        // Old rows of this data center are deleted before the insert, so the call replaces the
        // strategy rather than adding to it; an empty infos list just clears it.
        DeleteServiceHelper.delete(STRATEGY, new QFilter[] {new QFilter("dcid", "=", dcId)});
        List<DynamicObject> rows = new ArrayList<>();
        for (GrayDeployInfo info : infos) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(STRATEGY);
            // Every row gets the cluster id held by this instance, whatever data center it is for.
            row.set("envid", clusterId);
            row.set("dcid", dcId);
            row.set("prodnum", info.prodNum());
            row.set("appids", info.appIds());
            row.set("appgroup", info.appGroup());
            // The user list is stored as one comma-joined text, e.g. users u1 and u2 become
            // "u1,u2".
            row.set("users", String.join(",", info.users()));
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }
}
