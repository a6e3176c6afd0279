/*
 * Builds tenant signatures used to identify a tenant when requesting licenses.
 */
package kd.bos.mc.utils;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 许可相关工具
 */
public class LicenseUtil {

    private LicenseUtil() {
    }

    /**
     * 租户签名：租户编码与创建时间文本的 SHA-256（十六进制大写）
     */
    public static String generateSignature(String tenantNumber, String createTime) {
        return generateSignature(tenantNumber, createTime, null);
    }

    /**
     * 租户签名；extra 不为空时一并计入
     */
    public static String generateSignature(String tenantNumber, String createTime, String extra) {
        // Parts are joined with "|", e.g. "t1", "c1" gives "t1|c1", and with extra "e" gives
        // "t1|c1|e"; a null extra adds nothing.
        String text = tenantNumber + "|" + createTime + (extra == null ? "" : "|" + extra);
        return DigestUtils.sha256Hex(text).toUpperCase();
    }
}
