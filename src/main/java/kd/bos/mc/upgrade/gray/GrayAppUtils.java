/*
 * Answers gray-upgrade questions for a cluster: whether gray upgrade is enabled, and which app
 * groups and products are currently graying. Enablement is read from the cluster's configuration
 * entries. Every graying lookup goes through graying, which limits mc_gray_version to the cluster
 * and the graying state, adds one extra filter and orders the rows by id. The static methods take
 * the cluster id as an argument, while getAppGroup uses the id passed to the constructor.
 */
package kd.bos.mc.upgrade.gray;

import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 集群的灰度状态。灰度升级按数据中心和产品记下灰度中的版本 mc_gray_version（envid, dcid, prodnum, appids,
 * appgroup, allappgray, version, updateid, state），完成或取消灰度后 state 不再是 graying
 */
public class GrayAppUtils {

    public static final String GRAY_VERSION = "mc_gray_version";
    public static final String GRAYING = "graying";
    /** 集群配置项（公共配置项编码）：值为 true 时集群可进行灰度升级 */
    public static final String ENABLE_KEY = "mc.gray.upgrade.enable";

    /**
     * matches() checks the whole string, so g00011 passes but g0011, G00011 and g000110 fail.
     */
    private static final Pattern APP_GROUP = Pattern.compile("g\\d{5}");

    private final long envId;

    public GrayAppUtils(long envId) {
        this.envId = envId;
    }

    /**
     * 应用组格式：g 加五位数字，如 g00011
     */
    public static boolean validate(String appGroup) {
        return appGroup != null && APP_GROUP.matcher(appGroup).matches();
    }

    /**
     * 集群的配置项 mc.gray.upgrade.enable 为 true
     */
    public static boolean enableGrayUpgrade(Long envId) {
        DynamicObject env = BusinessDataServiceHelper.loadSingle(envId, "mc_environment_entity");
        if (env != null) {
            for (DynamicObject conf : env.getDynamicObjectCollection("entryentity")) {
                // The first entry whose property number equals the key decides. Any value other
                // than true, ignoring case, gives false.
                if (ENABLE_KEY.equals(conf.getDynamicObject("confproperty").getString("number"))) {
                    return Boolean.parseBoolean(conf.getString("value"));
                }
            }
        }
        return false;
    }

    /**
     * 集群中灰度中的版本，filter 为附加条件
     */
    static DynamicObjectCollection graying(Long envId, QFilter filter) {
        return QueryServiceHelper.query(GRAY_VERSION, "prodnum,appids,appgroup", new QFilter[] {
            new QFilter("envid", "=", envId), new QFilter("state", "=", GRAYING), filter}, "id");
    }

    public static boolean existsAllAppGrayAppGroup(Long envId) {
        return getAllAppGrayAppGroup(envId) != null;
    }

    /**
     * 全应用灰度中的应用组，没有时为 null
     */
    public static String getAllAppGrayAppGroup(Long envId) {
        DynamicObjectCollection rows = graying(envId, new QFilter("allappgray", "=", true));
        return rows.isEmpty() ? null : rows.get(0).getString("appgroup");
    }

    /**
     * 有另一应用组的全应用灰度
     */
    public static boolean existsDiffAllAppGrayAppGroup(Long envId, String appGroup) {
        String allAppGroup = getAllAppGrayAppGroup(envId);
        // Null means no all-app gray is running, so any group is accepted; the group already in
        // all-app gray is accepted as well.
        return allAppGroup != null && !allAppGroup.equals(appGroup);
    }

    /**
     * 有产品在另一应用组下灰度中
     */
    public static boolean existsDiffAppGroupGrayingProd(Long envId, String appGroup) {
        return !graying(envId, new QFilter("appgroup", "!=", appGroup)).isEmpty();
    }

    /**
     * 产品灰度中的应用组，没有时为 null
     */
    public String getAppGroup(String prod) {
        DynamicObjectCollection rows = graying(envId, new QFilter("prodnum", "=", prod));
        return rows.isEmpty() ? null : rows.get(0).getString("appgroup");
    }
}
