// Stand-in for the host: small shared helpers.
package com.atlassian.confluence.util;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.User;

public class GeneralUtil {
    public static String getIdBasedPageUrl(AbstractPage page) { return "/pages/viewpage.action?pageId=" + page.getId(); }

    public static boolean isSuperUser(User user) {
        return ((UserAccessor) ContainerManager.getComponent("userAccessor")).isSuperUser(user);
    }
}
