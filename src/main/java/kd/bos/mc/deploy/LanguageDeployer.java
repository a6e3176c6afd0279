/*
 * Publishes a tenant's language list to its cluster's common config path. It opens a sender,
 * writes one node and always shuts the sender down.
 */
package kd.bos.mc.deploy;

import java.util.stream.Collectors;

import kd.bos.mc.deploy.service.McDeploySender;
import kd.bos.mc.mode.Language;
import kd.bos.mc.mode.Tenant;

/**
 * 将租户的语言发布到所属集群的注册中心：配置项 mc.tenant.&lt;租户编码&gt;.language，值为语言编码（逗号分隔）
 */
public class LanguageDeployer {

    /**
     * The first %s is the common path, which already ends with "/". For example, "/kd/c1/" and
     * tenant "t1" give "/kd/c1/mc.tenant.t1.language".
     */
    private static final String LANGUAGE_KEY = "%smc.tenant.%s.language";

    private final Tenant tenant;

    public LanguageDeployer(Tenant tenant) {
        this.tenant = tenant;
    }

    /**
     * 发布；写入失败时抛出 IllegalStateException
     */
    public void push() {
        McDeploySender sender = new McDeploySender(tenant.getCluster().getLong("id"));
        try {
            // Codes are joined in list order; an empty list writes an empty string.
            String languages = tenant.getLanguage().stream().map(Language::getNumber).collect(Collectors.joining(","));
            sender.setData(String.format(LANGUAGE_KEY, sender.getCommonPropPath(), tenant.getBillNo()), languages);
        } catch (Exception e) {
            // Checked ZooKeeper and connection failures surface unchecked, since push declares no
            // exceptions.
            throw new IllegalStateException(e.getMessage(), e);
        } finally {
            sender.shutdown();
        }
    }
}
