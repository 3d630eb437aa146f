/*
 * Fronts activity scores: it passes score requests to the calculator, checks for and creates the
 * global score configuration, and triggers recomputation of stale scores. Scores are refreshed
 * indirectly: a search finds topics of page or blog type whose stored score expiry is not after
 * the current minute. Each hit is reindexed, so the index extractors compute its score again.
 */
package com.zaldaria.confluence.forums.service.impl;

import com.zaldaria.confluence.forums.dao.ao.builder.ActivityScoreConfigBuilder;
import com.zaldaria.confluence.forums.dao.ao.entity.ActivityScoreConfig;
import com.zaldaria.confluence.forums.dao.repository.ActivityScoreConfigRepository;
import com.zaldaria.confluence.forums.model.ActivityScore;
import com.zaldaria.confluence.forums.service.ActivityScoreCalculator;
import com.zaldaria.confluence.forums.service.ActivityScoreManager;
import com.zaldaria.confluence.forums.service.search.ForumSearchManager;
import com.zaldaria.confluence.forums.service.search.exception.InvalidSearchQueryException;
import com.zaldaria.confluence.forums.service.search.results.SearchResultAccessor;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.search.v2.BooleanOperator;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.query.BooleanQuery;
import com.atlassian.confluence.search.v2.query.ContentTypeQuery;
import com.atlassian.confluence.search.v2.query.TextFieldQuery;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.lucene.document.DateTools;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Manager to manage all activity score related functions, allows access to get an activity score and
 * manage activity score configurations.
 */
@Component
public class DefaultActivityScoreManager implements ActivityScoreManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultActivityScoreManager.class);

    private final ActivityScoreCalculator activityScoreCalculator;
    private final ActivityScoreConfigRepository activityScoreService;
    private final ConfluenceIndexer indexer;
    private final ForumSearchManager forumSearchManager;
    private final PageManager pageManager;

    @Autowired
    public DefaultActivityScoreManager(ActivityScoreCalculator activityScoreCalculator,
                                       ActivityScoreConfigRepository activityScoreService,
                                       ConfluenceIndexer indexer,
                                       ForumSearchManager forumSearchManager,
                                       PageManager pageManager) {
        this.activityScoreCalculator = activityScoreCalculator;
        this.activityScoreService = activityScoreService;
        this.indexer = indexer;
        this.forumSearchManager = forumSearchManager;
        this.pageManager = pageManager;
    }

    /**
     * Get the activity score related to the supplied page.
     * @param page the subject page to get the activity score for.
     * @return the activity score.
     */
    @Override
    public ActivityScore getActivityScore(Page page) {
        // Delegates to the injected calculator on every call; no result is stored here.
        return activityScoreCalculator.calculateScore(page);
    }

    @Override
    public boolean hasGlobalActivityScoreConfig() {
        // An empty array from the repository means no global configuration exists, and the method
        // returns false.
        final ActivityScoreConfig[] activityScoreConfigs = activityScoreService.getGlobalActivityScoreConfig();
        return activityScoreConfigs.length > 0;
    }

    @Override
    public void createGlobalActivityScoreConfig() {
        // Saves the default global configuration built by ActivityScoreConfigBuilder.
        activityScoreService.saveGlobalActivityScoreConfig(ActivityScoreConfigBuilder.defaultGlobalActivityScoreBuilder());
    }

    @Override
    public void updateOutdatedActivityScores() {
        // Any search or reflection exception is logged, and the remaining reindexing for this run
        // stops.
        try {
            SearchQuery outdatedScoreQuery = outdatedActivityScoreQuery();

            for (SearchResultAccessor resultAccessor : forumSearchManager.search(outdatedScoreQuery)) {
                // Each hit is loaded by its id and reindexed, so its activity score and expiry are
                // written again.
                indexer.reIndex(pageManager.getAbstractPage(resultAccessor.getId()));
            }
        }
        catch (InvalidSearchQueryException | ClassNotFoundException | NoSuchMethodException | InstantiationException |
               IllegalAccessException | InvocationTargetException e) {
            LOGGER.error(e.getMessage(), e);
        }

    }

    /**
     * Combines three conditions: the page is marked as a topic, its score expiry has passed, and
     * its content type is page or blog.
     */
    private SearchQuery outdatedActivityScoreQuery() {
        final SearchQuery topicQuery = new TextFieldQuery("forumIndexPageIsTopicInt", "1", BooleanOperator.AND);
        final SearchQuery pageOrBlog = new ContentTypeQuery(Arrays.asList(ContentTypeEnum.PAGE, ContentTypeEnum.BLOG));
        final SearchQuery validScore = validScoreQuery();
        final List<SearchQuery> mustQueries = querySet(topicQuery, validScore, pageOrBlog);

        // The list goes in as the must clauses, with no should or must-not clauses, so a result
        // has to match all three queries.
        return new BooleanQuery(mustQueries, null, null);
    }

    private SearchQuery validScoreQuery() {
        // Lucene DateTools at MINUTE resolution formats the current time as a yyyyMMddHHmm string.
        // The bracketed range includes both ends, so an expiry of exactly this minute matches.
        final String range = String.format("[%s TO %s]", "0", DateTools.dateToString(new Date(), DateTools.Resolution.MINUTE));
        return new TextFieldQuery("forumIndexPageActivityScoreExpiry", range, BooleanOperator.AND);
    }

    private List<SearchQuery> querySet(SearchQuery... searchQueries) {
        // Copies the arguments into a mutable list in the order given.
        final List<SearchQuery> queries = new ArrayList<>(searchQueries.length);
        Collections.addAll(queries, searchQueries);
        return queries;
    }

}
