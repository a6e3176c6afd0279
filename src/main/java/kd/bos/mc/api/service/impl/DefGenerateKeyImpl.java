/*
 * Serves a web API that hands out a data center's RSA public key and issues work keys for a
 * tenant's encryption schema. generatePublicKey returns the stored public key for the data center,
 * or creates and saves a key pair first if none is stored, and returns only the public half.
 * generateDataKey checks the tenant, data center, cluster and private key, then decrypts the
 * schema id with that private key. It reuses a work key found under any of the tenant's master
 * keys, or creates one under the single enabled master key, creating that master key first when
 * none is enabled. The work key is then deployed to the tenant's cluster, and its id is returned
 * encrypted with the private key, so the call relies on the key pair from generatePublicKey.
 */
package kd.bos.mc.api.service.impl;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.encrypt.impl.RSAEncrypterUtil;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.api.service.inf.IGenerateKey;
import kd.bos.mc.common.entity.pojo.DataKeyDTO;
import kd.bos.mc.deploy.KmsKeyApiDeployer;
import kd.bos.mc.deploy.service.McDeploySender;
import kd.bos.mc.kms.KmsCmkStatus;
import kd.bos.mc.kms.KmsHelper;
import kd.bos.mc.kms.save.KmsDataKeySaveService;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.KmsService;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.utils.DateUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.codec.binary.Base64;

/**
 * 生成密钥的接口实现.
 */
public class DefGenerateKeyImpl implements IGenerateKey {

    /**
     * The key pair is created only when the data center has none stored; later calls return the
     * same stored public key. Any exception from lookup or generation becomes an error result
     * carrying the exception message.
     */
    @Override
    public ApiResult generatePublicKey(String tenantNumber, long dcId) {
        long tenantId = TenantService.getTenantIdByNumber(tenantNumber);
        // Rejects a data center not linked to the tenant before any key is looked up or generated.
        if (!DataCenterService.isExistTenant(dcId, tenantId)) {
            return error(String.format(ResManager
                    .loadKDString("租户[%1$s]下不存在该数据中心[%2$s]，请检查参数", "DefGenerateKeyImpl_0",
                            "bos-mc-webapi", new Object[0]), tenantNumber, dcId));
        }
        try {
            String publicKey = generateEncryptKey(tenantId, dcId);

            // Holds exactly two entries; the current request id is returned alongside the key.
            Map<String, Object> data = new HashMap<>(2);
            data.put("publicKey", publicKey);
            data.put("requestId", RequestContext.get().getRequestId());

            // Written only after the key was obtained, so failed calls leave no success log entry.
            Tools.addLog("mc_kms_encrypt_key",
                    ResManager.loadKDString("获取公钥", "DefGenerateKeyImpl_1", "bos-mc-webapi",
                            new Object[0]),
                    String.format(ResManager
                            .loadKDString("数据中心[%s]获取公钥成功", "DefGenerateKeyImpl_2", "bos-mc-webapi",
                                    new Object[0]), dcId));
            return success(ResManager
                    .loadKDString("获取公钥成功。", "DefGenerateKeyImpl_3", "bos-mc-webapi", new Object[0]),
                    data);
        } catch (Exception e) {
            return error(String.format(
                    ResManager.loadKDString("获取公钥失败：%s", "DefGenerateKeyImpl_4", "bos-mc-webapi",
                            new Object[0]), e.getMessage()));
        }
    }

