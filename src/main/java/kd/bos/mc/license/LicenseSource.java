/*
 * Maps a stored license-source code to its constant and answers whether the source is public cloud
 * or ISV.
 */
package kd.bos.mc.license;

/**
 * 租户许可的来源（mc_tenants.licensesource：0 私有部署，1 公有云，2 ISV；空时为私有部署）
 */
public enum LicenseSource {

    PRIVATE("0"),
    PUBLIC("1"),
    ISV("2");

    private final String value;

    LicenseSource(String value) {
        this.value = value;
    }

    /**
     * Unknown codes and null fall back to PRIVATE, since equals with null is false. For example,
     * "1" gives PUBLIC, while "3" or null gives PRIVATE.
     */
    public static LicenseSource of(String value) {
        for (LicenseSource source : values()) {
            if (source.value.equals(value)) {
                return source;
            }
        }
        return PRIVATE;
    }

    public boolean isFromPublic() {
        return this == PUBLIC;
    }

    public boolean isFromIsv() {
        return this == ISV;
    }
}
