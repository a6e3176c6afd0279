/*
 * Open API endpoint POST /webClient/uploadFile that accepts one zip or rar archive as a file
 * stream and publishes its unpacked contents to the tenant's static resource machine. uploadFile
 * checks authorization and parameters, then wraps the arguments into a single-entry WebClientFiles
 * record with getWebClientFiles and resolves the tenant and environment. It calls
 * saveWebClientFiles and stores the record through WebClientFilesDataService only once that
 * succeeds. saveWebClientFiles writes the stream into a per-request temporary folder, unzips and
 * uploads it, then removes its temporary files in a finally block whatever the outcome. Failures
 * return CustomApiResult code 102 for authorization and 601 for every other case.
 */
package kd.bos.mc.api.service;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.mc.api.McApiServiceV2;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.common.utils.SystemParam;
import kd.bos.mc.mode.Environment;
import kd.bos.mc.mode.MCFile;
import kd.bos.mc.mode.Machine;
import kd.bos.mc.mode.Tenant;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.service.WebClientFilesDataService;
import kd.bos.mc.upload.PatchUpload;
import kd.bos.mc.upload.UploadFactory;
import kd.bos.mc.upload.UploadInfo;
import kd.bos.mc.utils.FileUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.Windows;
import kd.bos.mc.utils.ZipUtils;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.common.result.OpenApiFile;

import org.slf4j.Logger;

@ApiController(value = "dev", desc = "外部保存静态资源文件")
@ApiMapping("/webClient")
public class WebClientFilesStreamService{

    private static final Logger LOGGER = LoggerBuilder.getLogger(WebClientFilesStreamService.class);

    @ApiPostMapping(value = "/uploadFile", desc = "上传文件")
    public CustomApiResult<String> uploadFile(@ApiParam(value = "租户id", required = true)
                                        String tenantid,
                                        @ApiParam(value = "数据中心id", required = true)
                                        String dcId,
                                              @ApiParam(value = "isv", required = true)
                                      String isv,
                                              @ApiParam(value = "keys", required = true)
                                      String keys,
                                              @ApiParam(value = "目标路径", required = true)
                                      String destPath,
                                              @ApiParam("fileserverpath")
                                 String fileserverpath,
                                              @ApiParam("是否更新")
                                 Boolean needupdate,
                                              @ApiParam("服务器类型")
                                 String servertype,
                                              @ApiParam("文件流")
                                 OpenApiFile file){
        // checkAuth returns a non-blank message when access is denied; a blank result lets the
        // request continue.
        String auth = McApiServiceV2.checkAuth("/kapi/v2/mc/webClient/uploadFile","uploadFile");
        if(StringUtils.isNotBlank(auth)){
            return CustomApiResult.fail(String.valueOf(102), auth);
        }
        // servertype must be non-empty here, although its parameter annotation does not mark it as
        // required.
        if (StringUtils.isEmpty(servertype)){
            return CustomApiResult.fail(String.valueOf(601), String.format(ResManager.loadKDString("参数[服务器类型=%s]存在为空，请检查。", "WebClientFilesStreamService_0",
                    "bos-mc-webapi", new Object[0]),servertype));
        }
        if (file == null || file.getFileData() == null){
            return CustomApiResult.fail(String.valueOf(601), ResManager.loadKDString("文件流为空，请检查。", "WebClientFilesStreamService_1",
                    "bos-mc-webapi", new Object[0]));
        }
        // Any ".." substring is rejected, e.g. "a/../b" but also "a..b", because destPath is later
        // appended to the target path on the static resource machine.
        if (destPath.contains("..")){
            return CustomApiResult.fail(String.valueOf(601), String.format(ResManager.loadKDString("参数[目标路径=%s]非法，请检查。", "WebClientFilesStreamService_7",
                    "bos-mc-webapi", new Object[0]),destPath));
        }
        // The uploaded stream's file name becomes the entry name. fileserverpath is stored with
        // the record, but nothing in this class downloads from it.
        WebClientFilesDataService.WebClientFiles webClient = getWebClientFiles(tenantid, dcId, isv, keys, destPath,
                fileserverpath, file.getFileName(), needupdate, servertype);

        Tenant tenant = TenantService.getTenantByTenantNumber(webClient.getTenantId());
        // An unknown tenant is rejected before any file is written.
        if (Objects.isNull(tenant)){
            return CustomApiResult.fail(String.valueOf(601), String.format(ResManager.loadKDString("参数[租户id=%s]不存在，请检查。", "WebClientFilesStreamService_8",
                    "bos-mc-webapi", new Object[0]),tenantid));
        }
        Environment environment = EnvironmentService.getEnvironment(tenant.getCluster().getLong("id"));
        // The transfer runs first, so the record is saved only when it completes without an
        // exception.
        try {
            saveWebClientFiles(webClient, tenant, environment, file);
            WebClientFilesDataService.saveWebClientFiles(webClient);
        } catch (Exception e) {
            LOGGER.error(String.format(ResManager.loadKDString(
                    "保存静态资源文件 %1$s 失败, %2$s。", "WebClientFilesStreamService_2",
                    "bos-mc-webapi", new Object[0]), file.getFileName(), e.getMessage()), e);
            return CustomApiResult.fail(String.valueOf(601), String.format(ResManager.loadKDString("保存静态资源文件 %1$s 失败, %2$s。", "WebClientFilesStreamService_2",
                    "bos-mc-webapi", new Object[0]),file.getFileName(), e.getMessage()));
        }
        return CustomApiResult.success(String.format(ResManager.loadKDString(
                "保存静态资源文件 %s 成功。", "WebClientFilesStreamService_3",
                "bos-mc-webapi", new Object[0]), file.getFileName()));
    }

