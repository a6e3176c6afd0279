/*
 * Registers web-client static resource files for a tenant and publishes their contents to the
 * environment's static resource machine. doCustomService validates the request and every file
 * entry, then looks up the tenant and its cluster environment. It saves the record through
 * WebClientFilesDataService before any transfer starts, so the record stays stored even when a
 * later download or upload fails. saveWebClientFiles fetches each file into ./tempwebfile by one
 * of three routes: a relative service URL, direct HTTP(S) or the attachment file service. It then
 * unzips zip or rar archives and copies the tree to the target location, while isWithinFolder
 * screens every name used to build temporary paths.
 */
package kd.bos.mc.api.service;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.common.http.HttpsHelper;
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
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

@McApiAuth(type = 5)
public class WebClientFilesService extends McApiService {

    @McApiParam(name = "tenantid")
    @McApiOrm(entity = "mc_tenants", field = "billno")
    public String tenantId;

    @McApiParam(name = "dcid")
    public String dcId;

    @McApiParam
    public String isv;

    @McApiParam(notNull = false)
    public String keys;

    /**
     * When true, fileServerPath is read as a path under the environment's mservice URL instead of
     * as an absolute URL or file-service key.
     */
    @McApiParam(notNull = false)
    public boolean relativePath = false;

    /**
     * Raw files payload; doCustomService converts it into WebClientFilesDataService.File entries
     * through getFiles.
     */
    @McApiParam
    public Object files;

    private static final Logger LOGGER = LoggerBuilder.getLogger(WebClientFilesService.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(super.getErrorMessage());
        }

        WebClientFilesDataService.WebClientFiles webClient = new WebClientFilesDataService.WebClientFiles();
        webClient.setIsv(isv);
        webClient.setTenantId(tenantId);
        webClient.setDcid(dcId);
        webClient.setKeys(keys);
        webClient.setFiles(WebClientFilesDataService.getFiles(files));

        // Every entry is validated before anything is saved or downloaded, so a single bad entry
        // rejects the whole request. Only the FS server type also requires destPath.
        for (WebClientFilesDataService.File file : webClient.getFiles()) {
            if (StringUtils.isEmpty(file.getName())
                    || StringUtils.isEmpty(file.getFileServerPath())
                    || StringUtils.isEmpty(file.getServerType())) {
                return error(String
                        .format(ResManager.loadKDString("files中存在参数为空：name=%1$s,fileserverpath=%2$s,servertype=%3$s",
                                "WebClientFilesService_0",
                                "bos-mc-webapi", new Object[0]), file.getName(),
                                file.getFileServerPath(), file.getServerType()));
            }

            if ("FS".equals(file.getServerType()) && StringUtils.isEmpty(file.getDestPath())) {
                return error(ResManager
                        .loadKDString("检测到files中destpath为空", "WebClientFilesService_1", "bos-mc-webapi", new Object[0]));
            }
        }

