/*
 * Rewrites a user's free-text search query so that search keys written as field prefixes use the
 * index field names that SearchKeyIndexResolver maps them to, and turns sets of search keys into
 * index fields. translateQuery trims the text and returns null for blank or lone wildcard input.
 * It then asks SearchKeyFinder which keys the text holds, swaps each mapped key for its index with
 * a regex, and adds a trailing wildcard. The class keeps no state beyond its two collaborators.
 */
package com.zaldaria.confluence.forums.service.search.criteria.impl;

import com.zaldaria.confluence.forums.service.search.SearchKeyIndexResolver;
import com.zaldaria.confluence.forums.service.search.criteria.SearchKeyFinder;
import com.zaldaria.confluence.forums.service.search.criteria.SearchQueryTranslator;

import java.util.Collections;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultSearchQueryTranslator implements SearchQueryTranslator {
    /**
     * A query that is only one of these after trimming, compared ignoring case, translates to
     * null.
     */
    private static final String[] SINGLE_SPECIAL_CHARS = {"", "*", "?", "!"};
    /**
     * Matches a search key used as a field prefix. Group 1 is any leading whitespace or opening
     * parentheses, group 3 the optional spaces and the colon. With key "title" mapped to index
     * "t", "(title: foo" becomes "(t: foo". The key is inserted as regex text. A key that follows
     * a letter is left alone, so key "title" keeps "subtitle:" as it is.
     */
    private static final String SEARCH_KEY_REPLACE = "([\\s\\(]*|^[\\s\\(]*)(?<![a-zA-Z])(%s)(\\s*:)";
    /**
     * Keeps group 1 (leading spaces or parentheses) and group 3 (spaces and colon) around the
     * index name. The name becomes replacement text, where replaceAll reads any $ or \ as a group
     * reference or an escape.
     */
    private static final String INDEX_KEY_REPLACEMENT = "$1%s$3";

    private final SearchKeyFinder searchKeyFinder;
    private final SearchKeyIndexResolver indexResolver;

    @Autowired
    public DefaultSearchQueryTranslator(SearchKeyFinder searchKeyFinder, SearchKeyIndexResolver indexResolver) {
        this.searchKeyFinder = searchKeyFinder;
        this.indexResolver = indexResolver;
    }

    @Override
    public String translateQuery(String searchQuery) {
        String queryTranslation = StringUtils.trim(searchQuery);
        // Past this check the trimmed text is never blank, which appendStarAtTheEnd relies on when
        // it reads the last character.
        if (StringUtils.isBlank(queryTranslation) || isOneOf(queryTranslation, SINGLE_SPECIAL_CHARS)) {
            return null;
        }

        return translateQuerySearchKeys(queryTranslation);
    }

    @Override
    public Set<String> translateSearchKeys(Set<String> searchKeys) {
        // All or nothing: an empty or null set, or one key without an index, gives an empty set.
        // Example: {"title", "other"} with only "title" mapped gives an empty set.
        if (CollectionUtils.isNotEmpty(searchKeys) && indexResolver.hasIndexes(searchKeys)) {
            return indexResolver.resolveIndexes(searchKeys);
        }

        return Collections.emptySet();
    }

    private String translateQuerySearchKeys(String searchQuery) {
        String searchQueryTranslation = searchQuery;
        Set<String> querySearchKeys = searchKeyFinder.findSearchKeys(searchQueryTranslation);
        // Each key found is replaced in turn, at every occurrence in the text; keys without an
        // index leave the text unchanged.
        for (String searchKey: querySearchKeys) {
            searchQueryTranslation = replaceSearchKeyWithIndexKey(searchQueryTranslation, searchKey);
        }

        return appendStarAtTheEnd(searchQueryTranslation);
    }

    /**
     * Example: "t: foo" becomes "t: foo*", while "(a OR b)" comes back unchanged because it ends
     * in a closing parenthesis.
     */
    private String appendStarAtTheEnd(String searchQueryTranslation) {
        String lastCharacter = searchQueryTranslation.substring(searchQueryTranslation.length() - 1);
        if (lastCharacter.equals(")")) {
            return searchQueryTranslation;
        }

        return searchQueryTranslation + "*";
    }

    private String replaceSearchKeyWithIndexKey(String searchQueryTranslated, String searchKey) {
        if (StringUtils.isNotBlank(searchKey) && indexResolver.hasIndex(searchKey)) {
            String index = indexResolver.resolveIndex(searchKey);
            String searchKeyReplace = String.format(SEARCH_KEY_REPLACE, searchKey);
            String indexKeyReplacement = String.format(INDEX_KEY_REPLACEMENT, index);
            return searchQueryTranslated.replaceAll(searchKeyReplace, indexKeyReplacement);
        }

        return searchQueryTranslated;
    }

    private boolean isOneOf(String value, String... inValues) {
        for (String val: inValues){
            // Both sides are compared ignoring case, and value is trimmed again before the
            // comparison.
            if (val.equalsIgnoreCase(value.trim())){
                return true;
            }
        }
        return false;
    }
}
