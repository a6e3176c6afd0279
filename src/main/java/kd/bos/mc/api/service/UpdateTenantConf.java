/*
 * Merges a map of key/value settings into a tenant's configuration entries and saves the tenant.
 * doCustomService validates the input and loads the tenant with only its configuration entry
 * fields. It then takes a distributed lock named after the tenant's primary key before calling
 * update, which changes existing keys in place, appends unknown keys, renumbers the entries and
 * saves. An exception thrown by update, such as an over-long new key, is caught in doCustomService
 * and returned as an error; since saving comes only after the loop, nothing is saved in that case.
 */
package kd.bos.mc.api.service;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.utils.Tools;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;

/**
 * @description: 更新租户配置
 */
@SuppressWarnings("unused")
@McApiAuth(type = 5)
public class UpdateTenantConf extends McApiService {

    /**
     * 租户编码
     */
    @McApiParam
    public String tenantNumber;
    
    /**
     * 更新的租户配置
     * <p>
     * 新增的 key 不能超过50个字符
     * </p>
     */
    @McApiParam
    public Map<String, String> configs;

    @SuppressWarnings("unchecked")
    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }

        if (configs.isEmpty()){
            return error(ResManager.loadKDString("租户配置信息不能为空", "UpdateTenantConf_0", "bos-mc-webapi"));
        }

        DynamicObject tenant = BusinessDataServiceHelper.loadSingle("mc_tenants", "entryentity1.seq,entryentity1.key,entryentity1.value,entryentity1.value_tag", new QFilter[] {new QFilter("billno", "=", tenantNumber)});
        if (tenant == null) {
            return error(String.format(ResManager.loadKDString("该编号[%s]的租户信息不存在。", "UpdateTenantConf_1", "bos-mc-webapi"), tenantNumber));
        }

        // tryLock does not wait: if the lock is held elsewhere the busy error is returned at once,
        // and try-with-resources closes the lock on every exit path.
        try (DLock lock = DLock.create("tenant_save_" + tenant.getPkValue())) {
            // 锁住
            if (lock.tryLock()){
                // 更新
                update(tenant);
                return success(ResManager.loadKDString("调用接口更新租户配置成功", "UpdateTenantConf_2", "bos-mc-webapi"));
            } else {
                return error(ResManager.loadKDString("当前存在用户正在编辑该租户，请稍后重试", "UpdateTenantConf_3", "bos-mc-webapi"));
            }
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return error(e.getMessage());
        }
    }

    public void update(DynamicObject tenant) throws Exception {
        // 复制一份配置
        Map<String, Object> src = new HashMap<>(configs);

        // 原有的租户配置
        DynamicObjectCollection cfs = tenant.getDynamicObjectCollection("entryentity1");
        // Indexes existing entries by key; when two entries share a key the merge function keeps
        // the first, so only that one is updated.
        Map<String, DynamicObject> map = cfs.stream().collect(Collectors.toMap(k -> k.getString("key"), v -> v, (entry1, entry2) -> entry1));

        // Each incoming pair sets value and value_tag to the same value. After the loop all
        // entries are renumbered from 1, so a tenant with entries at seq 1 and 2 plus one new key
        // ends with seq 1, 2, 3.
        for (Map.Entry<String, Object> e : src.entrySet()) {
            String key = e.getKey();
            DynamicObject config = map.get(key);
            if(Objects.isNull(config)){
                // 在租户下找不到key，则新增（长度超过50则不允许）
                if (key.length() > 50){
                    throw new Exception(String.format(ResManager.loadKDString("key为[%s]的租户配置信息长度超过50。", "UpdateTenantConf_4", "bos-mc-webapi"), key));
                }
                DynamicObject data = cfs.addNew();
                data.set("key", key);
                data.set("value", e.getValue());
                data.set("value_tag", e.getValue());
            } else {
                config.set("value", e.getValue());
                config.set("value_tag", e.getValue());
            }
        }

        // 重排序号
        for (int i = 0; i < cfs.size(); i++) cfs.get(i).set("seq", i + 1);

        // 保存
        SaveServiceHelper.save(new DynamicObject[]{tenant});
        // 记录日志
        Tools.addLog("mc_tenants", ResManager.loadKDString("编辑租户", "UpdateTenantConf_5", "bos-mc-webapi"), String.format(ResManager.loadKDString("调用接口更新租户配置%s成功", "UpdateTenantConf_6", "bos-mc-webapi"), configs.keySet()));
    }
}
