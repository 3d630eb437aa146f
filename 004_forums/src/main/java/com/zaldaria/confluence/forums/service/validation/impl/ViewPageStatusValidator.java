package com.zaldaria.confluence.forums.service.validation.impl;

import com.zaldaria.confluence.forums.service.ForumManager;
import com.zaldaria.confluence.forums.service.impl.PermissionsSupport;
import com.zaldaria.confluence.forums.service.validation.ValidationReport;
import com.zaldaria.confluence.forums.service.validation.Validator;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The purpose of this validator is to ensure that a page
 * meets the following criteria:
 *
 * <ol>
 *     <li>The page exists</li>
 *     <li>The page is a topic or forum page</li>
 *     <li>The user can view the page</li>
 * </ol>
 */
@Component
public class ViewPageStatusValidator implements Validator<AbstractPage> {

    private final ForumManager forumManager;
    private final PermissionsSupport permissionsSupport;

    /**
     * Provide the components this validator requires to perform the validation.
     *
     * @param forumManager used to identify forum and topic pages.
     * @param permissionsSupport used to identify the permissions the current user
     *                           has on the page.
     */
    @Autowired
    public ViewPageStatusValidator(final ForumManager forumManager,
                                   final PermissionsSupport permissionsSupport) {
        this.forumManager = forumManager;
        this.permissionsSupport = permissionsSupport;
    }

    /**
     * The checks run in order and stop at the first failure. The permission check only runs for
     * pages already known to be forums or topics.
     */
    @Override
    public ValidationReport validate(final AbstractPage page) {
        if (page == null) {
            return ValidationReport.failure()
                    .withReason("com.zaldaria.confluence.restforum.resource.page.not.found");
        }

        // Null is ruled out first, so a missing page gets the not-found reason rather than the
        // not-forum reason.
        if (!isForumOrTopic(page)) {
            return ValidationReport.failure()
                    .withReason("com.zaldaria.confluence.restforum.resource.pages.not.forum.page");
        }

        if (!permissionsSupport.hasViewPagePermission(AuthenticatedUserThreadLocal.get(), page)) {
            return ValidationReport.failure()
                    .withReason("com.zaldaria.confluence.restforum.resource.pages.view.status.permissions");
        }

        return ValidationReport.success();
    }

    /**
     * Any AbstractPage may be a topic, but only a Page can be a forum. The instanceof guard keeps
     * other page types out of the cast.
     */
    private boolean isForumOrTopic(final AbstractPage page) {
        return forumManager.isTopic(page)
                || (page instanceof Page && forumManager.isForum((Page) page));
    }
}
