/*
 * Starts a DM package upgrade from an API request. doCustomService first checks the data JSON. It
 * then builds the list of package urls through the DMComposer methods and resolves the environment
 * id. Next it wraps a PatchInfo and the execute-unit map from genExecuteUnitMap in an UpgradeParam
 * and hands that to the default upgrade flow. The flow's JSON is returned in the historical
 * format. A failure while building the url list or while upgrading returns an error that includes
 * stack trace text.
 */
package kd.bos.mc.api.service;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.upgrade.FlowControl;
import kd.bos.mc.upgrade.PatchInfo;
import kd.bos.mc.upgrade.UpgradeParam;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.upgrade.transformer.UpgradeStateTransformer;
import kd.bos.mc.utils.Tools;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * @description: 升级接口-DM
 */
@McApiAuth(type = 5)
public class UpgradeForDmService extends McApiService implements DMComposer {
    /**
     * 环境编码
     */
    @McApiParam(name = "number")
    @McApiOrm(entity = "mc_environment_entity", field = "number")
    public String envNum;
    /**
     * 文件路径URL和文件名称组合
     */
    @McApiParam(name = "data")
    public JSONObject dataJson;
    /** 是否只重建 */
    @McApiParam(name = "rebuildOnly", notNull = false)
    public boolean isRebuildOnly = false;
    /** 是否大表打包*/
    @McApiParam(notNull = false)
    public boolean bigTablePack = false;
    /** 是否开启并行升级*/
    @McApiParam(notNull = false)
    public boolean isParallelUpgrade = false;
    /**
     * 版本号
     */
    @McApiParam
    public String version;
    /**
     * 数据中心id,id以逗号分隔
     */
    @McApiParam(name = "dcIds", notNull = false)
    public String dataCenterId;
    private static final Logger LOGGER = LoggerBuilder.getLogger(UpgradeForDmService.class);

    /**
     * 执行API接口
     */
    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        // DM包多文件
        String pathUrl = dataJson.getString("pathUrl");
        String fileName = dataJson.getString("fileName");
        String dmList = dataJson.getString("dmList"); //多个dm列表
        String upgradeScope = dataJson.getString("upgradeScope");
        // The checks run in order: missing path, then a path that does not start with http, then
        // fileName and dmList both empty. The first check that fails decides the message.
        if (StringUtils.isEmpty(pathUrl)) {
            return error(ResManager.loadKDString("必须传入文件目录地址(pathUrl)","UpgradeForDmService_0", "bos-mc-webapi", new Object[0]));
        } else if (!pathUrl.startsWith("http")) {
            return error(ResManager.loadKDString("仅支持传入Http地址（pathUrl）。", "UpgradeForDmService_1", "bos-mc-webapi", new Object[0]));
        }else if (StringUtils.isEmpty(fileName) && StringUtils.isEmpty(dmList)) {
            return error(ResManager.loadKDString("参数(fileName)和参数(dmList)不能都为空", "UpgradeForDmService_2", "bos-mc-webapi", new Object[0]));
        }

        //解析配置文件
        List<String> urls;
        try {
            // When dmList is present it takes precedence, and fileName and upgradeScope are used
            // only when dmList is empty.
            if (StringUtils.isEmpty(dmList)){
                urls = this.dmUrlsCompose(pathUrl, fileName, upgradeScope);
            }else {
                urls = this.dmUrlsCompose(pathUrl, dmList);
            }
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            // The message holds both the exception message and the full stack trace, so the caller
            // sees why the package list could not be read.
            return error(String.format(ResManager.loadKDString("读取DM包列表文件失败:%s", "UpgradeForDmService_3", "bos-mc-webapi", new Object[0]), e.getMessage() + "[" + ExceptionUtils.getExceptionStackTraceMessage(e) + "]"));
        }
        //校验环境账号，如果环境账号不为注册环境账号，则使用0
        Long envId = EnvironmentService.getEnvironmentId(this.envNum);
        // An environment number that is not registered falls back to id 0 instead of rejecting the
        // request.
        if (Objects.isNull(envId)) {
           envId = 0L;
        }
        try {
            // The map is built before the patch info because it decides which upgrade units the
            // flow will run.
            Map<String, Object> executeUnitMap = genExecuteUnitMap();
            LOGGER.info(String.format(ResManager.loadKDString("升级接口所有入参：envId -> {%1$s}, urls -> {%2$s}", "UpgradeForDmService_4", "bos-mc-webapi", new Object[0]), envId, urls));
            // The data center ids pass through as the raw comma-separated string, and the fixed
            // type "cosmic_dm_upgrade" marks this as a DM upgrade.
            PatchInfo patchInfo = UpgradeUtil.getPatchInfo(envId, urls, this.version, this.dataCenterId, "cosmic_dm_upgrade", isParallelUpgrade);
            // The path argument stays null because the packages arrive through the PatchInfo set
            // on the next line.
            UpgradeParam upgradeParam = new UpgradeParam(envId, this.dataCenterId, null, null, executeUnitMap);
            upgradeParam.setPatchInfo(patchInfo);
            upgradeParam.setFromApi(true);
            upgradeParam.setBigTablePack(bigTablePack);
            Tools.addLog("mc_update_choice",
                    ResManager.loadKDString("升级","UpgradeForDmService_5", "bos-mc-webapi", new Object[0]),
                    ResManager.loadKDString("调用兼容接口升级","UpgradeForDmService_6", "bos-mc-webapi", new Object[0]));
            // Flow control runs the upgrade and returns its state JSON, which is converted below
            // to the older response format.
            JSONObject upgradeJson = FlowControl.getFlowControl().defaultUpgrade(upgradeParam);
            return success(UpgradeStateTransformer.getHistoricalUpgradeJson(upgradeJson));
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            // Upgrade failures return the stack trace text in the error message.
            return error(String.format(ResManager.loadKDString("升级错误:%s", "UpgradeForDmService_7", "bos-mc-webapi", new Object[0]), ExceptionUtils.getExceptionStackTraceMessage(e)));
        }
    }
    
	@Override
	public Map<String, Object> genExecuteUnitMap() {
		 Map<String, Object> res = new HashMap<>();
		 // Rebuild-only turns off the datacenter unit and turns on metadata. Otherwise only the
		 // datacenter unit is set to true, and the metadata key is left absent.
		 if(isRebuildOnly) {
			res.put("mc.upgrade.datacenter", Boolean.FALSE);
			res.put("mc.upgrade.metadata", Boolean.TRUE);
		 }else {
			 res.put("mc.upgrade.datacenter", Boolean.TRUE);
		 }
		 return res;
	}

}
