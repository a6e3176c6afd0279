/*
 * Holds a patch plan keyed by data center. It is filled through getPkgs, which creates a data
 * center's list on first access and returns the live list, so callers add packages to it directly.
 * getDcsDmCount reports package counts under string keys and leaves out data centers whose list
 * stayed empty. setGray attaches the target app group and apps for a gray upgrade.
 */
package kd.bos.mc.upgrade;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 补丁计划：每个数据中心要升级的包（地址、产品、版本）
 */
public class PatchInfo {

    /** 一个包：url 为 DM 包地址或补丁仓库中的相对路径 */
    public record Pkg(String url, String product, String version) {
    }

    private final String type;
    private final String version;
    private final boolean parallel;
    /**
     * LinkedHashMap keeps data centers in the order they were first requested, and both getDcPkgs
     * and getDcsDmCount expose that order.
     */
    private final Map<Long, List<Pkg>> dcPkgs = new LinkedHashMap<>();
    private String appGroup;
    private String appIds;

    public PatchInfo(String type, String version, boolean parallel) {
        this.type = type;
        this.version = version;
        this.parallel = parallel;
    }

    /** 数据中心的包；第一次取时把数据中心加入计划 */
    public List<Pkg> getPkgs(long dcId) {
        return dcPkgs.computeIfAbsent(dcId, k -> new ArrayList<>());
    }

    /** 升级类型：cosmic_dm_upgrade、产品编码、sep 或 patch */
    public String getType() {
        return type;
    }

    public String getVersion() {
        return version;
    }

    public boolean isParallel() {
        return parallel;
    }

    /** 数据中心 id → 包，按加入顺序 */
    public Map<Long, List<Pkg>> getDcPkgs() {
        return dcPkgs;
    }

    /** 数据中心 id → 其包数，只含有包的数据中心 */
    public Map<String, Integer> getDcsDmCount() {
        Map<String, Integer> counts = new LinkedHashMap<>();
        dcPkgs.forEach((dcId, pkgs) -> {
            // A data center touched by getPkgs but given no package is skipped here, though it
            // still appears in getDcPkgs.
            if (!pkgs.isEmpty()) {
                counts.put(String.valueOf(dcId), pkgs.size());
            }
        });
        return counts;
    }

    /** 灰度升级：包中应用（appIds 逗号分隔）升级到的应用组 */
    public void setGray(String appGroup, String appIds) {
        this.appGroup = appGroup;
        this.appIds = appIds;
    }

    public String getAppGroup() {
        return appGroup;
    }

    public String getAppIds() {
        return appIds;
    }
}
