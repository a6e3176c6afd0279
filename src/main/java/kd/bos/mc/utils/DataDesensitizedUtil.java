/*
 * Masks personal data before display.
 */
package kd.bos.mc.utils;

/**
 * 数据脱敏
 */
public class DataDesensitizedUtil {

    private DataDesensitizedUtil() {
    }

    /**
     * 电话号码保留前3位和后4位，其余以*代替，如 138****5678；不足8位时原样返回
     */
    public static String desensitizedPhoneNumber(String phone) {
        if (phone == null || phone.length() < 8) {
            return phone;
        }
        // The star count is length minus 7, e.g. "12345678" gives "123*5678"; requiring at least 8
        // characters keeps at least one character masked.
        return phone.substring(0, 3) + "*".repeat(phone.length() - 7) + phone.substring(phone.length() - 4);
    }
}
