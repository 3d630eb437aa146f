/*
 * Compares a page's forum macros before and after an edit and adjusts forum flags for the
 * difference. Both versions are parsed for forum macros, and their root pages are resolved against
 * the new page. Roots that appear only in the new version are handed to the flag creator to become
 * forums. Roots that disappeared lose this page's reference, and when the edit removes every forum
 * macro, the pages named by the macros' rest-forum parameter lose it too.
 */
package com.zaldaria.confluence.forums.controller.listeners.handler.impl;

import com.zaldaria.confluence.forums.ForumConstants;
import com.zaldaria.confluence.forums.controller.listeners.handler.impl.util.ForumFlagCreator;
import com.zaldaria.confluence.forums.controller.listeners.handler.impl.util.ForumPagesExtractor;
import com.zaldaria.confluence.forums.service.ForumManager;
import com.zaldaria.confluence.forums.service.PageStatusManager;
import com.zaldaria.confluence.forums.view.macros.params.PageSpaceParam;
import com.zaldaria.confluence.forums.view.macros.params.ParamsParser;
import com.zaldaria.confluence.forums.view.macros.parser.MacroDefinitionParser;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UpdatePageEventStrategy extends PageEventAbstractStrategy<PageUpdateEvent> {
     private static final Logger LOG = LoggerFactory.getLogger(UpdatePageEventStrategy.class);

    private final MacroDefinitionParser macroDefinitionParser;
    private final ForumPagesExtractor forumPagesExtractor;
    private final ForumFlagCreator forumFlagCreator;

    @Autowired
    public UpdatePageEventStrategy(MacroDefinitionParser macroDefinitionParser, ParamsParser paramsParser,
                                   ForumManager forumManager,PageStatusManager pageStatusManager) {
        this.macroDefinitionParser = macroDefinitionParser;
        this.forumPagesExtractor = new ForumPagesExtractor(paramsParser);
        this.forumFlagCreator = new ForumFlagCreator(forumManager, pageStatusManager);
    }

    @Override
    public void processPageEvent(PageUpdateEvent pageEvent) {
        AbstractPage originalPage = pageEvent.getOriginalPage();
        Page newPage = this.getPage(pageEvent);

        // Flag handling runs only when the previous version is a Page. Any other AbstractPage, or
        // a null original, skips it entirely.
        if (originalPage instanceof Page) {
            addOrRemoveForumFlagsAfterUpdatePageEvent((Page) originalPage, newPage);
        }
    }

    private void addOrRemoveForumFlagsAfterUpdatePageEvent(Page originalPage, Page newPage) {
        List<MacroDefinition> oldMacroDefinitions = macroDefinitionParser.parseMacroDefinitions(originalPage,
                ForumConstants.ForumMacro.FORUM);
        List<MacroDefinition> newMacroDefinitions = macroDefinitionParser.parseMacroDefinitions(newPage,
                ForumConstants.ForumMacro.FORUM);

        // Old macros are resolved with the new page as the source, so old and new roots are
        // computed against the same page and can be compared by set difference.
        Set<PageSpaceParam> oldForumMacroPages = forumPagesExtractor.getForumMacroPages(newPage, oldMacroDefinitions);
        Set<PageSpaceParam> oldRootPages = forumPagesExtractor.getForumRootPages(newPage, oldMacroDefinitions);
        Set<PageSpaceParam> currentRootPages = forumPagesExtractor.getForumRootPages(newPage, newMacroDefinitions);

        // Sets.difference returns a view of the roots present now but not before. With old {A} and
        // new {A,B}, only B is passed, so A is not processed again.
        forumFlagCreator.createForumFlags(newPage, Sets.<PageSpaceParam> difference(currentRootPages, oldRootPages));

        // The difference is recomputed only to decide whether to log, and it is empty when the
        // edit added no roots.
        if (Sets.<PageSpaceParam> difference(currentRootPages, oldRootPages).size() > 0){
            LOG.info("Forum flags added after page " + newPage.getId() + " has been updated");
        }

        // Macro pages are cleared only when every forum macro is gone. Roots dropped by the edit
        // are always cleared: with old {A,B} and new {B}, A is removed. With no new macros, the
        // current roots are empty, so both A and B are cleared.
        if (oldMacroDefinitions.size() > 0 && newMacroDefinitions.size() == 0) {
            forumFlagCreator.removeForumFlags(newPage, oldForumMacroPages);
            forumFlagCreator.removeForumFlags(newPage, Sets.<PageSpaceParam> difference(oldRootPages, currentRootPages));
            LOG.info("Forum flags removed after page " + newPage.getId() + " has been updated");
        } else if (Sets.<PageSpaceParam> difference(oldRootPages, currentRootPages).size() > 0) {
            forumFlagCreator.removeForumFlags(newPage, Sets.<PageSpaceParam> difference(oldRootPages, currentRootPages));
            LOG.info("Forum flags removed after page " + newPage.getId() + " has been updated");
        }
    }
}
