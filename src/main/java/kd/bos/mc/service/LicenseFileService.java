/*
 * Queries the license-file entity for id, content and software name rows, either by a set of file
 * ids or by one tenant limited to a set of product instance codes. Nothing is written here.
 */
package kd.bos.mc.service;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 许可文件 mc_license_file（tenant, prodinstcode, content, softwarename）
 */
public class LicenseFileService {

    private static final String ENTITY = "mc_license_file";
    /**
     * Both queries share this list, so every returned row carries these three fields.
     */
    private static final String FIELDS = "id,content,softwarename";

    private LicenseFileService() {
    }

    /**
     * 按 id 取许可文件（id, content, softwarename）
     */
    public static DynamicObjectCollection get4Cosmic(Set<String> fileIds) {
        return QueryServiceHelper.query(ENTITY, FIELDS, new QFilter[] {new QFilter("id", "in", fileIds)});
    }

    /**
     * 租户按产品实例编码的许可文件（id, content, softwarename）
     */
    public static DynamicObjectCollection getByProductCodes(long tenantId, Set<String> codes) {
        // The two filters apply together: a file must belong to the tenant and have one of the
        // given codes.
        return QueryServiceHelper.query(ENTITY, FIELDS,
                new QFilter[] {new QFilter("tenant", "=", tenantId), new QFilter("prodinstcode", "in", codes)});
    }
}
