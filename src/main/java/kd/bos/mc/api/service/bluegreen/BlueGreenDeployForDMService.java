/*
 * Accepts an API request to upgrade an environment from DM packages, as either a blue-green
 * metadata upgrade (META) or a business preset-data upgrade (PRE_INS_DATA). The public annotated
 * fields carry the request parameters. doCustomService resolves the environment, parses the mode,
 * checks the blue-green state and switches the target id to the green cluster. It then calls
 * parseDMList to build the package URLs from dataJson, and deploy to build an UpgradeParam and
 * start the upgrade through FlowControl. Validation failures and any Throwable from that path come
 * back as error results, not as exceptions.
 */
package kd.bos.mc.api.service.bluegreen;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.api.service.DMComposer;
import kd.bos.mc.api.service.UpgradeForDmService;
import kd.bos.mc.common.enums.UpgradeType;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.upgrade.BGUtils;
import kd.bos.mc.upgrade.FlowControl;
import kd.bos.mc.upgrade.PatchInfo;
import kd.bos.mc.upgrade.UpdateException;
import kd.bos.mc.upgrade.UpgradeModel;
import kd.bos.mc.upgrade.UpgradeParam;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.utils.Tools;
import kd.bos.util.ExceptionUtils;

import org.slf4j.Logger;

public class BlueGreenDeployForDMService extends McApiService implements DMComposer {

    private static final Logger logger = LoggerBuilder.getLogger(UpgradeForDmService.class);

    /**
     * Fixed execution-unit map shared by every request through genExecuteUnitMap; the unmodifiable
     * wrapper makes any attempt to change the shared instance throw UnsupportedOperationException.
     */
    private static final Map<String, Object> EXECUTE_MAP;
    static {
        Map<String, Object> builder = new HashMap<>();
        builder.put("mc.upgrade.datacenter", Boolean.TRUE);
        EXECUTE_MAP = Collections.unmodifiableMap(builder);
    }

    /**
     * Environment number, mapped to the number field of mc_environment_entity and turned into an
     * id by EnvironmentService.getEnvironmentId.
     */
    @McApiParam(name = "number")
    @McApiOrm(entity = "mc_environment_entity", field = "number")
    public String envNum;

    /**
     * Request body holding pathUrl, fileName, dmList and upgradeScope, which are read only by
     * parseDMList.
     */
    @McApiParam(name = "data")
    public JSONObject dataJson;

    /**
     * Passed unchanged to UpgradeUtil.getPatchInfo when the patch info is built.
     */
    @McApiParam
    public String version;

    /**
     * 升级模式，可选参数：META、PRE_INS_DATA（不区分大小写）
     */
    @McApiParam
    public String type;


