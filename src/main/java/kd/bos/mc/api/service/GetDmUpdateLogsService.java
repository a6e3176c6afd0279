/*
 * Returns the result of the latest finished upgrade of one product in a data center, broken down
 * per deployment script log. It builds the cluster service URL from the environment, fetches an
 * access token for the data center's tenant, and picks the newest upgrade record that is not
 * running. It then reads that upgrade's script logs that are in a final state. For each errored
 * script it asks the remote upgrade API for the log text and extracts an error category and the
 * first lines of the error, while other scripts get empty error fields. The elapsed time of each
 * stage is logged at debug level.
 */
package kd.bos.mc.api.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.upgrade.UpgradeApiUtils;
import kd.bos.mc.upgrade.enums.DMStatusEnum;
import kd.bos.mc.upgrade.enums.UpgradeStatusEnum;
import kd.bos.mc.utils.MserviceApiUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.url.UrlService;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;

/**
 * 获取mc升级日志详情
 * */
@McApiAuth(type = 5)
public class GetDmUpdateLogsService extends McApiService {

    private static final Logger LOG = LoggerBuilder.getLogger(GetDmUpdateLogsService.class);

    /** 环境编码 */
    @McApiParam
    @McApiOrm(entity = "mc_environment_entity", field = "number")
    public String envNumber;

    /** 数据中心ID */
    @McApiParam
    @McApiOrm(entity = "mc_datacenter_entity", field = "id")
    public long datacenterId;

    /** 产品编码 */
    @McApiParam
    public String productNumber;

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        // When the base class's pre-check fails, its error message is returned before any query or
        // remote call.
        if (!beforeCustomService(params)) {
            return error(getErrorMessage());
        }

        long start = TimeServiceHelper.getTimeStamp();
        DynamicObject environment;
        String serviceUrl;

        // 获取环境信息
        environment = getEnvironmentByNumber();
        // A blank serviceurl yields null, and the call stops with a cluster configuration error.
        serviceUrl = getServiceUrl(environment);
        if (StringUtils.isBlank(serviceUrl)) {
            return error(ResManager.loadKDString("请检查集群的服务地址配置。", "GetDmUpdateLogsService_0", "bos-mc-webapi", new Object[0]));
        }
        long end = TimeServiceHelper.getTimeStamp();
        LOG.debug(ResManager.loadKDString("获取mc升级日志详情接口【获取集群信息】节点耗时：{}ms", "GetDmUpdateLogsService_1", "bos-mc-webapi", new Object[0]), end - start);

        // 获取请求需要的苍穹token
        start = TimeServiceHelper.getTimeStamp();
        DynamicObject datacenter = getDatacenterById();
        // The tenant number comes through the join to the tenants entity set up in
        // getDatacenterById.
        String tenantNumber = datacenter.getString("mc_tenants.billno");
        String accessToken;
        try {
            // Any failure while getting the token is returned as an error carrying the exception
            // message.
            accessToken = MserviceApiUtil.getAccessToken(serviceUrl, tenantNumber, String.valueOf(datacenterId), false);
        } catch (Exception ex) {
            return error(ex.getMessage());
        }
        end = TimeServiceHelper.getTimeStamp();
        LOG.debug(ResManager.loadKDString("获取mc升级日志详情接口【获取苍穹token】节点耗时：{}ms", "GetDmUpdateLogsService_2", "bos-mc-webapi", new Object[0]), end - start);

        start = TimeServiceHelper.getTimeStamp();
        long envId = environment.getLong("id");
        // Zero is the value getUpdateId returns when no finished upgrade record is found.
        long updateId = getUpdateId(envId);
        if (updateId == 0) {
            return error(ResManager.loadKDString("未查询到升级记录，请检查。", "GetDmUpdateLogsService_3", "bos-mc-webapi", new Object[0]));
        }
        end = TimeServiceHelper.getTimeStamp();
        LOG.debug(ResManager.loadKDString("获取mc升级日志详情接口【获取updateId】节点耗时：{}ms", "GetDmUpdateLogsService_4", "bos-mc-webapi", new Object[0]), end - start);

        String envName = environment.getString("name");
        String datacenterName = datacenter.getString("name");

