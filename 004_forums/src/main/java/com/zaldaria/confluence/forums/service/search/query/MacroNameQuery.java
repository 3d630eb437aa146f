/*
 * Restricts search results to content indexed with a given macro name, using Confluence's standard
 * macro-name field.
 */
package com.zaldaria.confluence.forums.service.search.query;

import com.atlassian.confluence.search.v2.SearchFieldMappings;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.query.TermQuery;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class MacroNameQuery implements SearchQuery {

    private final static String KEY = "forumsMacroName";

    private final String macroName;

    public MacroNameQuery(String macroName) {
        this.macroName = macroName;
    }

    @Override
    public String getKey() {
        return KEY;
    }

    @Override
    public List<String> getParameters() {
        return ImmutableList.of(this.macroName);
    }

    /**
     * TermQuery matches the stored term exactly, so the name must equal the indexed macro name as
     * written.
     */
    @Override
    public SearchQuery expand() {
        return new TermQuery(SearchFieldMappings.MACRO_NAME.getName(), this.macroName);
    }
}
