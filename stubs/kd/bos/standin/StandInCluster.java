// Stand-in for a managed cluster that the console commands: its ZooKeeper (StandInZooKeeper), its web
// services (StandInHttp, routes added by later code) and a machine reached over SSH (StandInSsh), all on
// 127.0.0.1 in this process. Run it alone with
//   mvn -q compile exec:java -Dexec.mainClass=kd.bos.standin.StandInCluster
// (ports: mc.standin.zk.port 2181, mc.standin.http.port 8090, mc.standin.ssh.port 2222).
package kd.bos.standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Stream;

/** A running stand-in cluster; close() stops all three services. */
public final class StandInCluster implements AutoCloseable {

    /** Every stand-in service listens here only. */
    public static final String HOST = "127.0.0.1";

    private final StandInZooKeeper zk;
    private final StandInHttp http;
    private final StandInSsh ssh;
    private volatile boolean closed;

    private StandInCluster(StandInZooKeeper zk, StandInHttp http, StandInSsh ssh) {
        this.zk = zk;
        this.http = http;
        this.ssh = ssh;
    }

    /** Starts ZooKeeper, the web services and the SSH machine; 0 for a port means a free one. */
    public static StandInCluster start(int zkPort, int httpPort, int sshPort) {
        StandInZooKeeper zk = null;
        StandInHttp http = null;
        try {
            zk = new StandInZooKeeper(zkPort);
            http = new StandInHttp(httpPort);
            StandInBroadcasts.register(http);
            StandInForms.register(http);
            StandInLicences.register(http);
            StandInUpgradeTasks.register(http);
            StandInSsh ssh = new StandInSsh(sshPort);
            return new StandInCluster(zk, http, ssh);
        } catch (Exception e) {
            if (http != null) {
                http.close();
            }
            if (zk != null) {
                zk.close();
            }
            throw new IllegalStateException("stand-in cluster did not start: " + e, e);
        }
    }

    /** "127.0.0.1:&lt;port&gt;", the cluster's zkurl. */
    public String getZkUrl() { return zk.getUrl(); }
    /** "http://127.0.0.1:&lt;port&gt;", the cluster's serviceurl. */
    public String getServiceUrl() { return "http://" + HOST + ":" + http.getPort(); }
    public String getSshHost() { return HOST; }
    public int getSshPort() { return ssh.getPort(); }
    public String getSshUser() { return ssh.getUser(); }
    public String getSshPassword() { return ssh.getPassword(); }
    /** The machine's folder: the working directory of shell commands. */
    public Path getSshRoot() { return ssh.getRoot(); }
    /** The web services' frame, to add routes. */
    public StandInHttp http() { return http; }

    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        ssh.close();
        http.close();
        zk.close();
    }

    public static void main(String[] args) throws InterruptedException {
        StandInCluster c = start(Integer.getInteger("mc.standin.zk.port", 2181),
                Integer.getInteger("mc.standin.http.port", 8090),
                Integer.getInteger("mc.standin.ssh.port", 2222));
        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            c.close();
            stopped.countDown();
        }));
        System.out.println("stand-in ZooKeeper:    " + c.getZkUrl());
        System.out.println("stand-in web services: " + c.getServiceUrl());
        System.out.println("stand-in SSH machine:  " + HOST + ":" + c.getSshPort() + " user " + c.getSshUser()
                + " password " + c.getSshPassword() + " root " + c.getSshRoot());
        stopped.await();
    }

    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName(HOST))) {
            s.setReuseAddress(true);
            return s.getLocalPort();
        }
    }

    static void deleteTree(Path dir) {
        if (dir == null || !Files.exists(dir)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(dir)) {
            walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Keeps ZooKeeper's and sshd's logging at warn unless the level is already set. */
    static void quietLogs() {
        for (String name : new String[] {"org.apache.zookeeper", "org.apache.sshd"}) {
            String key = "org.slf4j.simpleLogger.log." + name;
            if (System.getProperty(key) == null) {
                System.setProperty(key, "warn");
            }
        }
    }
}
