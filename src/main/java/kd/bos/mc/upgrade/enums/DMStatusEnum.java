package kd.bos.mc.upgrade.enums;

/**
 * 数据中心升级日志 mc_datacenter_update_log 的状态 state（保存 name()）
 */
public enum DMStatusEnum {

    SUCCESS
}
