/*
 * Publishes one cluster's configuration in a single doDeploy. It opens a sender for the cluster id
 * and writes every config row, then every advanced row, under the common property path. It records
 * each written pair for doReport, and always shuts the sender down.
 */
package kd.bos.mc.deploy;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.deploy.service.McDeploySender;

/**
 * 发布集群配置：把集群的配置分录（公共配置项编码 = 值）和高级配置（key = value）写入集群 ZooKeeper 的公共配置路径
 */
public class EnvironmentDeployer {

    private final DynamicObject env;
    /**
     * Ordered JSONObject, so the report lists keys in write order.
     */
    private final JSONObject configs = new JSONObject(true);
    private String path;

    public EnvironmentDeployer(DynamicObject deployInfo) {
        this.env = deployInfo;
    }

    public void doDeploy() throws Exception {
        McDeploySender sender = new McDeploySender(env.getLong("id"));
        try {
            // Read first, because write builds node paths from it.
            path = sender.getCommonPropPath();
            for (DynamicObject conf : env.getDynamicObjectCollection("entryentity")) {
                write(sender, conf.getDynamicObject("confproperty").getString("number"), conf.getString("value"));
            }
            for (DynamicObject conf : env.getDynamicObjectCollection("advanceconfig")) {
                write(sender, conf.getString("advancekey"), conf.getString("advancevalue"));
            }
        } finally {
            sender.shutdown();
        }
    }

    private void write(McDeploySender sender, String key, String value) throws Exception {
        // A null value is written and reported as an empty string. When a key appears in both
        // collections, the advanced row is written later and wins, both in ZooKeeper and in the
        // report.
        sender.setData(path + key, value == null ? "" : value);
        configs.put(key, value == null ? "" : value);
    }

    /**
     * 已发布的内容：path（公共配置路径）与 configs（写入的配置项及值）
     */
    public Object doReport() {
        // Before doDeploy runs, path is null and configs is empty.
        JSONObject report = new JSONObject(true);
        report.put("path", path);
        report.put("configs", configs);
        return report;
    }

}
