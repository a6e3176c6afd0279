package kd.bos.mc.upgrade;

/**
 * DM 包升级模式：META 元数据（蓝绿升级，在绿集群上），PRE_INS_DATA 预置业务数据
 */
public enum UpgradeModel {
    META,
    PRE_INS_DATA
}
