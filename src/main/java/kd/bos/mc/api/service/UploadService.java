/*
 * Checks a requested download address against an optional comma-separated allow-list, then hands
 * the trimmed address to UploadFactory, runs the resulting ApiUpload and returns its release path.
 * The allow-list comes from the system property mc_resource_upload_white_list; an unset or empty
 * value skips the check. Before matching, hostAndPath reduces the address to host, port and
 * normalized path, so the scheme and user info play no part.
 */
package kd.bos.mc.api.service;

import java.net.URI;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.upload.implement.ApiUpload;
import kd.bos.mc.upload.implement.UploadFactory;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

@McApiAuth(type = 5)
public class UploadService extends McApiService {
    /**
     * Raw address from the request; it is trimmed separately for the allow-list match and for the
     * upload itself.
     */
    @McApiParam
    public String url;
    private static final Logger LOGGER = LoggerBuilder.getLogger(UploadService.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(super.getErrorMessage());
        }
        String uri = hostAndPath(url.trim());
        String mcResourceUploadWhiteList = System.getProperty("mc_resource_upload_white_list", "");
        // A prefix must match exactly or end at a boundary. Example: with prefix "repo", "repo/a"
        // and "repo:8080/a" pass because the next character is '/' or ':', while "repo2/a" fails.
        // A prefix ending in '/' needs no boundary check. The exact-match test runs first, so
        // charAt never reads past the end of uri.
        if (StringUtils.isNotEmpty(mcResourceUploadWhiteList)) {
            // 前缀须止于主机、端口或路径段的边界
            Optional<String> optional = Arrays.stream(mcResourceUploadWhiteList.split(",")).filter(prefix -> uri.equals(prefix)
                    || uri.startsWith(prefix) && (prefix.endsWith("/") || "/:".indexOf(uri.charAt(prefix.length())) >= 0)).findAny();
            if (!optional.isPresent()) {
                String msg = String.format(ResManager.loadKDString("非可信url[%s]禁止上传，请检查。", "UploadService_2", "bos-mc-webapi", new Object[0]), url);
                LOGGER.error(msg);
                return error(msg);
            }
        }
        // try-with-resources closes the ApiUpload even when execute throws; any exception is
        // logged and returned as an error carrying its message.
        try (ApiUpload upload = UploadFactory.get(url.trim())) {
            String releasePath = upload.execute();
            return success(ResManager.loadKDString("上传文件成功", "UploadService_0", "bos-mc-webapi", new Object[0]), releasePath);
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return error(String.format(ResManager.loadKDString("上传文件失败：%s", "UploadService_1", "bos-mc-webapi", new Object[0]), e.getMessage()));
        }
    }

    /**
     * 地址中下载所到的 主机[:端口]/路径（不含协议、用户信息，路径已规范化），不能解析时为 ""
     */
    private static String hostAndPath(String url) {
        try {
            URI uri = URI.create(url).normalize();
            String host = uri.getHost() == null ? "" : uri.getHost() + (uri.getPort() < 0 ? "" : ":" + uri.getPort());
            return (host + (uri.getPath() == null ? "" : uri.getPath())).replaceFirst("^/+", "");
        } catch (IllegalArgumentException e) {
            return "";
        }
    }
}
