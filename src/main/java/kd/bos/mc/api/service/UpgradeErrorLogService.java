/*
 * Lists the warning and error entries of one update run. After the base parameter checks, it
 * queries mc_datacenter_update_log for rows whose excutenumber equals updateId and whose state is
 * one of ERROR_VALUES, ordered by state. Each row is mapped to file, status and, when the row has
 * a task id, a link to a detail page built from the client url.
 */
package kd.bos.mc.api.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.upgrade.enums.DMStatusEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

@McApiAuth(type = 5)
public class UpgradeErrorLogService extends McApiService {

    @McApiParam
    public long updateId;

    /**
     * These are the labels stored in the state column, so the query matches them as plain strings.
     */
    private static final String[] ERROR_VALUES = new String[]{DMStatusEnum.WARN.getLabel(), DMStatusEnum.ERROR.getLabel()};
    private static final String CURRENT_API = "kapi/app/mc/UpgradeErrorLogService";
    private static final String DETAIL_URL = "mcLogDetail.html?taskid=";

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }

        DynamicObjectCollection data = QueryServiceHelper.query("mc_datacenter_update_log", "scriptname,state,version",
                new QFilter[]{
                        new QFilter("excutenumber", "=", updateId)
                                .and(new QFilter("state", "in", ERROR_VALUES))
                }, "state");

        List<Map<String, Object>> res = new ArrayList<>();
        for (DynamicObject d : data) {
            Map<String, Object> re = new HashMap<>();
            re.put("file", d.get("scriptname"));
            re.put("status", d.get("state"));
            // The version column holds the task id, and zero means there is none, so the details
            // key is left out for that row.
            long taskId = d.getLong("version");
            if (taskId != 0){
                re.put("details",getMcLogDetailUrl(taskId));
            }
            res.add(re);
        }

        return success(res);
    }


    private static String getMcLogDetailUrl(Long taskId){
        String url =  RequestContext.get().getClientUrl();
        // The API path is removed from the client url and the detail page is appended. For
        // example, a url ending in kapi/app/mc/UpgradeErrorLogService with taskId 7 keeps its
        // prefix and ends in mcLogDetail.html?taskid=7.
        return url.replace(CURRENT_API,"") + DETAIL_URL + taskId;
    }
}
