/*
 * Returns an application group for the environment named by number, choosing the lookup by mode. A
 * missing or empty mode means generate, where AppGroupGenerator produces the next group for tag
 * and prod. Mode 1 reads the recorded group from AppGroupGeneratorRecordService. Mode 2 scans the
 * main app groups for the first application in tag. Successful lookups put the group under the key
 * "appGroup", and any exception is returned as an error carrying the full stack trace.
 */
package kd.bos.mc.api.service.gray;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.service.AppGroupGeneratorRecordService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.upgrade.gray.AppGroupGenerator;
import kd.bos.mc.upgrade.gray.MainAppGroupService;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 生成应用组<br></>
 */
@McApiAuth(type = 5)
public class GenerateAppGroup extends McApiService {
    /**
     * 生成模式
     */
    public static final String MODE_GENERATE = "0";
    /**
     * 灰度模式
     */
    public static final String MODE_GRAYING = "1";
    /**
     * 主模式
     */
    public static final String MODE_MAIN = "2";
    /**
     * 环境编码
     */
    @McApiParam
    @McApiOrm(entity = "mc_environment_entity", field = "number")
    public String number;
    /**
     * 应用标识，多个以逗号分隔，bos-all 按 bos 应用查询
     */
    @McApiParam
    public String tag;

    /**
     * 升级产品
     */
    @McApiParam
    public String prod;

    /**
     * 模式：0 生成，1 灰度，2 主应用组
     */
    @McApiParam(notNull = false)
    public String mode;

    /**
     * Records the resolved group for every mode, together with tag and prod, and records the trace
     * when the call fails.
     */
    private static final Logger LOGGER = LoggerBuilder.getLogger(GenerateAppGroup.class);

    /**
     * 生成应用组<br></>
     *
     * @param params 输入参数<br></>
     * @return ApiResult 返回结果<br></>
     */
    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        // The base class validates the annotated parameters first, and its message is returned
        // unchanged when validation fails.
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        // 获取集群 ID
        Long envId = EnvironmentService.getEnvironmentId(number);
        // The default is applied before the switch, so the switch never sees a null mode.
        mode = StringUtils.isEmpty(mode) ? MODE_GENERATE : mode;
        // The environment check runs after mode is defaulted, and it rejects the call before any
        // group lookup.
        if (envId == null) {
            return error(ResManager.loadKDString("无法获取集群ID", "GenerateAppGroup_0", "bos-mc-webapi"));
        }
        try {
            Map<String, String> res = new HashMap<>();
            // Starts empty so that mode 2 reports an empty group when no main group matches.
            String appGroup = StringUtils.getEmpty();
            // An unrecognised mode such as "3" falls to default, which leaves res empty and still
            // returns success.
            switch (mode) {
                case MODE_GENERATE:
                    // 生成应用组
                    AppGroupGenerator generator = new AppGroupGenerator(envId);
                    appGroup = generator.nextAppGroup(tag, prod);
                    LOGGER.info("generate appGroup: {}, tag is {}, prod is {}", appGroup, tag, prod);
                    res.put("appGroup", appGroup);
                    break;
                case MODE_GRAYING:
                    // 获取灰度管理表
                    AppGroupGeneratorRecordService recordService = new AppGroupGeneratorRecordService(envId);
                    appGroup = recordService.getAppGroup(tag, prod);
                    LOGGER.info("graying appGroup: {}, tag is {}, prod is {}", appGroup, tag, prod);
                    res.put("appGroup", appGroup);
                    break;
                case MODE_MAIN:
                    // 获取主应用组
                    DynamicObjectCollection collection = MainAppGroupService.queryMainAppGroup(envId);
                    // With no main groups at all, the lookup is skipped and appGroup stays empty.
                    if (!collection.isEmpty()) {
                        String queryAppId;
                        if ("bos-all".equals(tag)) {
                            // 目前以bos应用作为所有数据的查询条件
                            queryAppId = "bos";
                        } else {
                            // 如果 tag 包含多个应用 ID，则取第一个
                            String[] split = tag.split(",");
                            // Only the first id is used; for example, tag "fi,hr" queries "fi".
                            queryAppId = split[0];
                        }
                        // A tag such as ",fi" gives an empty first id.
                        if (StringUtils.isEmpty(queryAppId)) {
                            // This break leaves the whole switch, so the put below is skipped and
                            // the caller gets success with no "appGroup" key.
                            break;
                        }
                        // 获取对于的主应用组
                        for (DynamicObject object : collection) {
                            String appId = object.getString("appid");
                            if (queryAppId.equals(appId)) {
                                appGroup = object.getString("appgroup");
                                // This break only leaves the loop, so the first row whose appid
                                // matches wins.
                                break;
                            }
                        }
                    }
                    LOGGER.info("main appGroup: {}, tag is {}, prod is {}", appGroup, tag, prod);
                    res.put("appGroup", appGroup);
                    break;
                default:
                    break;
            }
            return success(ResManager.loadKDString("接口调用成功", "GenerateAppGroup_1", "bos-mc-webapi"), res);
        } catch (Exception e) {
            // The full stack trace, not just the message, becomes the error text returned to the
            // caller.
            String traceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
            LOGGER.error("invoke api generate app group error, trace: {}", traceMessage);
            return error(traceMessage);
        }
    }
}
