// Stand-in for the host: the licence the host itself runs under (not a plug-in's licence).
package com.atlassian.license;

import java.util.Date;

public class License {
    private final LicenseType licenseType;
    private final int users;
    private final int permittedClusteredNodes;
    private final String licenseId;
    private final Date dateCreated;

    public License(LicenseType licenseType, int users, int permittedClusteredNodes, String licenseId, Date dateCreated) {
        this.licenseType = licenseType;
        this.users = users;
        this.permittedClusteredNodes = permittedClusteredNodes;
        this.licenseId = licenseId;
        this.dateCreated = dateCreated;
    }

    public LicenseType getLicenseType() { return licenseType; }

    /** How many users the host may have. */
    public int getUsers() { return users; }

    public int getPermittedClusteredNodes() { return permittedClusteredNodes; }

    public String getLicenseId() { return licenseId; }

    public Date getDateCreated() { return new Date(dateCreated.getTime()); }
}
