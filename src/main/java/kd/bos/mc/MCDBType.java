/*
 * Lists the supported database types. Each carries its lookup name, its JDBC URL prefix and two
 * flags: whether an instance name is required, and whether cluster mode is supported. getByDbName
 * maps a stored type name back to a constant.
 */
package kd.bos.mc;

/**
 * 数据库类型：连接串协议、是否必须填写实例名、是否支持集群模式
 */
public enum MCDBType {

    /**
     * The only constant: MySQL is reached through the MariaDB JDBC prefix, an instance name is
     * required, and cluster mode is not supported.
     */
    MYSQL("mysql", "jdbc:mariadb://", true, false);

    private final String dbName;
    private final String urlPrefix;
    private final boolean mustInputInstance;
    private final boolean supportedCluster;

    MCDBType(String dbName, String urlPrefix, boolean mustInputInstance, boolean supportedCluster) {
        this.dbName = dbName;
        this.urlPrefix = urlPrefix;
        this.mustInputInstance = mustInputInstance;
        this.supportedCluster = supportedCluster;
    }

    /**
     * 按类型名称（不区分大小写）取数据库类型，未知类型抛出异常
     */
    public static MCDBType getByDbName(String dbName) {
        // Matching ignores case, so "MySQL" finds MYSQL. A null name matches nothing and ends in
        // the IllegalArgumentException below.
        for (MCDBType type : values()) {
            if (type.dbName.equalsIgnoreCase(dbName)) {
                return type;
            }
        }
        throw new IllegalArgumentException(String.format("不支持的数据库类型：%s", dbName));
    }

    public boolean mustInputInstance() {
        return mustInputInstance;
    }

    public boolean isSupportedCluster() {
        return supportedCluster;
    }

    /**
     * JDBC连接串的前缀
     */
    public String getUrlPrefix() {
        return urlPrefix;
    }
}
