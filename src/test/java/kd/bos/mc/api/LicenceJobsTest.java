package kd.bos.mc.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.StandInCluster;
import kd.bos.standin.StandInLicences;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The licence jobs on a tenant made by CreateTenantService: each reaches the licence check and answers its refusal
 * (the licence library and the licence server accept no licence). Numbers start with "l12".
 */
class LicenceJobsTest {

    /** The licence library's refusal. */
    private static final String NOT_ACCEPTED = "licence not accepted";

    private static StandInCluster sc;
    /** The tenant l12t and its data center, made by the jobs. */
    private static DynamicObject tenant;
    private static long dcId;

    @BeforeAll
    static void setUp() throws Exception {
        sc = ApiTestSupport.cluster();
        System.setProperty("mc.license.url", sc.getServiceUrl() + "/licenseserver");
        System.setProperty("mc.dataone.url", sc.getServiceUrl() + "/dataone/tenant");
        System.setProperty("mc.datareport.url", sc.getServiceUrl() + "/datareport/events");
        tenant = tenant("l12t");
        assertEquals(100, call("EditDbKeyService", "key", "l12k", "name", "l12k").getIntValue("errorcode"));
        assertEquals(100, call("EditDbCenterTemplateService", "number", "l12tpl", "operation", "new", "name", "l12tpl",
                "dbinfo", Map.of("l12db", "l12k")).getIntValue("errorcode"));
        long connId = call("CreateDbConnectionService", "name", "l12conn", "type", "MySQL",
                "ip", System.getProperty("mc.test.db.host", "127.0.0.1"), "port", Integer.getInteger("mc.test.db.port", 3306),
                "username", System.getProperty("mc.test.db.user", "mctest"),
                "password", System.getProperty("mc.test.db.password", "mctest"),
                "instancename", System.getProperty("mc.test.db.name", "mctest")).getJSONObject("data").getLongValue("id");
        dcId = call("CreateDataCenterService", "tenantId", "l12t", "dataCenterNum", "l12dc", "adminPhone", "13812345678",
                "templateId", DbCenterTemplateTest.template("l12tpl").getLong("id"), "DBConnectionId", connId)
                .getJSONObject("data").getLongValue("centerId");
    }

