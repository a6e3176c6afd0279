// Stand-in for a managed cluster's ZooKeeper: a real ZooKeeper server (zookeeper 3.9.x,
// ZooKeeperServerEmbedded) run in-process on 127.0.0.1, data kept under a temp folder.
package kd.bos.standin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.apache.zookeeper.server.embedded.ExitHandler;
import org.apache.zookeeper.server.embedded.ZooKeeperServerEmbedded;

/** One standalone ZooKeeper server on 127.0.0.1; the console reaches it with the real client. */
public final class StandInZooKeeper implements AutoCloseable {

    static {
        StandInCluster.quietLogs();
    }

    private final Path baseDir;
    private final int port;
    private final ZooKeeperServerEmbedded server;

    /** Starts a server on the given port (0 = a free port). */
    public StandInZooKeeper(int port) throws Exception {
        this.port = port > 0 ? port : StandInCluster.freePort();
        this.baseDir = Files.createTempDirectory("standin-zk-");
        Properties cfg = new Properties();
        cfg.setProperty("clientPort", String.valueOf(this.port));
        cfg.setProperty("clientPortAddress", StandInCluster.HOST);
        cfg.setProperty("tickTime", "2000");
        cfg.setProperty("maxClientCnxns", "0");
        cfg.setProperty("admin.enableServer", "false");
        ZooKeeperServerEmbedded zk = ZooKeeperServerEmbedded.builder()
                .baseDir(baseDir).configuration(cfg).exitHandler(ExitHandler.LOG_ONLY).build();
        try {
            zk.start(30_000);
        } catch (Exception e) {
            try {
                zk.close();
            } catch (RuntimeException ignored) {
                // it never ran
            }
            StandInCluster.deleteTree(baseDir);
            throw e;
        }
        this.server = zk;
    }

    /** Connection string for the ZooKeeper client: "127.0.0.1:&lt;port&gt;". */
    public String getUrl() {
        return StandInCluster.HOST + ":" + port;
    }

    @Override
    public void close() {
        server.close();
        StandInCluster.deleteTree(baseDir);
    }
}
