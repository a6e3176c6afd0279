package kd.bos.mc.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import kd.bos.mc.common.http.HttpsHelper;

/**
 * 集群微服务接口。地址为集群的微服务地址（以 "/" 结尾），应答为 {"success":..,"message":..,"data":..}
 */
public class MserviceApiUtil {

    static final String ACCESS_TOKEN = "api/getAccessToken";

    private MserviceApiUtil() {
    }

    /**
     * 租户数据中心的访问令牌；refresh 为 true 时集群换发新令牌。失败时抛出 IllegalStateException
     */
    public static String getAccessToken(String mserviceUrl, String tenantNumber, String dcId, boolean refresh) {
        try {
            JSONObject reply = JSON.parseObject(HttpsHelper.get(mserviceUrl + ACCESS_TOKEN + "?tenantId="
                    + URLEncoder.encode(String.valueOf(tenantNumber), StandardCharsets.UTF_8) + "&accountId="
                    + URLEncoder.encode(String.valueOf(dcId), StandardCharsets.UTF_8) + "&refresh=" + refresh));
            if (!reply.getBooleanValue("success")) {
                throw new IOException(reply.getString("message"));
            }
            return reply.getJSONObject("data").getString("access_token");
        } catch (IOException e) {
            throw new IllegalStateException("获取集群访问令牌失败：" + e.getMessage(), e);
        }
    }
}
