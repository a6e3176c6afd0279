/*
 * Reads a tenant's stored temporary license from the one mc_tmp_license row that matches both
 * tenant id and signature, and parses its content text as JSON.
 */
package kd.bos.mc.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 租户的临时许可 mc_tmp_license（tenantid, signature, content：临时许可的 JSON，含 expireDate）
 */
public class TmpLicenseUtils {

    private TmpLicenseUtils() {
    }

    /**
     * 租户的临时许可，按保存的原样；没有时为空对象
     */
    public static JSONObject get4Cosmic(long tenantId, String signature) {
        DynamicObject row = QueryServiceHelper.queryOne("mc_tmp_license", "content",
                new QFilter[] {new QFilter("tenantid", "=", tenantId), new QFilter("signature", "=", signature)});
        // A missing row and an empty content both give an empty JSONObject, so callers never
        // receive null here.
        String content = row == null ? null : row.getString("content");
        return StringUtils.isEmpty(content) ? new JSONObject() : JSON.parseObject(content);
    }
}
