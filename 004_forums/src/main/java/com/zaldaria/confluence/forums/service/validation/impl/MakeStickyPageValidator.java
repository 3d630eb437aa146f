/*
 * Decides whether the current user may change a page's sticky status. Three checks run in order,
 * and the first one that fails returns a failure with a single reason: the page must be present,
 * the forum manager must report it as a topic, and the sticky page manager must grant update
 * permission to the user from AuthenticatedUserThreadLocal.
 */
package com.zaldaria.confluence.forums.service.validation.impl;

import com.zaldaria.confluence.forums.service.ForumManager;
import com.zaldaria.confluence.forums.service.StickyPageManager;
import com.zaldaria.confluence.forums.service.validation.ValidationReport;
import com.zaldaria.confluence.forums.service.validation.Validator;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Validates whether the page sticky update action is valid with provided target. Will validate if the page target is a
 * topic page and if the user actually has permission to make sticky pages.
 */
@Component
public class MakeStickyPageValidator implements Validator<AbstractPage> {
    private final ForumManager forumManager;
    private final StickyPageManager stickyPageManager;

    @Autowired
    public MakeStickyPageValidator(ForumManager forumManager,
                                   StickyPageManager stickyPageManager) {
        this.forumManager = forumManager;
        this.stickyPageManager = stickyPageManager;
    }

    @Override
    public ValidationReport validate(AbstractPage page) {
        // Checked first so the later calls never receive a null page.
        if (page == null) {
            return ValidationReport
                    .failure()
                    .withReason("com.zaldaria.confluence.restforum.resource.page.not.found");
        }

        if (!forumManager.isTopic(page)) {
            return ValidationReport
                    .failure()
                    .withReason("com.zaldaria.confluence.restforum.resource.pages.not.topic");
        }

        // The user is read from the current request thread, so the result depends on who is logged
        // in when this runs.
        if(!stickyPageManager.hasUpdateStickyPermission(AuthenticatedUserThreadLocal.get(), page)){
            return ValidationReport
                    .failure()
                    .withReason("com.zaldaria.confluence.restforum.action.sticky.no.permission");
        }

        return ValidationReport.success();
    }
}
