/*
 * Publishes one work key supplied through setters instead of querying them; both setters should be
 * called before doDeploy.
 */
package kd.bos.mc.deploy;

import kd.bos.mc.deploy.service.McDeploySender;

/**
 * 发布一个工作密钥（接口生成时），节点与值同 KmsKeyDeployer
 */
public class KmsKeyApiDeployer extends KmsKeyDeployer {

    private String dataKeyId;
    private String dataKey;

    public KmsKeyApiDeployer(McDeploySender sender) {
        super(sender);
    }

    public void setDataKeyId(String dataKeyId) {
        this.dataKeyId = dataKeyId;
    }

    public void setDataKey(String dataKey) {
        this.dataKey = dataKey;
    }

    @Override
    public void doDeploy() throws Exception {
        // Unset fields are passed as null. McDeploySender.setData writes a null key as an empty
        // node value.
        deploy(dataKeyId, dataKey);
    }
}
