/*
 * Allocates app group names per cluster and records each as graying. nextAppGroup scans every
 * record of the cluster, whatever its state, and takes the highest number plus one. It then saves
 * a new record so the following call sees it.
 */
package kd.bos.mc.upgrade.gray;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 生成集群的应用组：记录于 mc_appgroup_record（envid, tag, prod, appgroup, state, createtime），生成后即灰度中（graying），
 * 完成或取消灰度后 state 为 released 或 canceled
 */
public class AppGroupGenerator {

    public static final String RECORD = "mc_appgroup_record";

    private final Long envId;

    public AppGroupGenerator(Long envId) {
        this.envId = envId;
    }

    /**
     * 集群中下一个未用的应用组（g 加五位数字，从 g00001 起），记为该应用标识和产品的灰度中应用组
     */
    public String nextAppGroup(String tag, String prod) {
        int max = 0;
        for (DynamicObject row : QueryServiceHelper.query(RECORD, "appgroup", new QFilter[] {new QFilter("envid", "=", envId)})) {
            // substring(1) drops the leading g. For example, g00007 and g00012 give max 12, so the
            // next group is g00013. Released and canceled groups still count toward the maximum.
            max = Math.max(max, Integer.parseInt(row.getString("appgroup").substring(1)));
        }
        // %05d pads to five digits, so 1 becomes g00001.
        String appGroup = String.format("g%05d", max + 1);
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(RECORD);
        record.set("envid", envId);
        record.set("tag", tag);
        record.set("prod", prod);
        record.set("appgroup", appGroup);
        record.set("state", GrayAppUtils.GRAYING);
        record.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {record});
        return appGroup;
    }
}
