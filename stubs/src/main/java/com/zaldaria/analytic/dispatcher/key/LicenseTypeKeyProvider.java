// Stand-in for outside code that isn't served: picks the Segment write key for the kind of licence the
// plug-in runs under: the development key for a development licence, else the production key.
package com.zaldaria.analytic.dispatcher.key;

public class LicenseTypeKeyProvider {
    private final AnalyticKey analyticKey;
    private final boolean developmentLicense;

    public LicenseTypeKeyProvider(AnalyticKey analyticKey, boolean developmentLicense) {
        this.analyticKey = analyticKey;
        this.developmentLicense = developmentLicense;
    }

    public String getKey() throws WriteKeyResolutionException {
        String key = developmentLicense ? analyticKey.getDevelopmentKey() : analyticKey.getProductionKey();
        if (key == null || key.trim().isEmpty()) {
            throw new WriteKeyResolutionException("no " + (developmentLicense ? "development" : "production") + " write key");
        }
        return key;
    }
}