    @Override
    public ApiResult doCustomService(Map<String, Object> params){
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        // The lookup runs before the try block, so an exception here leaves the method instead of
        // becoming an error result.
        long envId = EnvironmentService.getEnvironmentId(envNum);
        try{
            //入参需要添加类型type 判断类返回对应的升级模式对象
            UpgradeModel upgradeModel = parseType();
            boolean isBg = BGUtils.isBGDeploy(envId);
            // In blue-green mode three conditions reject the request: an upgrade already in
            // progress, a non-blank message from the data-center settings check, or a green
            // cluster id of 0 (none configured).
            if(isBg) {
                if (UpgradeUtil.isBGUpdating(envId)) {
                    return error(ResManager.loadKDString("\u5f53\u524d\u96c6\u7fa4\u6b63\u5728\u8fdb\u884c\u84dd\u7eff\u5347\u7ea7\u4e2d\uff0c\u8bf7\u53cc\u51fb\u96c6\u7fa4\u67e5\u770b\u5347\u7ea7\u8fdb\u5ea6\u3002",
                            "BlueGreenDeployForDMService_0", "bos-mc-webapi",
                            new Object[0]));
                }
                String msg = BGUtils.checkDcBSettings(envId);
                if (StringUtils.isNotBlank(msg)) {
                    return error(msg);
                }
                long greenId = BGUtils.isExistGreenCluster(envId);
                if (greenId == 0L) {
                    return error(ResManager.loadKDString("\u8be5\u96c6\u7fa4\u672a\u914d\u7f6e\u7eff\u96c6\u7fa4\u3002",
                            "BlueGreenDeployForDMService_1", "bos-mc-webapi",
                            new Object[0]));
                }
                // From here on envId is the green cluster, so patch info, data centers and the
                // upgrade all target the green cluster, not the requested environment.
                envId = greenId;
            }
            // Together with the next check, only two combinations proceed: blue-green with META,
            // or not blue-green with PRE_INS_DATA.
            if(isBg && upgradeModel != UpgradeModel.META){
                return error(ResManager.loadKDString("\u8bf7\u8fdb\u884c\u84dd\u7eff\u5207\u6362\u540e\u518d\u8fdb\u884c\u4e1a\u52a1\u6570\u636e\u5347\u7ea7\u3002",
                        "BlueGreenDeployForDMService_2", "bos-mc-webapi",
                        new Object[0]));
            }
            if(!isBg &&  upgradeModel ==  UpgradeModel.META){
                return error(ResManager.loadKDString("\u5f53\u524d\u96c6\u7fa4\u672a\u5f00\u542f\u84dd\u7eff\u5347\u7ea7\uff0c\u4e0d\u80fd\u6267\u884c\u84dd\u7eff\u5347\u7ea7\u3002",
                        "BlueGreenDeployForDMService_3", "bos-mc-webapi",
                        new Object[0]));
            }
            List<String> dmList = parseDMList();
            return deploy(envId, dmList,upgradeModel);
        } catch (Throwable t){
            logger.error("blue-green deployment error.", t);
            return error(t.getMessage());
        }
    }

    /**
     * Requires pathUrl, plus at least one of fileName and dmList; each missing value raises
     * IllegalArgumentException, which doCustomService turns into an error result.
     */
    private List<String> parseDMList(){
        String pathUrl = dataJson.getString("pathUrl");
        String fileName = dataJson.getString("fileName");
        String dmList = dataJson.getString("dmList");
        String upgradeScope = dataJson.getString("upgradeScope");
        if(StringUtils.isEmpty(pathUrl)){
            throw new IllegalArgumentException(ResManager.loadKDString("\u5fc5\u987b\u4f20\u5165\u6587\u4ef6\u76ee\u5f55\u5730\u5740(pathUrl)",
                    "BlueGreenDeployForDMService_4", "bos-mc-webapi",
                    new Object[0]));
        }else{
            // The prefix check is case-sensitive and also accepts https URLs.
            if(!pathUrl.startsWith("http")){
                throw new IllegalArgumentException(ResManager.loadKDString("\u4ec5\u652f\u6301\u4f20\u5165Http\u5730\u5740\uff08pathUrl\uff09\u3002",
                        "BlueGreenDeployForDMService_5", "bos-mc-webapi",
                        new Object[0]));
            }
        }
        if(StringUtils.isEmpty(fileName) && StringUtils.isEmpty(dmList)){
            throw new IllegalArgumentException(ResManager.loadKDString("\u53c2\u6570(fileName)\u548c\u53c2\u6570(dmList)\u4e0d\u80fd\u90fd\u4e3a\u7a7a",
                    "BlueGreenDeployForDMService_6", "bos-mc-webapi",
                    new Object[0]));
        }

        try {
            List<String> urls;
            // When both are given, dmList wins and fileName and upgradeScope are ignored.
            if(StringUtils.isEmpty(dmList)){
                urls = dmUrlsCompose(pathUrl, fileName, upgradeScope);
            }else{
                urls = dmUrlsCompose(pathUrl, dmList);
            }
            return urls;
        }catch(Exception e){
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            throw new RuntimeException(String.format(ResManager.loadKDString("\u8bfb\u53d6DM\u5305\u5217\u8868\u6587\u4ef6\u5931\u8d25:%s", "BlueGreenDeployForDMService_7", "bos-mc-webapi",
                    new Object[0]), e.getMessage()+"["+ExceptionUtils.getExceptionStackTraceMessage(e)+"]"), e);
        }
    }

