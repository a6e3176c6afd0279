/*
 * Starts a gray upgrade of a cluster from DM packages fetched over HTTP. After base-class
 * validation, the package location in data is checked and expanded into package URLs through the
 * DMComposer methods, and gray rules are checked. The target data centers are then fixed, and the
 * requested version is compared against them. Finally a PatchInfo and an UpgradeParam flagged as
 * an API gray upgrade are built and handed to FlowControl. Failures return code 629 for gray
 * rules, 625 for version, and 609 for upgrade errors.
 */
package kd.bos.mc.api.service;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDException;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.common.enums.UpgradeType;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.upgrade.DMVersionComparator;
import kd.bos.mc.upgrade.FlowControl;
import kd.bos.mc.upgrade.PatchInfo;
import kd.bos.mc.upgrade.UpgradeParam;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.upgrade.gray.GrayAppUtils;
import kd.bos.mc.upgrade.gray.GrayPatchXmlUtil;
import kd.bos.mc.upgrade.gray.GrayUpgradeException;
import kd.bos.mc.upgrade.transformer.UpgradeStateTransformer;
import kd.bos.mc.utils.Tools;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 通过DM包进行灰度升级的接口
 */
@McApiAuth(type = 5)
public class GrayUpgradeForDM extends McApiService implements DMComposer{
   @McApiParam(name="number")
   public String envNum;// 集群名编码
   @McApiParam(name="data")
   public JSONObject dataJson;// 数据
   @McApiParam
   public String version; // 补丁版本号
   @McApiParam
   public String prodNum; // 平台版本标识
   @McApiParam(notNull = false)
   public boolean allAppGray = false; // 是否进行全应用灰度
   @McApiParam(notNull = false)
   public String dcIds; // 账套id 逗号分隔
   @McApiParam(notNull = false)
   public String appGroup; // 应用组
   @McApiParam(notNull = false)
   public String appIds; // 应用id
   /**
    * Assigned at the start of doCustomService and read by grayParamValidate, so that method only
    * works after this assignment.
    */
   private Long envId;
   private static final Logger LOGGER = LoggerBuilder.getLogger(GrayUpgradeForDM.class);

   @Override
   public ApiResult doCustomService(Map<String, Object> params) {
      if(!super.beforeCustomService(params)) {
         return error(getErrorMessage());
      }
      envId = EnvironmentService.getEnvironmentId(envNum);
      // pathUrl must start with http; fileName names one package and dmList names a list file, and
      // at least one of the two is required.
      String pathUrl = dataJson.getString("pathUrl");// 路径地址, http://addr:port/path
      String fileName = dataJson.getString("fileName");// 文件名（单个）
      String dmList = dataJson.getString("dmList");// 文件列表(多个)
      String upgradeScope = dataJson.getString("upgradeScope"); // 升级范围
      // 参数校验
      if (StringUtils.isEmpty(pathUrl)) {
         return error(ResManager.loadKDString("必须传入文件目录地址(pathUrl)", "GrayUpgradeForDM_0", "bos-mc-webapi"));
      } else if (!pathUrl.startsWith("http")) {
         return error(String.format(ResManager.loadKDString("只支持传入Http地址(pathUrl)：%s", "GrayUpgradeForDM_1", "bos-mc-webapi"), pathUrl));
      } else if (StringUtils.isEmpty(fileName) && StringUtils.isEmpty(dmList)) {
         return error(ResManager.loadKDString("参数(fileName)和参数(dmList)不能都为空", "GrayUpgradeForDM_2", "bos-mc-webapi"));
      }

      List<String> urls;
      try {
         // When dmList is present it takes precedence, and fileName and upgradeScope are ignored;
         // upgradeScope is used only on the single-file path.
         if (StringUtils.isEmpty(dmList)) {
            urls = dmUrlsCompose(pathUrl, fileName, upgradeScope);
         } else {
            urls = dmUrlsCompose(pathUrl, dmList);
         }
      } catch (Exception e) {
         // Any failure while composing URLs, such as an unreadable list file, is logged with its
         // stack trace and reported with the exception message.
         LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
         return error(String.format(ResManager.loadKDString("读取DM包列表文件失败:%s", "GrayUpgradeForDM_3", "bos-mc-webapi"), e.getMessage()));
      }

      try {
         // Gray rules are checked only after the package URLs were composed, so a bad package
         // location is reported first.
         grayParamValidate();
      } catch (GrayUpgradeException e) {
         return error(629, e.getMessage());
      }

      // Must run after grayParamValidate, because that method can switch allAppGray on. In that
      // case, or when no dcIds were sent, the ids from getEnableDcIds are joined with commas and
      // replace the list, e.g. "1,2,3".
      if (allAppGray || StringUtils.isEmpty(dcIds)) {
         dcIds = String.join(",", EnvironmentService.getEnableDcIds(envId));
      }

      // dcIds is split on commas, and the comparator checks the requested version against those
      // data centers under prodNum.
      final DMVersionComparator versionComparator = new DMVersionComparator(prodNum, Arrays.asList(dcIds.split(",")));
      if (!versionComparator.doCompare(version)) {
         return error(625, String.format(ResManager.loadKDString("传入版本号%s小于当前升级数据中心版本，请修改版本后重新升级", "GrayUpgradeForDM_4", "bos-mc-webapi"), version));
      }

      final Map<String, Object> executeUnitMap = genExecuteUnitMap();
      LOGGER.info(String.format(ResManager.loadKDString("升级接口所有入参：envId -> {%1$s}, urls -> {%2$s}", "GrayUpgradeForDM_5", "bos-mc-webapi"), envId, urls));
      final JSONObject result;
      try {
         final PatchInfo patchInfo = UpgradeUtil.getPatchInfo(envId, urls, version, dcIds, prodNum);
         // The upgraded data centers are the keys of the patch's per-DC package counts, which can
         // differ from dcIds; both values go into UpgradeParam.
         final String updateDC = String.join(",", patchInfo.getDcsDmCount().keySet());
         // The gray app group and app ids are attached to the patch info before the upgrade
         // parameters are built from it.
         UpgradeUtil.injectGrayAppGroup(patchInfo, appGroup, appIds);
         LOGGER.info(String.format("injectGrayAppGroup: appGroup -> %s  appIds -> %s", appGroup, appIds));

         final UpgradeParam upgradeParam = new UpgradeParam(envId, dcIds, null, null, executeUnitMap);
         upgradeParam.setPatchInfo(patchInfo);
         upgradeParam.setFromApi(true);
         // These flags mark the run as coming from the API and as a gray upgrade of type GRAY.
         upgradeParam.setGrayUpgrade(true);
         upgradeParam.setAppGroup(appGroup);
         upgradeParam.setAllAppGray(allAppGray);
         upgradeParam.setUpgradeDc(updateDC);
         upgradeParam.setUpgradeType(UpgradeType.GRAY.getCode());
         Tools.addLog("mc_update_choice", ResManager.loadKDString("升级", "GrayUpgradeForDM_6", "bos-mc-webapi"), ResManager.loadKDString("调用兼容灰度升级接口升级", "GrayUpgradeForDM_7", "bos-mc-webapi"));
         // The JSON returned by FlowControl is converted to the historical upgrade format on
         // success.
         result = FlowControl.getFlowControl().grayUpgrade(upgradeParam);
      } catch (KDException e){
         LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
         return error(609, e.getMessage());
      } catch (Exception e) {
         LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
         return error(609, String.format(ResManager.loadKDString("升级错误:%s", "GrayUpgradeForDM_8", "bos-mc-webapi"), ExceptionUtils.getExceptionStackTraceMessage(e)));
      }
      return success(UpgradeStateTransformer.getHistoricalUpgradeJson(result));
   }

