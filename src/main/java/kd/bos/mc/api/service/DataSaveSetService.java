/*
 * Upserts a value keyed by data center id and key into mc_datasave_entity. The work runs under a
 * distributed lock on that pair, so concurrent writes for the same pair do not both insert a new
 * row. The request waits up to 10 seconds for the lock and returns an error naming the lock key if
 * it cannot get it.
 */
package kd.bos.mc.api.service;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.utils.MainPageUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;

import org.slf4j.Logger;

@McApiAuth(type = 5)
public class DataSaveSetService extends McApiService {
    @McApiParam(name = "DCID")
    public String dcId;

    @McApiParam
    public String key;

    @McApiParam
    public String value;

    private static final Logger LOGGER = LoggerBuilder.getLogger(DataSaveSetService.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params))
            return error(getErrorMessage());

        // The lock key is plain concatenation; DCID "dc1" with key "k" locks "dc1k".
        String lockKey = this.dcId + this.key;
        try (DLock lock = DLock.create(lockKey).fastMode()) {
            // tryLock waits at most 10000 ms. A false result falls through to the concurrent-write
            // error below, and the row is left untouched.
            if (lock.tryLock(10000L)) {
                DynamicObject data;
                DynamicObject[] objects = BusinessDataServiceHelper.load("mc_datasave_entity", "id,dcid,value", new QFilter[] {
                        new QFilter("dcid", "=", this.dcId)
                                .and(new QFilter("key", "=", this.key)) });
                LOGGER.info(ResManager.loadKDString("苍穹API(/datasave/set)数据加载完成。", "DataSaveSetService_0", "bos-mc-webapi"));
                // More than one matching row is refused so that the write does not choose one of
                // them arbitrarily.
                if (objects != null && objects.length > 1)
                    return error(ResManager.loadKDString("数据错误:数据库中已存在DCID和key完全相同的多条数据,请联系DBA修复数据.", "DataSaveSetService_1", "bos-mc-webapi"));
                // Exactly one row means its value is overwritten; no row means a new one is
                // created with DCID and key.
                if (objects != null && objects.length == 1) {
                    data = objects[0];
                } else {
                    data = BusinessDataServiceHelper.newDynamicObject("mc_datasave_entity");
                    data.set("dcid", this.dcId);
                    data.set("key", this.key);
                }
                data.set("value", this.value);
                SaveServiceHelper.save(new DynamicObject[] { data });
                LOGGER.info(ResManager.loadKDString("苍穹调用API(/datasave/set) 结束................", "DataSaveSetService_2", "bos-mc-webapi"));
                // Every key except "cosmic_guard" records a "CosmicLogin" API statistic.
                if (!"cosmic_guard".equals(this.key))
                    MainPageUtils.apiStatistical("CosmicLogin");
                return success(null);
            }
            return error(String
                    .format(ResManager.loadKDString("配置并发写入失败，key:%s", "DataSaveSetService_3", "bos-mc-webapi"), lockKey));
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return error(e.getMessage());
        }
    }
}
