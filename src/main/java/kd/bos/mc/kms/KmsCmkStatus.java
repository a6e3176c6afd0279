/*
 * Lists a master key's status codes in stored string form; getStatus returns "1" for ENABLED.
 */
package kd.bos.mc.kms;

/**
 * 主密钥（mc_kms_entity.keystatus）状态
 */
public enum KmsCmkStatus {

    ENABLED("1");

    private final String status;

    KmsCmkStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
