/*
 * Creates a new cluster as a copy of an existing one. doCustomService first refuses when either
 * the new number or the new name is already in use. It then loads the source cluster with the
 * columns from getEnvColumns and lets copyEnvColumns build a fresh record from it. Finally it
 * stamps the new number and name, saves the record and writes an operation log. Both configuration
 * entry lists are copied row by row, so the copy starts with the source's settings but has its own
 * id.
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
import kd.bos.mc.utils.Tools;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * <p>
 * Title: CopyCluster</p>
 * <p>
 * Description: 复制集群<br>
 */
@McApiAuth(type = 5)
public class CopyCluster extends McApiService {

	@McApiParam
	@McApiOrm(entity = "mc_environment_entity", field = "number")
	public String oldClusterNumber;

	/**
	 * 编号
	 */
	@McApiParam(length = 60)
	public String clusterNumber;

	/**
	 * 名称
	 */
	@McApiParam(length = 100)
	public String clusterName;

	@Override
	public ApiResult doCustomService(Map<String, Object> params) {
		if (!super.beforeCustomService(params)) {
			return error(this.getErrorMessage());
		}
		// The filter matches on number or name, so a clash on either one alone returns 602.
		if (QueryServiceHelper.exists("mc_environment_entity",
				new QFilter[] { new QFilter("number", "=", clusterNumber).or(new QFilter("name", "=", clusterName)) })) {
			return error(602, ResManager.loadKDString("集群编码或名称已存在，无法重复使用。", "CopyCluster_0", "bos-mc-webapi", new Object[0]));
		}
		DynamicObject env = BusinessDataServiceHelper.loadSingle("mc_environment_entity", getEnvColumns(),
				new QFilter[] { new QFilter("number", "=", oldClusterNumber) });
		DynamicObject newEnv = copyEnvColumns(env);
		newEnv.set("number", clusterNumber);
		newEnv.set("name", clusterName);
		SaveServiceHelper.save(new DynamicObject[] { newEnv });
		Tools.addLog("mc_environment_entity",
				ResManager.loadKDString("新增", "CopyCluster_1", "bos-mc-webapi", new Object[0]),
				String.format(ResManager.loadKDString("调用接口复制新增集群[%s]成功", "CopyCluster_2", "bos-mc-webapi", new Object[0]), clusterNumber));
		return success(null);
	}

	/**
	 * Lists the columns loaded from the source cluster, including the two entry lists and their
	 * fields, that copyEnvColumns reads from.
	 */
	private static String getEnvColumns() {
		return "id,number,name,version,zkurl,zkrootpath,serviceurl,xconsoleukey,xapiclientsecret,xapiclientid,region,cname,pid,appstoremachine,path,url,static_rs_machine,static_rs_path,status,envtype,description,entryentity,confproperty,value,advanceconfig,advancekey,advancevalue,enable,monitordb";
	}

	/**
	 * 拷贝原集群信息
	 * 
	 * @param env 原集群对象
	 * @return 复制集群对象
	 */
	private static DynamicObject copyEnvColumns(DynamicObject env) {
		DynamicObject newEnv = BusinessDataServiceHelper.newDynamicObject("mc_environment_entity");
		// A single random id serves as both id and masterid of the copy.
		Long id = CommonUtils.createRandomID();
		newEnv.set("id", id);
		newEnv.set("masterid",id);
		newEnv.set("version", env.get("version"));
		newEnv.set("zkurl", env.get("zkurl"));
		newEnv.set("zkrootpath", env.get("zkrootpath"));
		newEnv.set("serviceurl", env.get("serviceurl"));
		newEnv.set("description", env.get("description"));
		newEnv.set("envtype", env.get("envtype"));
		newEnv.set("appstoremachine", env.get("appstoremachine"));
		newEnv.set("path", env.get("path"));
		newEnv.set("url", env.get("url"));
		newEnv.set("static_rs_machine", env.get("static_rs_machine"));
		newEnv.set("static_rs_path", env.get("static_rs_path"));
		newEnv.set("path", env.get("path"));
		newEnv.set("monitordb", env.get("monitordb"));
		// Only the fields set here carry over from the source. The timestamps are new, and the
		// copy is always created enabled ("1") with status "C", whatever the source had.
		newEnv.set("createtime", new Date());
		newEnv.set("modifytime", new Date());
		newEnv.set("enable", "1");
		newEnv.set("status", "C");
		DynamicObjectCollection confs = env.getDynamicObjectCollection("entryentity");
		DynamicObjectCollection newConfs = newEnv.getDynamicObjectCollection("entryentity");
		DynamicObjectCollection advanceConfs = env.getDynamicObjectCollection("advanceconfig");
		DynamicObjectCollection newAdvanceConfs = newEnv.getDynamicObjectCollection("advanceconfig");
		// Each configuration row becomes a new row in the copy's own entry list, keeping its
		// property and value; the advanced rows below likewise keep their key and value.
		for(DynamicObject conf : confs) {
			DynamicObject newConf = newConfs.addNew();
			newConf.set("confproperty", conf.get("confproperty"));
			newConf.set("value", conf.get("value"));
		}
		for(DynamicObject advanceConf : advanceConfs) {
			DynamicObject newAdvanceConf = newAdvanceConfs.addNew();
			newAdvanceConf.set("advancekey", advanceConf.get("advancekey"));
			newAdvanceConf.set("advancevalue", advanceConf.get("advancevalue"));
		}
		return newEnv;
	}
}
