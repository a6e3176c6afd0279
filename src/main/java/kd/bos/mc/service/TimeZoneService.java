package kd.bos.mc.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 时区 mc_timezone（id, number, name）
 */
public class TimeZoneService {

    private TimeZoneService() {
    }

    /**
     * 按 id 取时区，不存在时为 null
     */
    public static DynamicObject getTimeZoneDynamic(Long id) {
        return BusinessDataServiceHelper.loadSingle(id, "mc_timezone");
    }
}
