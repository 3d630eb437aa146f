/*
 * Classifies the current user for analytics and gives an identifier derived from the user key,
 * both based on the user in AuthenticatedUserThreadLocal on the calling thread.
 */
package com.zaldaria.confluence.forums.service.analytic.event;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserAnalyticMetrics {

    private static final String ANONYMOUS_USER = "anonymous-user";
    private static final String CONFLUENCE_ADMIN = "confluence-admin";
    private static final String SPACE_ADMIN = "space-admin";

    private static final String CONFLUENCE_USER = "confluence-user";

    private final PermissionManager permissionManager;

    private final SpacePermissionManager spacePermissionManager;

    @Autowired
    public UserAnalyticMetrics(@ComponentImport PermissionManager permissionManager,
                               @ComponentImport SpacePermissionManager spacePermissionManager) {
        this.permissionManager = permissionManager;
        this.spacePermissionManager = spacePermissionManager;
    }

    /**
     * Checks run in a fixed order and the first match wins, so a Confluence administrator who also
     * has SETSPACEPERMISSIONS in the space is reported as confluence-admin, not space-admin.
     */
    public String getUserType(Space space) {

        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        // Without a logged-in user no permission check is made, so anonymous access never calls
        // either permission manager.
        if (user == null) {
            return ANONYMOUS_USER;
        } else if (permissionManager.isConfluenceAdministrator(user)) {
            return CONFLUENCE_ADMIN;
        } else if (spacePermissionManager.hasPermission("SETSPACEPERMISSIONS", space, user)) {
            return SPACE_ADMIN;
        } else {
            return CONFLUENCE_USER;
        }
    }

    public String getUserHashCode() {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        // Returns the hash code of the user key as a decimal string, or No-Hash-Code when nobody
        // is logged in; the raw user key is never returned.
        return String.valueOf(user != null ? user.getKey().hashCode() : "No-Hash-Code");
    }
}
