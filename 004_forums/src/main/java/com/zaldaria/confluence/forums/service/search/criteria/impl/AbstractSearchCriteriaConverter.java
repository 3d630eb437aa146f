/*
 * Builds a Confluence ContentSearch from forum search criteria. convertToContentSearch calls the
 * subclass hooks in a fixed order to fill the must and must-not clause lists and asks the subclass
 * for a sort. It then combines the clauses with a permission filter for the current user into one
 * BooleanQuery. The protected helpers return null for blank input and addQuery drops nulls, so
 * subclasses can add optional clauses without checking them first. Paging values come from the
 * criteria, which must also implement Pagination.
 */
package com.zaldaria.confluence.forums.service.search.criteria.impl;

import com.zaldaria.confluence.forums.service.search.criteria.SearchCriteriaConverter;
import com.zaldaria.confluence.forums.service.search.sort.fields.PageTitleForumSort;
import com.zaldaria.confluence.forums.view.beans.search.Pagination;
import com.zaldaria.confluence.forums.view.beans.search.SearchCriteria;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.search.v2.BooleanOperator;
import com.atlassian.confluence.search.v2.ContentSearch;
import com.atlassian.confluence.search.v2.SearchFieldMappings;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.confluence.search.v2.query.BooleanQuery;
import com.atlassian.confluence.search.v2.query.ContentPermissionsQuery;
import com.atlassian.confluence.search.v2.query.ContentTypeQuery;
import com.atlassian.confluence.search.v2.query.InSpaceQuery;
import com.atlassian.confluence.search.v2.query.TextFieldQuery;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractSearchCriteriaConverter<T extends SearchCriteria> implements SearchCriteriaConverter<T> {

	/**
	 * Gives the value of the index handle field for a page; for example, id 42 yields the string
	 * ending in Page-42.
	 */
	private static final String CONF_PAGE_FORMAT = "com.atlassian.confluence.pages.Page-%s";
	
	private static final Set<String> EMPTY_VALUES = Sets.newHashSet("", null);
	
	private static final SearchQuery TOPIC_CONTENT = new ContentTypeQuery(Arrays.asList(ContentTypeEnum.PAGE,
			ContentTypeEnum.BLOG));
	
	private static final SearchQuery FORUM_CONTENT = new ContentTypeQuery(ContentTypeEnum.PAGE);
	
	private static final SearchQuery TOPIC_FLAG = new TextFieldQuery("forumIndexPageIsTopicInt",
			"1", BooleanOperator.AND);
	
	private static final SearchQuery FORUM_FLAG = new TextFieldQuery("forumIndexPageIsForumInt",
			"1", BooleanOperator.AND);
	
	/**
	 * These arrays are shared and returned as they are by topicQueries and forumQueries, so
	 * writing into a returned array would change it for every later search.
	 */
	private static final SearchQuery[] TOPIC_QUERIES = { TOPIC_FLAG, TOPIC_CONTENT };
	
	private static final SearchQuery[] FORUM_QUERIES = { FORUM_FLAG, FORUM_CONTENT };
	
	private final UserAccessor userAccessor;
	
	public AbstractSearchCriteriaConverter(final UserAccessor userAccessor) {
		this.userAccessor = userAccessor;
	}
	
	/**
	 * Convert the search criteria into a {@link ContentSearch} instance
	 * 
	 * @param searchCriteria
	 *            the search criteria
	 * 
	 * @return the instance of {@link ContentSearch}, or null if it could not be built
	 */
	@Override
	public ContentSearch convertToContentSearch(final T searchCriteria) {
		List<SearchQuery> mustQueries = new ArrayList<SearchQuery>();
		List<SearchQuery> mustNotQueries = new ArrayList<SearchQuery>();
		
		mustQueries(mustQueries, searchCriteria);
		mustNotQueries(mustNotQueries, searchCriteria);
		// filterQueries receives the must list, so whatever a subclass adds there becomes a
		// required clause rather than a separate filter.
		filterQueries(mustQueries, searchCriteria);

		// The sort is resolved outside the try block, so an exception from getSearchSort reaches
		// the caller instead of producing null.
		SearchSort searchSort = getSearchSort(searchCriteria);
		try {
			SearchQuery contentPermission = permissionsFilter();
			BooleanQuery.Builder queryBuilder = BooleanQuery.builder();

			queryBuilder.addFilter(contentPermission);
			queryBuilder.addMust(mustQueries);
			queryBuilder.addMustNot(mustNotQueries);

			// The criteria are cast to Pagination here. Criteria that do not implement it throw
			// ClassCastException, and the catch below turns that into a null result.
			return initialiseContentSearch(queryBuilder.build(), searchSort, (Pagination) searchCriteria,
				(searchSort instanceof PageTitleForumSort));
		} catch (Exception ex) {
			// Any failure while building the permission filter, the boolean query or the search
			// yields null instead of an exception.
			return null;
		}
	}
	
	protected abstract void mustQueries(List<SearchQuery> queries, T searchCriteria);
	
	protected abstract void mustNotQueries(List<SearchQuery> queries, T searchCriteria);
	
	protected abstract void filterQueries(List<SearchQuery> queries, T searchCriteria);
	
	protected abstract SearchSort getSearchSort(T searchCriteria);
	
	protected SearchQuery[] topicQueries() {
		return TOPIC_QUERIES;
	}
	
	protected SearchQuery[] forumQueries() {
		return FORUM_QUERIES;
	}
	
	/**
	 * Recursive mode matches every descendant through the ancestor-ids field; otherwise only
	 * direct children match, through the parent-id field. A blank root id gives null through
	 * fieldQuery.
	 */
	protected SearchQuery recursiveQuery(final String rootPageId, boolean recursive) {
		String parentIdField = recursive ? "forumIndexPageAncestorIds"
			: "forumIndexPageParentId";

		return fieldQuery(parentIdField, rootPageId);
	}
	
	protected SearchQuery skipConfluencePagesQuery(final String parentPageId) {
		// only query Forums based content if parent page
		// is not a Confluence page
		if (StringUtils.isBlank(parentPageId)) {
			return null;
		}

		// Matches the one document whose handle is that page. ContentSearchCriteriaConverter adds
		// it as a must-not clause.
		return fieldQuery(SearchFieldMappings.HANDLE.getName(), String.format(CONF_PAGE_FORMAT, parentPageId));
	}
	
	protected SearchQuery fieldQuery(final String fieldName, final String value) {
		if (StringUtils.isBlank(fieldName) || StringUtils.isBlank(value)) {
			return null;
		}

		return new TextFieldQuery(fieldName, value, BooleanOperator.AND);
	}
	
	protected SearchQuery inSpaceQuery(final String spaceKey) {
		if (StringUtils.isBlank(spaceKey)) {
			return null;
		}

		// For example, ";DOC, TEAM;" splits into "", DOC and TEAM. split drops the trailing empty
		// piece and the difference removes the leading one, leaving {DOC, TEAM}.
		Set<String> spaceKeys = Sets.difference(Sets.newHashSet(spaceKey.trim().split("\\s*[,;]\\s*")), EMPTY_VALUES);

		// A value made only of separators, such as ",;", leaves no keys and yields null.
		return spaceKeys.isEmpty() ? null : new InSpaceQuery(spaceKeys);
	}
	
	/**
	 * Null arrays, null lists and null elements are skipped, so callers can pass helper results
	 * straight in.
	 */
	protected void addQuery(List<SearchQuery> searchQueries, final SearchQuery... queriesToAdd) {
		if (queriesToAdd == null || searchQueries == null) {
			return;
		}

		for (SearchQuery queryToAdd : queriesToAdd) {
			if (queryToAdd != null) {
				searchQueries.add(queryToAdd);
			}
		}
	}
	
	/**
	 * Build a content permissions query for the current user
	 */
	protected SearchQuery permissionsFilter() {
		// The clause is built from the user bound to the current thread, together with that user's
		// group names from UserAccessor.
		final ConfluenceUser remoteUser = AuthenticatedUserThreadLocal.get();

		return ContentPermissionsQuery.builder()
				.user(remoteUser)
				.groupNames(userAccessor.getGroupNames(remoteUser))
				.build();
	}
	
	private ContentSearch initialiseContentSearch(SearchQuery searchQuery, SearchSort searchSort,
			Pagination searchCriteria, boolean sortByTitle) throws Exception {
		// Title sorting fetches everything: start index 0 and limit Integer.MAX_VALUE. Otherwise
		// the start comes from the criteria and the limit is the page size, or MAX_VALUE when the
		// size is zero or less. For example, start 40 with size 20 fetches hits 40 to 59.
		return new ContentSearch(searchQuery, searchSort,
				searchSort instanceof PageTitleForumSort ? 0 : searchCriteria.getStartIndex(), searchCriteria
						.getPageSize() > 0 && !sortByTitle ? searchCriteria.getPageSize() : Integer.MAX_VALUE);
	}

}
