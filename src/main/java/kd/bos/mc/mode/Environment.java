/*
 * Wraps a cluster id and, on request, the cluster's static-resource path and machine. setStatic
 * must run before the getters, which otherwise return null. Each call with true reloads the
 * record, so it reflects current data.
 */
package kd.bos.mc.mode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 集群（mc_environment_entity）
 */
public class Environment {

    private final long id;
    private String static_rs_machine_path;
    private Machine static_rs_machine;

    public Environment(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    /**
     * true 时读取集群的静态资源路径（static_rs_path）与静态资源机器（static_rs_machine），false 时清空
     */
    public void setStatic(boolean isStatic) {
        // With isStatic false no load happens, and a missing record also leaves env null. Either
        // way, both fields end up null.
        DynamicObject env = isStatic ? BusinessDataServiceHelper.loadSingle(id, "mc_environment_entity") : null;
        DynamicObject machine = env == null ? null : env.getDynamicObject("static_rs_machine");
        static_rs_machine_path = env == null ? null : env.getString("static_rs_path");
        static_rs_machine = machine == null ? null : new Machine(machine);
    }

    public String getStatic_rs_machine_path() {
        return static_rs_machine_path;
    }

    public Machine getStatic_rs_machine() {
        return static_rs_machine;
    }
}
