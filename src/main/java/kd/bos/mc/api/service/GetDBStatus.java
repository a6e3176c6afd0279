/*
 * Reports, for one data center identified by dcId, whether each of its shard database instances
 * can be reached. doCustomService checks the request through the base class, reads the
 * mc_datacenter_db_entity rows of that data center, and passes each row's dbsource connection id
 * and instance name to getDBStatus. The per-instance results are collected as {dbInstance, status}
 * objects in a JSON array. Any exception from a single check aborts the whole request with one
 * error message, so a partial list is never returned.
 */
package kd.bos.mc.api.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.MCDBType;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.mode.DataBase;
import kd.bos.mc.service.DbConnectionService;
import kd.bos.mc.utils.DbExecHelper;
import kd.bos.mc.utils.SqlHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * @Description: 获取数据中心分库信息状态（测试连接）
 */
@McApiAuth(type = 5)
public class GetDBStatus extends McApiService {

    /**
     * Id of the data center whose shards are checked; the McApiOrm annotation ties it to the id
     * field of mc_datacenter_entity.
     */
    @McApiParam
    @McApiOrm(entity = "mc_datacenter_entity", field = "id")
    public long dcId;

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }

        try {
            // 根据数据中心id获取分库实例和数据库连接信息id
            DynamicObjectCollection dbInstances = QueryServiceHelper.query("mc_datacenter_db_entity",
                    "datacenterid,dbinstance,dbsource",
                    new QFilter[] {new QFilter("datacenterid", "=", dcId)});

            // A data center with no shard rows yields an empty array, which is still returned as
            // success.
            JSONArray result = new JSONArray();
            for (DynamicObject dbInstance : dbInstances) {
                boolean status = getDBStatus(dbInstance.getLong("dbsource"), dbInstance.getString("dbinstance"));
                JSONObject json = new JSONObject();
                json.put("dbInstance", dbInstance.getString("dbinstance"));
                json.put("status", status);

                result.add(json);
            }

            return success(result);

        } catch (Exception e) {
            // The exception message is appended after the localized text through the %s
            // placeholder.
            return error(String.format(ResManager.loadKDString("获取数据中心分库信息状态异常，请检查！%s", "GetDmUpdateLogsService_2",
                    "bos-mc-webapi", new Object[0]), e.getMessage()));
        }
    }

    /**
     * Returns false only when no connection record exists for dbid; otherwise the result comes
     * from SqlHelper.dbExists. A non-empty message from the MySQL procedure check is thrown
     * instead, which makes doCustomService fail the whole request rather than report false for
     * this one instance.
     */
    private boolean getDBStatus(long dbid, String dbInstance) throws Exception {
        DynamicObject dbConnection = DbConnectionService.getDbConnection(dbid);
        if (Objects.isNull(dbConnection)) {
            return false;
        }

        SqlHelper sqlHelper = new SqlHelper(dbConnection);
        DataBase db = new DataBase();
        db.setDbinstance(dbInstance);
        // The schema is left empty, so only the instance name is set on the DataBase passed to
        // dbExists.
        db.setDbschema(StringUtils.getEmpty());

        boolean status = sqlHelper.dbExists(db);
        // 如果为mysql，再检测存储过程是否存在
        if (MCDBType.MYSQL == sqlHelper.getMcdbType()) {
            // The procedure check runs whatever dbExists returned, so a missing MySQL instance can
            // still raise an error here.
            String msg = DbExecHelper.checkProcedures(sqlHelper, db);
            if (StringUtils.isNotEmpty(msg)) {
                throw new Exception(msg);
            }
        }

        return status;
    }

}
