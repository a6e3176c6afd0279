/*
 * Answers a request for a tenant's licenses. It reads the tenant's license records and splits them
 * into file ids and the product codes of records that have no file. It then parses the matching
 * license files on every call, under a retry helper, appending into one shared list. If nothing
 * was parsed, a temporary license is returned instead. Afterwards it syncs the tenant, may post a
 * license_active report event on a thread pool, and writes a log entry and a statistic. Finally it
 * returns the list as JSON, or as an encoded JSON string when isEncrypt is set.
 */
package kd.bos.mc.api.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.kd.tenant.license.License;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.RetryHelper;
import kd.bos.mc.data.TenantType;
import kd.bos.mc.license.LicenseProperty;
import kd.bos.mc.license.LicenseSource;
import kd.bos.mc.mode.Tenant;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.LicenseFileService;
import kd.bos.mc.service.LicensePropertyService;
import kd.bos.mc.service.LicenseService;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.utils.DataReportPoster;
import kd.bos.mc.utils.MainPageUtils;
import kd.bos.mc.utils.TmpLicenseUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * @description：获取订阅关系内的license信息
 * @param tenantNumber 必填，租户编码
 */
@McApiAuth(type = 5)
public class LicenseFileAPIService extends McApiService {
    /**
     * Bound from the request parameter "tenantId", but it holds the tenant number used for the
     * lookup, the error text and the log entry.
     */
    @McApiParam(name = "tenantId")
    public String tenantNumber;
    @McApiParam(notNull = false)
    public String traceId;
    /**
     * Optional; when true the result list is serialized to a JSON string and encoded with
     * Encrypters instead of being returned as a JSON array.
     */
    @McApiParam(notNull = false)
    public boolean isEncrypt;
    private static final Logger LOGGER = LoggerBuilder.getLogger(LicenseFileAPIService.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {

        // The base class binds and checks the annotated fields here, so tenantNumber and the other
        // fields must not be read before this passes.
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }

        if (StringUtils.isNotEmpty(traceId)) {
            LOGGER.info(ResManager.loadKDString("苍穹接口traceId={}","LicenseFileAPIService_0", "bos-mc-webapi"), traceId);
        }
        Tenant tenant = TenantService.getTenantByTenantNumber(tenantNumber);
        if (Objects.isNull(tenant)){
            return error(String.format(ResManager.loadKDString(
                    "租户信息不存在，请检查租户编码：%s", "LicenseFileAPIService_1", "bos-mc-webapi"), tenantNumber));
        }
        JSONArray list = new JSONArray();
        // 获取租户的许可记录
        DynamicObjectCollection mcLicenses = LicenseService.getMcLicense4Cosmic(tenant.getSignature());
        // Both sets are sized from the record count and drop duplicate codes or ids, so a file
        // shared by several records is parsed only once.
        Set<String> productCodes = new HashSet<>(mcLicenses.size());
        Set<String> fileIds = new HashSet<>(mcLicenses.size());
        for (DynamicObject lic : mcLicenses){
            String fileId = lic.getString("file");
            // A record with no file id is matched later by its product instance code instead of by
            // file.
            if (StringUtils.isEmpty(fileId)) {
                productCodes.add(lic.getString("prodinstcode"));
                continue;
            }
            fileIds.add(fileId);
        }

        // ----- 实时解析本地许可文件  -----
        try {
            // Each attempt appends into the same list, and setContents skips files whose software
            // name is already in it. Entries added by an attempt that failed partway are therefore
            // not added again on the next try.
            RetryHelper.apply(() -> setContents(list, fileIds, productCodes, tenant));
        } catch (Exception e) {
            // After the last retry fails, the error is only logged and the call continues,
            // returning whatever entries were appended before the failure.
            LOGGER.error(String.format(ResManager.loadKDString("即时解析许可失败，已完成重试：%s", "LicenseFileAPIService_2", "bos-mc-webapi"), e.getMessage()));
        }
        // ----- 解析结束 -----
        if (list.isEmpty()){
            // The temporary license is a fallback used only when no standard or property-based
            // license ended up in the list.
            JSONObject temporaryLicense = getTemporaryLicense(tenant);
            if (Objects.nonNull(temporaryLicense)) {
                list.add(temporaryLicense);
            }
        }
        TenantService.send2DataOne(tenant);

        // 是否参与改进计划，上报许可激活事件埋点
        if (tenant.isJoinImprovement()) {
            ArrayList<String> events = new ArrayList<>();
            events.add("license_active");
            // The environment id is read from the cluster object's "id" field and passed with the
            // tenant id and its data center ids to the report poster.
            long envId = tenant.getCluster().getLong("id");
            List<Long> tenantId = new ArrayList<>();
            tenantId.add(tenant.getId());
            Long[] dcIds = DataCenterService.getDataCenterIds(tenantId.get(0)).toArray(new Long[0]);
            DataReportPoster dataReportPoster = new DataReportPoster(events, envId, dcIds, tenantId, null, null);
            // The report is posted asynchronously, with the request context, and only when the
            // poster says it is available. It does not delay or change the response.
            if (dataReportPoster.isAvailable()){
                ThreadPools.executeOnceIncludeRequestContext("DataReport", dataReportPoster);
            }
        }

        // The log entry records the tenant number and the number of license entries returned.
        Tools.addLog("mc_license", ResManager.loadKDString("调用更新许可接口","LicenseFileAPIService_3", "bos-mc-webapi")
                , String.format(ResManager.loadKDString("租户[%1$s]返回许可数：%2$s","LicenseFileAPIService_4", "bos-mc-webapi"), tenantNumber, list.size()), 0L);
        MainPageUtils.apiStatistical("License");
        if (isEncrypt){
            return success("Getting Licenses successfully.",
                    Encrypters.encode(SerializationUtils.toJsonString(list)));
        }else {
            return success("Getting Licenses successfully.", list);
        }
    }

