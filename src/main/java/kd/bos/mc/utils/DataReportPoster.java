/*
 * Posts one usage report, built at construction, to a configured endpoint when run, so it can be
 * handed to a thread or executor. Callers check isAvailable first because run itself does not.
 */
package kd.bos.mc.utils;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.mc.common.http.JsonPost;
import kd.bos.mc.common.log.LoggerBuilder;

import org.slf4j.Logger;

/**
 * 改进计划的数据上报：把事件 POST 到上报地址（mc.datareport.url；为空时不可用）：
 * {events, envId, dcIds, tenantIds, userIds, properties, time}，为 null 的项不发送
 */
public class DataReportPoster implements Runnable {

    private static final Logger LOGGER = LoggerBuilder.getLogger(DataReportPoster.class);

    /**
     * The endpoint is read from the system property when each instance is created, not once per
     * class.
     */
    private final String url = System.getProperty("mc.datareport.url", "");
    private final JSONObject report = new JSONObject(true);

    public DataReportPoster(List<String> events, long envId, Long[] dcIds, List<Long> tenantIds, List<Long> userIds,
            Map<String, Object> properties) {
        report.put("events", events);
        report.put("envId", envId);
        report.put("dcIds", dcIds);
        report.put("tenantIds", tenantIds);
        report.put("userIds", userIds);
        report.put("properties", properties);
        // The timestamp records when the report was built, not when it is sent.
        report.put("time", System.currentTimeMillis());
    }

    public boolean isAvailable() {
        return !url.isBlank();
    }

    @Override
    public void run() {
        // Every failure is only logged, so run never throws and cannot break the thread or
        // executor running it.
        try {
            JSONObject reply = JsonPost.post(url, report);
            LOGGER.info("data report {} answered {}", report.get("events"), reply);
        } catch (Exception e) {
            LOGGER.error("data report {} failed: {}", report.get("events"), e.getMessage());
        }
    }
}
