/*
 * Holds the data center entity's field names as string constants, so queries and record updates
 * share one spelling. The private constructor prevents instances.
 */
package kd.bos.mc.entity;

/**
 * 数据中心实体 mc_datacenter_entity 的字段
 */
public class DatacenterEntity {

    public static final String ID = "id";
    public static final String NUMBER = "number";
    public static final String NAME = "name";
    public static final String TENANTID = "tenantid";
    /** 启用："1"/"0" */
    public static final String ENABLE = "enable";
    /**
     * DataCenterService writes this field, and DBREADONLY, as a plain boolean. ENABLE and
     * HASYNCHRONIZED instead go through CommonUtils.getBooleanValue.
     */
    public static final String ISDEFAULT = "isdefault";
    /** 已同步到集群："1"/"0" */
    public static final String HASYNCHRONIZED = "hasynchronized";
    /** 管理员电话 */
    public static final String USERPHONE = "userphone";
    public static final String LOGINTYPE = "logintype";
    public static final String ESCLUSTER = "escluster";
    public static final String DBREADONLY = "dbreadonly";
    public static final String CREATETIME = "createtime";
    public static final String MODIFYTIME = "modifytime";

    private DatacenterEntity() {
    }
}
