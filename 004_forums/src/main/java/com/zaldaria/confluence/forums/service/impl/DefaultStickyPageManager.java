/*
 * Stores a page's sticky mark as the content property com.zaldaria.forum.FORUM_STICKY_PAGE through
 * PagePropertySupport. Marking writes "true", removing deletes the property, and the check reads
 * it as a boolean. The right to change the mark depends on a per-space permission type from
 * PermissionsConfigRepository, which PermissionsSupport then checks for the user and page.
 */
package com.zaldaria.confluence.forums.service.impl;

import com.zaldaria.confluence.forums.dao.ao.entity.PermissionsConfig;
import com.zaldaria.confluence.forums.dao.repository.PermissionsConfigRepository;
import com.zaldaria.confluence.forums.service.StickyPageManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.user.User;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultStickyPageManager implements StickyPageManager {

    private final PermissionsConfigRepository permissionsConfigService;
    private final PagePropertySupport propertySupport;

    @Autowired
    public DefaultStickyPageManager(PagePropertySupport pagePropertySupport,
                                    PermissionsConfigRepository permissionsConfigService) {
        this.propertySupport = pagePropertySupport;
        this.permissionsConfigService = permissionsConfigService;
    }

    @Override
    public void markPageAsSticky(AbstractPage page) {
        propertySupport.addPageProperty(page, "com.zaldaria.forum.FORUM_STICKY_PAGE");
    }

    @Override
    public void removeStickyForPage(AbstractPage page) {
        propertySupport.removePageProperty(page, "com.zaldaria.forum.FORUM_STICKY_PAGE");
    }

    @Override
    public boolean isPageMarkedAsSticky(AbstractPage page) {
        // True only when the stored value is "true" in any case; a missing property or a null page
        // gives false.
        return propertySupport.isPagePropertySet(page, "com.zaldaria.forum.FORUM_STICKY_PAGE");
    }

    @Override
    public boolean hasUpdateStickyPermission(User user, AbstractPage page) {
        // A null page passes a null space key to the repository; PermissionsSupport then returns
        // false for a null type, user or page.
        PermissionsConfig.PermissionType permissionType = permissionsConfigService.getStickyPermissionsForSpace(propertySupport.getSpaceKey(page));
        return propertySupport.getPermissionsSupport().hasPermission(permissionType, user, page);
    }
}
