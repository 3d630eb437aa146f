/*
 * Checks search requests for forum topics and forum content before they run, and returns a
 * ValidationReport instead of throwing. Each public method builds a chain with validationFlow()
 * that stops at the first failure. The chain feeds parts of the criteria to injected
 * single-purpose validators in a fixed order. The result is a report carrying the reasons of the
 * first failing step, or success when every step passes. Content searches choose their chain by
 * search scope: a page scope checks the root page, and a space scope checks the space key.
 */
package com.zaldaria.confluence.forums.service.validation;

import com.zaldaria.confluence.forums.service.validation.impl.DataItemsCriteriaValidator;
import com.zaldaria.confluence.forums.service.validation.impl.PageIdCriteriaValidator;
import com.zaldaria.confluence.forums.service.validation.impl.PagePermissionValidator;
import com.zaldaria.confluence.forums.service.validation.impl.SearchFilterCriteriaValidator;
import com.zaldaria.confluence.forums.service.validation.impl.SearchQueryCriteriaValidator;
import com.zaldaria.confluence.forums.service.validation.impl.SearchSortCriteriaValidator;
import com.zaldaria.confluence.forums.service.validation.impl.SpaceKeyCriteriaValidator;
import com.zaldaria.confluence.forums.service.validation.impl.SpacePermissionValidator;
import com.zaldaria.confluence.forums.view.beans.search.content.ContentSearchCriteria;
import com.zaldaria.confluence.forums.view.beans.search.topics.TopicSearchCriteria;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.zaldaria.confluence.forums.service.validation.ValidationFlow.validationFlow;

@Component
public class ForumSearchValidationManager {
    private final PageIdCriteriaValidator pageIdValidator;
    private final PagePermissionValidator pagePermissionValidator;
    private final SpaceKeyCriteriaValidator spaceKeyValidator;
    private final SpacePermissionValidator spacePermissionValidator;
    private final SearchQueryCriteriaValidator searchQueryValidator;
    private final SearchSortCriteriaValidator searchSortValidator;
    private final SearchFilterCriteriaValidator searchFilterValidator;
    private final DataItemsCriteriaValidator dataItemsValidator;

    /**
     * Spring injects one instance of each validator. The manager keeps no other state, so both
     * public methods can be called in any order.
     */
    @Autowired
    public ForumSearchValidationManager(PageIdCriteriaValidator pageIdValidator,
                                        PagePermissionValidator permissionValidator,
                                        SpaceKeyCriteriaValidator spaceKeyValidator,
                                        SpacePermissionValidator spacePermissionValidator,
                                        SearchQueryCriteriaValidator searchQueryValidator,
                                        SearchSortCriteriaValidator searchSortValidator,
                                        SearchFilterCriteriaValidator searchFilterValidator,
                                        DataItemsCriteriaValidator dataItemsValidator) {
        this.pageIdValidator = pageIdValidator;
        this.pagePermissionValidator = permissionValidator;
        this.spaceKeyValidator = spaceKeyValidator;
        this.spacePermissionValidator = spacePermissionValidator;
        this.searchQueryValidator = searchQueryValidator;
        this.searchSortValidator = searchSortValidator;
        this.searchFilterValidator = searchFilterValidator;
        this.dataItemsValidator = dataItemsValidator;
    }

    /**
     * Validates the provided {@link TopicSearchCriteria} object.
     *
     * @param searchCriteria the search criteria to validate
     * @return the validation report
     */
    public ValidationReport validateSearchCriteria(TopicSearchCriteria searchCriteria) {
        // A null criteria object is rejected up front with the generic invalid-criteria key and a
        // literal detail argument, because every later step dereferences it.
        if (searchCriteria == null) {
            return ValidationReport
                    .failure()
                    .withReason("com.zaldaria.confluence.restforum.resource.invalid.search.criteria", "null search criteria");
        }

        // Order matters here. The page ID is checked for digits and for existence before the
        // permission step, which parses the ID with Long.valueOf and would throw on non-numeric
        // text. The default flow skips every later step once one fails, so a forum ID of "12x"
        // reports only the ID failure. The query validator receives the whole criteria object, and
        // the others each receive one field.
        return validationFlow()
                .validate(searchCriteria.getForumId()).with(pageIdValidator)
                .andThen(searchCriteria.getForumId()).with(pagePermissionValidator)
                .andThen(searchCriteria).with(searchQueryValidator)
                .andThen(searchCriteria.getSortKey()).with(searchSortValidator)
                .andThen(searchCriteria.getFilters()).with(searchFilterValidator)
                .andThen(searchCriteria.getDataItemNames()).with(dataItemsValidator)
                .andReport();
    }

    /**
     * Validates the provided {@link ContentSearchCriteria} object.
     *
     * @param searchCriteria the search criteria to validate
     * @return the validation report
     */
    public ValidationReport validateSearchCriteria(ContentSearchCriteria searchCriteria) {
        if (searchCriteria == null) {
            return ValidationReport
                    .failure()
                    .withReason("com.zaldaria.confluence.restforum.resource.invalid.search.criteria", "null search criteria");
        }

        // The comparison is called on the constant, so a null scope does not throw and falls
        // through to the final failure.
        if (ContentSearchCriteria.SearchScope.PAGE.equals(searchCriteria.getSearchScope())) {
            return validationFlow()
                    .validate(searchCriteria.getRootPageId()).with(pageIdValidator)
                    .andThen(searchCriteria.getRootPageId()).with(pagePermissionValidator)
                    .andReport();
        }

        // Space keys use the same two-step order: the permission validator runs only when the key
        // validator has passed.
        if (ContentSearchCriteria.SearchScope.SPACE.equals(searchCriteria.getSearchScope())) {
            return validationFlow()
                    .validate(searchCriteria.getSpaceKey()).with(spaceKeyValidator)
                    .andThen(searchCriteria.getSpaceKey()).with(spacePermissionValidator)
                    .andReport();
        }

        // Any other scope, including null, yields a failure whose key has no arguments, so
        // buildResponse resolves it without parameters.
        return ValidationReport
                .failure()
                .withReason("com.zaldaria.confluence.restforum.resource.space.or.page.required");
    }
}
