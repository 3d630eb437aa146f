/*
 * Runs forum and topic searches and gathers forum lists for the current user. Each criteria object
 * is turned into a ContentSearch by the converter that SearchCriteriaConversionManager holds for
 * its type, then run through SearchManagerDelegate. SearchResultsConverter shapes the raw
 * accessors into topic, forum or status results. Forum searches then run one extra topic search
 * per forum found. Recent forums come from the user's recently viewed pages, the forum directory
 * from an all-forums search filtered by view permission, and header size and visibility from
 * global plugin settings.
 */
package com.zaldaria.confluence.forums.service.search.impl;

import com.zaldaria.confluence.forums.service.ForumManager;
import com.zaldaria.confluence.forums.service.search.ForumSearchManager;
import com.zaldaria.confluence.forums.service.search.SearchManagerDelegate;
import com.zaldaria.confluence.forums.service.search.criteria.SearchCriteriaConversionManager;
import com.zaldaria.confluence.forums.service.search.exception.InvalidSearchQueryException;
import com.zaldaria.confluence.forums.service.search.results.SearchResultAccessor;
import com.zaldaria.confluence.forums.service.search.results.SearchResultAccessors;
import com.zaldaria.confluence.forums.service.search.results.SearchResultsConverter;
import com.zaldaria.confluence.forums.view.beans.ForumDirectory;
import com.zaldaria.confluence.forums.view.beans.ForumStatusUpdate;
import com.zaldaria.confluence.forums.view.beans.RecentForum;
import com.zaldaria.confluence.forums.view.beans.search.SearchCriteria;
import com.zaldaria.confluence.forums.view.beans.search.content.ContentSearchCriteria;
import com.zaldaria.confluence.forums.view.beans.search.content.ContentSearchCriteriaBuilder;
import com.zaldaria.confluence.forums.view.beans.search.content.ForumContentSearchResults;
import com.zaldaria.confluence.forums.view.beans.search.content.TopicContentSearchResults;
import com.zaldaria.confluence.forums.view.beans.search.topics.TopicSearchCriteria;
import com.zaldaria.confluence.forums.view.beans.search.topics.TopicSearchCriteriaBuilder;
import com.zaldaria.confluence.forums.view.beans.search.topics.TopicSearchResults;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugins.recentlyviewed.RecentlyViewed;
import com.atlassian.confluence.plugins.recentlyviewed.RecentlyViewedManager;
import com.atlassian.confluence.search.v2.ContentSearch;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class DefaultForumSearchManager implements ForumSearchManager {

    private final SearchManagerDelegate searchManager;
    private final SearchResultsConverter resultsConverter;
    private final SearchCriteriaConversionManager criteriaConversionManager;
    private final RecentlyViewedManager recentlyViewedManager;
    private PluginSettings pluginSettings;
    private PageManager pageManager;
    private PermissionManager permissionManager;
    private final ForumManager forumManager;

    @Autowired
    public DefaultForumSearchManager(
            SearchManagerDelegate searchManager,
            SearchResultsConverter resultsConverter,
            SearchCriteriaConversionManager criteriaConversionManager,
            RecentlyViewedManager recentlyViewedManager,
            PluginSettingsFactory pluginSettingsFactory,
            @Qualifier("pageManager") PageManager pageManager,
            @ComponentImport PermissionManager permissionManager,
            ForumManager forumManager) {
        this.searchManager = searchManager;
        this.resultsConverter = resultsConverter;
        this.criteriaConversionManager = criteriaConversionManager;
        this.recentlyViewedManager = recentlyViewedManager;
        // Global plugin settings are fetched once here and read on each call to getRecentForums
        // and isForumHeaderOn.
        this.pluginSettings = pluginSettingsFactory.createGlobalSettings();
        this.pageManager = pageManager;
        this.permissionManager = permissionManager;
        this.forumManager = forumManager;
    }

    @Override
    public TopicSearchResults searchTopics(TopicSearchCriteria searchCriteria) throws InvalidSearchQueryException {
        // The topic searches and the status update all go through searchContent, which fails with
        // InvalidSearchQueryException when no converter exists for the criteria type.
        return resultsConverter.topicResults(searchContent(searchCriteria), searchCriteria);
    }

    @Override
    public ForumStatusUpdate getForumStatusUpdate(TopicSearchCriteria searchCriteria) throws InvalidSearchQueryException {
        return resultsConverter.getForumStatusUpdate(searchContent(searchCriteria), searchCriteria);
    }

    @Override
    public TopicContentSearchResults searchTopics(ContentSearchCriteria searchCriteria) throws InvalidSearchQueryException {
        return resultsConverter.topicResults(searchContent(searchCriteria), searchCriteria.getStartIndex());
    }

    @Override
    public ForumContentSearchResults searchForums(ContentSearchCriteria searchCriteria) throws InvalidSearchQueryException {
        SearchResultAccessors results = searchContent(searchCriteria);
        // Each forum in the results triggers its own topic search, so N forums cost N+1 searches;
        // the map is keyed by forum id.
        Map<Long, SearchResultAccessors> forumTopics = doSearchForumTopics(results, searchCriteria.isRecursive());
        return resultsConverter.forumResults(results, searchCriteria.getStartIndex(), forumTopics);
    }

    @Override
    public SearchResultAccessors search(SearchQuery searchQuery) throws InvalidSearchQueryException, ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        // No sort, offset 0 and a limit of Integer.MAX_VALUE, so the full result set of the query
        // is requested at once. safeSearch below builds the same search but calls the delegate's
        // safeSearch, which does not declare InvalidSearchQueryException.
        ContentSearch contentSearch = new ContentSearch(searchQuery, null, 0, Integer.MAX_VALUE);
        return searchManager.search(contentSearch);
    }

    @Override
    public SearchResultAccessors safeSearch(SearchQuery searchQuery) throws ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        ContentSearch contentSearch = new ContentSearch(searchQuery, null, 0, Integer.MAX_VALUE);
        return searchManager.safeSearch(contentSearch);
    }

    @Override
    public List<RecentForum> getRecentForums() throws InvalidSearchQueryException {
        // An unsaved forum-header-size setting defaults to 10, as ForumHeaderUpgradeTask writes it;
        // a non-numeric one throws NumberFormatException.
        Object headerSize = pluginSettings.get("com.zaldaria.confluence.forums:forum-header-size");
        int MAX_RESULTS = headerSize != null ? Integer.valueOf(headerSize.toString()) : 10;
        // At most 50 history entries are checked, so fewer forums than the header size can come
        // back even when the user has viewed more.
        int MAX_HISTORY_FETCH = 50;
        List<RecentForum> recentForums = new ArrayList<>();
        // An anonymous caller (the thread-local user is null) has no recently viewed forums.
        if (AuthenticatedUserThreadLocal.get() == null) {
            return recentForums;
        }
        List<RecentlyViewed> recentlyViewedPages = recentlyViewedManager.getRecentlyViewed(AuthenticatedUserThreadLocal.get().getKey().getStringValue(), MAX_HISTORY_FETCH);
        for(RecentlyViewed recentlyViewedPage : recentlyViewedPages){
            // Each history entry costs a page load. Only pages that ForumManager accepts as forums
            // are kept, in history order.
            if(forumManager.isForum(pageManager.getPage(recentlyViewedPage.getId()))){
                recentForums.add(new RecentForum(recentlyViewedPage.getUrl(), recentlyViewedPage.getTitle()));
            }
            // The size is checked only after an entry is handled, so a header size of 0 or less
            // never matches and every forum among the fetched entries is returned. Example: with a
            // size of 3 the loop stops right after the third forum is added.
            if(recentForums.size() == MAX_RESULTS)
                break;
        }
        return recentForums;
    }

    @Override
    public List<ForumDirectory> getAllForumDirectory() throws InvalidSearchQueryException  {
        List<ForumDirectory> allForums = new ArrayList<>();
        // Each forum found by the all-forums criteria has its page loaded. The page is kept only
        // if hasPermission grants VIEW to the thread-local user, which is passed as is and is null
        // for an anonymous caller.
        SearchResultAccessors results = searchContent(ContentSearchCriteriaBuilder.allForumsContentCriteriaBuilder().build());
        for(SearchResultAccessor accessor : results) {
            Page page = pageManager.getPage(accessor.getId());
            if(permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, page)) {
                Space space = page.getSpace();
                // Each entry pairs the page's URL path and title with its space's URL path and
                // name.
                allForums.add(new ForumDirectory(page.getUrlPath(), page.getTitle(), space.getUrlPath(), space.getName()));
            }
        }
        return allForums;
    }

    @Override
    public boolean isForumHeaderOn(){
        // The header is on when the setting's text is exactly "1", or when it was never saved, as
        // ForumHeaderUpgradeTask writes it.
        Object headerOnFlag = pluginSettings.get("com.zaldaria.confluence.forums:forum-header-on");
        return headerOnFlag == null || headerOnFlag.toString().equals("1");
    }

    private SearchResultAccessors searchContent(SearchCriteria searchCriteria) throws InvalidSearchQueryException {
        // Uses the delegate's search, whose InvalidSearchQueryException reaches the caller;
        // doSearchForumTopics uses safeSearch instead.
        ContentSearch topicContentSearch = convertToContentSearch(searchCriteria);
        return searchManager.search(topicContentSearch);
    }

    private Map<Long, SearchResultAccessors> doSearchForumTopics(SearchResultAccessors resultAccessors, boolean recursive)
            throws InvalidSearchQueryException {
        // For each forum, its topics (sub-forum topics too when recursive) are fetched with
        // safeSearch; a repeated forum id would overwrite the earlier entry.
        Map<Long, SearchResultAccessors> forumsTopicsMap = new HashMap<Long, SearchResultAccessors>();
        for (SearchResultAccessor accessor : resultAccessors) {
            long forumId = accessor.getId();
            TopicSearchCriteria searchCriteria = forumTopicsCriteria(forumId, recursive);
            forumsTopicsMap.put(forumId, searchManager.safeSearch(convertToContentSearch(searchCriteria)));
        }
        return forumsTopicsMap;
    }

    private ContentSearch convertToContentSearch(SearchCriteria searchCriteria) throws InvalidSearchQueryException {
        // The converter is chosen by the criteria object, and without one the search fails with
        // the criteria's class in the message.
        if (criteriaConversionManager.hasConverter(searchCriteria)) {
            return criteriaConversionManager.getConverter(searchCriteria).convertToContentSearch(searchCriteria);
        }
        throw new InvalidSearchQueryException("no search criteria found for " + searchCriteria.getClass());
    }

    private TopicSearchCriteria forumTopicsCriteria(long forumId, boolean recursive) {
        // Criteria for listing one forum's topics: the largest page size, sub-forum topics when
        // recursive, sorted by the data item "lastactivitydate".
        return TopicSearchCriteriaBuilder.topicCriteriaBuilder(forumId)
                .maxPageSize()
                .includeSubTopics(recursive)
                .sortKey("lastactivitydate")
                .build();
    }

}