        try {
            // A failure in the log query or in any remote log lookup is returned as an error with
            // the exception message, so no partial list is sent.
            List<JSONObject> detail = getUpgradeDetail(updateId, tenantNumber, serviceUrl, accessToken);
            JSONObject result = new JSONObject();
            result.put("envName", envName);
            result.put("datacenterName", datacenterName);
            result.put("updateId", updateId);
            result.put("updateLog", detail);
            return success(result);
        } catch (Exception ex) {
            return error(String.format(ResManager.loadKDString("获取详细日志异常:%s", "GetDmUpdateLogsService_5", "bos-mc-webapi", new Object[0]), ex.getMessage()));
        }
    }

    /**
     * 根据环境编码查询环境信息
     * @return 环境信息
     * */
    private DynamicObject getEnvironmentByNumber() {
        // Selects id, name and serviceurl, the only environment fields the caller reads.
        QFilter filter = new QFilter("number", "=", this.envNumber);

        String selectFields = String.join(",",
                "id", "name", "serviceurl");
        return QueryServiceHelper.queryOne("mc_environment_entity", selectFields, filter.toArray());
    }

    private DynamicObject getDatacenterById() {
        QFilter filter = new QFilter("id", "=", datacenterId);

        // Joins the data center's tenantid to the tenants entity so that mc_tenants.billno can be
        // selected with the data center's own fields.
        QFilter qFilter = QFilter.join("tenantid", "mc_tenants.id");

        String selectFields = String.join(",",
                "id", "name", "mc_tenants.billno");
        return QueryServiceHelper.queryOne("mc_datacenter_entity", selectFields, new QFilter[]{filter, qFilter});
    }

    /**
     * 获取升级详情
     * @param updateId 升级ID
     * @return 升级详情
     * */
    private List<JSONObject> getUpgradeDetail(long updateId, String tenantNumber, String serviceUrl, String accessToken) throws Exception {
        long start = TimeServiceHelper.getTimeStamp();
        // The filter keeps logs of this data center whose excutenumber equals the upgrade ID and
        // whose state is the name of a DMStatusEnum constant flagged ultimate, so only scripts in
        // a final state are listed.
        QFilter filter = new QFilter("datacenterid", "=", datacenterId);
        filter.and("excutenumber", "=", updateId);
        List<String> states = Arrays.stream(DMStatusEnum.values())
                .filter(DMStatusEnum::getUltimate)
                .map(Enum::name).collect(Collectors.toList());
        filter.and("state", "in", states);

        String selectFields = String.join(",",
                "id", "version", "state", "userid", "starttime", "scriptname");
        List<JSONObject> info = new ArrayList<>();

        try (
            DataSet data = QueryServiceHelper.queryDataSet("DatacenterUpdateLogs",
                    "mc_datacenter_update_log", selectFields, filter.toArray(), null)
        ) {
            long end = TimeServiceHelper.getTimeStamp();
            LOG.debug(ResManager.loadKDString("获取mc升级日志详情接口【查询日志详情】节点耗时：{}ms", "GetDmUpdateLogsService_6", "bos-mc-webapi", new Object[0]), end - start);

            start = TimeServiceHelper.getTimeStamp();
            if (data != null) {
                for (Row row : data) {
                    JSONObject item = new JSONObject();
                    String id = row.getString("id");
                    item.put("logId", id);
                    String taskId = row.getString("version");
                    item.put("taskId", taskId);
                    item.put("startTime", row.getDate("starttime"));
                    String state = row.getString("state");
                    item.put("state", state);
                    String scriptName = row.getString("scriptname");
                    String dm = FilenameUtils.getName(scriptName);
                    item.put("dm", dm);
                    // The detail page link is built from the log row's id, not from the version
                    // column.
                    String url = UrlService.getDomainContextUrl() + "/mcLogDetail.html?taskid=" + id;
                    item.put("url", url);
                    // Only ERROR rows trigger a remote call, which uses the version column as the
                    // task ID and userid as the log ID.
                    boolean isError = StringUtils.equals(state, DMStatusEnum.ERROR.name());
                    if (isError) {
                        String logId = row.getString("userid");
                        JSONObject updateLogs = getUpdateLogs(taskId, logId, tenantNumber, serviceUrl, accessToken);
                        item.putAll(updateLogs);
                    } else {
                        // Rows that are not errors still get errorType and crux set to empty
                        // strings, so every item has the same keys.
                        setUpdateLogs(item, "", "");
                    }
                    info.add(item);
                }
            }
            end = TimeServiceHelper.getTimeStamp();
            LOG.debug(ResManager.loadKDString("获取mc升级日志详情接口【解析日志详情】节点耗时：{}ms", "GetDmUpdateLogsService_7", "bos-mc-webapi", new Object[0]), end - start);
        }
        return info;
    }

    private String getServiceUrl(DynamicObject environment) {
        String serviceUrl = environment.getString("serviceurl");
        if (StringUtils.isBlank(serviceUrl)) {
            return null;
        }

        if (serviceUrl.startsWith("http")) {
            return CommonUtils.getUrlPathWithSeparator(serviceUrl);
        }
        return "http://" + serviceUrl + "/ierp/";
    }

    /**
     * Maps the remote status reply to errorType and crux. Status -1 gives a fixed error label and
     * points the reader to the log, with the raw logs written to the error log. Blank logs give
     * empty fields. Otherwise the text from the earliest known error marker is kept, cut to five
     * lines.
     */
    private JSONObject getUpdateLogs(String taskId, String logId, String tenantNumber, String serviceUrl, String accessToken) throws Exception {
        JSONObject logs = new JSONObject();
        JSONObject log = UpgradeApiUtils.getUpgradeStatus("s", serviceUrl, accessToken, taskId, logId, tenantNumber);
        String status = log.getString("status");
        String strLogs = log.getString("logs");
        if (StringUtils.equals(status, "-1")) {
            // 状态为异常，直接推送非苍穹异常，异常信息点详情查看
            setUpdateLogs(logs, ResManager.loadKDString("异常", "GetDmUpdateLogsService_8", "bos-mc-webapi", new Object[0]),
                    ResManager.loadKDString("详情请查看日志。", "GetDmUpdateLogsService_9", "bos-mc-webapi", new Object[0]));
            LOG.error(strLogs);
        } else if (StringUtils.isBlank(strLogs)) {
            // 日志为空，不处理
            setUpdateLogs(logs, "", "");
        } else {
            // 只取报错主要信息部分，忽略TRACE
            List<Object> errorLocation = getErrorLocation(strLogs);
            // When no marker is found, the index is 0, so crux starts at the beginning of the log
            // and the type falls to the environment problem label.
            int errorIndex = (int) errorLocation.get(0);
            String errorType = String.valueOf(errorLocation.get(1));
            String crux = strLogs.substring(errorIndex);
            String[] split = crux.split("\n");
            if (split.length > 5) {
                crux = split[0] + "\n" + split[1] + "\n" + split[2] + "\n" + split[3] + "\n" + split[4];
            }
            setUpdateLogs(logs, errorType, crux);
        }
        return logs;
    }

    /**
     * 获取错误位置
     * @param strLogs 日志
     * @return 错误对象集合：0：错误位置；1：报错类型
     * */
    private List<Object> getErrorLocation(String strLogs) {
        // Holds the start position of each marker that is present; setErrorIndexes leaves out the
        // -1 positions of absent markers.
        Set<Integer> errorIndexes = new HashSet<>(5);

        int pluginErrorIndex = strLogs.indexOf(ResManager.loadKDString("插件执行错误，错误信息", "GetDmUpdateLogsService_10", "bos-mc-webapi", new Object[0]));
        setErrorIndexes(errorIndexes, pluginErrorIndex);

        int sqlErrorIndex_1 = strLogs.indexOf(ResManager.loadKDString("sql执行错误，错误信息", "GetDmUpdateLogsService_11", "bos-mc-webapi", new Object[0]));
        int sqlErrorIndex_2 = strLogs.indexOf("deploy script error");
        // 取两种sql错误标记中最先出现且存在的位置
        int sqlErrorIndex = sqlErrorIndex_1 == -1 ? sqlErrorIndex_2
                : (sqlErrorIndex_2 == -1 ? sqlErrorIndex_1 : Math.min(sqlErrorIndex_1, sqlErrorIndex_2));
        setErrorIndexes(errorIndexes, sqlErrorIndex);

        int dymErrorIndex = strLogs.indexOf("deploy error dym file");
        setErrorIndexes(errorIndexes, dymErrorIndex);

        int xmlErrorIndex = strLogs.indexOf(ResManager.loadKDString("xml执行错误", "GetDmUpdateLogsService_12", "bos-mc-webapi", new Object[0]));
        setErrorIndexes(errorIndexes, xmlErrorIndex);

        // The smallest position decides the type, checked in the order plugin, sql, metadata, xml;
        // for example, a plugin marker at 120 and an sql marker at 40 give minIndex 40 and the sql
        // error label.
        int minIndex = getMinErrorIndex(errorIndexes);

        String errorType;
        if (minIndex == pluginErrorIndex) {
            errorType = ResManager.loadKDString("插件执行错误", "GetDmUpdateLogsService_13", "bos-mc-webapi", new Object[0]);
        } else if (minIndex == sqlErrorIndex) {
            errorType = ResManager.loadKDString("sql执行错误", "GetDmUpdateLogsService_14", "bos-mc-webapi", new Object[0]);
        } else if (minIndex == dymErrorIndex) {
            errorType = ResManager.loadKDString("元数据报错", "GetDmUpdateLogsService_15", "bos-mc-webapi", new Object[0]);
        } else if (minIndex == xmlErrorIndex) {
            errorType = ResManager.loadKDString("xml执行错误", "GetDmUpdateLogsService_12", "bos-mc-webapi", new Object[0]);
        } else {
            // This branch is reached when no marker exists, because minIndex is then 0 and every
            // marker index is -1.
            errorType = ResManager.loadKDString("环境问题", "GetDmUpdateLogsService_16", "bos-mc-webapi", new Object[0]);
        }

        // Returns a two-element list with the Integer position first and the type label second;
        // the caller casts element 0 back to int.
        List<Object> error = new ArrayList<>(2);
        error.add(minIndex);
        error.add(errorType);
        return error;
    }

    private int getMinErrorIndex(Set<Integer> errorIndexes) {
        // An empty set gives 0, which matches none of the -1 marker indexes, so the caller keeps
        // the whole log and uses the fallback label.
        return errorIndexes.isEmpty() ? 0 : Collections.min(errorIndexes);
    }

    private long getUpdateId(long envId) {
        // Upgrade status rows are joined to mc_update_dm_log entries through updateid, limited to
        // this data center and product, and below also to the environment.
        QFilter filter = new QFilter("mc_update_dm_log.datacenterid", "=", this.datacenterId);
        filter.and("mc_update_dm_log.product", "=", this.productNumber);

        String joinEntityProperty = "mc_update_dm_log.updateid";
        QFilter qFilter = QFilter.join("id", joinEntityProperty, filter);

        String selectFields = String.join(",", "id", "statuslog");
        QFilter[] filters = new QFilter[]{qFilter, new QFilter("envid", "=", envId)};
        String orderBys = "createtime DESC";
        long updateId = 0;
        // Rows are sorted by createtime descending and at most two are read. The first whose
        // statuslog has a stat other than RUNNING wins, and rows with a blank statuslog are
        // skipped. If both rows are running or blank, 0 is returned.
        try (
            DataSet data = QueryServiceHelper.queryDataSet("UpdateStatusLog", "mc_upgrade_status", selectFields, filters, orderBys, 2)
        ) {
            if (data != null) {
                for (Row row : data) {
                    String datum = row.getString("statuslog");
                    if (StringUtils.isNotBlank(datum)) {
                        JSONObject statusLog = JSON.parseObject(datum);
                        String stat = statusLog.getString("stat");
                        if (StringUtils.equals(stat, UpgradeStatusEnum.RUNNING.name())) {
                            continue;
                        }
                        updateId = row.getLong("id");
                        break;
                    }
                }
            }
        }

        return updateId;
    }

    private void setUpdateLogs(JSONObject logs, String errorType, String crux) {
        logs.put("errorType", errorType);
        logs.put("crux", crux);
    }

    /**
     * indexOf returns -1 when a marker is absent, so that position is not added.
     */
    private void setErrorIndexes(Set<Integer> errorIndexes, int index) {
        if (index != -1) {
            errorIndexes.add(index);
        }
    }
}
