package kd.bos.mc.common.utils;

import kd.bos.db.DB;

public class CommonUtils {

    private CommonUtils() {
    }

    /**
     * 生成新的主键（id 与 masterid 共用），在整个服务中唯一
     */
    public static Long createRandomID() {
        return DB.genLongId("t_mc_id");
    }

    /**
     * 存储形式的布尔值（"1"/"true"）转为 boolean
     */
    public static boolean getBoolean(String value) {
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    /**
     * 布尔值的存储形式："1"/"0"
     */
    public static String getBooleanValue(boolean value) {
        return value ? "1" : "0";
    }

}
