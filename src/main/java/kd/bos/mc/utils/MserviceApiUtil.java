package kd.bos.mc.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * 集群微服务接口（消息中心、访问令牌）。地址为集群的微服务地址（以 "/" 结尾），应答为 {"success":..,"message":..,"data":..}
 */
public class MserviceApiUtil {

    private static final int TIMEOUT = 30000;
    static final String MSG_SEND = "msgcenter/broadcast/send";
    static final String MSG_SEARCH = "msgcenter/broadcast/search";
    static final String MSG_DELETE = "msgcenter/broadcast/delete";
    static final String ACCESS_TOKEN = "api/getAccessToken";

    private MserviceApiUtil() {
    }

    /**
     * 向数据中心（多个用逗号分隔）广播消息，返回各数据中心的消息 id（dcId → msgId）
     */
    public static Map<String, Object> messageBroadcastV2(String url, String accountIds, String jsonBody) throws Exception {
        return request("POST", url + MSG_SEND + "?accountIds=" + encode(accountIds), jsonBody).getJSONObject("data");
    }

    /**
     * 查询数据中心的消息，返回消息内容（JSON）
     */
    public static String searchMessage(String url, String dcId, String msgId) throws Exception {
        return request("GET", url + MSG_SEARCH + query(dcId, msgId), null).getString("data");
    }

    /**
     * 删除数据中心的消息，返回删除结果
     */
    public static String messageDeleteV2(String url, String dcId, String msgId) throws Exception {
        return request("POST", url + MSG_DELETE + query(dcId, msgId), null).getString("data");
    }

    /**
     * 租户数据中心的访问令牌；refresh 为 true 时集群换发新令牌。失败时抛出 IllegalStateException
     */
    public static String getAccessToken(String url, String tenantNumber, String dcId, boolean refresh) {
        try {
            return request("GET", url + ACCESS_TOKEN + "?tenantId=" + encode(tenantNumber) + "&accountId=" + encode(dcId)
                    + "&refresh=" + refresh, null).getJSONObject("data").getString("access_token");
        } catch (IOException e) {
            throw new IllegalStateException("获取集群访问令牌失败：" + e.getMessage(), e);
        }
    }

    static String query(String dcId, String msgId) {
        return "?dcId=" + encode(dcId) + "&msgId=" + encode(msgId);
    }

    private static String encode(String value) {
        return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
    }

    /**
     * 调用接口；HTTP 状态非 200 或 success 不为 true 时抛出 IOException（含应答的 message）
     */
    public static JSONObject request(String method, String url, String jsonBody) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            if (jsonBody != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(jsonBody.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = conn.getResponseCode();
            String text;
            try (InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream()) {
                text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            JSONObject reply = text.isBlank() ? new JSONObject() : JSON.parseObject(text);
            if (status != HttpURLConnection.HTTP_OK || !reply.getBooleanValue("success")) {
                throw new IOException(reply.containsKey("message") ? reply.getString("message") : "HTTP " + status + " " + url);
            }
            return reply;
        } finally {
            conn.disconnect();
        }
    }

}
