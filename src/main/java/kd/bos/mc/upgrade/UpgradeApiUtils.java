/*
 * Fetches an upgrade task's status and logs by GET from an upgrade service's upgrade/getTaskStatus
 * endpoint. The short overload resolves the console's own service URL from its mcserviceurl
 * setting and makes it end with a separator. It then delegates to the full overload with no tenant
 * and no token, which is what the full overload expects when there is no tenant.
 */
package kd.bos.mc.upgrade;

import static kd.bos.mc.utils.MserviceApiUtil.encode;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.utils.MserviceApiUtil;
import kd.bos.mc.utils.UploadUtils;
import kd.bos.util.StringUtils;

/**
 * 升级任务的状态与日志，由执行任务的升级服务应答：集群的升级服务，或控制台自身（服务地址为自身配置 mcserviceurl）
 */
public class UpgradeApiUtils {

    static final String TASK_STATUS = "upgrade/getTaskStatus";

    private UpgradeApiUtils() {
    }

    /**
     * 控制台自身数据中心的升级任务的状态与日志
     */
    public static JSONObject getUpgradeStatus(String type, String taskId, String logId) throws IOException {
        String url = UploadUtils.getSelfConf("mcserviceurl");
        if (StringUtils.isEmpty(url)) {
            throw new IOException("未配置控制台自身的服务地址（mcserviceurl）。");
        }
        return getUpgradeStatus(type, CommonUtils.getUrlPathWithSeparator(url.trim()), null, taskId, logId, null);
    }

    /**
     * 集群上升级任务的状态与日志 {status（"-1" 为异常结束）, logs}；失败时抛出 IOException
     */
    public static JSONObject getUpgradeStatus(String type, String mserviceUrl, String accessToken, String taskId,
            String logId, String tenantNumber) throws IOException {
        String url = mserviceUrl + TASK_STATUS + "?type=" + encode(type) + "&taskId=" + encode(taskId) + "&logId=" + encode(logId);
        // accessToken is sent only together with a tenant number; without a tenant it is ignored.
        if (tenantNumber != null) {
            url += "&tenantId=" + encode(tenantNumber) + "&access_token=" + encode(accessToken);
        }
        // Only the data member of the response body is returned.
        return MserviceApiUtil.request("GET", url, null).getJSONObject("data");
    }
}
