/*
 * Picks the system shard from a list of DataBase objects held in memory. It also queries a
 * datacenter's shard rows, either all of them or only the writable ones, ordered by id.
 */
package kd.bos.mc.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mc.mode.DataBase;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 数据中心的分库（mc_datacenter_db_entity）
 */
public class DbSourceService {

    private static final String ENTITY = "mc_datacenter_db_entity";
    private static final String SYS_ROUTE_KEY = "sys";

    private DbSourceService() {
    }

    /**
     * 系统库：分库标识含 sys 的分库，没有时为null
     */
    public static DataBase getSysDbSource(List<DataBase> dataBases) {
        // If more than one shard's ids contain sys, the first one in list order is returned.
        return dataBases.stream().filter(db -> db.getIds().contains(SYS_ROUTE_KEY)).findFirst().orElse(null);
    }

    /**
     * 数据中心的可写（非只读）分库：dbid（分库标识编码，逗号分隔）、readonly
     */
    public static DynamicObjectCollection getWriteByDcId4Api(long dcId) {
        // Both filters must hold; ordering by id keeps the result in the same order between calls.
        return QueryServiceHelper.query(ENTITY, "dbid,readonly",
                new QFilter[]{new QFilter("datacenterid", "=", dcId), new QFilter("readonly", "=", false)}, "id");
    }

    /**
     * 数据中心的全部分库：dbid（分库标识编码，逗号分隔）、readonly
     */
    public static DynamicObjectCollection getByDcId4Api(long dcId) {
        return QueryServiceHelper.query(ENTITY, "dbid,readonly", new QFilter[]{new QFilter("datacenterid", "=", dcId)}, "id");
    }
}
