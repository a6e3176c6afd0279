/*
 * Adds one database entry to a data center that is not yet enabled. doCustomService loads the
 * center, gathers every key already used by its databases, and keeps only the new keys from the
 * comma-separated dbKey. It then builds a DataBase from dcId, dbId, dbSchema and those keys
 * through dataBase4DbKey. The new entry is appended to the center's list, and the whole center is
 * written by saveData in its own transaction. Any exception from the key checks or the save is
 * logged and turned into an error result.
 */
package kd.bos.mc.api.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.mode.DataBase;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.DbKeyService;
import kd.bos.mc.utils.Tools;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * <p>
 * Title: AddDataBaseService</p>
 * <p>
 * Description: 新增数据中心分库<br>
 */
@McApiAuth(type = 5)
public class AddDataBaseService extends McApiService {

	@McApiParam
	@McApiOrm(entity = "mc_datacenter_entity", field = "id")
	public long dcId;

	@McApiParam
	@McApiOrm(entity = "mc_dbconnection_entity", field = "id")
	public long dbId;

	/**
	 * Comma-separated list of key numbers; keys already held by a database of the same center are
	 * dropped, not rejected.
	 */
	@McApiParam
	public String dbKey;

	/**
	 * The pattern needs a first character that is a letter, underscore or dollar, and at least two
	 * characters overall, so "a1" passes while "1a" and "a" fail.
	 */
	@McApiParam(regex = "^[A-Za-z_$]+[A-Za-z_$\\d]+$", regexMsg = "数据库实例名只能由数字，字母(Aa-Zz)，_（下划线）和$组成,且不能以数字开头")
	public String dbSchema;

	private static Logger LOGGER = LoggerBuilder.getLogger(AddDataBaseService.class);

	@Override
	public ApiResult doCustomService(Map<String, Object> params) {
		if (!super.beforeCustomService(params)) {
			return error(this.getErrorMessage());
		}
		DataCenter dc = DataCenterService.getDataCenterById(dcId);
		if (Objects.isNull(dc)) {
			return error(String.format(ResManager.loadKDString("无法获取数据中心[%s]", "AddDataBaseService_1", "bos-mc-webapi"), dcId));
		}
		//已启用的数据中心不能编辑
		if (dc.isEnable()) {
			return error(ResManager.loadKDString("不允许对已启用的数据中心进行编辑。", "AddDataBaseService_2", "bos-mc-webapi"));
		}
		List<DataBase> dataBases = dc.getDataBaseList();
		List<String> oldKeys = new ArrayList<>();
		for (DataBase dataBase : dataBases) {
			//获取到所有已存在的数据库发号
			oldKeys.addAll(dataBase.getIds());
		}
		// 从传入的分库标识中筛选出不重复的
		List<String> dbKeys = getDiffKey(oldKeys, dbKey);
		// Empty only when every given key is already used; with used keys [k1, k2], input "k1,k2"
		// creates nothing, while "k2,k3" goes on with [k3] alone.
		if (dbKeys.isEmpty()) {
			return error(ResManager.loadKDString("无可用的分库标识，传入分库标识已使用。", "AddDataBaseService_3", "bos-mc-webapi"));
		}
		try {
			DataBase dataBase = new DataBase();
			dataBase.setDcId(dcId);
			dataBase.setDbId(dbId);
			dataBase.setDbinstance(dbSchema);
			dataBase4DbKey(dataBase, dbKeys);
			// The list taken from the center is extended in place and set back, so the save writes
			// the existing databases together with the new one.
			dataBases.add(dataBase);
			dc.setDataBaseList(dataBases);
			saveData(dc);
			Tools.addLog("mc_datacenter_entity",
				ResManager.loadKDString("新增", "AddDataBaseService_4", "bos-mc-webapi"),
				String.format(ResManager.loadKDString("调用创建数据中心接口创建数据中心[%s]成功。", "AddDataBaseService_5", "bos-mc-webapi"), dc.getDcName()));
			return success(dc);
		} catch (Exception e) {
			LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
			return error(e.getMessage());
		}
	}


	/**
	 * 保存数据
	 */
	private static void saveData(DataCenter dataCenter) {
		// requiresNew runs the save in a separate transaction; on failure it is marked for
		// rollback, the failure is logged, and the exception is rethrown so doCustomService
		// reports its message.
		try (TXHandle h = TX.requiresNew()) {
			try {
				DataCenterService.saveDataCenter(dataCenter, dataCenter.getTenantId());
			} catch (Exception e) {
				h.markRollback();
				Tools.addLog("mc_datacenter_entity",
					ResManager.loadKDString("保存", "AddDataBaseService_7", "bos-mc-webapi"),
					String.format(ResManager.loadKDString("调用接口保存数据中心[%s]失败", "AddDataBaseService_8", "bos-mc-webapi"), dataCenter.getDcName()));
				throw e;
			}
		}
	}

	/**
	 * 将分库标识设置为DataBase对象的属性
	 *
	 * @param dataBase 分库对象
	 * @param dbKeys   分库发号参数
	 */
	private static void dataBase4DbKey(DataBase dataBase, List<String> dbKeys) throws Exception {
		//校验编号是否存在
		for (String key : dbKeys) {
			// All keys are checked before the DataBase is touched, so one unknown key aborts with
			// nothing set on it.
			if (!DbKeyService.isExistNumber(key, null)) {
				throw new Exception(String.format(ResManager.loadKDString("该编号[%s]的分库标识不存在。", "AddDataBaseService_10", "bos-mc-webapi"), key));
			}
		}
		String dbKey = String.join(",", dbKeys);
		// Resolves the joined numbers, for example "k3,k4", to their record ids, which become the
		// split list alongside the key numbers themselves.
		List<Long> ids = DbKeyService.getIdsByNumbers(dbKey);
		dataBase.setIds(dbKeys);
		dataBase.setSplitList(ids);
		// The database name comes from the first key whose record has a non-empty name; if none
		// has one, no name is set.
		for (String key : dbKeys) {
			DynamicObject object = DbKeyService.getByNumber(key);
			if (object != null && StringUtils.isNotEmpty(object.getString("name"))) {
				dataBase.setDbName(object.getString("name"));
				break;
			}
		}
	}

	/**
	 * 获取传入发号中尚未被使用的发号
	 *
	 * @param oldKeys 已存在的发号
	 * @param dbKey   传入的发号
	 * @return 未被使用的发号
	 */
	private static List<String> getDiffKey(List<String> oldKeys, String dbKey) {
		// Splits the comma-separated input and keeps, once each, only keys not found in oldKeys. For example,
		// oldKeys [1, 2] and input "2,3" give [3].
		List<String> dbKeys = Arrays.stream(dbKey.split(",")).filter(Objects::nonNull).distinct().collect(Collectors.toList());
		List<String> keys = new LinkedList<>();
		// The map serves as a lookup set of used keys, and the result keeps the input order of the
		// keys that survive.
		Map<String, Integer> map = new HashMap<>(oldKeys.size());
		for (String key : oldKeys) {
			map.put(key, 1);
		}
		for (String key : dbKeys) {
			if (map.get(key) == null) {
				keys.add(key);
			}
		}
		return keys;
	}
}
