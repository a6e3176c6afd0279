/*
 * Returns the log of one data center upgrade task. It reads the T_MC_UPDATACENTERLOG row for
 * taskid and answers code 601 when no row exists. With neither log nor cosmicOnly set, it returns
 * the stored log text together with the bare script name. Otherwise it fetches the status through
 * UpgradeApiUtils. The call is local when the row's data center is the MC's own, and remote
 * otherwise, using the tenant number, mservice url and access token that getParamsByDcId derives
 * from the data center's tenant. Failures return the stack trace inside the data JSON as the error
 * message.
 */
package kd.bos.mc.api.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.Constants;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.ObjectUtil;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.upgrade.BGUtils;
import kd.bos.mc.upgrade.UpgradeApiUtils;
import kd.bos.mc.utils.MserviceApiUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;

@McApiAuth(type = 5)
public class UpgradestateService extends McApiService {

    /**
     * 升级任务ID
     **/
    @McApiParam(name = "taskid")
    public long taskId;
    /**
     * 获取可读性更好的日志
     */
    @McApiParam(notNull = false)
    public boolean log = false;
    /**
     * 仅查看Cosmic系统日志
     */
    @McApiParam(notNull = false)
    public boolean cosmicOnly = false;

    /**
     * These keys link the map filled by getParamsByDcId to the reads in doCustomService and must
     * match on both sides.
     */
    private static final String LOG_PARAM_TENANT_NUMBER = "tenantNumber";
    private static final String LOG_PARAM_MSERVICEURL = "mserviceUrl";
    private static final String LOG_PARAM_ACCESSTOKEN = "accessToken";

    private static final String LOG_RETURN_LOGS = "logs";

    private static final Logger LOGGER = LoggerBuilder.getLogger(UpgradestateService.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }

        // The task id is bound as a parameter, and only the first matching row is read.
        String sql = "SELECT FID, FSCRIPTNAME, FUSERID, FLOG, FDATACENTERID, FVERSION "
                + "FROM T_MC_UPDATACENTERLOG WHERE FID = ?";
        //获取升级日志记录
        JSONObject logData = DB.query(DBRoute.basedata, sql,
                new Object[]{taskId},
                r -> {
                    // A missing row gives null, so the caller can answer "no log yet" apart from a
                    // database error, which would throw.
                    if (!r.next()) {
                        return null;
                    }
                    JSONObject json = new JSONObject();
                    json.put("scriptname", r.getString("FSCRIPTNAME"));
                    json.put("userid", r.getString("FUSERID"));
                    json.put("log", r.getString("FLOG"));
                    json.put("datacenterid", r.getString("FDATACENTERID"));
                    json.put("version", r.getString("FVERSION"));
                    return json;
                });
        if (Objects.isNull(logData)) {
            //库里暂无记录，并不是数据库异常报错
            return error(601, ResManager.loadKDString("暂无日志记录，请等待升级回传输出日志", "UpgradestateService_0", "bos-mc-webapi", new Object[0]));
        }
        JSONObject data = new JSONObject();
        String scriptName = logData.getString("scriptname");
        // Only the file name is kept, so a stored path such as a/b/x.sql is returned as x.sql.
        scriptName = FilenameUtils.getName(scriptName);
        data.put("scriptname", scriptName);
        // Either flag switches to the fetched log. In the code below, the local or remote choice
        // depends only on the data center id.
        if (!log && !cosmicOnly) {
            data.put(LOG_RETURN_LOGS, logData.getString("log"));
            return success(data);
        }
        // 升级回传，获取日志
        try {
            // The userid column carries the log id, and the version column carries the task id
            // passed to the status API. The local taskId hides the field from here on.
            long logId = ObjectUtil.parseLong(logData.get("userid"));
            long dcId = ObjectUtil.parseLong(logData.get("datacenterid"));
            String taskId = logData.getString("version");
            // Rows written by the MC's own data center are read with the local status call, which
            // needs no tenant, url or token.
            if (Constants.MC_SELF_DATACENTER_ID.equals(dcId)) {
                //获取Cosmic系统日志
                data = UpgradeApiUtils.getUpgradeStatus("s", taskId, Long.toString(logId));
            } else {
                //获取远程日志
                Map<String, Object> logParams = getParamsByDcId(dcId);
                String tenantNumber = (String) logParams.get(LOG_PARAM_TENANT_NUMBER);
                String mserviceUrl = (String) logParams.get(LOG_PARAM_MSERVICEURL);
                String accessToken = (String) logParams.get(LOG_PARAM_ACCESSTOKEN);
                data = UpgradeApiUtils.getUpgradeStatus("s", mserviceUrl, accessToken, taskId, Long.toString(logId), tenantNumber);
            }
            return success(data);
        } catch (Exception e) {
            String msg = ExceptionUtils.getExceptionStackTraceMessage(e);
            LOGGER.error(msg);
            // data is reassigned only on success, so here it still holds the scriptname, and the
            // stack trace is added under logs.
            data.put(LOG_RETURN_LOGS, msg);
            return error(JSON.toJSONString(data));
        }
    }

    /**
     * Resolves the data center to its tenant, then the tenant's cluster to an environment and its
     * mservice url, and requests an access token for that tenant and data center. Each missing
     * step returns the map as filled so far, which is always empty at that point.
     */
    private static Map<String, Object> getParamsByDcId(long dcId) {
        Map<String, Object> params = new HashMap<>();
        // Id 0 is not looked up at all.
        if (0 == dcId) {
            return params;
        }
        DynamicObject dc = QueryServiceHelper.queryOne("mc_datacenter_entity", "tenantid", new QFilter[]{new QFilter("id", "=", dcId)});
        if (Objects.isNull(dc)) {
            return params;
        }
        long tenantId = dc.getLong("tenantid");

        DynamicObject tenant = QueryServiceHelper.queryOne("mc_tenants", "billno,cluster", new QFilter[]{new QFilter("id", "=", tenantId)});
        if (Objects.isNull(tenant)) {
            return params;
        }
        // BGUtils maps the tenant's cluster to the environment id used for the update, and that id
        // selects the mservice url.
        long envId = BGUtils.getClusterId4Update(tenant.getLong("cluster"));
        String tenantNumber = tenant.getString("billno");
        String mserviceUrl = EnvironmentService.getMserviceUrl(envId);
        params.put(LOG_PARAM_TENANT_NUMBER, tenantNumber);
        params.put(LOG_PARAM_MSERVICEURL, mserviceUrl);

        String accessToken = MserviceApiUtil.getAccessToken(mserviceUrl, tenantNumber, Long.toString(dcId), false);
        params.put(LOG_PARAM_ACCESSTOKEN, accessToken);
        return params;
    }
}
