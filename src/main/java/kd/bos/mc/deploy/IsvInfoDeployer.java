/*
 * Publishes each data center's ISV product codes for one cluster. The sender is supplied by the
 * caller and is shut down after doDeploy, even on failure, so it cannot be reused afterwards.
 */
package kd.bos.mc.deploy;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.mc.deploy.service.McDeploySender;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 发布集群各数据中心的 ISV 产品编码（mc_datasave_isv_entity）：节点 {公共配置路径}isvinfo/{数据中心id}，
 * 值为编码的 JSON 数组；发布后关闭连接
 */
public class IsvInfoDeployer {

    private final McDeploySender sender;

    public IsvInfoDeployer(McDeploySender sender) {
        this.sender = sender;
    }

    public void doDeploy() throws Exception {
        try {
            // The cluster id is found from the sender's cluster number, and only rows of that
            // cluster are published.
            Long envId = EnvironmentService.getEnvironmentId(sender.getEnvNum());
            for (DynamicObject row : QueryServiceHelper.query("mc_datasave_isv_entity", "dcid,value",
                    new QFilter[] {new QFilter("envid", "=", envId)})) {
                String value = row.getString("value");
                // For example, a row with dcid 7 is written to "{common path}isvinfo/7". Stored
                // values pass through Encrypters.decode, and an empty value is written as "[]".
                sender.setData(sender.getCommonPropPath() + "isvinfo/" + row.getLong("dcid"),
                        StringUtils.isEmpty(value) ? "[]" : Encrypters.decode(value));
            }
        } finally {
            sender.shutdown();
        }
    }
}
