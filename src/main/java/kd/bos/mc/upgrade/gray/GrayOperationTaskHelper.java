/*
 * Reads gray operation tasks by id. getSummaryState returns the stored state text of one task.
 */
package kd.bos.mc.upgrade.gray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 完成或取消灰度的操作任务 mc_gray_operation_task（envid, prod, appgroup, operationtype, state, message, createtime），
 * state 为 RUNNING、SUCCESS 或 FAILED
 */
public class GrayOperationTaskHelper {

    public static final String TASK = "mc_gray_operation_task";
    public static final String RUNNING = "RUNNING";

    private GrayOperationTaskHelper() {
    }

    public static String getSummaryState(long taskId) {
        DynamicObject task = QueryServiceHelper.queryOne(TASK, "state", new QFilter[] {new QFilter("id", "=", taskId)});
        // An unknown id throws IllegalArgumentException instead of returning null, so a missing
        // task cannot be mistaken for one that has no state.
        if (task == null) {
            throw new IllegalArgumentException(String.format("灰度操作任务[%s]不存在。", taskId));
        }
        return task.getString("state");
    }
}
