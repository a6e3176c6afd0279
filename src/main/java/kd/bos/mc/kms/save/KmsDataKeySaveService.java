/*
 * Converts a work key between its two stored forms. setEncrypted keeps a platform-encoded copy in
 * the encryptdatakey field. getEncrypted decodes that copy and encrypts the plain key with the
 * data center's RSA private key for publishing. getEncrypted therefore depends on encryptdatakey
 * having been set first, and lets any decoding or encryption failure propagate.
 */
package kd.bos.mc.kms.save;

import java.security.PrivateKey;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.encrypt.impl.RSAEncrypterUtil;

/**
 * 工作密钥（mc_kms_data_key）的副本 encryptdatakey（平台可逆加密）与发布到集群的形式（数据中心私钥 RSA 加密，公钥可解）
 */
public class KmsDataKeySaveService {

    private KmsDataKeySaveService() {
    }

    /**
     * The decoded plain key exists only inside this expression and is never written back to the
     * record.
     */
    public static String getEncrypted(DynamicObject dataKey, PrivateKey privateKey) throws Exception {
        return RSAEncrypterUtil.encrypt(Encrypters.decode(dataKey.getString("encryptdatakey")), privateKey);
    }

    public static void setEncrypted(DynamicObject dataKey, String workKey) {
        dataKey.set("encryptdatakey", Encrypters.encode(workKey));
    }
}
