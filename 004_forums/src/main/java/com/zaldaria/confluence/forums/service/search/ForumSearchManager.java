/*
 * Defines the forum search service: Topic searches from topic criteria or content criteria, forum
 * content searches, and execution of a raw SearchQuery. It also supplies the data for recent-forum
 * lists, the forum directory, the forum header switch and status updates. Every method except
 * isForumHeaderOn and safeSearch declares InvalidSearchQueryException.
 */
package com.zaldaria.confluence.forums.service.search;

import com.zaldaria.confluence.forums.service.search.exception.InvalidSearchQueryException;
import com.zaldaria.confluence.forums.service.search.results.SearchResultAccessors;
import com.zaldaria.confluence.forums.view.beans.ForumDirectory;
import com.zaldaria.confluence.forums.view.beans.ForumStatusUpdate;
import com.zaldaria.confluence.forums.view.beans.RecentForum;
import com.zaldaria.confluence.forums.view.beans.search.content.ContentSearchCriteria;
import com.zaldaria.confluence.forums.view.beans.search.content.ForumContentSearchResults;
import com.zaldaria.confluence.forums.view.beans.search.content.TopicContentSearchResults;
import com.zaldaria.confluence.forums.view.beans.search.topics.TopicSearchCriteria;
import com.zaldaria.confluence.forums.view.beans.search.topics.TopicSearchResults;
import com.atlassian.confluence.search.v2.SearchQuery;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

public interface ForumSearchManager {

	/**
	 * Search for Topics using the given search criteria
	 * 
	 * @param searchCriteria
	 *            - {@link TopicSearchCriteria}
	 * 
	 * @return the {@link TopicSearchResults} matching the criteria
	 */
	TopicSearchResults searchTopics(TopicSearchCriteria searchCriteria) throws InvalidSearchQueryException;

	/**
	 * The argument type picks the overload: ContentSearchCriteria yields
	 * TopicContentSearchResults, while TopicSearchCriteria above yields TopicSearchResults.
	 */
	TopicContentSearchResults searchTopics(ContentSearchCriteria searchCriteria) throws InvalidSearchQueryException;

	ForumContentSearchResults searchForums(ContentSearchCriteria searchCriteria) throws InvalidSearchQueryException;

	/**
	 * Besides query errors, the signature declares reflection exceptions for class lookup, method
	 * lookup, instantiation, access and invocation, so callers must handle those checked
	 * exceptions as well.
	 */
	SearchResultAccessors search(SearchQuery searchQuery) throws InvalidSearchQueryException,
		ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException,
		InvocationTargetException;

	/**
	 * Declares the same reflection exceptions as search but not InvalidSearchQueryException, so an
	 * invalid query cannot reach the caller as that checked exception.
	 */
	SearchResultAccessors safeSearch(SearchQuery searchQuery) throws ClassNotFoundException, NoSuchMethodException,
		InstantiationException, IllegalAccessException, InvocationTargetException;

	List<RecentForum> getRecentForums() throws InvalidSearchQueryException;

	List<ForumDirectory> getAllForumDirectory() throws InvalidSearchQueryException;

	boolean isForumHeaderOn();

	ForumStatusUpdate getForumStatusUpdate(TopicSearchCriteria searchCriteria) throws InvalidSearchQueryException;
}
