package kd.bos.mc.upgrade;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class UpgradeUtil {

    private UpgradeUtil() {
    }

    /**
     * 集群是否正在升级：存在该集群（envid）的升级记录 mc_upgrade_status，其状态日志 statuslog 的 stat 为 RUNNING
     */
    public static boolean isUpdating(long envId) {
        for (DynamicObject run : QueryServiceHelper.query("mc_upgrade_status", "statuslog",
                new QFilter[] {new QFilter("envid", "=", envId)})) {
            String log = run.getString("statuslog");
            if (StringUtils.isNotEmpty(log) && "RUNNING".equals(JSON.parseObject(log).getString("stat"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 数据中心是否正在升级：该集群有 RUNNING 的升级记录 mc_upgrade_status，且该记录有此数据中心的
     * mc_update_dm_log 行（updateid 为升级记录 id，datacenterid 为数据中心 id）
     */
    public static boolean isUpdating(long envId, long dcId) {
        QFilter join = QFilter.join("id", "mc_update_dm_log.updateid",
                new QFilter("mc_update_dm_log.datacenterid", "=", dcId));
        for (DynamicObject run : QueryServiceHelper.query("mc_upgrade_status", "statuslog",
                new QFilter[] {join, new QFilter("envid", "=", envId)})) {
            String log = run.getString("statuslog");
            if (StringUtils.isNotEmpty(log) && "RUNNING".equals(JSON.parseObject(log).getString("stat"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 灰度升级的执行单元：升级数据中心
     */
    public static Map<String, Object> grayExecuteUnitMap0() {
        Map<String, Object> units = new HashMap<>();
        units.put("mc.upgrade.datacenter", Boolean.TRUE);
        return units;
    }

}