    private static WebClientFilesDataService.WebClientFiles getWebClientFiles(String tenantid, String dcId, String isv,
            String keys, String destPath, String fileserverpath, String name, Boolean needupdate, String servertype) {
        WebClientFilesDataService.WebClientFiles webClient = new WebClientFilesDataService.WebClientFiles();
        webClient.setIsv(isv);
        webClient.setTenantId(tenantid);
        webClient.setDcid(dcId);
        webClient.setKeys(keys);
        WebClientFilesDataService.File wFile = new WebClientFilesDataService.File();
        wFile.setDestPath(destPath);
        wFile.setFileServerPath(fileserverpath);
        wFile.setName(name);
        // A missing needupdate flag is stored as false.
        wFile.setNeedUpdate(Optional.ofNullable(needupdate).orElseGet(() -> false) );
        wFile.setServerType(servertype);
        List<WebClientFilesDataService.File> files = new ArrayList<>();
        files.add(wFile);
        webClient.setFiles(files);
        return webClient;
    }

    private void saveWebClientFiles(WebClientFilesDataService.WebClientFiles webClient, Tenant tenant, Environment env, OpenApiFile openApiFile) throws Exception {
        // 每次请求一个临时目录，同名文件的并发上传互不覆盖
        String tempName = UUID.randomUUID().toString();
        // Example: "./tempwebfile/<uuid>/". The trailing separator lets byte2File and
        // isWithinFolder resolve names inside this folder.
        String unzipFilePath = "." + File.separator + "tempwebfile" + File.separator + tempName + File.separator;
        // getWebClientFiles builds exactly one entry, so the loop runs once. The per-iteration
        // variables let the finally block clean up only what this pass created.
        for (WebClientFilesDataService.File file : webClient.getFiles()) {
            // The type comes from the uploaded file name. Anything other than zip or rar reaches
            // the else branch, throws, and is reported as a 601 failure.
            String fileType = FileUtils.getExtensionName(openApiFile.getFileName());
            File downloadFile = null;
            String unzipFolder = null;
            PatchUpload patchUpload = null;
            try {
                if ("zip".equalsIgnoreCase(fileType) || "rar".equalsIgnoreCase(fileType)) {
                    String baseName = FileUtils.getFileNameNoEx(openApiFile.getFileName());
                    // The file name, its base name and the isv are checked before any bytes are
                    // written; "../a.zip", for example, fails.
                    if (!isWithinFolder(unzipFilePath, openApiFile.getFileName())
                            || !isWithinFolder(unzipFilePath, baseName)
                            || !isWithinFolder(unzipFilePath, webClient.getIsv())) {
                        LOGGER.error("illegal path {}", openApiFile.getFileName());
                        throw new IllegalArgumentException(ResManager
                                .loadKDString("输入参数中存在非法字符。", "WebClientFilesStreamService_5", "bos-mc-webapi", new Object[0]));
                    }
                    downloadFile = FileUtils.byte2File(openApiFile.getFileData(),unzipFilePath,openApiFile.getFileName());
                    UploadInfo uf = UploadFactory.get(tenant.getCluster().getLong("id"));

                    // The archive is unzipped into a sibling folder named after its base name
                    // inside the same per-request folder.
                    unzipFolder = unzipFilePath + File.separator + baseName;

                    LOGGER.info(ResManager.loadKDString("MC已成功下载传输文件，并开始解压。",
                            "WebClientFilesStreamService_4", "bos-mc-webapi", new Object[0]));
                    ZipUtils.unzip(downloadFile, unzipFolder, false);
                    env.setStatic(true);
                    String remote = Tools.getPathString(env.getStatic_rs_machine_path());
                    String global = remote + Tools.getPathString("isv") + Tools.getPathString(webClient.getIsv())
                            + file.getDestPath();
                    // Backslashes become forward slashes, so the illegal-path check and the nginx
                    // or remote upload see a single separator style. The Windows branch rebuilds
                    // the path with backslashes.
                    global = global.replace('\\', '/');
                    if (CommonUtils.isIllegalPath(global)) {
                        LOGGER.error("illegal path {}", global);
                        throw new IllegalArgumentException(ResManager
                                .loadKDString("输入参数中存在非法字符。", "WebClientFilesStreamService_5", "bos-mc-webapi", new Object[0]));
                    }
                    LOGGER.info(ResManager.loadKDString("已成功解压文件，开始上传到静态资源机器。",
                            "WebClientFilesStreamService_6", "bos-mc-webapi", new Object[0]));
                    // 本地目录处理
                    if (remote.contains("\\") && !remote.startsWith("file://")) {
                        remote = "file://" + remote;
                    }
                    if (Tools.isWindowsLoaclPath(remote)) {
                        global = remote + "\\isv\\" + webClient.getIsv() + "\\" + file.getDestPath().replace('/', '\\');
                        // 本地需要转windows路径
                        String tempDir = SystemParam.getUserDir() + "\\tempwebfile\\" + tempName + "\\" + baseName;
                        FileUtils.createDir(global);
                        Windows.copy(tempDir, global, false);
                    } else if (uf.isNginxServer()) {
                        // PatchUpload is created only for an nginx server; the finally block
                        // closes it.
                        patchUpload = PatchUpload.create(uf);
                        patchUpload.mkdir(global);
                        patchUpload.upload2Server(new MCFile(unzipFolder, false).getFile(), global);
                    } else {
                        Machine machine = env.getStatic_rs_machine();
                        Tools.createRemoteDirIfNotExist(machine, global);
                        Tools.uploadLocalPath2RemoteDirectory(machine, unzipFolder, global);
                    }
                }else {
                    throw new Exception(String.format(ResManager.loadKDString(
                            "参数[文件=%s]类型非zip、rar，请检查。", "WebClientFilesStreamService_9",
                            "bos-mc-webapi", new Object[0]),openApiFile.getFileName()));
                }
            } finally {
                // Cleanup runs on both success and failure, and the delete results are ignored.
                // File.delete removes a directory only when it is empty, so the per-request folder
                // is deleted last, after the archive and the unzip folder.
                if (downloadFile != null) {
                    downloadFile.delete();
                }
                if (StringUtils.isNotEmpty(unzipFolder)) {
                    FileUtils.delFolder(unzipFolder);
                }
                if (patchUpload != null) {
                    patchUpload.close();
                }
                new File(unzipFilePath).delete();
            }
        }
    }

    /**
     * Same containment rule as the per-file check: name is resolved under the normalized base, and
     * it must land strictly inside it, neither outside nor on the base itself.
     */
    private static boolean isWithinFolder(String base, String name) {
        Path basePath = Paths.get(base).toAbsolutePath().normalize();
        Path target = basePath.resolve(name).normalize();
        return !target.equals(basePath) && target.startsWith(basePath);
    }
}
