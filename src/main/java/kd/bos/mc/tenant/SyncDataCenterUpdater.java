/*
 * Publishes one data center's info into its cluster's configuration. It finds the cluster and the
 * tenant number, opens a McDeploySender for the cluster, and reads the tenant's data-center list
 * under the common property path. It then swaps in fresh info for this data center and writes the
 * list back; the sender is shut down whether or not the update succeeds.
 */
package kd.bos.mc.tenant;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.cache.DeployCacheManager;
import kd.bos.mc.deploy.service.McDeploySender;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.utils.WelkinLoginUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 把数据中心同步到其集群：写入集群配置中心的租户数据中心列表 {公共配置路径}mc.tenant.{租户编码}.data
 * （JSON 数组，同一 datacenterid 的条目被替换）。云之家企业一侧是外部登录服务，不在本控制台中：没有企业时不向其发送
 */
public class SyncDataCenterUpdater {

    private SyncDataCenterUpdater() {
    }

    /**
     * @param syncYzj 是否同步云之家企业
     * @param isSynchronize 数据中心是否已同步过
     */
    public static void synchronizeDataCenter(DataCenter dataCenter, boolean syncYzj, boolean isSynchronize) throws Exception {
        long dcId = dataCenter.getCenterId();
        Long clusterId = DataCenterService.getCluster(dcId);
        // When the data center has no cluster, the method fails before any cache clearing or
        // remote call.
        if (clusterId == null) {
            throw new Exception(String.format(ResManager.loadKDString("无法获取数据中心[%s]所属集群。", "SyncDataCenterUpdater_0", "bos-mc-webapi"), dcId));
        }
        DynamicObject tenant = QueryServiceHelper.queryOne("mc_tenants", "billno",
                new QFilter[]{new QFilter("id", "=", dataCenter.getTenantId())});
        DeployCacheManager.clearCache();
        McDeploySender sender = new McDeploySender(clusterId);
        try {
            String key = sender.getCommonPropPath() + "mc.tenant." + tenant.getString("billno") + ".data";
            JSONObject info = WelkinLoginUtil.fetchDataCenterInfo(DataCenterService.getDataCenter(dcId), sender.getEnvNum());
            String data = sender.getData(key);
            // An absent or empty value starts a new list.
            JSONArray list = StringUtils.isEmpty(data) ? new JSONArray() : JSON.parseArray(data);
            // Ids are compared as strings, so entries with datacenterid 12 or "12" both match dcId
            // 12. The fresh entry is then appended, which moves this data center to the end of the
            // list.
            list.removeIf(o -> String.valueOf(dcId).equals(((JSONObject) o).getString("datacenterid")));
            list.add(info);
            sender.setData(key, list.toJSONString());
        } finally {
            // Runs even when fetching or writing fails.
            sender.shutdown();
        }
    }
}
