/*
 * Generates a data key for one schema of a tenant's data center. The request fields are packed
 * into a DataKeyDTO. If isCustom is set, the "customDefault" IGenerateKey extension produces the
 * ApiResult; otherwise DefGenerateKeyImpl does, and the result is returned unchanged. Exceptions
 * on the custom path become an error result naming the data center, while the default path is not
 * wrapped.
 */
package kd.bos.mc.api.service;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.extension.ExtensionFactory;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.api.service.impl.DefGenerateKeyImpl;
import kd.bos.mc.api.service.inf.IGenerateKey;
import kd.bos.mc.common.entity.pojo.DataKeyDTO;

/**
 * 生成数据中心数据密钥
 */
@McApiAuth(type = 5)
public class GenerateDataKeyService extends McApiService {

    /**
     * Bound from the request name "tenantId" but holds the tenant's billno.
     */
    @McApiParam(name = "tenantId")
    @McApiOrm(entity = "mc_tenants", field = "billno")
    public String tenantNumber;

    @McApiParam
    @McApiOrm(entity = "mc_datacenter_entity", field = "id")
    public long dcId;

    /**
     * Bound from the request name "schemaId" and passed to the DTO unchanged.
     */
    @McApiParam(name = "schemaId")
    public String encryptedSchemaId;

    @McApiParam(notNull = false)
    public String algorithm;

    /**
     * Passed straight into the DTO constructor, including a value of 0.
     */
    @McApiParam(notNull = false)
    public int keySize;

    @McApiParam(notNull = false)
    public boolean isCustom;

    @McApiParam(notNull = false)
    public boolean isTrust;

    @McApiParam(notNull = false)
    public String trustDataKey;

    @McApiParam(notNull = false)
    public String source;

    @Override
    public ApiResult doCustomService(Map<String, Object> customParams) {
        if (!super.beforeCustomService(customParams)) {
            return error(getErrorMessage());
        }
        DataKeyDTO dataKeyDTO = createDataKeyDTO();
        return generateDataKey(dataKeyDTO);
    }

    private ApiResult generateDataKey(DataKeyDTO dataKeyDTO) {
        ApiResult result;
        if (isCustom) {
            try {
                // Lookup and call share one try, so a missing extension or a failing one both end
                // as an error result.
                ExtensionFactory<IGenerateKey> factory = ExtensionFactory.getExtensionFacotry(IGenerateKey.class);
                IGenerateKey generateKey = factory.getExtension("customDefault");
                result = generateKey.generateDataKey(dataKeyDTO);
            } catch (Exception e) {
                result = error(
                        String.format(ResManager.loadKDString("数据中心[%1$s]获取自定义公钥失败：%2$s",
                                "GenerateDataKeyService_0", "bos-mc-webapi", new Object[0]),
                                dcId, e.getMessage()));
            }
        } else {
            result = generateDefDataKey(dataKeyDTO);
        }
        return result;
    }

    private ApiResult generateDefDataKey(DataKeyDTO dataKeyDTO) {
        DefGenerateKeyImpl generateKey = new DefGenerateKeyImpl();
        return generateKey.generateDataKey(dataKeyDTO);
    }

    private DataKeyDTO createDataKeyDTO() {
        DataKeyDTO dataKeyDTO = new DataKeyDTO(this.tenantNumber, this.dcId, this.encryptedSchemaId, this.keySize);
        // Algorithm and source are set only when not blank, so otherwise the DTO keeps its own
        // values; the trust flag and trustDataKey are always copied, even when trustDataKey is
        // null.
        if (StringUtils.isNotBlank(this.algorithm))
            dataKeyDTO.setAlgorithm(this.algorithm);
        if (StringUtils.isNotBlank(this.source))
            dataKeyDTO.setSource(this.source);
        dataKeyDTO.setTrust(this.isTrust);
        dataKeyDTO.setTrustDataKey(this.trustDataKey);

        return dataKeyDTO;
    }
}
