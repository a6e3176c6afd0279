/*
 * Reads and writes data centers and their sub-database rows, converting between stored records and
 * the DataCenter and DataBase models. Sub-databases live in a separate entity keyed by
 * datacenterid. Their identifier lists are flattened to comma-joined strings on save and split
 * back on load. Cluster scoping goes through TenantService: a data center belongs to a cluster
 * when its tenant does. Saving writes the main record first to obtain its id, then replaces every
 * sub-database row; deleting removes sub-database rows before the main record, inside a
 * transaction opened by TX.requiresNew.
 */
package kd.bos.mc.service;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.mode.DataBase;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.utils.SqlHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 数据中心 mc_datacenter_entity（id, number, name, tenantid, enable, isdefault 等，字段见 DatacenterEntity）；其分库 mc_datacenter_db_entity 每个分库一行：
 * datacenterid、dbsource（数据库连接id）、dbinstance、dbid（分库标识编码，逗号分隔）、db_split（分库标识id，逗号分隔）、dbname
 */
public class DataCenterService {

    private static final String ENTITY = "mc_datacenter_entity";
    private static final String DB_ENTITY = "mc_datacenter_db_entity";

    private DataCenterService() {
    }

    /**
     * 数据中心，不存在时为 null
     */
    public static DynamicObject getDataCenter(long id) {
        return BusinessDataServiceHelper.loadSingle(id, ENTITY);
    }

    /**
     * 数据中心的基本信息（id, number, name, enable），按 id 排序
     */
    public static DynamicObjectCollection getBaseInfo(QFilter[] filters) {
        return QueryServiceHelper.query(ENTITY, "id,number,name,enable", filters, "id");
    }

