/*
 * Runs one shell command over SSH on a machine and collects its output, error text and exit code
 * into a ShellResult. Each call opens its own session through JschUtils and always disconnects it.
 * shellQuote builds arguments that are safe to splice into a command line.
 */
package kd.bos.mc.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.Session;

import kd.bos.mc.mode.Machine;

/**
 * 在机器上执行命令（SSH exec）
 */
public class SCPUtils {

    private SCPUtils() {
    }

    /** 命令执行结果：std_in 为执行的命令 */
    public static class ShellResult {
        /**
         * The std_in value holds the command that was run, not data sent to it.
         */
        private final String stdIn;
        private final String stdOut;
        private final String stdErr;
        private final int exitStatus;

        ShellResult(String stdIn, String stdOut, String stdErr, int exitStatus) {
            this.stdIn = stdIn;
            this.stdOut = stdOut;
            this.stdErr = stdErr;
            this.exitStatus = exitStatus;
        }

        public String getStd_in() {
            return stdIn;
        }

        public String getStd_out() {
            return stdOut;
        }

        public String getStd_err() {
            return stdErr;
        }
    }

    /**
     * 执行命令，等到命令结束
     */
    public static ShellResult execShell(Machine machine, String cmd) throws Exception {
        // A new session per command means calls share no connection state.
        Session session = new JschUtils(machine.getData()).openSession();
        try {
            ChannelExec channel = (ChannelExec) session.openChannel("exec");
            channel.setCommand(cmd);
            ByteArrayOutputStream err = new ByteArrayOutputStream();
            channel.setErrStream(err);
            InputStream in = channel.getInputStream();
            channel.connect();
            // Reading to the end blocks until the remote side closes its output, so the whole
            // stdout is collected.
            String out = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // The exit code is only known after the channel has closed, so this loop waits for
            // that.
            while (!channel.isClosed()) {
                Thread.sleep(20);
            }
            channel.disconnect();
            // Error text was collected in memory through the stream set before connect.
            return new ShellResult(cmd, out, err.toString(StandardCharsets.UTF_8), channel.getExitStatus());
        } finally {
            session.disconnect();
        }
    }

    /**
     * 把参数包在单引号中，shell 原样交给命令；参数中的单引号写为 '\''
     */
    public static String shellQuote(String arg) {
        // Example: it's becomes 'it'\''s', which closes the quote, adds an escaped quote and
        // reopens it.
        return "'" + arg.replace("'", "'\\''") + "'";
    }

    /**
     * 命令是否成功（退出码 0）
     */
    public static boolean isResultOk(ShellResult result) {
        // A non-zero code, or the -1 JSch reports when no code arrived, counts as failure.
        return result.exitStatus == 0;
    }
}
