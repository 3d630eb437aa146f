// Stand-in for the host: one restriction on a page: who (a user or a group) may view or edit it.
package com.atlassian.confluence.security;

import com.atlassian.user.User;
import host.Host;

import java.util.Objects;

public class ContentPermission {
    public static final String VIEW_PERMISSION = "View";
    public static final String EDIT_PERMISSION = "Edit";

    private final String type;
    private final String userName;
    private final String groupName;

    private ContentPermission(String type, String userName, String groupName) {
        this.type = type;
        this.userName = userName;
        this.groupName = groupName;
    }

    public static ContentPermission createUserPermission(String type, String userName) {
        return new ContentPermission(type, userName, null);
    }

    public static ContentPermission createGroupPermission(String type, String groupName) {
        return new ContentPermission(type, null, groupName);
    }

    public String getType() { return type; }

    public String getUserName() { return userName; }

    public String getGroupName() { return groupName; }

    public boolean isUserPermission() { return userName != null; }

    public boolean isGroupPermission() { return groupName != null; }

    /** Whether it admits the user: the user it names, or a member of the group it names. */
    public boolean isPermitted(User user) {
        if (user == null) return false;
        if (userName != null) return userName.equals(user.getName());
        return Host.get().users.hasMembership(groupName, user.getName());
    }

    public boolean equals(Object o) {
        if (!(o instanceof ContentPermission)) return false;
        ContentPermission other = (ContentPermission) o;
        return Objects.equals(type, other.type) && Objects.equals(userName, other.userName) && Objects.equals(groupName, other.groupName);
    }

    public int hashCode() { return Objects.hash(type, userName, groupName); }

    public String toString() { return type + ":" + (userName != null ? "user " + userName : "group " + groupName); }
}
