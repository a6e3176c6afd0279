/*
 * Looks up language records by number or by a list of ids, and checks whether a tenant's licenses
 * grant a language. getIntLanguageListByIds reads rows from the cache and copies them into
 * Language objects. hasGroupRight parses each stored license file with the tenant signature and
 * stops at the first whose features include the language feature.
 */
package kd.bos.mc.service;

import com.kd.tenant.license.License;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.mode.Language;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.slf4j.Logger;

/**
 * 语言 mc_language（id, number, name）
 */
public class LanguageService {

    /** 可为租户启用的语言编码 */
    public static final String[] SUPPORTED_LANGUAGES = {"zh_CN", "zh_TW", "en_US"};

    /** 许可中授予某语言的特性：前缀 + 语言编码 */
    private static final String LANGUAGE_FEATURE = "language.";

    private static final String ENTITY = "mc_language";
    private static final Logger LOGGER = LoggerBuilder.getLogger(LanguageService.class);

    private LanguageService() {
    }

    /**
     * 按编码取语言（id, number, name），不存在时为 null
     */
    public static DynamicObject getIntLanguageByNum(String number) {
        return QueryServiceHelper.queryOne(ENTITY, "id,number,name", new QFilter[] {new QFilter("number", "=", number)});
    }

    /**
     * 按 id 取语言，按给出的顺序，重复的 id 只取一次；id 不存在时抛出异常
     */
    public static List<Language> getIntLanguageListByIds(List<Long> ids) {
        // loadFromCache receives every id, duplicates included, and returns a map keyed by id.
        Map<Object, DynamicObject> rows = BusinessDataServiceHelper.loadFromCache(ids.toArray(), ENTITY);
        List<Language> languages = new ArrayList<>();
        // distinct keeps the first occurrence in order: [3, 1, 3] gives language 3, then language
        // 1.
        for (Long id : ids.stream().distinct().collect(Collectors.toList())) {
            DynamicObject row = rows.get(id);
            // One unknown id aborts the whole call; the localized message is formatted with that
            // id.
            if (row == null) {
                throw new IllegalArgumentException(String.format(
                        ResManager.loadKDString("id为[%s]的语言不存在。", "LanguageService_0", "bos-mc-webapi"), id));
            }
            Language language = new Language();
            language.setId(row.getLong("id"));
            language.setNumber(row.getString("number"));
            language.setName(row.getString("name"));
            languages.add(language);
        }
        return languages;
    }

    /**
     * 租户的许可是否授予该语言：逐个读取租户的许可文件（mc_license_file: tenant, content），
     * 有一个授予特性 "language.&lt;编码&gt;" 即为 true；没有许可或许可无法读取时为 false
     */
    public static boolean hasGroupRight(long tenantId, String signature, String langCode) {
        for (DynamicObject file : QueryServiceHelper.query("mc_license_file", "content",
                new QFilter[] {new QFilter("tenant", "=", tenantId)})) {
            try {
                // Example: langCode zh_TW looks for the feature "language.zh_TW"; the match is
                // exact and case-sensitive.
                if (License.parse(file.getString("content"), signature).getFeatures().contains(LANGUAGE_FEATURE + langCode)) {
                    return true;
                }
            } catch (Exception e) {
                // A license that fails to parse is logged and skipped, so later files are still
                // checked.
                LOGGER.error("license of tenant {} cannot be read: {}", tenantId, e.getMessage());
            }
        }
        // Also reached when the tenant has no license files.
        return false;
    }
}
