/*
 * Carries the inputs of one upgrade run. Cluster, data-center list, patch path and execute-unit
 * map are fixed at construction. The patch plan can be replaced later. The flags for big-table
 * packs, API origin, restart, gray upgrade, all-app gray, app group, target data centers, type and
 * model are set afterwards through setters, and until then they are false or null.
 */
package kd.bos.mc.upgrade;

import java.util.Map;

/**
 * 一次升级的参数：集群、数据中心（逗号分隔）、补丁路径或补丁计划、执行单元（如 mc.upgrade.datacenter → true）
 */
public class UpgradeParam {

    private final Long envId;
    private final String dcIds;
    private final String patchPath;
    /**
     * Unlike the other constructor values this field is not final, so a plan can be attached or
     * swapped after the parameter is created.
     */
    private PatchInfo patchInfo;
    /**
     * Keys are execute-unit codes; grayExecuteUnitMap0 builds a map holding only
     * mc.upgrade.datacenter.
     */
    private final Map<String, Object> executeUnitMap;
    private boolean bigTablePack;
    private boolean fromApi;
    private boolean restartEnv;
    private boolean grayUpgrade;
    private String appGroup;
    private boolean allAppGray;
    private String upgradeDc;
    private String upgradeType;
    private UpgradeModel upgradeModel;

    /**
     * Either patchPath or patchInfo describes what to install, and the other may be null.
     */
    public UpgradeParam(Long envId, String dcIds, String patchPath, PatchInfo patchInfo, Map<String, Object> executeUnitMap) {
        this.envId = envId;
        this.dcIds = dcIds;
        this.patchPath = patchPath;
        this.patchInfo = patchInfo;
        this.executeUnitMap = executeUnitMap;
    }

    /**
     * 分应用补丁升级的参数
     */
    public static UpgradeParam genSepUpgradeParam(Long envId, String dcIds, PatchInfo patchInfo, Map<String, Object> executeUnitMap) {
        // A split-app run has no single patch path, so its packages come only from patchInfo.
        return new UpgradeParam(envId, dcIds, null, patchInfo, executeUnitMap);
    }

    public Long getEnvId() {
        return envId;
    }

    public String getDcIds() {
        return dcIds;
    }

    public String getPatchPath() {
        return patchPath;
    }

    public PatchInfo getPatchInfo() {
        return patchInfo;
    }

    public void setPatchInfo(PatchInfo patchInfo) {
        this.patchInfo = patchInfo;
    }

    public Map<String, Object> getExecuteUnitMap() {
        return executeUnitMap;
    }

    public boolean isBigTablePack() {
        return bigTablePack;
    }

    public void setBigTablePack(boolean bigTablePack) {
        this.bigTablePack = bigTablePack;
    }

    public boolean isFromApi() {
        return fromApi;
    }

    public void setFromApi(boolean fromApi) {
        this.fromApi = fromApi;
    }

    public boolean isRestartEnv() {
        return restartEnv;
    }

    public void setRestartEnv(boolean restartEnv) {
        this.restartEnv = restartEnv;
    }

    /** 灰度升级：补丁信息中的应用升级到其应用组 */
    public boolean isGrayUpgrade() {
        return grayUpgrade;
    }

    public void setGrayUpgrade(boolean grayUpgrade) {
        this.grayUpgrade = grayUpgrade;
    }

    /** 灰度升级的应用组 */
    public String getAppGroup() {
        return appGroup;
    }

    public void setAppGroup(String appGroup) {
        this.appGroup = appGroup;
    }

    /** 全应用灰度：全部应用升级到该应用组 */
    public boolean isAllAppGray() {
        return allAppGray;
    }

    public void setAllAppGray(boolean allAppGray) {
        this.allAppGray = allAppGray;
    }

    /** 要升级的数据中心 id，逗号分隔 */
    public String getUpgradeDc() {
        return upgradeDc;
    }

    public void setUpgradeDc(String upgradeDc) {
        this.upgradeDc = upgradeDc;
    }

    /** 升级类型（UpgradeType 的编码） */
    public String getUpgradeType() {
        return upgradeType;
    }

    public void setUpgradeType(String upgradeType) {
        this.upgradeType = upgradeType;
    }

    /**
     * Null until setUpgradeModel is called.
     */
    public UpgradeModel getUpgradeModel() {
        return upgradeModel;
    }

    public void setUpgradeModel(UpgradeModel upgradeModel) {
        this.upgradeModel = upgradeModel;
    }
}