    /**
     * Builds the upgrade request for the already-resolved cluster id and runs it; failures inside
     * FlowControl come back as an error result.
     */
    private ApiResult deploy(long envId, List<String> urls, UpgradeModel upgradeModel){

        Map<String,Object> executeUnitMap = genExecuteUnitMap();
        logger.info(String.format("\u5347\u7ea7\u63a5\u53e3\u6240\u6709\u5165\u53c2\uff1aenvId -> {%s}, urls -> {%s}", envId, urls));

        Set<String> enableDcIds = EnvironmentService.getEnableDcIds(envId);
        // Thrown before the inner try, so this UpdateException propagates to the catch in
        // doCustomService.
        if(enableDcIds == null || enableDcIds.isEmpty()){
            throw new UpdateException(String.format(
                    ResManager.loadKDString("\u96c6\u7fa4%s\u65e0\u542f\u7528\u6570\u636e\u4e2d\u5fc3",
                            "BlueGreenDeployForDMService_8", "bos-mc-webapi",
                            new Object[0])
                    , envNum));

        }

        // Enabled data-center ids become one comma-separated string, e.g. {"11","12"} gives
        // "11,12"; the order is the set's iteration order.
        String dataCenterId = String.join(",", enableDcIds);
        PatchInfo patchInfo = UpgradeUtil.getPatchInfo(envId, urls, version, dataCenterId,
                "cosmic_dm_upgrade");
        UpgradeParam upgradeParam = new UpgradeParam(envId, dataCenterId, null, null, executeUnitMap);
        upgradeParam.setPatchInfo(patchInfo);
        upgradeParam.setFromApi(true);
        // parseType only returns META or PRE_INS_DATA, so one of these two branches always sets
        // the upgrade type.
        if (upgradeModel == UpgradeModel.META) {
            upgradeParam.setUpgradeType(UpgradeType.BLUE_GREEN.getCode());
        } else if (upgradeModel == UpgradeModel.PRE_INS_DATA) {
            upgradeParam.setUpgradeType(UpgradeType.BUSINESS_DATA.getCode());
        }
        upgradeParam.setUpgradeModel(upgradeModel);
        try {
            // The operation log entry is written before the upgrade starts, so it is recorded even
            // if the upgrade then fails.
            Tools.addLog(
                    "mc_update_choice",
                    ResManager.loadKDString("\u5347\u7ea7", "BlueGreenDeployForDMService_9", "bos-mc-webapi",
                            new Object[0]),
                    ResManager.loadKDString("\u8c03\u7528\u84dd\u7eff\u5347\u7ea7\u63a5\u53e3", "BlueGreenDeployForDMService_10", "bos-mc-webapi",
                            new Object[0]));
            return success(FlowControl.getFlowControl().defaultUpgrade(upgradeParam));
        } catch (Exception e) {

            logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return error(
                    String.format(ResManager.loadKDString("\u5347\u7ea7\u9519\u8bef:%s", "BlueGreenDeployForDMService_11", "bos-mc-webapi",
                            new Object[0]), ExceptionUtils.getExceptionStackTraceMessage(e)));
        }
    }

    /**
     * Matches type case-insensitively against the enum names, e.g. "meta" gives META; a null or
     * any other value throws IllegalArgumentException.
     */
    private UpgradeModel parseType(){
        if(UpgradeModel.META.name().equalsIgnoreCase(type)){
            return UpgradeModel.META;
        }else if(UpgradeModel.PRE_INS_DATA.name().equalsIgnoreCase(type)){
            return UpgradeModel.PRE_INS_DATA;
        }else {
            throw new IllegalArgumentException(ResManager.loadKDString("\u5165\u53c2type\u4ec5\u652f\u6301\u8f93\u5165META\u6216PRE_INS_DATA",
                    "BlueGreenDeployForDMService_12", "bos-mc-webapi",
                    new Object[0]));
        }
    }

	/**
	 * Returns the same shared unmodifiable map on every call.
	 */
	@Override
	public Map<String, Object> genExecuteUnitMap() {
		return EXECUTE_MAP;
	}
}
