/*
 * Builds and sends the request that resets a tenant data center's license encryption scheme on a
 * cluster. The constructor fixes the target and the ids. initializeLicenceEncryptionScheme posts
 * them as JSON, returns the cluster's reply unchanged, and lets transport errors propagate.
 */
package kd.bos.mc.license;

import com.alibaba.fastjson.JSONObject;

import kd.bos.mc.common.http.JsonPost;

/**
 * 重置租户数据中心在集群上的许可加密方案：POST &lt;集群服务地址&gt;license/scheme/reset，
 * 请求 {tenantNumber, dcId}，集群答 {status, msg}
 */
public class LicenceSchemeInit {

    public static final String PATH = "license/scheme/reset";

    private final String serviceUrl;
    private final String tenantNumber;
    private final long datacenterId;

    /**
     * @param serviceUrl 集群的服务地址，以 "/" 结尾
     */
    public LicenceSchemeInit(String serviceUrl, String tenantNumber, long datacenterId) {
        this.serviceUrl = serviceUrl;
        this.tenantNumber = tenantNumber;
        this.datacenterId = datacenterId;
    }

    public JSONObject initializeLicenceEncryptionScheme() throws Exception {
        // Passing true selects fastjson's ordered map, so tenantNumber is serialised before dcId.
        JSONObject body = new JSONObject(true);
        body.put("tenantNumber", tenantNumber);
        body.put("dcId", datacenterId);
        // The URL is plain concatenation, so serviceUrl must end with "/": "a/" yields
        // "a/license/scheme/reset", while "a" would yield "alicense/scheme/reset".
        return JsonPost.post(serviceUrl + PATH, body);
    }
}
