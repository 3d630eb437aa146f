/*
 * Turns forum macro definitions into the set of page and space pairs named by one macro parameter.
 * Each macro's parameter is parsed relative to the source page, and only results that carry both a
 * page and a space key are kept.
 */
package com.zaldaria.confluence.forums.controller.listeners.handler.impl.util;

import com.atlassian.confluence.pages.AbstractPage;
import com.zaldaria.confluence.forums.view.macros.params.PageSpaceParam;
import com.zaldaria.confluence.forums.view.macros.params.ParamsParser;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.xhtml.api.MacroDefinition;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ForumPagesExtractor {
    /**
     * These are the two macro parameter names this class reads; the public methods differ only in
     * which one they pass.
     */
    private static final String REST_FORUM = "rest-forum";
    private static final String PARAM_PAGE = "page";

    private final ParamsParser paramsParser;

    public ForumPagesExtractor(ParamsParser paramsParser) {
        this.paramsParser = paramsParser;
    }

    public Set<PageSpaceParam> getForumMacroPages(Page sourcePage, List<MacroDefinition> macroDefinitions) {
        return getPages(sourcePage, macroDefinitions, REST_FORUM);
    }

    public Set<PageSpaceParam> getForumRootPages(AbstractPage sourcePage, List<MacroDefinition> macroDefinitions) {
        return getPages(sourcePage, macroDefinitions, PARAM_PAGE);
    }

    private Set<PageSpaceParam> getPages(AbstractPage sourcePage, List<MacroDefinition> macroDefinitions, String type) {
        Set<PageSpaceParam> pages = new HashSet<>();
        for (MacroDefinition macroDefinition : macroDefinitions) {

            PageSpaceParam param = paramsParser.parsePageSpaceFrom(sourcePage,macroDefinition.getParameter(type));
            // Macros whose parameter does not resolve to both a page and a space key are dropped,
            // so an unresolved parameter adds nothing. Equal results collapse into one entry in
            // the HashSet.
            if (param.hasPageAndSpaceKey()) {
                pages.add(param);
            }
        }
        return pages;
    }
}
