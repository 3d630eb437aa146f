/*
 * Reacts to a newly created page in two steps. First it finds the forum macros on the page,
 * resolves the root pages those macros name, and hands them to the flag creator, which turns them
 * into forums or links them to this page. Then it decides the created page's own status: the page
 * becomes a topic when the forum manager says it qualifies, and otherwise it gets the locked
 * marker if its parent forum is locked.
 */
package com.zaldaria.confluence.forums.controller.listeners.handler.impl;

import com.zaldaria.confluence.forums.ForumConstants;
import com.zaldaria.confluence.forums.controller.listeners.handler.impl.util.ForumFlagCreator;
import com.zaldaria.confluence.forums.controller.listeners.handler.impl.util.ForumPagesExtractor;
import com.zaldaria.confluence.forums.service.ForumManager;
import com.zaldaria.confluence.forums.service.PageStatusManager;
import com.zaldaria.confluence.forums.view.macros.params.ParamsParser;
import com.zaldaria.confluence.forums.view.macros.parser.MacroDefinitionParser;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.xhtml.api.MacroDefinition;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CreatePageEventStrategy extends PageEventAbstractStrategy<PageCreateEvent> {
    private static final Logger LOG = LoggerFactory.getLogger(CreatePageEventStrategy.class);

    private final MacroDefinitionParser macroDefinitionParser;
    private final ForumManager forumManager;

//    todo refactor to prevent duplication
    private final ForumPagesExtractor forumPagesExtractor;
    private final ForumFlagCreator forumFlagCreator;

    @Autowired
    public CreatePageEventStrategy(MacroDefinitionParser macroDefinitionParser, ParamsParser paramsParser,
                                   ForumManager forumManager, PageStatusManager pageStatusManager) {
        this.macroDefinitionParser = macroDefinitionParser;
        this.forumManager = forumManager;

        // The helpers are built here rather than injected, so each strategy holds its own
        // instances that share the injected parser and managers.
        this.forumPagesExtractor = new ForumPagesExtractor(paramsParser);
        this.forumFlagCreator = new ForumFlagCreator(forumManager, pageStatusManager);
    }

    @Override
    public void processPageEvent(PageCreateEvent pageEvent) {
        Page createdPage = getPage(pageEvent);
        // Only macros matching the forum macro name are returned, so other macros on the page
        // never produce forum flags.
        List<MacroDefinition> macroDefinitions = macroDefinitionParser.parseMacroDefinitions(createdPage,
                ForumConstants.ForumMacro.FORUM);

        // An empty macro list yields an empty root set, and createForumFlags then does nothing.
        forumFlagCreator.createForumFlags(createdPage,
                forumPagesExtractor.getForumRootPages(createdPage, macroDefinitions));

        // The two outcomes exclude each other. An eligible page is only marked as a topic, and the
        // locked check runs only for pages that are not eligible.
        if (forumManager.isNewPageEligableAsTopic(createdPage)) {
            forumManager.markAsTopic(Collections.singletonList(createdPage));
            LOG.info("Forum topic flags added after page " + createdPage.getId() + " has been created");
        }
        //add locked topic flag when the page is created under a locked forum
        else if (forumManager.isParentForumLocked(createdPage)) {
            forumManager.markAsPageInLockedForum(createdPage);
            LOG.info("Forum locked topic flags added after page " + createdPage.getId() + " has been created");
        }
    }
}
