/*
 * Persists database-creation tasks from the DataBaseTask model, reporting failure through a zero
 * id instead of an exception.
 */
package kd.bos.mc.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.mode.DataBaseTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;

import org.slf4j.Logger;

/**
 * 建库任务 mc_databasetask_entity（datacenterid, status, createtime, modifytime）
 */
public class DataBaseTaskService {

    private static final Logger LOGGER = LoggerBuilder.getLogger(DataBaseTaskService.class);

    private DataBaseTaskService() {
    }

    /**
     * 保存新任务，返回其 id；保存失败时为 0
     */
    public static long save(DataBaseTask task) {
        try {
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("mc_databasetask_entity");
            obj.set("datacenterid", task.getDataCenterId());
            obj.set("status", task.getStatus());
            obj.set("createtime", task.getCreateTime());
            obj.set("modifytime", task.getModifyTime());
            // The id is assigned when the record is saved, so it is read only after this call; the
            // task's own id field is ignored.
            SaveServiceHelper.save(new DynamicObject[] {obj});
            return obj.getLong("id");
        } catch (Exception e) {
            // Logs the full stack trace and returns 0, so callers must treat 0 as a failed save.
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return 0L;
        }
    }
}
