/*
 * Builds the search queries for a topic search from TopicSearchCriteria by filling the hook
 * methods of AbstractSearchCriteriaConverter. These supply required queries for topic content,
 * translated search text, forum scope and lock state, and a must-not query built from the forum
 * id. They also add filter queries from the criteria's filters and flags, and a sort. Free text
 * goes through SearchQueryTranslator, which rewrites search-key prefixes into index fields, while
 * filter and sort keys go through DataTypeManager. Watched and hot topic queries use
 * NotificationManager and the activity threshold.
 */
package com.zaldaria.confluence.forums.service.search.criteria.impl;

import com.zaldaria.confluence.forums.model.datatypes.DataTypeManager;
import com.zaldaria.confluence.forums.service.search.criteria.SearchQueryTranslator;
import com.zaldaria.confluence.forums.service.search.query.HotTopicsQuery;
import com.zaldaria.confluence.forums.service.search.query.LockedTopicsQuery;
import com.zaldaria.confluence.forums.service.search.query.WatchedTopicsQuery;
import com.zaldaria.confluence.forums.service.search.sort.ForumSearchSortManager;
import com.zaldaria.confluence.forums.service.search.sort.ForumSearchSortOptions;
import com.zaldaria.confluence.forums.view.beans.search.topics.Filter;
import com.zaldaria.confluence.forums.view.beans.search.topics.FilterValueType;
import com.zaldaria.confluence.forums.view.beans.search.topics.TopicSearchCriteria;
import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.search.v2.BooleanOperator;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.confluence.search.v2.query.MultiTextFieldQuery;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TopicSearchCriteriaConverter
        extends AbstractSearchCriteriaConverter<TopicSearchCriteria> {

    private final DataTypeManager dataTypeManager;
    private final ForumSearchSortManager sortManager;
    private final SearchQueryTranslator queryTranslator;
    private final NotificationManager notificationManager;

    @Autowired
    public TopicSearchCriteriaConverter(
            DataTypeManager dataTypeManager,
            ForumSearchSortManager sortManager,
            SearchQueryTranslator queryTranslator,
            @ComponentImport NotificationManager notificationManager,
            @ComponentImport UserAccessor userAccessor) {
        super(userAccessor);
        this.dataTypeManager = dataTypeManager;
        this.sortManager = sortManager;
        this.queryTranslator = queryTranslator;
        this.notificationManager = notificationManager;
    }

    @Override
    public Class<TopicSearchCriteria> searchCriteriaType() {
        return TopicSearchCriteria.class;
    }

    @Override
    protected void mustQueries(List<SearchQuery> mustQueries, TopicSearchCriteria searchCriteria) {
        Set<String> searchKeys = searchCriteria.getSearchKeys();
        String searchText = searchCriteria.getSearchText();

        // Leading asterisks are stripped before the comment check below, so text made only of
        // asterisks becomes empty and adds no comment key.
        if (!StringUtils.isEmpty(searchText)) {
            searchText = formatSearchText(searchText);
        }

        // If we need to search in comments we have to add comment content search key
        if (searchCriteria.isSearchComments() && !StringUtils.isEmpty(searchText)) {
            // This adds to the set returned by getSearchKeys, and the same set is then handed to
            // searchTextQuery.
            searchKeys.add("topicComment");
        }

        addQuery(mustQueries, topicQueries());
        // searchTextQuery yields null when there is no translatable text or no search key.
        addQuery(mustQueries, searchTextQuery(searchText, searchKeys));
        addQuery(mustQueries, recursiveQuery(searchCriteria.getForumId(), searchCriteria.getIncludeSubTopics()));

        // If they only need one type of topic (locked or unlocked) we need to add this query
        if ((searchCriteria.getIncludeLockedTopics() && !searchCriteria.getIncludeUnlockedTopics()) ||
                (!searchCriteria.getIncludeLockedTopics() && searchCriteria.getIncludeUnlockedTopics())) {
            // Add locked or unlocked query
            addQuery(mustQueries, fieldQuery("forumIndexPageIsLockedInt", searchCriteria.getIncludeLockedTopics() ? "1" : "0"));
        }
    }

    //If there is a asterisk(s) at the beginning of the search we need to remove it
    private String formatSearchText(String searchText) {
        // The text is trimmed once, and each loop pass drops one leading asterisk until the first
        // character is something else or the text is empty. Example: "**foo*" gives "foo*", and
        // "***" gives "" because indexOf then returns -1. Spaces after a stripped asterisk stay,
        // so "* foo" gives " foo"; translateQuery trims again later.
        searchText = searchText.trim();
        int i = searchText.indexOf("*");
        while (i == 0) {
            searchText =  searchText.substring(1, searchText.length());
            i = searchText.indexOf("*");
        }
        return searchText;
    }

    @Override
    protected void mustNotQueries(List<SearchQuery> mustNotQueries, TopicSearchCriteria searchCriteria) {
        // The only must-not query is built from the forum id of the criteria.
        addQuery(mustNotQueries, skipConfluencePagesQuery(searchCriteria.getForumId()));
    }

    @Override
    protected void filterQueries(List<SearchQuery> mustQueries, TopicSearchCriteria searchCriteria) {
        // Each filter becomes one query in the required list. A "forumIndexPageIsLocked" key with
        // at least one value uses only the first value, read by Boolean.parseBoolean, so anything
        // but "true" in any case means false. With an empty value list that key falls through to
        // DataTypeManager like any other.
        for (Filter forumFilter : searchCriteria.getFilters()) {
            String dataItemName = forumFilter.getKey();
            List<String> filterValues = forumFilter.getValues();
            FilterValueType valueType = forumFilter.getValueType();
            SearchQuery filterQuery = "forumIndexPageIsLocked".equals(dataItemName) && !filterValues.isEmpty()
                    ? new LockedTopicsQuery(Boolean.parseBoolean(filterValues.get(0)))
                    : dataTypeManager.getSearchQuery(dataItemName, filterValues, valueType);
            addQuery(mustQueries, filterQuery);
        }

        // Watched and hot topic queries go into the same required list as the filters, each only
        // when its flag is set.
        if (searchCriteria.getIncludeWatchedTopics()) {
            addQuery(mustQueries, new WatchedTopicsQuery(notificationManager));
        }
        if (searchCriteria.getIncludeHotTopics()) {
            addQuery(mustQueries, new HotTopicsQuery(searchCriteria.getActivityIndicatorThreshold()));
        }
    }

    @Override
    protected SearchSort getSearchSort(TopicSearchCriteria searchCriteria) {
        String dataItemName = searchCriteria.getSortKey();
        // Without a sort key no sort is returned (null). Otherwise DataTypeManager maps the
        // criteria's data item name to its index sort key, and the sticky-on-top flag goes into
        // the sort options.
        if (StringUtils.isNotBlank(dataItemName)) {
            SearchSort.Order sortOrder = searchCriteria.getSortOrder().toSortOrder();
            boolean sortStickyOnTop = searchCriteria.isSortStickyOnTop();
            String sortKey = dataTypeManager.getDataItemType(dataItemName).getSearchSortKey();
            return sortManager.getForumSorter(sortKey, sortOrder, ForumSearchSortOptions.sortOptions(sortStickyOnTop));
        }
        return null;
    }

    private SearchQuery searchTextQuery(String searchText, Set<String> searchKeys) {
        // translateQuery returns null for blank or lone wildcard text, which gives no text query.
        // The keys are turned into index fields for a MultiTextFieldQuery with
        // BooleanOperator.AND. If any key lacks an index, translateSearchKeys returns an empty
        // field set.
        String translatedSearchText = queryTranslator.translateQuery(searchText);
        if (StringUtils.isNotBlank(translatedSearchText) && CollectionUtils.isNotEmpty(searchKeys)) {
            Set<String> searchKeysIndexes = queryTranslator.translateSearchKeys(searchKeys);
            return new MultiTextFieldQuery(translatedSearchText, searchKeysIndexes, BooleanOperator.AND);
        }

        return null;
    }
}
