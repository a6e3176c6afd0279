/*
 * Gets a tenant's gray licenses from the license service and turns each returned content text into
 * a License object, keeping the service's order.
 */
package kd.bos.mc.utils;

import com.alibaba.fastjson.JSONObject;
import com.kd.tenant.license.License;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.mc.license.LicenseSource;
import kd.bos.mc.service.GrayLicenseService;
import kd.bos.mc.service.LicenseService;

/**
 * 从许可服务获取租户的灰度许可（路径 gray，请求 {signature, source}）
 */
public class GrayLicenseApiUtils {

    private GrayLicenseApiUtils() {
    }

    public static List<License> getLicenses(LicenseSource source, String signature) throws Exception {
        JSONObject body = new JSONObject(true);
        body.put("signature", signature);
        body.put("source", source.name());
        List<License> licenses = new ArrayList<>();
        // Each returned map must hold its license text under "content"; that text is parsed by
        // GrayLicenseService.
        for (Map<String, Object> content : LicenseService.fetch("gray", body)) {
            licenses.add(GrayLicenseService.getLicenseByContent((String) content.get("content")));
        }
        return licenses;
    }
}
