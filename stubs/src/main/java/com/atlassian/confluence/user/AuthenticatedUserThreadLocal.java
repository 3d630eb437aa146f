// Stand-in for the host: the user the current request acts as.
package com.atlassian.confluence.user;

import com.atlassian.user.User;

public class AuthenticatedUserThreadLocal {
    private static final ThreadLocal<ConfluenceUser> USER = new ThreadLocal<>();

    public static ConfluenceUser get() { return USER.get(); }

    public static ConfluenceUser getUser() { return USER.get(); }

    public static void set(User user) { USER.set((ConfluenceUser) user); }

    public static String getUsername() { return USER.get() == null ? null : USER.get().getName(); }
}
