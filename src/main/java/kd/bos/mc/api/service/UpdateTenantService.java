/*
 * Edits a tenant's basic information from a JSON payload and persists it. Enterprise name, time
 * zone id and cluster number are required and checked in that order. The time zone and cluster
 * must also resolve to existing records. Domain name, product instance code and language ids are
 * applied only when supplied. Every validation failure returns an error before
 * TenantService.update is called, and the modify date is stamped just before the update.
 */
package kd.bos.mc.api.service;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.mode.Language;
import kd.bos.mc.mode.Tenant;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.service.LanguageService;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.service.TimeZoneService;
import kd.bos.mc.utils.Tools;
import kd.bos.util.StringUtils;

@McApiAuth(type = 5)
public class UpdateTenantService extends McApiService {

    /**
     * Bound from the tenantId parameter but holds the tenant number used for the lookup.
     */
    @McApiParam(name = "tenantId")
    public String tenantNumber;

    @McApiParam
    public JSONObject data;

    @SuppressWarnings("all")
    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if(!super.beforeCustomService(params)){
            return error(getErrorMessage());
        }
        if(Objects.isNull(data) || data.isEmpty()) {
            return error(ResManager.loadKDString("必填参数值为空或未传。", "UpdateTenantService_0", "bos-mc-webapi"));
        }

        Tenant tenant = TenantService.getTenantByTenantNumber(tenantNumber);

        if(tenant == null) {
            return error(String.format(ResManager.loadKDString("该编号[%s]的租户不存在。","UpdateTenantService_1", "bos-mc-webapi"), tenantNumber));
        }

        // fastjson's getString returns null for a missing key, which isEmpty treats as empty, so a
        // missing name gives the same error as a blank one.
        String name = data.getString("enterpriseName");
        if(!StringUtils.isEmpty(name)){
            tenant.setName(name);
        }else{
            return error(ResManager.loadKDString("企业名称不能为空","UpdateTenantService_3", "bos-mc-webapi"));
        }

        Long timeZoneId = data.getLong("timeZoneId");
        // A missing or zero timeZoneId counts as absent and yields the time-zone-required error; a
        // non-zero id must resolve to an existing time zone.
        if(!Objects.isNull(timeZoneId) && timeZoneId != 0){

            DynamicObject timeZone = TimeZoneService.getTimeZoneDynamic(timeZoneId);
            if (Objects.isNull(timeZone)) {
                return error(String.format(ResManager.loadKDString("该编码[%s]的时区不存在。","UpdateTenantService_5", "bos-mc-webapi"), timeZoneId));
            }
            tenant.setTimeZone(timeZoneId);
        }else{
            return error(ResManager.loadKDString("时区信息不能为空","UpdateTenantService_4", "bos-mc-webapi"));
        }

        String envNum = data.getString("envNum");
        if(!StringUtils.isEmpty(envNum)){
            DynamicObject env = EnvironmentService.getEnv4Num(envNum);
            if (Objects.isNull(env)) {
                return error(String.format(ResManager.loadKDString("该编码[%s]的集群不存在。","UpdateTenantService_6", "bos-mc-webapi"), envNum));
            }
            tenant.setCluster(env);
        }else{
            return error(ResManager.loadKDString("集群编码不能为空","UpdateTenantService_7", "bos-mc-webapi"));
        }

        // 域名信息，传入非空时更新
        String domainName = data.getString("domainName");
        if(StringUtils.isNotEmpty(domainName)){
            tenant.setDomainName(domainName);
        }

        // 产品实例编码，传入非空时更新
        String prodInstCode = data.getString("prodInstCode");
        if(StringUtils.isNotEmpty(prodInstCode)){
            tenant.setProdnstCode(prodInstCode);
        }

        // 语言信息，传入非空时更新
        String languageIDs = (String)params.get("languageIDs");
        if(StringUtils.isNotEmpty(languageIDs)){
            // Each piece is trimmed and parsed, so "1, 2" becomes [1, 2]; a non-numeric piece
            // makes Long.parseLong throw NumberFormatException, which is not caught here.
            List<Long> languageList = Arrays.stream(languageIDs.split(",")).filter(Objects::nonNull).map(String::trim).map(Long::parseLong).collect(Collectors.toList());
            List<Language> languages = LanguageService.getIntLanguageListByIds(languageList);
            tenant.setLanguage(languages);
        }

        tenant.setModifyDate(new Date());

        TenantService.update(tenant);
        Tools.addLog("mc_tenants", ResManager.loadKDString("编辑租户","UpdateTenantService_9", "bos-mc-webapi"), ResManager.loadKDString("调用编辑租户接口成功", "UpdateTenantService_10", "bos-mc-webapi"));
        return success(null);
    }
}
