/*
 * Static helpers for the console: a path check against shell-special characters, console-wide id
 * generation, two-way conversion of stored boolean flags, and URL normalization.
 */
package kd.bos.mc.common.utils;

import java.util.regex.Pattern;

import kd.bos.db.DB;

public class CommonUtils {

    /** 上级目录（..）或命令行中有特殊含义的字符 */
    private static final Pattern ILLEGAL_PATH = Pattern.compile("\\.\\.|[\"'`$;&|<>*?\\r\\n]");

    private CommonUtils() {
    }

    /**
     * 路径是否非法：为 null、含上级目录（..）或命令行特殊字符
     */
    public static boolean isIllegalPath(String path) {
        return path == null || ILLEGAL_PATH.matcher(path).find();
    }

    /**
     * 生成新的主键（id 与 masterid 共用），在整个服务中唯一
     */
    public static Long createRandomID() {
        // The id comes from the database sequence named t_mc_id.
        return DB.genLongId("t_mc_id");
    }

    /**
     * 存储形式的布尔值（"1"/"true"）转为 boolean
     */
    public static boolean getBoolean(String value) {
        // For example, "1", "true" and "TRUE" give true, while "0", "yes" and null give false.
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    /**
     * 布尔值的存储形式："1"/"0"
     */
    public static String getBooleanValue(boolean value) {
        return value ? "1" : "0";
    }

    /**
     * 地址以 "/" 结尾
     */
    public static String getUrlPathWithSeparator(String url) {
        return url.endsWith("/") ? url : url + "/";
    }

}
