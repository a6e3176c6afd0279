/*
 * Mutable model of one sub-database of a data center, loaded and saved by DataCenterService.
 */
package kd.bos.mc.mode;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据中心的分库（mc_datacenter_db_entity）
 */
public class DataBase {

    /** 所属数据中心id */
    private long dcId;
    /** 数据库连接id（mc_dbconnection_entity） */
    private long dbId;
    /**
     * Copied as is between this model and the dbinstance field of the sub-database row.
     */
    private String dbinstance;
    /** 实例下的模式（没有时为空） */
    private String dbschema;
    /** 分库标识编码 */
    private List<String> ids = new ArrayList<>();
    /** 分库标识id */
    private List<Long> splitList = new ArrayList<>();
    /**
     * Copied as is between this model and the dbname field.
     */
    private String dbName;

    public long getDcId() {
        return dcId;
    }

    public void setDcId(long dcId) {
        this.dcId = dcId;
    }

    public long getDbId() {
        return dbId;
    }

    public void setDbId(long dbId) {
        this.dbId = dbId;
    }

    public String getDbinstance() {
        return dbinstance;
    }

    public void setDbinstance(String dbinstance) {
        this.dbinstance = dbinstance;
    }

    public String getDbschema() {
        return dbschema;
    }

    public void setDbschema(String dbschema) {
        this.dbschema = dbschema;
    }

    public List<String> getIds() {
        return ids;
    }

    /**
     * The given list is kept, not copied, so later changes to it show through. Both lists start
     * empty, and DataCenterService stores each as one comma-joined string.
     */
    public void setIds(List<String> ids) {
        this.ids = ids;
    }

    public List<Long> getSplitList() {
        return splitList;
    }

    public void setSplitList(List<Long> splitList) {
        this.splitList = splitList;
    }

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }
}
