/*
 * Reads key records and rebuilds RSA keys from their Base64 text. A work key row is read from its
 * table and decrypted with the datacenter public key that getEncryptKey fetches. Private keys come
 * either from a system property or from the datacenter key row, and toPrivateKey decodes both as
 * PKCS#8.
 */
package kd.bos.mc.service;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.impl.RSAEncrypterUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.codec.binary.Base64;

/**
 * 密钥数据：主密钥 mc_kms_entity（分录 tenant.fbasedataid 为租户），工作密钥 mc_kms_data_key（cmk, dcid, schema,
 * datakey 为数据中心私钥加密的密钥），数据中心公私钥 mc_kms_encrypt_key（dc, publicKey, privateKey：编码后的 Base64）
 */
public class KmsService {

    private KmsService() {
    }

    public static DynamicObject[] getAllKms4Api(long tenantId) {
        // Loads only id and keystatus for each master key whose tenant entry includes this tenant.
        return BusinessDataServiceHelper.load("mc_kms_entity", "id,keystatus",
                new QFilter[] {new QFilter("tenant.fbasedataid", "=", tenantId)});
    }

    /**
     * 主密钥下数据中心与加密方案的工作密钥，不存在时为 null
     */
    public static DynamicObject getDataKey(long kmsId, long dcId, String schemaId) {
        return BusinessDataServiceHelper.loadSingle("mc_kms_data_key", "id,datakey,encryptdatakey",
                new QFilter[] {new QFilter("cmk", "=", kmsId), new QFilter("dcid", "=", dcId),
                        new QFilter("schema", "=", schemaId)});
    }

    /**
     * 明文工作密钥（datakey 以数据中心私钥加密，以其公钥解密）
     */
    public static String getDataKey(DynamicObject dataKey, long dcId) throws Exception {
        // The public key text is Base64-decoded and parsed as X.509; if the datacenter has no key
        // row, getEncryptKey returns null and this line throws NullPointerException.
        PublicKey publicKey = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.decodeBase64(getEncryptKey(dcId).getString("publicKey"))));
        return RSAEncrypterUtil.decrypt(dataKey.getString("datakey"), publicKey);
    }

    /**
     * 平台通用私钥：设置 mc.kms.privatekey（PKCS#8 的 Base64）
     */
    public static PrivateKey getGeneralPrivateKey() throws Exception {
        // The value is a JVM system property, so it must be set before this call; a blank or
        // absent value throws IllegalStateException.
        String key = System.getProperty("mc.kms.privatekey");
        if (StringUtils.isBlank(key)) {
            throw new IllegalStateException("mc.kms.privatekey is not set");
        }
        return toPrivateKey(key);
    }

    /**
     * 数据中心私钥，未生成时为 null
     */
    public static PrivateKey getPrivateKey(long dcId) throws Exception {
        DynamicObject encryptKey = getEncryptKey(dcId);
        // A missing key row gives null; a row whose key text cannot be parsed throws from the key
        // factory.
        return encryptKey == null ? null : toPrivateKey(encryptKey.getString("privateKey"));
    }

    public static DynamicObject getEncryptKey(long dcId) {
        // queryOne returns a plain row holding both key texts, still Base64-encoded.
        return QueryServiceHelper.queryOne("mc_kms_encrypt_key", "publicKey,privateKey",
                new QFilter[] {new QFilter("dc", "=", dcId)});
    }

    private static PrivateKey toPrivateKey(String base64) throws Exception {
        // The text is Base64-decoded first, then the bytes are parsed as a PKCS#8 RSA private key;
        // invalid bytes make generatePrivate throw.
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decodeBase64(base64)));
    }
}
