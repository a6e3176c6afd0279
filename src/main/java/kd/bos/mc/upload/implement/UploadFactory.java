/*
 * Chooses the fetcher for a file address after checking that its scheme is supported.
 */
package kd.bos.mc.upload.implement;

import java.util.Set;

/**
 * 按地址的协议（file、http、https）取上传
 */
public class UploadFactory {

    private static final Set<String> SCHEMES = Set.of("file", "http", "https");

    private UploadFactory() {
    }

    public static ApiUpload get(String url) {
        int colon = url.indexOf(':');
        if (colon < 0 || !SCHEMES.contains(url.substring(0, colon).toLowerCase())) {
            throw new IllegalArgumentException(String.format("不支持的文件地址[%s]，仅支持file、http、https。", url));
        }
        return new ApiUpload(url);
    }
}
