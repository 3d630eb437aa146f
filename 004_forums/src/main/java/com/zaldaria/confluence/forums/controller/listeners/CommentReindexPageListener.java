/*
 * Keeps search results current for commented content: each comment event makes the listener ask
 * the Confluence indexer to reindex the content that holds the comment. The constructor registers
 * the instance with the event publisher and destroy unregisters it, so events arrive only while
 * the bean is alive.
 */
package com.zaldaria.confluence.forums.controller.listeners;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.comment.CommentEvent;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

public class CommentReindexPageListener implements DisposableBean {

    private final EventPublisher eventPublisher;
    private ConfluenceIndexer indexer;

    private static final Logger LOG = LoggerFactory.getLogger(CommentReindexPageListener.class);


    public CommentReindexPageListener(@ComponentImport EventPublisher eventPublisher,
                                      @ComponentImport ConfluenceIndexer indexer) {
        this.eventPublisher = eventPublisher;
        this.indexer = indexer;
        // Registering here hands out this before the constructor returns; both fields are already
        // assigned, so a handler called at once sees them set.
        eventPublisher.register(this);
    }


    @EventListener
    public void commentEvent(CommentEvent commentEvent) {

        if (LOG.isDebugEnabled()) {
            LOG.debug("caught event: " + commentEvent);
        }
        
        // trigger a re-index for the content containing the comment in order to update the search results
        ContentEntityObject ceo = commentEvent.getComment().getContainer();
        indexer.reIndex(ceo);

    }

    /**
     * Called by Spring on shutdown; without unregistering, the publisher would keep delivering
     * comment events to a discarded bean.
     */
    public void destroy() throws Exception {
        eventPublisher.unregister(this);
    }
}
