/*
 * Updates the console's own settings from API parameters: each non-empty String parameter is
 * mapped through SELF_CONF_MAP to a key of mc_selfconf_entity, and the existing rows with those
 * keys get the new values and are saved together. When mcserviceurl is among them, the common
 * config item mc.server.url receives the same value. Parameters that cannot be mapped are logged
 * and named in the result without stopping the others.
 */
package kd.bos.mc.api.service;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.service.CommonConfService;
import kd.bos.mc.utils.Tools;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 修改自身配置的接口
 */
@McApiAuth(type=5)
public class EditMCSelfConf extends McApiService {
	@McApiParam(notNull=false)
	public String mcServiceUrl;//控制台服务地址
	
	@McApiParam(notNull=false)
	public String mcAppStorePath;//应用仓库地址

	@McApiParam(notNull=false)
	public String mcStaticResourcePath;//静态资源地址
	
	@McApiParam(notNull=false)
	public String patchWareHouseUrl;//补丁包地址
	
	@McApiParam(notNull=false)
	public String patchWareHousePath;//补丁包仓库地址
	
	@McApiParam(notNull=false)
	public String attachmentUrl;//附件地址
	
	/**
	 * Maps parameter field names to key column values in mc_selfconf_entity; a String field given
	 * a value without an entry here is reported as failed.
	 */
	private static final Map<String, String> SELF_CONF_MAP = new HashMap<String, String>(8);

	static {
		SELF_CONF_MAP.put("mcServiceUrl", "mcserviceurl");
		SELF_CONF_MAP.put("mcAppStorePath", "mcappstorepath");
		SELF_CONF_MAP.put("mcStaticResourcePath", "mcstaticresourcepath");
		SELF_CONF_MAP.put("patchWareHouseUrl", "patchwarehouseurl");
		SELF_CONF_MAP.put("patchWareHousePath", "patchwarehousepath");
		SELF_CONF_MAP.put("attachmentUrl", "attachmenturl");
	}
	
	private static final Logger LOGGER = LoggerBuilder.getLogger(EditMCSelfConf.class);

	@Override
	public ApiResult doCustomService(Map<String, Object> params) {
		if (!super.beforeCustomService(params)) {
			return error(getErrorMessage());
		}
		
		// 遍历参数，收集所有不为空参数的配置
		Class<?> clazz = this.getClass();
		// The returned fields include static ones; SELF_CONF_MAP and LOGGER are dropped by the
		// type check below, leaving only the String parameters.
		Field[] fields = clazz.getDeclaredFields();
		Map<String, Object> map = new HashMap<String, Object>(fields.length);
		List<String> failedList = new ArrayList<String>(fields.length);
		
		for(Field field : fields) {
			if (!field.getType().equals(String.class)) {
				continue;
			}
			
			String name = field.getName();
			try {
				String value = (String)field.get(this);
				// Null or empty values leave that setting unchanged.
				if(StringUtils.isEmpty(value)) {
					continue;
				}
				if (!SELF_CONF_MAP.containsKey(name)) {
					throw new Exception(String
							.format(ResManager.loadKDString("映射关系[SELF_CONF_MAP]中无[%s]映射值，请联系管理员。",
									"EditMCSelfConf_0", "bos-mc-webapi"), name));
				}
				map.put(SELF_CONF_MAP.get(name), value);
			} catch (Exception e) {
				// A failure affects only this field; the loop continues and the name is appended
				// to the result message.
				failedList.add(name);
				LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
			}
		}
		
		if(map.isEmpty()) {
			return error(ResManager.loadKDString("未读取到待更新配置，请检查参数。", "EditMCSelfConf_1", "bos-mc-webapi"));
		}
		
		// 将解析出来的参数更新
		DynamicObject[] cfs = BusinessDataServiceHelper.load("mc_selfconf_entity","id,key,value"
				, new QFilter[] {new QFilter("key","in",map.keySet())});
		
		// Only keys that already have a row are updated; a mapped key with no row in
		// mc_selfconf_entity is not created.
		for(DynamicObject cf : cfs) {
			String key = cf.getString("key");
			if(map.containsKey(key)) {
				cf.set("value", map.get(key));
			}
		}
		
		SaveServiceHelper.save(cfs);
		
		// mcserviceurl更新后，更新公共配置项的mc.server.url数据
		Object mcServiceUrl = map.get("mcserviceurl");
		// For example, mcServiceUrl=x alone updates the mcserviceurl row and sets mc.server.url to
		// x, if that common item exists.
		if(mcServiceUrl != null) {
			DynamicObject data = CommonConfService.getByNumber("mc.server.url");
			if(Objects.nonNull(data)) {
				data.set("value",mcServiceUrl);
				SaveServiceHelper.save(new DynamicObject[] {data});
			}
		}
		
		// 更新成功
		String log = ResManager.loadKDString("调用接口修改自身配置成功！", "EditMCSelfConf_2", "bos-mc-webapi");
		// Partial failures still return success, with the failed field names appended to the
		// message.
		if(!failedList.isEmpty()) {
			log += String.format(ResManager.loadKDString("部分参数保存失败，请查看后台日志：%s", "EditMCSelfConf_3", "bos-mc-webapi"), 
					String.join(",", failedList));
		}
		Tools.addLog("mc_selfconf_entity"
				, ResManager.loadKDString("修改", "EditMCSelfConf_4", "bos-mc-webapi")
				, log);
		
		return success(log);
	}
}
