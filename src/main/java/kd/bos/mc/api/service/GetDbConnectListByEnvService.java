/*
 * For one environment number, lists each tenant of that environment together with the database
 * connections and shard instances of its data centers. The environment id is resolved first, then
 * the tenant id to number map and the enabled data centers are loaded; the request fails if either
 * is empty. Data-center ids are read per tenant from a shared property through McDeploySender
 * (getDcIds4ZK), and their shard databases are loaded, optionally filtered by routeKey. The
 * connection records for the distinct db ids are indexed by id. Each tenant then gets one
 * dbSources entry per connection its shards use, built by addDBMap. Any exception is logged and
 * returned as the error message.
 */
package kd.bos.mc.api.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.deploy.service.McDeploySender;
import kd.bos.mc.mode.DataBase;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.DbConnection;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.DbConnectionService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.service.TenantService;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.beanutils.BeanUtils;
import org.slf4j.Logger;

/**
 * @Description: 根据环境获取相关连接信息
 * [mc_datacenter_entity,mc_environment_entity]
 */
@McApiAuth(type = 5)
public class GetDbConnectListByEnvService extends McApiService {

    /**
     * Environment number; the McApiOrm annotation ties it to the number field of
     * mc_environment_entity.
     */
    @McApiParam
    @McApiOrm(entity = "mc_environment_entity", field = "number")
    public String envNumber;

    /**
     * Optional; passed to getDataBasesByIds to filter the shards, and echoed back in every tenant
     * map.
     */
    @McApiParam(notNull = false)
    public String routeKey;

    private static final Logger LOGGER = LoggerBuilder.getLogger(GetDbConnectListByEnvService.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }

