/*
 * Lists three upgrade states, each paired with the lowercase name used by the older interface.
 */
package kd.bos.mc.upgrade.enums;

/**
 * 升级的状态（mc_upgrade_status.statuslog 的 stat），historical 为旧接口的状态名
 */
public enum UpgradeStatusEnum {

    RUNNING("running"),
    SUCCESS("success"),
    FAILURE("failure");

    private final String historical;

    UpgradeStatusEnum(String historical) {
        this.historical = historical;
    }

    public String getHistorical() {
        return historical;
    }
}
