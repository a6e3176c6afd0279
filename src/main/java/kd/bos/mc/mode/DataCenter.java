/*
 * Mutable model of a data center with its sub-databases, filled by
 * DataCenterService.getDataCenterById and written back by saveDataCenter.
 */
package kd.bos.mc.mode;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据中心（mc_datacenter_entity）及其分库
 */
public class DataCenter {

    /** 数据中心id，保存前为null */
    private Long centerId;
    /**
     * saveDataCenter writes the tenant id passed to it, not this field.
     */
    private long tenantId;
    private String code;
    private String dcName;
    private String adminPhone;
    /**
     * Stored as a plain boolean, while enable and synchronize are stored through
     * CommonUtils.getBooleanValue.
     */
    private boolean isDefault;
    private boolean enable;
    /** 是否已同步到集群 */
    private boolean synchronize;
    private boolean dbReadOnly;
    private String loginType;
    private long esCluster;
    /**
     * Neither getDataCenterById nor saveDataCenter touches this field, so it is null on loaded
     * instances unless set.
     */
    private YzjCompany yzjCompany;
    /**
     * Starts empty. getDataCenterById appends rows ordered by row id. saveDataCenter replaces all
     * stored rows with this list and sets each entry's dcId.
     */
    private List<DataBase> dataBaseList = new ArrayList<>();

    /**
     * Null marks an unsaved data center: saveDataCenter then creates a new record and writes the
     * new id back here.
     */
    public Long getCenterId() {
        return centerId;
    }

    public void setCenterId(Long centerId) {
        this.centerId = centerId;
    }

    public long getTenantId() {
        return tenantId;
    }

    public void setTenantId(long tenantId) {
        this.tenantId = tenantId;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDcName() {
        return dcName;
    }

    public void setDcName(String dcName) {
        this.dcName = dcName;
    }

    public String getAdminPhone() {
        return adminPhone;
    }

    public void setAdminPhone(String adminPhone) {
        this.adminPhone = adminPhone;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isSynchronize() {
        return synchronize;
    }

    public void setSynchronize(boolean synchronize) {
        this.synchronize = synchronize;
    }

    public boolean isDbReadOnly() {
        return dbReadOnly;
    }

    public void setDbReadOnly(boolean dbReadOnly) {
        this.dbReadOnly = dbReadOnly;
    }

    public String getLoginType() {
        return loginType;
    }

    public void setLoginType(String loginType) {
        this.loginType = loginType;
    }

    public long getEsCluster() {
        return esCluster;
    }

    public void setEsCluster(long esCluster) {
        this.esCluster = esCluster;
    }

    public YzjCompany getYzjCompany() {
        return yzjCompany;
    }

    public void setYzjCompany(YzjCompany yzjCompany) {
        this.yzjCompany = yzjCompany;
    }

    public List<DataBase> getDataBaseList() {
        return dataBaseList;
    }

    public void setDataBaseList(List<DataBase> dataBaseList) {
        this.dataBaseList = dataBaseList;
    }
}
