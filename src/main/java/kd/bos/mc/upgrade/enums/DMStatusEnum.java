package kd.bos.mc.upgrade.enums;

/**
 * 数据中心升级日志 mc_datacenter_update_log 的状态 state（保存 name()），ultimate 为终态
 */
public enum DMStatusEnum {

    RUNNING(false),
    SUCCESS(true),
    WARN(true),
    ERROR(true);

    private final boolean ultimate;

    DMStatusEnum(boolean ultimate) {
        this.ultimate = ultimate;
    }

    /**
     * 状态的文字，与 name() 相同：按文字或按 name() 查询日志得到同样的行
     */
    public String getLabel() {
        return name();
    }

    public boolean getUltimate() {
        return ultimate;
    }
}
