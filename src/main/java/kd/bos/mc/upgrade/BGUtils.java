/*
 * Manages the blue-green pairing of clusters stored on mc_environment_entity rows. Every read goes
 * through env, which fetches only id, number, greencluster and bgcluster. isPaired treats a
 * missing row, or a bgcluster of 0, as unpaired. isExistGreenCluster works out which side of a
 * pair currently holds the green role, and getClusterId4Update, checkDcBSettings and the upgrade
 * checks build on it. checkDcBSettings calls checkBGSettings first, so data centers are only
 * compared once the pairing is mutual and has one blue and one green side. execBGClusterToggle
 * loads both rows in full and saves them together to swap roles.
 */
package kd.bos.mc.upgrade;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 蓝绿部署：两个集群配对，在控制台的集群数据中 bgcluster 为对方的 id，greencluster 为真的是绿集群（升级在绿集群上进行）
 */
public class BGUtils {

    private BGUtils() {
    }

    /**
     * 接收升级的集群：未配置蓝绿部署时即集群本身，否则为其绿集群
     */
    public static long getClusterId4Update(long clusterId) {
        long green = isExistGreenCluster(clusterId);
        // A zero result means no green side was found, so the cluster upgrades itself. For
        // example, cluster 10 paired with green cluster 20 returns 20, while an unpaired cluster
        // 10 returns 10.
        return green == 0L ? clusterId : green;
    }

    private static final String ENV = "mc_environment_entity";

    /**
     * 集群的蓝绿字段：greencluster（当前是绿集群）、bgcluster（与之配对的集群 id，0 为未配对），不存在时为 null
     */
    private static DynamicObject env(long envId) {
        return QueryServiceHelper.queryOne(ENV, "id,number,greencluster,bgcluster", new QFilter[] {new QFilter("id", "=", envId)});
    }

    /**
     * 集群已与另一集群配对为蓝绿部署
     */
    public static boolean isBGDeploy(long envId) {
        return isPaired(env(envId));
    }

    private static boolean isPaired(DynamicObject env) {
        return env != null && env.getLong("bgcluster") != 0L;
    }

    /**
     * 集群当前是蓝绿部署中的绿集群
     */
    public static boolean isCurrentGreen(Long envId) {
        DynamicObject env = env(envId);
        // Pairing is tested first, so a missing row short-circuits before getBoolean. An unpaired
        // row is not reported green even if its flag is set.
        return isPaired(env) && env.getBoolean("greencluster");
    }

    /**
     * 蓝集群 id：green 为真时 envId 是绿集群，蓝集群是与之配对的集群，否则就是 envId
     */
    public static Long getBlueClusterId(Long envId, boolean green) {
        return green ? env(envId).getLong("bgcluster") : envId;
    }

    /**
     * 蓝绿部署中的绿集群（集群本身或与之配对的集群）id，没有时为 0
     */
    public static long isExistGreenCluster(long envId) {
        DynamicObject env = env(envId);
        if (!isPaired(env)) {
            return 0L;
        }
        if (env.getBoolean("greencluster")) {
            return envId;
        }
        long partner = env.getLong("bgcluster");
        // When this cluster is blue, the partner's own row is read. A partner that is missing,
        // unpaired or not flagged green yields 0.
        return isCurrentGreen(partner) ? partner : 0L;
    }

    /**
     * 蓝绿配对的问题，没有时为空串：配对的集群须存在并与该集群互相配对，且两者一蓝一绿
     */
    public static String checkBGSettings(long envId) {
        DynamicObject env = env(envId);
        DynamicObject partner = env == null ? null : env(env.getLong("bgcluster"));
        // The pairing must point both ways, meaning the partner's bgcluster equals envId. A
        // missing cluster row or missing partner also ends here.
        if (partner == null || partner.getLong("bgcluster") != envId) {
            return ResManager.loadKDString("蓝绿配对的集群不存在或未与该集群配对。", "BGUtils_0", "bos-mc-webapi");
        }
        if (env.getBoolean("greencluster") == partner.getBoolean("greencluster")) {
            return String.format(ResManager.loadKDString("集群%1$s与%2$s须一个为蓝集群、一个为绿集群。", "BGUtils_1", "bos-mc-webapi"),
                    env.getString("number"), partner.getString("number"));
        }
        return "";
    }

    /**
     * 蓝绿配对及数据中心的问题，没有时为空串：配对须无问题，绿集群启用的数据中心数须与蓝集群相同
     */
    public static String checkDcBSettings(long envId) {
        String msg = checkBGSettings(envId);
        if (!msg.isEmpty()) {
            return msg;
        }
        long green = isExistGreenCluster(envId);
        // Once checkBGSettings has passed, one side of the pair is green, so green is found and
        // getBlueClusterId(green, true) returns its partner. Only the counts of enabled data
        // centers are compared, not their ids.
        if (EnvironmentService.getEnableDcIds(green).size() != EnvironmentService.getEnableDcIds(getBlueClusterId(green, true)).size()) {
            return ResManager.loadKDString("绿集群启用的数据中心与蓝集群不一致。", "BGUtils_2", "bos-mc-webapi");
        }
        return "";
    }

    /**
     * 交换蓝绿角色：绿集群成为蓝集群，与之配对的蓝集群成为绿集群
     */
    public static void execBGClusterToggle(long envId) {
        DynamicObject env = BusinessDataServiceHelper.loadSingle(envId, ENV);
        DynamicObject partner = BusinessDataServiceHelper.loadSingle(env.getLong("bgcluster"), ENV);
        boolean green = env.getBoolean("greencluster");
        // Both rows take values derived from env's old flag. After the save they are therefore
        // opposite, whatever the partner held before.
        env.set("greencluster", !green);
        partner.set("greencluster", green);
        SaveServiceHelper.save(new DynamicObject[] {env, partner});
    }
}

