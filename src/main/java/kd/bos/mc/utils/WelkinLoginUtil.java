/*
 * Builds JSON descriptions of clusters, the tenants of a cluster, and a tenant's data centers.
 * Each list is queried from mc_environment_entity, mc_tenants or mc_datacenter_entity and
 * converted row by row into ordered JSONObjects. getAllDataCenter resolves the tenant first, then
 * hands each data center to fetchDataCenterInfo, which adds the database route entries using
 * connection records from DeployCacheManager.
 */
package kd.bos.mc.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.cache.DeployCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class WelkinLoginUtil {

    private WelkinLoginUtil() {
    }

    /**
     * 全部启用集群的详细信息
     */
    public static JSONArray getEnvironmentList() {
        return getEnvironmentList(null);
    }

    /**
     * 指定编码（null 为全部）的启用集群的详细信息：clusterId, clusterNumber, clusterName, zkUrl, zkPath, serviceUrl, type, description
     */
    public static JSONArray getEnvironmentList(List<String> clusterNumbers) {
        // enable is compared with the string 1. A non-null list further restricts the result by
        // cluster number, while null means no number filter.
        QFilter filter = new QFilter("enable", "=", "1");
        if (clusterNumbers != null) {
            filter = filter.and(new QFilter("number", "in", clusterNumbers));
        }
        JSONArray list = new JSONArray();
        for (DynamicObject env : QueryServiceHelper.query("mc_environment_entity",
                "id,number,name,zkurl,zkrootpath,serviceurl,envtype,description", filter.toArray(), "number")) {
            // The true flag makes fastjson keep insertion order, so the keys come out in the order
            // they are put.
            JSONObject item = new JSONObject(true);
            item.put("clusterId", env.getLong("id"));
            item.put("clusterNumber", env.getString("number"));
            item.put("clusterName", env.getString("name"));
            item.put("zkUrl", env.getString("zkurl"));
            item.put("zkPath", env.getString("zkrootpath"));
            item.put("serviceUrl", env.getString("serviceurl"));
            item.put("type", env.getString("envtype"));
            item.put("description", env.getString("description"));
            list.add(item);
        }
        return list;
    }

    /**
     * 集群下的租户：tenantid, tenantnumber, tenantname，按租户编码排序
     */
    public static JSONArray getTenantList(String clusterNumber) {
        JSONArray list = new JSONArray();
        for (DynamicObject tenant : QueryServiceHelper.query("mc_tenants", "id,billno,name",
                new QFilter[] {new QFilter("cluster.number", "=", clusterNumber)}, "billno")) {
            JSONObject item = new JSONObject(true);
            // The tenant id is put as a string, unlike clusterId in the cluster list, which is a
            // long.
            item.put("tenantid", tenant.getString("id"));
            item.put("tenantnumber", tenant.getString("billno"));
            item.put("tenantname", tenant.getString("name"));
            list.add(item);
        }
        return list;
    }

    /**
     * 租户（envNum 不为 null 时须属于该集群）的启用数据中心信息，见 fetchDataCenterInfo
     */
    public static JSONArray getAllDataCenter(String tenantNumber, String envNum) {
        return getAllDataCenter(tenantNumber, envNum, false);
    }

    /**
     * 租户的数据中心信息（includeDisabled 为 false 时只含启用的），按 id 排序；租户不存在时为空
     */
    public static JSONArray getAllDataCenter(String tenantNumber, String envNum, boolean includeDisabled) {
        // Without envNum the tenant number alone decides. With it, a tenant in another cluster
        // yields no row and therefore an empty array.
        QFilter filter = new QFilter("billno", "=", tenantNumber);
        if (envNum != null) {
            filter.and(new QFilter("cluster.number", "=", envNum));
        }
        // The cluster number is fetched under the alias envnum so it can be passed into each data
        // center entry.
        DynamicObject tenant = QueryServiceHelper.queryOne("mc_tenants", "id,cluster.number as envnum", filter.toArray());
        JSONArray list = new JSONArray();
        if (tenant == null) {
            return list;
        }
        for (DynamicObject dc : BusinessDataServiceHelper.load("mc_datacenter_entity", "id,number,name,enable,isdefault",
                new QFilter[] {new QFilter("tenantid", "=", tenant.getLong("id"))}, "id")) {
            // Disabled centers are filtered here in memory, after all of the tenant's centers have
            // been loaded.
            if (includeDisabled || dc.getBoolean("enable")) {
                list.add(fetchDataCenterInfo(dc, tenant.getString("envnum")));
            }
        }
        return list;
    }

    /**
     * 发布到集群的数据中心信息：datacenterid, datacenternumber, datacentername, isdefault, enable, envnum,
     * instancelist（每个分库 mc_datacenter_db_entity 的每个路由键一项：routekey, dbinstance, readonly,
     * 及其数据库连接的 dbtype, ip, port, username）
     */
    public static JSONObject fetchDataCenterInfo(DynamicObject dc, String envNum) {
        JSONObject info = new JSONObject(true);
        info.put("datacenterid", dc.getString("id"));
        info.put("datacenternumber", dc.getString("number"));
        info.put("datacentername", dc.getString("name"));
        info.put("isdefault", dc.getBoolean("isdefault"));
        info.put("enable", dc.getBoolean("enable"));
        info.put("envnum", envNum);
        JSONArray instances = new JSONArray();
        for (DynamicObject db : QueryServiceHelper.query("mc_datacenter_db_entity", "dbid,dbinstance,dbsource,readonly",
                new QFilter[] {new QFilter("datacenterid", "=", dc.getLong("id"))}, "id")) {
            // One connection lookup is made per database row and shared by all of that row's route
            // keys.
            DynamicObject conn = DeployCacheManager.getDbConnection(db.getLong("dbsource"));
            // dbid holds comma-separated route keys. For example, "a, b" yields two entries, a and
            // b, with the same instance and connection fields; a null or empty dbid yields none.
            for (String routeKey : StringUtils.split(StringUtils.defaultString(db.getString("dbid")), ',')) {
                JSONObject instance = new JSONObject(true);
                instance.put("routekey", routeKey.trim());
                instance.put("dbinstance", db.getString("dbinstance"));
                instance.put("readonly", db.getBoolean("readonly"));
                // When no connection is found, the entry leaves out dbtype, ip, port and username
                // instead of carrying nulls.
                if (conn != null) {
                    for (String field : new String[] {"dbtype", "ip", "port", "username"}) {
                        instance.put(field, conn.get(field));
                    }
                }
                instances.add(instance);
            }
        }
        // instancelist is an empty array when the data center has no database rows.
        info.put("instancelist", instances);
        return info;
    }

}
