/*
 * Wraps a machine record as given, without copying; Environment builds one from a cluster's
 * static-resource machine.
 */
package kd.bos.mc.mode;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 机器：mc_machine_entity 的数据（ip、port、登录用户、加密保存的密码或私钥）
 */
public class Machine {

    private final DynamicObject data;

    public Machine(DynamicObject data) {
        this.data = data;
    }

    public DynamicObject getData() {
        return data;
    }
}
