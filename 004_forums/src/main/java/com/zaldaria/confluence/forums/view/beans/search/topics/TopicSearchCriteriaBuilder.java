/*
 * Fluent builder for TopicSearchCriteria. The forum id is fixed at creation through one of the
 * static factories. Each setter-style method stores one value and returns the same builder for
 * chaining, and build passes everything to the criteria constructor. Fields never set stay null or
 * 0 and reach that constructor as such, where its defaulting applies.
 */
package com.zaldaria.confluence.forums.view.beans.search.topics;

import java.util.Set;

public class TopicSearchCriteriaBuilder {

    private final String forumId;
    private boolean includeSubTopics;
    private String searchText;
    private Set<String> searchKeys;
    private Set<Filter> filters;
    private String sortKey;
    private SortOrder sortOrder;
    private boolean sortStickyOnTop;
    private int startIndex;
    private int pageSize;
    private Set<String> dataItemNames;

    private TopicSearchCriteriaBuilder(String forumId) {
        this.forumId = forumId;
    }

    /**
     * A numeric id becomes its decimal string, so 42 becomes "42".
     */
    public static TopicSearchCriteriaBuilder topicCriteriaBuilder(long forumId) {
        return new TopicSearchCriteriaBuilder(String.valueOf(forumId));
    }

    public static TopicSearchCriteriaBuilder topicCriteriaBuilder(String forumId) {
        return new TopicSearchCriteriaBuilder(forumId);
    }

    public TopicSearchCriteriaBuilder includeSubTopics(boolean includeSubTopics) {
        this.includeSubTopics = includeSubTopics;
        return this;
    }

    public TopicSearchCriteriaBuilder searchText(String searchText) {
        this.searchText = searchText;
        return this;
    }

    public TopicSearchCriteriaBuilder searchKeys(Set<String> searchKeys) {
        this.searchKeys = searchKeys;
        return this;
    }

    public TopicSearchCriteriaBuilder filters(Set<Filter> filters) {
        this.filters = filters;
        return this;
    }

    public TopicSearchCriteriaBuilder sortKey(String sortKey) {
        this.sortKey = sortKey;
        return this;
    }

    public TopicSearchCriteriaBuilder sortOrder(SortOrder sortOrder) {
        this.sortOrder = sortOrder;
        return this;
    }

    public TopicSearchCriteriaBuilder sortStickyOnTop(boolean sortStickyOnTop) {
        this.sortStickyOnTop = sortStickyOnTop;
        return this;
    }

    public TopicSearchCriteriaBuilder startIndex(int startIndex) {
        this.startIndex = startIndex;
        return this;
    }

    public TopicSearchCriteriaBuilder pageSize(int pageSize) {
        this.pageSize = pageSize;
        return this;
    }

    /**
     * Sets the page size to Integer.MAX_VALUE so that one page holds every match. A later pageSize
     * call overrides it, since the last call wins.
     */
    public TopicSearchCriteriaBuilder maxPageSize() {
        this.pageSize = Integer.MAX_VALUE;
        return this;
    }

    public TopicSearchCriteriaBuilder dataItemNames(Set<String> dataItemNames) {
        this.dataItemNames = dataItemNames;
        return this;
    }

    /**
     * Flags the builder does not expose are fixed here. Locked, unlocked, watched and hot topics
     * are all false, comments are searched, and the creator and activity-threshold strings are
     * empty rather than null.
     */
    public TopicSearchCriteria build() {
        boolean includeLockedTopics = false;
        boolean includeUnlockedTopics = false;
        boolean includeUserFollows = false;
        boolean includeHotTopics = false;
        boolean searchComments = true;
        boolean includeWatchedTopics = false;
        String includeTopicsCreatedByUser = "";
        String activityIndicatorThreshold = "";
        // With no sort order set, DESC is passed by name, and the constructor parses the name back
        // into the enum.
        return new TopicSearchCriteria(forumId, includeSubTopics,
                 includeUnlockedTopics, includeLockedTopics, includeWatchedTopics, includeHotTopics,
                includeTopicsCreatedByUser, activityIndicatorThreshold, searchText, searchKeys, filters, sortKey,
                sortOrder != null ? sortOrder.name() : SortOrder.DESC.name(), sortStickyOnTop, startIndex, pageSize,
                dataItemNames, searchComments);
    }
}
