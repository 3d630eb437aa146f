/*
 * Checks that the logged-in user may view the page whose numeric ID is given as a string, leaving
 * the decision to the permissions support helper.
 */
package com.zaldaria.confluence.forums.service.validation.impl;

import com.zaldaria.confluence.forums.service.impl.PermissionsSupport;
import com.zaldaria.confluence.forums.service.validation.ValidationReport;
import com.zaldaria.confluence.forums.service.validation.Validator;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Validate if the current user has view page permissions for a page. This validation has an implicit condition that the
 * provided page exist.
 */
@Component
public class PagePermissionValidator implements Validator<String> {
    private final PermissionsSupport permissionsSupport;
    private final PageManager pageManager;

    @Autowired
    public PagePermissionValidator(PermissionsSupport permissionsSupport,
                                   @ComponentImport PageManager pageManager) {
        this.permissionsSupport = permissionsSupport;
        this.pageManager = pageManager;
    }

    @Override
    public ValidationReport validate(String pageId) {
        // Long.valueOf throws NumberFormatException for null or non-numeric text. Callers must
        // therefore run PageIdCriteriaValidator first in a flow that stops on failure, as the
        // search manager does.
        Long pageIdAsLong = Long.valueOf(pageId);
        Page page = pageManager.getPage(pageIdAsLong);

        // Only permission is checked here, and a missing page gets no reason of its own, which is
        // why the ID validator's existence check must come before this step.
        if (!permissionsSupport.hasViewPagePermission(AuthenticatedUserThreadLocal.get(), page)) {
            return ValidationReport
                    .failure()
                    .withReason("com.zaldaria.confluence.restforum.macro.no.permission");
        }

        return ValidationReport.success();
    }
}
