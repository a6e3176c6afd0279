package kd.bos.mc.utils;

import java.security.SecureRandom;
import java.util.Date;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class Tools {

    private static final SecureRandom RANDOM = new SecureRandom();

    private Tools() {
    }

    /**
     * 记录操作日志（实体 mc_operation_log）。日志在独立事务中保存，调用方回滚时仍然保留。
     *
     * @param entityName 操作的实体
     * @param operationName 操作名称
     * @param message 操作描述
     */
    public static void addLog(String entityName, String operationName, String message) {
        addLog(entityName, operationName, message, 0L);
    }

    /**
     * 记录操作日志，同上；objectId 为所操作数据的 id（0 为无）
     */
    public static void addLog(String entityName, String operationName, String message, long objectId) {
        RequestContext rc = RequestContext.get();
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("mc_operation_log");
        log.set("entitynumber", entityName);
        log.set("operation", operationName);
        log.set("description", message);
        log.set("userid", rc.getCurrUserId());
        log.set("clientip", rc.getLoginIP());
        log.set("createtime", new Date());
        log.set("objectid", objectId);
        try (TXHandle tx = TX.requiresNew()) {
            SaveServiceHelper.save(new DynamicObject[] {log});
        }
    }

    /**
     * 值是否完全匹配正则
     */
    public static boolean validateValue(String value, String regex) {
        return value != null && Pattern.matches(regex, value);
    }

    /**
     * 指定位数的随机数字串（可有前导0）
     */
    public static String getRandom4(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(RANDOM.nextInt(10));
        }
        return sb.toString();
    }

}
