/*
 * Looks up generated application-group records for the one cluster fixed at construction.
 */
package kd.bos.mc.service;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mc.upgrade.gray.AppGroupGenerator;
import kd.bos.mc.upgrade.gray.GrayAppUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 生成的应用组记录（见 AppGroupGenerator）
 */
public class AppGroupGeneratorRecordService {

    private final Long envId;

    public AppGroupGeneratorRecordService(Long envId) {
        this.envId = envId;
    }

    /**
     * 为该应用标识和产品最后生成、仍在灰度中的应用组，没有时为空串
     */
    public String getAppGroup(String tag, String prod) {
        // Filters on cluster, tag, product and the graying state, newest id first. With matching
        // ids 5 and 9, the row of id 9 is used.
        DynamicObjectCollection rows = QueryServiceHelper.query(AppGroupGenerator.RECORD, "appgroup", new QFilter[] {
            new QFilter("envid", "=", envId), new QFilter("tag", "=", tag), new QFilter("prod", "=", prod),
            new QFilter("state", "=", GrayAppUtils.GRAYING)}, "id desc");
        return rows.isEmpty() ? "" : rows.get(0).getString("appgroup");
    }
}
