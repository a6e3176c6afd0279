/*
 * Calls a cluster's microservice endpoints for broadcast messages and access tokens. Every call
 * goes through request, which turns a reply without success into an IOException, and each public
 * method returns the data part of the reply. Endpoint paths are appended to the given address, so
 * the address must end with "/".
 */
package kd.bos.mc.utils;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import kd.bos.mc.common.http.JsonPost;

/**
 * 集群微服务接口（消息中心、访问令牌）。地址为集群的微服务地址（以 "/" 结尾），应答为 {"success":..,"message":..,"data":..}
 */
public class MserviceApiUtil {

    /**
     * Relative endpoint paths, appended directly to the cluster address.
     */
    private static final String MSG_SEND = "msgcenter/broadcast/send";
    private static final String MSG_SEARCH = "msgcenter/broadcast/search";
    private static final String MSG_DELETE = "msgcenter/broadcast/delete";
    private static final String ACCESS_TOKEN = "api/getAccessToken";

    private MserviceApiUtil() {
    }

    /**
     * 向数据中心（多个用逗号分隔）广播消息，返回各数据中心的消息 id（dcId → msgId）
     */
    public static Map<String, Object> messageBroadcastV2(String url, String accountIds, String jsonBody) throws Exception {
        // The id list is sent encoded in the query string and the JSON body goes in the request
        // body.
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
    public static String messageDeleteV2(String url, String dcId, String msgId) throws IOException {
        return request("POST", url + MSG_DELETE + query(dcId, msgId), null).getString("data");
    }

    /**
     * 租户数据中心的访问令牌；refresh 为 true 时集群换发新令牌。失败时抛出 IllegalStateException
     */
    public static String getAccessToken(String url, String tenantNumber, String dcId, boolean refresh) {
        try {
            // The refresh flag is sent as the text true or false.
            return request("GET", url + ACCESS_TOKEN + "?tenantId=" + encode(tenantNumber) + "&accountId=" + encode(dcId)
                    + "&refresh=" + refresh, null).getJSONObject("data").getString("access_token");
        } catch (IOException e) {
            throw new IllegalStateException("获取集群访问令牌失败：" + e.getMessage(), e);
        }
    }

    private static String query(String dcId, String msgId) {
        return "?dcId=" + encode(dcId) + "&msgId=" + encode(msgId);
    }

    public static String encode(String value) {
        // String.valueOf turns null into the text "null" instead of throwing.
        return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
    }

    /**
     * 调用接口；答复不是 JSON 对象或 success 不为 true 时抛出 IOException（含应答的 message）
     */
    public static JSONObject request(String method, String url, String jsonBody) throws IOException {
        JSONObject reply = JsonPost.send(method, url, jsonBody);
        // A missing success key counts as false; the error then carries the reply's message, or
        // the URL and the whole reply when there is no message.
        if (!reply.getBooleanValue("success")) {
            throw new IOException(reply.containsKey("message") ? reply.getString("message") : url + " answered " + reply);
        }
        return reply;
    }

}
