/*
 * Pairs each certificate metadata constant with its fixed string key, held in a public final field
 * set once by the constructor.
 */
package com.zaldaria.plm.plugin.licensing.support;

/**
 * Metadata keys that may be applied in certificates
 */
public enum Metadata {

    APPLICATION("plmApplication"),
    APP_LICENSED_USERS("plmLicensedUsers"),
    APP_LICENSED_ORGANISATION("plmLicensedOrg"),
    APP_LICENSE_TYPE("plmLicenseType"),
    APP_SERVER_ID("plmServerId"),
    APP_COMMON_NAME("plmCommonName"),
    APP_COUNTRY_CODE("plmCountryCode"),
    APP_EMAIL_ADDRESS("plmEmailAddress"),
    PRODUCT_NAME("plmProductName"),
    GRACE_DAYS("plmGraceDays"),
    EXPIRY_WARN_DAYS("plmExpiryWarnDays"),
    RENEWAL_URL("plmRenewalUrl"),
    PRODUCT_FAMILY("plmFamily"),
    /**
     * These two keys use a vnd prefix rather than plm, so match key text exactly as written.
     */
    VENDOR_PRODUCT_ID("vndProductId"),
    VENDOR_CUSTOMER_ID("vndCustomerId"),
    ;

    /**
     * Compare against this field rather than the constant name, since they differ;
     * APP_LICENSED_ORGANISATION holds plmLicensedOrg.
     */
    final public String key;

    Metadata(String key) {
        this.key = key;
    }
}
