package kd.bos.mc.kms.save;

import java.security.PrivateKey;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.encrypt.impl.RSAEncrypterUtil;

/**
 * 工作密钥（mc_kms_data_key）发布到集群的形式：平台可逆加密（Encrypters）的明文密钥
 */
public class KmsDataKeySaveService {

    private KmsDataKeySaveService() {
    }

    /**
     * 以数据中心私钥还原 datakey，得到发布形式
     */
    public static String getEncrypted(DynamicObject dataKey, PrivateKey privateKey) throws Exception {
        return Encrypters.encode(RSAEncrypterUtil.decrypt(dataKey.getString("datakey"), privateKey));
    }

    /**
     * 发布形式的副本存于 encryptdatakey，按集群发布全部密钥时使用
     */
    public static void setEncrypted(DynamicObject dataKey, String workKey) {
        dataKey.set("encryptdatakey", Encrypters.encode(workKey));
    }
}
