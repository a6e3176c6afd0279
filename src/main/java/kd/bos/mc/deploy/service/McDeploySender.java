/*
 * Reads and writes one cluster's ZooKeeper nodes. The constructor loads the cluster's ZooKeeper
 * address, root path and credentials, and fixes the common property prefix. The client connects
 * lazily on the first read or write and is shared by later calls. Writes create any missing
 * ancestor nodes. shutdown closes the client, and a later call reconnects.
 */
package kd.bos.mc.deploy.service;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 集群配置的发布通道：用 ZooKeeper 客户端连接集群的 zkurl（有 zk 用户时以 digest 认证），
 * 集群的公共配置项是节点 {zkrootpath}/{集群编码}/{配置项}，值为 UTF-8 文本。首次读写时建立连接，shutdown 关闭。
 */
public class McDeploySender {

    private static final int SESSION_TIMEOUT = 30000;
    private static final int CONNECT_TIMEOUT_SECONDS = 15;

    private final long envId;
    private final String envNum;
    private final String zkUrl;
    private final String zkUser;
    private final String zkPassword;
    private final String commonPropPath;
    /**
     * Null until the first read or write. It is created and cleared only inside the synchronized
     * zk and shutdown methods.
     */
    private ZooKeeper zk;

    public McDeploySender(long envId) {
        DynamicObject env = QueryServiceHelper.queryOne("mc_environment_entity",
                "number,zkurl,zkrootpath,zkusername,zkpassword", new QFilter[] {new QFilter("id", "=", envId)});
        // An unknown cluster id fails at construction, before any connection attempt.
        if (env == null) {
            throw new IllegalArgumentException("cluster " + envId + " does not exist");
        }
        this.envId = envId;
        envNum = env.getString("number");
        zkUrl = env.getString("zkurl");
        zkUser = env.getString("zkusername");
        zkPassword = env.getString("zkpassword");
        String root = StringUtils.isEmpty(env.getString("zkrootpath")) ? "/" : env.getString("zkrootpath");
        // For example, root "/kd" and number "c1" give "/kd/c1/". An empty root gives "/c1/".
        commonPropPath = (root.endsWith("/") ? root : root + "/") + envNum + "/";
    }

    public long getEnvId() {
        return envId;
    }

    public String getEnvNum() {
        return envNum;
    }

    /**
     * 公共配置项节点路径的前缀（以 / 结尾），后接配置项编码
     */
    public String getCommonPropPath() {
        return commonPropPath;
    }

    public String getCommonPropData(String key) throws Exception {
        return getData(commonPropPath + key);
    }

    /**
     * 节点的值，节点不存在时为 null
     */
    public String getData(String path) throws Exception {
        try {
            // No watch is set. A missing node gives null instead of an exception.
            return new String(zk().getData(path, false, null), StandardCharsets.UTF_8);
        } catch (KeeperException.NoNodeException e) {
            return null;
        }
    }

    /**
     * 写入节点的值，节点（及其上级）不存在时创建
     */
    public void setData(String path, String value) throws Exception {
        // A null value is stored as zero bytes.
        byte[] data = value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
        if (zk().exists(path, false) != null) {
            // Version -1 overwrites whatever version the node has.
            zk().setData(path, data, -1);
            return;
        }
        // Starting at index 1 skips the leading slash. For "/kd/c1/x", this creates "/kd" and
        // "/kd/c1" before the node itself.
        for (int i = path.indexOf('/', 1); i > 0; i = path.indexOf('/', i + 1)) {
            create(path.substring(0, i), new byte[0]);
        }
        create(path, data);
    }

    /**
     * An existing node is tolerated, so existing ancestors are kept. An existing node's data is
     * replaced only when the new data is non-empty.
     */
    private void create(String path, byte[] data) throws Exception {
        try {
            // Nodes use the open ACL and persistent mode, so they outlive this session.
            zk().create(path, data, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        } catch (KeeperException.NodeExistsException e) {
            if (data.length > 0) {
                zk().setData(path, data, -1);
            }
        }
    }

    /**
     * Synchronized so concurrent first calls build a single client. It waits up to 15 seconds for
     * SyncConnected. On timeout it closes the client and throws, leaving zk null so the next call
     * tries again.
     */
    private synchronized ZooKeeper zk() throws IOException, InterruptedException {
        if (zk == null) {
            CountDownLatch connected = new CountDownLatch(1);
            ZooKeeper client = new ZooKeeper(zkUrl, SESSION_TIMEOUT, event -> {
                if (event.getState() == Watcher.Event.KeeperState.SyncConnected) {
                    connected.countDown();
                }
            });
            if (!connected.await(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                client.close();
                throw new IOException("cannot connect to ZooKeeper " + zkUrl);
            }
            if (StringUtils.isNotEmpty(zkUser)) {
                // The stored password is passed through Encrypters.decode. Digest credentials are
                // added before the client is published for use.
                client.addAuthInfo("digest", (zkUser + ":" + Encrypters.decode(zkPassword)).getBytes(StandardCharsets.UTF_8));
            }
            zk = client;
        }
        return zk;
    }

    /**
     * 关闭连接
     */
    public synchronized void shutdown() {
        // An interrupt during close restores the thread's interrupt flag. zk is cleared either
        // way, so a later call opens a new connection.
        if (zk != null) {
            try {
                zk.close();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            zk = null;
        }
    }

}
