/*
 * Removes named configuration entries from a tenant's entryentity1 rows and saves the tenant.
 * Every requested key must match an existing row; if any key is unmatched, the error lists those
 * keys and nothing is saved. After removal, the remaining rows are renumbered so that seq runs
 * from 1 with no gaps, and a log entry records the requested keys.
 */
package kd.bos.mc.api.service;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.utils.Tools;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

@McApiAuth(type = 5)
public class DeleteTenantConf extends McApiService {

    @McApiParam
    public String tenantNumber;
    @McApiParam
    public List<String> confKeys;

    @Override public ApiResult doCustomService(Map<String, Object> parameters) {
        // 数据校验
        if (!super.beforeCustomService(parameters)) {
            return error(getErrorMessage());
        }
        if (confKeys.isEmpty()) {
            return error(ResManager.loadKDString("租户配置信息不能为空","DeleteTenantConf_0","bos-mc-webapi"));
        }
        DynamicObject tenant = BusinessDataServiceHelper.loadSingle("mc_tenants", "entryentity1.seq,entryentity1.key,entryentity1.value"
                , new QFilter[] {new QFilter("billno","=",tenantNumber)});
        if (tenant == null) {
            return error(String.format(ResManager.loadKDString("该编号[%s]的租户信息不存在。","DeleteTenantConf_1","bos-mc-webapi"), tenantNumber));
        }
        // This set holds the keys still waiting for a match, and each match removes its key. So
        // when several rows share a key, only the first of them is deleted, and duplicate request
        // keys collapse into one.
        Set<String> src = new HashSet<>(confKeys);
        DynamicObjectCollection cfs = tenant.getDynamicObjectCollection("entryentity1");
        Iterator<DynamicObject> iterator = cfs.iterator();
        while (iterator.hasNext()) {
            DynamicObject cf = iterator.next();
            String key = cf.getString("key");
            // Example: keys [a, b] against rows a, c, a removes only the first a and leaves b
            // pending. The call then fails, and no change is saved.
            if (src.remove(key)) {
                iterator.remove();
            }
        }
        if (!src.isEmpty()) {
            return error(String.format(ResManager.loadKDString("部分配置项%s在集群租户中不存在","DeleteTenantConf_2","bos-mc-webapi"),src));
        }
        // Removal leaves gaps in seq, such as 1, 3; renumbering gives the remaining rows 1, 2 in
        // iteration order.
        for (int i = 0; i < cfs.size(); i++) {
            cfs.get(i).set("seq", i + 1);
        }
        SaveServiceHelper.save(new DynamicObject[]{tenant});
        Tools.addLog("mc_environment_entity", ResManager.loadKDString("编辑租户","DeleteTenantConf_3","bos-mc-webapi"),
                String.format(ResManager.loadKDString("调用接口删除租户配置%s成功","DeleteTenantConf_4","bos-mc-webapi"),confKeys));
        return success(null);
    }
}
