/*
 * Answers whether clusters or data centers are upgrading, collects per-data-center upgrade logs,
 * and builds PatchInfo plans. Running state comes from the JSON statuslog of mc_upgrade_status
 * rows. Those rows are matched by cluster alone, or joined to mc_update_dm_log to narrow them to
 * one data center. The blue-green variant first resolves the green cluster through BGUtils. Plans
 * come either from a list of package URLs given to every selected data center, or from kdpkgs.xml
 * listings per patch directory. In the second case each package's dependencies are checked against
 * this batch and against the data center's upgrade log before the package is added.
 */
package kd.bos.mc.upgrade;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.Environment;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.UpdateService;
import kd.bos.mc.xml.seppkg.KdpkgsV2;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class UpgradeUtil {

    /** DM 包升级：每个包的产品为包名（去掉 .zip） */
    private static final String DM_UPGRADE = "cosmic_dm_upgrade";

    private UpgradeUtil() {
    }

    /**
     * 集群是否正在升级：存在该集群（envid）的升级记录 mc_upgrade_status，其状态日志 statuslog 的 stat 为 RUNNING
     */
    public static boolean isUpdating(long envId) {
        return isRunning(new QFilter("envid", "=", envId));
    }

    /**
     * 数据中心是否正在升级：该集群有 RUNNING 的升级记录 mc_upgrade_status，且该记录有此数据中心的
     * mc_update_dm_log 行（updateid 为升级记录 id，datacenterid 为数据中心 id）
     */
    public static boolean isUpdating(long envId, long dcId) {
        QFilter join = QFilter.join("id", "mc_update_dm_log.updateid",
                new QFilter("mc_update_dm_log.datacenterid", "=", dcId));
        // Both filters must match, so only runs of this cluster that have a log row for dcId
        // count.
        return isRunning(join, new QFilter("envid", "=", envId));
    }

    private static boolean isRunning(QFilter... filters) {
        for (DynamicObject run : QueryServiceHelper.query("mc_upgrade_status", "statuslog", filters)) {
            String log = run.getString("statuslog");
            // Rows with an empty statuslog are skipped, and the first RUNNING stat ends the scan.
            if (StringUtils.isNotEmpty(log) && "RUNNING".equals(JSON.parseObject(log).getString("stat"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 升级中某执行单元的各数据中心的升级日志 [{id, datacenterId, scriptName, state, startTime, log}]，按日志的先后；
     * 无此升级或执行单元时为空
     */
    public static JSONArray getEnvUpdateLogs(long updateId, String processCode) {
        JSONArray logs = new JSONArray();
        JSONArray dcs = UpdateService.getDataCenterStatus(updateId, processCode);
        // When the run and unit report no data center, an empty array is returned without querying
        // any logs.
        if (dcs == null || dcs.isEmpty()) {
            return logs;
        }
        List<Long> dcIds = dcs.stream().map(dc -> ((JSONObject) dc).getLong("id")).toList();
        // Log rows belong to the run through excutenumber equal to updateId. They are limited to
        // the data centers reported for the unit and sorted by id.
        for (DynamicObject row : QueryServiceHelper.query("mc_datacenter_update_log", "id,datacenterid,scriptname,state,starttime,log",
                new QFilter[] {new QFilter("excutenumber", "=", updateId), new QFilter("datacenterid", "in", dcIds)}, "id")) {
            // Passing true makes the fastjson object keep insertion order, so each log lists its
            // keys in the order they are put.
            JSONObject log = new JSONObject(true);
            log.put("id", row.getLong("id"));
            log.put("datacenterId", row.getLong("datacenterid"));
            log.put("scriptName", row.getString("scriptname"));
            log.put("state", row.getString("state"));
            log.put("startTime", row.getDate("starttime"));
            log.put("log", row.getString("log"));
            logs.add(log);
        }
        return logs;
    }

    public static PatchInfo getPatchInfo(Long envId, List<String> urls, String version, String dcIds, String typeOrProd) {
        // Delegates with parallel set to false.
        return getPatchInfo(envId, urls, version, dcIds, typeOrProd, false);
    }

    /**
     * 补丁计划：所选数据中心（dcIds 为空时集群中启用的全部数据中心，否则其中属于该集群且启用的）都升级这些包。
     * typeOrProd 为 cosmic_dm_upgrade 时包的产品为包名，否则为 typeOrProd
     */
    public static PatchInfo getPatchInfo(Long envId, List<String> urls, String version, String dcIds, String typeOrProd,
            boolean parallel) {
        PatchInfo patchInfo = new PatchInfo(typeOrProd, version, parallel);
        for (DataCenter dc : DataCenterService.getDataCenters(envId, dcIds, true)) {
            List<PatchInfo.Pkg> pkgs = patchInfo.getPkgs(dc.getCenterId());
            for (String url : urls) {
                // For DM upgrades the product is the URL's base name, so a/b/pkg1.zip gives pkg1.
                // Any other type becomes every package's product. Each data center gets the same
                // packages in the same order.
                pkgs.add(new PatchInfo.Pkg(url, DM_UPGRADE.equals(typeOrProd) ? FilenameUtils.getBaseName(url) : typeOrProd, version));
            }
        }
        return patchInfo;
    }

    /**
     * 分应用补丁计划：每个数据中心升级各补丁目录（补丁仓库中的相对路径）下的包。不忽略依赖时，包依赖的产品须在本次的包中，
     * 或已在该数据中心升级过（mc_update_dm_log）
     */
    public static PatchInfo createSepPatchInfo(Map<String, KdpkgsV2> kdpkgsMap, Environment environment,
            List<DataCenter> dataCenters, boolean ignoreDepend) throws Exception {
        // Holds the products of every package across all patch directories, so a dependency
        // supplied anywhere in this batch is satisfied regardless of order.
        Set<String> products = kdpkgsMap.values().stream().flatMap(k -> k.getKdpkgs().stream())
                .map(KdpkgsV2.Kdpkg::product).collect(Collectors.toSet());
        PatchInfo patchInfo = new PatchInfo("sep", null, false);
        for (DataCenter dc : dataCenters) {
            List<PatchInfo.Pkg> pkgs = patchInfo.getPkgs(dc.getCenterId());
            for (Map.Entry<String, KdpkgsV2> patch : kdpkgsMap.entrySet()) {
                for (KdpkgsV2.Kdpkg pkg : patch.getValue().getKdpkgs()) {
                    // With ignoreDepend the dependency list is replaced by an empty one, which
                    // skips the check entirely.
                    for (String depend : ignoreDepend ? List.<String>of() : pkg.depends()) {
                        // The log is queried only when the batch lacks the product, and the query
                        // repeats for each data center because each has its own history.
                        if (!products.contains(depend) && !QueryServiceHelper.exists("mc_update_dm_log", new QFilter[] {
                            new QFilter("datacenterid", "=", dc.getCenterId()).and(new QFilter("product", "=", depend))})) {
                            // One unmet dependency aborts the whole plan, and no partial plan is
                            // returned.
                            throw new Exception(String.format("数据中心[%s]未升级补丁[%s]依赖的产品[%s]。", dc.getDcName(),
                                    patch.getKey() + pkg.file(), depend));
                        }
                    }
                    // The map key is the patch's relative directory, so dir/ plus pkg.zip gives
                    // the url dir/pkg.zip.
                    pkgs.add(new PatchInfo.Pkg(patch.getKey() + pkg.file(), pkg.product(), pkg.version()));
                }
            }
        }
        return patchInfo;
    }

    /**
     * 灰度升级的执行单元：升级数据中心
     */
    public static Map<String, Object> grayExecuteUnitMap0() {
        Map<String, Object> units = new HashMap<>();
        // A new HashMap is built on each call, so callers can add further units without affecting
        // other callers.
        units.put("mc.upgrade.datacenter", Boolean.TRUE);
        return units;
    }

    /**
     * 灰度升级：补丁中的应用（appIds 逗号分隔）升级到应用组 appGroup
     */
    public static void injectGrayAppGroup(PatchInfo patchInfo, String appGroup, String appIds) {
        patchInfo.setGray(appGroup, appIds);
    }

    /**
     * 蓝绿升级进行中：集群的绿集群（集群本身是绿集群时即其本身）正在升级
     */
    public static boolean isBGUpdating(long envId) {
        // Zero means there is no pair or no green side; in that case the upgrade table is not
        // queried and false is returned.
        long green = BGUtils.isExistGreenCluster(envId);
        return green != 0L && isUpdating(green);
    }

}
