/*
 * Removes service degradation entries for a tenant from both ZooKeeper and the database. Current
 * entries are first synced from ZooKeeper into the database. The requested rows are then loaded,
 * grouped by their data center id and removed from ZooKeeper group by group, and only after that
 * are the database rows deleted. Any exception in these steps is logged and reported as one
 * generic error; success returns code 100.
 */
package kd.bos.mc.api.service;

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
import kd.bos.mc.mode.Tenant;
import kd.bos.mc.service.ForBiddenService;
import kd.bos.mc.service.TenantService;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.slf4j.Logger;

@McApiAuth(type = 5)
public class DeleteServiceForbidden extends McApiService {
	private static final Logger logger = LoggerBuilder.getLogger(CreateServiceForbidden.class);

	@McApiParam
	public String tenantNumber;

	@McApiParam
	public List<Long> ids;

	@Override
	public ApiResult doCustomService(Map<String, Object> parameters) {
		if (!super.beforeCustomService(parameters)) {
			return error(getErrorMessage());
		}
		Tenant tenant = TenantService.getTenantByTenantNumber(tenantNumber);
		if (Objects.isNull(tenant)) {
			return error(ResManager.loadKDString("租户配置信息不存在", "DeleteServiceForbidden_0", "bos-mc-webapi"));
		}
		try {
			// 先同步zk中的信息到db
			ForBiddenService.syncZk2Db(tenant);
			// 删除zk上的降级信息, 需要根据数据中心分组
			Map<Object, DynamicObject> dbInfos = BusinessDataServiceHelper.loadFromCache(this.ids.toArray(),
					"mc_service_forbidden");

			// Grouping by data center id lets the ZooKeeper removal handle each data center's
			// entries together.
			Map<Long,List<DynamicObject>> map=dbInfos.values().stream().collect(Collectors.groupingBy(p-> p.getDynamicObject("datacenter").getLong("id")));

			ForBiddenService.delTenantForBiddenInfoByIdFromZk(map);

			// 最后把数据库中的信息删除
			List<Long> ids = dbInfos.keySet().stream().map(p -> (Long) p).collect(Collectors.toList());
			ForBiddenService.delTenantForBiddenInfoFromDb(ids);

		} catch (Exception e) {
			logger.error("delete serviceForbidden error: {}", e.getMessage(), e);
			return error(ResManager.loadKDString("删除服务降级失败，请检查", "DeleteServiceForbidden_1", "bos-mc-webapi"));
		}
		return success(100,ResManager.loadKDString("删除服务降级成功", "DeleteServiceForbidden_2", "bos-mc-webapi"), null);

	}
}
