/*
 * Wraps Confluence search results in accessor objects. A single SearchResult becomes a
 * DefaultSearchResultAccessor that shares the injected UserAccessor. A whole result set becomes a
 * DefaultSearchResultAccessors holding one accessor per result plus the unfiltered hit count.
 * Spring builds the instance and passes UserAccessor through the constructor.
 */
package com.zaldaria.confluence.forums.service.search.results.impl;

import com.zaldaria.confluence.forums.service.search.results.SearchResultAccessor;
import com.zaldaria.confluence.forums.service.search.results.SearchResultAccessors;
import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.confluence.search.v2.SearchResults;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SearchResultAccessorFactory {

    private UserAccessor userAccessor;

    @Autowired
    public SearchResultAccessorFactory(@ComponentImport UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    public SearchResultAccessor getAccessor(SearchResult searchResult) {
        return new DefaultSearchResultAccessor(userAccessor,searchResult);
    }

    public SearchResultAccessors getAccessors(SearchResults searchResults) {
        // Null input, or a set with no visible and no unfiltered hits, gets the shared empty
        // constant. A set with zero visible hits but, say, 12 unfiltered ones still gets a new
        // holder, so the count of 12 is kept.
        if(searchResults==null || (searchResults.size() == 0 && searchResults.getUnfilteredResultsCount()==0)){
            return DefaultSearchResultAccessors.EMPTY_RESULT_ACCESSORS;
        }

        List<SearchResultAccessor> resultAccessors = new ArrayList<>(searchResults.size());
        for(SearchResult r : searchResults){
            resultAccessors.add(getAccessor(r));
        }

        return  new DefaultSearchResultAccessors(resultAccessors,searchResults.getUnfilteredResultsCount());
    }
}