   /**
    * appGroup and appIds are both required, appGroup must pass the format check, and the cluster
    * must have gray upgrade enabled. The rules that follow then differ for full-application and
    * per-application requests.
    */
   private void grayParamValidate() throws GrayUpgradeException {
      if (StringUtils.isEmpty(appGroup) || StringUtils.isEmpty(appIds)) {
         throw new GrayUpgradeException(ResManager.loadKDString("必须传入参数(appGroup 和 appIds)", "GrayUpgradeForDM_9", "bos-mc-webapi"));
      }

      if (!GrayAppUtils.validate(appGroup)) {
         throw new GrayUpgradeException(ResManager.loadKDString("传入appGroup格式不合法,需以g开头且以五位数字组成。如：g00011", "GrayUpgradeForDM_10", "bos-mc-webapi"));
      }

      if (!GrayAppUtils.enableGrayUpgrade(envId)) {
         throw new GrayUpgradeException(ResManager.loadKDString("当前集群未启用灰度升级，不可进行灰度升级", "GrayUpgradeForDM_11", "bos-mc-webapi"));
      }

      // A full-application request fails if an all-app gray with a different group is still open,
      // or if other groups are still graying.
      if (allAppGray) {
         if (GrayAppUtils.existsDiffAllAppGrayAppGroup(envId, appGroup)) {
            final String allAppGrayAppGroup = GrayAppUtils.getAllAppGrayAppGroup(envId);
            throw new GrayUpgradeException(String.format(ResManager.loadKDString("已有平台版本标识为%1$s的灰度升级未完成灰度，不能进行该补丁(版本标识：%2$s)进行灰度升级；", "GrayUpgradeForDM_12", "bos-mc-webapi"), allAppGrayAppGroup, appGroup));
         }

         if (GrayAppUtils.existsDiffAppGroupGrayingProd(envId, appGroup)) {
            throw new GrayUpgradeException(ResManager.loadKDString("存在不同版本标识的灰度升级记录，请先完成已有的灰度升级再进行全应用灰度。", "GrayUpgradeForDM_13", "bos-mc-webapi"));
         }
      } else if (GrayAppUtils.existsAllAppGrayAppGroup(envId)) {
         // Here this is not a full-application request, but an all-app gray is already open. Only
         // the same appGroup may proceed, and the request is then turned into an all-app one,
         // which widens dcIds later.
         final String allAppGrayAppGroup = GrayAppUtils.getAllAppGrayAppGroup(envId);
         if (!allAppGrayAppGroup.equals(appGroup)) {
            throw new GrayUpgradeException(String.format(ResManager.loadKDString("已有平台版本标识为%1$s的灰度升级未完成灰度，不能进行该补丁(版本标识：%2$s)进行灰度升级；", "GrayUpgradeForDM_12", "bos-mc-webapi"), allAppGrayAppGroup, appGroup));
         }
         allAppGray = true;
      } else {
         // No all-app gray is open, so the group is checked against existing gray records. Any
         // return value is ignored, so this check can reject only by throwing.
         GrayPatchXmlUtil.validateExistAppGroup(envId, appGroup);
      }

      // prodNum is validated last, on every branch.
      GrayPatchXmlUtil.validateProdNum(envId, prodNum);
   }

   /**
    * 生成灰度升级的执行单元配置
    */
   @Override
   public Map<String, Object> genExecuteUnitMap() {
      // The map is built before the patch info and is passed into UpgradeParam's constructor.
      return UpgradeUtil.grayExecuteUnitMap0();
   }

}
