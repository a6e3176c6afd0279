/*
 * Static lookup of common configuration items by their number.
 */
package kd.bos.mc.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 公共配置项 common_conf_entity
 */
public class CommonConfService {

    private CommonConfService() {
    }

    /**
     * 按编码取公共配置项，不存在时为 null
     */
    public static DynamicObject getByNumber(String number) {
        // Loads only id, number and value, so other fields of the returned object are not
        // populated.
        return BusinessDataServiceHelper.loadSingle("common_conf_entity", "id,number,value",
                new QFilter[] {new QFilter("number", "=", number)});
    }

}
