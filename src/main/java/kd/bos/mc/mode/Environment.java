package kd.bos.mc.mode;

/**
 * 集群（mc_environment_entity）
 */
public class Environment {

    private final long id;

    public Environment(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
