// Stand-in for the host: what a user may do with blog posts, asked of the host's permission manager.
package com.atlassian.confluence.security.delegate;

import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.user.User;
import host.Host;

public class BlogPostPermissionsDelegate {
    private static PermissionManager permissions() { return Host.get().permissions; }

    /** Whether the user may create a blog post in the container (a space). */
    public boolean canCreate(User user, Object container) { return permissions().hasCreatePermission(user, container, BlogPost.class); }

    public boolean canEdit(User user, Object target) { return permissions().hasPermission(user, Permission.EDIT, target); }

    public boolean canRemove(User user, Object target) { return permissions().hasPermission(user, Permission.REMOVE, target); }
}
