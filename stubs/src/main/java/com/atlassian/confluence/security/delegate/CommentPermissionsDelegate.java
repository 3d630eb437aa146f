// Stand-in for the host: what a user may do with comments, asked of the host's permission manager.
package com.atlassian.confluence.security.delegate;

import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.user.User;
import host.Host;

public class CommentPermissionsDelegate {
    private static PermissionManager permissions() { return Host.get().permissions; }

    /** Whether the user may comment in the container (a space). */
    public boolean canCreate(User user, Object container) { return permissions().hasCreatePermission(user, container, Comment.class); }
}
