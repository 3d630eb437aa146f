/*
 * Plugin upgrade task for build 110 that records, on each forum root page, a reference back to a
 * page that shows the forum. It searches for pages and blog posts containing the rest-forum macro
 * and loads each hit. It then parses the hit's forum macro definitions, extracts the root pages
 * those macros name, and passes each root page with the hit page to
 * ForumManager.addIndexReference. The injected params parser is used only to build the extractor,
 * which the task creates and keeps itself.
 */
package com.zaldaria.confluence.forums.service.upgradetasks;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.confluence.pages.AbstractPage;
import com.zaldaria.confluence.forums.ForumConstants;
import com.zaldaria.confluence.forums.controller.listeners.handler.impl.util.ForumPagesExtractor;
import com.zaldaria.confluence.forums.service.ForumManager;
import com.zaldaria.confluence.forums.service.search.SearchManagerDelegate;
import com.zaldaria.confluence.forums.service.search.query.MacroNameQuery;
import com.zaldaria.confluence.forums.service.search.results.SearchResultAccessors;
import com.zaldaria.confluence.forums.view.macros.params.PageSpaceParam;
import com.zaldaria.confluence.forums.view.macros.params.ParamsParser;
import com.zaldaria.confluence.forums.view.macros.parser.MacroDefinitionParser;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.search.v2.ContentSearch;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.query.BooleanQuery;
import com.atlassian.confluence.search.v2.query.ContentTypeQuery;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@ExportAsService
@Component
public class ForumRootPagePropertiesUpgradeTask implements PluginUpgradeTask {

    private static final String PLUGIN_KEY = "com.zaldaria.confluence.forums";
    private static final String REST_FORUMS_MACRO_NAME = "rest-forum";

    private final ForumManager forumManager;
    private final ForumPagesExtractor forumPagesExtractor;
    private final MacroDefinitionParser macroDefinitionParser;
    private final PageManager pageManager;
    private final SearchManagerDelegate searchManager;

    @Autowired
    public ForumRootPagePropertiesUpgradeTask(
            ForumManager forumManager,
            MacroDefinitionParser macroDefinitionParser,
            PageManager pageManager,
            ParamsParser paramsParser,
            SearchManagerDelegate searchManager) {
        this.forumManager = forumManager;
        this.macroDefinitionParser = macroDefinitionParser;
        this.pageManager = pageManager;
        this.searchManager = searchManager;

        this.forumPagesExtractor = new ForumPagesExtractor(paramsParser);
    }

    @Override
    public int getBuildNumber() {
        return 110;
    }

    @Override
    public String getShortDescription() {
        return "Store the forums index reference as a property in the root pages";
    }

    @Override
    public Collection<Message> doUpgrade() throws Exception {
        // Retrieve all pages with the rest-forum macro
        SearchQuery searchQuery = getPagesWithForumsMacro();
        // Start 0 and a limit of Integer.MAX_VALUE ask for every match in one pass, and the null
        // sort leaves result order to the search manager.
        SearchResultAccessors resultAccessors = searchManager.search(new ContentSearch(searchQuery, null, 0, Integer.MAX_VALUE));

        resultAccessors.forEach(resultAccessor -> {
            AbstractPage page = pageManager.getAbstractPage(resultAccessor.getId());
            // The macro definitions for ForumConstants.ForumMacro.FORUM are read from the page and
            // handed, together with the page, to the extractor.
            List<MacroDefinition> macroDefinitions = macroDefinitionParser.parseMacroDefinitions(page, ForumConstants.ForumMacro.FORUM);
            Set<PageSpaceParam> rootPages = forumPagesExtractor.getForumRootPages(page, macroDefinitions);

            // A hit page whose macros name three root pages yields three addIndexReference calls,
            // each with that hit page as the referring page.
            rootPages.forEach(rootPageParams -> forumManager.addIndexReference(rootPageParams.getPage(), page));
        });

        return Collections.emptySet();
    }

    @Override
    public String getPluginKey() {
        return PLUGIN_KEY;
    }

    private SearchQuery getPagesWithForumsMacro() {
        SearchQuery topicQuery = new MacroNameQuery(REST_FORUMS_MACRO_NAME);
        SearchQuery pageOrBlog = new ContentTypeQuery(Arrays.asList(ContentTypeEnum.PAGE, ContentTypeEnum.BLOG));
        List<SearchQuery> mustQueries = querySet(topicQuery, pageOrBlog);
        // Both clauses go in the must list, with null should and must-not lists, so a hit must
        // contain the rest-forum macro and also be a page or blog post.
        return new BooleanQuery(mustQueries, null, null);
    }

    private List<SearchQuery> querySet(SearchQuery... searchQueries) {
        // Copies the varargs into a mutable list sized to the argument count, used as the
        // BooleanQuery must list.
        List<SearchQuery> queries = new ArrayList<>(searchQueries.length);
        Collections.addAll(queries, searchQueries);
        return queries;
    }
}