    /**
     * Runs four steps in order: check parameters, find or create the work key, deploy it, return
     * its encrypted id. An early return at any step skips the later ones.
     */
    @Override
    public ApiResult generateDataKey(DataKeyDTO dataKeyDTO) {
        // 1、检查参数
        String tenantNumber = dataKeyDTO.getTenantNumber();
        long tenantId = TenantService.getTenantIdByNumber(tenantNumber);

        long dcId = dataKeyDTO.getDcId();
        if (!DataCenterService.isExistTenant(dcId, tenantId)) {
            return error(String.format(ResManager
                    .loadKDString("租户[%1$s]下不存在该数据中心[%2$s]，请检查参数", "DefGenerateKeyImpl_0",
                            "bos-mc-webapi", new Object[0]), tenantNumber, dcId));
        }

        // The cluster id is needed by the deploy sender in step 3, and is checked before any work
        // key is created.
        Long clusterId = TenantService.getClusterId(tenantId);
        if (Objects.isNull(clusterId)) {
            return error(ResManager
                    .loadKDString("所属集群不存在，请检查租户参数。", "DefGenerateKeyImpl_5", "bos-mc-webapi",
                            new Object[0]));
        }

        // The private key decrypts the schema id and a trusted key, encrypts the stored work key,
        // and encrypts the returned id.
        PrivateKey prk;
        try {
            prk = KmsService.getPrivateKey(dcId);
            if (Objects.isNull(prk)) {
                return error(ResManager
                        .loadKDString("该数据中心未生成公私钥，请确认。", "DefGenerateKeyImpl_6",
                                "bos-mc-webapi", new Object[0]));
            }
        } catch (Exception e) {
            return error(String.format(ResManager
                    .loadKDString("获取私钥失败：%s", "DefGenerateKeyImpl_7", "bos-mc-webapi",
                            new Object[0]), e.getMessage()));
        }

        String encryptedSchemaId = dataKeyDTO.getEncryptedSchemaId();
        // Decrypting with the data center's private key means the caller must have encrypted the
        // schema id with the matching public key from generatePublicKey.
        String schemaId = KmsHelper.getDecryptedSchemaId(prk, encryptedSchemaId);
        if (StringUtils.isEmpty(schemaId)) {
            return error(ResManager
                    .loadKDString("无法获取加密方案ID，请检查参数。", "DefGenerateKeyImpl_8",
                            "bos-mc-webapi", new Object[0]));
        }

        // 2、生成工作密钥
        DynamicObject[] kmsList = KmsService.getAllKms4Api(tenantId);
        // The search covers every master key of the tenant, keyed by master key, data center and
        // schema, and stops at the first hit.
        DynamicObject dataKey = null;
        for (DynamicObject kms : kmsList) {
            long kmsId = kms.getLong("id");
            // 获取工作密钥，找到即停止
            dataKey = KmsService.getDataKey(kmsId, dcId, schemaId);
            if (Objects.nonNull(dataKey)) {
                break;
            }
        }
        // 如果不存在工作密钥，则需要生成。
        if (Objects.isNull(dataKey)) {
            // Reached only when no work key exists; if more than one master key is enabled, the
            // call refuses rather than choose between them.
            List<DynamicObject> enableKmsList = Arrays.stream(kmsList)
                    .filter(x -> StringUtils.equals(x.getString("keystatus"), KmsCmkStatus.ENABLED.getStatus()))
                    .collect(Collectors.toList());
            // 校验主密钥数量，仅允许存在一个启用状态的主密钥
            if (enableKmsList.size() > 1) {
                return error(ResManager
                        .loadKDString(
                                "该数据中心存在多个启用的主密钥，请检查苍穹密钥管理配置。", "DefGenerateKeyImpl_9",
                                "bos-mc-webapi", new Object[0]));
            }
            long cmkId;
            // With no enabled master key, one is created here and becomes the parent of the new
            // work key.
            if (enableKmsList.isEmpty()) {
                kmsList = new DynamicObject[] {generateKms(tenantNumber, tenantId)};
                cmkId = kmsList[0].getLong("id");
            } else {
                cmkId = enableKmsList.get(0).getLong("id");
            }
            try {
                // Failures in generating, decrypting or saving the work key are all reported as a
                // save failure.
                dataKey = generateDataKey(cmkId, dcId, schemaId, prk, dataKeyDTO);
            } catch (Exception e) {
                return error(String.format(ResManager
                        .loadKDString("保存工作密钥失败：%s", "DefGenerateKeyImpl_10", "bos-mc-webapi",
                                new Object[0]), e.getMessage()));
            }
        }

        // dataKey is non-null here: it was either found or created, since every failing branch
        // above returned.
        String dataKeyId = dataKey.getString("id");

        // 3、发布工作密钥
        try {
            // The work key is saved before deployment. If deployment fails, the next call finds
            // the saved key and deploys it again instead of creating another.
            KmsKeyApiDeployer deployer = new KmsKeyApiDeployer(new McDeploySender(clusterId));
            deployer.setDataKeyId(dataKeyId);
            deployer.setDataKey(KmsDataKeySaveService.getEncrypted(dataKey, prk));
            try {
                deployer.doDeploy();
            } finally {
                // Shutdown runs in finally, so the sender is released even when doDeploy throws.
                deployer.getSender().shutdown();
            }
        } catch (Exception e) {
            return error(String.format(ResManager
                    .loadKDString("发布工作密钥失败：%s", "DefGenerateKeyImpl_11", "bos-mc-webapi",
                            new Object[0]), e.getMessage()));
        }

        // 4、返回结果
        try {
            Map<String, Object> data = new HashMap<>(2);
            // Encrypting with the private key means the caller recovers the id with the public
            // key.
            String encryptDataKeyId = RSAEncrypterUtil.encrypt(dataKeyId, prk);
            data.put("dataKeyId", encryptDataKeyId);
            data.put("requestId", RequestContext.get().getRequestId());

            Tools.addLog("mc_kms_data_key",
                    ResManager
                            .loadKDString("获取工作密钥", "DefGenerateKeyImpl_12", "bos-mc-webapi",
                                    new Object[0]),
                    String.format(ResManager
                            .loadKDString("数据中心[%s]获取工作密钥成功", "DefGenerateKeyImpl_13",
                                    "bos-mc-webapi", new Object[0]), dcId));
            return success(ResManager
                    .loadKDString("获取工作密钥成功。", "DefGenerateKeyImpl_14", "bos-mc-webapi",
                            new Object[0]), data);

        } catch (Exception e) {
            return error(String.format(ResManager
                    .loadKDString("获取工作密钥失败：%s", "DefGenerateKeyImpl_15", "bos-mc-webapi",
                            new Object[0]), e.getMessage()));
        }
    }

