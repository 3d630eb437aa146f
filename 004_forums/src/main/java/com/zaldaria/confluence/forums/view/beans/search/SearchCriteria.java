/*
 * Base class for search criteria that supplies default paging values (start 0, page size 20) and
 * helpers that swap in a fallback when a value is null, empty, blank or zero. Every member is
 * marked JsonIgnore, so JSON binding of subclasses leaves these helpers out.
 */
package com.zaldaria.confluence.forums.view.beans.search;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public abstract class SearchCriteria {

    @JsonIgnore
    protected int getDefaultStartIndex() {
        return 0; // start from the very first item
    }

    @JsonIgnore
    protected int getDefaultPageSize() {
        return 20;
    }

    @JsonIgnore
    protected <T> Set<T> defaultIfEmpty(Set<T> value, Set<T> defaultValue) {
        // Both a null set and an empty set fall back to the default.
        return CollectionUtils.isEmpty(value) ? defaultValue : value;
    }

    @JsonIgnore
    protected <T> T defaultIfNull(T value, T defaultValue) {
        return value == null ? defaultValue : value;
    }

    @JsonIgnore
    protected String defaultIfEmpty(String value, String defaultValue) {
        // Blank includes whitespace-only text, so "  " falls back just like null or "".
        return StringUtils.isBlank(value) ? defaultValue : value;
    }

    @JsonIgnore
    protected int defaultIfEmpty(int value, int defaultValue) {
        // Zero counts as unset: defaultIfEmpty(0, 20) gives 20, while defaultIfEmpty(5, 20) gives
        // 5, so 0 cannot be passed through this helper.
        return value == 0 ? defaultValue : value;
    }

}
