/*
 * Has no setter or constructor argument, so getKeyFile returns null on new instances.
 */
package kd.bos.mc.mode;

/**
 * 数据中心关联的云之家企业（外部登录服务，本控制台不创建）
 */
public class YzjCompany {

    /** 企业的密钥文件 */
    private String keyFile;

    public String getKeyFile() {
        return keyFile;
    }
}
