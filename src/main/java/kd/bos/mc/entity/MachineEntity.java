/*
 * Holds the machine entity's field names as string constants: address, login credentials, key-file
 * settings, status and timestamps. The private constructor prevents instances.
 */
package kd.bos.mc.entity;

/**
 * 机器实体 mc_machine_entity 的字段
 */
public class MachineEntity {

    public static final String ID = "id";
    public static final String MASTERID = "masterid";
    public static final String NAME = "name";
    public static final String IP = "ip";
    public static final String PORT = "port";
    public static final String LOGINUSER = "loginuser";
    public static final String LOGINPASSWORD = "loginpassword";
    public static final String USEKEYFILE = "usekeyfile";
    public static final String KEYFILE = "keyfile";
    public static final String PRIVATEKEY_TAG = "privatekey_tag";
    public static final String STATUS = "status";
    public static final String ENABLE = "enable";
    public static final String CREATETIME = "createtime";
    public static final String MODIFYTIME = "modifytime";

    private MachineEntity() {
    }

}
