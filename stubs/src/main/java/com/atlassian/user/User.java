// Stand-in for the host: a user.
package com.atlassian.user;

public interface User extends java.security.Principal {
    String getFullName();

    String getEmail();
}
