/*
 * Performs plain HTTP(S) GET requests with fixed 60-second timeouts. The static get reads a
 * response body as UTF-8 text. An instance is bound to one URL and downloads it to a local file,
 * optionally with request headers. Each call opens its own connection and disconnects it in
 * finally.
 */
package kd.bos.mc.common.http;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import kd.bos.mc.utils.FileUtils;

/**
 * HTTP(S) 访问
 */
public class HttpsHelper {

    /**
     * Used for both the connect and the read timeout, in milliseconds, which is 60 seconds each.
     */
    private static final int TIMEOUT = 60000;

    private final String url;

    public HttpsHelper(String url) {
        this.url = url;
    }

    /**
     * GET 请求，返回响应内容；响应码不是 2xx 时抛出异常
     */
    public static String get(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            // HttpURLConnection's getInputStream throws an IOException when the server answers
            // with an error status, so get fails on 4xx and 5xx.
            return new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            conn.disconnect();
        }
    }

    /**
     * GET 下载到本地文件（创建上级目录，覆盖已有文件）
     */
    public File download(String localPath) throws IOException {
        // Delegates with an empty header map.
        return download(localPath, Collections.emptyMap());
    }

    /**
     * 带请求头 GET 下载到本地文件；状态非 200 时抛出 IOException
     */
    public File download(String localPath, Map<String, String> headers) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            // Headers must be set before getResponseCode, because that call sends the request.
            headers.forEach(conn::setRequestProperty);
            int status = conn.getResponseCode();
            // Only status 200 is accepted, so a 204 or 206 answer also throws.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " " + url);
            }
            File file = new File(localPath);
            // Writing the body to disk is delegated to FileUtils.saveFileByInputStream.
            FileUtils.saveFileByInputStream(conn.getInputStream(), file);
            return file;
        } finally {
            conn.disconnect();
        }
    }

}
