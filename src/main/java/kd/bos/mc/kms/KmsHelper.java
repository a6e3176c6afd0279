/*
 * Performs key operations with the JDK providers: an RSA key pair per data center, decryption of a
 * schema id with that pair's private key, and symmetric work keys encoded as Base64. Every method
 * catches any exception, logs it with the ids involved, and returns a sentinel instead of
 * throwing. Callers must therefore check for the empty string or null. The id arguments that are
 * not keys appear only in log messages.
 */
package kd.bos.mc.kms;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;

import javax.crypto.KeyGenerator;

import kd.bos.encrypt.impl.RSAEncrypterUtil;
import kd.bos.mc.common.log.LoggerBuilder;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;

/**
 * 密钥运算（JDK 加密）：数据中心的 RSA 公私钥、解密加密方案 ID、生成工作密钥
 */
public class KmsHelper {

    private static final Logger LOG = LoggerBuilder.getLogger(KmsHelper.class);

    private static final int RSA_KEY_SIZE = 2048;

    private KmsHelper() {
    }

    /**
     * 用数据中心私钥解密加密方案 ID（公钥加密），失败时为空串
     */
    public static String getDecryptedSchemaId(PrivateKey privateKey, String encrypted) {
        try {
            return RSAEncrypterUtil.decrypt(encrypted, privateKey);
        } catch (Exception e) {
            LOG.error("decrypt schema id failed", e);
            return "";
        }
    }

    /**
     * 数据中心的 RSA 公私钥，失败时为 null
     */
    public static KeyPair generateEncryptKey(long dcId) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // Each call makes a fresh 2048-bit pair, so calling again for the same data center
            // yields unrelated keys.
            generator.initialize(RSA_KEY_SIZE);
            return generator.generateKeyPair();
        } catch (Exception e) {
            LOG.error("generate key pair of data center " + dcId + " failed", e);
            return null;
        }
    }

    /**
     * 按算法与长度（0 为算法的默认长度）生成的工作密钥（Base64），失败时为空串
     */
    public static String generateDataKey(long cmkId, long dcId, String schemaId, String algorithm, int keySize) {
        try {
            KeyGenerator generator = KeyGenerator.getInstance(algorithm);
            // A zero or negative size skips init and leaves the provider's default length for the
            // algorithm. An unknown algorithm name throws NoSuchAlgorithmException, which ends in
            // the empty string.
            if (keySize > 0) {
                generator.init(keySize);
            }
            // For example, AES with keySize 256 gives 32 raw bytes, which Base64 turns into 44
            // characters.
            return Base64.encodeBase64String(generator.generateKey().getEncoded());
        } catch (Exception e) {
            LOG.error(String.format("generate data key (cmk %s, data center %s, schema %s) failed", cmkId, dcId, schemaId), e);
            return "";
        }
    }
}
