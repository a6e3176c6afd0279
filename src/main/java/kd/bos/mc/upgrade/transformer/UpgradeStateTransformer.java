/*
 * Converts current upgrade states into the shape and state names that the older interface expects.
 */
package kd.bos.mc.upgrade.transformer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.mc.upgrade.enums.UpgradeStatusEnum;

/**
 * 升级状态转为旧接口的形式
 */
public class UpgradeStateTransformer {

    private UpgradeStateTransformer() {
    }

    /**
     * 旧接口的升级结果：{updateId, stat(旧状态名)}
     */
    public static JSONObject getHistoricalUpgradeJson(JSONObject statusLog) {
        // An ordered JSON object is used so updateId is written before stat in the output.
        JSONObject json = new JSONObject(true);
        json.put("updateId", statusLog.getLong("updateId"));
        json.put("stat", getHistoricalState(statusLog.getString("stat")));
        return json;
    }

    /**
     * 状态名转为旧接口的状态名，未知的原样返回
     */
    public static String getHistoricalState(String stat) {
        for (UpgradeStatusEnum s : UpgradeStatusEnum.values()) {
            if (s.name().equals(stat)) {
                return s.getHistorical();
            }
        }
        // A name that matches no enum constant comes back unchanged, e.g. "X" stays "X", and a
        // null stat returns null.
        return stat;
    }
}
