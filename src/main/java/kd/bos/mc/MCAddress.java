/*
 * Parses comma-separated host[:port] lists into immutable address values. The static convert is
 * the only way to build an MCAddress, because the constructor is private. An entry without a colon
 * gets port 0.
 */
package kd.bos.mc;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * 服务地址 host[:port]
 */
public class MCAddress {

    private final String host;
    private final int port;

    private MCAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    /**
     * 解析逗号分隔的地址列表 "h1:p1,h2"，空串得空列表；端口非数字时抛出UnknownHostException
     */
    public static List<MCAddress> convert(String urls) throws UnknownHostException {
        List<MCAddress> list = new ArrayList<>();
        // A null input gives an empty list. An empty string also ends empty, because its single
        // blank piece is skipped below.
        if (urls == null) {
            return list;
        }
        for (String url : urls.split(",")) {
            url = url.trim();
            // This skips blank pieces such as those from "a,,b" or a trailing comma.
            if (url.isEmpty()) {
                continue;
            }
            // The last colon splits host from port. For example, "db1:3306" gives host db1 and
            // port 3306, while "db2" gives host db2 and port 0.
            int idx = url.lastIndexOf(':');
            String port = idx < 0 ? "0" : url.substring(idx + 1).trim();
            // The port must be one to five digits. So "db1:" and "db1:abc" throw, while "db1:080"
            // parses to 80.
            if (!port.matches("\\d{1,5}")) {
                throw new UnknownHostException(url);
            }
            list.add(new MCAddress(idx < 0 ? url : url.substring(0, idx).trim(), Integer.parseInt(port)));
        }
        return list;
    }
}
