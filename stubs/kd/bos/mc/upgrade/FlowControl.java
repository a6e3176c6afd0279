// Stand-in for the console's upgrade execution engine (the flow that deploys patches and DM packages on a
// cluster's machines and databases). It commands no machine. Each package's outcome comes from the package: an
// http(s) or file URL is fetched, any other path is looked for (ls) under the patch warehouse path on the patch
// warehouse machine (EditMCSelfConf patchWareHouseUrl, patchWareHousePath); one that can be had ends in SUCCESS, one
// that cannot in ERROR with the reason as its log. The console's own data center (self upgrade) rebuilds its data:
// no package to fetch, SUCCESS. Each package's finished task is then handed over HTTP to the upgrade service that
// owns the data center (POST <service url>upgrade/addTask {tenantId, dcId, url, status, logs} -> data {taskId, logId};
// the service url is the cluster's, as the console resolves it for the data center's tenant, or the console's own
// mcserviceurl), which answers the task's status and log later (kd.bos.standin.StandInUpgradeTasks); a task that
// cannot be handed over ends in ERROR with that reason. A tenant's first SUCCESS of each product is recorded in raw
// tables t_mc_upgradefirstrecord and t_mc_tenants. Each upgrade is recorded at once as a finished run in the
// console's entities, as the status and log jobs read them, and the status log is returned:
//   mc_upgrade_status         id (= updateId), envid, createtime, statuslog (JSON text, below)
//   mc_datacenter_update_log  per data center and package: excutenumber (updateId), datacenterid, scriptname (the
//                             package url or path), state (DMStatusEnum name: RUNNING, then the task's SUCCESS or
//                             ERROR), version (remote task id), userid (remote log id), starttime, log (the task's);
//                             the same row in raw table T_MC_UPDATACENTERLOG
//   mc_update_dm_log          per data center and package: updateid, datacenterid, product, version, url
//   mc_gray_version           a successful gray upgrade (with its gray flag): per data center, the product (the plan's type) now
//                             graying: envid, dcid, prodnum, appids, appgroup (the plan's), allappgray, version,
//                             updateid, state graying; it replaces the graying row of that data center and product
// statuslog: {type (default|sep|gray|self), envId, version, fromApi, bigTablePack, restartEnv, parallel, upgradeType,
// upgradeModel, upgradeDc, appGroup (as the param has them, when set), stat
// (UpgradeStatusEnum name: RUNNING while recording, then FAILURE when a package ended in ERROR, else SUCCESS), startTime,
// updateId, endTime, processes: [{code (execute unit, e.g. mc.upgrade.datacenter), stat, datacenters: [{id, stat, dms}]}]}
package kd.bos.mc.upgrade;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mc.Constants;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.upgrade.enums.DMStatusEnum;
import kd.bos.mc.upgrade.enums.UpgradeStatusEnum;
import kd.bos.mc.utils.MserviceApiUtil;
import kd.bos.mc.utils.SCPUtils;
import kd.bos.mc.utils.UploadUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FlowControl {

    private static final FlowControl INSTANCE = new FlowControl();

    public static FlowControl getFlowControl() {
        return INSTANCE;
    }

    public JSONObject defaultUpgrade(UpgradeParam param) {
        return upgrade("default", param);
    }

    public JSONObject sepUpgrade(UpgradeParam param) {
        return upgrade("sep", param);
    }

    public JSONObject grayUpgrade(UpgradeParam param) {
        JSONObject log = upgrade("gray", param);
        PatchInfo plan = param.getPatchInfo();
        boolean graying = param.isGrayUpgrade() && UpgradeStatusEnum.SUCCESS.name().equals(log.getString("stat"));
        for (Long dcId : graying ? plan.getDcPkgs().keySet() : List.<Long>of()) {
            DeleteServiceHelper.delete("mc_gray_version", new QFilter[] {new QFilter("envid", "=", param.getEnvId()),
                new QFilter("dcid", "=", dcId), new QFilter("prodnum", "=", plan.getType()), new QFilter("state", "=", "graying")});
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("mc_gray_version");
            row.set("envid", param.getEnvId());
            row.set("dcid", dcId);
            row.set("prodnum", plan.getType());
            row.set("appids", plan.getAppIds());
            row.set("appgroup", plan.getAppGroup());
            row.set("allappgray", param.isAllAppGray());
            row.set("version", plan.getVersion());
            row.set("updateid", log.getLongValue("updateId"));
            row.set("state", "graying");
            SaveServiceHelper.save(new DynamicObject[] {row});
        }
        return log;
    }

    /** The plan is the param's patch info, else the patch path for the param's data centers (all enabled ones when none). */
    private static JSONObject upgrade(String type, UpgradeParam param) {
        PatchInfo plan = param.getPatchInfo();
        if (plan == null) {
            plan = UpgradeUtil.getPatchInfo(param.getEnvId(), param.getPatchPath() == null ? List.of()
                    : List.of(param.getPatchPath()), null, param.getDcIds(), "patch");
        }
        if (plan.getDcPkgs().isEmpty()) {
            throw new IllegalStateException("集群中没有可升级的数据中心。");
        }
        Map<String, Object> units = param.getExecuteUnitMap();
        List<String> processes = units == null || units.isEmpty() ? List.of("mc.upgrade.datacenter")
                : units.entrySet().stream().filter(e -> Boolean.parseBoolean(String.valueOf(e.getValue())))
                        .map(Map.Entry::getKey).toList();
        JSONObject log = new JSONObject(true);
        log.put("type", type);
        log.put("envId", param.getEnvId());
        log.put("version", plan.getVersion());
        log.put("fromApi", param.isFromApi());
        log.put("bigTablePack", param.isBigTablePack());
        log.put("restartEnv", param.isRestartEnv());
        log.put("parallel", plan.isParallel());
        log.put("upgradeType", param.getUpgradeType());
        log.put("upgradeModel", param.getUpgradeModel());
        log.put("upgradeDc", param.getUpgradeDc());
        log.put("appGroup", param.getAppGroup());
        return record(param.getEnvId(), log, processes, plan);
    }

    /** Records a run of the plan's data centers and packages as finished; answers the status log. */
    public static JSONObject record(long envId, JSONObject log, List<String> processes, PatchInfo plan) {
        Date start = new Date();
        DynamicObject run = BusinessDataServiceHelper.newDynamicObject("mc_upgrade_status");
        run.set("envid", envId);
        run.set("createtime", start);
        log.put("stat", UpgradeStatusEnum.RUNNING.name());
        log.put("startTime", start.getTime());
        run.set("statuslog", log.toJSONString());
        SaveServiceHelper.save(new DynamicObject[] {run});
        long updateId = (Long) run.getPkValue();
        log.put("updateId", updateId);
        JSONArray dcs = new JSONArray();
        plan.getDcPkgs().forEach((dcId, pkgs) -> {
            DynamicObject tenant = QueryServiceHelper.queryOne("mc_datacenter_entity", "tenantid,mc_tenants.billno",
                    new QFilter[] {new QFilter("id", "=", dcId), QFilter.join("tenantid", "mc_tenants.id")});
            String tenantNumber = tenant == null ? null : tenant.getString("mc_tenants.billno");
            String serviceUrl = serviceUrl(dcId);
            boolean failed = false;
            for (PatchInfo.Pkg pkg : pkgs) {
                DynamicObject dcLog = BusinessDataServiceHelper.newDynamicObject("mc_datacenter_update_log");
                dcLog.set("excutenumber", updateId);
                dcLog.set("datacenterid", dcId);
                dcLog.set("scriptname", pkg.url());
                dcLog.set("state", DMStatusEnum.RUNNING.name());
                dcLog.set("starttime", new Date());
                SaveServiceHelper.save(new DynamicObject[] {dcLog});
                String problem = Constants.MC_SELF_DATACENTER_ID.equals(dcId) ? null : unavailable(pkg.url());
                String state = (problem == null ? DMStatusEnum.SUCCESS : DMStatusEnum.ERROR).name();
                String logs = problem == null ? pkg.url() + " 升级完成（升级执行引擎的替身，未操作机器）" : problem;
                JSONObject task = new JSONObject();
                try {
                    JSONObject body = new JSONObject(true);
                    body.put("tenantId", tenantNumber);
                    body.put("dcId", dcId);
                    body.put("url", pkg.url());
                    body.put("status", state);
                    body.put("logs", logs);
                    task = MserviceApiUtil.request("POST", serviceUrl + "upgrade/addTask", body.toJSONString()).getJSONObject("data");
                } catch (Exception e) {
                    state = DMStatusEnum.ERROR.name();
                    logs = String.format("升级任务未能交给升级服务[%s]：%s", serviceUrl, e.getMessage());
                }
                failed |= DMStatusEnum.ERROR.name().equals(state);
                if (tenant != null && DMStatusEnum.SUCCESS.name().equals(state)) {
                    first(tenant.getLong("tenantid"), tenantNumber, pkg);
                }
                dcLog.set("state", state);
                dcLog.set("version", task.getLongValue("taskId"));
                dcLog.set("userid", task.getLongValue("logId"));
                dcLog.set("log", logs);
                DynamicObject dmLog = BusinessDataServiceHelper.newDynamicObject("mc_update_dm_log");
                dmLog.set("updateid", updateId);
                dmLog.set("datacenterid", dcId);
                dmLog.set("product", pkg.product());
                dmLog.set("version", pkg.version());
                dmLog.set("url", pkg.url());
                SaveServiceHelper.save(new DynamicObject[] {dcLog, dmLog});
                DB.update(DBRoute.basedata, "INSERT INTO T_MC_UPDATACENTERLOG (FID, FSCRIPTNAME, FUSERID, FLOG, FDATACENTERID, FVERSION)"
                        + " VALUES (?, ?, ?, ?, ?, ?)", new Object[] {dcLog.getPkValue(), pkg.url(), task.getLongValue("logId"), logs,
                            dcId, task.getLongValue("taskId")});
            }
            JSONObject dc = new JSONObject(true);
            dc.put("id", dcId);
            dc.put("stat", (failed ? UpgradeStatusEnum.FAILURE : UpgradeStatusEnum.SUCCESS).name());
            dc.put("dms", pkgs.size());
            dcs.add(dc);
        });
        String stat = (dcs.stream().anyMatch(dc -> UpgradeStatusEnum.FAILURE.name().equals(((JSONObject) dc).getString("stat")))
                ? UpgradeStatusEnum.FAILURE : UpgradeStatusEnum.SUCCESS).name();
        JSONArray ps = new JSONArray();
        for (String code : processes) {
            JSONObject p = new JSONObject(true);
            p.put("code", code);
            p.put("stat", stat);
            p.put("datacenters", dcs);
            ps.add(p);
        }
        log.put("processes", ps);
        log.put("stat", stat);
        log.put("endTime", System.currentTimeMillis());
        run.set("statuslog", log.toJSONString());
        SaveServiceHelper.save(new DynamicObject[] {run});
        return log;
    }

    /** The upgrade service of the data center: the console's own (mcserviceurl) or its cluster's, ending in "/"; null when none. */
    private static String serviceUrl(long dcId) {
        if (Constants.MC_SELF_DATACENTER_ID.equals(dcId)) {
            String url = UploadUtils.getSelfConf("mcserviceurl").trim();
            return url.isEmpty() ? null : CommonUtils.getUrlPathWithSeparator(url);
        }
        Long cluster = DataCenterService.getCluster(dcId);
        return cluster == null ? null : EnvironmentService.getMserviceUrl(BGUtils.getClusterId4Update(cluster));
    }

    /** Why the package cannot be had, or null: an http(s) or file URL is fetched, a path is looked for on the patch warehouse machine. */
    private static String unavailable(String url) {
        try {
            if (url.matches("(?i)(https?|file):.*")) {
                try (InputStream in = new URL(url).openStream()) {
                    in.transferTo(OutputStream.nullOutputStream());
                }
                return null;
            }
            String path = UploadUtils.getPatchWarehousePath() + url;
            SCPUtils.ShellResult ls = SCPUtils.execShell(UploadUtils.getPatchWarehouseMachine(), "ls -d " + SCPUtils.shellQuote(path));
            return SCPUtils.isResultOk(ls) ? null : String.format("补丁仓库中没有[%s]：%s", path, ls.getStd_err().trim());
        } catch (Exception e) {
            return String.format("无法获取包[%s]：%s", url, e);
        }
    }

    /** Records the tenant's first upgrade of the package's product (and the tenant's number), unless one is there. */
    private static void first(long tenantId, String tenantNumber, PatchInfo.Pkg pkg) {
        DB.update(DBRoute.base, "INSERT INTO t_mc_tenants (fid, fnumber) SELECT ?, ? WHERE NOT EXISTS"
                + " (SELECT 1 FROM t_mc_tenants WHERE fid = ?)", new Object[] {tenantId, tenantNumber, tenantId});
        DB.update(DBRoute.base, "INSERT INTO t_mc_upgradefirstrecord (ftenantid, fproductnumber, fversion, fupdatetime)"
                + " SELECT ?, ?, ?, ? WHERE NOT EXISTS (SELECT 1 FROM t_mc_upgradefirstrecord WHERE ftenantid = ? AND fproductnumber = ?)",
                new Object[] {tenantId, pkg.product(), pkg.version(), new Date(), tenantId, pkg.product()});
    }
}
