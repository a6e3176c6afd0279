package kd.bos.mc.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.mc.mode.Machine;
import kd.bos.util.StringUtils;

/**
 * SSH 访问机器（mc_machine_entity 的 ip、port、loginuser，密码 loginpassword 或私钥 privatekey_tag）
 */
public class JschUtils {

    private static final int TIMEOUT = 15000;

    private final Machine machine;

    public JschUtils(DynamicObject machine) {
        this(new Machine(machine));
    }

    public JschUtils(Machine machine) {
        this.machine = machine;
    }

    /**
     * 测试登录，失败时抛出异常
     */
    public void test() throws JSchException {
        openSession().disconnect();
    }

    private Session openSession() throws JSchException {
        JSch jsch = new JSch();
        if (machine.isUseKeyFile()) {
            jsch.addIdentity(machine.getName(),
                    Encrypters.decode(machine.getPrivateKey()).getBytes(StandardCharsets.UTF_8), null, null);
        }
        Session session = jsch.getSession(machine.getLoginUser(), machine.getIp(), machine.getPort());
        String password = machine.getLoginPassword();
        if (StringUtils.isNotEmpty(password)) {
            session.setPassword(Encrypters.decode(password));
        }
        session.setConfig("StrictHostKeyChecking", "no");
        session.connect(TIMEOUT);
        return session;
    }

    /**
     * 执行命令，退出码非 0 时抛出异常（含错误输出）
     */
    public void exec(String command) throws Exception {
        Session session = openSession();
        try {
            ChannelExec channel = (ChannelExec) session.openChannel("exec");
            channel.setCommand(command);
            channel.setOutputStream(OutputStream.nullOutputStream());
            InputStream err = channel.getErrStream();
            channel.connect(TIMEOUT);
            String errText = new String(err.readAllBytes(), StandardCharsets.UTF_8);
            while (!channel.isClosed()) {
                Thread.sleep(20);
            }
            channel.disconnect();
            if (channel.getExitStatus() != 0) {
                throw new IOException(command + ": " + errText.trim());
            }
        } finally {
            session.disconnect();
        }
    }

    /**
     * 经 SFTP 把本地目录的内容上传到远程目录（已存在的文件被覆盖）
     */
    public void upload(String localDir, String remoteDir) throws Exception {
        Session session = openSession();
        try {
            ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
            sftp.connect(TIMEOUT);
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
        if (files == null) {
            return;
        }
        for (File f : files) {
            String target = remoteDir + "/" + f.getName();
            if (f.isDirectory()) {
                try {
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
     * 解析私钥文本：keyfile 为密钥类型与指纹，privatekey_tag 为加密保存的私钥
     */
    public static Map<String, String> getKeyInfo(String keyText) {
        try {
            KeyPair key = KeyPair.load(new JSch(), keyText.getBytes(StandardCharsets.UTF_8), null);
            Map<String, String> info = new HashMap<>(4);
            info.put("keyfile", key.getKeyTypeString() + " " + key.getFingerPrint());
            info.put("privatekey_tag", Encrypters.encode(keyText));
            return info;
        } catch (JSchException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

}
