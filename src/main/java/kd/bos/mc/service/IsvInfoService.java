/*
 * Loads, for saving, the single ISV code row identified by cluster, tenant and datacenter
 * together.
 */
package kd.bos.mc.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 数据中心的 ISV 产品编码 mc_datasave_isv_entity（envid、tenantid、dcid、value：加密的编码 JSON 数组、updatetime）
 */
public class IsvInfoService {

    private IsvInfoService() {
    }

    /**
     * 集群、租户、数据中心对应的行，没有时为 null
     */
    public static DynamicObject get4Save(long envId, long tenantId, long dcId) {
        // loadSingle returns a modifiable object with all the listed fields, so the caller can
        // change value and updatetime and save it back.
        return BusinessDataServiceHelper.loadSingle("mc_datasave_isv_entity", "id,envid,tenantid,dcid,value,updatetime",
                new QFilter[] {new QFilter("envid", "=", envId), new QFilter("tenantid", "=", tenantId),
                    new QFilter("dcid", "=", dcId)});
    }
}
