/*
 * Static-only holder for cache operations; the private constructor blocks instances.
 */
package kd.bos.mc.permit.cache;

/**
 * 控制台的数据缓存
 */
public class PermCacheMrg {

    private PermCacheMrg() {
    }

    /**
     * 清除实体的缓存数据，使下次加载读取当前数据。控制台目前不缓存实体数据（加载都直接读取存储），因此无需清除任何内容。
     */
    public static void clearDataEntityCache(String entityName) {
    }

}
