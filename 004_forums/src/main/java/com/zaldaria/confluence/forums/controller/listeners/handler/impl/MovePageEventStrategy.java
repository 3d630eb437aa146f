/*
 * Keeps a page's topic flag in line with where it was moved. The page taken from the event is
 * checked against its new parent. A topic whose new parent is not a forum loses its flag, and a
 * non-topic moved under a forum gains one unless its parent forum is locked. Every other
 * combination leaves the page unchanged.
 */
package com.zaldaria.confluence.forums.controller.listeners.handler.impl;

import com.zaldaria.confluence.forums.service.ForumManager;
import com.atlassian.confluence.event.events.content.page.PageMoveEvent;
import com.atlassian.confluence.pages.Page;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MovePageEventStrategy extends PageEventAbstractStrategy<PageMoveEvent> {
    private static final Logger LOG = LoggerFactory.getLogger(MovePageEventStrategy.class);
    private final ForumManager forumManager;

    @Autowired
    public MovePageEventStrategy(ForumManager forumManager) {
        this.forumManager = forumManager;
    }

    @Override
    public void processPageEvent(PageMoveEvent pageEvent) {
        Page originalPage = getPage(pageEvent);
        // The new parent, not the page's old position, decides whether the page still belongs to a
        // forum.
        Page newParentPage = pageEvent.getNewParentPage();

        // remove forum topic flag
        if (forumManager.isTopic(originalPage) && !forumManager.isForum(newParentPage)) {
            forumManager.removeTopic(originalPage);
            LOG.info("Forum flags removed after page " + originalPage.getId() + " has been moved");
        }
        // add forum topic flag
        else if (!forumManager.isTopic(originalPage) && forumManager.isForum(newParentPage)
                && !forumManager.isParentForumLocked(originalPage)) {
            // Moving under a locked forum adds no topic flag, and unlike creation, no locked
            // marker is set here either.
            forumManager.addTopic(originalPage);
            LOG.info("Forum flags added after page " + originalPage.getId() + " has been moved");
        }
    }
}
