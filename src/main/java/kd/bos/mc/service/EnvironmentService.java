/*
 * Reads cluster records by number or id for other services: existence checks, names, full deploy
 * data, the microservice base URL, and the enabled datacenter ids, which come from
 * DataCenterService. getMserviceUrl normalizes the stored address so that callers can append a
 * relative path directly.
 */
package kd.bos.mc.service;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.mode.Environment;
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
        // loadSingle returns an object that can be modified and saved, unlike the queryOne lookups
        // below.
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
     * 按 id 取集群，不存在时为 null
     */
    public static Environment getEnvironment(long id) {
        // Only existence is checked; the returned Environment carries just the id.
        return QueryServiceHelper.exists(ENTITY, new QFilter[] {new QFilter("id", "=", id)}) ? new Environment(id) : null;
    }

    /**
     * 发布用的集群数据（表头、配置分录 entryentity、高级配置 advanceconfig），按 id 的顺序
     */
    public static DynamicObject[] getDeployInfo(List<Long> envIds) {
        // Full objects, with all their fields, are loaded for the given ids.
        return BusinessDataServiceHelper.load(envIds.toArray(), ENTITY);
    }

    /**
     * 集群的微服务地址，以 "/" 结尾：serviceurl 以 http 开头时原样使用，否则为 http://serviceurl/ierp/；未配置时为 null
     */
    public static String getMserviceUrl(long id) {
        DynamicObject env = QueryServiceHelper.queryOne(ENTITY, "serviceurl", new QFilter[] {new QFilter("id", "=", id)});
        String url = env == null ? null : env.getString("serviceurl");
        // A missing cluster, a null value and a blank value all return null, so callers building
        // URLs from the result must handle null.
        if (url == null || url.isBlank()) {
            return null;
        }
        url = url.trim();
        if (!url.startsWith("http")) {
            return "http://" + url + "/ierp/";
        }
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * 集群名称，不存在时为 null
     */
    public static String getEnvName(long id) {
        DynamicObject env = QueryServiceHelper.queryOne(ENTITY, "name", new QFilter[] {new QFilter("id", "=", id)});
        return env == null ? null : env.getString("name");
    }

    /**
     * 集群中启用的数据中心的 id，按 id 排序
     */
    public static Set<String> getEnableDcIds(Long envId) {
        // The LinkedHashSet keeps the order DataCenterService returns and drops duplicate ids,
        // which are turned into strings.
        return DataCenterService.getEnableDCByClusterID(envId).stream().map(dc -> String.valueOf(dc.getCenterId()))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

}