    /**
     * 数据中心及其分库，不存在时为null
     */
    public static DataCenter getDataCenterById(long id) {
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, ENTITY);
        if (obj == null) {
            return null;
        }
        // Fields not mapped here, such as yzjCompany and each sub-database's dbschema, stay at
        // their defaults.
        DataCenter dc = new DataCenter();
        dc.setCenterId(obj.getLong("id"));
        dc.setTenantId(obj.getLong("tenantid"));
        dc.setCode(obj.getString("number"));
        dc.setDcName(obj.getString("name"));
        dc.setAdminPhone(obj.getString("userphone"));
        dc.setDefault(obj.getBoolean("isdefault"));
        dc.setEnable(obj.getBoolean("enable"));
        dc.setSynchronize(obj.getBoolean("hasynchronized"));
        dc.setDbReadOnly(obj.getBoolean("dbreadonly"));
        dc.setLoginType(obj.getString("logintype"));
        dc.setEsCluster(obj.getLong("escluster"));
        // A second query fetches the sub-database rows, ordered by row id.
        for (DynamicObject row : QueryServiceHelper.query(DB_ENTITY, "datacenterid,dbsource,dbinstance,dbid,db_split,dbname",
                new QFilter[]{new QFilter("datacenterid", "=", id)}, "id")) {
            dc.getDataBaseList().add(toDataBase(row));
        }
        return dc;
    }

    private static DataBase toDataBase(DynamicObject row) {
        DataBase db = new DataBase();
        db.setDcId(row.getLong("datacenterid"));
        db.setDbId(row.getLong("dbsource"));
        db.setDbinstance(row.getString("dbinstance"));
        db.setDbName(row.getString("dbname"));
        db.setIds(split(row.getString("dbid")));
        // Each part of db_split must parse as a long. "3,5" gives [3, 5], while a part such as "
        // 5" or "x" makes Long.valueOf throw NumberFormatException.
        db.setSplitList(split(row.getString("db_split")).stream().map(Long::valueOf).collect(Collectors.toList()));
        return db;
    }

    /**
     * 数据中心的分库，按 id 排序；routeKey 不为空时只取分库标识编码含 routeKey 的分库
     */
    public static List<DataBase> getDataBasesByIds(List<Long> dcIds, String routeKey) {
        List<DataBase> list = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(DB_ENTITY, "datacenterid,dbsource,dbinstance,dbid,db_split,dbname",
                new QFilter[]{new QFilter("datacenterid", "in", dcIds)}, "id")) {
            DataBase db = toDataBase(row);
            // Matching is exact against list elements: with dbid "a,b", routeKey "a" matches but
            // "ab" does not.
            if (StringUtils.isEmpty(routeKey) || db.getIds().contains(routeKey)) {
                list.add(db);
            }
        }
        return list;
    }

    /**
     * 集群的租户的已启用数据中心（含分库），按 id 排序
     */
    public static List<DataCenter> getEnableDCByClusterID(Long envId) {
        // Each id is loaded separately through getDataCenterById, so n data centers cost one
        // record load and one sub-database query each.
        return getDataCenters(envId, null, true);
    }

    private static List<String> split(String list) {
        // Null or empty input gives an empty mutable list. String.split drops trailing empty
        // parts, so "1,2," gives ["1","2"], but ",1" keeps an empty first element.
        return StringUtils.isEmpty(list) ? new ArrayList<>() : new ArrayList<>(Arrays.asList(list.split(",")));
    }

    /**
     * 编码是否已存在，excludeId不为空时排除该id的数据中心
     */
    public static boolean isExistNumber(String number, Long excludeId) {
        QFilter filter = new QFilter("number", "=", number);
        if (excludeId != null) {
            // Used when editing, so a data center's own number does not count as a clash.
            filter.and("id", "!=", excludeId);
        }
        return QueryServiceHelper.exists(ENTITY, new QFilter[]{filter});
    }

    /**
     * 保存数据中心（新的或已有的）及其全部分库，回填数据中心id
     */
    public static void saveDataCenter(DataCenter dc, long tenantId) {
        // A centerId whose record no longer exists also falls through to a new record, whose id
        // then replaces centerId.
        DynamicObject obj = dc.getCenterId() == null ? null : BusinessDataServiceHelper.loadSingle(dc.getCenterId(), ENTITY);
        if (obj == null) {
            obj = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            // Set only for new records, so re-saving keeps the original creation time.
            obj.set("createtime", new Date());
        }
        obj.set("number", dc.getCode());
        obj.set("name", dc.getDcName());
        obj.set("tenantid", tenantId);
        obj.set("userphone", dc.getAdminPhone());
        obj.set("isdefault", dc.isDefault());
        // enable and hasynchronized go through CommonUtils.getBooleanValue, the same form
        // getClusterDcIds filters on. isdefault and dbreadonly are written as booleans.
        obj.set("enable", CommonUtils.getBooleanValue(dc.isEnable()));
        obj.set("hasynchronized", CommonUtils.getBooleanValue(dc.isSynchronize()));
        obj.set("dbreadonly", dc.isDbReadOnly());
        obj.set("logintype", dc.getLoginType());
        obj.set("escluster", dc.getEsCluster());
        obj.set("modifytime", new Date());
        // The main record is saved first because the sub-database rows below need its id.
        SaveServiceHelper.save(new DynamicObject[]{obj});
        long id = obj.getLong("id");
        dc.setCenterId(id);
        // All existing rows are deleted and rebuilt from the model. A sub-database removed from
        // dataBaseList therefore disappears from storage, and an empty list leaves the data center
        // with none.
        DeleteServiceHelper.delete(DB_ENTITY, new QFilter[]{new QFilter("datacenterid", "=", id)});
        List<DynamicObject> rows = new ArrayList<>();
        for (DataBase db : dc.getDataBaseList()) {
            // Writes the id back into the model, so callers holding these DataBase objects see the
            // saved owner.
            db.setDcId(id);
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(DB_ENTITY);
            row.set("datacenterid", id);
            row.set("dbsource", db.getDbId());
            row.set("dbinstance", db.getDbinstance());
            row.set("dbid", String.join(",", db.getIds()));
            row.set("db_split", db.getSplitList().stream().map(String::valueOf).collect(Collectors.joining(",")));
            row.set("dbname", db.getDbName());
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /**
     * 数据中心所属集群（其租户的集群）id，没有时为null
     */
    public static Long getCluster(long dcId) {
        DynamicObject dc = QueryServiceHelper.queryOne(ENTITY, "tenantid", new QFilter[]{new QFilter("id", "=", dcId)});
        // A missing data center yields null here. Otherwise the answer is
        // TenantService.getClusterId for its tenant.
        return dc == null ? null : TenantService.getClusterId(dc.getLong("tenantid"));
    }

    /**
     * 删除数据中心及其分库记录（数据库服务器上的实例不动），成功时返回空串，否则返回原因
     */
    public static String deleteDBDataCenterById(Long id) {
        // try-with-resources closes the transaction handle on every path, including the early
        // returns.
        try (TXHandle h = TX.requiresNew()) {
            try {
                // Child rows go first, so no sub-database row is left pointing at a deleted data
                // center.
                DeleteServiceHelper.delete(DB_ENTITY, new QFilter[]{new QFilter("datacenterid", "=", id)});
                DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("id", "=", id)});
                return "";
            } catch (Exception e) {
                // Because the exception is caught here, rollback is requested on the handle
                // explicitly. The returned reason is null when the exception carries no message.
                h.markRollback();
                return e.getMessage();
            }
        }
    }

    /**
     * 分库是否都已创建：每个分库的实例都已存在于其数据库连接的服务器上
     */
    public static boolean completedDBCrate(List<DataBase> dataBases) {
        for (DataBase db : dataBases) {
            DynamicObject conn = DbConnectionService.getDbConnection(db.getDbId());
            try {
                // Stops at the first sub-database whose connection is missing or whose instance is
                // not found. An empty list gives true, and exceptions other than
                // UnknownHostException propagate.
                if (conn == null || !new SqlHelper(conn).dbExists(db)) {
                    return false;
                }
            } catch (UnknownHostException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * 设置数据中心的已同步标志（CommonUtils.getBooleanValue 的形式）
     */
    public static void updateHasSynchronized(long dcId, String value) {
        // Precondition: dcId must name an existing data center, because the loaded record is used
        // directly.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(dcId, ENTITY);
        obj.set("hasynchronized", value);
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }

    /**
     * 数据中心（id, number, name, tenantid），按 id 排序
     */
    public static DynamicObjectCollection get(List<Long> ids) {
        return QueryServiceHelper.query(ENTITY, "id,number,name,tenantid", new QFilter[] {new QFilter("id", "in", ids)}, "id");
    }

    /**
     * 租户的数据中心 id，按 id 排序
     */
    public static List<Long> getDataCenterIds(Long tenantId) {
        return QueryServiceHelper.query(ENTITY, "id", new QFilter[] {new QFilter("tenantid", "=", tenantId)}, "id")
                .stream().map(row -> row.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 数据中心是否属于该租户
     */
    public static boolean isExistTenant(long dcId, long tenantId) {
        // Both conditions must hold on the same record, so a data center of another tenant gives
        // false.
        return QueryServiceHelper.exists(ENTITY, new QFilter[] {new QFilter("id", "=", dcId), new QFilter("tenantid", "=", tenantId)});
    }

    /**
     * 集群中启用的数据中心 id（数据中心的租户属于该集群），按 id 排序
     */
    public static Collection<Long> getEnableDCIDByClusterID(Long envId) {
        return getClusterDcIds(envId, null, true);
    }

    /**
     * 集群中 id 在逗号分隔的 dcIds 中（为空时不限）的数据中心，enabledOnly 时只取启用的，按 id 排序
     */
    public static List<DataCenter> getDataCenters(Long envId, String dcIds, boolean enabledOnly) {
        // Ids come from getClusterDcIds and each is loaded in full. A data center deleted in
        // between appears as null in the list.
        return getClusterDcIds(envId, dcIds, enabledOnly).stream().map(DataCenterService::getDataCenterById).collect(Collectors.toList());
    }

    private static List<Long> getClusterDcIds(Long envId, String dcIds, boolean enabledOnly) {
        // A data center belongs to the cluster when its tenant id is among the keys of
        // TenantService.getTenantNum. The immutable List.of is wrapped in an ArrayList so more
        // filters can be appended.
        List<QFilter> filters = new ArrayList<>(List.of(new QFilter("tenantid", "in", TenantService.getTenantNum(envId).keySet())));
        if (enabledOnly) {
            // Matches the stored form of enable written by saveDataCenter.
            filters.add(new QFilter("enable", "=", CommonUtils.getBooleanValue(true)));
        }
        if (StringUtils.isNotEmpty(dcIds)) {
            // Parts are trimmed, and those rejected by StringUtils.isNumeric are dropped: " 12,
            // x,7" gives [12, 7].
            filters.add(new QFilter("id", "in", Arrays.stream(dcIds.split(",")).map(String::trim)
                    .filter(StringUtils::isNumeric).map(Long::valueOf).collect(Collectors.toList())));
        }
        return QueryServiceHelper.query(ENTITY, "id", filters.toArray(new QFilter[0]), "id").stream()
                .map(row -> row.getLong("id")).collect(Collectors.toList());
    }
}
