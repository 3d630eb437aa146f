/*
 * Runs a Confluence v2 content search and wraps its results in forum result accessors built by the
 * injected SearchResultAccessorFactory. search turns every search failure into the checked
 * InvalidSearchQueryException after logging it. safeSearch builds on search and swallows that
 * exception. The class is a Spring component exported as a plugin service, and its SearchManager
 * is imported from the host application.
 */
package com.zaldaria.confluence.forums.service.search.impl;

import com.zaldaria.confluence.forums.service.search.SearchManagerDelegate;
import com.zaldaria.confluence.forums.service.search.exception.InvalidSearchQueryException;
import com.zaldaria.confluence.forums.service.search.results.SearchResultAccessors;
import com.zaldaria.confluence.forums.service.search.results.impl.DefaultSearchResultAccessors;
import com.zaldaria.confluence.forums.service.search.results.impl.SearchResultAccessorFactory;
import com.atlassian.confluence.search.v2.ContentSearch;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchResults;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@ExportAsService
@Component
public class DefaultSearchManagerDelegate implements SearchManagerDelegate {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultSearchManagerDelegate.class);

    private final SearchManager searchManager;
    private final SearchResultAccessorFactory accessorFactory;

    @Autowired
    public DefaultSearchManagerDelegate(@ComponentImport SearchManager searchManager, SearchResultAccessorFactory accessorFactory) {
        this.searchManager = searchManager;
        this.accessorFactory = accessorFactory;
    }

    /**
     * InvalidSearchException and any RuntimeException from the search or the accessor factory are
     * logged with their stack trace. Each is rethrown as InvalidSearchQueryException with the same
     * message and cause, so callers handle one checked type.
     */
    @Override
    public SearchResultAccessors search(ContentSearch contentSearch) throws InvalidSearchQueryException {
        try {
            final SearchResults searchResults = searchManager.search(contentSearch);
            return accessorFactory.getAccessors(searchResults);
        } catch (InvalidSearchException e) {
            LOGGER.error(e.getMessage(), e);
            throw new InvalidSearchQueryException(e.getMessage(), e);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            throw new InvalidSearchQueryException(e.getMessage(), e);
        }
    }

    /**
     * Does not propagate InvalidSearchQueryException. On failure it returns the shared
     * DefaultSearchResultAccessors.EMPTY_RESULT_ACCESSORS, and nothing is logged here because
     * search has already logged the error.
     */
    @Override
    public SearchResultAccessors safeSearch(ContentSearch contentSearch) {
        try {
            return search(contentSearch);
        } catch (InvalidSearchQueryException e) {
            return DefaultSearchResultAccessors.EMPTY_RESULT_ACCESSORS;
        }
    }

}
