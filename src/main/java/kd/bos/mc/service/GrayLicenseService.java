/*
 * Stores a tenant's gray licenses keyed by signature, one row per license text, and parses license
 * text with the license library. saveLicenses replaces the tenant's whole set: it first deletes
 * every row with the signature, then saves one row for each given license.
 */
package kd.bos.mc.service;

import com.kd.tenant.license.License;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 租户的灰度许可 mc_gray_license（signature, content：许可文本）
 */
public class GrayLicenseService {

    private static final String ENTITY = "mc_gray_license";

    private GrayLicenseService() {
    }

    public static DynamicObject[] get4Api(String signature) {
        return BusinessDataServiceHelper.load(ENTITY, "content", new QFilter[] {new QFilter("signature", "=", signature)});
    }

    /**
     * 读取灰度许可文本，其子许可为各个灰度许可
     */
    public static License getLicenseByContent(String content) throws Exception {
        return License.parse(content);
    }

    /**
     * 以这些许可替换租户原有的灰度许可
     */
    public static void saveLicenses(List<License> licenses, String signature) {
        // Deletion runs before saving, so an empty list leaves the signature with no rows.
        DeleteServiceHelper.delete(ENTITY, new QFilter[] {new QFilter("signature", "=", signature)});
        List<DynamicObject> rows = new ArrayList<>();
        for (License lic : licenses) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("signature", signature);
            // Each license's own content text is stored, not the text of the license that contains
            // it.
            row.set("content", lic.getContent());
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }
}
