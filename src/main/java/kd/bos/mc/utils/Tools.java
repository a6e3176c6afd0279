/*
 * Groups unrelated helpers: local path checks, remote directory creation and recursive SFTP upload
 * to a Machine, operation logging into mc_operation_log, regex matching, separator handling and
 * random digit strings. The SFTP upload opens its own session and channel on each call. It closes
 * both in finally blocks, the channel first.
 */
package kd.bos.mc.utils;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.regex.Pattern;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.mc.mode.Machine;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class Tools {

    private static final SecureRandom RANDOM = new SecureRandom();

    private Tools() {
    }

    /**
     * 是否本机的 Windows 路径（可带 file:// 前缀）：盘符路径或共享目录
     */
    public static boolean isWindowsLoaclPath(String path) {
        String p = path.startsWith("file://") ? path.substring(7) : path;
        return p.matches("[A-Za-z]:[\\\\/].*|\\\\\\\\.*");
    }

    /**
     * 在机器上创建目录（含上级目录），已存在时不变；失败时抛出异常（含错误输出）
     */
    public static void createRemoteDirIfNotExist(Machine machine, String dir) throws Exception {
        // mkdir -p succeeds when the directory already exists, so only a failing shell result
        // throws. The path passes through SCPUtils.shellQuote before it is joined into the
        // command.
        SCPUtils.ShellResult result = SCPUtils.execShell(machine, "mkdir -p " + SCPUtils.shellQuote(dir));
        if (!SCPUtils.isResultOk(result)) {
            throw new IOException("mkdir " + dir + ": " + result.getStd_err().trim());
        }
    }

    /**
     * 经 SFTP 把本地目录的内容上传到机器的目录（已存在的文件被覆盖）
     */
    public static void uploadLocalPath2RemoteDirectory(Machine machine, String localDir, String remoteDir) throws Exception {
        Session session = new JschUtils(machine.getData()).openSession();
        try {
            ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
            sftp.connect();
            try {
                upload(sftp, new File(localDir), remoteDir);
            } finally {
                sftp.disconnect();
            }
        } finally {
            session.disconnect();
        }
    }

    private static void upload(ChannelSftp sftp, File dir, String remoteDir) throws SftpException {
        File[] files = dir.listFiles();
        // listFiles gives null when the local path is not a readable directory; in that case
        // nothing is uploaded and no error is raised.
        for (File f : files == null ? new File[0] : files) {
            // Remote paths are always joined with a forward slash, whatever the local separator
            // is.
            String target = remoteDir + "/" + f.getName();
            if (f.isDirectory()) {
                try {
                    // stat throws when the remote directory is missing, and that is the cue to
                    // create it before recursing into it.
                    sftp.stat(target);
                } catch (SftpException e) {
                    sftp.mkdir(target);
                }
                upload(sftp, f, target);
            } else {
                sftp.put(f.getAbsolutePath(), target);
            }
        }
    }

    /**
     * 记录操作日志（实体 mc_operation_log）。日志在独立事务中保存，调用方回滚时仍然保留。
     *
     * @param entityName 操作的实体
     * @param operationName 操作名称
     * @param message 操作描述
     */
    public static void addLog(String entityName, String operationName, String message) {
        addLog(entityName, operationName, message, 0L);
    }

    /**
     * 记录操作日志，同上；objectId 为所操作数据的 id（0 为无）
     */
    public static void addLog(String entityName, String operationName, String message, long objectId) {
        // The user id and login IP come from the current RequestContext, so this must run inside a
        // request.
        RequestContext rc = RequestContext.get();
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("mc_operation_log");
        log.set("entitynumber", entityName);
        log.set("operation", operationName);
        log.set("description", message);
        log.set("userid", rc.getCurrUserId());
        log.set("clientip", rc.getLoginIP());
        log.set("createtime", new Date());
        log.set("objectid", objectId);
        try (TXHandle tx = TX.requiresNew()) {
            SaveServiceHelper.save(new DynamicObject[] {log});
        }
    }

    /**
     * 值是否完全匹配正则
     */
    public static boolean validateValue(String value, String regex) {
        return value != null && Pattern.matches(regex, value);
    }

    /**
     * 路径以分隔符结尾，如 p/a 为 p/a/
     */
    public static String getPathString(String path) {
        // The separator is the local platform's, so on Windows p/a becomes p/a\ rather than p/a/.
        return path.endsWith(File.separator) ? path : path + File.separator;
    }

    /**
     * 指定位数的随机数字串（可有前导0）
     */
    public static String getRandom4(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each position is drawn independently from 0 to 9; a length of 0 gives an empty
            // string.
            sb.append(RANDOM.nextInt(10));
        }
        return sb.toString();
    }

}
