// Stand-in for the host: what a user may do with pages, asked of the host's permission manager.
package com.atlassian.confluence.security.delegate;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.user.User;
import host.Host;

public class PagePermissionsDelegate {
    private static PermissionManager permissions() { return Host.get().permissions; }

    /** Whether the user may create a page in the container (a space). */
    public boolean canCreate(User user, Object container) { return permissions().hasCreatePermission(user, container, Page.class); }

    public boolean canEdit(User user, Object target) { return permissions().hasPermission(user, Permission.EDIT, target); }

    public boolean canRemove(User user, Object target) { return permissions().hasPermission(user, Permission.REMOVE, target); }

    public boolean canExport(User user, Object target) { return permissions().hasPermission(user, Permission.EXPORT, target); }
}
