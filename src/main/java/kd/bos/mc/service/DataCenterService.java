package kd.bos.mc.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 数据中心 mc_datacenter_entity（id, number, name, tenantid, enable, isdefault）
 */
public class DataCenterService {

    private static final String ENTITY = "mc_datacenter_entity";

    private DataCenterService() {
    }

    /**
     * 数据中心，不存在时为 null
     */
    public static DynamicObject getDataCenter(long id) {
        return BusinessDataServiceHelper.loadSingle(id, ENTITY);
    }

    /**
     * 数据中心的基本信息（id, number, name, enable），按 id 排序
     */
    public static DynamicObjectCollection getBaseInfo(QFilter[] filters) {
        return QueryServiceHelper.query(ENTITY, "id,number,name,enable", filters, "id");
    }
}
