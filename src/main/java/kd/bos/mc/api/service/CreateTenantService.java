/*
 * Creates a tenant record from API parameters. After the base class validates the annotated
 * fields, it rejects a tenant code that already exists or an environment code with no match. It
 * then resolves language ids and builds a Tenant with its dates, signature and optional domain
 * data, saves it through TenantService and writes an operation log entry. Any exception thrown
 * along the way is logged and returned as an error message instead of being propagated.
 */
package kd.bos.mc.api.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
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
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.mode.Language;
import kd.bos.mc.mode.Tenant;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.service.LanguageService;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.utils.LicenseUtil;
import kd.bos.mc.utils.Tools;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

@McApiAuth(type = 5)
public class CreateTenantService extends McApiService {

	@McApiParam(length = 30)
	public String tenantId;

	@McApiParam(name = "enterpriseName")
	public String name;

	@McApiParam(name = "envNum")
	public String envNum;

	/**
	 * Optional parameter; because it is a primitive long, a value the caller leaves out stays 0,
	 * which the code below reads as "no time zone given".
	 */
	@McApiParam(notNull = false)
	public long timeZoneId;

	private static final Logger LOGGER = LoggerBuilder.getLogger(CreateTenantService.class);

	@Override
	public ApiResult doCustomService(Map<String, Object> params) {

		// beforeCustomService must run first because it is what fills the annotated fields from
		// params; every check below reads those fields.
		if (!super.beforeCustomService(params))
			return error(this.getErrorMessage());
		try {
			Tenant tenant = new Tenant();

			// A tenant number that is already present is refused before any other lookup or write
			// takes place.
			if (TenantService.getTenantByTenantNumber(this.tenantId) != null)
				return error(
						String.format(ResManager.loadKDString("该租户编码[%s]已存在。", "CreateTenantService_0", "bos-mc-webapi"), this.tenantId));

			DynamicObject environment = EnvironmentService.getEnv4Num(this.envNum);
			if (environment == null)
				return error(
						String.format(ResManager.loadKDString("该编码[%s]的集群不存在。", "CreateTenantService_2", "bos-mc-webapi"), this.envNum));
			List<Long> languageList = new ArrayList<>(10);
			String languageIDs = (String) params.get("languageIDs");

			// Each comma-separated entry is trimmed and parsed as a long, so "1, 2" gives [1, 2].
			// An entry such as "x", or the empty segment in "1,,2", makes parseLong throw, and the
			// catch at the end turns that into an error.
			if (!StringUtils.isEmpty(languageIDs)) {
				languageList = Arrays.stream(languageIDs.split(",")).filter(Objects::nonNull).map(String::trim)
						.map(Long::parseLong).collect(Collectors.toList());
			} else {
				// With no ids given, the zh_CN language is the default. Only this branch sets the
				// tenant's own language id; when explicit ids are passed, only the language list
				// is set.
				DynamicObject language = LanguageService.getIntLanguageByNum("zh_CN");
				languageList.add(language.getLong("id"));
				tenant.setLanguageID(language.getLong("id"));
			}
			List<Language> languages = LanguageService.getIntLanguageListByIds(languageList);
			Date date = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// Formatting and then parsing drops the milliseconds, so the create and modify dates
			// carry second precision; for example 12:00:00.789 becomes 12:00:00.
			date = sdf.parse(sdf.format(date));

			tenant.setBillNo(this.tenantId);
			tenant.setName(this.name);
			tenant.setCluster(environment);
			if (this.timeZoneId != 0L) {
				tenant.setTimeZone(this.timeZoneId);
			}
			tenant.setCreateDate(date);
			tenant.setModifyDate(date);
			// The signature input is String.valueOf(date), which is Date.toString output, not the
			// yyyy-MM-dd HH:mm:ss pattern used above.
			String signature = LicenseUtil.generateSignature(this.tenantId, String.valueOf(date), null);
			tenant.setSignature(signature);
			tenant.setLanguage(languages);

			// data is an optional JSON string; when domainName or prodInstCode is missing, an
			// empty string is stored.
			String data = (String) params.get("data");
			if (!StringUtils.isEmpty(data)) {
				JSONObject dataJson = JSON.parseObject(data);

				String domainName = StringUtils.defaultIfEmpty(dataJson.getString("domainName"), "");
				String prodInstCode = StringUtils.defaultIfEmpty(dataJson.getString("prodInstCode"), "");

				tenant.setDomainName(domainName);
				tenant.setProdnstCode(prodInstCode);
			}

			TenantService.updateTenant(tenant);

			// The log entry is written only after updateTenant returns without throwing.
			Tools.addLog("mc_tenants", ResManager.loadKDString("新增", "CreateTenantService_4", "bos-mc-webapi"), String
					.format(ResManager.loadKDString("调用创建租户接口创建租户[%s]成功。", "CreateTenantService_5", "bos-mc-webapi"), tenant.getName()));
			return success(null);
		} catch (Exception e) {
			LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
			return error(e.getMessage());
		}
	}
}
