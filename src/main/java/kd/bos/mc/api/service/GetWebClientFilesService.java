/*
 * Looks up web-client file data for one tenant and a keys value, and returns it with a success
 * message. Apart from base-class validation it makes no checks of its own, so whatever
 * WebClientFilesDataService returns is passed straight back.
 */
package kd.bos.mc.api.service;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.service.WebClientFilesDataService;

/**
 * <p><b>获取Web客户端文件接口</b></p>
 * <pre>
 * body:{"tenantid" : "tenant_demo", "keys" : "web_mobile"}
 * </pre>
 */
@McApiAuth(type = 5)
public class GetWebClientFilesService extends McApiService {

    /**
     * The request key is the lowercase tenantid. The field is tied to the billno of mc_tenants, so
     * it carries the tenant number rather than a numeric id.
     */
    @McApiParam(name = "tenantid")
    @McApiOrm(entity = "mc_tenants", field = "billno")
    public String tenantId;
    @McApiParam
    public String keys;

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if(!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        // The argument order is keys first, then tenant.
        WebClientFilesDataService.WebClientFiles webClient =
                WebClientFilesDataService.getWebClientFilesByKeysAndTenant(keys, tenantId);
        return success(ResManager.loadKDString("访问成功", "GetWebClientFilesService_0", "bos-mc-webapi"), webClient);
    }
}
