// Stand-in for the host: what a user may do with a space or a piece of content. Administrators may
// do everything. A space answers with its space permissions. Content (a page, blog post or mail, or a
// comment or attachment on one) follows its space (view: VIEWSPACE; edit and remove: EDITSPACE
// too; administer: SETSPACEPERMISSIONS) and its page's restrictions: a view restriction holds for
// the page and the pages below it, an edit restriction for the page alone. Anything else: logged-in
// users may view, edit and remove it.
package com.atlassian.confluence.security;

import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.user.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class PermissionManager {
    private final UserAccessor userAccessor;
    private final SpacePermissionManager spacePermissionManager;

    public PermissionManager(UserAccessor userAccessor, SpacePermissionManager spacePermissionManager) {
        this.userAccessor = userAccessor;
        this.spacePermissionManager = spacePermissionManager;
    }

    public boolean hasPermission(User user, Permission permission, Object target) {
        if (isConfluenceAdministrator(user)) return true;
        if (target instanceof Comment) target = ((Comment) target).getOwner();
        if (target instanceof Attachment) target = ((Attachment) target).getContainer();
        Space space = target instanceof Space ? (Space) target : target instanceof SpaceContentEntityObject ? ((SpaceContentEntityObject) target).getSpace() : null;
        if (space == null) return user != null && permission != Permission.ADMINISTER;
        if (permission == Permission.ADMINISTER) {
            return spacePermissionManager.hasPermission(SpacePermissionManager.ADMINISTER_SPACE_PERMISSION, space, user);
        }
        if (!spacePermissionManager.hasPermission(SpacePermissionManager.VIEWSPACE_PERMISSION, space, user)) return false;
        if (target instanceof AbstractPage) {
            AbstractPage page = (AbstractPage) target;
            List<AbstractPage> restricting = new ArrayList<>(page instanceof Page ? ((Page) page).getAncestors() : List.of());
            restricting.add(page);
            for (AbstractPage p : restricting) {
                if (!permits(p.getRestrictions().get("view"), user)) return false;
            }
            if (permission != Permission.VIEW && !permits(page.getRestrictions().get("edit"), user)) return false;
        }
        return permission == Permission.VIEW
                || spacePermissionManager.hasPermission(SpacePermissionManager.EDITSPACE_PERMISSION, space, user);
    }

    /** No restriction, or one naming the user or a group of theirs. */
    private boolean permits(Set<String> restriction, User user) {
        return restriction == null || restriction.isEmpty() || spacePermissionManager.includes(restriction, user);
    }

    public boolean isConfluenceAdministrator(User user) { return userAccessor.isSuperUser(user); }

    public boolean isGlobalAdministrator(User user) { return isConfluenceAdministrator(user); }

    /** The container to ask for site-wide rights, e.g. whether a user may create spaces. */
    public static final Object TARGET_APPLICATION = "TARGET_APPLICATION";

    /** The entities of the list the user holds the permission on, in the list's order. */
    public <T> java.util.List<T> getPermittedEntities(User user, Permission permission, java.util.List<T> entities) {
        java.util.List<T> permitted = new java.util.ArrayList<>();
        for (T entity : entities) {
            if (hasPermission(user, permission, entity)) permitted.add(entity);
        }
        return permitted;
    }

    /** Creating content of any type in a container (a space, or TARGET_APPLICATION) takes the right to edit it. */
    public boolean hasCreatePermission(User user, Object container, Class<?> typeToCreate) {
        return hasPermission(user, Permission.EDIT, container);
    }
}
