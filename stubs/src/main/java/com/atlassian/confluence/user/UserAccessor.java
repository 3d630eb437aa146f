// Stand-in for the host: users and groups held in memory for one run.
package com.atlassian.confluence.user;

import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.core.user.preferences.UserPreferences;
import com.atlassian.user.Group;
import com.atlassian.user.User;
import com.atlassian.user.UserManager;
import com.atlassian.user.search.page.Pager;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.memory.MemoryPropertySet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UserAccessor implements UserManager {
    public static final String GROUP_CONFLUENCE_ADMINS = "confluence-administrators";
    public static final String GROUP_CONFLUENCE_USERS = "confluence-users";

    private final Map<String, ConfluenceUser> users = new LinkedHashMap<>();
    /**
     * A group exists here only once createUser names it, so no group is ever empty. Confluence's
     * UserAccessor can also create groups, delete them and change memberships on their own, none
     * of which this stub does.
     */
    private final Map<String, List<String>> groups = new LinkedHashMap<>();
    private final Map<String, PropertySet> properties = new HashMap<>();

    /**
     * Giving a name that already exists replaces that user and adds the name to the groups again,
     * so it can be listed twice. Confluence refuses to create a user whose name is already taken.
     */
    public ConfluenceUser createUser(String name, String fullName, String email, String... groupNames) {
        ConfluenceUser user = new ConfluenceUserImpl(name, fullName, email);
        users.put(name, user);
        for (String group : groupNames) {
            groups.computeIfAbsent(group, g -> new ArrayList<>()).add(name);
        }
        return user;
    }

    public ConfluenceUser getUser(String name) { return name == null ? null : users.get(name); }

    public ConfluenceUser getUserByName(String name) { return getUser(name); }

    public boolean hasMembership(String group, String username) {
        return groups.getOrDefault(group, List.of()).contains(username);
    }

    public List<String> getGroupNames(User user) {
        List<String> names = new ArrayList<>();
        groups.forEach((group, members) -> { if (user != null && members.contains(user.getName())) names.add(group); });
        return names;
    }

    public boolean isSuperUser(User user) { return user != null && hasMembership(GROUP_CONFLUENCE_ADMINS, user.getName()); }

    /** The default picture: no user sets one here. */
    public ProfilePictureInfo getUserProfilePicture(User user) {
        if (user == null) return null;
        return new ProfilePictureInfo(ProfilePictureInfo.DEFAULT_PATH);
    }

    /** The group of that name, or null when there is none. */
    public Group getGroup(String name) { return name != null && groups.containsKey(name) ? new HostGroup(name) : null; }

    public Pager<Group> getGroups() {
        List<Group> all = new ArrayList<>();
        for (String name : groups.keySet()) all.add(new HostGroup(name));
        return all::iterator;
    }

    /** The groups the user is a member of. */
    public Pager<Group> getGroups(User user) {
        List<Group> found = new ArrayList<>();
        for (String name : getGroupNames(user)) found.add(new HostGroup(name));
        return found::iterator;
    }

    public boolean hasMembership(Group group, User user) {
        return group != null && user != null && hasMembership(group.getName(), user.getName());
    }

    public List<String> getMemberNamesAsList(Group group) {
        return group == null ? new ArrayList<>() : new ArrayList<>(groups.getOrDefault(group.getName(), List.of()));
    }

    /** The groups the user may see: administrators see every group, other users the groups they are in. */
    public Pager<Group> filterUnaccessibleGroups(Pager<Group> pager, User user) {
        List<Group> visible = new ArrayList<>();
        for (Group group : pager) {
            if (isSuperUser(user) || hasMembership(group, user)) visible.add(group);
        }
        return visible::iterator;
    }

    /**
     * The user's properties, kept in memory for the run; for an anonymous user, an empty set
     * that is not kept.
     */
    public PropertySet getPropertySet(User user) {
        if (user == null) return newPropertySet();
        return properties.computeIfAbsent(user.getName(), name -> newPropertySet());
    }

    private static PropertySet newPropertySet() {
        MemoryPropertySet set = new MemoryPropertySet();
        set.init(new HashMap<>(), new HashMap<>());
        return set;
    }

    /** The user's preferences: the string properties of the user's property set. */
    public UserPreferences getUserPreferences(User user) { return getPropertySet(user)::getString; }

    public ConfluenceUserPreferences getConfluenceUserPreferences(User user) {
        return new ConfluenceUserPreferences(getPropertySet(user));
    }

    private static class HostGroup implements Group {
        private final String name;

        HostGroup(String name) { this.name = name; }

        public String getName() { return name; }

        public boolean equals(Object o) { return o instanceof Group && name.equals(((Group) o).getName()); }

        public int hashCode() { return name.hashCode(); }

        public String toString() { return name; }
    }
}