    /**
     * 补充许可信息到 list 中
     * @param list 待返回的许可信息列表
     * @param fileIds 标准许可文件ID
     * @param productCodes 无许可文件ID的许可的产品编码
     * @param tenant 租户
     * @throws Exception 解析许可错误
     */
    private static void setContents(JSONArray list, Set<String> fileIds
            , Set<String> productCodes, Tenant tenant) throws Exception {
        // When no record has a file id, the id query gets the single value "0" instead of an empty
        // set. The set is the caller's, so this value stays in it for later retries.
        if (fileIds.isEmpty()) {
            fileIds.add("0");
        }
        // 标准许可文件
        DynamicObjectCollection licenseFiles = LicenseFileService.get4Cosmic(fileIds);
        if (!productCodes.isEmpty()){
            // Files found by product code are appended to the same collection as those found by
            // id, so both kinds go through the same name check and parsing.
            licenseFiles.addAll(LicenseFileService.getByProductCodes(tenant.getId(), productCodes));
        }
        // 已经解析的 软件名称
        List<String> softwareNames = list.stream().map(o -> {
            JSONObject data = (JSONObject) o;
            if (Objects.isNull(data.get("content"))) {
                return StringUtils.getEmpty();
            }
            return data.getJSONObject("content").getString("softwareName");
        }).filter(StringUtils::isNotEmpty).collect(Collectors.toList());

        for (DynamicObject file : licenseFiles) {
            // A file whose software name is already present is skipped, which also keeps two files
            // with the same name from both being returned.
            if (softwareNames.contains(file.getString("softwarename"))) {
                continue;
            }
            list.addAll(getStandardLicense(tenant, file));
        }
    }

    /**
     * 获取标准许可文件，实时解析
     * @param tenant 租户对象
     * @param file 许可文件
     * @return 解析好的内容
     * @throws Exception 解析许可异常
     */
    private static JSONArray getStandardLicense(Tenant tenant, DynamicObject file) throws Exception {
        LicenseSource source = tenant.getLicenseSource();
        String content = file.getString("content");
        JSONArray rs = new JSONArray();
        // 如果文件内容为空，使用新的方法解析
        if (StringUtils.isEmpty(content)) {
            rs.add(getLicenseByProperties(file.getString("id")));
            return rs;
        }
        List<License> licenses = LicenseService.getStandardLicenses(file);
        for (License lic : licenses) {
            JSONObject info = LicenseService.getLicenseContent(lic);
            String tenantType = TenantType.getValue(source);
            // Only the part of the tenant type before the first "-" is sent; for example, a value
            // "x-y" becomes "x", and a value without "-" is sent whole.
            info.put("tenantType", tenantType.split("-")[0]);
            JSONObject data = new JSONObject();
            data.put("tenantId", tenant.getBillNo());
            data.put("content", info);
            rs.add(data);
        }
        return rs;
    }

    /**
     * Builds license data from the property rows of one license file. Parse errors are logged at
     * info level and an object, possibly empty, is still returned, so the caller always appends
     * one entry.
     */
    private static JSONObject getLicenseByProperties(String fileId) {
        JSONObject licenseData = new JSONObject();
        List<LicenseProperty> properties = LicensePropertyService.getLicenseByLicenseID(fileId);
        LOGGER.info(String.format("Got license properties, size = %s", properties.size()));
        try {
            LOGGER.info(ResManager.loadKDString("正在使用新许可模式解析...","LicenseFileAPIService_5", "bos-mc-webapi"));
            LicenseService.getNewLicenseData(properties,licenseData);
        } catch (Exception e1) {
            LOGGER.info(e1.getMessage());
        }
        return licenseData;
    }

    /**
     * 获取临时许可
     *
     * @param tenant {@link Tenant}
     * @return 临时许可 json，没有时返回 null
     */
    private static JSONObject getTemporaryLicense(Tenant tenant ){
        LOGGER.info(ResManager.loadKDString("正在获取临时许可...","LicenseFileAPIService_7", "bos-mc-webapi"));
        long tenantId = tenant.getId();
        String signature = tenant.getSignature();
        JSONObject temLicInfo = TmpLicenseUtils.get4Cosmic(tenantId, signature);
        // An empty result means there is no temporary license; null tells the caller to add
        // nothing.
        if (temLicInfo.isEmpty()){
            return null;
        }
        JSONObject licenseData = new JSONObject();
        licenseData.put("tenantId",tenant.getBillNo());
        licenseData.put("content", temLicInfo);
        LOGGER.info(String.format(ResManager.loadKDString("获取到临时许可，到期时间：%s", "LicenseFileAPIService_10", "bos-mc-webapi"), temLicInfo.get("expireDate")));
        return licenseData;
    }
}
