// Stand-in for the host: the site's access mode, read-write until it is set.
package com.atlassian.confluence.api.service.accessmode;

import com.atlassian.confluence.api.model.accessmode.AccessMode;

public class AccessModeService {
    private volatile AccessMode accessMode = AccessMode.READ_WRITE;

    public void updateAccessMode(AccessMode accessMode) { this.accessMode = accessMode; }

    public boolean isReadOnlyAccessModeEnabled() { return accessMode == AccessMode.READ_ONLY; }
}
