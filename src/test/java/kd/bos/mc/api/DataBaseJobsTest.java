package kd.bos.mc.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.mode.DataBaseTask;
import kd.bos.mq.MQFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.orm.query.QFilter;

import org.junit.jupiter.api.Test;

/**
 * The databases of a data center, on the MariaDB server that README and .ci/run start (settings mc.test.db.*).
 */
class DataBaseJobsTest {

    @Test
    void executeDataBaseQueuesATask() throws Exception {
        DynamicObject dc = BusinessDataServiceHelper.newDynamicObject("mc_datacenter_entity");
        SaveServiceHelper.save(new DynamicObject[] {dc});
        long dcId = dc.getLong("id");
        JSONObject answer = ApiTestSupport.call("ExecuteDataBaseService", Map.of("dataCenterId", dcId));
        assertEquals(100, answer.getIntValue("errorcode"), answer.toJSONString());
        long taskId = answer.getJSONObject("data").getLongValue("taskId");
        assertEquals(dcId, answer.getJSONObject("data").getLongValue("dataCenterId"));
        DataBaseTask task = (DataBaseTask) MQFactory.get().queue("mc", "exeDataBase_service").stream()
                .filter(t -> ((DataBaseTask) t).getId() == taskId).findFirst().orElseThrow();
        assertEquals(dcId, task.getDataCenterId());
        assertEquals("0", task.getStatus());
        DynamicObject row = QueryServiceHelper.queryOne("mc_databasetask_entity", "datacenterid,status",
                new QFilter[] {new QFilter("id", "=", taskId)});
        assertEquals(dcId, row.getLong("datacenterid"));
        assertEquals("0", row.getString("status"));
    }
}
