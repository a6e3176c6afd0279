/*
 * Moves tenant licenses between the license service, the license parser and the license tables.
 * fetch gets content over HTTP, either for a public tenant or for listed product numbers, CD keys
 * and codes, and each returned content string is parsed into a License. updateLicense then stores
 * each license as two rows: a file row keyed by tenant id and code, and a record row keyed by
 * signature and code that points at the file. The other methods read those rows back or reduce a
 * parsed license to its software name and product instance code.
 */
package kd.bos.mc.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.kd.tenant.license.License;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.common.http.JsonPost;
import kd.bos.mc.license.LicenseProperty;
import kd.bos.mc.mode.Tenant;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 租户许可。许可记录 mc_license（signature, productno, cdkey, prodinstcode, file：许可文件 id 的文本，frompublic），
 * 许可文件 mc_license_file（见 LicenseFileService）。许可由许可库 License 读取；许可内容从许可服务获取：
 * POST &lt;mc.license.url&gt;/&lt;路径&gt;，答复 {success, message, data: [{content}]}
 */
public class LicenseService {

    private static final String ENTITY = "mc_license";

    private LicenseService() {
    }

    /**
     * 读取每个 content 中的许可文本
     */
    public static List<License> getLicenseByContents(List<Map<String, Object>> contents) throws Exception {
        List<License> licenses = new ArrayList<>();
        for (Map<String, Object> content : contents) {
            // Each map must hold its text as a String under "content"; the result keeps the input
            // order, one License per map.
            licenses.add(License.parse((String) content.get("content")));
        }
        return licenses;
    }

    /**
     * 保存租户的许可：许可文件按租户与产品实例编码存入 mc_license_file，许可记录（按签名与产品实例编码）指向该文件
     */
    public static void updateLicense(List<License> licenses, Tenant tenant, boolean fromPublic) {
        // Licenses with the same product instance code hit the same file and record rows, so with
        // two such licenses the second one's content is what stays saved.
        for (License lic : licenses) {
            QFilter code = new QFilter("prodinstcode", "=", lic.getProdInstCode());
            DynamicObject file = loadOrNew("mc_license_file", new QFilter("tenant", "=", tenant.getId()), code);
            file.set("tenant", tenant.getId());
            file.set("prodinstcode", lic.getProdInstCode());
            file.set("content", lic.getContent());
            file.set("softwarename", lic.getSoftwareName());
            // The file is saved before the record is built, so its id can be copied into the
            // record's file field as text.
            SaveServiceHelper.save(new DynamicObject[] {file});
            DynamicObject row = loadOrNew(ENTITY, new QFilter("signature", "=", tenant.getSignature()), code);
            row.set("signature", tenant.getSignature());
            row.set("prodinstcode", lic.getProdInstCode());
            row.set("file", file.getString("id"));
            // An existing record is updated in place, so frompublic reflects the latest call.
            row.set("frompublic", fromPublic);
            SaveServiceHelper.save(new DynamicObject[] {row});
        }
    }

    private static DynamicObject loadOrNew(String entity, QFilter... filters) {
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(entity, "", filters);
        // When no row matches all filters, a blank object of the entity is returned, so the caller
        // inserts instead of updating.
        return obj == null ? BusinessDataServiceHelper.newDynamicObject(entity) : obj;
    }

    /**
     * 从许可服务获取公有云、ISV 租户的许可内容
     */
    public static Collection<Map<String, Object>> getContentsByPublic(Tenant tenant) throws Exception {
        return fetch("public", body(tenant));
    }

    /**
     * 按许可记录（产品编号、CDKEY、产品实例编码）从许可服务下载许可内容
     */
    public static Collection<Map<String, Object>> getContentsByApi(Tenant tenant, List<String> sns, List<String> cdKeys,
            List<String> codes) throws Exception {
        JSONObject body = body(tenant);
        // The three lists go into the body as given, after the common tenant fields.
        body.put("productNos", sns);
        body.put("cdKeys", cdKeys);
        body.put("prodInstCodes", codes);
        return fetch("download", body);
    }

    private static JSONObject body(Tenant tenant) {
        // The object is ordered, so the tenant fields are sent in the order they are put.
        JSONObject body = new JSONObject(true);
        body.put("tenantNumber", tenant.getBillNo());
        body.put("signature", tenant.getSignature());
        // The license source is sent by its enum constant name.
        body.put("source", tenant.getLicenseSource().name());
        return body;
    }

    /**
     * 向许可服务请求许可内容；许可服务拒绝时抛出异常，消息为其答复的 message
     */
    public static Collection<Map<String, Object>> fetch(String path, JSONObject body) throws Exception {
        // The base address comes from the mc.license.url system property; if it is blank or unset,
        // the method stops before any request.
        String url = System.getProperty("mc.license.url", "");
        if (url.isBlank()) {
            throw new Exception(ResManager.loadKDString("未设置许可服务地址（mc.license.url）", "LicenseService_0", "bos-mc-webapi"));
        }
        JSONObject reply = JsonPost.post(url.replaceAll("/+$", "") + "/" + path, body);
        if (!reply.getBooleanValue("success")) {
            throw new Exception(reply.getString("message"));
        }
        List<Map<String, Object>> contents = new ArrayList<>();
        JSONArray data = reply.getJSONArray("data");
        // A reply without data gives an empty list. Each element is cast to JSONObject, so the
        // service must send objects.
        for (Object content : data == null ? new JSONArray() : data) {
            contents.add((JSONObject) content);
        }
        return contents;
    }

    /**
     * 租户的许可记录（productno, cdkey, prodinstcode）
     */
    public static DynamicObjectCollection get4Update(String signature) {
        return QueryServiceHelper.query(ENTITY, "productno,cdkey,prodinstcode", new QFilter[] {new QFilter("signature", "=", signature)});
    }

    /**
     * 租户的许可记录（file, prodinstcode）
     */
    public static DynamicObjectCollection getMcLicense4Cosmic(String signature) {
        return QueryServiceHelper.query(ENTITY, "file,prodinstcode", new QFilter[] {new QFilter("signature", "=", signature)});
    }

    /**
     * 读取标准许可文件的内容
     */
    public static List<License> getStandardLicenses(DynamicObject file) throws Exception {
        // Wraps the single parsed license in an immutable one-element list.
        return Collections.singletonList(License.parse(file.getString("content")));
    }

    /**
     * 许可的内容（softwareName, prodInstCode），新的对象
     */
    public static JSONObject getLicenseContent(License lic) {
        // Ordered keys keep softwareName before prodInstCode in the output.
        JSONObject info = new JSONObject(true);
        info.put("softwareName", lic.getSoftwareName());
        info.put("prodInstCode", lic.getProdInstCode());
        return info;
    }

    /**
     * 由许可库读取按属性保存的许可（新许可模式），其内容放入 out
     */
    public static void getNewLicenseData(List<LicenseProperty> properties, JSONObject out) throws Exception {
        Map<String, String> map = new LinkedHashMap<>();
        // Properties are copied in list order; if a name repeats, the later value replaces the
        // earlier one before parsing.
        properties.forEach(p -> map.put(p.getName(), p.getValue()));
        // Only the software name and product instance code of the parsed license are merged into
        // out, replacing those keys if they are present.
        out.putAll(getLicenseContent(License.parse(map)));
    }
}
