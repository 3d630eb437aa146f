// Stand-in for the host: a user held in memory.
package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;

public class ConfluenceUserImpl implements ConfluenceUser {
    private final String name;
    private final String fullName;
    private final String email;

    public ConfluenceUserImpl(String name, String fullName, String email) {
        this.name = name;
        this.fullName = fullName;
        this.email = email;
    }

    public String getName() { return name; }

    /**
     * Here the user key is just the user name; Confluence gives each user a separate key that
     * stays the same when the user is renamed.
     */
    public UserKey getKey() { return new UserKey(name); }

    public String getFullName() { return fullName; }

    public String getEmail() { return email; }

    public String toString() { return name; }

    public boolean equals(Object o) { return o instanceof ConfluenceUser && name.equals(((ConfluenceUser) o).getName()); }

    public int hashCode() { return name.hashCode(); }
}
