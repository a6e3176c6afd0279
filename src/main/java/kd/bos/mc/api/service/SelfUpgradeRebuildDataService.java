/*
 * Starts a self-upgrade with empty parameters and returns, as a JSON string, a URL for viewing
 * that upgrade's logs. The URL is the domain context URL plus the query selfUpdateLogs=true and
 * the update id returned by the controller. An operation log naming the update id is written
 * before the success result is returned.
 */
package kd.bos.mc.api.service;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.common.utils.SystemParam;
import kd.bos.mc.core.selfupgrade.SelfUpgradeController;
import kd.bos.mc.utils.Tools;

/**
 * <b>触发自升级处理，返回查看升级日志的地址。</b>
 * <p>
 *   <b>传参格式</b> : 无<br/>
 * </p>
 * <p>
 *   <b>返回值</b> : {<br/>
 *                   "url" : "http://IP:[PORT]?selfUpdateLogs=true&updateId=280364972153925632",<br/>
 *                    }
 *   </p>
 */
@McApiAuth(type = 5)
public class SelfUpgradeRebuildDataService extends McApiService {

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }

        // Started with an empty parameter map; the returned id is what links the log URL to this
        // run.
        long updateId = SelfUpgradeController.startUpgrade(new HashMap<>());
        Map<String, String> urlMap = new HashMap<>();
        String url = SystemParam.getDomainContextUrl() + "?selfUpdateLogs=true&updateId=" + updateId;
        urlMap.put("url", url);
        Tools.addLog("mc_selfconf_entity",
            ResManager.loadKDString("\u8c03\u7528\u81ea\u5347\u7ea7\u63a5\u53e3", "SelfUpgradeRebuildDataService_0", "bos-mc-webapi", new Object[0]),
            String.format(
                ResManager.loadKDString("\u89e6\u53d1\u81ea\u5347\u7ea7\u6210\u529f\uff0c\u5347\u7ea7ID\u4e3a%s", "SelfUpgradeRebuildDataService_1", "bos-mc-webapi", new Object[0]),
                updateId));
        // The data part is the serialized map, i.e. a JSON object with the single key "url".
        return success(
            ResManager.loadKDString("\u89e6\u53d1\u81ea\u5347\u7ea7\u6210\u529f", "SelfUpgradeRebuildDataService_2", "bos-mc-webapi", new Object[0]),
            JSON.toJSONString(urlMap));
    }
}
