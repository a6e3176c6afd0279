/*
 * Reads upgrade progress in three forms: the status log of an upgrade through UpgradeLogUtil, a
 * flattened per-data-center view of that log, and the failed script rows from the data-center
 * update log.
 */
package kd.bos.mc.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.upgrade.enums.DMStatusEnum;
import kd.bos.mc.upgrade.pojo.UpgradeStatus;
import kd.bos.mc.utils.UpgradeLogUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 升级的状态（mc_upgrade_status.statuslog）与数据中心升级日志（mc_datacenter_update_log）
 */
public class UpdateService {

    private UpdateService() {
    }

    /**
     * 升级的状态日志（含 stat），无此升级时为 null
     */
    public static JSONObject getStatusLog(long updateId) {
        UpgradeStatus status = UpgradeLogUtil.getUpgradeStatus(updateId);
        return status == null ? null : status.getStatusLog();
    }

    /**
     * 各执行单元中各数据中心的升级状态 [{processCode, id, stat, dms}]，processCode 为空时取全部执行单元；无此升级时为 null
     */
    public static JSONArray getDataCenterStatus(long updateId, String processCode) {
        JSONObject statusLog = getStatusLog(updateId);
        if (statusLog == null) {
            return null;
        }
        JSONArray result = new JSONArray();
        JSONArray processes = statusLog.getJSONArray("processes");
        // A log without processes gives an empty array.
        for (int i = 0; processes != null && i < processes.size(); i++) {
            JSONObject process = processes.getJSONObject(i);
            String code = process.getString("code");
            if (StringUtils.isNotEmpty(processCode) && !processCode.equals(code)) {
                continue;
            }
            // Each data center object is copied after processCode, so process "p1" with {id:3,
            // stat:"ok"} yields {processCode:"p1", id:3, stat:"ok"}. A processCode key inside the
            // data center would override the process code.
            for (Object dc : process.getJSONArray("datacenters")) {
                JSONObject item = new JSONObject(true);
                item.put("processCode", code);
                item.putAll((JSONObject) dc);
                result.add(item);
            }
        }
        return result;
    }

    /**
     * 升级中失败（ERROR）的 DM 包 [{datacenterId, dm, scriptName, taskId, log}]，按日志的先后
     */
    public static List<Map<String, Object>> getFailedDMDetail(long updateId) {
        List<Map<String, Object>> failed = new ArrayList<>();
        // Selects rows of this upgrade number in ERROR state, ordered by id; an upgrade with no
        // failures gives an empty list.
        for (DynamicObject row : QueryServiceHelper.query("mc_datacenter_update_log", "datacenterid,scriptname,version,log",
                new QFilter[] {new QFilter("excutenumber", "=", updateId), new QFilter("state", "=", DMStatusEnum.ERROR.name())}, "id")) {
            Map<String, Object> dm = new LinkedHashMap<>();
            dm.put("datacenterId", row.getLong("datacenterid"));
            // dm is the file-name part of the script path, so "scripts/a/x.sql" becomes "x.sql".
            dm.put("dm", FilenameUtils.getName(row.getString("scriptname")));
            dm.put("scriptName", row.getString("scriptname"));
            // taskId is read from the version column.
            dm.put("taskId", row.getLong("version"));
            dm.put("log", row.getString("log"));
            failed.add(dm);
        }
        return failed;
    }
}
