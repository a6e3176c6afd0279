/*
 * Opens JDBC connections to a database server from its type, addresses and stored credentials, and
 * checks whether a given database exists there. Connections never choose a database, so callers
 * such as DbExecHelper query information_schema. Failures from dbExists can be kept per database
 * name and read back later with getErrorMessage.
 */
package kd.bos.mc.utils;

import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.Encrypters;
import kd.bos.mc.MCAddress;
import kd.bos.mc.MCDBAddress;
import kd.bos.mc.MCDBType;
import kd.bos.mc.mode.DataBase;
import kd.bos.util.StringUtils;

/**
 * 通过JDBC访问数据库服务器（MySQL类型由MariaDB驱动连接），密码以加密形式传入
 */
public class SqlHelper {

    private final MCDBType mcdbType;
    private final List<MCDBAddress> addresses;
    private final String user;
    private final String password;
    /**
     * Maps a database name to the last failure recorded for it; a later successful check does not
     * remove the entry.
     */
    private final Map<String, String> errors = new HashMap<>();

    public SqlHelper(String type, List<MCDBAddress> addresses, String user, String password, String instance) {
        // The type name picks the MCDBType, which provides the JDBC URL prefix.
        this.mcdbType = MCDBType.getByDbName(type);
        this.addresses = addresses;
        this.user = user;
        // The password arrives encrypted and is decoded once here, so the field holds the plain
        // text.
        this.password = Encrypters.decode(password);
    }

    /**
     * 由数据库连接信息（mc_dbconnection_entity）创建
     */
    public SqlHelper(DynamicObject dbConnection) throws UnknownHostException {
        this(dbConnection.getString("dbtype"), addresses(dbConnection), dbConnection.getString("username"),
                dbConnection.getString("password"), dbConnection.getString("instancename"));
    }

    /**
     * The ip and port fields come first when set, then each address parsed from urls is added
     * unless an equal one is already in the list.
     */
    private static List<MCDBAddress> addresses(DynamicObject dbConnection) throws UnknownHostException {
        List<MCDBAddress> list = new ArrayList<>();
        if (StringUtils.isNotEmpty(dbConnection.getString("ip"))) {
            list.add(new MCDBAddress(dbConnection.getString("ip"), dbConnection.getInt("port")));
        }
        for (MCAddress address : MCAddress.convert(dbConnection.getString("urls"))) {
            MCDBAddress ad = new MCDBAddress(address);
            // list.contains uses MCDBAddress.equals, so an entry in urls equal to the ip/port one
            // is not added twice.
            if (!list.contains(ad)) {
                list.add(ad);
            }
        }
        return list;
    }

    /**
     * 连接数据库服务器，判断实例是否存在（实例为空时只测试连接）
     *
     * @param keepError 失败时记录原因，由getErrorMessage(instance)取得
     */
    public boolean dbExists(String instance, String schema, boolean keepError) {
        // The connection and statement close when the block ends, even on failure.
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT 1 FROM information_schema.SCHEMATA WHERE SCHEMA_NAME = ?")) {
            ps.setString(1, instance);
            try (ResultSet rs = ps.executeQuery()) {
                // With an empty name the query still runs, so this returns true only when the
                // server accepted the connection and query.
                if (StringUtils.isEmpty(instance) || rs.next()) {
                    return true;
                }
            }
            // A reachable server without that database gets a readable message; connection or SQL
            // errors are stored with the driver's own text.
            if (keepError) {
                errors.put(instance, String.format(ResManager.loadKDString("数据库实例[%s]不存在或无权访问。", "SqlHelper_0", "bos-mc-webapi"), instance));
            }
        } catch (SQLException e) {
            if (keepError) {
                errors.put(instance, e.getMessage());
            }
        }
        return false;
    }

    /**
     * 连接数据库服务器（不指定实例）
     */
    public Connection getConnection() throws SQLException {
        // Every address is joined with commas after the type's prefix, and the URL ends with "/"
        // so no database is chosen, e.g. prefix + "h1:3306,h2:3306" + "/".
        String url = mcdbType.getUrlPrefix() + addresses.stream().map(MCDBAddress::toString).collect(Collectors.joining(",")) + "/";
        return DriverManager.getConnection(url, user, password);
    }

    public boolean dbExists(DataBase db) {
        // Always keeps the failure reason, so getErrorMessage(db.getDbinstance()) can explain a
        // false result.
        return dbExists(db.getDbinstance(), db.getDbschema(), true);
    }

    /**
     * 实例最近一次连接失败的原因
     */
    public String getErrorMessage(String instance) {
        // Returns null when no failure has been recorded for that name.
        return errors.get(instance);
    }

    public MCDBType getMcdbType() {
        return mcdbType;
    }
}
