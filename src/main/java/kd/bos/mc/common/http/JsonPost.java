/*
 * Sends a request with an optional UTF-8 JSON body and parses the answer as a fastjson JSONObject.
 * post serializes an object and delegates to send. send returns the parsed object whatever the
 * HTTP status, and raises IOException only when the answer is not a JSON object. Each call uses a
 * fresh connection, disconnected in finally.
 */
package kd.bos.mc.common.http;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * JSON 请求：发出一个 JSON 体（可无），答复为 JSON 对象
 */
public class JsonPost {

    /**
     * Connect and read timeout in milliseconds, which is 30 seconds each.
     */
    private static final int TIMEOUT = 30000;

    private JsonPost() {
    }

    /**
     * 把 body 以 JSON POST 到 url，返回答复的 JSON 对象（不论 HTTP 状态）；答复不是 JSON 对象时抛出异常
     */
    public static JSONObject post(String url, Object body) throws IOException {
        return send("POST", url, JSON.toJSONString(body));
    }

    /**
     * 以 method 请求 url（jsonBody 为 null 时不带请求体），返回答复的 JSON 对象（不论 HTTP 状态）；答复不是 JSON 对象时抛出 IOException
     */
    public static JSONObject send(String method, String url, String jsonBody) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            // Output is enabled only when there is a body. The stream is closed by
            // try-with-resources before the response is read.
            if (jsonBody != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(jsonBody.getBytes(StandardCharsets.UTF_8));
                }
            }
            // This call sends the request and waits for the status.
            int status = conn.getResponseCode();
            String text;
            // Statuses below 400 are read from the normal stream. Error statuses are read from the
            // error stream, because getInputStream would throw for them. The error stream can be
            // null when there is no body, which gives empty text.
            try (InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream()) {
                text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            try {
                // Empty text parses to null and falls through to the throw. Text that is not a
                // JSON object, such as an array or an HTML error page, is caught here. For
                // example, a 500 with {"code":1} is returned normally, while a 502 with HTML ends
                // in IOException.
                JSONObject reply = JSON.parseObject(text);
                if (reply != null) {
                    return reply;
                }
            } catch (JSONException | ClassCastException e) {
                // 答复不是 JSON 对象，下面抛出
            }
            // The message carries the URL, the status and the raw text for diagnosis.
            throw new IOException(url + " answered " + status + ": " + text);
        } finally {
            conn.disconnect();
        }
    }
}
