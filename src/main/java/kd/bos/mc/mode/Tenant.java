/*
 * Mutable model of a tenant: identity, owning cluster, time zone, languages, license source and
 * related settings. Lists and objects passed to setters are kept by reference. Several fields use
 * 0 or a default constant to mean unset, so readers must check those values before treating them
 * as real ids.
 */
package kd.bos.mc.mode;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.license.LicenseSource;

/**
 * 租户（mc_tenants）
 */
public class Tenant {

    /**
     * Primitive, so an unset id reads as 0.
     */
    private long id;
    private String billNo;
    private String name;
    /** 所属集群（mc_environment_entity，含 id、number） */
    private DynamicObject cluster;
    /** 时区 id（mc_timezone），0 为未设置 */
    private long timeZone;
    private Date createDate;
    private Date modifyDate;
    private String signature;
    /**
     * Starts empty rather than null. setLanguage replaces the list with the one given, which may
     * be null.
     */
    private List<Language> language = new ArrayList<>();
    /** 默认语言 id，0 时第一个语言为默认 */
    private long languageID;
    private String domainName;
    private String prodnstCode;
    /**
     * Defaults to PRIVATE, matching LicenseSource.of for unknown or empty codes, so a tenant built
     * without a source reads as private deployment.
     */
    private LicenseSource licenseSource = LicenseSource.PRIVATE;
    /** 是否参与改进计划 */
    private boolean joinImprovement;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the held object itself, not a copy.
     */
    public DynamicObject getCluster() {
        return cluster;
    }

    public void setCluster(DynamicObject cluster) {
        this.cluster = cluster;
    }

    public long getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(long timeZone) {
        this.timeZone = timeZone;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Date getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public List<Language> getLanguage() {
        return language;
    }

    public void setLanguage(List<Language> language) {
        this.language = language;
    }

    public long getLanguageID() {
        return languageID;
    }

    public void setLanguageID(long languageID) {
        this.languageID = languageID;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public String getProdnstCode() {
        return prodnstCode;
    }

    public void setProdnstCode(String prodnstCode) {
        this.prodnstCode = prodnstCode;
    }

    public LicenseSource getLicenseSource() {
        return licenseSource;
    }

    /**
     * Accepts null, which would replace the PRIVATE default.
     */
    public void setLicenseSource(LicenseSource licenseSource) {
        this.licenseSource = licenseSource;
    }

    public boolean isJoinImprovement() {
        return joinImprovement;
    }

    public void setJoinImprovement(boolean joinImprovement) {
        this.joinImprovement = joinImprovement;
    }
}
