package kd.bos.mc.utils;

import java.util.Date;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.mc.mode.Machine;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class Tools {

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
        RequestContext rc = RequestContext.get();
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("mc_operation_log");
        log.set("entitynumber", entityName);
        log.set("operation", operationName);
        log.set("description", message);
        log.set("userid", rc.getCurrUserId());
        log.set("clientip", rc.getLoginIP());
        log.set("createtime", new Date());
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
     * 路径段加上结尾的 "/"（已以 "/" 或 "\\" 结尾时不变），null 为 ""
     */
    public static String getPathString(String path) {
        if (path == null || path.isEmpty()) {
            return "";
        }
        return path.endsWith("/") || path.endsWith("\\") ? path : path + "/";
    }

    /**
     * 是否本机的 Windows 路径（可带 file:// 前缀）：盘符路径或共享目录
     */
    public static boolean isWindowsLoaclPath(String path) {
        String p = path.startsWith("file://") ? path.substring(7) : path;
        return p.matches("[A-Za-z]:[\\\\/].*|\\\\\\\\.*");
    }

    /**
     * 在机器上创建目录（含上级目录），已存在时不变
     */
    public static void createRemoteDirIfNotExist(Machine machine, String dir) throws Exception {
        new JschUtils(machine).exec("mkdir -p '" + dir + "'");
    }

    /**
     * 把本地目录的内容上传到机器的目录
     */
    public static void uploadLocalPath2RemoteDirectory(Machine machine, String localDir, String remoteDir) throws Exception {
        new JschUtils(machine).upload(localDir, remoteDir);
    }

}
