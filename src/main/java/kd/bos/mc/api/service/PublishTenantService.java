/*
 * Writes a tenant's data-center list into the configuration store of the tenant's cluster, under a
 * key built from the sender's common property path and the tenant bill number. When dcId is given,
 * it checks that the data center exists and belongs to the tenant, reads the stored JSON array,
 * drops the entry with the same datacenterid and appends freshly fetched info. Otherwise it
 * replaces the whole array with every data center fetched for the tenant's bill number. All
 * failures come back as error results rather than exceptions.
 */
package kd.bos.mc.api.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.cache.DeployCacheManager;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.deploy.service.McDeploySender;
import kd.bos.mc.mode.Tenant;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.utils.WelkinLoginUtil;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * <b>该接口用于更新注册中心中租户的数据中心信息。</b>
 * <p>
 *   <b>传参说明</b> : <br/>
 *       <table width="80%" align="center" border="1" cellspacing="0" cellpadding="0">
 *           <thead>
 *               <tr>
 *                   <th>属性</th>
 *                   <th>说明</th>
 *               </tr>
 *           </thead>
 *           <tbody>
 *               <tr>
 *                   <td>tenantId</td>
 *                   <td><span>*必填</span>租户信息编码</td>
 *               </tr>
 *               <tr>
 *                   <td>dcId</td>
 *                   <td>数据中心</td>
 *               </tr>
 *           </tbody>
 *       </table>
 * </p>
 * <p>
 *   <b>赋值方法</b> : {<br/>
 *                   "tenantId" : "100000001",<br/>
 *                   "dcId" : "1"<br/>
 *                    }
 *   </p>
 */
@McApiAuth(type = 5)
public class PublishTenantService extends McApiService {


    /**
     * Bound to the request key "tenantId"; used for the tenant lookup and echoed in error
     * messages.
     */
    @McApiParam(name = "tenantId")
    public String tenantNumber;

    /**
     * Optional; 0, the field's default, selects the branch that rebuilds the whole list instead of
     * updating one entry.
     */
    @McApiParam(notNull = false)
    public long dcId;

    /**
     * Two %s slots: the common property prefix, then the tenant bill number, e.g. "/cfg/" and
     * "100000001" give "/cfg/mc.tenant.100000001.data".
     */
    private static final String DC_ZK_PATH = "%smc.tenant.%s.data";
    private static final Logger LOGGER = LoggerBuilder.getLogger(PublishTenantService.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {

        // Base-class pre-processing must pass before any lookup; its message is returned as is.
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }

        // A missing tenant ends the call with an error that names the requested number.
        Tenant tenant = TenantService.getTenantByTenantNumber(tenantNumber);
        if (Objects.isNull(tenant)) {
            return error(String.format(ResManager.loadKDString("\u79df\u6237\u4fe1\u606f\u4e0d\u5b58\u5728\uff0c\u8bf7\u68c0\u67e5\u79df\u6237\u7f16\u7801\uff1a%s", "PublishTenantService_0",
                "bos-mc-webapi", new Object[0]), tenantNumber));
        }

        try {
            //获取本地发布点
            long envId = tenant.getCluster().getLong("id");
            // The sender is bound to the tenant's cluster id, so the key prefix, the env number
            // for fetched info and the final write all target that cluster.
            McDeploySender sender = new McDeploySender(envId);

            // Built once and trimmed at each use, so the read and the write use the same key.
            String dcKey = String.format(DC_ZK_PATH, sender.getCommonPropPath(), tenant.getBillNo());
            JSONArray dataCenterArray = new JSONArray();
            // The cache is cleared before either branch reads or writes the store.
            DeployCacheManager.clearCache();
            if (dcId != 0L) {
                DynamicObject dataCenter = DataCenterService.getDataCenter(dcId);
                if (dataCenter == null) {
                    return error(
                        String.format(ResManager.loadKDString("\u8be5\u7f16\u53f7[%s]\u7684\u6570\u636e\u4e2d\u5fc3\u4e0d\u5b58\u5728\u3002", "PublishTenantService_1",
                            "bos-mc-webapi", new Object[0]), dcId));
                }

                // Ownership check: the data center's tenantid must equal this tenant's id,
                // otherwise another tenant's data center could be published here.
                if (tenant.getId() != dataCenter.getLong("tenantid")) {
                    return error(String.format(
                        ResManager.loadKDString("\u8be5\u79df\u6237[%1$s]\u4e0d\u5b58\u5728\u7f16\u53f7\u4e3a[%2$s]\u7684\u6570\u636e\u4e2d\u5fc3\u3002", "PublishTenantService_3",
                            "bos-mc-webapi", new Object[0]), tenantNumber, dcId));
                }

                JSONObject dcJson = WelkinLoginUtil.fetchDataCenterInfo(dataCenter, sender.getEnvNum());
                String data = sender.getData(dcKey.trim());
                // An empty or absent stored value keeps the new empty array, so the result holds
                // only the new entry.
                if (!StringUtils.isEmpty(data)) {
                    dataCenterArray = JSON.parseArray(data);
                    // Removes only the first entry whose datacenterid matches as a string, e.g.
                    // stored [{"datacenterid":"1"},{"datacenterid":"2"}] with dcId 1 becomes
                    // [{"2"}], then the fresh entry is appended at the end.
                    for (Iterator<Object> iterator = dataCenterArray.iterator(); iterator.hasNext(); ) {
                        // Each stored element is expected to be a JSON object; anything else fails
                        // the cast and lands in the catch below.
                        JSONObject json = (JSONObject) iterator.next();
                        if (dataCenter.getString("id").equals(json.getString("datacenterid"))) {
                            iterator.remove();
                            break;
                        }
                    }
                }
                dataCenterArray.add(dcJson);
            } else {
                // Existing stored entries are not merged; the fetched list replaces them entirely.
                dataCenterArray = WelkinLoginUtil.getAllDataCenter(tenant.getBillNo(), sender.getEnvNum());
            }

            // Reached by both branches; this single write is the only change made to the store.
            sender.setData(dcKey.trim(), dataCenterArray.toJSONString());

        } catch (Exception e) {
            // Any failure is logged with its stack trace and only the message is returned to the
            // caller.
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return error(e.getMessage());
        }

        return success(null);
    }
}
