package kd.bos.mc.upgrade;

/**
 * 蓝绿部署
 */
public class BGUtils {

    private BGUtils() {
    }

    /**
     * 接收升级的集群：未配置蓝绿部署时即集群本身
     */
    public static long getClusterId4Update(long clusterId) {
        return clusterId;
    }
}
