/*
 * Enumerates upgrade kinds, each with the lowercase code that getCode returns for storage.
 */
package kd.bos.mc.common.enums;

/**
 * 升级类型，其编码记入升级参数
 */
public enum UpgradeType {

    GRAY("gray"),
    BLUE_GREEN("blue_green"),
    BUSINESS_DATA("business_data");

    private final String code;

    UpgradeType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
