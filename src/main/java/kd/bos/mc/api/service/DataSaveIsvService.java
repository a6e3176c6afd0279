/*
 * Records ISV product codes against a data center for a tenant, then pushes the ISV information to
 * the tenant's cluster. In one new transaction, it first deletes this data center's rows that
 * belong to another cluster or tenant, then merges the incoming codes into the row for this
 * cluster, tenant and data center, stored encrypted. Deployment runs only after the transaction
 * block has closed without error, so a deployment failure is reported on its own and the saved
 * data is kept.
 */
package kd.bos.mc.api.service;

import com.alibaba.fastjson.JSONArray;

import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.deploy.IsvInfoDeployer;
import kd.bos.mc.deploy.service.McDeploySender;
import kd.bos.mc.service.IsvInfoService;
import kd.bos.mc.service.TenantService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

public class DataSaveIsvService extends McApiService {
    /**
     * The request parameter named tenantId carries the tenant number (billno), not the numeric id;
     * the numeric id is looked up below.
     */
    @McApiParam(name = "tenantId")
    @McApiOrm(entity = "mc_tenants", field = "billno")
    public String tenantNumber;

    @McApiParam
    @McApiOrm(entity = "mc_datacenter_entity", field = "id")
    public long dcId;

    /**
     * Either a JSON array of product codes or one plain code; see the parse fallback in save.
     */
    @McApiParam
    public String info;

    private static final Logger LOGGER = LoggerBuilder.getLogger(DataSaveIsvService.class);


    /**
     * 自定义业务处理入口
     *
     * @param paramsMap 原样路由接口的原始参数
     * @return ApiResult.
     */
    @Override
    public ApiResult doCustomService(Map<String, Object> paramsMap) {
        if (!beforeCustomService(paramsMap)) {
            return error(getErrorMessage());
        }

        // 根据租户编码获取租户、集群信息
        DynamicObject tenant = TenantService.getIdAndClusterId(tenantNumber);
        long tenantId = tenant.getLong("id");
        long envId = tenant.getLong("cluster");

        // 保存数据
        try (TXHandle tx = TX.requiresNew()) {
            try {
                // Delete runs before save. Its filter never matches the current cluster and tenant
                // pair, so the row that save merges into survives.
                delete(tenantId, envId);
                save(tenantId, envId);
            } catch (Exception e) {
                tx.markRollback();
                return error(String.format(ResManager
                        .loadKDString("同步ISV产品失败：%s", "DataSaveIsvService_0", "bos-mc-webapi"),
                        ExceptionUtils
                                .getExceptionStackTraceMessage(e)));
            }
        } catch (Exception e) {
            // Failures from opening or closing the transaction end the request before deployment.
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return error(String.format(ResManager
                    .loadKDString("同步ISV产品失败：%s", "DataSaveIsvService_0", "bos-mc-webapi"),
                    ExceptionUtils.getExceptionStackTraceMessage(e)));
        }

        // 发布ISV产品信息
        try {
            IsvInfoDeployer isvInfoDeployer = new IsvInfoDeployer(new McDeploySender(envId));
            isvInfoDeployer.doDeploy();
            return success(null);
        } catch (Exception e) {
            return error(String.format(ResManager.loadKDString("发布ISV产品信息失败：%s", "DataSaveIsvService_1", "bos-mc-webapi"),
                    e.getMessage()));
        }
    }


    /**
     * 删除该数据中心在其他集群或租户下的行；本集群、本租户的行由 save 合并
     */
    private void delete(long tenantId, long envId) {
        // For example, with rows for dcid 5 at (env 1, tenant 2) and (env 3, tenant 2), a call for
        // env 1 and tenant 2 removes only the second row.
        DeleteServiceHelper.delete("mc_datasave_isv_entity",
                new QFilter[]{new QFilter("dcid", "=", dcId),
                    new QFilter("envid", "!=", envId).or(new QFilter("tenantid", "!=", tenantId))});
    }

    private void save(long tenantId, long envId) {
        // An existing row for the same cluster, tenant and data center is reused; otherwise a new
        // row is keyed by those three ids.
        DynamicObject data = IsvInfoService.get4Save(envId, tenantId, dcId);
        if (Objects.isNull(data)) {
            data = BusinessDataServiceHelper.newDynamicObject("mc_datasave_isv_entity");
            data.set("envid", envId);
            data.set("tenantid", tenantId);
            data.set("dcid", dcId);
        }

        // 本次传入的ISV产品编码列表
        JSONArray targets;
        // If info does not parse as a JSON array, the whole raw string becomes a single code; for
        // example "abc" becomes ["abc"].
        try {
            targets = JSONArray.parseArray(info);
        } catch (Exception e) {
            targets = new JSONArray();
            targets.add(info);
        }
        String value = data.getString("value");
        // 已经存在的ISV产品信息列表
        JSONArray values = StringUtils.isEmpty(value) ? new JSONArray() : JSONArray.parseArray(Encrypters.decode(value));

        // 只添加没有出现过的ISV产品编码
        for (Object obj : targets) {
            String target = String.valueOf(obj);
            // Codes are only appended, never removed. Stored ["A"] merged with ["A","B"] gives
            // ["A","B"].
            if (!values.contains(target)) {
                values.add(target);
            }
        }
        data.set("value", Encrypters.encode(values.toJSONString()));
        // updatetime is stored as epoch milliseconds.
        data.set("updatetime", System.currentTimeMillis());
        SaveServiceHelper.save(new DynamicObject[]{data});
    }
}
