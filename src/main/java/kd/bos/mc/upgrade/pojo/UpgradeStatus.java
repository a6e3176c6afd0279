/*
 * Immutable holder pairing an upgrade's id with its status log as a JSON object; the log object
 * itself is handed out as is.
 */
package kd.bos.mc.upgrade.pojo;

import com.alibaba.fastjson.JSONObject;

/**
 * 一次升级（mc_upgrade_status）：id 即 updateId，statuslog 为状态日志
 */
public class UpgradeStatus {

    private final long id;
    private final JSONObject statusLog;

    public UpgradeStatus(long id, JSONObject statusLog) {
        this.id = id;
        this.statusLog = statusLog;
    }

    public long getId() {
        return id;
    }

    public JSONObject getStatusLog() {
        return statusLog;
    }
}
