// Stand-in for the console's self upgrade (it rebuilds the console's own data): it commands nothing and records
// the run as finished, in the form of the upgrade engine stand-in (FlowControl): an mc_upgrade_status row of
// cluster 0 with statuslog type "self" and process "mc.selfupgrade", and one task "selfupgrade/rebuilddata" on the
// console's own data center (Constants.MC_SELF_DATACENTER_ID), handed to the console's own upgrade service at its
// mcserviceurl.
package kd.bos.mc.core.selfupgrade;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.mc.Constants;
import kd.bos.mc.upgrade.FlowControl;
import kd.bos.mc.upgrade.PatchInfo;

public class SelfUpgradeController {

    private SelfUpgradeController() {
    }

    /** Starts the self upgrade; answers its updateId. */
    public static long startUpgrade(Map<String, Object> params) {
        JSONObject log = new JSONObject(true);
        log.put("type", "self");
        log.putAll(params);
        PatchInfo plan = new PatchInfo("self", null, false);
        plan.getPkgs(Constants.MC_SELF_DATACENTER_ID).add(new PatchInfo.Pkg("selfupgrade/rebuilddata", "mc", null));
        return FlowControl.record(0L, log, List.of("mc.selfupgrade"), plan).getLongValue("updateId");
    }
}
