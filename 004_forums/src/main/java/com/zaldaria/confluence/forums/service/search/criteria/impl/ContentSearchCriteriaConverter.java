/*
 * Converts ContentSearchCriteria into a search. It picks topic or forum clauses by content type,
 * scopes them to a space or to a page tree, and chooses a sort from the criteria options. The base
 * class calls these hooks and assembles the final ContentSearch.
 */
package com.zaldaria.confluence.forums.service.search.criteria.impl;

import com.zaldaria.confluence.forums.service.search.sort.ForumSearchSortManager;
import com.zaldaria.confluence.forums.service.search.sort.ForumSearchSortOptions;
import com.zaldaria.confluence.forums.view.beans.search.content.ContentSearchCriteria;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ContentSearchCriteriaConverter extends AbstractSearchCriteriaConverter<ContentSearchCriteria> {

	private static final String STICKY_ON_TOP = "sortStickyOnTop";
	private static final String SORT_OPTION = "sortBy";
	
	private static final String ALPHA_DESC_SORT = "alphabetic-descending";
	private static final String LASTEST_ACTIVITY_SORT = "last-activity";
	
	private final ForumSearchSortManager searchSortManager;
	
	@Autowired
	public ContentSearchCriteriaConverter(final ForumSearchSortManager searchSortManager,
            @ComponentImport final UserAccessor userAccessor) {
		super(userAccessor);
		this.searchSortManager = searchSortManager;
	}
	
	@Override
	public Class<ContentSearchCriteria> searchCriteriaType() {
		return ContentSearchCriteria.class;
	}

	@Override
	protected void mustQueries(List<SearchQuery> mustQueries, ContentSearchCriteria searchCriteria) {
		addQuery(mustQueries, contentTypeQueries(searchCriteria.getContentType()));
		
		// SPACE scope restricts results by space key. Every other scope, null included, searches
		// below the root page, either recursively or as direct children, as the criteria say.
		if (ContentSearchCriteria.SearchScope.SPACE.equals(searchCriteria.getSearchScope())) {
			addQuery(mustQueries, inSpaceQuery(searchCriteria.getSpaceKey()));
		} else {
			addQuery(mustQueries, recursiveQuery(searchCriteria.getRootPageId(), searchCriteria.isRecursive()));
		}
	}

	@Override
	protected void mustNotQueries(List<SearchQuery> mustNotQueries, ContentSearchCriteria searchCriteria) {
		// Only PAGE scope excludes the document whose handle is the root page itself; a blank root
		// page id adds no clause.
		if (ContentSearchCriteria.SearchScope.PAGE.equals(searchCriteria.getSearchScope())) {
			addQuery(mustNotQueries, skipConfluencePagesQuery(searchCriteria.getRootPageId()));
		}
	}

	@Override
	protected void filterQueries(List<SearchQuery> mustQueries, ContentSearchCriteria searchCriteria) {
		// no filter queries for content searches
	}

	@Override
	protected SearchSort getSearchSort(ContentSearchCriteria searchCriteria) {
		Map<String, String> options = searchCriteria.getOptions();
		
		SearchSort searchSort = null;
		if (ContentSearchCriteria.ContentType.TOPIC.equals(searchCriteria.getContentType())) {
			// A missing option parses as false, and only "true" in any letter case turns on
			// sticky-on-top ordering.
			boolean sortStickyOnTop = Boolean.parseBoolean(options.get(STICKY_ON_TOP));
			ForumSearchSortOptions sortOptions = ForumSearchSortOptions.sortOptions(sortStickyOnTop);
			
			// Topics always sort by last activity, newest first.
			searchSort = searchSortManager.getForumSorter("forum-sort-lastactivitydate",
					SearchSort.Order.DESCENDING, sortOptions);
		} else if (ContentSearchCriteria.ContentType.FORUM.equals(searchCriteria.getContentType())) {
			String sortKey;
			SearchSort.Order order;
			// The sortBy option picks the forum order. "last-activity" gives last activity
			// descending and "alphabetic-descending" gives title descending; any other value, or
			// none, gives title ascending. Matching ignores case.
			String sortStickyOnTop = options.get(SORT_OPTION);
			if (LASTEST_ACTIVITY_SORT.equalsIgnoreCase(sortStickyOnTop)) {
				sortKey = "forum-sort-lastactivitydate";
				order = SearchSort.Order.DESCENDING;
			} else if (ALPHA_DESC_SORT.equalsIgnoreCase(sortStickyOnTop)) {
				sortKey = "forum-sort-title";
				order = SearchSort.Order.DESCENDING;
			} else {
				sortKey = "forum-sort-title";
				order = SearchSort.Order.ASCENDING;
			}
			
			searchSort = searchSortManager.getForumSorter(sortKey, order);
		}
		
		// Content types other than TOPIC and FORUM leave the sort null.
		return searchSort;
	}

	private SearchQuery[] contentTypeQueries(final ContentSearchCriteria.ContentType contentType) {
		// FORUM selects the forum flag and page-only clauses. Any other value, including null,
		// gets the topic flag and page-or-blog clauses.
		if (ContentSearchCriteria.ContentType.FORUM.equals(contentType)) {
			return forumQueries();
		}

		return topicQueries();
	}

}
