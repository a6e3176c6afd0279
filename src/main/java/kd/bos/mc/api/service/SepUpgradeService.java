/*
 * Runs a per-application patch upgrade for one environment. It normalizes dcIds and patch paths,
 * rejects paths with ".." segments, and resolves the enabled data centers, either all of them or
 * the requested subset. In whole-directory mode it replaces the paths with the subdirectories
 * listed by a remote ls on the patch warehouse machine. Each path's package descriptor is read
 * into a KdpkgsV2, these build a PatchInfo and UpgradeParam, and FlowControl.sepUpgrade performs
 * the upgrade. Every validation step returns an error before the upgrade starts; the returned
 * status log is converted for the response.
 */
package kd.bos.mc.api.service;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.SystemParam;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.Environment;
import kd.bos.mc.mode.Machine;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.upgrade.FlowControl;
import kd.bos.mc.upgrade.PatchInfo;
import kd.bos.mc.upgrade.PatchXmlUtil;
import kd.bos.mc.upgrade.UpgradeParam;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.upgrade.transformer.UpgradeStateTransformer;
import kd.bos.mc.utils.SCPUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UploadUtils;
import kd.bos.mc.xml.seppkg.KdpkgsV2;
import kd.bos.util.CollectionUtils;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * <b>分应用补丁升级</b>
 * <p>
 *   <b>传参说明</b> : <br/>
 *       <table width="80%" align="center" border="1" cellspacing="0" cellpadding="0">
 *           <thead>
 *               <tr>
 *                   <th>属性</th>
 *                   <th>说明</th>
 *               </tr>
 *           </thead>
 *           <tbody>
 *               <tr>
 *                   <td>envNum</td>
 *                   <td><span>*必填</span>环境名称</td>
 *               </tr>
 *               <tr>
 *                   <td>dcIds</td>
 *                   <td>数据中心id,多个中心都升级使用","分割。为空时升级全部中心。</td>
 *               </tr>
 *               <tr>
 *                   <td>ignoreDepend</td>
 *                   <td>是否忽略依赖关系校验</td>
 *               </tr>
 *               <tr>
 *                   <td>patchPaths</td>
 *                   <td><span>*必填</span>补丁路径,支持选择多个补丁路径。</td>
 *               </tr>
 *               <tr>
 *                   <td>bigTablePack</td>
 *                   <td>是否使用大表分包</td>
 *               </tr>
 *               <tr>
 *                   <td>pathModel</td>
 *                   <td>升级模式，0 指定目录下升级，1 目录下所有子目录升级</td>
 *               </tr>
 *           </tbody>
 *       </table>
 * </p>
 * <p>
 *   <b>赋值方法</b> : {<br/>
 *                   "envNum" : "env_billno",<br/>
 *                   "dcIds" : "",<br/>
 *                   "ignoreDepend" : false,<br/>
 *                   "patchPaths" : ["/test/path1/", "/test/path2/"],<br/>
 *                    }
 *   </p>
 */
@McApiAuth(type = 5)
public class SepUpgradeService extends McApiService {

    /**
     * Required environment number, resolved to the environment id that every later lookup uses.
     */
    @McApiParam
    @McApiOrm(entity = "mc_environment_entity", field = "number")
    public String envNum;

    /**
     * Comma-separated data-center ids; empty or absent means every enabled data center of the
     * environment.
     */
    @McApiParam(notNull = false)
    public String dcIds;

    /**
     * 0 upgrades the listed paths as given; 1 upgrades every subdirectory of the first listed
     * path.
     */
    @McApiParam(notNull = false)
    public int pathModel = PATH_MODEL_DEFAULT;

    /**
     * Copied onto the UpgradeParam just before the upgrade is started.
     */
    @McApiParam(notNull = false)
    public boolean bigTablePack = false;

    /**
     * Passed to createSepPatchInfo when the patch info is built.
     */
    @McApiParam(notNull = false)
    public boolean ignoreDepend = false;

    /**
     * Required list; normalized, checked and possibly replaced by subdirectories before use.
     */
    @McApiParam
    public List<String> patchPaths;

    private static final String DEFAULT_SEPARATOR = ",";
    private static final int PATH_MODEL_DEFAULT = 0;
    private static final int PATH_MODEL_WHOLE = 1;
    private static final Logger LOGGER = LoggerBuilder.getLogger(SepUpgradeService.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }

