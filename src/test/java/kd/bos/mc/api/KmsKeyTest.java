/*
 * Exercises the key services end to end: GeneratePublicKeyService gives each data center an RSA
 * key pair, GenerateDataKeyService stores a data key per schema under the tenant's enabled master
 * key and writes it, encrypted, to a ZooKeeper node, and the v2 web-client methods answer or
 * republish those keys. The helpers chain as the services need: publicKey fetches the data
 * center's public key, dataKey encrypts the schema with it before asking for a data key and
 * decrypts the answered id, and published reads the node back. The setup builds two data centers
 * for k8t1 and one for k8t2 from one template and connection. The tests share these ids, and each
 * test uses its own schema numbers so their keys do not collide.
 */
package kd.bos.mc.api;

import static kd.bos.mc.api.ApiTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.encrypt.impl.RSAEncrypterUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.mc.service.TenantService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * KMS keys of data centers made through the jobs, published to the stand-in cluster's ZooKeeper. Numbers start with "k8".
 */
class KmsKeyTest {

    /**
     * Path prefix of the v2 web-client methods; v2 appends the method name, e.g. V2 +
     * "getKmsDataKey".
     */
    private static final String V2 = "/kapi/v2/mc/webClient/";
    /**
     * Prefix of a data key's ZooKeeper node: appending the data key id gives the node that
     * published reads and deployDataKey rewrites.
     */
    private static final String NODE = "/k8c1/kms.datakey.";

    /** data center ids: two of tenant k8t1 (cluster k8c1), one of tenant k8t2 */
    private static long dc1;
    private static long dc2;
    /**
     * Belongs to k8t2, so any request that names k8t1 with this id exercises the tenant check.
     */
    private static long other;

    @BeforeAll
    static void data() throws Exception {
        // The cluster must exist before both tenants are placed in it, and the database key k8_k
        // must exist before the template that maps database k8db to it.
        ok(newCluster("k8c1"));
        newTenant("k8t1", "k8c1");
        newTenant("k8t2", "k8c1");
        ok(dbKey("k8_k", "k8_k"));
        long template = newTemplate("k8_tpl", Map.of("k8db", "k8_k"));
        long connId = connectionId("k8_conn");
        // @BeforeAll runs once on a static method, so the ids go into static fields that every
        // test instance reads.
        dc1 = newDataCenter("k8t1", "k8_dc1", template, connId, false);
        dc2 = newDataCenter("k8t1", "k8_dc2", template, connId, false);
        other = newDataCenter("k8t2", "k8_dc3", template, connId, false);
    }

    /**
     * Posts tenantId, dcId and schemeId as a JSON body as API_USER and returns the raw response
     * without ok(), so tests can inspect error codes; the key is schemeId, unlike the schemaId
     * that GenerateDataKeyService takes.
     */
    private static JSONObject v2(String method, String tenant, long dcId, String schemeId) throws Exception {
        String body = JSON.toJSONString(params("tenantId", tenant, "dcId", dcId, "schemeId", schemeId));
        return send("POST", V2 + method, body, API_USER, tenant);
    }

