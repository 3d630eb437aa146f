// Stand-in for outside code that isn't served: the licence library's licence details (the extra
// content of a verified licence). No licence is ever verified, so nothing makes one.
package net.customware.license.support.model;

import java.io.Serializable;
import java.util.Date;

public class AdaptavistLicense implements Serializable {
    private String parentApplication;
    private String parentApplicationCommercialStatus;
    private int parentApplicationUsers;
    private Date notBeforeProductReleaseDate;
    private Date notAfterProductReleaseDate;

    /** The application the licence is for. */
    public String getParentApplication() { return parentApplication; }

    /** The commercial status of the application's licence that the licence is for. */
    public String getParentApplicationCommercialStatus() { return parentApplicationCommercialStatus; }

    /** The most users of the application the licence covers; 0 for no limit. */
    public int getParentApplicationUsers() { return parentApplicationUsers; }

    public Date getNotBeforeProductReleaseDate() { return notBeforeProductReleaseDate; }

    public Date getNotAfterProductReleaseDate() { return notAfterProductReleaseDate; }
}