        // The tenant's cluster id selects the environment, which supplies the mservice URL and the
        // static resource machine used later.
        Tenant tenant = TenantService.getTenantByTenantNumber(webClient.getTenantId());
        Environment environment = EnvironmentService.getEnvironment(tenant.getCluster().getLong("id"));
        // The record is saved ahead of the transfers; an exception thrown afterwards is returned
        // as an update failure, and the saved record remains.
        WebClientFilesDataService.saveWebClientFiles(webClient);
        try {
            saveWebClientFiles(webClient, tenant, environment);
        } catch (Exception exp) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(exp));
            return error(String.format(ResManager.loadKDString("更新失败：%s", "WebClientFilesService_3",
                    "bos-mc-webapi", new Object[0]), exp.getMessage()));
        }
        return success(
                ResManager.loadKDString("更新成功", "WebClientFilesService_2", "bos-mc-webapi", new Object[0]), null);
    }

    private void saveWebClientFiles(WebClientFilesDataService.WebClientFiles webClient, Tenant tenant, Environment env) throws Exception {
        // All files share this relative folder under the working directory, and each download is
        // written as tempwebfile/<name>, so the name must resolve inside it.
        String unzipFilePath = "." + File.separator + "tempwebfile" + File.separator;
        for (WebClientFilesDataService.File file : webClient.getFiles()) {
            // The file name and the isv are both checked. A name such as "../x.zip" or an absolute
            // path fails, and the IllegalArgumentException stops the whole batch.
            if (!isWithinFolder(unzipFilePath, file.getName()) || !isWithinFolder(unzipFilePath, webClient.getIsv())) {
                LOGGER.error("illegal path {}", file.getName());
                throw new IllegalArgumentException(ResManager
                        .loadKDString("输入参数中存在非法字符。", "WebClientFilesService_9", "bos-mc-webapi", new Object[0]));
            }
            File downloadFile = null;
            String url = file.getFileServerPath();
            // The mservice URL is joined with the path minus its leading slash, for example
            // mserviceUrl + "res/a.zip" for "/res/a.zip", and the tenant bill number goes in the
            // tenantAlias header. A path without a leading '/' leaves downloadFile null, so the
            // entry is skipped below.
            if (relativePath) {
                String mserviceUrl = EnvironmentService.getMserviceUrl(env.getId());
                if (url.startsWith("/")) {
                    String s = org.apache.commons.lang3.StringUtils.removeStart(url, "/");
                    String downUrl = mserviceUrl + s;
                    LOGGER.info(String.format(
                            ResManager.loadKDString("model relative 正在下载静态资源文件...url：%s", "WebClientFilesService_4",
                                    "bos-mc-webapi", new Object[0]),
                            downUrl));

                    Map<String, String> headers = new HashMap<>();
                    headers.put("tenantAlias", tenant.getBillNo());
                    downloadFile = new HttpsHelper(downUrl).download(unzipFilePath + file.getName(), headers);
                }
            } else if (url.startsWith("http")) {
                LOGGER.info(String.format(
                        ResManager.loadKDString("正在下载静态资源文件...url：%s", "WebClientFilesService_5", "bos-mc-webapi",
                                new Object[0]),
                        url));
                downloadFile = new HttpsHelper(url).download(unzipFilePath + file.getName());
            } else {
                // Anything else is read as an attachment file-service key, and its stream is
                // written to the same temporary location.
                LOGGER.info(String.format(ResManager.loadKDString("正在从文件服务器获取静态资源文件...url：%s", "WebClientFilesService_6",
                        "bos-mc-webapi", new Object[0]), url));
                InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(url);
                downloadFile = new File(unzipFilePath + file.getName());
                FileUtils.saveFileByInputStream(inputStream,downloadFile);
            }

            LOGGER.info(String.format(
                    ResManager.loadKDString("下载文件结果：%s", "WebClientFilesService_7", "bos-mc-webapi", new Object[0]),
                    downloadFile));
            // A null download makes the name empty, so the extension test fails and the entry is
            // skipped. Only zip and rar archives, matched case-insensitively, are unpacked and
            // published.
            String fileName = downloadFile == null ? StringUtils.getEmpty() : file.getName();
            String fileType = FileUtils.getExtensionName(fileName);
            if (downloadFile != null && ("zip".equalsIgnoreCase(fileType) || "rar".equalsIgnoreCase(fileType))) {
                UploadInfo uf = UploadFactory.get(tenant.getCluster().getLong("id"));
                PatchUpload patchUpload = PatchUpload.create(uf);

                // The archive name without its extension becomes the unzip subfolder, so it gets
                // its own containment check.
                String baseName = FileUtils.getFileNameNoEx(file.getName());
                if (!isWithinFolder(unzipFilePath, baseName)) {
                    LOGGER.error("illegal path {}", baseName);
                    throw new IllegalArgumentException(ResManager
                            .loadKDString("输入参数中存在非法字符。", "WebClientFilesService_9", "bos-mc-webapi", new Object[0]));
                }
                String unzipFolder = unzipFilePath + File.separator + baseName;

                LOGGER.info(ResManager.loadKDString("MC已成功下载传输文件，并开始解压。", "WebClientFilesService_8",
                        "bos-mc-webapi", new Object[0]));
                ZipUtils.unzip(downloadFile, unzipFolder, false);
                env.setStatic(true);
                // The target is the static path, then isv, then the isv value, then destPath
                // appended exactly as given. The combined path is screened by
                // CommonUtils.isIllegalPath before any directory is created.
                String remote = Tools.getPathString(env.getStatic_rs_machine_path());
                String global = remote + Tools.getPathString("isv") + Tools.getPathString(webClient.getIsv())
                        + file.getDestPath();
                if (CommonUtils.isIllegalPath(global)) {
                    LOGGER.error("illegal path {}", global);
                    throw new IllegalArgumentException(ResManager
                            .loadKDString("输入参数中存在非法字符。", "WebClientFilesService_9", "bos-mc-webapi", new Object[0]));
                }
                LOGGER.info(ResManager.loadKDString("MC已成功解压文件，开始上传到静态资源机器",
                        "WebClientFilesService_10", "bos-mc-webapi", new Object[0]));
                // 本地目录处理
                if (remote.contains("\\") && !remote.startsWith("file://")) {
                    remote = "file://" + remote;
                }
                // There are three publishing routes. A Windows local target gets a backslash path
                // and a copy from the temp folder. An nginx server gets mkdir and upload through
                // PatchUpload. Any other target goes to the static resource machine, whose
                // directory is created first.
                if (Tools.isWindowsLoaclPath(remote)) {
                    global = remote + "\\isv\\" + webClient.getIsv() + "\\" + file.getDestPath().replace('/', '\\');
                    // 本地需要转windows路径
                    String tempDir = SystemParam.getUserDir() + "\\tempwebfile\\" + baseName;
                    FileUtils.createDir(global);
                    Windows.copy(tempDir, global, false);
                } else if (uf.isNginxServer()) {
                    patchUpload.mkdir(global);
                    patchUpload.upload2Server(new MCFile(unzipFolder, false).getFile(), global);
                    patchUpload.close();
                } else {
                    Machine machine = env.getStatic_rs_machine();
                    Tools.createRemoteDirIfNotExist(machine, global);
                    Tools.uploadLocalPath2RemoteDirectory(machine, unzipFolder, global);
                }
            }
        }
    }

    /**
     * Resolves name under the absolute, normalized base and normalizes again, so ".." segments
     * collapse before the prefix test. Example: "a/../../x" ends up beside tempwebfile and fails.
     * "" or "." resolves to the base itself and is also rejected. Path.startsWith compares whole
     * name elements, so tempwebfile2 does not count as inside tempwebfile.
     */
    private static boolean isWithinFolder(String base, String name) {
        Path basePath = Paths.get(base).toAbsolutePath().normalize();
        Path target = basePath.resolve(name).normalize();
        return !target.equals(basePath) && target.startsWith(basePath);
    }
}
