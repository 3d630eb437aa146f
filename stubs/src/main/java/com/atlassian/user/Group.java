// Stand-in for the host: a group of users.
package com.atlassian.user;

public interface Group {
    String getName();
}
