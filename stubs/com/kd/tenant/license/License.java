// Stand-in for the licence library's licence (com.kd.tenant.license.License): it accepts no licence, so every
// read of a licence file fails; there is no key and no bypass.
package com.kd.tenant.license;

import java.util.List;
import java.util.Map;

public final class License {

    private License() {
    }

    /** Reads a licence file issued to the tenant with this signature; the stand-in refuses every licence. */
    public static License parse(String content, String signature) throws Exception {
        throw new Exception("licence not accepted");
    }

    /** Reads a licence file not bound here to a tenant's signature; the stand-in refuses every licence. */
    public static License parse(String content) throws Exception {
        throw new Exception("licence not accepted");
    }

    /** Reads a licence given as its properties (name to value); the stand-in refuses every licence. */
    public static License parse(Map<String, String> properties) throws Exception {
        throw new Exception("licence not accepted");
    }

    /** The features the licence grants (no License is ever made: parse refuses). */
    public List<String> getFeatures() {
        return null;
    }

    /** The licences a licence file holds (gray licences). */
    public List<License> getChildren() {
        return List.of();
    }

    /** The licence file's text. */
    public String getContent() {
        return null;
    }

    public String getSoftwareName() {
        return null;
    }

    /** The product instance the licence is issued for. */
    public String getProdInstCode() {
        return null;
    }
}
