/*
 * Reindexes a forum topic page each time it is viewed, so its search data is refreshed on every
 * view. Content that is not an AbstractPage, or is a page the forum manager does not treat as a
 * topic, is ignored. Registration happens in the constructor and is reversed in destroy.
 */
package com.zaldaria.confluence.forums.controller.listeners;

import com.zaldaria.confluence.forums.service.ForumManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.page.PageViewEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;

import org.springframework.beans.factory.DisposableBean;

public class PageViewEventListener implements DisposableBean {

    private final ConfluenceIndexer indexer;
    private final ForumManager forumManager;
    private final EventPublisher eventPublisher;

    public PageViewEventListener(ConfluenceIndexer indexer,
                                 ForumManager forumManager,
                                 EventPublisher eventPublisher) {
        this.indexer = indexer;
        this.forumManager = forumManager;
        this.eventPublisher = eventPublisher;
        eventPublisher.register(this);
    }

    @EventListener
    public void pageViewEvent(PageViewEvent pageViewEvent) {
        ContentEntityObject contentEntityObject = pageViewEvent.getContent();
        if (isTopic(contentEntityObject)) {
            indexer.reIndex(contentEntityObject);
        }
    }

    /**
     * instanceof guards the cast, and null content is treated as not a topic.
     */
    private boolean isTopic(ContentEntityObject entityObject) {
        return entityObject instanceof AbstractPage && forumManager.isTopic((AbstractPage) entityObject);
    }

    @Override
    public void destroy() throws Exception {
        eventPublisher.unregister(this);
    }
}
