/*
 * Reindexes forum topic pages when an attachment is added to or removed from them, so search
 * results reflect the change. Each handler takes the event's content, checks that it is an
 * AbstractPage the forum manager treats as a topic, and only then asks the indexer to reindex it;
 * all other content is ignored. The constructor registers with the event publisher and destroy
 * unregisters.
 */
package com.zaldaria.confluence.forums.controller.listeners;

import com.zaldaria.confluence.forums.service.ForumManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.attachment.AttachmentCreateEvent;
import com.atlassian.confluence.event.events.content.attachment.AttachmentRemoveEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.springframework.beans.factory.DisposableBean;

public class PageAttachmentEventListener implements DisposableBean {

    private final ConfluenceIndexer indexer;
    private final ForumManager forumManager;
    private final EventPublisher eventPublisher;

    public PageAttachmentEventListener(ConfluenceIndexer indexer,
                                       ForumManager forumManager,
                                       @ComponentImport EventPublisher eventPublisher) {
        this.indexer = indexer;
        this.forumManager = forumManager;
        this.eventPublisher = eventPublisher;
        eventPublisher.register(this);
    }

    @EventListener
    public void createAttachmentEvent(AttachmentCreateEvent createdEvent) {
        ContentEntityObject contentEntityObject = createdEvent.getContent();
        if (isTopic(contentEntityObject)) {
            indexer.reIndex(contentEntityObject);
        }
    }

    @EventListener
    public void removeAttachmentEvent(AttachmentRemoveEvent removeEvent) {
        ContentEntityObject contentEntityObject = removeEvent.getContent();
        if (isTopic(contentEntityObject)) {
            indexer.reIndex(contentEntityObject);
        }
    }

    /**
     * The instanceof test runs first so the cast cannot fail; null content fails instanceof and is
     * skipped.
     */
    private boolean isTopic(ContentEntityObject entityObject) {
        return entityObject instanceof AbstractPage
                && forumManager.isTopic((AbstractPage) entityObject);
    }

    @Override
    public void destroy() throws Exception {
        // Unregisters on shutdown so attachment events stop reaching this bean.
        eventPublisher.unregister(this);
    }
}
