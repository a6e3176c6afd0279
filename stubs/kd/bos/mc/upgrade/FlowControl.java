// Stand-in for the console's upgrade execution engine (the flow that deploys patches and DM packages on a
// cluster's machines and databases). It commands no machine: each package becomes a task of the stand-in cluster's
// upgrade service (kd.bos.standin.StandInUpgradeTasks, which gives its outcome), and each upgrade is recorded at once
// as a finished run in the console's entities, as the status and log jobs read them, and the status log is returned:
//   mc_upgrade_status         id (= updateId), envid, createtime, statuslog (JSON text, below)
//   mc_datacenter_update_log  per data center and package: excutenumber (updateId), datacenterid, scriptname (the
//                             package url or path), state (DMStatusEnum name: RUNNING, then the task's SUCCESS, WARN
//                             or ERROR), version (remote task id), userid (remote log id), starttime, log (the task's);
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

import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mc.upgrade.enums.DMStatusEnum;
import kd.bos.mc.upgrade.enums.UpgradeStatusEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.StandInUpgradeTasks;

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
            DynamicObject tenant = QueryServiceHelper.queryOne("mc_datacenter_entity", "mc_tenants.billno",
                    new QFilter[] {new QFilter("id", "=", dcId), QFilter.join("tenantid", "mc_tenants.id")});
            boolean failed = false;
            for (PatchInfo.Pkg pkg : pkgs) {
                DynamicObject dcLog = BusinessDataServiceHelper.newDynamicObject("mc_datacenter_update_log");
                dcLog.set("excutenumber", updateId);
                dcLog.set("datacenterid", dcId);
                dcLog.set("scriptname", pkg.url());
                dcLog.set("state", DMStatusEnum.RUNNING.name());
                dcLog.set("starttime", new Date());
                SaveServiceHelper.save(new DynamicObject[] {dcLog});
                StandInUpgradeTasks.Task task = StandInUpgradeTasks.run(tenant == null ? null : tenant.getString("mc_tenants.billno"),
                        dcId, pkg.url());
                String state = "-1".equals(task.status()) ? DMStatusEnum.ERROR.name() : task.status();
                failed |= DMStatusEnum.ERROR.name().equals(state);
                dcLog.set("state", state);
                dcLog.set("version", task.id());
                dcLog.set("userid", task.logId());
                dcLog.set("log", task.logs());
                DynamicObject dmLog = BusinessDataServiceHelper.newDynamicObject("mc_update_dm_log");
                dmLog.set("updateid", updateId);
                dmLog.set("datacenterid", dcId);
                dmLog.set("product", pkg.product());
                dmLog.set("version", pkg.version());
                dmLog.set("url", pkg.url());
                SaveServiceHelper.save(new DynamicObject[] {dcLog, dmLog});
                DB.update(DBRoute.basedata, "INSERT INTO T_MC_UPDATACENTERLOG (FID, FSCRIPTNAME, FUSERID, FLOG, FDATACENTERID, FVERSION)"
                        + " VALUES (?, ?, ?, ?, ?, ?)", new Object[] {dcLog.getPkValue(), pkg.url(), task.logId(), task.logs(), dcId, task.id()});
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
}
