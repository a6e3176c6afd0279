package kd.bos.mc.mode;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 集群（mc_environment_entity）
 */
public class Environment {

    private final DynamicObject env;
    private final long id;
    private String static_rs_machine_path;
    private Machine static_rs_machine;

    public Environment(DynamicObject env) {
        this.env = env;
        this.id = env.getLong("id");
    }

    public long getId() {
        return id;
    }

    /**
     * true：读取集群的静态资源路径与静态资源机器；false：清空
     */
    public void setStatic(boolean isStatic) {
        DynamicObject machine = isStatic ? env.getDynamicObject("static_rs_machine") : null;
        static_rs_machine_path = isStatic ? env.getString("static_rs_path") : null;
        static_rs_machine = machine == null ? null : new Machine(machine);
    }

    public String getStatic_rs_machine_path() {
        return static_rs_machine_path;
    }

    public Machine getStatic_rs_machine() {
        return static_rs_machine;
    }
}
