package kd.bos.mc.upgrade.gray;

import java.util.List;

/**
 * 数据中心一个产品的灰度策略：应用、应用组和灰度用户（含 * 时为全部用户）
 */
public record GrayDeployInfo(String dcId, String prodNum, String appIds, String appGroup, List<String> users) {
}
