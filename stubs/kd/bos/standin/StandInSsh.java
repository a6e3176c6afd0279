// Stand-in for a machine of a managed cluster reached over SSH: a real SSH server (Apache MINA sshd)
// run in-process on 127.0.0.1. Password login (user and password from settings), public-key login for
// that user with the keys listed in the authorized-keys file named by mc.standin.ssh.authorized-keys
// (without it, none), "exec" commands run by the local shell (/bin/sh -c) with the machine's root folder
// as working directory, and SFTP. No interactive shell.
//
// Paths: SFTP and shell commands both work on the real file system, so absolute paths mean the same to
// both; the machine's folders live under the root folder (getRoot()).
package kd.bos.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.sshd.common.file.nativefs.NativeFileSystemFactory;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.pubkey.PublickeyAuthenticator;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/** The SSH machine: settings mc.standin.ssh.user (mc), mc.standin.ssh.password (mc-standin), mc.standin.ssh.root (a temp folder),
 * mc.standin.ssh.authorized-keys (none). */
public final class StandInSsh implements AutoCloseable {

    static {
        StandInCluster.quietLogs();
    }

    private final String user;
    private final String password;
    private final Path root;
    private final boolean tempRoot;
    private final Path keyDir;
    private final SshServer server;

    /** Starts the server on the given port (0 = a free port). */
    public StandInSsh(int port) throws IOException {
        this.user = System.getProperty("mc.standin.ssh.user", "mc");
        this.password = System.getProperty("mc.standin.ssh.password", "mc-standin");
        String rootSetting = System.getProperty("mc.standin.ssh.root", "");
        this.tempRoot = rootSetting.isBlank();
        this.root = (tempRoot ? Files.createTempDirectory("standin-ssh-root-")
                : Files.createDirectories(Path.of(rootSetting))).toAbsolutePath().normalize();
        this.keyDir = Files.createTempDirectory("standin-ssh-key-");

        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost(StandInCluster.HOST);
        sshd.setPort(Math.max(port, 0));
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(keyDir.resolve("hostkey.ser")));
        sshd.setPasswordAuthenticator((u, p, session) -> user.equals(u) && password.equals(p));
        String authorizedKeys = System.getProperty("mc.standin.ssh.authorized-keys", "");
        PublickeyAuthenticator keys = authorizedKeys.isBlank() ? null : new AuthorizedKeysAuthenticator(Path.of(authorizedKeys));
        sshd.setPublickeyAuthenticator(keys == null ? null : (u, k, session) -> user.equals(u) && keys.authenticate(u, k, session));
        sshd.setCommandFactory((channel, command) -> new ExecCommand(command, root));
        sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        sshd.setFileSystemFactory(NativeFileSystemFactory.INSTANCE);
        try {
            sshd.start();
        } catch (IOException | RuntimeException e) {
            cleanUp();
            throw e;
        }
        this.server = sshd;
    }

    public int getPort() {
        return server.getPort();
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    /** The machine's folder: the working directory of commands. */
    public Path getRoot() {
        return root;
    }

    @Override
    public void close() {
        try {
            server.stop(true);
        } catch (IOException ignored) {
            // stopping anyway
        }
        cleanUp();
    }

    private void cleanUp() {
        StandInCluster.deleteTree(keyDir);
        if (tempRoot) {
            StandInCluster.deleteTree(root);
        }
    }

    /** One "exec" request: /bin/sh -c command in the root folder; passes stdin, stdout, stderr and the exit status. */
    static final class ExecCommand implements Command, Runnable {
        private final String command;
        private final Path dir;
        private InputStream in;
        private OutputStream out;
        private OutputStream err;
        private ExitCallback exit;
        private volatile Process process;

        ExecCommand(String command, Path dir) {
            this.command = command;
            this.dir = dir;
        }

        @Override public void setInputStream(InputStream in) { this.in = in; }
        @Override public void setOutputStream(OutputStream out) { this.out = out; }
        @Override public void setErrorStream(OutputStream err) { this.err = err; }
        @Override public void setExitCallback(ExitCallback exit) { this.exit = exit; }

        @Override
        public void start(ChannelSession channel, Environment env) {
            Thread t = new Thread(this, "standin-ssh-exec");
            t.setDaemon(true);
            t.start();
        }

        @Override
        public void run() {
            int status;
            try {
                ProcessBuilder pb = new ProcessBuilder("/bin/sh", "-c", command).directory(dir.toFile());
                pb.environment().put("PWD", dir.toString());
                Process p = pb.start();
                process = p;
                Thread o = pump(p.getInputStream(), out, false);
                Thread e = pump(p.getErrorStream(), err, false);
                pump(in, p.getOutputStream(), true);
                status = p.waitFor();
                o.join();
                e.join();
            } catch (Exception e) {
                status = 127;
                try {
                    err.write((e + "\n").getBytes());
                    err.flush();
                } catch (IOException ignored) {
                    // channel gone
                }
            }
            exit.onExit(status);
        }

        @Override
        public void destroy(ChannelSession channel) {
            Process p = process;
            if (p != null && p.isAlive()) {
                p.destroyForcibly();
            }
        }

        private static Thread pump(InputStream from, OutputStream to, boolean closeTo) {
            Thread t = new Thread(() -> {
                byte[] buf = new byte[8192];
                try {
                    for (int n; (n = from.read(buf)) >= 0; ) {
                        to.write(buf, 0, n);
                        to.flush();
                    }
                } catch (IOException ignored) {
                    // one side closed
                } finally {
                    if (closeTo) {
                        try {
                            to.close();
                        } catch (IOException ignored) {
                            // already closed
                        }
                    }
                }
            }, "standin-ssh-pump");
            t.setDaemon(true);
            t.start();
            return t;
        }
    }
}