    /**
     * Looks up the stored key row for the data center and creates one only when none exists.
     */
    private String generateEncryptKey(long tenantId, long dcId) throws Exception {
        // 通过数据中心获取公私钥
        DynamicObject encryptKey = KmsService.getEncryptKey(dcId);
        if (encryptKey == null) {
            // 生成公私钥
            KeyPair keyPair = KmsHelper.generateEncryptKey(dcId);
            if (Objects.isNull(keyPair)) {
                throw new Exception(ResManager.loadKDString(
                        "生成公钥失败，请查看MC日志。", "DefGenerateKeyImpl_16", "bos-mc-webapi",
                        new Object[0]));
            }
            // Both halves are stored as Base64 strings of their encoded forms.
            String publicKey = Base64.encodeBase64String(keyPair.getPublic().getEncoded());
            String privateKey = Base64.encodeBase64String(keyPair.getPrivate().getEncoded());

            // The private key is saved in the same row as the public key; generateDataKey later
            // obtains it through KmsService.getPrivateKey.
            encryptKey = BusinessDataServiceHelper.newDynamicObject("mc_kms_encrypt_key");
            encryptKey.set("number", UUID.randomUUID());
            encryptKey.set("createtime", System.currentTimeMillis());
            encryptKey.set("tenant", tenantId);
            encryptKey.set("dc", dcId);
            encryptKey.set("enable", "1");
            encryptKey.set("publicKey", publicKey);
            encryptKey.set("privateKey", privateKey);
            SaveServiceHelper.save(new DynamicObject[] {encryptKey});
        }
        return encryptKey.getString("publicKey");
    }