    /**
     * The key comes Base64-encoded in X.509 form and is rebuilt as an RSA PublicKey; ok() makes a
     * refused call fail the test, and because the service keeps a pair once it is made, repeated
     * calls give the same key.
     */
    private static PublicKey publicKey(String tenant, long dcId) throws Exception {
        String key = ok(call("GeneratePublicKeyService", "tenantId", tenant, "dcId", dcId)).getJSONObject("data").getString("publicKey");
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key)));
    }

    /** the data key id answered for schema, decrypted with the data center's public key */
    private static String dataKey(String tenant, long dcId, String schema, Object... more) throws Exception {
        PublicKey pk = publicKey(tenant, dcId);
        // The schema id travels RSA-encrypted with the data center's public key, so publicKey must
        // run first, which also makes sure the pair exists.
        Map<String, Object> map = params("tenantId", tenant, "dcId", dcId, "schemaId", RSAEncrypterUtil.encrypt(schema, pk));
        // Extra pairs such as isTrust, algorithm or keySize go into the same request and can
        // override earlier entries.
        map.putAll(params(more));
        // The answered dataKeyId is encrypted as well and is decrypted with the same key, giving
        // the plain numeric id as a string.
        return RSAEncrypterUtil.decrypt(ok(call("GenerateDataKeyService", map)).getJSONObject("data").getString("dataKeyId"), pk);
    }

    /** node kms.datakey.<id> under the cluster's common config path decrypted with the public key, null when absent */
    private static String published(PublicKey pk, String dataKeyId) throws Exception {
        // Existence is checked first so that an absent node yields null instead of a read; the
        // stored value is encrypted and is decrypted with the data center's public key.
        String value = zk(zk -> zk.exists(NODE + dataKeyId, false) == null ? null : text(zk, NODE + dataKeyId));
        return value == null ? null : RSAEncrypterUtil.decrypt(value, pk);
    }

    @Test
    void thePublicKeyIsMadeOnceAndKept() throws Exception {
        // Two calls for dc1 must give the same key and dc2 a different one, so keys are kept per
        // data center.
        JSONObject first = ok(call("GeneratePublicKeyService", "tenantId", "k8t1", "dcId", dc1));
        assertEquals("获取公钥成功。", first.getString("description"));
        assertNotNull(first.getJSONObject("data").getString("requestId"));
        JSONObject second = ok(call("GeneratePublicKeyService", "tenantId", "k8t1", "dcId", dc1));
        assertEquals(first.getJSONObject("data").getString("publicKey"), second.getJSONObject("data").getString("publicKey"));
        assertNotEquals(first.getJSONObject("data").getString("publicKey"),
                ok(call("GeneratePublicKeyService", "tenantId", "k8t1", "dcId", dc2)).getJSONObject("data").getString("publicKey"));
    }

    @Test
    void aDataKeyIsMadeOnceForASchemaAndPublished() throws Exception {
        // The id is a decimal number and is parsed as the primary key of the mc_kms_data_key row.
        String id = dataKey("k8t1", dc1, "k8s1");
        DynamicObject row = QueryServiceHelper.queryOne("mc_kms_data_key", "dcid,schema,cmk",
                new QFilter[] {new QFilter("id", "=", Long.parseLong(id))});
        assertEquals(dc1, row.getLong("dcid"));
        assertEquals("k8s1", row.getString("schema"));
        DynamicObject kms = QueryServiceHelper.queryOne("mc_kms_entity", "name,cluster,keystatus",
                new QFilter[] {new QFilter("id", "=", row.getLong("cmk"))});
        // The master key belongs to the tenant: its name starts with the tenant number and an
        // underscore, its status is 1, and its cluster is the tenant's cluster.
        assertTrue(kms.getString("name").startsWith("k8t1_"));
        assertEquals("1", kms.getString("keystatus"));
        assertEquals(TenantService.getClusterId("k8t1"), kms.getLong("cluster"));
        // Asking again for the same schema answers the same id, while another schema of the same
        // data center gets a new one.
        assertEquals(id, dataKey("k8t1", dc1, "k8s1"));
        assertNotEquals(id, dataKey("k8t1", dc1, "k8s2"));
        // AES in the JDK's default size
        assertTrue(Base64.getDecoder().decode(published(publicKey("k8t1", dc1), id)).length >= 16);
    }

    @Test
    void theDataKeyIsAnsweredToItsTenantOnly() throws Exception {
        // The key published for k8s3 is the reference that both v2 answers below are compared
        // with.
        String id = dataKey("k8t1", dc2, "k8s3");
        String key = published(publicKey("k8t1", dc2), id);
        JSONObject dataKey = v2("getKmsDataKey", "k8t1", dc2, "k8s3");
        // getKmsDataKey answers the key encoded by Encrypters, so decoding it gives the published
        // text; the whole response is used as the failure message.
        assertEquals(key, Encrypters.decode(dataKey.getString("data")), dataKey.toJSONString());

        // getKmsWorkKey needs a private key in the mc.kms.privatekey property; a fresh RSA pair
        // lets the test decrypt, with its public half, the value stored under "1.0" in the
        // answered JSON.
        KeyPair general = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        System.setProperty("mc.kms.privatekey", Base64.getEncoder().encodeToString(general.getPrivate().getEncoded()));
        try {
            JSONObject workKey = v2("getKmsWorkKey", "k8t1", dc2, "k8s3");
            String encrypted = JSON.parseObject(workKey.getString("data")).getString("1.0");
            assertEquals(key, RSAEncrypterUtil.decrypt(encrypted, general.getPublic()));
        } finally {
            // Cleared in finally so that later calls, including the 626 check for getKmsWorkKey
            // below, run without the property.
            System.clearProperty("mc.kms.privatekey");
        }

        // 630 is answered both for a data center of another tenant and for an unknown tenant; 626
        // is answered for a schema without a data key and for the work key once the property is
        // gone.
        assertEquals("630", v2("getKmsDataKey", "k8t1", other, "k8s3").getString("errorCode"));
        assertEquals("630", v2("getKmsDataKey", "k8none", dc2, "k8s3").getString("errorCode"));
        assertEquals("626", v2("getKmsDataKey", "k8t1", dc2, "k8none").getString("errorCode"));
        assertEquals("626", v2("getKmsWorkKey", "k8t1", dc2, "k8s3").getString("errorCode"));
        // only the platform's API user gets keys
        String body = JSON.toJSONString(params("tenantId", "k8t1", "dcId", dc2, "schemeId", "k8s3"));
        assertEquals("102", send("POST", V2 + "getKmsDataKey", body, 7L, "k8t1").getString("errorCode"));
    }

    @Test
    void deployDataKeyPublishesTheKeysAgain() throws Exception {
        // Publishes a key, then deletes its node with version -1, which ZooKeeper accepts as any
        // version, so the node can only come back through deployDataKey.
        String id = dataKey("k8t1", dc2, "k8s4");
        String key = published(publicKey("k8t1", dc2), id);
        zk(zk -> {
            zk.delete(NODE + id, -1);
            return null;
        });
        // deployDataKey takes no schema (null schemeId) and must bring the node back with the same
        // decrypted value.
        JSONObject answer = v2("deployDataKey", "k8t1", dc2, null);
        assertEquals("发布密钥成功。", answer.getString("data"), answer.toJSONString());
        assertEquals(key, published(publicKey("k8t1", dc2), id));
        // The same tenant check as for getKmsDataKey applies.
        assertEquals("630", v2("deployDataKey", "k8t1", other, null).getString("errorCode"));
    }

    @Test
    void keysAreRefusedOutsideTheirTenantAndWithoutTheirParts() throws Exception {
        // The refusal names the tenant and the data center id; both services answer it even though
        // "x" is no valid schema, so the tenant check comes first.
        String refused = "租户[k8t1]下不存在该数据中心[" + other + "]，请检查参数";
        assertEquals(refused, call("GeneratePublicKeyService", "tenantId", "k8t1", "dcId", other).getString("description"));
        assertEquals(refused, call("GenerateDataKeyService", "tenantId", "k8t1", "dcId", other, "schemaId", "x").getString("description"));
        // No public key has been made for the k8t2 data center at this point, so its data key is
        // refused.
        assertEquals("该数据中心未生成公私钥，请确认。",
                call("GenerateDataKeyService", "tenantId", "k8t2", "dcId", other, "schemaId", "x").getString("description"));
        // Two enabled master keys for k8t2 make the master key ambiguous; the schema is properly
        // encrypted so that this check, not the schema one, is what fails.
        for (int i = 0; i < 2; i++) {
            DynamicObject kms = BusinessDataServiceHelper.newDynamicObject("mc_kms_entity");
            kms.set("keystatus", "1");
            kms.getDynamicObjectCollection("tenant").addNew().set("fbasedataid", TenantService.getTenantIdByNumber("k8t2"));
            SaveServiceHelper.save(new DynamicObject[] {kms});
        }
        assertEquals("该数据中心存在多个启用的主密钥，请检查苍穹密钥管理配置。", call("GenerateDataKeyService", "tenantId", "k8t2",
                "dcId", other, "schemaId", RSAEncrypterUtil.encrypt("k8s9", publicKey("k8t2", other))).getString("description"));
        // Makes sure dc1 has a pair, so the plain "x" schema fails at decryption rather than at
        // the missing-key check.
        publicKey("k8t1", dc1);
        assertEquals("无法获取加密方案ID，请检查参数。",
                call("GenerateDataKeyService", "tenantId", "k8t1", "dcId", dc1, "schemaId", "x").getString("description"));
        // no extension customDefault is registered
        String custom = "数据中心[" + dc1 + "]获取自定义公钥失败：";
        // With isCustom true, both services answer a message that starts with the data center id
        // and then carries the underlying failure, so only the prefix is compared.
        assertTrue(call("GeneratePublicKeyService", "tenantId", "k8t1", "dcId", dc1, "isCustom", true).getString("description").startsWith(custom));
        assertTrue(call("GenerateDataKeyService", "tenantId", "k8t1", "dcId", dc1, "schemaId", "x", "isCustom", true)
                .getString("description").startsWith(custom));
    }

    @Test
    void trustModeKeepsTheGivenKeyAndAlgorithmAndSizeAreFollowed() throws Exception {
        // A trusted key is sent encrypted as trustDataKey with isTrust and a source; it is
        // published unchanged, and the source is stored in the istrust column.
        PublicKey pk = publicKey("k8t1", dc1);
        String trusted = dataKey("k8t1", dc1, "k8s5", "isTrust", true, "source", "k8src",
                "trustDataKey", RSAEncrypterUtil.encrypt("k8-own-key", pk));
        assertEquals("k8-own-key", published(pk, trusted));
        assertEquals("k8src", QueryServiceHelper.queryOne("mc_kms_data_key", "istrust",
                new QFilter[] {new QFilter("id", "=", Long.parseLong(trusted))}).getString("istrust"));
        // AES with keySize 128 yields 128/8 = 16 bytes; HmacSHA512 with no size yields 512/8 = 64
        // bytes.
        String small = dataKey("k8t1", dc1, "k8s6", "algorithm", "AES", "keySize", 128);
        assertEquals(16, Base64.getDecoder().decode(published(pk, small)).length);
        String hmac = dataKey("k8t1", dc1, "k8s7", "algorithm", "HmacSHA512");
        assertEquals(64, Base64.getDecoder().decode(published(pk, hmac)).length);
        // An unknown algorithm fails key generation, and an empty trusted key fails the trust
        // path; both are reported behind the same save-failure prefix.
        String s8 = RSAEncrypterUtil.encrypt("k8s8", pk);
        assertEquals("保存工作密钥失败：生成工作密钥失败，请检查MC日志。", call("GenerateDataKeyService",
                "tenantId", "k8t1", "dcId", dc1, "schemaId", s8, "algorithm", "k8-none").getString("description"));
        assertEquals("保存工作密钥失败：无法获取托管密钥，请检查参数。", call("GenerateDataKeyService",
                "tenantId", "k8t1", "dcId", dc1, "schemaId", s8, "isTrust", true, "trustDataKey", RSAEncrypterUtil.encrypt("", pk)).getString("description"));
    }
}
