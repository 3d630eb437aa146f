package com.zaldaria.confluence.forums.service.validation.impl;

import com.zaldaria.confluence.forums.service.search.SearchKeyIndexResolver;
import com.zaldaria.confluence.forums.service.search.criteria.SearchKeyFinder;
import com.zaldaria.confluence.forums.service.validation.ValidationReport;
import com.zaldaria.confluence.forums.service.validation.Validator;
import com.zaldaria.confluence.forums.view.beans.search.topics.TopicSearchCriteria;

import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This validator ensures that the search criteria presented to the search facility
 * passes the following requirements, unless both text and keys are absent.
 *
 * <ol>
 *     <li>The search text is present</li>
 *     <li>Search keys are present</li>
 *     <li>The search keys are supported by the underlying index</li>
 *     <li>The search text keys are supported by the underlying index</li>
 * </ol>
 */
@Component
public class SearchQueryCriteriaValidator implements Validator<TopicSearchCriteria> {

    private final SearchKeyFinder searchKeyFinder;
    private final SearchKeyIndexResolver indexResolver;


    /**
     * @param searchKeyFinder gives the validator the ability to locate search keys within a
     *                        search text string
     * @param indexResolver allows the determination about the existence of supporting indexes
     *                      within Confluence
     */
    @Autowired
    public SearchQueryCriteriaValidator(final SearchKeyFinder searchKeyFinder,
                                        final SearchKeyIndexResolver indexResolver) {
        this.searchKeyFinder = searchKeyFinder;
        this.indexResolver = indexResolver;
    }

    /**
     * Empty criteria pass outright. Otherwise the text must be non-blank, the key set non-empty,
     * and both those keys and any keys found inside the text must be indexed. The criteria object
     * itself must not be null, because it is read before any check.
     */
    @Override
    public ValidationReport validate(final TopicSearchCriteria searchCriteria) {
        String searchText = searchCriteria.getSearchText();
        Set<String> searchKeys = searchCriteria.getSearchKeys();

        // Nothing to validate when neither text nor keys are given
        if (StringUtils.isBlank(searchText) && CollectionUtils.isEmpty(searchKeys)) {
            // isBlank treats null, empty and whitespace-only text alike, and isEmpty treats a null
            // set as empty, so either form of absence skips validation.
            return ValidationReport.success();
        }

        // Both text and keys are required, and the keys must be indexed
        if ((StringUtils.isBlank(searchText) || CollectionUtils.isEmpty(searchKeys)) ||
            !indexResolver.hasIndexes(searchKeys)) {
            // Every failure in this method uses the same message key and names both fields,
            // whichever condition failed. The short-circuit means hasIndexes is only reached with
            // a non-empty key set.
            return ValidationReport.failure()
                    .withReason("com.zaldaria.confluence.restforum.resource.invalid.search.criteria", "searchKeys/searchText");
        }

        // Discern if the search text contains search keys for validation
        Set<String> querySearchKeys = searchKeyFinder.findSearchKeys(searchText);

        // If no search keys are found in the query, the request should still be approved
        if (!querySearchKeys.isEmpty() && !indexResolver.hasIndexes(querySearchKeys)) {
            // Keys named inside the text are checked only when some are found, so text without
            // recognisable keys still passes. findSearchKeys must not return null here.
            return ValidationReport.failure()
                    .withReason("com.zaldaria.confluence.restforum.resource.invalid.search.criteria", "searchKeys/searchText");
        }

        return ValidationReport.success();
    }
}
