/*
 * Loads the name/value properties saved under one license file id and turns each row into a
 * LicenseProperty.
 */
package kd.bos.mc.service;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.mc.license.LicenseProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 新许可模式的许可属性 mc_license_property（fileid, name, value）
 */
public class LicensePropertyService {

    private LicensePropertyService() {
    }

    /**
     * 许可文件的属性
     */
    public static List<LicenseProperty> getLicenseByLicenseID(String fileId) {
        // Rows become LicenseProperty objects in query order; an id with no properties yields an
        // empty list.
        return QueryServiceHelper.query("mc_license_property", "name,value", new QFilter[] {new QFilter("fileid", "=", fileId)})
                .stream().map(row -> new LicenseProperty(row.getString("name"), row.getString("value"))).collect(Collectors.toList());
    }
}
