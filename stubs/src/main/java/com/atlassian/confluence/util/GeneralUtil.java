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

    public static String getPageUrl(AbstractPage page) { return page.getUrlPath(); }

    public static String getBuildNumber() { return host.Host.BUILD_NUMBER; }

    public static String htmlEncode(String s) { return HtmlUtil.htmlEncode(s); }

    public static String urlEncode(String s) { return HtmlUtil.urlEncode(s); }

    /** Encoded twice, for a value that passes through one more decoding. */
    public static String doubleUrlEncode(String s) { return urlEncode(urlEncode(s)); }

    /** The text inside a JavaScript string literal: quotes, backslashes and line ends escaped. */
    public static String escapeForJavascript(String s) {
        if (s == null) return null;
        return s.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
    }

    public static String getUploadFileTooLargeMessage(String error) { return "The file is too large: " + error; }
}
