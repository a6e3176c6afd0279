/*
 * Caches database connection records by id in a static concurrent map shared by all callers. Reads
 * load through DbConnectionService on a miss, and clearCache drops every entry.
 */
package kd.bos.mc.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.service.DbConnectionService;

/**
 * 发布缓存：发布到集群的数据中心信息所引用的数据库连接（mc_dbconnection_entity），按 id 缓存
 */
public class DeployCacheManager {

    /**
     * Shared by all threads; ConcurrentHashMap keeps concurrent reads and loads consistent.
     */
    private static final Map<Long, DynamicObject> DB_CONNECTIONS = new ConcurrentHashMap<>();

    private DeployCacheManager() {
    }

    /**
     * 数据库连接（DbConnectionService.getDbConnection），不存在时为 null（不缓存）
     */
    public static DynamicObject getDbConnection(long id) {
        // computeIfAbsent stores nothing when the loader returns null, so a missing connection is
        // looked up again on every call. Found records stay cached until clearCache.
        return DB_CONNECTIONS.computeIfAbsent(id, DbConnectionService::getDbConnection);
    }

    /**
     * 清空缓存，之后的读取取当前数据
     */
    public static void clearCache() {
        // Call this after connection records change; otherwise cached records keep being returned.
        DB_CONNECTIONS.clear();
    }
}
