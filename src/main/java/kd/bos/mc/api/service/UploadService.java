package kd.bos.mc.api.service;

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
    @McApiParam
    public String url;
    private static final Logger LOGGER = LoggerBuilder.getLogger(UploadService.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(super.getErrorMessage());
        }
        String uri = url.replaceAll("(file|http|https):[\\\\/]+", "");
        String mcResourceUploadWhiteList = System.getProperty("mc_resource_upload_white_list", "");
        if (StringUtils.isNotEmpty(mcResourceUploadWhiteList)) {
            Optional<String> optional = Arrays.stream(mcResourceUploadWhiteList.split(",")).filter(uri::startsWith).findAny();
            if (!optional.isPresent()) {
                String msg = String.format(ResManager.loadKDString("非可信url[%s]禁止上传，请检查。", "UploadService_2", "bos-mc-webapi", new Object[0]), url);
                LOGGER.error(msg);
                return error(msg);
            }
        }
        try (ApiUpload upload = UploadFactory.get(url.trim())) {
            String releasePath = upload.execute();
            return success(ResManager.loadKDString("上传文件成功", "UploadService_0", "bos-mc-webapi", new Object[0]), releasePath);
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return error(String.format(ResManager.loadKDString("上传文件失败：%s", "UploadService_1", "bos-mc-webapi", new Object[0]), e.getMessage()));
        }
    }
}
