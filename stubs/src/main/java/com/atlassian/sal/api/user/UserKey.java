// Stand-in for the host: the key a user is known by, which stays when the user is renamed.
package com.atlassian.sal.api.user;

public class UserKey {
    private final String value;

    public UserKey(String value) { this.value = value; }

    public String getStringValue() { return value; }

    public boolean equals(Object o) { return o instanceof UserKey && value.equals(((UserKey) o).value); }

    public int hashCode() { return value.hashCode(); }

    public String toString() { return value; }
}
