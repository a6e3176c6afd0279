/*
 * Models one service-degradation item for a form. Identity fields are fixed at construction and
 * descriptive fields are set afterwards. Identity is formId, key, methodName and args; equals and
 * hashCode use exactly these four, so items can be deduplicated in hash-based collections. The
 * remaining fields are wrappers or strings that stay null when not set.
 */
package kd.bos.mc.mode;

import java.util.List;
import java.util.Objects;

/**
 * 一个表单的服务降级项：同一表单、同一功能（key、methodName、args）为同一项；
 * 以 JSON 存于集群 ZooKeeper，也作为接口的返回数据
 */
public class ServiceForbiddenInfo {

    private long id;
    private String formId;
    private String appName;
    private String formName;
    private String key;
    private String methodName;
    /**
     * Compared with List.equals, so order matters: ["a","b"] and ["b","a"] make different items,
     * while two null lists match.
     */
    private List args;
    /** 入口方式，见 ServiceForbiddenEntity.EntryMethodEnum */
    private Integer entryMethod;
    /** 表单类型，见 ServiceForbiddenEntity.FormTypeEnum */
    private Integer type;
    private String functionName;
    private Boolean enable;
    /** 生效、失效时间 yyyy-MM-dd HH:mm:ss */
    private String startTime;
    private String endTime;
    private String notes;

    /** 读取 JSON 时用 */
    private ServiceForbiddenInfo() {
    }

    /**
     * The identity fields have no setters. An item's hashCode therefore changes only if the args
     * list itself is modified while the item sits in a set.
     */
    public ServiceForbiddenInfo(String formId, String key, String methodName, List args) {
        this.formId = formId;
        this.key = key;
        this.methodName = methodName;
        this.args = args;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getFormId() {
        return formId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public String getKey() {
        return key;
    }

    public String getMethodName() {
        return methodName;
    }

    public List getArgs() {
        return args;
    }

    public Integer getEntryMethod() {
        return entryMethod;
    }

    public void setEntryMethod(Integer entryMethod) {
        this.entryMethod = entryMethod;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getFunctionName() {
        return functionName;
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    public Boolean getEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    /**
     * 表单、key、methodName、args 相同即为同一项（不比较 id、时间、启用与备注）
     */
    @Override
    public boolean equals(Object o) {
        // Also rejects null, since instanceof is false for null.
        if (!(o instanceof ServiceForbiddenInfo)) {
            return false;
        }
        ServiceForbiddenInfo other = (ServiceForbiddenInfo) o;
        // For example, two items with the same form, key, method and args but different enable or
        // times compare equal. A HashSet keeps only the first one added.
        return Objects.equals(formId, other.formId) && Objects.equals(key, other.key)
                && Objects.equals(methodName, other.methodName) && Objects.equals(args, other.args);
    }

    @Override
    public int hashCode() {
        // Built from the same four fields as equals, so equal items always share a hash.
        return Objects.hash(formId, key, methodName, args);
    }
}
