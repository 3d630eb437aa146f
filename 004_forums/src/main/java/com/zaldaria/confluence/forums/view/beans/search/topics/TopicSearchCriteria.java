/*
 * Immutable request for a topic search, read from JSON through the annotated constructor or built
 * in Java by TopicSearchCriteriaBuilder. The constructor fills fallbacks for filters, sort key,
 * paging and data item names, and parses the sort order string into SortOrder. The getters carry
 * the same JSON names as the constructor parameters, so an instance written by Jackson can be read
 * back with the same values. Nulls are written too, since inclusion is ALWAYS. Paging is exposed
 * through the Pagination interface.
 */
package com.zaldaria.confluence.forums.view.beans.search.topics;

import com.zaldaria.confluence.forums.ForumConstants;
import com.zaldaria.confluence.forums.view.beans.search.Pagination;
import com.zaldaria.confluence.forums.view.beans.search.SearchCriteria;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonInclude(JsonInclude.Include.ALWAYS)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TopicSearchCriteria extends SearchCriteria implements Pagination {

    private final String forumId;
    private final boolean includeSubTopics;
    private final boolean includeLockedTopics;
    private final boolean includeUnlockedTopics;
    private final boolean includeWatchedTopics;
    private final boolean includeHotTopics;
    private final String activityIndicatorThreshold;
    private final String includeTopicsCreatedByUser;
    private final String searchText;
    private final Set<String> searchKeys;
    private final Set<Filter> filters;
    private final String sortKey;
    private final SortOrder sortOrder;
    private final boolean sortStickyOnTop;
    private final boolean searchComments;
    private final int startIndex;
    private final int pageSize;
    private final Set<String> dataItemNames;

    /**
     * Java callers pass these parameters by position. includeTopicsCreatedByUser comes before
     * activityIndicatorThreshold, and the boolean flags sit next to each other. Reordering them
     * here silently shifts values for any positional caller, such as the builder.
     */
    @JsonCreator
    public TopicSearchCriteria(@JsonProperty("forumId") String forumId,
                               @JsonProperty("includeSubTopics") boolean includeSubTopics,
                               @JsonProperty("includeLockedTopics") boolean includeLockedTopics,
                               @JsonProperty("includeUnlockedTopics") boolean includeUnlockedTopics,
                               @JsonProperty("includeWatchedTopics") boolean includeWatchedTopics,
                               @JsonProperty("includeHotTopics") boolean includeHotTopics,
                               @JsonProperty("includeTopicsCreatedByUser") String includeTopicsCreatedByUser,
                               @JsonProperty("activityIndicatorThreshold") String activityIndicatorThreshold,
                               @JsonProperty("searchText") String searchText,
                               @JsonProperty("searchKeys") Set<String> searchKeys,
                               @JsonProperty("filters") Set<Filter> filters,
                               @JsonProperty("sortKey") String sortKey,
                               @JsonProperty("sortOrder") String sortOrder,
                               @JsonProperty("sortStickyOnTop") boolean sortStickyOnTop,
                               @JsonProperty("startIndex") int startIndex,
                               @JsonProperty("pageSize") int pageSize,
                               @JsonProperty("dataItemNames") Set<String> dataItemNames,
                               @JsonProperty("searchComments") boolean searchComments) {

        this.forumId = forumId;
        this.searchText = searchText;
        this.searchKeys = searchKeys;
        // The fallback set comes from ForumConstants.SearchDefaults. Since Filter equality is by
        // key, a deserialised set holds at most one filter per key.
        this.filters = defaultIfEmpty(filters, ForumConstants.SearchDefaults.FILTERS);
        this.includeSubTopics = includeSubTopics;
        this.includeWatchedTopics = includeWatchedTopics;
        this.includeHotTopics = includeHotTopics;
        this.includeTopicsCreatedByUser = includeTopicsCreatedByUser;
        this.activityIndicatorThreshold = activityIndicatorThreshold;
        // Without a usable sort key, results are ordered by lastactivitydate.
        this.sortKey = defaultIfEmpty(sortKey, "lastactivitydate");
        // The string is parsed here, not kept: "ASC" or "asc" gives ASC, and null or an unknown
        // word such as "up" gives DESC.
        this.sortOrder = SortOrder.from(sortOrder);
        this.sortStickyOnTop = sortStickyOnTop;
        this.searchComments = searchComments;
        this.includeLockedTopics = includeLockedTopics;
        this.includeUnlockedTopics = includeUnlockedTopics;
        // The fallback start index and page size come from getDefaultStartIndex and
        // getDefaultPageSize, inherited from SearchCriteria.
        this.startIndex = defaultIfEmpty(startIndex, getDefaultStartIndex());
        this.pageSize = defaultIfEmpty(pageSize, getDefaultPageSize());
        // Data item names fall back to ForumConstants.SearchDefaults.DATA_ITEMS.
        this.dataItemNames = defaultIfEmpty(dataItemNames, ForumConstants.SearchDefaults.DATA_ITEMS);
    }

    @JsonProperty("forumId")
    public String getForumId() {
        return forumId;
    }

    /**
     * The getter is named get rather than is, and the JsonProperty keeps the JSON name
     * includeSubTopics.
     */
    @JsonProperty("includeSubTopics")
    public boolean getIncludeSubTopics() {
        return includeSubTopics;
    }

    @JsonProperty("includeUnlockedTopics")
    public boolean getIncludeUnlockedTopics() {
        return includeUnlockedTopics;
    }

    @JsonProperty("includeLockedTopics")
    public boolean getIncludeLockedTopics() {
        return includeLockedTopics;
    }


    @JsonProperty("activityIndicatorThreshold")
    public String getActivityIndicatorThreshold() {
        return activityIndicatorThreshold;
    }

    @JsonProperty("includeWatchedTopics")
    public boolean getIncludeWatchedTopics() {
        return includeWatchedTopics;
    }

    @JsonProperty("includeHotTopics")
    public boolean getIncludeHotTopics() {
        return includeHotTopics;
    }

    @JsonProperty("includeTopicsCreatedByUser")
    public String getIncludeTopicsCreatedByUser() {
        // Stored as given. Criteria from the builder carry an empty string here, while JSON
        // without the property leaves it null.
        return includeTopicsCreatedByUser;
    }

    @JsonProperty("searchText")
    public String getSearchText() {
        return searchText;
    }

    @JsonProperty("searchKeys")
    public Set<String> getSearchKeys() {
        // Unlike filters and dataItemNames, search keys get no fallback, so this can be null when
        // the JSON omits them.
        return searchKeys;
    }

    @JsonProperty("filters")
    public Set<Filter> getFilters() {
        return filters;
    }

    @JsonProperty("sortKey")
    public String getSortKey() {
        return sortKey;
    }

    /**
     * Serialised as the enum name, which the constructor parses back through SortOrder.from, so
     * ASC and DESC survive a round trip.
     */
    @JsonProperty("sortOrder")
    public SortOrder getSortOrder() {
        return sortOrder;
    }

    @JsonProperty("sortStickyOnTop")
    public boolean isSortStickyOnTop() {
        return sortStickyOnTop;
    }

    @JsonProperty("searchComments")
    public boolean isSearchComments() {
        return searchComments;
    }

    /**
     * Part of Pagination. It returns the value after the constructor's defaulting, not necessarily
     * the raw input.
     */
    @JsonProperty("startIndex")
    @Override
    public int getStartIndex() {
        return startIndex;
    }

    @JsonProperty("pageSize")
    @Override
    public int getPageSize() {
        return pageSize;
    }
    @JsonProperty("dataItemNames")
    public Set<String> getDataItemNames() {
        return dataItemNames;
    }

    /**
     * Kept out of JSON by JsonIgnore. It reads the paging values through their getters and is
     * meant for logging.
     */
    @JsonIgnore
    @Override
    public String toString() {
        return "TopicSearchCriteria{" + "forumId='" + forumId + '\'' +
                ", searchText='" + searchText + '\'' + ", searchKeys=" + searchKeys +
                ", includeSubTopics=" + includeSubTopics + ", includeLockedTopics=" + includeLockedTopics +
                ", includeUnlockedTopics=" + includeUnlockedTopics + ", includeWatchedTopics=" + includeWatchedTopics +
                ", includeHotTopics=" + includeHotTopics + ", includeTopicsCreatedByUser=" + includeTopicsCreatedByUser +
                ", filters=" + filters + ", sortKey='" + sortKey + '\'' + ", sortOrder=" + sortOrder +
                ", startIndex=" + getStartIndex() + ", pageSize=" + getPageSize() + ", dataItemNames=" + dataItemNames +
                ", searchComments=" + searchComments + '}';
    }
}
