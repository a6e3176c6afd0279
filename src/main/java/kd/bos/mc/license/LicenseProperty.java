/*
 * Immutable name and value pair for one license property, both fixed at construction.
 */
package kd.bos.mc.license;

/**
 * 新许可模式下许可的一个属性（mc_license_property：fileid, name, value）
 */
public class LicenseProperty {

    private final String name;
    private final String value;

    public LicenseProperty(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
