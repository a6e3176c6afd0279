/*
 * Publishes all gray strategies of a cluster in one write. doDeploy reads every strategy row of
 * the cluster ordered by id and turns each into an ordered JSON object. It then writes the whole
 * array as a single string to the mc.gray.strategy node under the cluster's common property path.
 */
package kd.bos.mc.upgrade.gray;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.deploy.service.McDeploySender;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 发布集群的灰度策略：集群全部数据中心的策略写入集群 ZooKeeper 的公共配置节点 mc.gray.strategy，
 * 值为 JSON 数组 [{dcId, prodNum, appIds, appGroup, users}]
 */
public class GrayStrategyProcessor {

    public static final String NODE = "mc.gray.strategy";

    private final Long clusterId;

    public GrayStrategyProcessor(Long clusterId) {
        this.clusterId = clusterId;
    }

    public void doDeploy() throws Exception {
        JSONArray strategies = new JSONArray();
        for (DynamicObject row : QueryServiceHelper.query(GrayUserService.STRATEGY, "dcid,prodnum,appids,appgroup,users",
                new QFilter[] {new QFilter("envid", "=", clusterId)}, "id")) {
            JSONObject strategy = new JSONObject(true);
            strategy.put("dcId", row.getString("dcid"));
            strategy.put("prodNum", row.getString("prodnum"));
            strategy.put("appIds", row.getString("appids"));
            strategy.put("appGroup", row.getString("appgroup"));
            String users = row.getString("users");
            // An empty users column becomes an empty list. Otherwise "u1,u2" splits on commas into
            // [u1, u2], without trimming spaces.
            strategy.put("users", StringUtils.isEmpty(users) ? List.of() : Arrays.asList(users.split(",")));
            strategies.add(strategy);
        }
        McDeploySender sender = new McDeploySender(clusterId);
        // shutdown runs in finally, so the sender is released even when setData throws.
        try {
            sender.setData(sender.getCommonPropPath() + NODE, strategies.toJSONString());
        } finally {
            sender.shutdown();
        }
    }
}
