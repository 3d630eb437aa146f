/*
 * Lets a user who may set permissions on the page being rendered add edit and view restrictions to
 * that page, then renders nothing. execute checks that it runs on a Page in a PageContext and that
 * the remote user holds SET_PERMISSIONS, then calls addPermissions once for the "edit" list and
 * once for the "view" list. addPermissions turns each comma-separated name into a group or user
 * ContentPermission, adds the ones the page's set of that type does not already contain, and adds
 * a user permission for the remote user if no permission would otherwise let that user through.
 */
package com.zaldaria.confluence.builder.macros.pages;

import com.zaldaria.confluence.builder.macros.BuilderMacro;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.ContentPermissionSet;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.user.Group;
import com.atlassian.user.User;

import java.util.Iterator;
import java.util.Map;

public class AddRestrictionMacro extends BuilderMacro {

    private UserAccessor userAccessor;

    private PermissionManager permissionManager;

    public void setPermissionManager(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    public void setUserAccessor(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    public boolean isInline() {
        return true;
    }

    public boolean hasBody() {
        return false;
    }

    public RenderMode getBodyRenderMode() {
        return RenderMode.NO_RENDER;
    }

    /**
     * Only called from execute, which has already checked that the remote user is non-null, so
     * user.getName() in the fallback is reached with a real user. The page must have a space,
     * because the space creator's name is read before the loop.
     */
    private void addPermissions(AbstractPage page, String userString, String permissionType) {
        String author = page.getCreatorName(), creator = page.getSpace().getCreatorName();

        ContentPermissionSet permissionSet = page.getContentPermissionSet(permissionType);
        // For example "alice, bob,carol" splits to alice, bob and carol. Spaces before a comma are
        // kept, so "alice ,bob" gives "alice " with a trailing space.
        String[] users = userString.split(", *"); // Split on commas, allowing for optional space between username
        boolean currentUserHasPermission = false, haveSetPermission = false;
        User user = getRemoteUser();

        for (int i = 0; i < users.length; i++) {
            // The group lookup comes first, so a name that matches a group becomes a group
            // permission even if a user has the same name. The @ aliases are only tried when no
            // group matches.
            Group group = userAccessor.getGroup(users[i]);
            ContentPermission contentPermission;
            if (group != null) {
                contentPermission = ContentPermission.createGroupPermission(permissionType, users[i]);
            } else {
                String username = users[i];
                // The aliases are case-insensitive. @creator and @owner both resolve to the
                // creator of the page's space, and @author resolves to the creator of the page
                // itself.
                if ("@creator".equalsIgnoreCase(username) || "@owner".equalsIgnoreCase(username)) {
                    username = creator;
                } else if ("@author".equalsIgnoreCase(username)) {
                    username = author;
                }
                contentPermission = ContentPermission.createUserPermission(permissionType, username);
            }

            // Once one of the listed permissions covers the remote user, the flag stays true and
            // later entries are not checked.
            if (!currentUserHasPermission) {
                currentUserHasPermission = contentPermission.isPermitted(user);
            }

            // A null set means the page has no permissions of this type yet, so every listed entry
            // is added. Entries already in the set are skipped and do not count as a change.
            if (permissionSet == null || !permissionSet.contains(contentPermission)) {
                page.addPermission(contentPermission);
                haveSetPermission = true;
            }
        }

        // if we are going to set permissions but that mean losing permission to modify stuff ourselves add a permission
        if (haveSetPermission && !currentUserHasPermission) {
            // but do a check first.. there may be group, etc existing permissions that allow this to happen
            if (permissionSet != null) {
                // Scans the set fetched at the start for any entry that already covers the remote
                // user, such as a group the user belongs to.
                for (Iterator iterator = permissionSet.iterator(); iterator.hasNext();) {
                    ContentPermission contentPermission = (ContentPermission) iterator.next();
                    if (contentPermission.isPermitted(user)) {
                        // mark it to be true so we don't add another permission
                        currentUserHasPermission = true;
                        break;
                    }
                }
            }
            if (!currentUserHasPermission) {
                // Without this entry the new restriction could stop the user who rendered the
                // macro from viewing or editing the page.
                page.addPermission(ContentPermission.createUserPermission(permissionType, user.getName()));
            }
        }
    }

    /**
     * Always returns an empty string. With no remote user or no SET_PERMISSIONS right, the page is
     * left unchanged and no error is raised.
     */
    public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {

        if (!(renderContext instanceof PageContext)) {
            throw new MacroException("This macro is only appropriate for use within spaces, see {builder-show} documentation for more information on how to prevent this error");
        }

        ContentEntityObject ceo = ((PageContext) renderContext).getEntity();

        if (!(ceo instanceof Page)) {
            throw new MacroException("This macro is only appropriate for use on pages, see {builder-show} documentation for more information on how to prevent this error");
        }

        User user = getRemoteUser();

        // do a quick check to ensure we has the ability to set permissions
        if (user != null && permissionManager.hasPermission(user, Permission.SET_PERMISSIONS, ceo)) {
            // The edit list is applied before the view list. A missing or empty parameter skips
            // that permission type.
            String editors = (String) parameters.get("edit");
            if (editors != null && editors.length() != 0) {
                addPermissions((AbstractPage) ceo, editors, "Edit");
            }

            String viewers = (String) parameters.get("view");
            if (viewers != null && viewers.length() != 0) {
                addPermissions((AbstractPage) ceo, viewers, "View");
            }
        }

        // we don't render anything
        return "";
    }
}
