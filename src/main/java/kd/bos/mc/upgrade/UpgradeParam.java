package kd.bos.mc.upgrade;

import java.util.Map;

/**
 * 一次升级的参数：集群、数据中心（逗号分隔）、补丁路径或补丁计划、执行单元（如 mc.upgrade.datacenter → true）
 */
public class UpgradeParam {

    private final Long envId;
    private final String dcIds;
    private final String patchPath;
    private PatchInfo patchInfo;
    private final Map<String, Object> executeUnitMap;
    private boolean bigTablePack;
    private boolean fromApi;
    private boolean restartEnv;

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
}
