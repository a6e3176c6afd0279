/*
 * Holds a database host and port whose host name has already been resolved. Value equality lets
 * addresses be compared or kept in sets. A static helper formats a stored connection record for
 * display.
 */
package kd.bos.mc;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StringUtils;

/**
 * 数据库服务地址，端口为0表示未指定（使用驱动的默认端口）
 */
public class MCDBAddress {

    private final String host;
    private final int port;

    /**
     * @throws UnknownHostException 主机名无法解析
     */
    public MCDBAddress(String host, int port) throws UnknownHostException {
        // The lookup only validates; its result is discarded. It resolves the untrimmed name, and
        // only the trimmed name is kept.
        InetAddress.getByName(host);
        this.host = host.trim();
        this.port = port;
    }

    public MCDBAddress(MCAddress address) throws UnknownHostException {
        this(address.getHost(), address.getPort());
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    @Override
    public boolean equals(Object o) {
        // Hosts are compared as exact text, so "DB1" and "db1" with the same port are not equal.
        // hashCode uses the same two fields, which keeps it consistent with equals.
        return o instanceof MCDBAddress && host.equals(((MCDBAddress) o).host) && port == ((MCDBAddress) o).port;
    }

    @Override
    public int hashCode() {
        return Objects.hash(host, port);
    }

    @Override
    public String toString() {
        // For example, ("db1", 0) prints "db1" and ("db1", 3306) prints "db1:3306".
        return port == 0 ? host : host + ":" + port;
    }

    /**
     * 数据库连接的展示地址：有urls时为urls，否则为ip[:port]
     */
    public static String toString(DynamicObject dbConnection) {
        // A non-empty urls field wins over the ip and port fields. Otherwise ip and port are
        // joined the same way as the instance toString.
        String urls = dbConnection.getString("urls");
        if (StringUtils.isNotEmpty(urls)) {
            return urls;
        }
        int port = dbConnection.getInt("port");
        return port == 0 ? dbConnection.getString("ip") : dbConnection.getString("ip") + ":" + port;
    }
}
