package com.zaldaria.confluence.forums.service.validation.impl;

import com.zaldaria.confluence.forums.service.ForumManager;
import com.zaldaria.confluence.forums.service.validation.ValidationReport;
import com.zaldaria.confluence.forums.service.validation.Validator;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Validates whether the page locking lock/unlock action is valid with provided target. Will validate if the page target
 * exists, if it is a forum or topic page and if the current user has permission to lock it.
 */
@Component
public class LockingPageValidator implements Validator<AbstractPage> {

    private final ForumManager forumManager;

    @Autowired
    public LockingPageValidator(ForumManager forumManager) {
        this.forumManager = forumManager;
    }

    @Override
    public ValidationReport validate(AbstractPage page) {

        // Checks run as null, then page type, then permission. At most one reason is reported, and
        // the permission lookup never receives null or a page that is neither forum nor topic.
        if (page == null) {
            return ValidationReport
                    .failure()
                    .withReason("com.zaldaria.confluence.restforum.resource.page.not.found");
        }

        if (!isForumOrTopic(page)) {
            return ValidationReport
                    .failure()
                    .withReason("com.zaldaria.confluence.restforum.resource.pages.not.forum.page");
        }

        // Permission is checked for the user bound to the current thread, which is null when
        // nobody is logged in.
        if(!forumManager.hasLockingPagePermission(AuthenticatedUserThreadLocal.get(), page)){
            return ValidationReport
                    .failure()
                    .withReason("com.zaldaria.confluence.restforum.action.locking.no.permission");
        }


        return ValidationReport.success();
    }

    private boolean isForumOrTopic(AbstractPage page) {
        // The instanceof guard is needed because isForum takes a Page. Other AbstractPage types
        // can only pass as topics.
        return forumManager.isTopic(page) || (page instanceof Page && forumManager.isForum((Page) page));
    }
}