    private static JSONObject call(String api, Object... pairs) throws Exception {
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            params.put((String) pairs[i], pairs[i + 1]);
        }
        return ApiTestSupport.call(api, params);
    }

    private static void answers(int code, String description, JSONObject answer) {
        assertEquals(code, answer.getIntValue("errorcode"), answer.toJSONString());
        assertEquals(description, answer.getString("description"));
    }

    /** A cluster &lt;number&gt;c on the stand-in and a tenant in it; answers the tenant's row. */
    private static DynamicObject tenant(String number) throws Exception {
        assertEquals(100, call("EditCluster", "operation", "new", "clusterNumber", number + "c", "clusterName", number,
                "zkUrl", sc.getZkUrl(), "serviceUrl", sc.getServiceUrl(), "description", "l12").getIntValue("errorcode"));
        assertEquals(100, call("CreateTenantService", "tenantId", number, "enterpriseName", number, "envNum", number + "c")
                .getIntValue("errorcode"));
        return row("mc_tenants", "billno", number);
    }

    private static DynamicObject row(String entity, String field, Object value) {
        return BusinessDataServiceHelper.loadSingle(entity, "", new QFilter[] {new QFilter(field, "=", value)});
    }

    /** Stores rows no job makes (licence records, licence files, gray licences) through the stand-in store. */
    private static DynamicObject store(String entity, Object... pairs) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < pairs.length; i += 2) {
            obj.set((String) pairs[i], pairs[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    private static void set(DynamicObject obj, String field, Object value) {
        obj.set(field, value);
        SaveServiceHelper.save(new DynamicObject[] {obj});
    }

    private static String lastLog() {
        List<DynamicObject> logs = QueryServiceHelper.query("mc_operation_log", "description",
                new QFilter[] {new QFilter("entitynumber", "=", "mc_license")}, "id desc");
        return logs.get(0).getString("description");
    }

    @Test
    void importedLicenceIsRefused() throws Exception {
        tenant("l12imp");
        answers(601, "租户[l12imp]更新许可失败：" + NOT_ACCEPTED, call("ImportLicenseService", "tenantNum", "l12imp", "license", "text"));
        assertEquals("租户[l12imp]更新许可失败：" + NOT_ACCEPTED, lastLog());
        answers(601, "许可信息有误，请检查", call("ImportLicenseService", "tenantNum", "l12imp"));
        answers(601, "租户[l12none]所属租户信息不存在", call("ImportLicenseService", "tenantNum", "l12none", "license", "text"));
    }

    @Test
    void licenceDownloadIsRefusedByTheLicenceServer() throws Exception {
        DynamicObject t = tenant("l12dl");
        String refused = "租户[l12dl]下载许可失败：" + StandInLicences.REFUSAL;
        // a public-cloud tenant fetches its licences; a private one downloads those of its licence records
        set(t, "licensesource", "1");
        answers(601, refused, call("LicenseAPIService", "tenantId", "l12dl", "public", true));
        assertEquals(refused, lastLog());
        set(t, "licensesource", "0");
        store("mc_license", "signature", t.getString("signature"), "productno", "p1", "cdkey", "k1", "prodinstcode", "c1");
        answers(601, refused, call("LicenseAPIService", "tenantId", "l12dl"));
    }

    @Test
    void licenceDownloadRules() throws Exception {
        tenant("l12dr");
        // a private tenant without licence records has nothing to download
        answers(100, "许可下载完成，许可数：0", call("LicenseAPIService", "tenantId", "l12dr"));
        System.setProperty("mc.license.update", "false");
        try {
            answers(100, "许可下载完成（已跳过下载许可执行过程）", call("LicenseAPIService", "tenantId", "l12dr"));
        } finally {
            System.clearProperty("mc.license.update");
        }
        answers(601, "租户信息不存在，请检查租户编码：l12none", call("LicenseAPIService", "tenantId", "l12none"));
    }

    @Test
    void grayLicenceUpdateIsRefused() throws Exception {
        tenant("l12gu");
        answers(601, "租户[l12gu]更新灰度许可失败：" + StandInLicences.REFUSAL, call("UpdateGrayLicenseService", "tenantId", "l12gu"));
        assertEquals("租户[l12gu]更新灰度许可失败：" + StandInLicences.REFUSAL, lastLog());
    }

    @Test
    void storedGrayLicenceIsRefused() throws Exception {
        DynamicObject t = tenant("l12gf");
        answers(100, "Getting gray licenses successfully.", call("LicenseFileGrayApiService", "tenantId", "l12gf"));
        store("mc_gray_license", "signature", t.getString("signature"), "content", "text");
        answers(601, "接口获取灰度许可失败：" + NOT_ACCEPTED, call("LicenseFileGrayApiService", "tenantId", "l12gf"));
    }

    @Test
    void licenceListSendsTheTenantAndReportsActivation() throws Exception {
        DynamicObject t = tenant;
        set(t, "joinimprovement", true);
        // a stored licence file and one by product code: their reading is refused, so the list stays empty
        DynamicObject file = store("mc_license_file", "tenant", t.getLong("id"), "prodinstcode", "c1", "content", "text");
        store("mc_license", "signature", t.getString("signature"), "file", file.getString("id"), "prodinstcode", "c1");
        store("mc_license_file", "tenant", t.getLong("id"), "prodinstcode", "c2", "content", "text");
        store("mc_license", "signature", t.getString("signature"), "prodinstcode", "c2");
        JSONObject answer = call("LicenseFileAPIService", "tenantId", "l12t");
        answers(100, "Getting Licenses successfully.", answer);
        assertEquals("[]", answer.getString("data"));
        assertEquals(Encrypters.encode("[]"), call("LicenseFileAPIService", "tenantId", "l12t", "isEncrypt", true).getString("data"));
        List<JSONObject> sent = StandInLicences.received(sc.http(), "/dataone/tenant");
        assertEquals("l12t", sent.get(sent.size() - 1).getString("tenantNumber"));
        JSONObject report = awaitReport(t.getLong("id"));
        assertEquals(List.of("license_active"), report.getJSONArray("events").toJavaList(String.class));
        assertEquals(t.getDynamicObject("cluster").getLong("id"), report.getLongValue("envId"));
        assertEquals(List.of(dcId), report.getJSONArray("dcIds").toJavaList(Long.class));
    }

    private static JSONObject awaitReport(long tenantId) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (JSONObject r : StandInLicences.received(sc.http(), "/datareport/events")) {
                if (r.getJSONArray("tenantIds").contains(tenantId)) {
                    return r;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no report for tenant " + tenantId);
    }

    @Test
    void licenceKeyResetIsAnsweredByTheCluster() throws Exception {
        String reset = "licence encryption scheme of tenant l12t in data center " + dcId + " reset, version ";
        JSONObject answer = call("ResetLicenceKeyService", "tenantId", "l12t", "datacenterId", dcId);
        answers(100, "成功", answer);
        assertEquals(reset + "1", answer.getString("data"));
        assertEquals(reset + "2", call("ResetLicenceKeyService", "tenantId", "l12t", "datacenterId", dcId).getString("data"));
        tenant("l12rk");
        set(row("mc_environment_entity", "number", "l12rkc"), "serviceurl", "");
        answers(601, "租户所属集群的服务地址为空，请检查集群编码：l12rkc", call("ResetLicenceKeyService", "tenantId", "l12rk", "datacenterId", dcId));
    }
}
