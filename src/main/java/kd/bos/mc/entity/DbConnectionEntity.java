/*
 * Holds the database connection entity's field names as string constants for use in queries and
 * record updates. The private constructor prevents instances.
 */
package kd.bos.mc.entity;

/**
 * 数据库连接实体 mc_dbconnection_entity 的字段
 */
public class DbConnectionEntity {

    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String DBTYPE = "dbtype";
    public static final String IP = "ip";
    public static final String PORT = "port";
    public static final String URLS = "urls";
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String INSTANCENAME = "instancename";
    public static final String CLUSTER = "cluster";

    private DbConnectionEntity() {
    }
}
