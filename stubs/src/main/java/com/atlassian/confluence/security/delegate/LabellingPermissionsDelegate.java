// Stand-in for the host: what a user may do with labels, asked of the host's permission manager.
package com.atlassian.confluence.security.delegate;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.user.User;
import host.Host;

public class LabellingPermissionsDelegate {
    private static PermissionManager permissions() { return Host.get().permissions; }

    /** Whether the user may add labels in the container (a space). */
    public boolean canCreate(User user, Object container) { return permissions().hasCreatePermission(user, container, Label.class); }
}