        // Drops empty pieces and trims the rest, e.g. "1 , 2" becomes "1,2" and ",1,,2" becomes
        // "1,2".
        dcIds = trim(dcIds, DEFAULT_SEPARATOR);
        // Taken raw from the request map and passed through to the upgrade parameters; it is null
        // when the key is absent.
        Map<String, Object> executeUnitMap = (Map<String, Object>) params.get("executeUnitMap");

        // A null id means the environment number could not be resolved.
        Long envId = EnvironmentService.getEnvironmentId(envNum);
        if (Objects.isNull(envId)) {
            return error(ResManager.loadKDString("\u65e0\u6cd5\u83b7\u53d6\u96c6\u7fa4ID", "SepUpgradeService_0",
                "bos-mc-webapi", new Object[0]));
        }

        // Formatting comes before validation so that the ".." check sees the normalized paths.
        patchPaths = formatPatchPaths(patchPaths);
        try {
            validatePath(patchPaths);
        } catch (Exception e) {
            // The error text includes the full stack trace of the validation failure, not just its
            // message.
            return error(String.format(ResManager.loadKDString("\u4e0d\u5408\u6cd5\u7684\u5165\u53c2 patchPaths\uff1a%s", "SepUpgradeService_1",
                "bos-mc-webapi", new Object[0]), ExceptionUtils.getExceptionStackTraceMessage(e)));
        }

        Environment environment = EnvironmentService.getEnvironment(envId);
        List<DataCenter> dataCenters;

        // 获取数据中心
        if (StringUtils.isEmpty(dcIds)) {
            // No ids given, so every enabled data center of the environment is upgraded.
            dataCenters = DataCenterService.getEnableDCByClusterID(envId);
        } else {
            // Enabled ids are turned into strings so they compare directly with the split request
            // ids.
            Set<String> enableDcIds = DataCenterService.getEnableDCIDByClusterID(envId).stream().map(String::valueOf)
                .collect(Collectors.toSet());
            // Set difference of requested minus enabled, e.g. requested "1,2,9" with enabled {1,2}
            // leaves {9}.
            Set<String> dcIdArr = Arrays.stream(dcIds.split(DEFAULT_SEPARATOR)).collect(Collectors.toSet());
            dcIdArr.removeAll(enableDcIds);
            // Unknown or disabled ids are only logged and warned about; the upgrade continues with
            // whatever getDataCenters returns.
            if (CollectionUtils.isNotEmpty(dcIdArr)) {
                String msg = String.format(
                    ResManager.loadKDString("\u6570\u636e\u4e2d\u5fc3id\uff1a\u3010%s\u3011\uff0c\u4e0d\u5b58\u5728\u6216\u672a\u542f\u7528\u8bf7\u68c0\u67e5\u3002", "SepUpgradeService_14", "bos-mc-webapi",
                        new Object[0]),
                    String.join(DEFAULT_SEPARATOR, dcIdArr));
                Tools.addLog("mc_update_choice",
                    ResManager.loadKDString("\u5347\u7ea7", "SepUpgradeService_4", "bos-mc-webapi", new Object[0]), msg);
                LOGGER.warn(msg);
            }

            // The normalized dcIds string is what is passed to the lookup and later to the upgrade
            // parameters.
            dataCenters = DataCenterService.getDataCenters(envId, dcIds, true);
        }
        // Covers both branches: an empty list ends the call with an error.
        if (dataCenters.isEmpty()) {
            return error(ResManager.loadKDString("\u73af\u5883\u4e2d\u672a\u53d1\u73b0\u542f\u7528\u6570\u636e\u4e2d\u5fc3\u4fe1\u606f\uff0c\u65e0\u6cd5\u5347\u7ea7\u3002\u8bf7\u542f\u7528\u9700\u8981\u5347\u7ea7\u7684\u6570\u636e\u4e2d\u5fc3\u3002",
                "SepUpgradeService_10", "bos-mc-webapi", new Object[0]));
        }

