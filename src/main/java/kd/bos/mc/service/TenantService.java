/*
 * Maps tenants between mc_tenants rows and Tenant objects, including their language entries, and
 * answers lookups by number, id or cluster. getTenantByTenantNumber is the full loader, and
 * getTenantByTenantID resolves the number first and then reuses it. updateTenant inserts a row and
 * update overwrites an existing one; both go through setFields, which rebuilds the language
 * entries and the header default language. addLanguage appends entries without touching the
 * default, and send2DataOne pushes basic tenant fields to an outside data service.
 */
package kd.bos.mc.service;

import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.common.http.JsonPost;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.license.LicenseSource;
import kd.bos.mc.mode.Language;
import kd.bos.mc.mode.Tenant;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.slf4j.Logger;

/**
 * 租户 mc_tenants；语言分录 languageentry（langid, langnumber, langname, isdefault, seq），
 * 表头 language 为默认语言编码，licensesource 为许可来源（LicenseSource），joinimprovement 为是否参与改进计划
 */
public class TenantService {

    private static final String ENTITY = "mc_tenants";
    private static final Logger LOGGER = LoggerBuilder.getLogger(TenantService.class);

    private TenantService() {
    }

    /**
     * 按租户编码取租户，不存在时为 null
     */
    public static Tenant getTenantByTenantNumber(String billno) {
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(ENTITY,
                "id,billno,name,cluster,timezone,createtime,modifytime,signature,domainname,prodinstcode,languageentry,licensesource,joinimprovement",
                new QFilter[] {new QFilter("billno", "=", billno)});
        if (obj == null) {
            return null;
        }
        Tenant tenant = new Tenant();
        tenant.setId(obj.getLong("id"));
        tenant.setBillNo(obj.getString("billno"));
        tenant.setName(obj.getString("name"));
        tenant.setCluster(obj.getDynamicObject("cluster"));
        tenant.setTimeZone(obj.getLong("timezone"));
        tenant.setCreateDate(obj.getDate("createtime"));
        tenant.setModifyDate(obj.getDate("modifytime"));
        tenant.setSignature(obj.getString("signature"));
        tenant.setDomainName(obj.getString("domainname"));
        tenant.setProdnstCode(obj.getString("prodinstcode"));
        tenant.setLicenseSource(LicenseSource.of(obj.getString("licensesource")));
        tenant.setJoinImprovement(obj.getBoolean("joinimprovement"));
        // Languages are appended in entry order. If several rows are flagged default, the last one
        // wins; if none is, the tenant's languageID is left as it was.
        for (DynamicObject row : obj.getDynamicObjectCollection("languageentry")) {
            Language language = new Language();
            language.setId(row.getLong("langid"));
            language.setNumber(row.getString("langnumber"));
            language.setName(row.getString("langname"));
            tenant.getLanguage().add(language);
            if (row.getBoolean("isdefault")) {
                tenant.setLanguageID(language.getId());
            }
        }
        return tenant;
    }

    /**
     * 保存新租户（含语言分录），保存后回填 id
     */
    public static void updateTenant(Tenant tenant) {
        // Only a new object gets billno, createtime and signature, so update never changes them.
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        obj.set("billno", tenant.getBillNo());
        obj.set("createtime", tenant.getCreateDate());
        obj.set("signature", tenant.getSignature());
        setFields(obj, tenant);
        SaveServiceHelper.save(new DynamicObject[] {obj});
        // The id is read back after the save, so the caller's Tenant can be passed to update
        // afterwards.
        tenant.setId(obj.getLong("id"));
    }

    /**
     * 保存已有租户的修改（名称、集群、时区、域名、产品实例编码、语言、修改时间）
     */
    public static void update(Tenant tenant) {
        // Loads by the tenant's id, which must already be set, for example by updateTenant or a
        // loader.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(tenant.getId(), ENTITY);
        setFields(obj, tenant);
        SaveServiceHelper.save(new DynamicObject[] {obj});
    }

    private static void setFields(DynamicObject obj, Tenant tenant) {
        obj.set("name", tenant.getName());
        obj.set("cluster", tenant.getCluster());
        obj.set("timezone", tenant.getTimeZone());
        obj.set("modifytime", tenant.getModifyDate());
        obj.set("domainname", tenant.getDomainName());
        obj.set("prodinstcode", tenant.getProdnstCode());
        List<Language> languages = tenant.getLanguage();
        // 默认语言为 languageID 对应的语言，没有时为第一个语言
        long defaultId = languages.stream().anyMatch(l -> l.getId() == tenant.getLanguageID())
                ? tenant.getLanguageID() : languages.isEmpty() ? 0L : languages.get(0).getId();
        // Existing entries are dropped and rebuilt from the Tenant, so languages missing from the
        // list disappear from the row. With languages 5 and 7: languageID 7 makes 7 the default,
        // languageID 9 falls back to 5, and an empty list gives 0 with no row flagged.
        DynamicObjectCollection rows = obj.getDynamicObjectCollection("languageentry");
        rows.clear();
        // The header language is cleared first, so it stays null when no entry becomes default.
        obj.set("language", null);
        for (Language language : languages) {
            DynamicObject row = rows.addNew();
            row.set("langid", language.getId());
            row.set("langnumber", language.getNumber());
            row.set("langname", language.getName());
            row.set("isdefault", language.getId() == defaultId);
            // seq is read after addNew, so numbering starts at 1.
            row.set("seq", rows.size());
            if (language.getId() == defaultId) {
                // If two entries share the default id, the header ends up with the number of the
                // later one.
                obj.set("language", language.getNumber());
            }
        }
    }

