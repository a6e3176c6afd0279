/*
 * Finds the patch warehouse from two entries in mc_selfconf_entity: the address selects a stored
 * machine, and the path is returned unchanged.
 */
package kd.bos.mc.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.mode.Machine;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 补丁仓库：自身配置 mc_selfconf_entity 的 patchwarehouseurl（仓库机器的地址 ip[:port]）与 patchwarehousepath（仓库根目录）
 */
public class UploadUtils {

    private UploadUtils() {
    }

    /**
     * 补丁仓库机器：地址相同（给出端口时端口也相同）的机器中最新的一台
     */
    public static Machine getPatchWarehouseMachine() {
        String address = getSelfConf("patchwarehouseurl").replaceFirst("^\\w+://", "").split("/")[0];
        String[] hostPort = address.split(":");
        QFilter filter = new QFilter("ip", "=", hostPort[0]);
        if (hostPort.length > 1) {
            filter.and(new QFilter("port", "=", hostPort[1]));
        }
        // Sorting by id descending puts the most recently created match first.
        DynamicObject[] machines = BusinessDataServiceHelper.load("mc_machine_entity", "", filter.toArray(), "id desc");
        if (machines.length == 0) {
            throw new IllegalStateException(String.format("未找到补丁仓库机器[%s]，请检查自身配置。", address));
        }
        return new Machine(machines[0]);
    }

    /**
     * 补丁仓库根目录，与相对路径直接拼接
     */
    public static String getPatchWarehousePath() {
        return getSelfConf("patchwarehousepath");
    }

    /**
     * 自身配置项的值，没有时为空串
     */
    public static String getSelfConf(String key) {
        DynamicObject conf = QueryServiceHelper.queryOne("mc_selfconf_entity", "value", new QFilter[] {new QFilter("key", "=", key)});
        // A missing row and a null value both become an empty string.
        return conf == null || conf.getString("value") == null ? "" : conf.getString("value");
    }
}
