/*
 * Publishes a cluster's enabled work keys to its ZooKeeper common path. It first collects the
 * master keys bound to the cluster, then writes each enabled work key under them through deploy.
 * This class never shuts the sender down; that is left to the caller.
 */
package kd.bos.mc.deploy;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.deploy.service.McDeploySender;
import kd.bos.mc.kms.save.KmsDataKeySaveService;
import kd.bos.mc.service.KmsService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 发布密钥：集群主密钥下启用的工作密钥写入集群 ZooKeeper 的公共配置路径，
 * 节点 kms.datakey.{工作密钥 id}，值为发布形式（KmsDataKeySaveService.getEncrypted）的密钥
 */
public class KmsKeyDeployer {

    private static final String NODE = "kms.datakey.";

    private final McDeploySender sender;

    public KmsKeyDeployer(McDeploySender sender) {
        this.sender = sender;
    }

    public McDeploySender getSender() {
        return sender;
    }

    public void doDeploy() throws Exception {
        // The ids of this cluster's master keys feed the "in" filter on the work keys' cmk field.
        QFilter cmk = new QFilter("cmk", "in", QueryServiceHelper.query("mc_kms_entity", "id",
                new QFilter[] {new QFilter("cluster", "=", sender.getEnvId())}).stream().map(r -> r.getLong("id")).toArray());
        for (DynamicObject dataKey : QueryServiceHelper.query("mc_kms_data_key", "id,dcid,encryptdatakey",
                new QFilter[] {cmk, new QFilter("enable", "=", "1")})) {
            // Each key's value comes from getEncrypted, using the private key of the key's own
            // data center.
            deploy(dataKey.getString("id"),
                    KmsDataKeySaveService.getEncrypted(dataKey, KmsService.getPrivateKey(dataKey.getLong("dcid"))));
        }
    }

    /**
     * Subclasses reuse this hook. For example, id 123 goes to "{common path}kms.datakey.123".
     */
    protected void deploy(String dataKeyId, String dataKey) throws Exception {
        sender.setData(sender.getCommonPropPath() + NODE + dataKeyId, dataKey);
    }
}
