/*
 * Carries the parameters for generating a work key. The tenant number, data center id, encrypted
 * schema id and key size are fixed at construction. The algorithm, source and trust settings start
 * with defaults and can be changed through setters before the object is handed to
 * IGenerateKey.generateDataKey.
 */
package kd.bos.mc.common.entity.pojo;

/**
 * 生成工作密钥的参数；算法默认 AES，来源默认 "0"，密钥长度 0 表示按算法的默认长度
 */
public class DataKeyDTO {

    private final String tenantNumber;
    private final long dcId;
    private final String encryptedSchemaId;
    private final int keySize;
    private String algorithm = "AES";
    private String source = "0";
    /**
     * trust starts false and trustDataKey starts null. Each changes only through its own setter,
     * independently of the other.
     */
    private boolean trust;
    private String trustDataKey;

    /**
     * No argument is checked; null ids are stored as given.
     */
    public DataKeyDTO(String tenantNumber, long dcId, String encryptedSchemaId, int keySize) {
        this.tenantNumber = tenantNumber;
        this.dcId = dcId;
        this.encryptedSchemaId = encryptedSchemaId;
        this.keySize = keySize;
    }

    public String getTenantNumber() {
        return tenantNumber;
    }

    public long getDcId() {
        return dcId;
    }

    public String getEncryptedSchemaId() {
        return encryptedSchemaId;
    }

    public int getKeySize() {
        return keySize;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public boolean isTrust() {
        return trust;
    }

    public void setTrust(boolean trust) {
        this.trust = trust;
    }

    public String getTrustDataKey() {
        return trustDataKey;
    }

    public void setTrustDataKey(String trustDataKey) {
        this.trustDataKey = trustDataKey;
    }
}
