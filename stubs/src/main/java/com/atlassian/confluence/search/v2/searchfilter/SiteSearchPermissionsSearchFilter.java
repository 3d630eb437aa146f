// Stand-in for the host: lets through the hits whose content the acting user may view.
package com.atlassian.confluence.search.v2.searchfilter;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.search.v2.SearchFilter;
import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import host.Host;
import host.Index;

public class SiteSearchPermissionsSearchFilter implements SearchFilter {
    private static final SiteSearchPermissionsSearchFilter INSTANCE = new SiteSearchPermissionsSearchFilter();

    public static SiteSearchPermissionsSearchFilter getInstance() { return INSTANCE; }

    public boolean accepts(SearchResult hit) {
        Object content = Host.get().index.entity(hit);
        if (content instanceof ContentEntityObject && ((ContentEntityObject) content).getId() != 0) {
            return Host.get().permissions.hasPermission(AuthenticatedUserThreadLocal.getUser(), Permission.VIEW, content);
        }
        return content != null;
    }
}
