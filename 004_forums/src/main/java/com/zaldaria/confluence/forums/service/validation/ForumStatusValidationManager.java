package com.zaldaria.confluence.forums.service.validation;

import com.zaldaria.confluence.forums.service.validation.impl.LockingPageValidator;
import com.zaldaria.confluence.forums.service.validation.impl.MakeStickyPageValidator;
import com.zaldaria.confluence.forums.service.validation.impl.ViewPageStatusValidator;
import com.atlassian.confluence.pages.AbstractPage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.zaldaria.confluence.forums.service.validation.ValidationFlow.validationFlow;

/**
 * One single-validator flow per status action. A null page is accepted here and reported by the
 * validator as page-not-found, so a page lookup result can be passed in unchecked.
 */
@Component
public class ForumStatusValidationManager {
    private final LockingPageValidator lockingPageValidator;

    private final MakeStickyPageValidator makeStickyPageValidator;

    private final ViewPageStatusValidator viewPageStatusValidator;

    @Autowired
    public ForumStatusValidationManager(LockingPageValidator lockingValidator,
                                        MakeStickyPageValidator stickyValidator,
                                        ViewPageStatusValidator viewPageStatusValidator) {
        this.lockingPageValidator = lockingValidator;
        this.makeStickyPageValidator = stickyValidator;
        this.viewPageStatusValidator = viewPageStatusValidator;
    }

    /**
     * Validates the provided page target when changing the page sticky status.
     *
     * @param page the page to update the sticky status
     * @return the validation report
     */
    public ValidationReport validateUpdateStickyAction(AbstractPage page) {
        // Only topic pages pass; forum pages are rejected, unlike for locking.
        return validationFlow()
                .validate(page).with(makeStickyPageValidator)
                .andReport();
    }

    /**
     * Validates the provided page target when changing the page locking status.
     *
     * @param page the page to update the locking status
     * @return the validation report
     */
    public ValidationReport validateUpdateLockingAction(AbstractPage page) {
        // Both forum and topic pages pass, given the locking permission.
        return validationFlow()
                .validate(page).with(lockingPageValidator)
                .andReport();
    }

    /**
     * Validates the provided page target when viewing the page status.
     *
     * @param page the page to view the status of
     * @return the validation report
     */
    public ValidationReport validateViewPageStatusAction(AbstractPage page) {
        // All rules for this action live in ViewPageStatusValidator.
        return validationFlow()
                .validate(page).with(viewPageStatusValidator)
                .andReport();
    }
}