    /**
     * 租户编码是否已被 id 不为 excludeId 的租户使用（excludeId 为 0 时不排除）
     */
    public static boolean isExistNumber(String number, long excludeId) {
        // When checking a rename, pass the tenant's own id so that its current number is not
        // reported as taken.
        return QueryServiceHelper.exists(ENTITY,
                new QFilter[] {new QFilter("billno", "=", number), new QFilter("id", "!=", excludeId)});
    }

    /**
     * 按租户编码取租户 id，不存在时为 0
     */
    public static long getTenantIdByNumber(String billno) {
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "id", new QFilter[] {new QFilter("billno", "=", billno)});
        // A result of 0 means not found.
        return row == null ? 0L : row.getLong("id");
    }

    /**
     * 为租户添加语言分录（已有的语言跳过）；语言编码不存在时抛出异常，不保存
     */
    public static void addLanguage(long tenantId, List<String> langCodes) throws Exception {
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(tenantId, ENTITY);
        DynamicObjectCollection rows = obj.getDynamicObjectCollection("languageentry");
        // The set is seeded with the numbers already present; when numbers.add returns false, the
        // code is skipped, whether it already existed or repeats within langCodes.
        Set<String> numbers = new HashSet<>();
        rows.forEach(row -> numbers.add(row.getString("langnumber")));
        for (String code : langCodes) {
            if (!numbers.add(code)) {
                continue;
            }
            DynamicObject language = LanguageService.getIntLanguageByNum(code);
            // The exception is thrown before the save, so entries added earlier in this call are
            // not persisted either.
            if (language == null) {
                throw new Exception(String.format(
                        ResManager.loadKDString("编码为[%s]的语言不存在。", "TenantService_0", "bos-mc-webapi"), code));
            }
            DynamicObject row = rows.addNew();
            row.set("langid", language.getLong("id"));
            row.set("langnumber", code);
            row.set("langname", language.getString("name"));
            // New entries are never default, so the header language stays as it was; seq continues
            // after the existing rows.
            row.set("isdefault", false);
            row.set("seq", rows.size());
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
    }

    /**
     * 按租户 id 取租户，不存在时为 null
     */
    public static Tenant getTenantByTenantID(long id) {
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "billno", new QFilter[] {new QFilter("id", "=", id)});
        // Uses two queries: the id is resolved to a number, then the full loader runs.
        return row == null ? null : getTenantByTenantNumber(row.getString("billno"));
    }

    /**
     * 按租户编码取 id 与 cluster（集群 id），不存在时为 null
     */
    public static DynamicObject getIdAndClusterId(String billno) {
        return QueryServiceHelper.queryOne(ENTITY, "id,cluster", new QFilter[] {new QFilter("billno", "=", billno)});
    }

    /**
     * 把租户推送到数据服务（POST mc.dataone.url：{tenantId, tenantNumber, tenantName, clusterNumber}）；
     * 地址为空时不推送，失败只记日志
     */
    public static void send2DataOne(Tenant tenant) {
        String url = System.getProperty("mc.dataone.url", "");
        if (url.isBlank()) {
            return;
        }
        JSONObject body = new JSONObject(true);
        body.put("tenantId", tenant.getId());
        body.put("tenantNumber", tenant.getBillNo());
        body.put("tenantName", tenant.getName());
        // A tenant without a cluster is sent with a null clusterNumber.
        body.put("clusterNumber", tenant.getCluster() == null ? null : tenant.getCluster().getString("number"));
        // Exceptions from the post are caught and only logged, so a failed request does not
        // propagate to the caller.
        try {
            JSONObject reply = JsonPost.post(url, body);
            if (!reply.getBooleanValue("success")) {
                LOGGER.error("data service refused tenant {}: {}", tenant.getBillNo(), reply);
            }
        } catch (Exception e) {
            LOGGER.error("sending tenant {} to the data service failed: {}", tenant.getBillNo(), e.getMessage());
        }
    }

    /**
     * 符合条件的租户（id），不存在时为 null
     */
    public static DynamicObject get(QFilter filter) {
        return QueryServiceHelper.queryOne(ENTITY, "id", new QFilter[] {filter});
    }

    /**
     * 租户所属集群 id，没有时为 null
     */
    public static Long getClusterId(String billno) {
        return getClusterId(new QFilter("billno", "=", billno));
    }

    public static Long getClusterId(long tenantId) {
        return getClusterId(new QFilter("id", "=", tenantId));
    }

    private static Long getClusterId(QFilter filter) {
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "cluster", new QFilter[] {filter});
        // A cluster value of 0 is treated as no cluster, so a missing tenant and an unassigned one
        // both give null.
        return row == null || row.getLong("cluster") == 0L ? null : row.getLong("cluster");
    }

    /**
     * 集群的租户：id → 租户编码，按 id 排序
     */
    public static Map<Long, String> getTenantNum(Long envId) {
        Map<Long, String> map = new LinkedHashMap<>();
        // The last argument orders rows by id, and the LinkedHashMap keeps that order; an unknown
        // cluster gives an empty map.
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id,billno", new QFilter[] {new QFilter("cluster", "=", envId)}, "id")) {
            map.put(row.getLong("id"), row.getString("billno"));
        }
        return map;
    }
}
