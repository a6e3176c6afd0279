/*
 * Converts loosely typed values into primitives.
 */
package kd.bos.mc.common.utils;

/**
 * 值的转换
 */
public class ObjectUtil {

    private ObjectUtil() {
    }

    /**
     * 转为 long：null 或空白为 0
     */
    public static long parseLong(Object value) {
        String text = value == null ? "" : value.toString().trim();
        // For example, " 42 " gives 42, while "12a" throws NumberFormatException.
        return text.isEmpty() ? 0L : Long.parseLong(text);
    }
}
