/*
 * Reads the versions of a cluster that are still in the GRAYING state, for callers that need to
 * know which products and apps are being grayed.
 */
package kd.bos.mc.upgrade.gray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 灰度中的版本（见 GrayAppUtils）
 */
public class GrayVersionService {

    private GrayVersionService() {
    }

    /**
     * 集群中（accountId 不为空时该数据中心的）灰度中的版本：prodnum、appids（逗号分隔）、appgroup
     */
    public static DynamicObject[] loadGrayCapableData(Long envId, String accountId) {
        // Only prodnum, appids and appgroup are loaded, sorted by id; the third filter is null
        // when accountId is empty and otherwise compares dcid with that text.
        return BusinessDataServiceHelper.load(GrayAppUtils.GRAY_VERSION, "prodnum,appids,appgroup", new QFilter[] {
            new QFilter("envid", "=", envId), new QFilter("state", "=", GrayAppUtils.GRAYING),
            StringUtils.isEmpty(accountId) ? null : new QFilter("dcid", "=", accountId)}, "id");
    }
}
