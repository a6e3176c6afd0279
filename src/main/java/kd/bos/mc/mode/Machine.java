package kd.bos.mc.mode;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 机器（mc_machine_entity）：SSH 登录信息，密码与私钥为加密保存的值
 */
public class Machine {

    private final String name;
    private final String ip;
    private final int port;
    private final String loginUser;
    private final String loginPassword;
    private final boolean useKeyFile;
    private final String privateKey;

    public Machine(DynamicObject machine) {
        this.name = machine.getString("name");
        this.ip = machine.getString("ip");
        this.port = machine.getInt("port");
        this.loginUser = machine.getString("loginuser");
        this.loginPassword = machine.getString("loginpassword");
        this.useKeyFile = machine.getBoolean("usekeyfile");
        this.privateKey = machine.getString("privatekey_tag");
    }

    public String getName() {
        return name;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public String getLoginUser() {
        return loginUser;
    }

    public String getLoginPassword() {
        return loginPassword;
    }

    public boolean isUseKeyFile() {
        return useKeyFile;
    }

    public String getPrivateKey() {
        return privateKey;
    }
}
