/*
 * Queues a database-creation task for one data center. After base-class parameter binding it saves
 * a new task with status "0" and equal create and modify times, then publishes it to the "mc" MQ
 * region. On success it returns the task id together with the data center id. The save must come
 * first because the published task carries the id that DataBaseTaskService.save returns. A failed
 * save or a failed send each give an error result, and a task that was saved but not sent stays
 * stored.
 */
package kd.bos.mc.api.service;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.mode.DataBaseTask;
import kd.bos.mc.service.DataBaseTaskService;
import kd.bos.mc.utils.Tools;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;

import org.slf4j.Logger;

/**
 * 执行建库任务
 */
@McApiAuth(type = 5)
public class ExecuteDataBaseService extends McApiService {
    
    private static final Logger LOGGER = LoggerBuilder.getLogger(ExecuteDataBaseService.class);
    
    @McApiParam
    @McApiOrm(entity = "mc_datacenter_entity", field = "id")
    public long dataCenterId;
    
    @Override
    public ApiResult doCustomService(Map<String, Object> map) {
        if (!super.beforeCustomService(map)) {
            return error(getErrorMessage());
        }
        // 生成建库任务
        DataBaseTask task = new DataBaseTask();
        Date date = new Date();
        task.setCreateTime(date);
        task.setModifyTime(date);
        task.setDataCenterId(dataCenterId);
        task.setStatus("0");
        
        long id = DataBaseTaskService.save(task);
        // A returned id of 0 is taken as a failed save, and the task is never published.
        if (id == 0L) {
            return error(ResManager.loadKDString("创建建库任务时出错",
                    "ExecuteDataBaseService_0", "bos-mc-webapi", new Object[0]));
        }
        // The id is set only after the save so the queued message carries the stored id.
        task.setId(id);

        // 发送消息
        if (!publish(task)) {
            // Names only the task id; the exception detail is in the log written by publish.
            return error(String.format(ResManager.loadKDString("建库任务[%s]发送MQ失败：",
                    "ExecuteDataBaseService_4", "bos-mc-webapi", new Object[0]), id));
        }

        LOGGER.info(String.format(
                ResManager.loadKDString("数据中心“%1$s”，已将执行建库任务“%2$S”加入MQ队列。",
                        "ExecuteDataBaseService_1",
                        "bos-mc-webapi", new Object[0]),
                dataCenterId, id));
        Tools.addLog("mc_datacenter_entity", ResManager.loadKDString("新增", "ExecuteDataBaseService_2",
                "bos-mc-webapi", new Object[0]),
                String.format(ResManager.loadKDString("数据中心[%s]调用接口提交建库成功",
                        "ExecuteDataBaseService_3",
                        "bos-mc-webapi", new Object[0]),
                        dataCenterId));
        // The result pairs the new task id with the data center it belongs to.
        JSONObject result = new JSONObject();
        result.put("taskId", id);
        result.put("dataCenterId", dataCenterId);
        return success(result);
    }
    
    /**
     * Sends the task to the queue and always closes the publisher. A send failure is logged and
     * answered false, so the caller reports an error instead of the task id.
     */
    private boolean publish(DataBaseTask message) {
        // Obtained outside the try, so an exception from getPublisher propagates out of
        // doCustomService instead of returning false.
        MessagePublisher pub = getPublisher();
        try {
            pub.publish(message);
            return true;
        } catch (Exception e) {
            LOGGER.error(ResManager.loadKDString("建库任务[%s]发送MQ失败：",
                    "ExecuteDataBaseService_4", "bos-mc-webapi", new Object[0]), e);
            return false;
        } finally {
            pub.close();
        }
    }
    
    /**
     * 根据参数取MQ的发布句柄
     */
    private MessagePublisher getPublisher() {
        try {
            // Tries the short queue name first; if that throws, it retries with the prefixed name,
            // and an exception from the retry propagates.
            return MQFactory.get().createSimplePublisher("mc", "exeDataBase_service");
        }
        catch (Exception e) {
            // 失败时改用带完整前缀的队列名
            LOGGER.error("create publisher exeDataBase_service error", e);
            return MQFactory.get().createSimplePublisher("mc", "kd.mc.mc.exeDataBase_service");
        }
    }
    
}
