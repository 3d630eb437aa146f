// Stand-in for the host: users and groups held in memory for one run.
package com.atlassian.confluence.user;

import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.user.User;
import com.atlassian.user.UserManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UserAccessor implements UserManager {
    public static final String GROUP_CONFLUENCE_ADMINS = "confluence-administrators";
    public static final String GROUP_CONFLUENCE_USERS = "confluence-users";

    private final Map<String, ConfluenceUser> users = new LinkedHashMap<>();
    private final Map<String, List<String>> groups = new LinkedHashMap<>();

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
}
