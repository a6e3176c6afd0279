/*
 * Checks that a DM script path and a uid match a recorded upgrade, and answers through a POST
 * endpoint. The uid is Base64-decoded and split on underscores into environment, update and data
 * center ids. The upgrade status and the environment are looked up first, then the DM upgrade log
 * for that data center and path. Every failure, including a malformed uid, comes back as a coded
 * fail result with a localized message instead of an exception.
 */
package kd.bos.mc.api.service;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.mode.Environment;
import kd.bos.mc.service.DatacenterUpdateLogService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.upgrade.pojo.UpgradeStatus;
import kd.bos.mc.utils.UpgradeLogUtil;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;

import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.util.Strings;

/**
 * 升级
 */
@ApiController(value = "dev", desc = "升级")
@ApiMapping("/upgrade")
public class UpgradeController {

    /**
     * 校验uid，uid为Base64编码的 envId_updateId_datacenterId
     */
    @ApiPostMapping(value = "/checkUid", desc = "校验uid")
    public CustomApiResult<Object> checkUid(@ApiParam(value = "dm脚本路径", required = true) String dmurl, @ApiParam(value = "uid", required = true) String uid) {

        // A blank argument returns code 601 before any decoding is tried.
        if (Strings.isEmpty(dmurl) || Strings.isEmpty(uid)){
            return CustomApiResult.fail(String.valueOf(601), String.format(ResManager.loadKDString("校验uid接口，传递参数【dmurl：%1$s， uid：%2$s】有误，请检查！", "UpgradeController_3", "bos-mc-webapi", new Object[0]), dmurl, uid));
        }

        try {
            // For example, a uid that decodes to "12_34_56" gives envId 12, updateId 34 and
            // datacenterId 56. Fewer than three parts, or a part that is not a number, throws
            // inside this try, and the catch below reports it with code 101.
            String decodeUid = new String(Base64.decodeBase64(uid.getBytes(StandardCharsets.UTF_8)));
            String[] split = decodeUid.split("_");
            long envId = Long.parseLong(split[0]);
            long updateId = Long.parseLong(split[1]);
            long datacenterId = Long.parseLong(split[2]);

            UpgradeStatus upgradeStatus = UpgradeLogUtil.getUpgradeStatus(updateId);
            Environment environment = EnvironmentService.getEnvironment(envId);
            // Both the upgrade status and the environment must exist, or the call fails with code
            // 101.
            if (Objects.isNull(upgradeStatus) || Objects.isNull(environment)) {
                return CustomApiResult.fail(String.valueOf(101), String.format(ResManager.loadKDString("校验uid接口失败，【envId： %1$d， updateId：%2$d】无对应升级记录。", "UpgradeController_4", "bos-mc-webapi", new Object[0]), envId, updateId));
            }

            // The script path must appear in the DM upgrade log for this update and data center.
            if (!DatacenterUpdateLogService.hasDmUpgrade(updateId, datacenterId, dmurl)) {
                return CustomApiResult.fail(String.valueOf(101), String.format(ResManager.loadKDString("校验uid接口失败，【dmurl：%1$s， updateId：%2$d， datacenterId：%3$d】无对应DM升级记录。", "UpgradeController_5", "bos-mc-webapi", new Object[0]), dmurl, updateId, datacenterId));
            }
            return CustomApiResult.success(ResManager.loadKDString("校验uid通过。", "UpgradeController_6", "bos-mc-webapi", new Object[0]));
        } catch (Exception e) {
            // Any exception from decoding, parsing or the lookups is turned into a code 101 result
            // that carries the exception message.
            return CustomApiResult.fail(String.valueOf(101), String.format(ResManager.loadKDString("校验uid接口失败，%s", "UpgradeController_7", "bos-mc-webapi", new Object[0]), e.getMessage()));
        }
    }
}