    /**
     * Obtains the plaintext work key in one of two ways, then saves it as a new mc_kms_data_key
     * row under master key cmkId. Trusted mode decrypts a key supplied by the caller; otherwise
     * KmsHelper generates one using the requested algorithm and key size.
     */
    private DynamicObject generateDataKey(long cmkId, long dcid, String schemaId, PrivateKey prk,
            DataKeyDTO dataKeyDTO) throws Exception {

        boolean isTrust = dataKeyDTO.isTrust();

        String workKey;
        if (isTrust) {
            // A trusted key arrives encrypted with the data center's public key, so it is
            // decrypted here with the private key.
            workKey = RSAEncrypterUtil.decrypt(dataKeyDTO.getTrustDataKey(), prk);
        } else {
            int keySize = dataKeyDTO.getKeySize();
            workKey = KmsHelper
                    .generateDataKey(cmkId, dcid, schemaId, dataKeyDTO.getAlgorithm(), keySize);
        }
        // Both null and empty results count as failure. The message depends on the mode: trusted
        // mode reports a key that could not be obtained, other modes point to the MC log.
        if (workKey == null || StringUtils.isEmpty(workKey)) {
            String message = ResManager.loadKDString("生成工作密钥失败，请检查MC日志。", "DefGenerateKeyImpl_17",
                    "bos-mc-webapi", new Object[0]);
            if (isTrust) {
                message = ResManager
                        .loadKDString("无法获取托管密钥，请检查参数。", "DefGenerateKeyImpl_18",
                                "bos-mc-webapi", new Object[0]);
            }
            throw new Exception(message);
        }
        DynamicObject dataKey = BusinessDataServiceHelper.newDynamicObject("mc_kms_data_key");
        // The id is assigned before saving so the caller can read it back and deploy the key under
        // it.
        dataKey.set("id", DB.genLongId("T_MC_KMS_DATA_KEY"));
        dataKey.set("number", UUID.randomUUID());
        dataKey.set("createtime", System.currentTimeMillis());
        dataKey.set("cmk", cmkId);
        dataKey.set("dcid", dcid);
        dataKey.set("schema", schemaId);
        dataKey.set("enable", "1");
        // The stored datakey column holds the RSA-encrypted form. The plaintext work key is handed
        // separately to KmsDataKeySaveService.setEncrypted.
        String encryptDataKey = RSAEncrypterUtil.encrypt(workKey, prk);
        dataKey.set("datakey", encryptDataKey);
        // The istrust field is filled from the DTO's source, not from its isTrust flag.
        dataKey.set("istrust", dataKeyDTO.getSource());
        KmsDataKeySaveService.setEncrypted(dataKey, workKey);
        SaveServiceHelper.save(new DynamicObject[] {dataKey});
        return dataKey;
    }

    /**
     * Creates and saves a master key linked to the tenant and its cluster. Its name is the tenant
     * number, an underscore and a 17-digit yyyyMMddHHmmssSSS timestamp.
     */
    private DynamicObject generateKms(String tenantNumber, long tenantId) {
        Date now = TimeServiceHelper.now();
        String time = DateUtils.formatDate(now, "yyyyMMddHHmmssSSS");

        String name = String.format("%s_%s", tenantNumber, time);

        DynamicObject kms = BusinessDataServiceHelper.newDynamicObject("mc_kms_entity");
        kms.set("name", name);
        kms.set("cluster", TenantService.getClusterId(tenantId));
        // A UUID string is 36 characters with hyphens; only the first 30 are kept as the number.
        kms.set("number", UUID.randomUUID().toString().substring(0, 30));
        kms.set("createtime", now);
        kms.set("modifytime", now);
        kms.set("description", ResManager
                .loadKDString("通过接口创建", "DefGenerateKeyImpl_19", "bos-mc-webapi", new Object[0]));
        kms.set("type", "1");
        kms.set("enable", "1");
        // Created as ENABLED, so later calls count it as the tenant's single enabled master key.
        kms.set("keystatus", KmsCmkStatus.ENABLED.getStatus());
        kms.set("encrypt", "aes256");
        kms.set("mode", 3);
        DynamicObjectCollection tenants = kms.getDynamicObjectCollection("tenant");
        // The tenant link is added as a row of the tenant collection, with the tenant id in
        // fbasedataid.
        DynamicObject relation = tenants.addNew();
        relation.set("fbasedataid", tenantId);
        SaveServiceHelper.save(new DynamicObject[] {kms});
        return kms;
    }

    /**
     * Both helpers delegate to McApiService, so every result of this class shares its format.
     */
    private ApiResult error(String message) {
        return McApiService.error(message);
    }

    private ApiResult success(String message, Object data) {
        return McApiService.success(message, data);
    }
}
