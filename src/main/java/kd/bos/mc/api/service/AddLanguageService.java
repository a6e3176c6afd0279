/*
 * Enables extra languages for a tenant through the API. After the parameter checks, it confirms
 * that the tenant belongs to clusterNum, that every requested code is in
 * LanguageService.SUPPORTED_LANGUAGES, and that the tenant holds a license right for each one. The
 * first check that fails returns its own error code. The languages are then written in a new
 * transaction, and the tenant is read again and handed to LanguageDeployer to push the change.
 */
package kd.bos.mc.api.service;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.deploy.LanguageDeployer;
import kd.bos.mc.mode.Tenant;
import kd.bos.mc.service.LanguageService;
import kd.bos.mc.service.TenantService;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;

/**
 * AddLanguageService
 * 可为租户集群内的租户添加语言
 */
@McApiAuth( type = 5 )
public class AddLanguageService extends McApiService {

	/**
	 * 集群编号
	 */
	@McApiParam
	public String clusterNum;
	/**
	 * 租户编号
	 */
	@McApiParam(name = "tenantId")
	@McApiOrm(field = "billno", entity = "mc_tenants")
	public String tenantNum;
	/**
	 * 需要启用的语言集合
	 */
	@McApiParam
	public List<String> languages;
	private static final Logger LOGGER =  LoggerBuilder.getLogger(AddLanguageService.class);

	@Override
	public ApiResult doCustomService(Map<String, Object> params) {
		if (!super.beforeCustomService(params)) {
			return error(this.getErrorMessage());
		}

		Tenant tenant = TenantService.getTenantByTenantNumber(tenantNum);
		// Compares the number of the tenant's linked cluster with the given clusterNum; a mismatch
		// returns code 601.
		if (!clusterNum.equals(tenant.getCluster().getString("number"))){
			return error(601, String.format(
					ResManager.loadKDString("租户与集群关联异常：clusterNum=%1$s, tenantId=%2$s", "AddLanguageService_0", "bos-mc-webapi", new Object[0]),clusterNum, tenantNum));
		}
		List<String> uns = getUnsupportedLanguages(languages);
		if (!uns.isEmpty()) {
			return error(601, String.format(
					ResManager.loadKDString("不支持启用的语言编码%s", "AddLanguageService_1", "bos-mc-webapi", new Object[0]), uns));
		}
		// The result is collected as a set, so a language listed twice appears only once in the
		// 622 message.
		Set<String> noRightLangCol = languages.stream()
				.filter(l -> !LanguageService.hasGroupRight(tenant.getId(), tenant.getSignature(), l))
				.collect(Collectors.toSet());
		if (!noRightLangCol.isEmpty()) {
			return error(622, String.format(
					ResManager.loadKDString("无多语言许可：%s", "AddLanguageService_2", "bos-mc-webapi",new Object[0]),String.join(",", noRightLangCol )));
		}
		// On a write failure the transaction is marked for rollback and 609 is returned, so no
		// push happens.
		try(TXHandle h = TX.requiresNew())
		{
			try {
				TenantService.addLanguage(tenant.getId(), languages);
			}catch (Exception e) {
				h.markRollback();
				LOGGER.error("invoke api addLanguageService error.", e);
				return error(609, String.format(ResManager.loadKDString("语言信息写入失败：%s",
						"AddLanguageService_3", "bos-mc-webapi", new Object[0]), e.getMessage()));
			}
		}

		// 重新加载租户信息，作为推送载入对象
		Tenant reloadTenant = TenantService.getTenantByTenantNumber(tenantNum);
		// The reloaded tenant carries the languages just saved, and the push runs only after the
		// write block has closed.
		LanguageDeployer pusher = new LanguageDeployer(reloadTenant);
		pusher.push();
		return success(100, ResManager.loadKDString("启用语言成功", "AddLanguageService_4", "bos-mc-webapi", new Object[0]),
				null);
	}

	/**
	 * 获取不支持启用的语言编码
	 *
	 * @param languages 需要校验的语言编码
	 * @return 不支持启用的语言编码
	 */
	private List<String> getUnsupportedLanguages(List<String> languages) {
		// Keeps, in request order, each code not found in the supported array; an empty result
		// means all codes are supported.
		return languages.stream()
				.filter(l -> !ArrayUtils.contains(LanguageService.SUPPORTED_LANGUAGES, l))
				.collect(Collectors.toList());
	}
}
