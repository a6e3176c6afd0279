// Stand-in for the console's gray release engine (it releases a product's gray app group to all users, or cancels
// it, on the cluster's machines). It commands no machine: each operation is recorded at once as a finished task in
// the console's entities, as the gray jobs read them, and its result is answered:
//   mc_gray_operation_task  envid, prod, appgroup, operationtype (RELEASE | CANCEL), state (RUNNING, then SUCCESS),
//                           message, createtime; its id is the taskId
//   the product's graying rows of mc_gray_version and mc_appgroup_record get state released or canceled; a release
//   makes the app group the main app group (mc_main_appgroup: envid, appid, appgroup) of the released apps.
package kd.bos.mc.upgrade.gray.operation;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.upgrade.gray.AppGroupGenerator;
import kd.bos.mc.upgrade.gray.GrayAppUtils;
import kd.bos.mc.upgrade.gray.GrayOperationResult;
import kd.bos.mc.upgrade.gray.GrayOperationTaskHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class GrayOperationHelper {

    private final long envId;
    private final String prod;
    private final String appGroup;

    public GrayOperationHelper(long envId, String prod, String appGroup) {
        this.envId = envId;
        this.prod = prod;
        this.appGroup = appGroup;
    }

    public GrayOperationResult releaseGray(Runnable callback) throws Exception {
        return operate("RELEASE", "released", callback);
    }

    public GrayOperationResult cancelGray(Runnable callback) throws Exception {
        return operate("CANCEL", "canceled", callback);
    }

    private GrayOperationResult operate(String type, String end, Runnable callback) throws Exception {
        if (StringUtils.isEmpty(appGroup)) {
            throw new Exception(String.format("产品[%s]没有灰度中的应用组。", prod));
        }
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject(GrayOperationTaskHelper.TASK);
        task.set("envid", envId);
        task.set("prod", prod);
        task.set("appgroup", appGroup);
        task.set("operationtype", type);
        task.set("state", GrayOperationTaskHelper.RUNNING);
        task.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {task});
        QFilter[] graying = {new QFilter("envid", "=", envId), new QFilter("appgroup", "=", appGroup),
            new QFilter("state", "=", GrayAppUtils.GRAYING)};
        for (DynamicObject row : BusinessDataServiceHelper.load(GrayAppUtils.GRAY_VERSION, "prodnum,appids,state", graying)) {
            if (!prod.equals(row.getString("prodnum"))) {
                continue;
            }
            row.set("state", end);
            SaveServiceHelper.save(new DynamicObject[] {row});
            for (String appId : "RELEASE".equals(type) ? row.getString("appids").split(",") : new String[0]) {
                DynamicObject main = BusinessDataServiceHelper.loadSingle("mc_main_appgroup", "appgroup", new QFilter[] {
                    new QFilter("envid", "=", envId), new QFilter("appid", "=", appId.trim())});
                if (main == null) {
                    main = BusinessDataServiceHelper.newDynamicObject("mc_main_appgroup");
                    main.set("envid", envId);
                    main.set("appid", appId.trim());
                }
                main.set("appgroup", appGroup);
                SaveServiceHelper.save(new DynamicObject[] {main});
            }
        }
        for (DynamicObject row : BusinessDataServiceHelper.load(AppGroupGenerator.RECORD, "prod,state", graying)) {
            if (prod.equals(row.getString("prod"))) {
                row.set("state", end);
                SaveServiceHelper.save(new DynamicObject[] {row});
            }
        }
        String message = String.format("产品[%s]应用组[%s]%s完成（灰度执行引擎的替身，未操作机器）", prod, appGroup,
                "RELEASE".equals(type) ? "完成灰度" : "取消灰度");
        task.set("state", "SUCCESS");
        task.set("message", message);
        SaveServiceHelper.save(new DynamicObject[] {task});
        callback.run();
        return new GrayOperationResult(String.valueOf(task.getPkValue()), message, "SUCCESS", type);
    }
}