        try {

            Map<String, Object> data = new HashMap<>(16);

            Long envId = EnvironmentService.getEnvironmentId(envNumber);
            data.put("envNumber", envNumber);
            data.put("envId", envId);

            // 获取环境下租户和数据中心信息，先校验
            Map<Long, String> map = TenantService.getTenantNum(envId);
            if (map.isEmpty()) {
                return error(ResManager.loadKDString("该集群未创建相关的租户",
                        "GetDbConnectListByEnvService_0", "bos-mc-webapi",
                        new Object[0]));
            }

            // Only enabled data centers are loaded; a tenant's shards are later matched through
            // these, so shards of disabled data centers do not appear in the output.
            List<DataCenter> dataCenters = DataCenterService.getEnableDCByClusterID(envId);
            if (dataCenters.isEmpty()) {
                return error(ResManager.loadKDString("该集群下没有可用的数据中心",
                        "GetDbConnectListByEnvService_2",
                        "bos-mc-webapi", new Object[0]));
            }

            // 去zk上找到配置数据中心信息ID
            List<Long> dcIds = getDcIds4ZK(map, envId);
            // 获取数据中心下的分库信息
            List<DataBase> dataBases = DataCenterService.getDataBasesByIds(dcIds, routeKey);
            // Several shards can share one connection, so ids are de-duplicated and nulls dropped.
            // For example, shards with dbIds 7, 7 and 9 give [7, 9].
            List<Long> dbIds = dataBases.stream().filter(Objects::nonNull).map(DataBase::getDbId).distinct()
                    .collect(Collectors.toList());

            // 获取数据库连接信息
            List<DbConnection> dbConnections = DbConnectionService.getDBInfoByIds(dbIds);
            // Indexes the connections by id for the lookups in addDBMap; insertion order follows
            // the query result.
            Map<Long, DbConnection> dbConnectionMap = new LinkedHashMap<>(100);
            for (DbConnection dbConnection : dbConnections) {
                dbConnectionMap.put(dbConnection.getId(), dbConnection);
            }

            List<Map<String, Object>> tenants = new LinkedList<>();
            for (Map.Entry<Long, String> entry : map.entrySet()) {
                Long tenantId = entry.getKey();
                Map<String, Object> tenantMap = new LinkedHashMap<>();
                tenantMap.put("tenantId", tenantId);
                tenantMap.put("tenantNum", entry.getValue());
                tenantMap.put("routeKey", routeKey);

                List<Map<String, Object>> dbSources = new LinkedList<>();
                // The set keeps one dbSources entry per connection even when several shards of the
                // tenant's data centers use the same one.
                Set<Long> tenantDbIds = new HashSet<>(dataBases.size());
                List<JSONObject> dbInstances = new LinkedList<>();
                for (DataCenter dataCenter : dataCenters) {
                    // Data centers that belong to another tenant are skipped; the Long ids are
                    // compared with equals, not ==.
                    if (!tenantId.equals(dataCenter.getTenantId())) {
                        continue;
                    }

                    for (DataBase dataBase : dataBases) {
                        if (dataCenter.getCenterId().equals(dataBase.getDcId())) {
                            // Each matching shard becomes a one-key object keyed by its dbId as
                            // text, for example {"7":{"instance":...,"dbkey":...}}. addDBMap later
                            // keeps only the objects whose key equals the dbId it is building.
                            JSONObject json = new JSONObject();
                            JSONObject instanceJson = new JSONObject();
                            instanceJson.put("instance", dataBase.getDbinstance());
                            instanceJson.put("dbkey", dataBase.getIds());
                            json.put(String.valueOf(dataBase.getDbId()), instanceJson);
                            dbInstances.add(json);

                            tenantDbIds.add(dataBase.getDbId());
                        }
                    }
                }

                for (Long dbId : tenantDbIds) {
                    addDBMap(dbConnectionMap, dbId, dbInstances, dbSources);
                }

                tenantMap.put("dbSources", dbSources);
                tenants.add(tenantMap);
            }

            data.put("tenants", tenants);
            return success(data);
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return error(e.getMessage());
        }
    }

    /*
     * 去zk拿数据
     */
    private static List<Long> getDcIds4ZK(Map<Long, String> tenants, long envId) throws Exception {
        // Iterates the map's values, which are tenant numbers, and reads the property
        // mc.tenant.<number>.data for each. Empty values are skipped, and the rest are parsed as a
        // JSON array of objects whose datacenterid values are collected. Ids are not de-duplicated
        // here.
        McDeploySender sender = new McDeploySender(envId);

        List<Long> dcIds = new ArrayList<>(8);
        for (String tenantId : tenants.values()) {
            String data = StringUtils.getEmpty();
            try {
                data = sender.getCommonPropData(String.format("mc.tenant.%s.data", tenantId));
            } catch (Exception e) {
                LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                // The read error is logged and rethrown, which aborts the whole request in
                // doCustomService's catch.
                throw e;
            }

            if (StringUtils.isEmpty(data)) {
                continue;
            }

            JSONArray list = JSONArray.parseArray(data);

            for (Object o : list) {
                dcIds.add(((JSONObject)o).getLong("datacenterid"));
            }
        }

        return dcIds;
    }

    /**
     * Builds one dbSources entry from the connection with the given id: id, IP, port, user,
     * password, type, and the shard instances that use it.
     */
    private static void addDBMap(Map<Long, DbConnection> dbConnectionMap, Long dbId, List<JSONObject> dbInstances,
        List<Map<String, Object>> dbSources) throws Exception {
        Map<String, Object> dbMap = new LinkedHashMap<>(16);

        DbConnection dbConnection = new DbConnection();
        // BeanUtils.copyProperties copies from the second argument into the new object. A dbId
        // with no loaded connection gives a null source, which makes the copy fail; the caller's
        // catch then turns this into an error response.
        BeanUtils.copyProperties(dbConnection, dbConnectionMap.get(dbId));

        dbMap.put("dbId", dbConnection.getId());
        dbMap.put("IP", dbConnection.getIp());
        dbMap.put("port", dbConnection.getPort());
        dbMap.put("user", dbConnection.getUserName());
        dbMap.put("pwd", dbConnection.getPassword());

        // Picks the instance objects keyed by this dbId. For example, with dbId 7 and entries
        // {"7":a} and {"9":b}, only a is kept.
        List<JSONObject> list = dbInstances.stream().filter(Objects::nonNull)
                .map(n -> n.getJSONObject(dbId.toString()))
                .filter(Objects::nonNull).collect(Collectors.toList());
        dbMap.put("dbInstances", list);
        dbMap.put("type", dbConnection.getType());
        dbSources.add(dbMap);
    }

}
