/*
 * Reads and writes database connection records through the platform service helpers. It can load
 * one record by id for editing, find which datacenters use a connection through their datacenter
 * database rows, insert a new record from a DbConnection, and turn queried rows back into
 * DbConnection objects. saveDbConnection writes the same field names that getDBInfoByIds reads,
 * plus the id, so the two methods must change together.
 */
package kd.bos.mc.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.entity.DbConnectionEntity;
import kd.bos.mc.mode.DbConnection;
import kd.bos.mc.utils.EntityUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 数据库连接信息（mc_dbconnection_entity）
 */
public class DbConnectionService {

    private static final String ENTITY = "mc_dbconnection_entity";

    private DbConnectionService() {
    }

    /**
     * 按id取数据库连接，不存在时为null
     */
    public static DynamicObject getDbConnection(long id) {
        // loadSingle returns an object loaded with every field EntityUtils lists for
        // DbConnectionEntity, so it can be modified and saved later.
        return BusinessDataServiceHelper.loadSingle(ENTITY, EntityUtils.getAllFieldStr(DbConnectionEntity.class),
                new QFilter[]{new QFilter("id", "=", id)});
    }

    /**
     * 使用该数据库连接的数据中心id
     */
    public static List<Long> getUsedDcIds(long id) {
        List<Long> dcIds = new ArrayList<>();
        // Each datacenter database row whose dbsource is this connection contributes its
        // datacenter id.
        for (DynamicObject db : QueryServiceHelper.query("mc_datacenter_db_entity", "datacenterid",
                new QFilter[]{new QFilter("dbsource", "=", id)})) {
            // List.contains keeps the ids unique and in first-seen order; it is a linear scan, so
            // the cost grows with the square of the row count.
            if (!dcIds.contains(db.getLong("datacenterid"))) {
                dcIds.add(db.getLong("datacenterid"));
            }
        }
        return dcIds;
    }

    /**
     * Always creates a new record, and no id is copied from conn, so calling this for an existing
     * connection adds a second record rather than updating it.
     */
    public static void saveDbConnection(DbConnection conn) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        obj.set("name", conn.getName());
        obj.set("dbtype", conn.getType());
        obj.set("ip", conn.getIp());
        obj.set("port", conn.getPort());
        obj.set("urls", conn.getUrls());
        obj.set("username", conn.getUserName());
        obj.set("password", conn.getPassword());
        obj.set("instancename", conn.getInstanceName());
        obj.set("cluster", conn.isCluster());
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }

    /**
     * Returns an empty list when nothing matches. Ids with no record are simply absent, and the
     * order is whatever the query returns, not the order of ids.
     */
    public static List<DbConnection> getDBInfoByIds(List<Long> ids) {
        List<DbConnection> list = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, EntityUtils.getAllFieldStr(DbConnectionEntity.class),
                new QFilter[]{new QFilter("id", "in", ids)})) {
            DbConnection conn = new DbConnection();
            conn.setId(row.getLong("id"));
            conn.setName(row.getString("name"));
            conn.setType(row.getString("dbtype"));
            conn.setIp(row.getString("ip"));
            conn.setPort(row.getInt("port"));
            conn.setUrls(row.getString("urls"));
            conn.setUserName(row.getString("username"));
            conn.setPassword(row.getString("password"));
            conn.setInstanceName(row.getString("instancename"));
            conn.setCluster(row.getBoolean("cluster"));
            list.add(conn);
        }
        return list;
    }
}
