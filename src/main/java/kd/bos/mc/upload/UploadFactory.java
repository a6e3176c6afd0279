/*
 * Decides where a cluster's uploads go by reading its environment record.
 */
package kd.bos.mc.upload;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 集群的上传目标
 */
public class UploadFactory {

    private UploadFactory() {
    }

    /**
     * 集群的应用仓库没有机器时，仓库地址（url）为 nginx 文件服务器
     */
    public static UploadInfo get(long clusterId) {
        DynamicObject env = QueryServiceHelper.queryOne("mc_environment_entity", "appstoremachine,url",
                new QFilter[] {new QFilter("id", "=", clusterId)});
        // A missing record or an appstoremachine of 0 counts as having no machine; the url is used
        // only when the record exists and has no machine, otherwise UploadInfo gets null.
        boolean noMachine = env == null || env.getLong("appstoremachine") == 0L;
        return new UploadInfo(noMachine && env != null ? env.getString("url") : null);
    }
}
