package kd.bos.mc.service;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 集群 mc_environment_entity
 */
public class EnvironmentService {

    private static final String ENTITY = "mc_environment_entity";

    private EnvironmentService() {
    }

    /**
     * 按编码取集群，不存在时为 null
     */
    public static DynamicObject getEnv4Num(String number) {
        return BusinessDataServiceHelper.loadSingle(ENTITY, "id,number,name", new QFilter[] {new QFilter("number", "=", number)});
    }

    /**
     * 集群编码对应的 id，不存在时为 null
     */
    public static Long getEnvironmentId(String number) {
        DynamicObject env = QueryServiceHelper.queryOne(ENTITY, "id", new QFilter[] {new QFilter("number", "=", number)});
        return env == null ? null : env.getLong("id");
    }

    /**
     * 发布用的集群数据（表头、配置分录 entryentity、高级配置 advanceconfig），按 id 的顺序
     */
    public static DynamicObject[] getDeployInfo(List<Long> envIds) {
        return BusinessDataServiceHelper.load(envIds.toArray(), ENTITY);
    }

    /**
     * 集群名称，不存在时为 null
     */
    public static String getEnvName(long id) {
        DynamicObject env = QueryServiceHelper.queryOne(ENTITY, "name", new QFilter[] {new QFilter("id", "=", id)});
        return env == null ? null : env.getString("name");
    }

    /**
     * 集群中启用的数据中心（其租户属于该集群）的 id，按 id 排序
     */
    public static Set<String> getEnableDcIds(Long envId) {
        Set<String> ids = new LinkedHashSet<>();
        for (DynamicObject dc : QueryServiceHelper.query("mc_datacenter_entity", "id", new QFilter[] {
            QFilter.join("tenantid", "mc_tenants.id", new QFilter("mc_tenants.cluster", "=", envId)),
            new QFilter("enable", "=", true)}, "id")) {
            ids.add(dc.getString("id"));
        }
        return ids;
    }

}
