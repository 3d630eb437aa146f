// Stand-in for the host: looks users up by name.
package com.atlassian.user;

public interface UserManager {
    User getUser(String username) throws EntityException;
}
