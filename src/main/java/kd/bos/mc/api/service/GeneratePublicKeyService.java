/*
 * Returns a public key for a tenant's data center after base-class parameter binding. If isCustom
 * is set, it calls generatePublicKey on the "customDefault" IGenerateKey extension and turns any
 * exception into an error result naming the data center. Otherwise DefGenerateKeyImpl produces the
 * result directly.
 */
package kd.bos.mc.api.service;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.extension.ExtensionFactory;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.api.service.impl.DefGenerateKeyImpl;
import kd.bos.mc.api.service.inf.IGenerateKey;

/**
 * 生成数据中心公钥
 */
@McApiAuth(type = 5)
public class GeneratePublicKeyService extends McApiService {

    /**
     * Bound from the request name "tenantId" but holds the tenant's billno, which is what both key
     * generators receive.
     */
    @McApiParam(name = "tenantId")
    @McApiOrm(entity = "mc_tenants", field = "billno")
    public String tenantNumber;

    @McApiParam
    @McApiOrm(entity = "mc_datacenter_entity", field = "id")
    public long dcId;

    @McApiParam(notNull = false)
    public boolean isCustom;

    @Override
    public ApiResult doCustomService(Map<String, Object> customParams) {
        if (!super.beforeCustomService(customParams)) {
            return error(getErrorMessage());
        }
        return generatePublicKey();
    }

    private ApiResult generatePublicKey() {
        ApiResult result;
        if (isCustom) {
            try {
                // Lookup and call share one try, so a missing extension and a failing call are
                // reported the same way.
                ExtensionFactory<IGenerateKey> factory = ExtensionFactory.getExtensionFacotry(IGenerateKey.class);
                IGenerateKey generateKey = factory.getExtension("customDefault");
                result = generateKey.generatePublicKey(tenantNumber, dcId);
            } catch (Exception e) {
                result = error(
                        String.format(ResManager.loadKDString("数据中心[%1$s]获取自定义公钥失败：%2$s",
                                "GeneratePublicKeyService_0", "bos-mc-webapi", new Object[0]),
                                dcId, e.getMessage()));
            }
        } else {
            result = generateDefPublicKey();
        }
        return result;
    }

    /**
     * Not wrapped in a try, so an exception here propagates instead of becoming an error result.
     */
    private ApiResult generateDefPublicKey() {
        DefGenerateKeyImpl generateKey = new DefGenerateKeyImpl();
        return generateKey.generatePublicKey(tenantNumber, dcId);
    }
}
