package com.zaldaria.confluence.forums.service.validation.impl;

import com.zaldaria.confluence.forums.service.validation.ValidationReport;
import com.zaldaria.confluence.forums.service.validation.Validator;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Basic validator that ensures the sort key provide is one of the
 * ones that is currently known.
 */
@Component
public class SearchSortCriteriaValidator implements Validator<String> {

    /*
     * A set of the valid sort keys usable in the search processing.
     * Must be lowercase.
     */
    public static final Set<String> ALLOWED_SORT_KEYS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "title",
            "creationdate",
            "createdby",
            "status",
            "lastactivitydate",
            "replies",
            "views",
            "activityscore",
            "lastcommentby"
    )));

    /**
     * A null or blank sort key passes. Matching is exact and case-sensitive, so "Title" fails
     * because the set holds only lowercase keys.
     */
    @Override
    public ValidationReport validate(final String sortKey) {
        // Other fields are not looked at; the failure reason names only "sortKey".
        if (StringUtils.isNotBlank(sortKey) && !ALLOWED_SORT_KEYS.contains(sortKey)) {
            return ValidationReport.failure().withReason(
                    "com.zaldaria.confluence.restforum.resource.invalid.search.criteria",
                    "sortKey"
            );
        }

        return ValidationReport.success();
    }
}
