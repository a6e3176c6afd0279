/*
 * Opens SSH sessions to a machine described by a platform record, decoding its stored password or
 * private key first. test only checks that login works, while openSession returns a live session
 * whose caller must disconnect it. getKeyInfo turns a pasted private key into the fields stored on
 * the record.
 */
package kd.bos.mc.utils;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;
import com.jcraft.jsch.Session;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.util.StringUtils;

/**
 * SSH 访问机器（mc_machine_entity 的 ip、port、loginuser，密码 loginpassword 或私钥 privatekey_tag）
 */
public class JschUtils {

    /**
     * Connect timeout in milliseconds.
     */
    private static final int TIMEOUT = 15000;

    private final DynamicObject machine;

    public JschUtils(DynamicObject machine) {
        this.machine = machine;
    }

    /**
     * 测试登录，失败时抛出异常
     */
    public void test() throws JSchException {
        openSession().disconnect();
    }

    /**
     * The session is already connected when returned; the caller owns it and must disconnect it,
     * as test and SCPUtils.execShell do.
     */
    Session openSession() throws JSchException {
        JSch jsch = new JSch();
        // The key identity is registered under the machine's name and its stored key is decoded
        // first.
        if (machine.getBoolean("usekeyfile")) {
            jsch.addIdentity(machine.getString("name"),
                    Encrypters.decode(machine.getString("privatekey_tag")).getBytes(StandardCharsets.UTF_8), null, null);
        }
        Session session = jsch.getSession(machine.getString("loginuser"), machine.getString("ip"), machine.getInt("port"));
        // A password is set whenever one is stored, even when a key file is also used, so both can
        // be offered at login.
        String password = machine.getString("loginpassword");
        if (StringUtils.isNotEmpty(password)) {
            session.setPassword(Encrypters.decode(password));
        }
        session.setConfig("StrictHostKeyChecking", "no");
        session.connect(TIMEOUT);
        return session;
    }

    /**
     * 解析私钥文本：keyfile 为密钥类型与指纹，privatekey_tag 为加密保存的私钥
     */
    public static Map<String, String> getKeyInfo(String keyText) {
        try {
            // Loading the key checks that the text is a readable private key before anything is
            // stored.
            KeyPair key = KeyPair.load(new JSch(), keyText.getBytes(StandardCharsets.UTF_8), null);
            Map<String, String> info = new HashMap<>(4);
            info.put("keyfile", key.getKeyTypeString() + " " + key.getFingerPrint());
            info.put("privatekey_tag", Encrypters.encode(keyText));
            return info;
        } catch (JSchException e) {
            // A key JSch cannot load is reported as an invalid argument carrying JSch's message.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

}
