package kd.bos.mc.common.http;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * JSON 请求：POST 一个 JSON 体，答复为 JSON 对象
 */
public class JsonPost {

    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    private JsonPost() {
    }

    /**
     * 把 body 以 JSON POST 到 url，返回答复的 JSON 对象（不论 HTTP 状态）；答复不是 JSON 对象时抛出异常
     */
    public static JSONObject post(String url, Object body) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30))
                .header("Content-Type", "application/json;charset=utf-8")
                .POST(HttpRequest.BodyPublishers.ofString(JSON.toJSONString(body))).build();
        HttpResponse<String> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
        try {
            JSONObject reply = JSON.parseObject(response.body());
            if (reply != null) {
                return reply;
            }
        } catch (JSONException | ClassCastException e) {
            // 答复不是 JSON 对象，下面抛出
        }
        throw new IOException(url + " answered " + response.statusCode() + ": " + response.body());
    }
}