        // 如果是整目录同步子目录补丁文件，则解析出所有子目录补丁文件
        if (PATH_MODEL_WHOLE == pathModel) {
            // Only the first path is expanded in whole-directory mode; any further listed paths
            // are ignored.
            try {
                // 补丁路径为仓库中的相对路径，解析时拼接仓库根路径
                patchPaths = getPatchPaths(patchPaths.get(0));
            } catch (Exception e) {
                return error(String
                    .format(ResManager.loadKDString("\u8def\u5f84\u89e3\u6790\u5f02\u5e38\uff1a%s", "SepUpgradeService_3", "bos-mc-webapi", new Object[0]),
                        ExceptionUtils.getExceptionStackTraceMessage(e)));
            }

        }

        try {
            // Paths without a readable descriptor are skipped; if none remain the exception ends
            // in the upgrade error below.
            Map<String, KdpkgsV2> kdpkgsV2Map = getKdpkgsByPaths(patchPaths);
            PatchInfo sepPatchInfo = UpgradeUtil.createSepPatchInfo(kdpkgsV2Map, environment, dataCenters, ignoreDepend);

            Tools.addLog("mc_update_choice",
                ResManager.loadKDString("\u5347\u7ea7", "SepUpgradeService_4", "bos-mc-webapi", new Object[0]),
                ResManager.loadKDString("\u8c03\u7528\u63a5\u53e3\u5347\u7ea7", "SepUpgradeService_5", "bos-mc-webapi", new Object[0]));

            // Carries the environment id, the normalized dcIds string, the built patch info and
            // the raw executeUnitMap.
            UpgradeParam upgradeParam = UpgradeParam.genSepUpgradeParam(envId, dcIds, sepPatchInfo, executeUnitMap);
            upgradeParam.setBigTablePack(bigTablePack);
            // The upgrade runs here; the returned status log is converted into the response body.
            JSONObject statusLog = FlowControl.getFlowControl().sepUpgrade(upgradeParam);

            return success(UpgradeStateTransformer.getHistoricalUpgradeJson(statusLog));
        } catch (Exception e) {
            LOGGER.error("SepUpgradeService failed", e);
            return error(
                String.format(ResManager.loadKDString("\u5347\u7ea7\u9519\u8bef:%s", "SepUpgradeService_6", "bos-mc-webapi", new Object[0]),
                    e.getMessage()));
        }
    }

    /**
     * 获取所有的补丁包路径
     *
     * @param relativePath 补丁仓库根路径下的相对路径
     */
    private List<String> getPatchPaths(String relativePath) throws Exception {
        // Incremented in the loop condition, so attempts are numbered 1 to 3 in the logs.
        int counter = 0;
        // 根据路径获取用户选中的路径
        Machine patchWarehouse = UploadUtils.getPatchWarehouseMachine();
        String patchWarehousePath = UploadUtils.getPatchWarehousePath();
        // The joined path is quoted, so the remote command is ls followed by one single-quoted
        // argument.
        String command = "ls " + shellQuote(patchWarehousePath + relativePath);
        String out = "";
        // Up to three attempts when the call throws, the result is not ok or the output is empty. On
        // the third such failure the exception is rethrown to the caller.
        while (counter++ < 3) {
            try {
                SCPUtils.ShellResult result = SCPUtils.execShell(patchWarehouse, command);
                // A non-ok result or empty output is turned into an exception so it goes through
                // the same retry path as a thrown call.
                if (!SCPUtils.isResultOk(result) || StringUtils.isEmpty(result.getStd_out())) {
                    LOGGER.error(ResManager
                            .loadKDString("\u5c1d\u8bd5\u6b21\u6570:{}\nin: {}\nout: {}\nerror: {}", "SepUpgradeService_7",
                                "bos-mc-webapi", new Object[0]),
                        counter, result.getStd_in(), result.getStd_out(), result.getStd_err());
                    throw new Exception(ResManager
                        .loadKDString("\u83b7\u53d6\u5206\u5e94\u7528\u8865\u4e01\u6587\u4ef6\u8def\u5f84\u5f02\u5e38", "SepUpgradeService_8", "bos-mc-webapi", new Object[0]));
                }
                // The first good output wins; no further attempts are made.
                out = result.getStd_out();
                break;
            } catch (Exception e) {
                // Earlier failures are swallowed and retried; only the third is passed on to the
                // caller.
                if (counter == 3) {
                    throw e;
                }
            }
        }
        LOGGER.info(String.format("patch paths : %s", out));
        // Each listed name becomes a subdirectory path relative to the warehouse, e.g.
        // relativePath "/p/" and output "a" and "b" on separate lines give "/p/a/" and "/p/b/"
        // where the separator is "/".
        return Arrays.stream(out.split(SystemParam.getLineSeparator()))
            .map(s -> relativePath + s + File.separator)
            .collect(Collectors.toList());
    }

    /**
     * 将参数包在单引号中，防止被 shell 解释
     */
    private static String shellQuote(String arg) {
        // Each single quote becomes '\'' (close, escaped quote, reopen), e.g. a'b becomes
        // 'a'\''b'.
        return "'" + arg.replace("'", "'\\''") + "'";
    }

    /**
     * Empty or null input returns "", which later selects the all-data-centers branch.
     */
    private String trim(String origin, String separator) {
        if (StringUtils.isEmpty(origin)) {
            return "";
        }
        return Arrays.stream(origin.split(separator)).filter(StringUtils::isNotEmpty).map(String::trim)
            .collect(Collectors.joining(separator));
    }

    private List<String> formatPatchPaths(List<String> patchPaths) {
        // Null and empty entries are dropped before trimming and path formatting, so the result
        // may be shorter than the input.
        return patchPaths.stream().filter(StringUtils::isNotEmpty).map(String::trim).map(Tools::getPathString)
            .collect(Collectors.toList());
    }

    /**
     * 校验路径合法性
     */
    private void validatePath(List<String> patchPaths) throws Exception {
        for (String patchPath : patchPaths) {
            // Splits on both forward and back slashes, so either separator style is checked.
            String[] split = patchPath.split("[\\\\/]");
            // Rejects any segment containing "..", which covers "/a/../b" and also names such as
            // "a..b".
            if (Arrays.stream(split).anyMatch(s -> s.contains(".."))) {
                throw new Exception(ResManager
                    .loadKDString("\u4e0d\u5408\u6cd5\u7684\u53c2\u6570", "SepUpgradeService_9", "bos-mc-webapi", new Object[0]));
            }
        }
    }

    private Map<String, KdpkgsV2> getKdpkgsByPaths(List<String> sepPatches) throws Exception {
        // Keyed by patch path, so a path listed twice yields a single entry.
        Map<String, KdpkgsV2> result = new HashMap<>(sepPatches.size());
        for (String sepPatch : sepPatches) {
            // A null result means no descriptor was found for that path, which is then skipped.
            KdpkgsV2 sepKdpkgs = PatchXmlUtil.getSepKdpkgs(sepPatch);
            if (Objects.isNull(sepKdpkgs)) {
                continue;
            }
            result.put(sepPatch, sepKdpkgs);
        }
        // Checked after the loop, so the upgrade only fails when no path at all produced a
        // descriptor.
        validateKdpkgs(result);
        return result;
    }

    /**
     * 校验是否获取到补丁信息
     */
    private void validateKdpkgs(Map<String, KdpkgsV2> map) throws Exception {
        // The chosen text only describes the path mode inside the error message.
        String msg = (pathModel == PATH_MODEL_WHOLE) ?
            ResManager
                .loadKDString("\u83b7\u53d6\u76ee\u5f55\u4e0b\u6240\u6709\u5b50\u76ee\u5f55\u8865\u4e01\u4fe1\u606f", "SepUpgradeService_11", "bos-mc-webapi", new Object[0]) :
            ResManager.loadKDString("\u83b7\u53d6\u6307\u5b9a\u76ee\u5f55\u4e0b\u8865\u4e01\u4fe1\u606f", "SepUpgradeService_12", "bos-mc-webapi", new Object[0]);
        // No descriptors at all throws with the pathModel value and the mode text in the message.
        if (CollectionUtils.isEmpty(map.keySet())) {
            throw new Exception(String.format(ResManager.loadKDString(
                "\u53c2\u6570pathModel\u3010%d\u3011\u4e3a %s\u3002\u672a\u5728\u76ee\u5f55\u4e0b\u672a\u83b7\u53d6\u5230\u8865\u4e01\u4fe1\u606f\uff0c\u8bf7\u68c0\u67e5\u3002",
                "SepUpgradeService_13",
                "bos-mc-webapi",
                new Object[0]), pathModel, msg));
        }
    }
}
