/*
 * Checks the optional set of topic search filters. Each filter must be non-null, use one of the
 * allowed keys, carry at least one value, and have a value count that fits its value type. The
 * loop returns at the first bad filter, so only one reason is reported even when several filters
 * are wrong.
 */
package com.zaldaria.confluence.forums.service.validation.impl;

import com.zaldaria.confluence.forums.service.validation.ValidationReport;
import com.zaldaria.confluence.forums.service.validation.Validator;
import com.zaldaria.confluence.forums.view.beans.search.topics.Filter;
import com.zaldaria.confluence.forums.view.beans.search.topics.FilterValueType;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class SearchFilterCriteriaValidator implements Validator<Set<Filter>> {
    /**
     * Keys are matched exactly and case-sensitively, so "createdBy" is rejected.
     */
    public static final Set<String> ALLOWED_FILTER_KEYS =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList("creationdate", "lastactivitydate", "createdby", "forumIndexPageIsLocked")));

    @Override
    public ValidationReport validate(Set<Filter> filters) {
        // No filters, null included, means nothing to restrict, so the set passes.
        if (CollectionUtils.isEmpty(filters)) {
            return ValidationReport.success();
        }

        for (Filter filter : filters) {
            if (filter == null) {
                return ValidationReport
                        .failure()
                        .withReason("com.zaldaria.confluence.restforum.resource.invalid.search.criteria", "filter");
            }

            String filterKey = filter.getKey();
            List<String> filterValues = filter.getValues();
            FilterValueType valueType = filter.getValueType();

            if (StringUtils.isBlank(filterKey) || !ALLOWED_FILTER_KEYS.contains(filterKey)) {
                return ValidationReport
                        .failure()
                        .withReason("com.zaldaria.confluence.restforum.resource.invalid.search.criteria", "filter key");
            }
            
            // This check runs before the count test, so an empty list is reported as missing
            // values rather than as a wrong value type.
            if (CollectionUtils.isEmpty(filterValues)) {
                return ValidationReport
                        .failure()
                        .withReason("com.zaldaria.confluence.restforum.resource.invalid.search.criteria", "filter values");
            }
            
            // SIMPLE needs exactly one value and RANGE exactly two, so a RANGE with three dates
            // fails here. Any other value type, or none, accepts any non-empty list.
            if ((FilterValueType.SIMPLE.equals(valueType) && filterValues.size() != 1) ||
                (FilterValueType.RANGE.equals(valueType) && filterValues.size() != 2)) {
                return ValidationReport
                        .failure()
                        .withReason("com.zaldaria.confluence.restforum.resource.invalid.search.criteria", "filter valueType");
            }
        }

        return ValidationReport.success();
    }
}
