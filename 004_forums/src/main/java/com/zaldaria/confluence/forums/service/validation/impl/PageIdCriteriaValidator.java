package com.zaldaria.confluence.forums.service.validation.impl;

import com.zaldaria.confluence.forums.service.validation.ValidationReport;
import com.zaldaria.confluence.forums.service.validation.Validator;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.apache.commons.lang.math.NumberUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Validates the page ID for the forum search.
 */
@Component
public class PageIdCriteriaValidator implements Validator<String> {
    private final PageManager pageManager;

    @Autowired
    public PageIdCriteriaValidator(@ComponentImport PageManager pageManager) {
        this.pageManager = pageManager;
    }

    /**
     * Will validate the provided page ID. Only validates if the page exist. No page permissions are checked.
     *
     * @param pageId the page id to validate
     * @return the validation report
     */
    @Override
    public ValidationReport validate(String pageId) {
        // isDigits is false for null, empty, signed or decimal input, so "-1" or "12.0" fail here.
        // The reason argument is "rootPageId" even when a forum ID is being checked.
        if (!NumberUtils.isDigits(pageId)) {
            return ValidationReport
                    .failure()
                    .withReason("com.zaldaria.confluence.restforum.resource.invalid.search.criteria", "rootPageId");
        }

        long id;
        try {
            id = Long.parseLong(pageId);
        } catch (NumberFormatException e) {
            return ValidationReport
                    .failure()
                    .withReason("com.zaldaria.confluence.restforum.resource.invalid.search.criteria", "rootPageId");
        }

        // Only existence is checked. PagePermissionValidator relies on this step having passed
        // before it runs.
        if (pageManager.getPage(id) == null) {
            return ValidationReport
                    .failure()
                    .withReason("com.zaldaria.confluence.restforum.resource.page.not.found");
        }

        return ValidationReport.success();
    }
}
