/*
 * Maps a licence source to the tenant type text that is written into licence content.
 */
package kd.bos.mc.data;

import kd.bos.mc.license.LicenseSource;

/**
 * 租户类型，许可内容中的 tenantType：公有云与 ISV 来源的租户为公有云租户，其余为私有部署租户
 */
public enum TenantType {

    PUBLIC("public-cloud"),
    PRIVATE("private-cloud");

    private final String value;

    TenantType(String value) {
        this.value = value;
    }

    public static String getValue(LicenseSource source) {
        // A source that counts as either public or ISV maps to "public-cloud". A null source
        // throws NullPointerException.
        return (source.isFromPublic() || source.isFromIsv() ? PUBLIC : PRIVATE).value;
    }
}
