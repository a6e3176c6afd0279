package kd.bos.mc.utils;

import java.util.Date;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 通用工具
 */
public class Tools {

    private Tools() {
    }

    /**
     * 记录操作日志（mc_operation_log）：实体、操作、描述、操作人、IP、时间
     */
    public static void addLog(String entityNumber, String opName, String opDesc) {
        RequestContext rc = RequestContext.get();
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("mc_operation_log");
        log.set("entity", entityNumber);
        log.set("opname", opName);
        log.set("opdesc", opDesc);
        log.set("userid", rc.getCurrUserId());
        log.set("ip", rc.getLoginIP());
        log.set("time", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    /**
     * 值是否完全匹配正则
     */
    public static boolean validateValue(String value, String regex) {
        return value != null && Pattern.matches(regex, value);
    }
}
