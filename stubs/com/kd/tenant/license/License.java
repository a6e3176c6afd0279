// Stand-in for the licence library's licence (com.kd.tenant.license.License): it accepts no licence, so every
// read of a licence file fails; there is no key and no bypass.
package com.kd.tenant.license;

import java.util.List;

public final class License {

    private final List<String> features;

    private License(List<String> features) {
        this.features = features;
    }

    /** Reads a licence file issued to the tenant with this signature; the stand-in refuses every licence. */
    public static License parse(String content, String signature) throws Exception {
        throw new Exception("licence not accepted");
    }

    /** The features the licence grants. */
    public List<String> getFeatures() {
        return features;
    }
}
