/*
 * Creates a new tenant as a copy of an existing one and attaches it to a chosen cluster.
 * doCustomService rejects a tenant number already in use, then loads the target cluster and the
 * source tenant. copyTenantColumns builds a new record with its own id, number, timestamps and
 * signature. It carries over the name, time zone, language and license settings, plus the language
 * rows and key/value rows. The copy is linked to the cluster, saved and logged.
 */
package kd.bos.mc.api.service;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.utils.LicenseUtil;
import kd.bos.mc.utils.Tools;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * <p>
 * Title: CopyTenant</p>
 * <p>
 * Description: 复制租户<br>
 */
@McApiAuth(type = 5)
public class CopyTenant extends McApiService {

	@McApiParam
	@McApiOrm(entity = "mc_tenants", field = "billno")
	public String oldTenantNumber;

	/**
	 * 编号
	 */
	@McApiParam(length = 30)
	public String tenantNumber;

	/**
	 * 所属集群编号
	 */
	@McApiParam
	@McApiOrm(entity = "mc_environment_entity", field = "number")
	public String clusterNumber;

	@Override
	public ApiResult doCustomService(Map<String, Object> params) {
		if (!super.beforeCustomService(params)) {
			return error(this.getErrorMessage());
		}
		// The new number must be unused; a clash returns an error before anything is loaded.
		if (TenantService.isExistNumber(tenantNumber, 0L)) {
			return error(String.format(ResManager.loadKDString("租户编码[%s]已存在，不能重复", "CopyTenant_0", "bos-mc-webapi", new Object[0]), tenantNumber));
		}
		// Only the number column is loaded, since the cluster is used here only as the reference
		// set on the new tenant.
		DynamicObject env = BusinessDataServiceHelper.loadSingle("mc_environment_entity", "number",
				new QFilter[] { new QFilter("number", "=", clusterNumber) });
		DynamicObject oldTenant = BusinessDataServiceHelper.loadSingle("mc_tenants", getTenantColumns(),
				new QFilter[] { new QFilter("billno", "=", oldTenantNumber) });
		DynamicObject newTenant = copyTenantColumns(oldTenant, tenantNumber);
		newTenant.set("cluster", env);
		SaveServiceHelper.save(new DynamicObject[] { newTenant });
		Tools.addLog("mc_tenants",
				ResManager.loadKDString("新增", "CopyTenant_2", "bos-mc-webapi", new Object[0]),
				String.format(
						ResManager.loadKDString("调用接口复制新增租户[%s]成功", "CopyTenant_3", "bos-mc-webapi", new Object[0]),
						tenantNumber));
		return success(null);
	}

	/**
	 * Columns loaded from the source tenant, including the language entries and the key/value
	 * entry list that copyTenantColumns reads.
	 */
	private static String getTenantColumns() {
		return "mc_tenants,billno,name,cluster,signature,timezone,language,languageentry,languageentry.langid,languageentry.langnumber,languageentry.langname,languageentry.isdefault,joinimprovement,newlicense,licensesource,entryentity1,key,value,languageentry.seq";
	}

	private static DynamicObject copyTenantColumns(DynamicObject tenant, String tenantNumber) {
		DynamicObject newTenant = BusinessDataServiceHelper.newDynamicObject("mc_tenants");
		newTenant.set("id", CommonUtils.createRandomID());
		newTenant.set("name", tenant.get("name"));
		newTenant.set("billno", tenantNumber);
		newTenant.set("createtime", new Date());
		newTenant.set("modifytime", new Date());
		// billno and createtime are set first because the signature is generated from the copy's
		// own number and creation time, not from the source's.
		String signature = LicenseUtil.generateSignature(newTenant.getString("billno"),
				newTenant.getString("createtime"));
		newTenant.set("signature", signature);
		newTenant.set("name", tenant.get("name"));
		newTenant.set("timezone", tenant.get("timezone"));
		newTenant.set("language", tenant.get("language"));
		newTenant.set("joinimprovement", tenant.get("joinimprovement"));
		newTenant.set("newlicense", tenant.get("newlicense"));
		newTenant.set("licensesource", tenant.get("licensesource"));
		// The license and data center counts start at zero on the copy instead of being taken from
		// the source.
		newTenant.set("licensenum", 0);
		newTenant.set("datacenternum", 0);
		DynamicObjectCollection oldLanguages = tenant.getDynamicObjectCollection("languageentry");
		DynamicObjectCollection newLanguages = newTenant.getDynamicObjectCollection("languageentry");
		// Each language row is recreated in the copy with its id, number, name and default flag.
		for (DynamicObject oldLanguage : oldLanguages) {
			DynamicObject newLanguage = newLanguages.addNew();
			newLanguage.set("langid", oldLanguage.get("langid"));
			newLanguage.set("langnumber", oldLanguage.get("langnumber"));
			newLanguage.set("langname", oldLanguage.get("langname"));
			newLanguage.set("isdefault", oldLanguage.get("isdefault"));
		}
		DynamicObjectCollection oldConfs = tenant.getDynamicObjectCollection("entryentity1");
		DynamicObjectCollection newConfs = newTenant.getDynamicObjectCollection("entryentity1");
		// Configuration rows from entryentity1 are copied as key/value pairs.
		for (DynamicObject oldConf : oldConfs) {
			DynamicObject newConf = newConfs.addNew();
			newConf.set("key", oldConf.get("key"));
			newConf.set("value", oldConf.get("value"));
		}
		return newTenant;
	}

}
